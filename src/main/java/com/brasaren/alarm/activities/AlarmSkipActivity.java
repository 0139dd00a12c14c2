/*
 * Asks over the lock screen whether to skip the current alarm, keeping the screen on with a full
 * wake lock and temporary brightness. A tap on skip or cancel, a dock snooze press (cancel) or a
 * snooze hold (skip) all end in bail. A 30-second timer also calls bail. bail closes the screen
 * once and restores brightness unless AlarmActivity is active. onDestroy releases the wake lock
 * and rescans alarms.
 */
package com.brasaren.alarm.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarm.utils.AlarmAlertWakeLock;
import com.brasaren.alarm.utils.DockSettings;
import com.brasaren.alarm.utils.HdAlarm;
import com.brasaren.alarmdock.R;
import com.brasaren.dock.SonrDock;
import com.brasaren.dock.SonrDockReceiver;
import com.brasaren.dock.SonrDockSignal;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmSkipActivity extends Activity {

    /**
     * True between onStart and onStop, and static so it can be read without an instance.
     */
    public static boolean active;

    private TextView nameTV;
    private TextView timeTV;
    private HdAlarm.Alarm alarm;
    private boolean isLockAcquired;
    private boolean receiverRegistered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no current alarm there is nothing to skip, so the screen closes before taking the
        // wake lock or building its layout.
        alarm = HdAlarm.getCurrentAlarm();
        if(alarm == null) {
            finish();
            return;
        }
        // The result is kept so onDestroy can pass it to releaseFullLock.
        isLockAcquired = AlarmAlertWakeLock.acquireFullWakeLock(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must come before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_alarm_skip);

        nameTV = (TextView) findViewById(R.id.name);
        timeTV = (TextView) findViewById(R.id.time);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read again on every resume; if there is no longer a current alarm, the screen closes.
        alarm = HdAlarm.getCurrentAlarm();
        if(alarm == null) {
            finish();
            return;
        }
        DockSettings.setTempBrightness(getWindow());
        nameTV.setText(alarm.name);
        // Formats the alarm's next trigger time; the 24-hour pattern uses kk, which counts hours
        // 01 to 24.
        timeTV.setText(new SimpleDateFormat(DefaultSettingsPreferences.getClock24Format() ? "kk:mm a EEEE, MMM  d" : "h:mm a EEEE, MMM  d").format(new Date(alarm.nextTimeMs)));

        // The flag stops the receiver from being registered twice; onPause clears it.
        if(!receiverRegistered) {
            SonrDock.registerReceiver(signalReceiver);
            receiverRegistered = true;
        }

        // close automatically after 30 seconds
        timeTV.postDelayed(new Runnable() {
            @Override
            public void run() {
                bail();
            }
        }, 30000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(receiverRegistered) {
            SonrDock.unregisterReceiver(signalReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    protected void onStart() {
        active = true;
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        active = false;
    }

    public void onSkip(View view) {
        try {
            if(alarm != null)
                HdAlarm.skipAlarm(alarm);
        } catch(Exception e) {
        }
        bail();
    }

    public void onCancel(View view) {
        bail();
    }

    private void bail() {
        // timeTV doubles as a once-only guard. It is set to null on the first call, so later calls
        // from the timer, buttons or dock do not finish again.
        if(timeTV != null) {
            timeTV = null;
            if(!AlarmActivity.active)
                DockSettings.clearTempBrightness(true);
            finish();
        }
    }

    private final SonrDockReceiver signalReceiver = new SonrDockReceiver() {
        @Override
        public void onReceive(int type) {
            // A snooze press cancels; holding snooze skips the alarm.
            if(type == SonrDockSignal.BTN_SNOOZE) {
                bail();
            } else if(type == SonrDockSignal.BTN_SNOOZE_HOLD) {
                onSkip(null);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AlarmAlertWakeLock.releaseFullLock(isLockAcquired);

        // Unregisters here only if onPause has not already done so.
        if(receiverRegistered) {
            SonrDock.unregisterReceiver(signalReceiver);
            receiverRegistered = false;
        }
        // Alarms are rescanned whenever this screen ends, whether the alarm was skipped or not.
        HdAlarm.scanAlarm();
        if(!AlarmActivity.active)
            DockSettings.clearTempBrightness(true);
    }
}
