/*
 * Shows a full-screen alert for an emergency call from the number passed in the "NUMBER" extra. It
 * takes a full wake lock, shows over the lock screen, plays the emergency tone on the speaker at
 * the default maximum volume, and sets brightness to full. The user either dials the number or
 * ignores the alert, and both paths clear emergency mode for that number, stop playback and
 * finish. onDestroy repeats that cleanup and also releases the lock and temporary brightness.
 */
package com.brasaren.alarm.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarm.utils.AlarmAlertWakeLock;
import com.brasaren.alarm.utils.DockSettings;
import com.brasaren.alarm.utils.SmartSilence;
import com.brasaren.alarmdock.R;
import com.brasaren.dock.SonrDock;
import com.brasaren.dock.SonrLog;
import com.brasaren.media.HdMedia;
import com.brasaren.media.IHdMedia;
import com.brasaren.utils.SonrViewUtils;

public class EmergencyCallActivity extends Activity {
  private static final String TAG = EmergencyCallActivity.class.getSimpleName();
  private TextView numberTV;
  private String number = "";
  private boolean isLockAcquired;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The result is kept so onDestroy can pass it to releaseFullLock.
    isLockAcquired = AlarmAlertWakeLock.acquireFullWakeLock(this);

    Intent intent = getIntent();
    if (intent != null) {
      number = intent.getStringExtra("NUMBER");
    } else {
      SonrLog.e(TAG, "unexpected behavior");
      // finish() does not return from onCreate, so the rest of setup still runs.
      finish();
    }

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    );

    // Window features must be requested before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    getWindow().setBackgroundDrawableResource(R.drawable.gradient_bg_hover);
    setContentView(R.layout.activity_emergency_call);

    numberTV = (TextView)findViewById(R.id.number);
    numberTV.setText(PhoneNumberUtils.formatNumber(number));

    IHdMedia.PlayControls  playControls = new IHdMedia.PlayControls(this, DefaultSettingsPreferences.getEmergencyTone());
    playControls.maxVolume = DefaultSettingsPreferences.getDefaultMaxVolume();
    // Forces the speaker and uses the configured maximum volume so the tone is heard.
    playControls.forceSpeakerOn = true;

    HdMedia.play(playControls);

    // Brightness 1f is full, and it is cleared in onDestroy with true passed when the dock is not
    // connected.
    DockSettings.setTempBrightness(1f, getWindow());

  }

  @Override
  protected void onDestroy() {
      super.onDestroy();
    AlarmAlertWakeLock.releaseFullLock(isLockAcquired);
    SmartSilence.setEmergencyMode(number, false);
    HdMedia.stop(HdMedia.PLAY_ID_PEEK);
    DockSettings.clearTempBrightness(!SonrDock.isConnected());
  }

  public void dial(View v) {
    // Ignores a repeated tap so the call is not placed twice.
    if (SonrViewUtils.isDoubleClick()) {
      return;
    }
    // ACTION_CALL places the call directly instead of opening the dialer, which requires the
    // CALL_PHONE permission.
    Intent callIntent = new Intent(Intent.ACTION_CALL);
    callIntent.setData(Uri.parse("tel:" + number));
    startActivity(callIntent);
    SmartSilence.setEmergencyMode(number, false);
    HdMedia.stop(HdMedia.PLAY_ID_PEEK);
    finish();
  }

  public void ignore(View v) {
    if (SonrViewUtils.isDoubleClick()) {
      return;
    }
    SmartSilence.setEmergencyMode(number, false);
    HdMedia.stop(HdMedia.PLAY_ID_PEEK);
    finish();
  }
}
