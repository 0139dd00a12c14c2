/*
 * Runs smart silence end to end from the main screen. It covers turning the mode on and off from
 * its label, screening calls and texts by contact group, and spotting emergencies from repeated
 * calls or an emergency text. It also covers the prompt raised when the ring volume drops to zero.
 * Calls, texts and volume changes go through PhoneHost and AppHost, and each screened event is
 * read back as the newest entry of DataManager's smart silence log. Call windows, reply checks and
 * the keep-on timer all move with ShadowSystemClock.advanceBy or with idling the main looper over
 * minutes.
 */
package com.brasaren.alarm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.brasaren.alarm.AppHost;
import com.brasaren.alarm.Consts;
import com.brasaren.alarm.HostTestRunner;
import com.brasaren.alarm.PhoneHost;
import com.brasaren.alarm.activities.EmergencyCallActivity;
import com.brasaren.alarm.activities.MainActivity;
import com.brasaren.alarm.activities.SmartSilenceLogActivity;
import com.brasaren.alarm.activities.SmartSilencePromptActivity;
import com.brasaren.alarm.entities.ContactEntity;
import com.brasaren.alarm.entities.SsLogEntity;
import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarm.preferences.SmartSilencePreferences;
import com.brasaren.alarmdock.R;
import com.brasaren.media.HdMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Smart silence from the main screen: the quiet mode, calls, texts and the volume prompt. The
 * app's own classes are instrumented so that their clock is the host's (call windows).
 */
@RunWith(HostTestRunner.class)
@Config(instrumentedPackages = "com.brasaren")
public class SmartSilenceTest {

    private static final String ANN = "5551110001";
    private static final String BOB = "5552220002";
    private static final String CY = "5553330003";

    private Application app;
    private AudioManager audio;
    private MainActivity main;
    private TextView label;

    /**
     * Holds a shadow for every MediaPlayer the app creates, added by the create listener, so a
     * test can look at the last sound played.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void startApp() {
        PhoneHost.start();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Ring volume 5 in normal mode is the baseline that turning smart silence off must
        // restore.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    }

    private void openMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        label = (TextView) main.findViewById(R.id.smart_silence);
    }

    /** Smart silence on from the main screen, with Ann always ringing, Bob never, Cy a friend. */
    private void quietWithGroups() {
        DataManager.addToAlwaysRing(contact("Ann", ANN));
        DataManager.addToNeverRing(contact("Bob", BOB));
        DataManager.addToAutoReply(2, contact("Cy", CY));
        openMain();
        label.performClick();
    }

    private static ContactEntity contact(String name, String number) {
        ContactEntity c = new ContactEntity();
        c.setName(name);
        c.setNumber(number);
        return c;
    }

    /**
     * Index 0 is the newest entry, and each test reads it right after the event it caused.
     */
    private static SsLogEntity lastLog() {
        return DataManager.getSsLog().get(0);
    }

    @Test
    public void labelTurnsSmartSilenceOnAndOffThenOpensANewLog() {
        openMain();
        // The ringer mode follows the state, and turning the mode off brings back the ring volume
        // of 5 set in startApp.
        label.performClick();
        assertTrue(DefaultSettingsPreferences.getSmartSilenceState());
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(main.getString(R.string.smart_silence_on), label.getText().toString());
        assertEquals(Color.parseColor("#F0F0F0"), label.getCurrentTextColor());

        label.performClick();
        assertFalse(DefaultSettingsPreferences.getSmartSilenceState());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(main.getString(R.string.smart_silence_off), label.getText().toString());
        assertEquals(Color.parseColor("#7A7A7A"), label.getCurrentTextColor());

        // While a new log is pending, the click opens the log screen instead of toggling, so the
        // state stays off.
        SmartSilencePreferences.setNewLog(true);
        label.performClick();
        assertEquals(SmartSilenceLogActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(DefaultSettingsPreferences.getSmartSilenceState());
    }

    @Test
    public void ringingCallGetsItsGroupsActionAndIsLogged() {
        quietWithGroups();
        // Always-ring logs 30 under the caller's name, and this first logged call also starts an
        // animation on the label.
        PhoneHost.call(ANN);
        assertEquals(30, lastLog().getAction());
        assertEquals("Ann", lastLog().getName());
        assertNotNull("the new log blinks on the label", label.getAnimation());

        // Bob's call is ended instead of rung, so the ringer stays silent, and the attempt writes
        // to the SonrTelephony log tag.
        PhoneHost.call(BOB);
        assertEquals(20, lastLog().getAction());
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertFalse("ending the call fails on API 35 and is logged", ShadowLog.getLogsForTag("SonrTelephony").isEmpty());

        PhoneHost.call(CY);
        assertEquals(40, lastLog().getAction());
        // The reply goes to Cy with group 2's text, which ends in the fixed suffix, and the same
        // text is saved on the log entry.
        ShadowSmsManager.TextSmsParams reply = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(CY, reply.getDestinationAddress());
        assertEquals(SmartSilencePreferences.getGroupSms(2), reply.getText());
        assertTrue(reply.getText().endsWith(Consts.AUTO_REPLY_MESSAGE_FIXED));
        assertEquals(reply.getText(), lastLog().getReply());

        // After four screened calls the log holds four entries and the new-log flag is set; that
        // flag makes the next label click open the log.
        PhoneHost.call("5559990009");
        assertEquals("unlisted callers get the default action (never ring)", 20, lastLog().getAction());
        assertEquals(4, DataManager.getSsLog().size());
        assertTrue(SmartSilencePreferences.getNewLog());
    }

    @Test
    public void alwaysRingCallRestoresTheRingerUntilTheLineIsIdle() {
        quietWithGroups();
        // The ringer is set back to normal while Ann's call rings, and silent again once the call
        // state goes idle.
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, ANN);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    @Test
    public void repeatedCallsWithinTheSetMinutesRingAsAnEmergency() {
        quietWithGroups();
        // Calls at 0, 2 and 4 minutes: the third falls within five minutes of the first, so it is
        // logged as 10 with reason bit 0x40.
        PhoneHost.call(BOB);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        PhoneHost.call(BOB);
        assertEquals(20, lastLog().getAction());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        PhoneHost.call(BOB);
        assertEquals("third call in 5 minutes", 10, lastLog().getAction());
        assertEquals(0x40, lastLog().getReason() & 0x40);

        // At 10 minutes, no other call falls in the last five minutes, so the call is screened as
        // 20 again.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        PhoneHost.call(BOB);
        assertEquals("earlier calls are out of the window", 20, lastLog().getAction());

        // With detection off for never-ring contacts, three calls at the same minute still stay at
        // 20.
        DefaultSettingsPreferences.setDisableEmDetectForNeverRing(true);
        PhoneHost.call(BOB);
        PhoneHost.call(BOB);
        assertEquals(20, lastLog().getAction());
    }

    @Test
    public void emergencyTextFromARecentCallerOpensTheCallBackScreen() {
        quietWithGroups();
        // Bob has just called, so his text starting with e is logged as 10 with the text kept, and
        // the call-back screen starts with his number.
        PhoneHost.call(BOB);
        PhoneHost.text(BOB, "e please call");
        assertEquals(10, lastLog().getAction());
        assertEquals("e please call", lastLog().getReceivedSms());
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(EmergencyCallActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals(BOB, prompt.getStringExtra("NUMBER"));

        // Building the screen plays the emergency tone; tapping Dial starts a call to Bob,
        // finishes the screen, stops the tone and clears Bob's emergency mode.
        EmergencyCallActivity screen = Robolectric.buildActivity(EmergencyCallActivity.class, prompt).setup().get();
        assertNotNull("the emergency tone is played", shadowOf(audio).getLastAudioFocusRequest());
        assertTrue(PhoneHost.tap(screen.getWindow().getDecorView(), screen.getString(R.string.dial)));
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:" + BOB, dial.getDataString());
        assertTrue(screen.isFinishing());
        assertFalse(HdMedia.isPlaying());
        assertFalse(SmartSilence.getEmergencyMode(BOB));

        // An upper-case E works as well; tapping Ignore finishes the screen and starts nothing.
        PhoneHost.text(BOB, "E");
        screen = Robolectric.buildActivity(EmergencyCallActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        PhoneHost.pause();
        assertTrue(PhoneHost.tap(screen.getWindow().getDecorView(), screen.getString(R.string.ignore)));
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());

        PhoneHost.text(ANN, "e");
        assertNull("no call from Ann within 15 minutes", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void textsRingThroughOrGetTheGroupsReply() {
        quietWithGroups();
        PhoneHost.text(ANN, "hi");
        assertEquals(30, lastLog().getAction());
        // The last MediaPlayer the app created is the one for Ann's text, and its source is the
        // default notification sound.
        ShadowMediaPlayer sound = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(Settings.System.DEFAULT_NOTIFICATION_URI.toString()), sound.getDataSource());
        // the host's clock passes the 3 s clip while the label blinks
        assertEquals("the notification sound plays to its end and is released", ShadowMediaPlayer.State.END, sound.getState());
        assertFalse(HdMedia.isPlaying());

        // Without SMS tracking, Cy's text is only logged as 20 with reason bit 0x20 and gets no
        // reply; once tracking is on, the same text gets group 2's auto-reply and action 40.
        PhoneHost.text(CY, "lunch?");
        assertEquals(20, lastLog().getAction());
        assertEquals(0x20, lastLog().getReason() & 0x20);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

        SmartSilencePreferences.setTrackAndAutoReplySms(true);
        PhoneHost.text(CY, "lunch?");
        assertEquals(40, lastLog().getAction());
        assertEquals(CY, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
    }

    @Test
    public void ringVolumeToZeroPromptsForMinutesOfSmartSilence() {
        // Follow-volume must be on for the prompt; the volume goes from 5 to 0, and one second of
        // idling lets the prompt activity start.
        DefaultSettingsPreferences.setDefaultSsFollowVolume(true);
        setRingVolume(5);
        setRingVolume(0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(SmartSilencePromptActivity.class.getName(), prompt.getComponent().getClassName());

        SmartSilencePromptActivity screen = Robolectric.buildActivity(SmartSilencePromptActivity.class, prompt)
                .setup().get();
        // One decrement leaves 20 minutes; OK starts a service, run by AppHost, that turns the
        // mode on with a 20-minute keep-on time.
        screen.findViewById(R.id.decDuration).performClick();
        assertEquals(" 20 minutes ", ((TextView) screen.findViewById(R.id.duration)).getText().toString());
        screen.findViewById(R.id.ok).performClick();
        AppHost.deliverStartedServices();
        assertTrue(SmartSilence.isOn);
        assertTrue(DefaultSettingsPreferences.getSmartSilenceState());
        assertEquals(20, DefaultSettingsPreferences.getSmartSilenceKeepOnTime());

        // Running the looper 20 minutes ahead lets the keep-on time run out, which turns both the
        // flag and the preference off.
        ShadowLooper.idleMainLooper(20, TimeUnit.MINUTES);
        assertFalse(SmartSilence.isOn);
        assertFalse(DefaultSettingsPreferences.getSmartSilenceState());
    }

    /** The user moves the ring volume; the system writes it to Settings.System, which observers see. */
    private void setRingVolume(int volume) {
        audio.setStreamVolume(AudioManager.STREAM_RING, volume, 0);
        // The setting's URI is notified by hand so the app's content observer runs; the looper and
        // started services are then drained before the clock moves on.
        app.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.VOLUME_RING), null);
        ShadowLooper.idleMainLooper();
        AppHost.deliverStartedServices();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
    }
}
