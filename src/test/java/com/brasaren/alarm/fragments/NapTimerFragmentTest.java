/*
 * Robolectric tests of the nap timer tab, which is page 3 of MainActivity's pager, in both timer
 * and lullaby modes. openTab builds the activity, switches to the tab and keeps the fragment's
 * view in root, so every helper that reads root needs it to run first. tap and idle move the
 * looper's clock forward, and timing assertions are made against that clock. Ring timing is
 * checked through ShadowAlarmManager, and ring fires the alarm and builds the TimerActivity that
 * TimerReceiver starts. Settings are checked through the static TimerPreferences and
 * LullabyPreferences, and playback through HdMedia. mediaKeys reads the media-button broadcasts
 * sent to a player and clears them after each read.
 */
package com.brasaren.alarm.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brasaren.alarm.AppHost;
import com.brasaren.alarm.HostTestRunner;
import com.brasaren.alarm.activities.MainActivity;
import com.brasaren.alarm.activities.TimerActivity;
import com.brasaren.alarm.adapters.HdPagerAdapter;
import com.brasaren.alarm.preferences.LullabyPreferences;
import com.brasaren.alarm.preferences.TimerPreferences;
import com.brasaren.alarm.receivers.TimerReceiver;
import com.brasaren.alarmdock.R;
import com.brasaren.media.HdMedia;
import com.brasaren.widget.HdAnalogPicker;
import com.brasaren.widget.HdClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The nap timer tab, its settings dialogs and the timer's ring. The app's classes are instrumented
 * so that they read the host's clock (System.currentTimeMillis) that the looper advances.
 */
@RunWith(HostTestRunner.class)
@Config(instrumentedPackages = "com.brasaren")
public class NapTimerFragmentTest {

    /**
     * Milliseconds in a minute: 60 * 1000 = 60000.
     */
    private static final long MIN = 60 * 1000;
    /**
     * Kept as a controller rather than an activity so the tests can pause, stop and resume the
     * main screen around a ring.
     */
    private ActivityController<MainActivity> main;
    private View root;

    @Before
    public void startApp() {
        // A phone decodes any sound file; Robolectric's MediaPlayer is told a length for each.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        AppHost.startServices();
    }

    private void openTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        tap(main.get().findViewById(R.id.icon3));
        ViewPager pager = (ViewPager) main.get().findViewById(R.id.pager);
        // The view is read from the fragment at pager position 3, the tab that the icon3 tap
        // opened.
        root = ((HdPagerAdapter) pager.getAdapter()).getItem(3).getView();
    }

    /** A user's tap, a second after the last one. */
    private void tap(View v) {
        // Looper time moves forward first, so consecutive taps are a second apart.
        // onUserInteraction is called by hand because performClick does not pass through the
        // activity's touch dispatch that would call it.
        idle(1000);
        main.get().onUserInteraction();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void idle(long ms) {
        // Advances the looper's clock by ms and runs every task that falls due within that time.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private View idleView(boolean lullaby, int id) {
        // Each mode has its own idle layout with the same child ids, so the lookup is scoped to
        // the lullaby layout or the timer layout.
        return root.findViewById(lullaby ? R.id.lullabyIdle : R.id.timerIdle).findViewById(id);
    }

    private String clockText(boolean lullaby) {
        return ((TextView) idleView(lullaby, R.id.clockTxt)).getText().toString();
    }

    private int shownChild() {
        // The tests treat child 0 as the idle screen and child 1 as the running screen.
        return ((ViewFlipper) root.findViewById(R.id.viewFlipper)).getDisplayedChild();
    }

    /** Touches the dial at a minute mark (0..60 round the face), on its outer or inner ring. */
    private static void touchDial(HdAnalogPicker dial, int action, long time, double minute, boolean outer) {
        // The radius is a fraction of the dial's smaller side, larger for the outer ring. The
        // angle runs clockwise from 12 o'clock, and y is subtracted because screen y grows
        // downward. Example: minute 15 on a 400 px dial gives r = 150 and a = π/2, so the touch
        // lands 150 px right of the centre at the centre's height, the 3 o'clock point.
        int[] at = new int[2];
        dial.getLocationOnScreen(at);
        double r = Math.min(dial.getWidth(), dial.getHeight()) * (outer ? 0.375 : 0.15);
        double a = minute / 60 * 2 * Math.PI;
        float x = (float) (at[0] + dial.getWidth() / 2 + r * Math.sin(a));
        float y = (float) (at[1] + dial.getHeight() / 2 - r * Math.cos(a));
        dial.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    /** Presses and releases one of the minute buttons. */
    private void press(int id) {
        View v = root.findViewById(id);
        // Down and up are sent with the same time at (1, 1) inside the button, so the press is
        // immediate and not a long press.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private static int volume() {
        return ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /** AlarmManager fires the timer's alarm; the activity that TimerReceiver starts is created. */
    private static ActivityController<TimerActivity> ring() {
        ShadowAlarmManager am = alarms();
        // peekNextScheduledAlarm returns the earliest alarm still pending; if none is scheduled,
        // firing it fails the test.
        am.fireAlarm(am.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), started.getComponent().getClassName());
        // The activity is built from the started intent so that it receives the same extras the
        // receiver put in.
        return Robolectric.buildActivity(TimerActivity.class, started).setup();
    }

    /**
     * Android's ViewAnimator starts its in-animation on the child it shows; Robolectric's shadow
     * of it only shows the child. This starts the slide as Android does and lets it run out.
     */
    private void slideEnds() {
        ViewFlipper flipper = (ViewFlipper) root.findViewById(R.id.viewFlipper);
        flipper.getCurrentView().startAnimation(flipper.getInAnimation());
        // Two seconds of looper time let the started animation run to its end.
        idle(2000);
    }

    private static Dialog shownDialog() {
        // Drains the looper first so that a dialog shown by posted work is the latest one.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void timerSetOnTheDialRunsPausesAndStops() {
        openTab();
        // The mode button on the lullaby layout switches the tab to timer mode.
        tap(idleView(true, R.id.mode));
        assertFalse(TimerPreferences.getLullabyMode());
        HdAnalogPicker dial = (HdAnalogPicker) idleView(false, R.id.pickerView);
        long t = SystemClock.uptimeMillis();
        // A down and up at minute 15 on the outer ring set 15 minutes.
        touchDial(dial, MotionEvent.ACTION_DOWN, t, 15, true);
        touchDial(dial, MotionEvent.ACTION_UP, t, 15, true);
        assertEquals("0:15:00", clockText(false));

        tap(idleView(false, R.id.start_button));
        // tap had already advanced a second before its click, so the start time is read after the
        // click and the alarm is compared against it with a one-second tolerance.
        long start = ShadowSystem.currentTimeMillis();
        assertEquals(1, shownChild());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(start + 15 * MIN, alarm.triggerAtTime, 1000);
        assertEquals(TimerReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString()
                .startsWith("Timer set to: "));

        // Together with the second that tap adds, the pause lands exactly 5 minutes in, leaving 15
        // - 5 = 10 minutes.
        idle(5 * MIN - 1000);
        tap(root.findViewById(R.id.pause));
        assertEquals(10 * MIN, TimerPreferences.getLeftTime(), 1000);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(View.VISIBLE, root.findViewById(R.id.play).getVisibility());

        // An hour of pause uses no timer time: play schedules the alarm 10 minutes ahead, not in
        // the past.
        idle(60 * MIN);
        tap(root.findViewById(R.id.play));
        long now = ShadowSystem.currentTimeMillis();
        assertEquals(now + 10 * MIN, alarms().peekNextScheduledAlarm().triggerAtTime, 1000);
        // Each plus or minus button moves the alarm by one minute: 10 + 1 = 11, then 11 - 2 = 9.
        press(R.id.rp1);
        assertEquals(now + 11 * MIN, alarms().peekNextScheduledAlarm().triggerAtTime, 1000);
        press(R.id.rm1);
        press(R.id.rm1);
        assertEquals(now + 9 * MIN, alarms().peekNextScheduledAlarm().triggerAtTime, 1000);

        tap(root.findViewById(R.id.stop));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertFalse(TimerPreferences.getActive());
        assertEquals(0, shownChild());
        // Stopping returns to the idle screen with the set time still shown; only reset clears it,
        // and a zero time disables start.
        assertEquals("0:15:00", clockText(false));
        tap(idleView(false, R.id.reset));
        idle(1000);
        assertEquals("0:00:00", clockText(false));
        assertFalse(idleView(false, R.id.start_button).isEnabled());
    }

    @Test
    public void dialHandsSetHoursMinutesAndSeconds() {
        TimerPreferences.setLullabyMode(false);
        openTab();
        HdAnalogPicker dial = (HdAnalogPicker) idleView(false, R.id.pickerView);
        long t = SystemClock.uptimeMillis();
        // The hand is dragged from minute 50 through 55 and across 12 to 5, which adds an hour,
        // and the inner ring at 30 sets the seconds: 1:05:30 = 65 × 60000 + 30000 = 3930000 ms.
        touchDial(dial, MotionEvent.ACTION_DOWN, t, 50, true);
        touchDial(dial, MotionEvent.ACTION_MOVE, t + 200, 55, true);
        // past 12 clockwise: one hour more
        touchDial(dial, MotionEvent.ACTION_MOVE, t + 400, 5, true);
        touchDial(dial, MotionEvent.ACTION_UP, t + 400, 5, true);
        touchDial(dial, MotionEvent.ACTION_DOWN, t + 600, 30, false);
        touchDial(dial, MotionEvent.ACTION_UP, t + 600, 30, false);
        assertEquals("1:05:30", clockText(false));
        assertEquals(MIN * 65 + 30000, dial.getTime());
        // back past 12 counterclockwise: the hour again
        touchDial(dial, MotionEvent.ACTION_DOWN, t + 800, 5, true);
        touchDial(dial, MotionEvent.ACTION_MOVE, t + 1000, 55, true);
        // the minute hand keeps whole minutes only
        assertEquals("0:55:00", clockText(false));
    }

    @Test
    public void minuteButtonsStopAtZeroAndActOnAPausedTimer() {
        TimerPreferences.setLullabyMode(false);
        // Two minutes set: the run starts, and the pause comes about one second in, leaving about
        // 1:59.
        TimerPreferences.setTime(2 * MIN);
        openTab();
        tap(idleView(false, R.id.start_button));
        tap(root.findViewById(R.id.pause));
        // A plus press while paused schedules nothing and only changes the remaining time: 1:59 +
        // 1 = 2:59, so the running clock shows minute 2.
        press(R.id.rp1);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        HdClock running = (HdClock) root.findViewById(R.id.runningClock);
        assertEquals(2, running.getMinute());
        tap(root.findViewById(R.id.play));
        assertEquals(ShadowSystem.currentTimeMillis() + 3 * MIN, alarms().peekNextScheduledAlarm().triggerAtTime, 2000);

        // Three minus presses go 2:59, then 1:59, then 0:59, then stop at zero instead of going
        // negative.
        for (int i = 0; i < 3; i++) {
            press(R.id.rm1);
        }
        // at zero the run ends at once and the timer's alarm is due now
        assertFalse(TimerPreferences.getActive());
        assertEquals(0, shownChild());
        assertEquals(ShadowSystem.currentTimeMillis(), alarms().peekNextScheduledAlarm().triggerAtTime, 500);
    }

    @Test
    public void timerEndRingsWithFadeAndVibrateUntilDismissed() {
        TimerPreferences.setLullabyMode(false);
        TimerPreferences.setTime(30 * MIN);
        TimerPreferences.setFadeIn(1);
        TimerPreferences.setVibrate(true);
        openTab();
        tap(idleView(false, R.id.start_button));
        // the user leaves the app while the timer runs
        main.pause().stop();
        idle(30 * MIN);
        int before = volume();

        ActivityController<TimerActivity> timer = ring();
        assertFalse(TimerPreferences.getActive());
        assertFalse(TimerPreferences.getRunning());
        assertTrue(HdMedia.isPlaying());
        // With a one-minute fade-in, the ring starts at volume 1 and reaches the maximum after 70
        // seconds.
        assertEquals(1, volume());
        assertTrue(shadowOf((android.os.Vibrator) RuntimeEnvironment.getApplication()
                .getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        idle(70 * 1000);
        assertEquals(TimerPreferences.getMaxVolume(), volume());
        HdClock clock = (HdClock) timer.get().findViewById(R.id.clock);
        // TimerActivity's clock counts the time since the ring began: 70 seconds reads as 1:10,
        // within a second.
        assertEquals(1, clock.getMinute());
        assertEquals(10, clock.getSecond(), 1);

        timer.get().findViewById(R.id.btn_dismiss).performClick();
        assertTrue(timer.get().isFinishing());
        assertFalse(HdMedia.isPlaying());
        // Dismissing restores the stream volume read before the ring.
        assertEquals(before, volume());
        main.start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(0, shownChild());
    }

    @Test
    public void ringEndsByItselfAfterTheDismissTime() {
        TimerPreferences.setLullabyMode(false);
        // A dismiss time of 2 minutes: playback is still on at 1:50 and has ended by 2:10.
        TimerPreferences.setDismissTime(2);
        openTab();
        tap(idleView(false, R.id.start_button));
        idle(30 * MIN);
        ActivityController<TimerActivity> timer = ring();
        idle(2 * MIN - 10000);
        assertTrue(HdMedia.isPlaying());
        idle(20000);
        assertTrue(timer.get().isFinishing());
        assertFalse(HdMedia.isPlaying());
    }

    @Test
    public void timerSettingsAreStoredAndTheTonePreviewed() {
        TimerPreferences.setLullabyMode(false);
        openTab();
        tap(idleView(false, R.id.options));
        Dialog d = shownDialog();
        // Each tap on a setting row steps that setting once while the dialog stays open.
        tap(d.findViewById(R.id.vibrateView));
        tap(d.findViewById(R.id.tapFadeIn));
        tap(d.findViewById(R.id.tapDismiss));
        tap(d.findViewById(R.id.tapMaxVolume));
        assertEquals("1 min.", ((TextView) d.findViewById(R.id.fadeInteval)).getText().toString());

        tap(d.findViewById(R.id.melodyView));
        Dialog tones = shownDialog();
        shadowOf((ListView) tones.findViewById(R.id.list)).performItemClick(1);
        idle(500);
        // The list item's tone is played as a preview, and saving the choice stops it.
        assertTrue(HdMedia.isPlaying(-2));
        tap(tones.findViewById(R.id.save));
        assertFalse(HdMedia.isPlaying(-2));
        assertEquals("classic", ((TextView) d.findViewById(R.id.melody)).getText().toString());

        // music without a chosen track falls back to the tone when the dialog closes
        tap(d.findViewById(R.id.toneMusicSwitch));
        assertTrue(TimerPreferences.getUseMusic());
        tap(d.findViewById(R.id.ok));
        assertFalse(d.isShowing());
        assertFalse(TimerPreferences.getUseMusic());
        assertTrue(TimerPreferences.getVibrate());
        assertEquals(1, TimerPreferences.getFadeIn());
        assertEquals(1, TimerPreferences.getDismissTime());
        assertEquals(15, TimerPreferences.getMaxVolume());
        assertEquals(1, TimerPreferences.getMelody());
    }

    @Test
    public void cancelRestoresTheTimerSettings() {
        TimerPreferences.setLullabyMode(false);
        // Set before the dialog opens, this is the value that Cancel must bring back.
        TimerPreferences.setMaxVolume(7);
        openTab();
        tap(idleView(false, R.id.options));
        Dialog d = shownDialog();
        tap(d.findViewById(R.id.vibrateView));
        tap(d.findViewById(R.id.tapFadeIn));
        tap(d.findViewById(R.id.tapDismiss));
        tap(d.findViewById(R.id.tapMinVolume));
        // The dialog writes its changes to the preferences as they are made, so Cancel has to undo
        // them: vibrate, fade-in, dismiss time and volume all go back to their values from when
        // the dialog opened.
        assertEquals(1, TimerPreferences.getMaxVolume());
        tap(d.findViewById(R.id.cancel));
        assertFalse(d.isShowing());
        assertFalse(TimerPreferences.getVibrate());
        assertEquals(0, TimerPreferences.getFadeIn());
        assertEquals(0, TimerPreferences.getDismissTime());
        assertEquals(7, TimerPreferences.getMaxVolume());
    }

    @Test
    public void lullabyMelodyPlaysForTheSetTimeAndFadesOut() {
        openTab();
        tap(idleView(true, R.id.options));
        Dialog d = shownDialog();
        tap(d.findViewById(R.id.melodyView));
        Dialog tones = shownDialog();
        shadowOf((ListView) tones.findViewById(R.id.list)).performItemClick(0);
        idle(500);
        assertTrue(HdMedia.isPlaying(-2));
        tap(tones.findViewById(R.id.save));
        assertEquals("brook", ((TextView) d.findViewById(R.id.melody)).getText().toString());
        // One tap on the fade-out row sets it to 10, as the assertion after OK shows.
        tap(d.findViewById(R.id.tapFadeOut));
        tap(d.findViewById(R.id.ok));
        assertEquals(10, LullabyPreferences.getFadeOut());

        tap(idleView(true, R.id.start_button));
        int id = LullabyPreferences.getPlayId();
        assertTrue(HdMedia.isPlaying(id));
        // The next-track control is hidden while a melody plays.
        assertEquals(View.GONE, root.findViewById(R.id.next).getVisibility());
        int full = volume();
        tap(root.findViewById(R.id.pause));
        assertFalse(HdMedia.isPlaying(id));
        // Pausing stores the time left, here about 30 minutes, and the 10 paused minutes do not
        // count toward it.
        assertEquals(30 * MIN, LullabyPreferences.getLeftTime(), 2000);
        idle(10 * MIN);
        tap(root.findViewById(R.id.play));
        assertEquals(id, LullabyPreferences.getPlayId());
        assertTrue(HdMedia.isPlaying(id));

        // After 28 more minutes the run is in its last 10, which is the fade-out window, so the
        // volume is already lower. At 30 minutes playback ends and the volume is restored.
        idle(28 * MIN);
        assertTrue(HdMedia.isPlaying(id));
        assertTrue(volume() < full);
        idle(2 * MIN);
        assertFalse(HdMedia.isPlaying(id));
        assertEquals(full, volume());
        assertFalse(TimerPreferences.getActive());
        assertEquals(0, shownChild());
    }

    @Test
    public void lullabyStartedInACallPlaysAfterItAndStopsInItsFadeOut() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        LullabyPreferences.setFadeOut(10);
        openTab();
        // An off-hook call state makes start hold the lullaby. Playback begins only after the call
        // ends and the app's audio-focus listener receives AUDIOFOCUS_GAIN.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        tap(idleView(true, R.id.start_button));
        int id = LullabyPreferences.getPlayId();
        assertFalse("held during the call", HdMedia.isPlaying(id));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(HdMedia.isPlaying(id));

        idle(25 * MIN);
        tap(root.findViewById(R.id.stop));
        idle(MIN);
        // A minute after stop, the play id is no longer valid.
        assertFalse(HdMedia.isValid(id));
    }

    /** A music player installed on the phone. */
    private static ComponentName installPlayer() {
        ComponentName player = new ComponentName("org.example.musicplayer", "org.example.musicplayer.PlayerActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            // The MAIN and LAUNCHER filter makes the activity a launchable app. Checked exceptions
            // are rethrown as AssertionError so the test fails at this point.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(player);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(player, launcher);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return player;
    }

    @Test
    public void lullabyFromAMusicAppIsDrivenByItsMediaKeys() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName player = installPlayer();
        openTab();
        tap(idleView(true, R.id.options));
        Dialog d = shownDialog();
        // One switch tap selects sound type 0, a music app, and the melody row then lists apps;
        // item 0 is the installed player.
        tap(d.findViewById(R.id.toneMusicSwitch));
        assertEquals(0, LullabyPreferences.getSoundType());
        tap(d.findViewById(R.id.melodyView));
        Dialog apps = shownDialog();
        shadowOf((ListView) apps.findViewById(R.id.list)).performItemClick(0);
        tap(apps.findViewById(R.id.save));
        tap(d.findViewById(R.id.ok));
        assertEquals("org.example.musicplayer", LullabyPreferences.getApp());
        assertEquals(0, LullabyPreferences.getSoundType());

        // a switch to playlists with none chosen, then Cancel, keeps the app
        tap(idleView(true, R.id.options));
        d = shownDialog();
        // A second tap moves to type 2, playlists. With no playlist chosen, Cancel puts back type
        // 0.
        tap(d.findViewById(R.id.toneMusicSwitch));
        assertEquals(2, LullabyPreferences.getSoundType());
        tap(d.findViewById(R.id.cancel));
        assertEquals(0, LullabyPreferences.getSoundType());

        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.clearNextStartedActivities();
        tap(idleView(true, R.id.start_button));
        assertEquals(View.VISIBLE, root.findViewById(R.id.runtimeOptions).getVisibility());
        // The player's launch is checked only after the slide has ended. Starting it sends stop
        // and then play/pause to the player.
        slideEnds();
        assertEquals(player, shadowApp.getNextStartedActivity().getComponent());
        assertTrue(HdMedia.isPlaying(LullabyPreferences.getPlayId()));
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), mediaKeys(shadowApp));

        tap(root.findViewById(R.id.next));
        tap(root.findViewById(R.id.prev));
        // The next and previous controls send the matching media keys, and stop sends stop.
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS), mediaKeys(shadowApp));
        tap(root.findViewById(R.id.stop));
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_MEDIA_STOP), mediaKeys(shadowApp));
        assertFalse(HdMedia.isValid(LullabyPreferences.getPlayId()));
    }

    @Test
    public void musicAppLullabyEndIsShownUntilTapped() {
        installPlayer();
        LullabyPreferences.setSoundType(0);
        LullabyPreferences.setApp("org.example.musicplayer");
        LullabyPreferences.setTime(10 * MIN);
        openTab();
        tap(idleView(true, R.id.start_button));
        slideEnds();
        idle(10 * MIN);
        // After the run ends, the idle screen shows the end message on the start button until it
        // is tapped. The player has received a second stop.
        TextView start = (TextView) idleView(true, R.id.start_button);
        assertEquals(0, shownChild());
        assertEquals("Lullaby finished", start.getText().toString());
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_STOP), mediaKeys(shadowOf(RuntimeEnvironment.getApplication())));
        // the first tap only acknowledges the end
        tap(start);
        assertEquals("Start lullaby", start.getText().toString());
        assertFalse(TimerPreferences.getActive());
        assertEquals(0, LullabyPreferences.getExternalAppJustFinished());
    }

    /** The keys of the media-button presses sent to the player since the last call. */
    private static List<Integer> mediaKeys(ShadowApplication shadowApp) {
        List<Integer> keys = new ArrayList<>();
        for (Intent i : shadowApp.getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(i.getAction()) && "org.example.musicplayer".equals(i.getPackage())) {
                int key = ((KeyEvent) i.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode();
                // keys.get unboxes to int, so the comparison is numeric. A press arrives as a down
                // and an up with the same code, so consecutive equal codes are merged; for the
                // same reason, two separate presses of one key in a row collapse into one entry.
                if (keys.isEmpty() || keys.get(keys.size() - 1) != key) {
                    keys.add(key); // a press is sent as down and up
                }
            }
        }
        // Clearing the broadcasts makes the next call see only presses sent after this one.
        shadowApp.clearBroadcastIntents();
        return keys;
    }

    @Test
    public void startOnClockStartsTheLullabyAndShowsTheClock() {
        openTab();
        tap(idleView(true, R.id.options));
        Dialog d = shownDialog();
        tap(d.findViewById(R.id.startOnClockMenu));
        tap(d.findViewById(R.id.ok));
        assertTrue(LullabyPreferences.getStartOnClock());
        tap(idleView(true, R.id.start_button));
        // With start-on-clock set, starting the lullaby moves the pager to item 1 while the timer
        // runs and plays.
        assertEquals(1, ((ViewPager) main.get().findViewById(R.id.pager)).getCurrentItem());
        assertTrue(TimerPreferences.getActive());
        assertTrue(HdMedia.isPlaying(LullabyPreferences.getPlayId()));
    }

    @Test
    public void playlistWithoutAChoiceFallsBackToTheMelody() {
        openTab();
        tap(idleView(true, R.id.options));
        Dialog d = shownDialog();
        // The random switch is enabled only for sound type 2, which two switch taps reach.
        assertFalse(d.findViewById(R.id.randomSwitch).isEnabled());
        tap(d.findViewById(R.id.toneMusicSwitch));
        tap(d.findViewById(R.id.toneMusicSwitch));
        assertEquals(2, LullabyPreferences.getSoundType());
        assertTrue(d.findViewById(R.id.randomSwitch).isEnabled());
        tap(d.findViewById(R.id.randomSwitch));
        assertFalse(LullabyPreferences.getPlaylistPlaymode());
        tap(d.findViewById(R.id.ok));
        // Playlists with none chosen revert to type 1, the melody, when OK is pressed.
        assertEquals(1, LullabyPreferences.getSoundType());
    }
}
