package com.brasaren.alarm.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.brasaren.alarm.AppHost;
import com.brasaren.alarm.HostTestRunner;
import com.brasaren.alarm.activities.MainActivity;
import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarm.utils.SmartSilence;
import com.brasaren.docksignal.SonrDockService;
import com.brasaren.dock.SonrDock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(HostTestRunner.class)
public class AlarmDockServiceTest {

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
        companion.dockConnected(160, 1);
        ShadowLooper.idleMainLooper();
    }

    private void press(int button) {
        companion.press(button);
        ShadowLooper.idleMainLooper();
        AppHost.deliverStartedServices();
        ShadowLooper.idleMainLooper();
    }

    private int brightness() {
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    /** The overlay's colour, or null when no overlay view is attached. */
    private Integer overlayColor() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
            if (view instanceof LinearLayout && view.getBackground() instanceof ColorDrawable)
                return ((ColorDrawable) view.getBackground()).getColor();
        return null;
    }

    @Test
    public void dockConnectAppliesDockSettingsAndDisconnectRestoresThem() {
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
        assertEquals(55, brightness());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("onDockConnection", false));

        press(341);
        assertTrue(SmartSilence.isOn);

        companion.dockDisconnected();
        ShadowLooper.idleMainLooper();
        assertFalse(SonrDock.isConnected());
        assertNull(shadowOf(notifications).getNotification(1));
        assertNull(shadowOf(notifications).getNotification(1002));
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
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
