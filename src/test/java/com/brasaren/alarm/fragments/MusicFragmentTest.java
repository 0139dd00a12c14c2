/*
 * Robolectric tests of the music tab in MainActivity. Before each test, startApp installs four
 * launchable apps and starts the host's services. The test opens the tab and reads its rows
 * through rows and row. It adds an app through the long-press options dialog and the app picker,
 * then removes it. It then checks that a tap selects and launches a player, and that the tab icon
 * pressed from another tab counts down before launching that player and broadcasting media keys.
 * click drains the main looper after each click so that posted UI work has run before the next
 * assertion.
 */
package com.brasaren.alarm.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brasaren.alarm.AppHost;
import com.brasaren.alarm.HostTestRunner;
import com.brasaren.alarm.HostViewAnimator;
import com.brasaren.alarm.activities.MainActivity;
import com.brasaren.alarm.utils.MusicOptionsDialog;
import com.brasaren.alarmdock.R;
import com.brasaren.utils.HdMediaAppUtils;
import com.brasaren.widget.selection.SingleSelectionDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(HostTestRunner.class)
@Config(shadows = HostViewAnimator.class)
public class MusicFragmentTest {

    private Application app;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // the phone's apps
        AppHost.installApp("com.example.soundplayer", "Sound Player", ".MainActivity");
        // Only Sound Player and FM Radio are listed at first; the picker later offers two apps,
        // one of which is Notes.
        AppHost.installApp("com.example.fmradio", "FM Radio", ".MainActivity");
        AppHost.installApp("com.example.videoplayer", "Video Player", ".MainActivity");
        AppHost.installApp("com.example.notes", "Notes", ".MainActivity");
        AppHost.startServices();
    }

    /**
     * The loop stops one short of getChildCount, so the list's last child is never read as a row:
     * with two apps listed the list has three children and two names come back.
     */
    private static List<String> rows(MainActivity activity) {
        LinearLayout list = (LinearLayout) activity.findViewById(R.id.musicList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount() - 1; i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.app_name)).getText().toString());
        return names;
    }

    /**
     * If the name is not listed, indexOf gives -1 and ViewGroup.getChildAt returns null, so the
     * caller's click fails with a NullPointerException.
     */
    private static View row(MainActivity activity, String name) {
        return ((LinearLayout) activity.findViewById(R.id.musicList)).getChildAt(rows(activity).indexOf(name));
    }

    private static void click(View v) {
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addRemoveTapAndCountDown() {
        // setup drives create, start and resume; the looper is then drained so work the activity
        // posted while starting has run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        click(activity.findViewById(R.id.icon0));
        List<String> listed = rows(activity);
        assertEquals(2, listed.size());
        assertTrue(listed.contains("Sound Player") && listed.contains("FM Radio"));
        // The add-first prompt stays hidden because the list already holds apps.
        assertEquals(View.GONE, activity.findViewById(R.id.addFirst).getVisibility());

        // add an app that the lists do not let through
        row(activity, "FM Radio").performLongClick();
        Dialog options = ShadowDialog.getLatestDialog();
        assertTrue(options instanceof MusicOptionsDialog);
        click(options.findViewById(R.id.addApp));
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof SingleSelectionDialog);
        ListView apps = (ListView) picker.findViewById(R.id.list);
        assertEquals(2, apps.getAdapter().getCount());
        // The adapter's order is not fixed, so the Notes position is read from item 0 rather than
        // assumed.
        int notes = ((ApplicationInfo) apps.getAdapter().getItem(0)).packageName.equals("com.example.notes") ? 0 : 1;
        // The looper is drained so that pending list work has run before the item's view is
        // fetched by position.
        ShadowLooper.idleMainLooper();
        apps.performItemClick(apps.getChildAt(notes), notes, 0);
        click(picker.findViewById(R.id.save));
        assertEquals(3, rows(activity).size());
        assertTrue(rows(activity).contains("Notes"));

        // remove it again
        row(activity, "Notes").performLongClick();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.removeApp));
        assertFalse(rows(activity).contains("Notes"));

        // a tap selects the player and launches it
        shadowOf(app).clearNextStartedActivities();
        // The earlier launches were cleared, so getNextStartedActivity now returns the launch
        // caused by this tap.
        click(row(activity, "FM Radio"));
        assertEquals("com.example.fmradio", HdMediaAppUtils.getSelectedPlayer(app));
        assertEquals("com.example.fmradio", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // from another tab, the music icon counts down 3-2-1, then launches it and sends play
        click(activity.findViewById(R.id.icon1));
        // This click is not followed by an idle, so the countdown can be seen running before any
        // launch; the five idled seconds then cover the 3-2-1 count.
        activity.findViewById(R.id.icon0).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_flipper).getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, activity.findViewById(R.id.view_flipper).getVisibility());
        assertEquals("com.example.fmradio", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        List<Integer> keys = new ArrayList<>();
        // Only media-button broadcasts addressed to the FM Radio package are kept; their key codes
        // are collected and checked together, and the list is used as the failure message.
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (Intent.ACTION_MEDIA_BUTTON.equals(sent.getAction()) && "com.example.fmradio".equals(sent.getPackage()))
                keys.add(((KeyEvent) sent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
        assertTrue(keys.toString(), keys.contains(KeyEvent.KEYCODE_MEDIA_STOP) && keys.contains(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
    }
}
