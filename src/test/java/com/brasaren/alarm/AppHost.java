package com.brasaren.alarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.brasaren.alarm.services.AlarmDockService;
import com.brasaren.alarm.services.AlarmMediaService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does Android's part that Robolectric leaves out: it creates the services that the app starts
 * and hands each later startService intent to the live service, as the system would.
 */
public final class AppHost {

    public static final String DOCK_SIGNAL_ACTION = "com.brasaren.docksignal.SonrDockService.open";

    public static ServiceController<AlarmMediaService> media;
    public static ServiceController<AlarmDockService> dock;
    private static int startId;

    private AppHost() {
    }

    /** Creates AlarmMediaService and AlarmDockService as AlarmApplication.onCreate asked for them. */
    public static void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        // The dock's companion app is not installed on this host.
        shadowApp.declareActionUnbindable(DOCK_SIGNAL_ACTION);

        startId = 0;
        media = Robolectric.buildService(AlarmMediaService.class).create();
        Intent mediaIntent = new Intent(app, AlarmMediaService.class);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(mediaIntent,
                new ComponentName(app, AlarmMediaService.class), media.get().onBind(mediaIntent));
        dock = null;
        deliverStartedServices();
        ShadowLooper.idleMainLooper();
    }

    /** Hands every startService intent made since the last call to its live service. */
    public static void deliverStartedServices() {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null)
                continue;
            if (component.getClassName().equals(AlarmDockService.class.getName())) {
                if (dock == null)
                    dock = Robolectric.buildService(AlarmDockService.class, intent).create();
                dock.get().onStartCommand(intent, 0, ++startId);
            } else if (component.getClassName().equals(AlarmMediaService.class.getName())) {
                media.get().onStartCommand(intent, 0, ++startId);
            }
        }
    }
}
