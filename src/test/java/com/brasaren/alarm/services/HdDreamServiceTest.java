/*
 * Drives HdDreamService through Robolectric as the system screen saver would, then checks what its
 * views show. Before each test, startApp installs the dock companion and starts the app's
 * services. startDream creates the service and swaps its dream manager for a proxy that records
 * the activity intent the dream asks for. It then calls the hidden attach method by reflection and
 * builds that activity so the dream gets a window. Tests set alarms or preferences before
 * startDream, because the dream reads them as it starts, and then read views through text or move
 * time with ShadowLooper.
 */
package com.brasaren.alarm.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IRemoteCallback;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.view.View;
import android.widget.TextView;

import com.brasaren.alarm.AppHost;
import com.brasaren.alarm.HostTestRunner;
import com.brasaren.alarm.activities.DreamSettingsActivity;
import com.brasaren.alarm.activities.SmartSilenceLogActivity;
import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarm.preferences.SmartSilencePreferences;
import com.brasaren.alarm.utils.HdAlarm;
import com.brasaren.alarm.utils.SmartSilence;
import com.brasaren.alarmdock.R;
import com.brasaren.docksignal.SonrDockService;
import com.brasaren.utils.SonrHelpers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

@RunWith(HostTestRunner.class)
public class HdDreamServiceTest {

    /**
     * Replaced by every startDream call, so views and fields are always read from the newest
     * dream.
     */
    private HdDreamService dream;
    /**
     * Kept so a test can report a dock as connected through dockConnected.
     */
    private SonrDockService companion;
    /**
     * Controller of the system activity that holds the dream's window; tests check whether it is
     * finishing, or drive its lifecycle to end the dream.
     */
    private ActivityController<DreamActivity> window;

    /** The dock's companion app is installed; no dock is connected until a test plugs one in. */
    @Before
    public void startApp() {
        companion = AppHost.installDockCompanion();
        AppHost.startServices();
    }

    /**
     * The screen saver's part: it creates the dream, attaches it, and starts the system activity
     * that holds the dream's window, as Android does.
     */
    private void startDream() throws Exception {
        // Only onCreate has run here; the dream has no window until the activity below is built.
        dream = Robolectric.buildService(HdDreamService.class).create().get();
        // A one-element array lets the lambda hand the captured intent back out.
        Intent[] started = new Intent[1];
        Class<?> managerType = Class.forName("android.service.dreams.IDreamManager");
        // The proxy answers every dream manager call: it keeps the intent passed to
        // startDreamActivity, returns false where a boolean is expected so unboxing succeeds, and
        // returns null otherwise.
        Object manager = Proxy.newProxyInstance(managerType.getClassLoader(), new Class<?>[] {managerType},
                (proxy, method, args) -> {
                    if (method.getName().equals("startDreamActivity"))
                        started[0] = (Intent) args[0];
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        // Must be set before attach, since attach is what asks the manager to start the dream
        // activity; without it started[0] would stay null.
        ReflectionHelpers.setField(dream, "mDreamManager", manager);
        Method attach = DreamService.class.getDeclaredMethod("attach", IBinder.class, boolean.class,
                boolean.class, IRemoteCallback.class);
        attach.setAccessible(true);
        // A fresh Binder serves as the token, both flags are false and the callback ignores its
        // result.
        attach.invoke(dream, new Binder(), false, false, new IRemoteCallback.Stub() {
            @Override
            public void sendResult(Bundle data) {
            }
        });
        // Built from the intent the proxy captured; setup takes it through create, start and
        // resume, after which the dream's views can be found.
        window = Robolectric.buildActivity(DreamActivity.class, started[0]).setup();
        // Runs work the dream posted while starting, so the clock, date and countdown are filled
        // before any assertion.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Throws if the view is missing or is not a TextView, so a wrong id fails loudly.
     */
    private String text(int id) {
        return ((TextView) dream.findViewById(id)).getText().toString();
    }

    /** A one-time alarm, due at the given time. */
    private HdAlarm.Alarm alarmDueIn(long ms) {
        HdAlarm.Alarm alarm = HdAlarm.getNewAlarm();
        // A repeat of 0 is what makes this alarm one-time.
        alarm.repeat = 0;
        HdAlarm.commitAlarm(alarm);
        // Set after commitAlarm, replacing the time it worked out, and stored again by
        // restoreAlarm, so the due time is exactly now plus ms.
        alarm.nextTimeMs = System.currentTimeMillis() + ms;
        HdAlarm.restoreAlarm(alarm);
        return alarm;
    }

    @Test
    public void dreamShowsTheClockTheDateAndTheNextAlarm() throws Exception {
        DefaultSettingsPreferences.setDisplayDate(1);
        // 30 minutes and 30 seconds ahead; the extra half minute keeps the count at 30 while a
        // little time passes before the view is filled.
        HdAlarm.Alarm alarm = alarmDueIn(30 * 60000L + 30000L);
        startDream();

        assertEquals(View.VISIBLE, dream.findViewById(R.id.clock).getVisibility());
        assertEquals(SonrHelpers.getDisplayDateString(0), text(R.id.date));
        assertEquals(alarm.name, text(R.id.nearestAlarmName));
        assertEquals("30", text(R.id.alarm_in_hrs));
        assertEquals(dream.getString(R.string.minutes), text(R.id.alarm_hours));
        // Within the last hour the top bar is tinted toward the alarm; it blinks once snoozed.
        View topBar = dream.findViewById(R.id.topbar);
        // A colour of 0 would be fully transparent, so a non-zero value shows the tint was
        // applied; blinking has not started yet.
        assertNotEquals(0, ((ColorDrawable) topBar.getBackground()).getColor());
        assertFalse((Boolean) ReflectionHelpers.getField(dream, "animated"));

        HdAlarm.Alarm snoozed = HdAlarm.getAlarmById(alarm.id);
        // The snooze is counted first and then moves the stored alarm 5 minutes ahead; idling 600
        // ms lets the dream's pending updates see the snoozed state and start the blink.
        HdAlarm.snoozeAlarmCountOnly(snoozed);
        HdAlarm.snoozeAlarm(snoozed, 5);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue((Boolean) ReflectionHelpers.getField(dream, "animated"));
    }

    @Test
    public void dreamEndsWhenADockIsOrGetsConnected() throws Exception {
        startDream();
        assertFalse(window.get().isFinishing());

        // The dream finishes its own activity once the companion reports the dock.
        companion.dockConnected(160, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(window.get().isFinishing());

        // A dream started while the dock is still connected finishes at once and never fills in
        // its clock view.
        startDream();
        assertTrue(window.get().isFinishing());
        assertTrue(dream.findViewById(R.id.clock) == null);
    }

    @Test
    public void countdownShowsWeeksDaysHoursAndSeconds() throws Exception {
        // 18 days and one minute away shows 3 with the weeks label.
        HdAlarm.Alarm alarm = alarmDueIn(18 * 86400000L + 60000L);
        startDream();
        assertEquals("3", text(R.id.alarm_in_hrs));
        assertEquals(dream.getString(R.string.week_s), text(R.id.alarm_hours));

        // Each due time pairs with a value and label in shown: 3 days 13.5 hours gives 4 days, 90
        // minutes 30 seconds gives 1 hour, and 20 seconds gives 19 seconds once the 600 ms idle
        // has passed.
        long[] due = {3 * 86400000L + 13 * 3600000L + 1800000L, 90 * 60000L + 30000L, 20000L};
        String[][] shown = {{"4", dream.getString(R.string.day_s)}, {"1", dream.getString(R.string.hours)},
                {"19", dream.getString(R.string.seconds)}};
        for (int i = 0; i < due.length; i++) {
            alarm.nextTimeMs = System.currentTimeMillis() + due[i];
            // restoreAlarm stores the new time, and the idle lets the dream refresh its countdown
            // from it.
            HdAlarm.restoreAlarm(alarm);
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            assertEquals(shown[i][0], text(R.id.alarm_in_hrs));
            assertEquals(shown[i][1], text(R.id.alarm_hours));
        }
        assertEquals(View.GONE, dream.findViewById(R.id.alarm_in_minutes).getVisibility());
    }

    @Test
    public void smartSilenceFollowsTheDream() throws Exception {
        DefaultSettingsPreferences.setSmartSilenceState(true);
        // The saved smart silence state is applied when the dream starts, turning the runtime flag
        // on.
        startDream();
        assertTrue(SmartSilence.isOn);
        assertEquals(dream.getString(R.string.smart_silence_on), text(R.id.smart_silence));

        // A click flips both the runtime flag and the saved preference, and the label follows.
        dream.findViewById(R.id.smart_silence).performClick();
        assertFalse(SmartSilence.isOn);
        assertFalse(DefaultSettingsPreferences.getSmartSilenceState());
        assertEquals(dream.getString(R.string.smart_silence_off), text(R.id.smart_silence));

        dream.findViewById(R.id.smart_silence).performClick();
        assertTrue(SmartSilence.isOn);
        // With a new log waiting, the next click opens the log activity instead of toggling, so
        // smart silence stays on.
        SmartSilencePreferences.setNewLog(true);
        dream.findViewById(R.id.smart_silence).performClick();
        Intent log = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SmartSilenceLogActivity.class.getName(), log.getComponent().getClassName());
        assertTrue(SmartSilence.isOn);

        // Leaving the dream with no dock turns smart silence off.
        window.pause().stop().destroy();
        assertFalse(SmartSilence.isOn);
    }

    @Test
    public void nightModeKeepsTheDreamDim() throws Exception {
        DreamSettingsActivity settings = Robolectric.buildActivity(DreamSettingsActivity.class).setup().get();
        // Night mode is changed through the settings screen's own click handler, and a new dream
        // is started after each change because brightness is taken when the dream starts.
        settings.findViewById(R.id.nightMode).performClick();
        startDream();
        assertFalse(dream.isScreenBright());

        settings.findViewById(R.id.nightMode).performClick();
        startDream();
        assertTrue(dream.isScreenBright());
    }
}
