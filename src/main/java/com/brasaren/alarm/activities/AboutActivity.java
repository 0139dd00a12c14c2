/*
 * Shows this app's version and the dock signal app's version, and lets the user check for updates,
 * rate the app or open developer options. An update check runs through a MyAppUpdater.
 * checkForUpdate cancels any earlier query and starts a new one. versionInfoCallBack compares the
 * installed version with the returned store and beta versions and shows a dialog. The positive
 * button of that dialog calls doUpdate. The noShow flag is cleared in onResume and set in onPause
 * or on screen timeout, so a callback that arrives while the activity is not in front shows no
 * dialog.
 */
package com.brasaren.alarm.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brasaren.alarm.HdFragmentActivity;
import com.brasaren.alarm.preferences.DeveloperPreferences;
import com.brasaren.alarm.utils.WarningDialog;
import com.brasaren.alarmdock.R;
import com.brasaren.dock.AppUpdater;
import com.brasaren.dock.SonrAppUtils;
import com.brasaren.dock.SonrDock;
import com.brasaren.dock.SonrLog;
import com.brasaren.utils.SonrViewUtils;
import com.brasaren.widget.interfaces.ISonrDialog;

import java.util.List;

public class AboutActivity extends HdFragmentActivity {

    private static final String TAG = AboutActivity.class.getSimpleName();

    /**
     * Holds at most one running query; checkForUpdate cancels the previous one before replacing
     * it.
     */
    private MyAppUpdater myAppUpdater;
    private boolean noShow;
    /**
     * Counts taps on the title. The tenth tap toggles developer options and resets the count to
     * zero.
     */
    private int tapCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        // developer options setup per developer preference setting
        View developerOptionsView = findViewById(R.id.developerOptions);
        // GONE rather than INVISIBLE, so the hidden options take no layout space.
        developerOptionsView.setVisibility(DeveloperPreferences.getEnable() ? View.VISIBLE : View.GONE);

        TextView version;

        noShow = false;

        // If reading this app's own package info fails, the version view keeps its layout text.
        try {
            version = (TextView) findViewById(R.id.appVersion);
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            version.setText(pi.versionName);
        } catch (Exception e) {
        }

        try {
            version = (TextView) findViewById(R.id.signalVersion);
            // If the signal app is not installed, getPackageInfo throws and the catch shows the
            // not-installed text instead.
            PackageInfo pi = getPackageManager().getPackageInfo(SonrDock.HD_DOCK_SIGNAL_APP, 0);
            // Any version code above 76 gets a "76-" prefix. For example, code 80 with name "1.2"
            // shows "76-1.2", while code 76 shows just its name.
            if(pi.versionCode > 76)
                version.setText("76-" + pi.versionName);
            else
                version.setText(pi.versionName);
        } catch (Exception e) {
            TextView view = (TextView) findViewById(R.id.signalVersion);
            view.setText(getString(R.string.not_installed));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        noShow = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        noShow = false;
    }

    @Override
    protected boolean gotoSleep(int type) {
        if (type == SCREEN_TIMEOUT) {
            noShow = true;
            finish();
        }
        return false;
    }

    /*
        onDone( View )
    */
    public void onDone(View view) {
        finish();
    }

    /*
        checkForUpdate( View )
    */
    public void checkForUpdate(View view) {
        // A tap that SonrViewUtils reports as a double click is ignored, so one press starts only
        // one query.
        if (SonrViewUtils.isDoubleClick()) {
            return;
        }
        if (myAppUpdater != null) {
            myAppUpdater.cancel();
        }
        // The upgrade button queries this app's own package. Any other view passes null, and the
        // callback then picks the signal-app reminder text.
        if(view == findViewById(R.id.upgrade))
            myAppUpdater = new MyAppUpdater(getApplicationContext(), getPackageName());
        else
            myAppUpdater = new MyAppUpdater(getApplicationContext(), null);
        myAppUpdater.queryVersionInfo();
    }

    /*
        onTitle( View )
    */
    public void onTitle(View view) {
        // Pre-increment, so the tenth tap is the one that toggles.
        if(++tapCounter >= 10) {
            tapCounter = 0;
            DeveloperPreferences.setEnable(! DeveloperPreferences.getEnable());
            findViewById(R.id.developerOptions).setVisibility(DeveloperPreferences.getEnable() ? View.VISIBLE : View.GONE);
        }
    }

    /*
        onDeveloperOptions( View )
    */
    public void onDeveloperOptions(View view) {
        // The screen closes first and then the options screen starts; both happen in this call.
        finish();
        startActivity(new Intent(this, DeveloperOptionsActivity.class));
    }

    public void onRateApp(View view) {
        try {
            // If no installed app handles the market URI, startActivity throws and the catch
            // leaves the screen as it is.
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));
        } catch (Exception e) {
        }
    }

    /**
     * Shared by every update reminder dialog; it acts on whichever MyAppUpdater is current when
     * the button is pressed.
     */
    private ISonrDialog.OnClickListener updateReminderDlgListener = new ISonrDialog.OnClickListener() {
        @Override
        public void onClick(Context context, int id, int which, List<?> selectedItems) {
            // Only BUTTON_POSITIVE starts the update; any other value does nothing here.
            if(which == ISonrDialog.BUTTON_POSITIVE) {
                try {
                    // An error from doUpdate is logged rather than thrown back into the dialog's
                    // click handling.
                    myAppUpdater.doUpdate();
                } catch (Exception e) {
                    SonrLog.e(TAG, "unexpected error: " + e.getMessage());
                }
            }
        }
    };

    /**
     * Connects AppUpdater's version query to this screen's dialogs and holds the choice of store
     * or beta update for doUpdate.
     */
    private class MyAppUpdater extends AppUpdater {
        private Context context;
        /**
         * Null means the signal app was queried rather than this app.
         */
        private String app;
        private boolean upgradeToOfficialRelease;
        private boolean upgradeToBetaRelease;

        public MyAppUpdater(Context context, String app) {
            super(context, app);
            this.context = context;
            this.app = app;
        }

        @Override
        protected void versionInfoCallBack(int betaVersion, int storeVersion) {
            String releaseType;
            // With the activity paused or timed out, no dialog is shown at all.
            if (!noShow) {
                // A store version of -1 means the version info could not be fetched.
                if (storeVersion == -1) {
                    new WarningDialog(AboutActivity.this, 0, null, getString(R.string.warning_unable_to_get_version_info), true).show();
                } else {
                    int curVer = SonrAppUtils.getAppVersion(context, app);
                    // The store release is checked first, so it wins even when the beta version is
                    // newer too.
                    if (curVer < storeVersion) {
                        upgradeToOfficialRelease = true;
                    } else if (curVer < betaVersion) {
                        upgradeToBetaRelease = true;
                    } else {
                        new WarningDialog(AboutActivity.this, 0, null,
                                getString(R.string.reminder_system_upto_date), true, true).show();
                    }
                }

                if (upgradeToOfficialRelease || upgradeToBetaRelease) {
                    if (upgradeToOfficialRelease) {
                        // Version ints print as major.minor with two minor digits. For example,
                        // 305 gives "(3.05)" and 310 gives "(3.10)".
                        releaseType = getString(R.string.auto_upgrade_to_official) + " " + String.format("(%d.%02d)", storeVersion / 100, storeVersion % 100) + " ";
                    } else {
                        releaseType = getString(R.string.auto_upgrade_to_beta) + " " + String.format("(%d.%02d)", betaVersion / 100, betaVersion % 100) + " ";
                    }

                    WarningDialog warningDialog = new WarningDialog(AboutActivity.this, 0, updateReminderDlgListener,
                            releaseType + getString(app == null ? R.string.reminder_newer_signal_found : R.string.reminder_newer_app_found), false, true);
                    warningDialog.show();
                }
            }
        }

        /**
         * Store update for an official release, download for a beta; with neither flag set,
         * nothing happens.
         */
        public void doUpdate() {
            if(upgradeToOfficialRelease)
                storeUpdate();
            else if(upgradeToBetaRelease)
                download();
        }

        @Override
        protected void downloadError(int error) {
        }

        @Override
        protected void downloadComplete() {
            // A finished beta download is handed to haleUpdate to install.
            haleUpdate();
        }
    }
}
