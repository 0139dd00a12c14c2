/*
 * Shows a charge failure notice and counts down three minutes, or the saved remainder after
 * recreation, then dims the screen by sending a local brightness broadcast. If the notice arrives
 * again through onNewIntent while dimmed, screenOff waits one second. It then stores the system
 * screen-off timeout, sets the timeout to 15 seconds and sends another brightness broadcast. OK,
 * Ignore, the CLOSE_NOW broadcast and onDestroy each cancel the timer and write back any stored
 * timeout; Ignore also disables charge detection. The remaining countdown, the dim flag and the
 * stored timeout survive recreation through the instance state bundle.
 */
package com.brasaren.alarm.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.brasaren.alarm.AlarmApplication;
import com.brasaren.alarm.HdFragmentActivity;
import com.brasaren.alarm.utils.DockSettings;
import com.brasaren.alarmdock.R;
import com.brasaren.dock.SonrLog;
import com.brasaren.utils.CountDownTimer;

public class ChargeFailureActivity extends HdFragmentActivity {
    private static final String TAG = ChargeFailureActivity.class.getSimpleName();

    /**
     * Local broadcast action that closes this screen from elsewhere; the receiver for it is
     * registered in onCreate.
     */
    public static final String CLOSE_NOW = "com.haledevices.closeChargeFailureNotice";

    private TextView autoDimTv;
    private TextView noticeTv;
    private CountDownTimer timer;
    private BroadcastReceiver hdLocalReceiver;
    private static final String KEY_savedScreenTimeOutValue = "savedScreenTimeOutValue";
    private static final String KEY_ScreenDimed = "ScreenDimed";
    private static final String KEY_CountDownTime = "CountDownTime";
    /**
     * -1 means no timeout is stored. restoreScreenTimeOutValue writes back any other value and
     * then resets this field to -1, so a second restore writes nothing.
     */
    private int savedScreenTimeOutValue = -1;
    private boolean screenDimed;
    /**
     * Milliseconds left in the dim countdown, updated on each tick so a recreated activity resumes
     * from there.
     */
    private long countDownTime;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_CountDownTime, countDownTime);
        outState.putInt(KEY_savedScreenTimeOutValue, savedScreenTimeOutValue);
        outState.putBoolean(KEY_ScreenDimed, screenDimed);
    }

    /*
        onOk( View v )
    */
    public void onOk(View v) {
        restoreScreenTimeOutValue();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        finish();
    }

    /*
        onIgnore( View v )
    */
    public void onIgnore(View v) {
        restoreScreenTimeOutValue();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        DockSettings.chargeDetectionDisable();
        finish();
    }

    /**
     * Switches to the OK-only layout and, one second later, shortens the system screen timeout.
     */
    private void screenOff() {
        try {
            if (timer != null)
                timer.cancel();
            findViewById(R.id.okBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.okCheckBtn).setVisibility(View.GONE);
            findViewById(R.id.ignoreBtn).setVisibility(View.GONE);
            noticeTv.setVisibility(View.GONE);
            autoDimTv.setText(getString(R.string.battery_drain_auto_off));
            // A one-second, single-interval timer; only its onFinish does any work.
            timer = new CountDownTimer(1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    try {
                        SonrLog.d(TAG, "turn off screen");
                        preserveScreenTimeOutValue();
                    } catch (Exception e) {
                    }
                }
            }.start();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SonrLog.d(TAG, "enter: " + screenDimed);
        // Only a screen that is already dimmed goes on to screenOff; otherwise the running
        // countdown carries on.
        if (screenDimed) {
            screenOff();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SonrLog.d(TAG, "enter");
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_charge_failure);

        autoDimTv = (TextView) findViewById(R.id.autoDimTxt);
        noticeTv = (TextView) findViewById(R.id.notice);

        hdLocalReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                String action = arg1.getAction();
                if (action.contentEquals(CLOSE_NOW)) {
                    restoreScreenTimeOutValue();
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    finish();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CLOSE_NOW);
        LocalBroadcastManager.getInstance(this).registerReceiver(hdLocalReceiver, intentFilter);

        // A recreated activity takes the remaining time, the dim flag and any stored timeout from
        // the bundle.
        if (savedInstanceState != null) {
            // Restore saved countdown state.
            savedScreenTimeOutValue = savedInstanceState.getInt(KEY_savedScreenTimeOutValue);
            countDownTime = savedInstanceState.getLong(KEY_CountDownTime);
            screenDimed = savedInstanceState.getBoolean(KEY_ScreenDimed);
        } else {
            // 180000 ms is three minutes.
            countDownTime = 180000;
            screenDimed = false;
        }

        SonrLog.d(TAG, "screen dimed: " + screenDimed);
        if (screenDimed) {
            SonrLog.d(TAG, "screen turn off");
            screenOff();
        } else {
            // Ticks every 500 ms and shows whole seconds left. For example, 179600 ms shows 179.
            timer = new CountDownTimer(countDownTime, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    try {
                        noticeTv.setVisibility(View.VISIBLE);
                        autoDimTv.setText(getString(R.string.screen_auto_dim_in) + " " + millisUntilFinished / 1000 + " " + getString(R.string.second_s));
                        countDownTime = millisUntilFinished;
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onFinish() {
                    try {
                        findViewById(R.id.okBtn).setVisibility(View.VISIBLE);
                        findViewById(R.id.okCheckBtn).setVisibility(View.GONE);
                        findViewById(R.id.ignoreBtn).setVisibility(View.GONE);
                        noticeTv.setVisibility(View.GONE);
                        autoDimTv.setText(getString(R.string.battery_drain_auto_dim));
                        // The dim level goes out as a local broadcast; this activity does not set
                        // its own window brightness.
                        Intent brightIntent = new Intent("com.haledevices.brightness");
                        brightIntent.putExtra("brightness", 0.003921569F);
                        LocalBroadcastManager.getInstance(AlarmApplication.ctx).sendBroadcast(brightIntent);
                        // Set last so that onNewIntent or a recreated instance takes the screenOff
                        // path.
                        screenDimed = true;
                    } catch (Exception e) {
                    }
                }
            }.start();
        }
    }

    @Override
    protected void onDestroy() {
        // Writes back the timeout even when the activity ends without a button press.
        restoreScreenTimeOutValue();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        try {
            // Kept in a try block so that a failed unregister still reaches super.onDestroy.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(hdLocalReceiver);
            hdLocalReceiver = null;
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    private void restoreScreenTimeOutValue() {
        if (savedScreenTimeOutValue != -1) {
            android.provider.Settings.System.putInt(AlarmApplication.ctx.getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT, savedScreenTimeOutValue);
            savedScreenTimeOutValue = -1;
        }
    }

    private void preserveScreenTimeOutValue() {
        try {
            // The current timeout is stored only when none is stored yet, so repeat calls keep the
            // first value read.
            if (savedScreenTimeOutValue == -1) {
                SonrLog.d(TAG, "set screen timeout to 15 seconds");
                // If the setting cannot be read, getInt throws and the catch leaves both the
                // timeout and the stored value unchanged.
                savedScreenTimeOutValue = android.provider.Settings.System.getInt(AlarmApplication.ctx.getContentResolver(),
                        android.provider.Settings.System.SCREEN_OFF_TIMEOUT);
                android.provider.Settings.System.putInt(AlarmApplication.ctx.getContentResolver(),
                        android.provider.Settings.System.SCREEN_OFF_TIMEOUT, 15000);

                Intent brightIntent = new Intent("com.haledevices.brightness");
                brightIntent.putExtra("brightness", -1.0F);
                LocalBroadcastManager.getInstance(AlarmApplication.ctx).sendBroadcast(brightIntent);
            }
        } catch (Exception e) {
        }
    }
}
