/*
 * Checks the app's update checker against a local HTTPS release server that serves .inf files of
 * STORE, BETA and SIZE lines plus an .apk from a temporary folder. Each test writes the files it
 * needs, starts a check from the About screen or by opening the main screen, and polls the main
 * looper until the checker shows a dialog or starts an activity. Confirming an offer leads either
 * to a store link or to a download whose size is compared with SIZE before an install intent is
 * started. Proxy properties and the default SSL socket factory point HttpsURLConnection at the
 * server; the factory is set again before each test and the properties are cleared after it.
 */
package com.brasaren.dock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.TextView;

import com.brasaren.alarm.AppHost;
import com.brasaren.alarm.HostTestRunner;
import com.brasaren.alarm.activities.AboutActivity;
import com.brasaren.alarm.activities.MainActivity;
import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarm.utils.WarningDialog;
import com.brasaren.alarmdock.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import releases.ReleaseServer;

/** Conscrypt is off: the JVM's own TLS (SunJSSE) serves both the app's HTTPS client and the release server. */
@RunWith(HostTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppUpdaterTest {

    private File folder;
    private ReleaseServer server;

    @Before
    public void startAppAndServer() throws Exception {
        AppHost.startServices();
        folder = Files.createTempDirectory("releases").toFile();
        // The port is read back through getPort for the proxy settings.
        server = new ReleaseServer(folder, 0);
        // The standard https.proxyHost and https.proxyPort properties send HttpsURLConnection
        // traffic through the local server, and the socket factory from its client context lets
        // the handshake with it complete.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(server.getPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(server.getClientContext().getSocketFactory());
    }

    @After
    public void stopServer() {
        // One test stops the server itself, so an IllegalStateException from a second stop is
        // ignored here.
        try {
            server.stop();
        } catch (IllegalStateException stoppedAlready) {
        }
        // Cleared so later tests are not routed through a stopped proxy.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private void serve(String name, String text) throws Exception {
        // Writes the file the server hands out under that name, as UTF-8 bytes.
        Files.write(new File(folder, name).toPath(), text.getBytes("UTF-8"));
    }

    /** Runs the main looper until the updater's background work has shown a dialog or started an activity. */
    private Object awaitResult() throws Exception {
        // Polls up to 400 times with 25 ms sleeps, about ten seconds, since the check finishes off
        // the main thread; a started activity is returned before a showing dialog, and null means
        // neither appeared.
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null)
                return started;
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing())
                return dialog;
            Thread.sleep(25);
        }
        return null;
    }

    private static String text(Object dialog) {
        return ((TextView) ((Dialog) dialog).findViewById(R.id.text)).getText().toString();
    }

    private static Object confirm(Object dialog) {
        ((Dialog) dialog).findViewById(R.id.confirmDialog).performClick();
        // Resetting forgets the confirmed dialog so the next awaitResult waits for a new one;
        // returning null lets a caller return confirm's result directly.
        ShadowDialog.reset();
        return null;
    }

    private Object checkFromAbout() throws Exception {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.upgrade).performClick();
        return awaitResult();
    }

    @Test
    public void newerStoreVersionSendsTheUserToTheStore() throws Exception {
        // Store 105 is newer than beta 104, so the offer names version 1.05 and confirming opens
        // the store page.
        serve("alarmdock.inf", "# release info\nSTORE: 105\nBETA: 104\nSIZE: 10\n");
        Object offer = checkFromAbout();
        assertTrue(text(offer).contains("(1.05)"));
        confirm(offer);
        Intent store = (Intent) awaitResult();
        assertEquals("market://details?id=com.brasaren.alarmdock", store.getDataString());
    }

    @Test
    public void newerBetaIsDownloadedCheckedAndInstalled() throws Exception {
        // Beta 102 is newer than store 100, and SIZE 12 equals the byte length of "apk contents",
        // so the download is accepted and saved under Download on external storage.
        serve("alarmdock.inf", "STORE: 100\nBETA: 102\nSIZE: 12\n");
        serve("alarmdock.apk", "apk contents");
        Object offer = checkFromAbout();
        assertTrue(text(offer).contains("(1.02)"));
        confirm(offer);
        Intent install = (Intent) awaitResult();
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/alarmdock.apk");
        assertEquals(android.net.Uri.fromFile(apk).toString(), install.getDataString());
        assertEquals("apk contents", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
    }

    @Test
    public void betaOfTheWrongSizeIsNotInstalled() throws Exception {
        // SIZE 99 does not match the 12 bytes served, so after confirming nothing is started or
        // shown.
        serve("alarmdock.inf", "STORE: 100\nBETA: 102\nSIZE: 99\n");
        serve("alarmdock.apk", "apk contents");
        confirm(checkFromAbout());
        assertNull(awaitResult());
    }

    @Test
    public void upToDateOrNoAnswer() throws Exception {
        // Equal store and beta versions give the up-to-date message.
        serve("alarmdock.inf", "STORE: 100\nBETA: 100\n");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.reminder_system_upto_date),
                text(checkFromAbout()));

        ShadowDialog.reset();
        // Before each new check the last dialog is forgotten and the looper clock moves a second
        // forward.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // This check runs from a screen taken through pause, stop, restart and resume.
        Activity left = Robolectric.buildActivity(AboutActivity.class).setup().pause().stop().restart().start().resume().get();
        left.findViewById(R.id.upgrade).performClick();
        assertEquals("after leaving the screen and coming back",
                RuntimeEnvironment.getApplication().getString(R.string.reminder_system_upto_date), text(awaitResult()));

        ShadowDialog.reset();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // With the server stopped, the check reports that version info could not be fetched.
        server.stop();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.warning_unable_to_get_version_info),
                text(checkFromAbout()));
    }

    /**
     * Registers the companion package with the given version code in the shadow package manager.
     */
    private static void installCompanion(int version) {
        PackageInfo info = new PackageInfo();
        info.packageName = SonrDock.HD_DOCK_SIGNAL_APP;
        info.versionCode = version;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void dailyCheckAsksTheCompanionThenThisAppThenWaitsADay() throws Exception {
        // The installed companion 76 matches its store 76, so only this app's store 105 is
        // offered.
        installCompanion(76);
        serve("docksignal.inf", "STORE: 76\n");
        serve("alarmdock.inf", "STORE: 105\n");
        // Automatic checking is on; opening the main screen starts the check, which sets the next
        // check at least a day (86400000 ms) ahead.
        DefaultSettingsPreferences.setAutoAppUpgrade(2);
        long before = System.currentTimeMillis();
        Robolectric.buildActivity(MainActivity.class).setup();

        Object offer = awaitResult();
        assertTrue(text(offer).contains("(1.05)"));
        assertTrue(text(offer).endsWith(RuntimeEnvironment.getApplication().getString(R.string.reminder_newer_app_found)));
        assertTrue(DefaultSettingsPreferences.getAutoAppUpgradeNextTime() >= before + 86400000L);
        confirm(offer);
        assertEquals("market://details?id=com.brasaren.alarmdock", ((Intent) awaitResult()).getDataString());
    }

    private Object updateMissingCompanion() throws Exception {
        // With no companion installed, opening the main screen offers it, and the offer is
        // confirmed at once.
        Robolectric.buildActivity(MainActivity.class).setup();
        return confirm(awaitResult());
    }

    @Test
    public void missingCompanionIsUpdatedFromTheStoreOrTheBeta() throws Exception {
        // Store 76 is taken over beta 80, giving the companion's store page; then with store 70
        // and beta 77 the 4-byte beta is downloaded and an install intent started.
        serve("docksignal.inf", "STORE: 76\nBETA: 80\nSIZE: 4\n");
        updateMissingCompanion();
        assertEquals("market://details?id=com.brasaren.docksignal", ((Intent) awaitResult()).getDataString());

        serve("docksignal.inf", "STORE: 70\nBETA: 77\nSIZE: 4\n");
        serve("docksignal.apk", "beta");
        updateMissingCompanion();
        assertEquals("application/vnd.android.package-archive", ((Intent) awaitResult()).getType());
    }

    @Test
    public void missingCompanionWithNoFitVersionCannotBeDownloaded() throws Exception {
        // Neither store 70 nor beta 75 is taken, so a WarningDialog says the download is
        // impossible and the app-only setting stays off.
        serve("docksignal.inf", "STORE: 70\nBETA: 75\n");
        updateMissingCompanion();
        Object warning = awaitResult();
        assertTrue(warning instanceof WarningDialog);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.warning_unable_to_download), text(warning));
        assertFalse(DefaultSettingsPreferences.getAppOnly());
    }
}
