package com.brasaren.alarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.BatteryManager;
import android.provider.ContactsContract;

import com.android.providers.contacts.ContactsStandIn;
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

    /**
     * What the system has before the app starts: the sticky battery state (unplugged, 80%), and
     * AlarmMediaService's binder for the intent that HdMedia binds.
     */
    static void prepare(Application app) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        media = Robolectric.buildService(AlarmMediaService.class);
        Intent mediaIntent = new Intent(app, AlarmMediaService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(mediaIntent,
                new ComponentName(app, AlarmMediaService.class), media.get().onBind(mediaIntent));
    }

    /** Creates AlarmMediaService and AlarmDockService as AlarmApplication.onCreate asked for them. */
    public static void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        // The dock's companion app is not installed on this host.
        shadowApp.declareActionUnbindable(DOCK_SIGNAL_ACTION);

        installContacts();
        startId = 0;
        media.create();
        dock = null;
        deliverStartedServices();
        ShadowLooper.idleMainLooper();
    }

    /** The phone's contacts provider, a system app this host lacks: its stand-in from stubs/. */
    static void installContacts() {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(ContactsStandIn.class).create(info);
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
