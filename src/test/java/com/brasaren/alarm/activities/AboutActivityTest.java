/*
 * Robolectric tests of the about screen. Each test starts the app's services, builds AboutActivity
 * through its whole lifecycle and drains the main looper, then reads text views or clicks views.
 * It checks the version texts, the started intents, whether the screen is finishing and the stored
 * developer-mode preference. The companion package is installed through the shadow package manager
 * and a fresh screen is opened after each install, so the shown version reflects the package state
 * at build time.
 */
package com.brasaren.alarm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import com.brasaren.alarm.AppHost;
import com.brasaren.alarm.HostTestRunner;
import com.brasaren.alarm.preferences.DeveloperPreferences;
import com.brasaren.alarmdock.R;
import com.brasaren.dock.SonrDock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(HostTestRunner.class)
public class AboutActivityTest {

    @Before
    public void startApp() {
        AppHost.startServices();
    }

    /**
     * setup() drives create, start and resume. Idling the main looper then runs posted work, so
     * the views are filled before any assertion reads them.
     */
    private static AboutActivity open() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static String text(AboutActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Registers a package under SonrDock.HD_DOCK_SIGNAL_APP with version name "3.1" and the given
     * version code. The test calls it twice with the same package name, changing only the code.
     */
    private static void installCompanion(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = SonrDock.HD_DOCK_SIGNAL_APP;
        info.versionCode = versionCode;
        info.versionName = "3.1";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void showsThisAppsVersionAndTheCompanionsOrNotInstalled() throws Exception {
        AboutActivity a = open();
        assertEquals(a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName, text(a, R.id.appVersion));
        assertEquals(a.getString(R.string.not_installed), text(a, R.id.signalVersion));

        // With code 76 the screen shows just the name "3.1", while with code 80 it shows "76-3.1".
        // The text depends on the installed version code, as these two asserts show.
        installCompanion(76);
        assertEquals("3.1", text(open(), R.id.signalVersion));
        installCompanion(80);
        assertEquals("76-3.1", text(open(), R.id.signalVersion));
    }

    @Test
    public void checkForUpdateStartsTheUpdatersQuery() {
        List<Runnable> queries = new ArrayList<>();
        // AsyncTask work is collected into the list instead of run, so the test counts started
        // queries without running them.
        ShadowPausedAsyncTask.overrideExecutor(queries::add);
        AboutActivity a = open();
        // A tap within half a second of the last one (at first: of the clock's zero) is a double
        // tap; this host's clock starts near zero.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        a.findViewById(R.id.upgrade).performClick();
        assertEquals(1, queries.size());
    }

    @Test
    public void rateOpensTheStoreAndDoneCloses() {
        AboutActivity a = open();
        a.findViewById(R.id.rateApp).performClick();
        Intent rate = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + a.getPackageName(), rate.getDataString());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.done).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void tenTitleTapsTurnDeveloperModeOnAndOff() {
        AboutActivity a = open();
        View title = a.findViewById(R.id.title);
        View row = a.findViewById(R.id.developerOptions);
        // Nine taps still leave developer mode off and the row hidden. The tenth tap turns it on
        // and shows the row.
        for (int i = 0; i < 9; i++)
            title.performClick();
        assertFalse(DeveloperPreferences.getEnable());
        assertEquals(View.GONE, row.getVisibility());
        title.performClick();
        assertTrue(DeveloperPreferences.getEnable());
        assertEquals(View.VISIBLE, row.getVisibility());

        row.performClick();
        assertEquals(DeveloperOptionsActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // A new screen reads the stored preference, so its row starts visible. Ten more taps turn
        // the mode back off.
        AboutActivity b = open();
        assertEquals(View.VISIBLE, b.findViewById(R.id.developerOptions).getVisibility());
        for (int i = 0; i < 10; i++)
            b.findViewById(R.id.title).performClick();
        assertFalse(DeveloperPreferences.getEnable());
        assertEquals(View.GONE, b.findViewById(R.id.developerOptions).getVisibility());
    }
}
