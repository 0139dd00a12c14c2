/*
 * Plays the Android system's part around the app in Robolectric tests. HostApplication.onCreate
 * calls prepare before the app's own onCreate to set up brightness settings, the battery
 * broadcast, AlarmMediaService's binder and a media decoder that records sources. A test then
 * calls startServices, which registers the providers, creates AlarmMediaService and delivers
 * queued start intents. It calls deliverStartedServices again after anything that starts services.
 * If the dock companion should be bindable, installDockCompanion must run before startServices.
 * All state sits in static fields, which are fresh in each test because HostTestRunner gives every
 * test its own sandbox.
 */
package com.brasaren.alarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.BatteryManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;

import com.android.providers.contacts.ContactsStandIn;
import com.brasaren.alarm.services.AlarmDockService;
import com.brasaren.alarm.services.AlarmMediaService;
import com.brasaren.docksignal.SonrDockService;
import com.android.providers.media.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Does Android's part that Robolectric leaves out: it creates the services that the app starts
 * and hands each later startService intent to the live service, as the system would.
 */
public final class AppHost {

    /**
     * The action is used both to declare the companion unbindable and to build its bind intent, so
     * both paths always use the same string.
     */
    public static final String DOCK_SIGNAL_ACTION = "com.brasaren.docksignal.SonrDockService.open";

    /**
     * prepare builds this controller but does not create it; startServices calls create() later.
     */
    public static ServiceController<AlarmMediaService> media;
    /**
     * Built lazily from the first AlarmDockService intent and reset to null by each startServices
     * call.
     */
    public static ServiceController<AlarmDockService> dock;
    /**
     * null means the companion is not installed; startServices checks this to decide whether its
     * action is bindable.
     */
    public static SonrDockService companion;
    /**
     * One counter is shared by both services; it is reset to 0 per start and pre-incremented, so
     * the first delivered intent gets startId 1.
     */
    private static int startId;
    /** Every source handed to the system's media decoder, in order, but MediaLibrary's tracks. */
    public static final List<DataSource> played = new ArrayList<>();

    /**
     * Only static members; never instantiated.
     */
    private AppHost() {
    }

    /**
     * What the system has before the app starts: the sticky battery state (unplugged, 80%),
     * AlarmMediaService's binder for the intent that HdMedia binds, a media decoder, and a manual
     * screen brightness.
     */
    static void prepare(Application app) {
        // Manual mode, so the fixed level 128 on the 0–255 settings scale is the brightness in
        // force.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        // Sent as sticky, so a receiver registered later, or a registerReceiver(null, filter)
        // query, still gets it at once.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        // Only built here, so its binder can be offered before the app binds; onCreate waits for
        // startServices.
        media = Robolectric.buildService(AlarmMediaService.class);
        Intent mediaIntent = new Intent(app, AlarmMediaService.class);
        // The binder comes from the service instance before onCreate has run, and it is handed to
        // any bindService made with an intent matching mediaIntent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(mediaIntent,
                new ComponentName(app, AlarmMediaService.class), media.get().onBind(mediaIntent));
        // The media decoder: each source plays as a 2 s clip (the tracks MediaLibrary registers
        // play at their registered length and are not recorded); a file descriptor source is named
        // by its offset, which tells one raw resource of the package from another.
        played.clear();
        // A descriptor source is recorded as "fd@" plus its offset, for example "fd@1024", so two
        // raw resources at different offsets appear as different entries in played.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        // The provider records each source before answering, so played keeps the order in which
        // the decoder was asked about them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // 2000 ms long with a 0 ms preparation delay, so prepare completes without waiting.
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
    }

    /** Creates AlarmMediaService and AlarmDockService as AlarmApplication.onCreate asked for them. */
    public static void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        // Unless installDockCompanion() ran first, the dock's companion app is not installed.
        if (companion == null)
            shadowApp.declareActionUnbindable(DOCK_SIGNAL_ACTION);

        // Providers are registered before media.create() so that queries made while the services
        // start find them.
        registerMediaStore();
        installContacts();
        startId = 0;
        // create() runs onCreate only; start intents queued by AlarmApplication.onCreate reach the
        // services in the next step.
        media.create();
        // Drops any earlier controller, so the first AlarmDockService intent of this start builds
        // and creates a fresh service.
        dock = null;
        deliverStartedServices();
        // Runs work that creation and the start commands posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    /** Installs another app, with a launcher activity, in the system's package manager. */
    public static void installApp(String pkg) {
        // The package name doubles as the label; for example, "com.example" gets the launcher
        // activity "com.example.Main".
        installApp(pkg, pkg, ".Main");
    }

    /** The system's media library (MediaStore, RingtoneManager): the stand-in provider, empty. */
    static void registerMediaStore() {
        // Every call registers a new, empty provider under MediaStore.AUTHORITY.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
    }

    /**
     * Installs the dock's companion app (stand-in, version 76) as the host would: its package in
     * the package manager and its service's binder for the intent that SonrDock binds.
     */
    public static SonrDockService installDockCompanion() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.brasaren.docksignal";
        info.versionCode = 76;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Created before its binder is taken, so onBind runs on a service whose onCreate has
        // already run.
        companion = Robolectric.buildService(SonrDockService.class).create().get();
        // setPackage makes the intent explicit; the app's bind must use this action and package to
        // match it.
        Intent intent = new Intent(DOCK_SIGNAL_ACTION).setPackage(info.packageName);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(info.packageName, SonrDockService.class.getName()), companion.onBind(intent));
        return companion;
    }

    /** The phone's contacts provider, a system app this host lacks: its stand-in from stubs/. */
    static void installContacts() {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        // Only the authority is set, so the provider answers ContactsContract.AUTHORITY URIs.
        Robolectric.buildContentProvider(ContactsStandIn.class).create(info);
    }

    /** Hands every startService intent made since the last call to its live service. */
    public static void deliverStartedServices() {
        // getNextStartedService removes the oldest queued intent and returns null when none are
        // left.
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Intents started from inside onStartCommand join the same queue, so this loop delivers
        // them as well.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            // Intents without a component are removed from the queue but reach no service.
            if (component == null)
                continue;
            // Matched by class name only; the component's package is not compared.
            if (component.getClassName().equals(AlarmDockService.class.getName())) {
                if (dock == null)
                    dock = Robolectric.buildService(AlarmDockService.class, intent).create();
                // Flags are 0; the return value of onStartCommand is ignored.
                dock.get().onStartCommand(intent, 0, ++startId);
            } else if (component.getClassName().equals(AlarmMediaService.class.getName())) {
                media.get().onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /** Installs an app on the phone: a package whose one activity (name relative to it) is its launcher entry. */
    public static void installApp(String pkg, String label, String activity) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        // A non-localized label lets the label load without package resources.
        ai.nonLocalizedLabel = label;
        ActivityInfo main = new ActivityInfo();
        main.packageName = pkg;
        main.name = pkg + activity;
        main.applicationInfo = ai;
        // Exported, so other apps can start the activity.
        main.exported = true;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(pi);
        pm.addOrUpdateActivity(main);
        // A MAIN/LAUNCHER filter, so a launcher-style query for activities lists this one.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(new ComponentName(pkg, main.name), filter);
    }
}
