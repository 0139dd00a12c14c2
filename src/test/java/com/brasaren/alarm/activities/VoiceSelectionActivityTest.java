/*
 * Drives VoiceSelectionActivity end to end on Robolectric: recording through a shadowed
 * MediaRecorder, listing the stored voice files, previewing them through ShadowMediaPlayer,
 * renaming, deleting with undo, and returning the chosen file to the caller. A second test links
 * it to the alarm editor and AlarmActivity, to show that a chosen voice is what plays when the
 * alarm rings. External storage is mounted and a player listener is set before the services start.
 * After that, each step idles the main looper so posted work and timers run before the assertions.
 */
package com.brasaren.alarm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brasaren.alarm.AppHost;
import com.brasaren.alarm.HostMediaRecorder;
import com.brasaren.alarm.HostTestRunner;
import com.brasaren.alarmdock.R;
import com.brasaren.alarm.utils.HdAlarm;
import com.brasaren.media.HdRecorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * HostMediaRecorder replaces the recorder shadow, so Start and Stop write files into the voice
 * folder without real audio hardware.
 */
@RunWith(HostTestRunner.class)
@Config(shadows = HostMediaRecorder.class)
public class VoiceSelectionActivityTest {

    /**
     * Every MediaPlayer shadow in order of creation; the last entry is the player started most
     * recently.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void startApp() {
        // Marked mounted before the services start, because the voice folder lives on external
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered before any activity runs, so no player created in a test is missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AppHost.startServices();
    }

    /** Opened as the alarm editor opens it for an alarm without a voice yet. */
    private VoiceSelectionActivity open() {
        // The voice extra carries a placeholder text instead of a file name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VoiceSelectionActivity.class)
                .putExtra("voice", "Please select one");
        VoiceSelectionActivity activity = Robolectric.buildActivity(VoiceSelectionActivity.class, intent).setup().get();
        // Lets work the activity posted during setup, such as loading the list, finish before the
        // test reads views.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling after the click runs anything the handler posted, such as label changes.
        ShadowLooper.idleMainLooper();
    }

    /**
     * getChildAt counts only the views on screen, so the adapter position is shifted by the first
     * visible one; with position 1 and the first visible at 0, the child at index 1 is returned.
     */
    private static View row(Activity a, int position) {
        ListView list = (ListView) a.findViewById(R.id.list);
        // Idling first lets the list lay out its rows, so the child exists.
        ShadowLooper.idleMainLooper();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void addMediaInfo(String name) {
        // Tells the shadow player that the file lasts 3000 ms and prepares with no delay; without
        // it the player cannot be prepared for that source.
        ShadowMediaPlayer.addMediaInfo(source(name), new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** The activity's System.currentTimeMillis (the elapsed time shown) runs on Robolectric's clock. */
    @Test
    @Config(instrumentedPackages = "com.brasaren.alarm.activities")
    public void recordListPreviewRenameDeleteAndChoose() {
        VoiceSelectionActivity activity = open();
        Button save = (Button) activity.findViewById(R.id.save);
        TextView tick = (TextView) activity.findViewById(R.id.tick);
        ListView list = (ListView) activity.findViewById(R.id.list);
        // The save button's label follows the recorder state: Start, then Stop while recording,
        // then OK once a file exists.
        assertEquals("Start", save.getText().toString());

        // a recording stopped by the user, then one stopped by the 5 minute cap
        click(activity, R.id.save);
        assertEquals("Stop", save.getText().toString());
        // 75 seconds on the looper clock show as minutes and seconds, here 1:15.
        idleFor(Duration.ofSeconds(75));
        assertEquals("1:15", tick.getText().toString());
        click(activity, R.id.save);
        assertEquals("OK", save.getText().toString());
        // The record icon starts a new take while the button reads OK; the next save click starts
        // recording.
        click(activity, R.id.recordIcon);
        click(activity, R.id.save);
        // Nobody clicks Stop here; five minutes on the clock are enough for the activity to end
        // the take by itself and reset the tick to 0:00.
        idleFor(Duration.ofMinutes(5));
        assertEquals("OK", save.getText().toString());
        assertEquals("0:00", tick.getText().toString());
        assertEquals(View.VISIBLE, list.getVisibility());

        List<String> voices = HdRecorder.getAllVoices();
        // The second recording of the same day gets a .1 suffix; sorted, the .1 name comes first,
        // because after "." the character '1' sorts before '3' in ".3gp".
        voices.sort(null);
        assertTrue(voices.get(0).matches("Voice \\d{4}-\\d\\d-\\d\\d\\.1\\.3gp"));
        assertEquals(voices.get(0).replace(".1.3gp", ".3gp"), voices.get(1));
        assertEquals(2, list.getAdapter().getCount());

        // preview the row that is not selected (the list keeps the folder's order)
        int pos = ((RadioButton) row(activity, 0).findViewById(R.id.radioButton1)).isChecked() ? 1 : 0;
        String name = (String) list.getAdapter().getItem(pos);
        addMediaInfo(name);
        // A plain item click plays the file through a new MediaPlayer, whose data source must be
        // that file's absolute path.
        list.performItemClick(row(activity, pos), pos, 0);
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(source(name), player.getDataSource());
        assertTrue(player.isReallyPlaying());

        // rename it
        row(activity, pos).findViewById(R.id.options).performClick();
        assertFalse(player.isReallyPlaying());
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.newname)).setText("Wake up");
        rename.findViewById(R.id.confirmDialog).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(HdRecorder.getAllVoices().contains("Wake up.3gp"));
        // Renaming moves the file, so the old name is gone from the folder.
        assertFalse(HdRecorder.getAllVoices().contains(name));
        assertEquals("Wake up", ((TextView) row(activity, pos).findViewById(R.id.trackTitle)).getText().toString());

        // delete the other one, undo, delete it again: it stays hidden until the next open
        int other = 1 - pos;
        String otherName = (String) list.getAdapter().getItem(other);
        row(activity, other).findViewById(R.id.iconDelete).performClick();
        // The deleted file leaves the folder listing at once, before the undo bar times out.
        assertEquals(Arrays.asList("Wake up.3gp"), HdRecorder.getAllVoices());
        click(activity, R.id.undo);
        assertEquals(2, HdRecorder.getAllVoices().size());
        // Undo puts the name back at the same position in the list.
        assertEquals(otherName, list.getAdapter().getItem(other));
        row(activity, other).findViewById(R.id.iconDelete).performClick();
        // After six seconds the undo offer has run out and the row is gone for good.
        idleFor(Duration.ofSeconds(6));
        assertEquals(1, list.getAdapter().getCount());
        // A file deleted for good is kept under its name with a leading dot, which hides it from
        // the listing.
        assertTrue(new File(HdRecorder.getVoiceStorageDir(), "." + otherName).exists());

        // choose the renamed one
        click(activity, R.id.save);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Wake up.3gp", shadowOf(activity).getResultIntent().getStringExtra("voice"));
        assertTrue(activity.isFinishing());

        // A fresh open removes the dot-prefixed leftovers and keeps a .nomedia file in the voice
        // folder.
        open();
        assertFalse(new File(HdRecorder.getVoiceStorageDir(), "." + otherName).exists());
        assertTrue(new File(HdRecorder.getVoiceStorageDir(), ".nomedia").exists());
    }

    @Test
    public void voiceChosenInTheEditorPlaysWhenTheAlarmRings() throws Exception {
        File file = new File(HdRecorder.getVoiceStorageDir(), "Hello.3gp");
        // An empty file is enough, since the player shadow is given its duration just below.
        assertTrue(file.createNewFile());
        addMediaInfo(file.getName());
        HdAlarm.Alarm alarm = HdAlarm.getNewAlarm();
        // The alarm is stored with soundType 6 before the editor opens, so the sound row click
        // starts a picker for result.
        alarm.soundType = 6;
        HdAlarm.commitAlarm(alarm);

        AddNewAlarmActivity editor = Robolectric.buildActivity(AddNewAlarmActivity.class,
                new Intent(AddNewAlarmActivity.ACTION_EDIT_ALARM).putExtra("Alarm_ID", alarm.id)).setup().get();
        editor.findViewById(R.id.soundTypeDisplay).performClick();
        // The editor's request intent is reused to build the picker, so it carries whatever extras
        // the editor sends.
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        VoiceSelectionActivity picker = Robolectric.buildActivity(VoiceSelectionActivity.class, request).setup().get();
        // A save click without recording returns the voice already in the folder.
        click(picker, R.id.save);
        // Robolectric does not pass results between activities by itself, so the picker's code and
        // intent are handed to the editor here.
        shadowOf(editor).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // done commits the edited alarm to HdAlarm.
        editor.done(null);
        assertEquals("Hello.3gp", HdAlarm.getAlarmById(alarm.id).voice);

        // Ringing the alarm by id is enough to make AlarmActivity start playback.
        Robolectric.buildActivity(AlarmActivity.class,
                new Intent().putExtra("Alarm_ID", alarm.id)).setup();
        ShadowLooper.idleMainLooper();
        ShadowMediaPlayer player = players.get(players.size() - 1);
        // The ringing player reads the same absolute path the picker listed, so the stored file
        // name is resolved against the voice folder.
        assertEquals(source(file.getName()), player.getDataSource());
        assertTrue(player.isReallyPlaying());
    }

    private static void idleFor(Duration d) {
        // Advances the main looper's clock by d and runs every task due in that span, including
        // delayed ones.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(d);
    }

    private static DataSource source(String name) {
        // Shadow media info is keyed by DataSource, so the key must be built from the same
        // absolute path the activity hands to the player.
        return DataSource.toDataSource(new File(HdRecorder.getVoiceStorageDir(), name).getAbsolutePath());
    }
}
