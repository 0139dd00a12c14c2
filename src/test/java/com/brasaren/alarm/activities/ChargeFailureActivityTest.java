/*
 * Drives the battery watch with sticky ACTION_BATTERY_CHANGED broadcasts and checks when
 * ChargeFailureActivity is started, how its countdown and dimming go, and what finishes it.
 * startApp builds MainActivity and then empties the queue of started activities, so the first
 * intent a test reads from that queue was caused by its own battery readings. battery and drop
 * send readings and idle the main looper after each one, so each reading is handled before the
 * next is sent. opened takes the next started intent and builds the warning screen from it.
 */
package com.brasaren.alarm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.brasaren.alarm.AppHost;
import com.brasaren.alarm.HostTestRunner;
import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarmdock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(HostTestRunner.class)
public class ChargeFailureActivityTest {

    private Application app;
    private MainActivity main;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        AppHost.installDockCompanion();
        AppHost.startServices();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Drops activities started during setup, so the later assertNull and opened calls see only
        // what the test's broadcasts started.
        shadowOf(app).clearNextStartedActivities();
    }

    /** The system's battery broadcast: plugged in to AC (or not) at level percent. */
    private void battery(boolean plugged, int level, int status) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
        // Idling after each broadcast lets receivers act on this reading before the next is sent,
        // so a series of drops is seen one level at a time.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Each level is sent as plugged in to AC but discharging; drop(60, 59) sends two readings, 60%
     * and then 59%.
     */
    private void drop(int... levels) {
        for (int level : levels)
            battery(true, level, BatteryManager.BATTERY_STATUS_DISCHARGING);
    }

    private ChargeFailureActivity opened() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // If nothing was started, the intent is null and getComponent throws, so the test fails
        // here as well.
        assertEquals(ChargeFailureActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ChargeFailureActivity.class, intent).setup().get();
    }

    @Test
    public void fourDropsWhilePluggedInWarnThenDimAndUnpluggingCloses() {
        // The first reading, 60%, is the baseline, and three drops below it (59, 58, 57) start
        // nothing; the fourth drop, to 56%, opens the warning.
        drop(60, 59, 58, 57);
        assertNull(shadowOf(app).getNextStartedActivity());
        drop(56);
        ChargeFailureActivity warning = opened();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, warning.findViewById(R.id.okCheckBtn).getVisibility());
        // One second after opening, the dim text must contain 178 or 179, so the assertion passes
        // wherever the countdown tick falls.
        assertTrue(((TextView) warning.findViewById(R.id.autoDimTxt)).getText().toString().matches(".* 17[89] .*"));

        // After 180 more seconds the ignore button is gone, OK is shown and the window brightness
        // is 1/255.
        ShadowLooper.idleMainLooper(180, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, warning.findViewById(R.id.okBtn).getVisibility());
        assertEquals(View.GONE, warning.findViewById(R.id.ignoreBtn).getVisibility());
        assertEquals(1f / 255f, warning.getWindow().getAttributes().screenBrightness, 0.0001f);

        // Unplugging finishes the warning without any button being pressed.
        battery(false, 55, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertTrue(warning.isFinishing());
    }

    @Test
    public void aRiseWhileChargingOrAFullBatteryResetsTheCountAndIgnoreStopsTheWatch() {
        drop(60, 59, 58, 57);
        // The rise to 58% while charging becomes the new baseline, so four more drops, 57 down to
        // 54, are needed before the warning opens.
        battery(true, 58, BatteryManager.BATTERY_STATUS_CHARGING);
        drop(57, 56, 55);
        assertNull(shadowOf(app).getNextStartedActivity());
        drop(54);
        ChargeFailureActivity warning = opened();
        // Charging at 95% finishes the open warning and becomes the new baseline: 90, 89, 88 and
        // 87 are the four drops that open the next warning.
        battery(true, 95, BatteryManager.BATTERY_STATUS_CHARGING);
        assertTrue(warning.isFinishing());

        drop(90, 89, 88, 87);
        warning = opened();
        // Ignore finishes the warning and stops the watch, so five further drops start nothing.
        warning.findViewById(R.id.ignoreBtn).performClick();
        assertTrue(warning.isFinishing());
        drop(86, 85, 84, 83, 82);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theScreenIsKeptOnWhileCharging() {
        // FLAG_KEEP_SCREEN_ON on MainActivity's window follows the power connect and disconnect
        // broadcasts; masking the flags with the flag checks only that bit.
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        ShadowLooper.idleMainLooper();
        assertEquals(keepOn, main.getWindow().getAttributes().flags & keepOn);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        ShadowLooper.idleMainLooper();
        assertEquals(0, main.getWindow().getAttributes().flags & keepOn);
    }

    @Test
    public void theBatteryMonitorSwitchedOffWatchesNothing() {
        // With the monitor preference off, six falling readings, which are five drops, still start
        // no warning.
        DefaultSettingsPreferences.setBatteryMonitor(false);
        drop(60, 59, 58, 57, 56, 55);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
