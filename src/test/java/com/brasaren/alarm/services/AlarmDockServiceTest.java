/*
 * Drives the alarm app's dock service through the dock companion's calls under Robolectric and
 * checks what each dock event and button code does to volumes, screen brightness, the dimming
 * overlay, notifications, alarms, media playback and dialogs. Each test connects the dock or opens
 * a screen, sends button codes through press(), and reads the results from system settings, the
 * audio and notification services and the views attached to the window manager. The helpers pump
 * the main looper and deliver intents to started services in a fixed order, so work posted in
 * answer to an event has run before any assertion.
 */
package com.brasaren.alarm.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brasaren.alarm.AppHost;
import com.brasaren.alarm.DummyBlacknessActivity;
import com.brasaren.alarm.HostAudioManager;
import com.brasaren.alarm.HostTestRunner;
import com.brasaren.alarm.MediaLibrary;
import com.brasaren.alarm.activities.AlarmActivity;
import com.brasaren.alarm.preferences.LullabyPreferences;
import com.brasaren.alarm.preferences.TimerPreferences;
import com.brasaren.alarm.receivers.AlarmReceiver;
import com.brasaren.media.HdMedia;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import java.util.ArrayList;
import com.brasaren.alarm.activities.AlarmSkipActivity;
import com.brasaren.alarm.activities.DeveloperOptionsActivity;
import com.brasaren.alarm.activities.MainActivity;
import com.brasaren.alarm.activities.TimerActivity;
import com.brasaren.alarm.adapters.HdPagerAdapter;
import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarm.utils.HdAlarm;
import com.brasaren.alarm.utils.SmartSilence;
import com.brasaren.alarmdock.R;
import com.brasaren.dock.SonrDock;
import com.brasaren.docksignal.SonrDockService;
import com.brasaren.utils.HdMediaAppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(HostTestRunner.class)
@Config(shadows = HostAudioManager.class)
public class AlarmDockServiceTest {

    /**
     * Installed before each test; its dockConnected, dockDisconnected and press calls play the
     * part of the dock's signals.
     */
    private SonrDockService companion;
    private Application app;
    private AudioManager audio;
    private NotificationManager notifications;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        companion = AppHost.installDockCompanion();
        AppHost.startServices();
    }

    private void connect() {
        // Both arguments are passed as given; idling the main looper afterwards lets the connect
        // handling (notifications, volumes, overlay, opened activity) finish before the caller
        // asserts.
        companion.dockConnected(160, 1);
        ShadowLooper.idleMainLooper();
    }

    private void press(int button) {
        // One button code per call. The looper is idled, then queued intents go to started
        // services, then the looper is idled again, because handling a press can start a service
        // whose own posted work would otherwise still be pending at the assertion.
        companion.press(button);
        ShadowLooper.idleMainLooper();
        AppHost.deliverStartedServices();
        ShadowLooper.idleMainLooper();
    }

    private int brightness() {
        // Returns -1 when the setting was never written, so an unset value cannot be mistaken for
        // zero.
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    /** The overlay's colour, or null when no overlay view is attached. */
    private Integer overlayColor() {
        // Scans every view the shadow window manager holds and takes the first LinearLayout with a
        // plain-colour background; the overlay is black, so only its alpha byte is set and level
        // 200 reads back as 200 << 24.
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
            if (view instanceof LinearLayout && view.getBackground() instanceof ColorDrawable)
                return ((ColorDrawable) view.getBackground()).getColor();
        return null;
    }

    @Test
    public void dockConnectAppliesDockSettingsAndDisconnectRestoresThem() {
        // Ring 2 and notification 1 are the user's own levels that disconnect must bring back;
        // dock brightness 200 is what connect must apply to the overlay.
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 1, 0);
        DefaultSettingsPreferences.setDockBrightness(200);
        assertFalse(SonrDock.isConnected());

        connect();
        assertTrue(SonrDock.isConnected());
        assertNotNull(shadowOf(notifications).getNotification(1));
        Notification led = shadowOf(notifications).getNotification(1002);
        assertEquals(Color.BLACK, led.ledARGB);
        assertEquals(DefaultSettingsPreferences.getDefaultRingtoneVolume(), audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(DefaultSettingsPreferences.getDefaultMediaVolume(), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(200, AlarmDockService.overlayBrightness);
        assertEquals(Integer.valueOf(200 << 24), overlayColor());
        // Screen brightness is 255 minus the overlay level: 255 - 200 = 55.
        assertEquals(55, brightness());
        // Connect opens MainActivity with the onDockConnection extra; the next test shows this
        // follows the open-on-connection setting.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("onDockConnection", false));

        // Code 341 turns smart silence on, so the disconnect below can be seen to turn it off both
        // in memory and in the stored preference.
        press(341);
        assertTrue(SmartSilence.isOn);

        companion.dockDisconnected();
        ShadowLooper.idleMainLooper();
        assertFalse(SonrDock.isConnected());
        assertNull(shadowOf(notifications).getNotification(1));
        assertNull(shadowOf(notifications).getNotification(1002));
        // Disconnect restores the levels set before connect and a screen brightness of 128,
        // removes both notifications and the overlay, and sets overlayBrightness back to 0.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(128, brightness());
        assertEquals(0, AlarmDockService.overlayBrightness);
        assertNull(overlayColor());
        assertFalse(SmartSilence.isOn);
        assertFalse(DefaultSettingsPreferences.getSmartSilenceState());
    }

    @Test
    public void connectLeavesTheAppClosedWhenOpenOnConnectIsOff() {
        DefaultSettingsPreferences.setOpenAppOnConnection(false);
        connect();
        // With open-on-connection off, connect starts no activity at all.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Advances the main looper's clock by ms so delayed posts fire, then delivers service intents
     * and idles again, in the same order as press.
     */
    private void later(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        AppHost.deliverStartedServices();
        ShadowLooper.idleMainLooper();
    }

    /** More than the half second within which a differing volume or brightness signal is jitter. */
    private static void pause() {
        try {
            // Sleeps on the real clock rather than advancing the looper, leaving a 550 ms gap of
            // wall time between the presses around it.
            Thread.sleep(550);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure instead of a shorter gap.
            throw new AssertionError(e);
        }
    }

    private Intent nextActivity() {
        // Pops the next started activity from the shadow's queue, so each call consumes one; null
        // when the queue is empty.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void snoozeShowsTheTimeOnADarkScreenAndLightsUpTheDimmedOne() {
        connect();
        // Discards the MainActivity intent that connect queues, so the checks below see only what
        // the presses start.
        nextActivity();
        // With the screen on and no alarm set, snooze code 339 opens nothing and lights the screen
        // fully: brightness 255, overlay alpha 0.
        press(339);
        assertNull(nextActivity());
        assertEquals(255, brightness());
        assertEquals(Integer.valueOf(0), overlayColor());
        // A second later the overlay is back at the default level 150 and brightness at 255 - 150
        // = 105.
        later(1000);
        assertEquals(Integer.valueOf(150 << 24), overlayColor());
        assertEquals(105, brightness());

        HdAlarm.Alarm alarm = HdAlarm.getNewAlarm();
        alarm.name = "Gym";
        HdAlarm.commitAlarm(alarm);
        // The committed alarm supplies the name on the time screen; after the screen-off broadcast
        // the next snooze starts DummyBlacknessActivity with DISPLAY_TIME_THEN_DIM.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        press(339);
        Intent shown = nextActivity();
        assertEquals(DummyBlacknessActivity.class.getName(), shown.getComponent().getClassName());
        assertTrue(shown.getBooleanExtra("DISPLAY_TIME_THEN_DIM", false));

        // Built from the started intent so the activity receives the extra.
        DummyBlacknessActivity black = Robolectric.buildActivity(DummyBlacknessActivity.class, shown).setup().get();
        // At 300 ms the clock and the nearest alarm's name are visible and the overlay is
        // detached.
        later(300);
        assertEquals(View.VISIBLE, black.findViewById(R.id.clockView).getVisibility());
        assertEquals("Gym", ((TextView) black.findViewById(R.id.nearestAlarmName)).getText().toString());
        assertNull(overlayColor());
        // After another 6.5 s the clock is hidden and FLAG_KEEP_SCREEN_ON is cleared.
        later(6500);
        assertEquals(View.GONE, black.findViewById(R.id.clockView).getVisibility());
        assertEquals(0, black.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // the overlay comes back at its kept level, which closes the black screen
        assertEquals(Integer.valueOf(150 << 24), overlayColor());
        assertTrue(black.isFinishing());
    }

    @Test
    public void snoozeHoldOffersTheSkipScreenWhichThenTakesTheButtons() {
        connect();
        nextActivity();
        // Hold code 348 with no alarm committed starts nothing.
        press(348);
        assertNull(nextActivity());

        HdAlarm.commitAlarm(HdAlarm.getNewAlarm());
        // With an alarm committed the same hold starts AlarmSkipActivity.
        press(348);
        Intent skip = nextActivity();
        assertEquals(AlarmSkipActivity.class.getName(), skip.getComponent().getClassName());
        AlarmSkipActivity skipScreen = Robolectric.buildActivity(AlarmSkipActivity.class, skip).setup().get();
        // Delivers intents for services the skip screen started, so its button handling is in
        // place before the next press.
        AppHost.deliverStartedServices();

        // After screen off, snooze goes to the skip screen, which finishes, and no time screen is
        // started.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        press(339);
        assertTrue(skipScreen.isFinishing());
        assertNull(nextActivity());
    }

    @Test
    public void volumeButtonsStepTheRingStreamOrTheMusicStreamWhileMusicPlays() {
        connect();
        // Levels are set after connect, because connect applies its own defaults.
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        // 343 raises the ring stream by one (2 to 3); after the pause 375 raises it by two (3 to
        // 5).
        press(343);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
        // Without the pause, 375 would arrive as a differing signal within half a second.
        pause();
        press(375);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));

        // Once music is reported active, 376 lowers the music stream by two (6 to 4) and leaves
        // the ring stream at 5.
        shadowOf(audio).setIsMusicActive(true);
        pause();
        press(376);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void aDifferingVolumeSignalWithinHalfASecondIsDroppedOnce() {
        connect();
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        // Trace from ring 2: 343 gives 3, the repeated 343 gives 4, the first 344 is dropped, the
        // second 344 gives 3, the next 343 is dropped because it differs, and after the pause 343
        // gives 4.
        press(343);
        press(343); // a repeat always counts
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_RING));
        press(344);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_RING));
        press(344); // the second differing one in a row gets through
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
        press(343);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
        pause();
        press(343);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void brightnessButtonsStepTheOverlayInFinerStepsNearBlack() {
        connect();
        // From the default 150, code 346 darkens by 15 up to 240, then by 5 to 250, then by 3 and
        // 1, and holds at 254, so the last press leaves it unchanged.
        int[] darker = {165, 180, 195, 210, 225, 240, 245, 250, 253, 254, 254};
        for (int alpha : darker) {
            press(346);
            assertEquals(alpha, AlarmDockService.overlayBrightness);
        }
        pause();
        // 345 lightens by 15 (254 to 239); 377 darkens by 25 (239 to 214) and 378 lightens by 25
        // (214 to 239). Each pause keeps a differing code from being dropped.
        press(345);
        assertEquals(239, AlarmDockService.overlayBrightness);
        pause();
        press(377);
        assertEquals(214, AlarmDockService.overlayBrightness);
        pause();
        press(378);
        assertEquals(239, AlarmDockService.overlayBrightness);
        // The final level is stored as the dock brightness and drawn as the overlay's alpha.
        assertEquals(239, DefaultSettingsPreferences.getDockBrightness());
        assertEquals(Integer.valueOf(239 << 24), overlayColor());
    }

    @Test
    public void trackButtonsGoAsMediaKeysToTheSelectedPlayer() {
        // Scoring the package makes it the player that the media keys are sent to.
        HdMediaAppUtils.updateAppScore(app, "com.example.player");
        connect();
        // Pairs of dock code and expected key code: 349 next, 353 previous, 350 play/pause.
        int[][] keys = {{349, KeyEvent.KEYCODE_MEDIA_NEXT}, {353, KeyEvent.KEYCODE_MEDIA_PREVIOUS},
                {350, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE}};
        for (int[] key : keys) {
            // Cleared per key so the count covers only this press.
            shadowOf(app).clearBroadcastIntents();
            press(key[0]);
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // Each press sends exactly two broadcasts, both ACTION_MEDIA_BUTTON addressed to the
            // scored package with the same key code.
            assertEquals(2, sent.size());
            for (Intent intent : sent) {
                assertEquals(Intent.ACTION_MEDIA_BUTTON, intent.getAction());
                assertEquals("com.example.player", intent.getPackage());
                assertEquals(key[1], ((KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
            }
        }
    }

    @Test
    public void snoozeClosesTheTimerScreen() {
        connect();
        // Setting up the timer screen starts playback, which the snooze then stops while finishing
        // the screen.
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
        assertTrue(HdMedia.isPlaying());
        press(339);
        assertTrue(timer.isFinishing());
        assertFalse(HdMedia.isActive());
    }

    @Test
    public void snoozeSnoozesARingingAlarmInsteadOfLightingTheScreen() {
        connect();
        HdAlarm.Alarm alarm = HdAlarm.getNewAlarm();
        // With a 9 minute interval the next time must land at now + 9 × 60000 = now + 540000 ms,
        // within one second.
        alarm.snoozeInterval = 9;
        HdAlarm.commitAlarm(alarm);
        // Fires the alarm directly; the ringing screen is built from the intent this starts, and
        // 600 ms later the ringtone is playing.
        new AlarmReceiver().onReceive(app, new Intent().putExtra("Alarm_ID", alarm.id));
        AlarmActivity ring = Robolectric.buildActivity(AlarmActivity.class, nextActivity()).setup().get();
        later(600);
        assertTrue(HdMedia.isPlaying());
        // Drains the started-activity queue so the null check after the press sees only what the
        // press itself starts.
        while (nextActivity() != null)
            ;
        long now = System.currentTimeMillis();

        press(339);
        assertTrue(ring.isFinishing());
        assertFalse(HdMedia.isActive());
        assertEquals(now + 9 * 60000L, HdAlarm.getAlarmById(alarm.id).nextTimeMs, 1000);
        // the dock service leaves the press to the alarm: no time screen, the overlay not lit
        assertNull(nextActivity());
        // The overlay stays at the default 150 instead of being lit to 0.
        assertEquals(Integer.valueOf(150 << 24), overlayColor());
    }

    @Test
    public void holdDismissesASecondAlarmThatRingsOverTheSnoozePicker() {
        connect();
        HdAlarm.Alarm first = HdAlarm.getNewAlarm();
        // Only the first alarm uses dynamic snooze, so snoozing it shows the dynamicSnooze picker
        // and keeps the screen open.
        first.flags |= HdAlarm.ALARM_FLAGS_DYNAMIC_SNOOZE;
        HdAlarm.commitAlarm(first);
        HdAlarm.Alarm second = HdAlarm.getNewAlarm();
        HdAlarm.commitAlarm(second);
        new AlarmReceiver().onReceive(app, new Intent().putExtra("Alarm_ID", first.id));
        ActivityController<AlarmActivity> ring = Robolectric.buildActivity(AlarmActivity.class, nextActivity()).setup();
        later(600);
        press(339);
        assertEquals(View.VISIBLE, ring.get().findViewById(R.id.dynamicSnooze).getVisibility());
        while (nextActivity() != null)
            ;

        // The second alarm rings into the same activity through onNewIntent while the picker is
        // shown.
        new AlarmReceiver().onReceive(app, new Intent().putExtra("Alarm_ID", second.id));
        ring.newIntent(nextActivity());
        later(600);
        // Hold dismisses only the alarm now ringing: the second turns inactive, the first stays
        // active, and the screen stays open.
        press(348);
        assertFalse(HdAlarm.getAlarmById(second.id).bActive);
        assertTrue(HdAlarm.getAlarmById(first.id).bActive);
        assertFalse(ring.get().isFinishing());
    }

    @Test
    public void trackButtonsStepAndPauseTheAppsOwnLullabyPlaylist() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer created; the last one is the player the lullaby
        // uses.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        long alpha = MediaLibrary.addTrack("Alpha", "Ann", 30000);
        long beta = MediaLibrary.addTrack("Beta", "Bob", 30000);
        // Sound type 2 with an in-order playlist of two tracks, so next and previous move between
        // Alpha and Beta.
        LullabyPreferences.setSoundType(2);
        LullabyPreferences.setPlaylist(MediaLibrary.addPlaylist("Night", alpha, beta));
        LullabyPreferences.setPlaylistPlaymode(false); // in order
        // A scored player is present so the final check shows the track buttons were not forwarded
        // to it.
        HdMediaAppUtils.updateAppScore(app, "com.example.player");
        connect();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // icon3 selects the nap timer tab; later(1000) lets the delayed work of the tab switch
        // run.
        main.get().findViewById(R.id.icon3).performClick();
        later(1000);
        // on the nap timer tab, play/pause is the tab's: it starts the lullaby
        press(350);
        int id = LullabyPreferences.getPlayId();
        assertTrue(HdMedia.isPlaying(id));
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals("Alpha", MediaLibrary.title(player.getDataSource()));

        // The main screen is paused and stopped, so the remaining presses reach the lullaby with
        // no screen in front.
        main.pause().stop();
        shadowOf(app).clearBroadcastIntents();
        // 349 moves to Beta and keeps playing, 353 returns to Alpha, and 350 pauses it and stops
        // the timer.
        press(349);
        assertEquals("Beta", MediaLibrary.title(player.getDataSource()));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        press(353);
        assertEquals("Alpha", MediaLibrary.title(player.getDataSource()));
        press(350);
        assertFalse(HdMedia.isPlaying(id));
        assertFalse(TimerPreferences.getRunning());
        // None of these presses sent a media button broadcast.
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            assertFalse(Intent.ACTION_MEDIA_BUTTON.equals(sent.getAction()));
    }

    @Test
    public void smartSilenceButtonsSwitchSmartSilence() {
        connect();
        press(341);
        assertTrue(SmartSilence.isOn);
        // Both SmartSilence.isOn and SonrDock.isSmartSilenceOn report the switch.
        assertTrue(SonrDock.isSmartSilenceOn());
        press(342);
        assertFalse(SmartSilence.isOn);
    }

    @Test
    public void brightnessButtonOpensTheDialogWhoseSliderDarkensAndAutoLiftsTheOverlay() {
        // No dock is connected here; the dialog is opened from the brightness button on page 1 of
        // the main pager.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        ((HdPagerAdapter) pager.getAdapter()).getItem(1).getView().findViewById(R.id.brightness).performClick();
        // later(0) runs posted work without advancing time, so the dialog is showing.
        later(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        SeekBar slider = (SeekBar) dialog.findViewById(R.id.brightness);
        // the user's brightness 128 is above the safe level without a dock: the overlay starts at 120
        assertEquals(135, slider.getProgress());
        assertEquals(Integer.valueOf(120 << 24), overlayColor());

        // Slider progress is the screen brightness and the overlay level is 255 minus it: 55 gives
        // 200, as 135 gave 120 above.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 55, true);
        assertEquals(Integer.valueOf(200 << 24), overlayColor());
        assertEquals(55, brightness());
        // Progress 0 makes the overlay fully opaque (255); a second later the black screen
        // activity is started.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 0, true);
        assertEquals(255, AlarmDockService.overlayBrightness);
        later(1000);
        assertEquals(DummyBlacknessActivity.class.getName(), nextActivity().getComponent().getClassName());

        // Auto switches the system to automatic brightness and removes the overlay; the dialog
        // then closes on its own within three seconds.
        dialog.findViewById(R.id.auto).performClick();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertNull(overlayColor());
        assertEquals(0, AlarmDockService.overlayBrightness);
        later(3000);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void darkeningPastTheThresholdWithBatterySavingOnAsksToLetTheScreenTimeOut() {
        // as the battery saving switch in the dock settings sets them
        DefaultSettingsPreferences.setBatterySaveMode(true);
        DefaultSettingsPreferences.setAskForBatterySaveMode(true);
        // A 60 s timeout that accepting the prompt must shorten.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        connect();
        // Seven darkenings from 150 reach 245 (165, 180, 195, 210, 225, 240, 245) with no prompt;
        // the eighth, to 250, brings the prompt up.
        for (int i = 0; i < 7; i++)
            press(346);
        assertEquals(245, AlarmDockService.overlayBrightness);
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.confirmDialog));
        press(346);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // Confirming closes the prompt and sets the screen-off timeout to 15000 ms, while the
        // ask-again flag stays set.
        prompt.findViewById(R.id.confirmDialog).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prompt.isShowing());
        assertEquals(15000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1));
        assertTrue(DefaultSettingsPreferences.getAskForBatterySaveMode());
    }

    @Test
    public void batteryTestSwitchShowsTheLevelAndTogglesTheDrain() {
        DeveloperOptionsActivity options = Robolectric.buildActivity(DeveloperOptionsActivity.class).setup().get();
        options.findViewById(R.id.batteryTest).performClick();
        later(0);
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        // The panel reports battery level 80, and each click on drain flips its selected state.
        assertEquals("battery level: 80", ((TextView) panel.findViewById(R.id.level)).getText().toString());
        View drain = panel.findViewById(R.id.drain);
        drain.performClick();
        assertTrue(drain.isSelected());
        drain.performClick();
        assertFalse(drain.isSelected());

        // A second click on the switch closes the panel.
        options.findViewById(R.id.batteryTest).performClick();
        later(0);
        assertFalse(panel.isShowing());
    }
}
