/*
 * Checks DeveloperOptionsActivity's controls against DeveloperPreferences, SonrLog's static debug
 * flags and the system screen timeout. startApp enables developer mode before each test. open
 * builds the activity and idles the looper so its start-up work is done before any click. Each
 * test clicks views by id and then reads the stored result back.
 */
package com.brasaren.alarm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentResolver;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brasaren.alarm.AppHost;
import com.brasaren.alarm.HostTestRunner;
import com.brasaren.alarm.preferences.DeveloperPreferences;
import com.brasaren.alarmdock.R;
import com.brasaren.dock.SonrLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(HostTestRunner.class)
public class DeveloperOptionsActivityTest {

    @Before
    public void startApp() {
        AppHost.startServices();
        DeveloperPreferences.setEnable(true);
    }

    private static DeveloperOptionsActivity open() {
        DeveloperOptionsActivity activity = Robolectric.buildActivity(DeveloperOptionsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void autoReplyBlockingCyclesThroughItsFourSettings() {
        // Starting from 0 the label reads "automatic". Each click adds one to the stored value
        // modulo 4, so from 0 it goes 1, 2, 3, 0, and the label follows: disabled, 5 minutes, 15
        // minutes, automatic.
        DeveloperPreferences.setAutoReplyBlocking(0);
        DeveloperOptionsActivity a = open();
        TextView value = (TextView) a.findViewById(R.id.autoReplyBlockingValue);
        assertEquals(a.getString(R.string.automatic), value.getText().toString());
        String[] labels = {a.getString(R.string.disabled), "5 " + a.getString(R.string.minute_s),
                "15 " + a.getString(R.string.minute_s), a.getString(R.string.automatic)};
        for (int i = 0; i < 4; i++) {
            a.findViewById(R.id.autoReplyBlocking).performClick();
            assertEquals((i + 1) % 4, DeveloperPreferences.getAutoReplyBlocking());
            assertEquals(labels[i], value.getText().toString());
        }
    }

    @Test
    public void switchesSetLoggingFakeReplyScreenTimeoutAndBatteryTest() throws Exception {
        // A known 60000 ms timeout lets the test see that switching keep-screen-on off puts the
        // earlier value back.
        Settings.System.putInt(resolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        DeveloperOptionsActivity a = open();
        a.findViewById(R.id.fakeAutoReply).performClick();
        a.findViewById(R.id.verboseDebug).performClick();
        a.findViewById(R.id.netDebug).performClick();
        assertTrue(DeveloperPreferences.getFakeAutoReply());
        assertTrue(SonrLog.debug);
        assertTrue(SonrLog.netDebug);

        a.findViewById(R.id.keepScreenOn).performClick();
        assertTrue(DeveloperPreferences.getKeepScreenOn());
        // Keep-screen-on raises the system timeout to Integer.MAX_VALUE; switching it off again
        // restores the 60000 set above.
        assertEquals(Integer.MAX_VALUE, Settings.System.getInt(resolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        a.findViewById(R.id.keepScreenOn).performClick();
        assertEquals(60000, Settings.System.getInt(resolver(), Settings.System.SCREEN_OFF_TIMEOUT));

        a.findViewById(R.id.batteryTest).performClick();
        // Delivers the services started by the click and idles the looper; only after that is the
        // overlay dialog with its level view expected.
        AppHost.deliverStartedServices();
        ShadowLooper.idleMainLooper();
        assertTrue(DeveloperPreferences.getBatteryTest());
        Dialog overlay = ShadowDialog.getLatestDialog();
        assertTrue(overlay.isShowing());
        assertTrue(overlay.findViewById(R.id.level) != null);
    }

    @Test
    public void disableTurnsDeveloperModeAndLoggingOff() {
        DeveloperOptionsActivity a = open();
        a.findViewById(R.id.verboseDebug).performClick();
        a.findViewById(R.id.netDebug).performClick();
        ((ViewGroup) a.findViewById(R.id.done).getParent()).getChildAt(0).performClick();
        // Disabling also clears both logging flags turned on above and finishes the screen.
        assertFalse(DeveloperPreferences.getEnable());
        assertFalse(SonrLog.debug);
        assertFalse(SonrLog.netDebug);
        assertTrue(a.isFinishing());
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }
}
