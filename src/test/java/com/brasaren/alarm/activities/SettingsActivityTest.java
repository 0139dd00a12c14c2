/*
 * Checks SettingsActivity: collapsible sections whose state carries over to the next screen,
 * default alarm and dock preferences, clock and date options, the share picker, and the rows that
 * start other screens. open builds the activity and idles the main looper, and click idles again
 * after each click, so posted changes are in place before any assertion. Most tests read a
 * preference, click its control and check that the stored value flipped, so they pass whatever the
 * starting value.
 */
package com.brasaren.alarm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brasaren.alarm.AppHost;
import com.brasaren.alarm.HostTestRunner;
import com.brasaren.alarm.adapters.HdPagerAdapter;
import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarm.preferences.DeveloperPreferences;
import com.brasaren.alarm.utils.HdAlarm;
import com.brasaren.alarm.utils.WarningDialog;
import com.brasaren.alarmdock.R;
import com.brasaren.dock.SonrPreferences;
import com.brasaren.utils.SonrHelpers;
import com.brasaren.widget.HdClock;
import com.brasaren.widget.selection.SingleSelectionDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(HostTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void startApp() {
        AppHost.startServices();
    }

    private static SettingsActivity open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Idling after the click lets the assertions see any work the click posted to the main looper.
     */
    private static void click(SettingsActivity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String title(SettingsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsButtonOpensSettingsWhoseSectionsExpandAndCollapse() {
        // Every tab's settings button must start SettingsActivity; the intent from the last tab is
        // kept and used to build the screen below.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        HdPagerAdapter tabs = (HdPagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter();
        int[] icons = {R.id.icon0, R.id.icon1, R.id.icon2, R.id.icon3};
        Intent started = null;
        for (int tab = 0; tab < icons.length; tab++) {
            main.findViewById(icons[tab]).performClick();
            ShadowLooper.idleMainLooper();
            tabs.getItem(tab).getView().findViewById(R.id.settings).performClick();
            started = shadowOf(main).getNextStartedActivity();
            assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        }

        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        int[] titles = {R.id.txt_alarm_settings, R.id.txt_dock_settings, R.id.txt_smart_silence_settings,
                R.id.txt_date_time, R.id.txt_help, R.id.txt_system_settings};
        int[] bodies = {R.id.alarm_default_settings, R.id.dock_settings, R.id.smart_silence_settings,
                R.id.date_time, R.id.help, R.id.system_settings};
        // A collapsed section shows a "+ " title and a GONE body.
        for (int i = 0; i < titles.length; i++) {
            assertTrue(title(a, titles[i]).startsWith("+ "));
            assertEquals(View.GONE, a.findViewById(bodies[i]).getVisibility());
        }

        for (int i = 0; i < titles.length; i++) {
            click(a, titles[i]);
            // The body's visibility is read only after a second of looper time has passed.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertTrue(title(a, titles[i]).startsWith("- "));
            assertEquals(View.VISIBLE, a.findViewById(bodies[i]).getVisibility());
        }
        assertEquals("- Dock settings", title(a, R.id.txt_dock_settings));

        // Collapsing changes the title at once, but the body is checked as GONE only after a
        // further second.
        click(a, R.id.txt_dock_settings);
        assertEquals("+ Dock settings", title(a, R.id.txt_dock_settings));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, a.findViewById(R.id.dock_settings).getVisibility());
    }

    @Test
    public void sectionStateIsKeptForTheNextSettingsScreen() {
        // The controller is kept so the first screen can be fully destroyed before the second
        // opens; help then comes back expanded and system settings stays collapsed.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity a = controller.get();
        click(a, R.id.txt_help);
        a.finish();
        controller.pause().stop().destroy();

        SettingsActivity b = open();
        assertEquals("- Help", title(b, R.id.txt_help));
        assertEquals(View.VISIBLE, b.findViewById(R.id.help).getVisibility());
        // The FAQ line must hold exactly one link.
        assertEquals(1, ((TextView) b.findViewById(R.id.faq_link)).getUrls().length);
        assertEquals(View.GONE, b.findViewById(R.id.system_settings).getVisibility());
    }

    @Test
    public void defaultAlarmSettingsAreWhatNewAlarmsTake() {
        SettingsActivity a = open();
        // The current default is read first, so the assertion holds whichever way it started: a
        // new alarm takes the flipped value.
        boolean vibrate = DefaultSettingsPreferences.getDefaultVibrateState();
        click(a, R.id.vibrateSwitch);
        assertEquals(!vibrate, HdAlarm.getNewAlarm().bVibrate);
    }

    @Test
    public void dockConnectionSettingsStoreVolumesAndSwitches() {
        SettingsActivity a = open();
        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        int ring = audio.getStreamVolume(AudioManager.STREAM_RING);
        SeekBar ringBar = (SeekBar) a.findViewById(R.id.ringtoneVolume);

        // The max button stores the ring stream's maximum and moves the bar to its end; the min
        // button stores a media volume of 1.
        click(a, R.id.ringtoneMaxVolume);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), DefaultSettingsPreferences.getDefaultRingtoneVolume());
        assertEquals(ringBar.getMax(), ringBar.getProgress());
        click(a, R.id.mediaMinVolume);
        assertEquals(1, DefaultSettingsPreferences.getDefaultMediaVolume());
        // Not docked: the stored volumes wait for the dock and the phone's stay as they are.
        assertEquals(ring, audio.getStreamVolume(AudioManager.STREAM_RING));

        boolean open = DefaultSettingsPreferences.getOpenAppOnConnection();
        boolean brightness = DefaultSettingsPreferences.getSaveDockBrightness();
        boolean monitor = DefaultSettingsPreferences.getBatteryMonitor();
        // Asking starts off, so the final assertion shows that the clicks below set it back to
        // true.
        DefaultSettingsPreferences.setAskForBatterySaveMode(false);
        click(a, R.id.autoStartApp);
        click(a, R.id.saveDockBrightness);
        click(a, R.id.batteryMonitor);
        // If save mode is already on, one click turns it off first, so the last click always turns
        // it on.
        if (DefaultSettingsPreferences.getBatterySaveMode())
            click(a, R.id.batterySaving);
        click(a, R.id.batterySaving);
        assertEquals(!open, DefaultSettingsPreferences.getOpenAppOnConnection());
        assertEquals(!brightness, DefaultSettingsPreferences.getSaveDockBrightness());
        assertEquals(!monitor, DefaultSettingsPreferences.getBatteryMonitor());
        assertTrue(DefaultSettingsPreferences.getBatterySaveMode());
        assertTrue(DefaultSettingsPreferences.getAskForBatterySaveMode());
    }

    @Test
    public void clockOptionsAndFontPreview() {
        // Starting in 12-hour format makes the PM mark visible in the preview; the switch to
        // 24-hour format below hides it.
        DefaultSettingsPreferences.setClock24Format(false);
        SettingsActivity a = open();
        boolean anim = DefaultSettingsPreferences.getClockAnim();
        boolean seconds = DefaultSettingsPreferences.getClockShowSecond();
        boolean bgd = DefaultSettingsPreferences.getBackgroundAnim();
        click(a, R.id.clockAnim);
        click(a, R.id.showSecond);
        click(a, R.id.bgdAnim);
        assertEquals(!anim, DefaultSettingsPreferences.getClockAnim());
        assertEquals(!seconds, DefaultSettingsPreferences.getClockShowSecond());
        assertEquals(!bgd, DefaultSettingsPreferences.getBackgroundAnim());

        int font = DefaultSettingsPreferences.getClockFont();
        click(a, R.id.clockFont);
        // The preview must use the next font's glyphs. fontReviewH1 shows the glyph for 1 in
        // 12-hour form and for 2 in 24-hour form, and fontReviewM1 shows the glyph for 5.
        int next = HdClock.getNextFont(font);
        assertEquals(next, DefaultSettingsPreferences.getClockFont());
        assertEquals(View.VISIBLE, a.findViewById(R.id.clockPm).getVisibility());
        assertEquals(HdClock.getFontResourceId(next, 1), glyph(a, R.id.fontReviewH1));
        assertEquals(HdClock.getFontResourceId(next, 5), glyph(a, R.id.fontReviewM1));

        click(a, R.id.clockFormat);
        assertTrue(DefaultSettingsPreferences.getClock24Format());
        assertEquals(View.GONE, a.findViewById(R.id.clockPm).getVisibility());
        assertEquals(HdClock.getFontResourceId(next, 2), glyph(a, R.id.fontReviewH1));
    }

    private static int glyph(SettingsActivity a, int id) {
        // Reads the resource id that the ImageView's drawable was made from, through Robolectric's
        // shadow.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void dateDisplayAndAutoUpgradeCycle() {
        // Starting at 4, one click wraps to 0 (off) and the next gives 1, which is shown as
        // SonrHelpers.getDisplayDateString(0).
        DefaultSettingsPreferences.setDisplayDate(4);
        DefaultSettingsPreferences.setAutoAppUpgrade(0);
        SettingsActivity a = open();
        TextView date = (TextView) a.findViewById(R.id.displayDate);
        click(a, R.id.displayDateLayout);
        assertEquals(0, DefaultSettingsPreferences.getDisplayDate());
        assertEquals(a.getString(R.string.off_with_spacing), date.getText().toString());
        click(a, R.id.displayDateLayout);
        assertEquals(1, DefaultSettingsPreferences.getDisplayDate());
        assertEquals(SonrHelpers.getDisplayDateString(0), date.getText().toString());

        TextView upgrade = (TextView) a.findViewById(R.id.autoAppUpgradeTxt);
        // From mode 0 the clicks give 1, 2 and 0. The next-check time is set to 999 before each
        // click: turning upgrades on resets it to 0, and turning them off leaves it at 999.
        int[] modes = {1, 2, 0};
        int[] labels = {R.string.auto_upgrade_to_beta, R.string.auto_upgrade_to_official, R.string.off};
        long[] nextCheck = {0L, 0L, 999L};
        for (int i = 0; i < modes.length; i++) {
            DefaultSettingsPreferences.setAutoAppUpgradeNextTime(999L);
            click(a, R.id.autoAppUpgrade);
            assertEquals(modes[i], DefaultSettingsPreferences.getAutoAppUpgrade());
            assertEquals(a.getString(labels[i]), upgrade.getText().toString());
            assertEquals(nextCheck[i], DefaultSettingsPreferences.getAutoAppUpgradeNextTime());
        }
    }

    /**
     * Registers a package with a text/plain ACTION_SEND activity named pkg + ".Send", so the share
     * picker has an entry to list.
     */
    private static void addShareApp(String pkg, String label) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg;
        app.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = app;
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = pkg;
        resolve.activityInfo.name = pkg + ".Send";
        resolve.activityInfo.applicationInfo = app;
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(info);
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), resolve);
    }

    @Test
    public void shareOffersTheSendAppsAndSendsThroughTheChosenOne() {
        addShareApp("org.mail", "Mail");
        addShareApp("com.twitter.android", "Twitter");
        SettingsActivity a = open();
        ((ViewGroup) a.findViewById(R.id.help)).getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();

        SingleSelectionDialog dialog = (SingleSelectionDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // The package added second is listed first, so position 1 is org.mail, whose .Send
        // activity must receive the share body text.
        assertEquals("com.twitter.android", ((ApplicationInfo) list.getAdapter().getItem(0)).packageName);
        shadowOf(list).performItemClick(1);
        dialog.findViewById(R.id.save).performClick();
        ShadowLooper.idleMainLooper();

        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("org.mail.Send", sent.getComponent().getClassName());
        assertEquals(a.getString(R.string.check_out_app_body), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutAndAdsRowsOpenTheirScreensAndAdsHideOnceDocked() {
        SettingsActivity a = open();
        // The about and ads rows each start their own activity. The ads row is hidden once the
        // HdInfoPosted preference is set, and developer mode shows it again.
        click(a, R.id.about);
        assertEquals(AboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ads).getVisibility());
        click(a, R.id.ads);
        assertEquals(AdsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        SonrPreferences.savePreference(a, "HdInfoPosted", true);
        assertEquals(View.GONE, open().findViewById(R.id.ads).getVisibility());
        DeveloperPreferences.setEnable(true);
        assertEquals(View.VISIBLE, open().findViewById(R.id.ads).getVisibility());
    }

    @Test
    public void appOnlyReminderTurnsAppOnlyOff() {
        SettingsActivity plain = open();
        // Without app-only mode the reminder row is hidden.
        assertEquals(View.GONE, plain.findViewById(R.id.reminder).getVisibility());

        DefaultSettingsPreferences.setAppOnly(true);
        SettingsActivity a = open();
        assertEquals(View.VISIBLE, a.findViewById(R.id.reminder).getVisibility());
        click(a, R.id.reminder);
        Dialog reminder = ShadowDialog.getLatestDialog();
        assertTrue(reminder instanceof WarningDialog);
        // Confirming the reminder turns app-only mode off and finishes the settings screen.
        reminder.findViewById(R.id.confirmDialog).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(DefaultSettingsPreferences.getAppOnly());
        assertTrue(a.isFinishing());
    }
}
