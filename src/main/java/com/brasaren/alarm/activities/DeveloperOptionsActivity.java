/*
 * Backs a developer settings screen where each row either cycles a value or flips a switch. Row
 * clicks in onClick only toggle the matching switch, so every switch change, whether from a tap on
 * the row or on the switch itself, is applied in one place, onCheckedChanged. Values are written
 * to DeveloperPreferences or pushed to SonrDock and AlarmDockService. Turning keep-screen-on on
 * saves the system screen-off timeout, both in a static field and in preferences, and then sets
 * the timeout to Integer.MAX_VALUE. Turning it off writes the saved value back and clears both
 * copies to -1.
 */
package com.brasaren.alarm.activities;

import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brasaren.alarm.AlarmApplication;
import com.brasaren.alarm.HdFragmentActivity;
import com.brasaren.alarm.preferences.DeveloperPreferences;
import com.brasaren.alarm.services.AlarmDockService;
import com.brasaren.alarmdock.R;
import com.brasaren.dock.SonrDock;
import com.brasaren.dock.SonrLog;

public class DeveloperOptionsActivity extends HdFragmentActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
  private View autoReplyBlockingV;
  private View fakeAutoReplyV;
  private View verboseDebugV;
  private View netDebugV;
  private View keepScreenOnV;
  private View batteryTestV;

  /**
   * Screen-off timeout saved before keep-screen-on was enabled, where -1 means nothing is saved.
   * It is static so it outlives this activity instance, and restore falls back to the copy in
   * DeveloperPreferences when this field is -1.
   */
  private static int savedScreenTimeOutValue = -1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_developer_options);

    ((TextView)findViewById(R.id.autoReplyBlockingValue)).setText(getAutoReplyBlockingTxt(DeveloperPreferences.getAutoReplyBlocking()));
    autoReplyBlockingV = findViewById(R.id.autoReplyBlocking);
    fakeAutoReplyV = findViewById(R.id.fakeAutoReply);
    verboseDebugV = findViewById(R.id.verboseDebug);
    netDebugV =findViewById(R.id.netDebug);
    keepScreenOnV =findViewById(R.id.keepScreenOn);
    batteryTestV =findViewById(R.id.batteryTest);

    // Each switch is given its stored state before its listener is attached, so loading the screen
    // does not fire onCheckedChanged and rewrite the settings.
    CompoundButton switchV = (CompoundButton) findViewById(R.id.fakeAutoReplySwitch);
    switchV.setChecked(DeveloperPreferences.getFakeAutoReply());
    switchV.setOnCheckedChangeListener(this);

    switchV = (CompoundButton) findViewById(R.id.debugSwitch);
    // The two debug switches reflect the live SonrLog flags rather than a stored preference.
    switchV.setChecked(SonrLog.debug);
    switchV.setOnCheckedChangeListener(this);

    switchV = (CompoundButton) findViewById(R.id.netDebugSwitch);
    switchV.setChecked(SonrLog.netDebug);
    switchV.setOnCheckedChangeListener(this);

    switchV = (CompoundButton) findViewById(R.id.keepScreenOnSwitch);
    switchV.setChecked(DeveloperPreferences.getKeepScreenOn());
    switchV.setOnCheckedChangeListener(this);

    switchV = (CompoundButton) findViewById(R.id.batteryTestSwitch);
    switchV.setChecked(DeveloperPreferences.getBatteryTest());
    switchV.setOnCheckedChangeListener(this);

    autoReplyBlockingV.setOnClickListener(this);
    fakeAutoReplyV.setOnClickListener(this);
    verboseDebugV.setOnClickListener(this);
    netDebugV.setOnClickListener(this);
    keepScreenOnV.setOnClickListener(this);
    batteryTestV.setOnClickListener(this);
  }

  @Override
  protected void onDestroy() {
    // Detaches the row click listeners and drops the view references. The switch listeners stay
    // attached.
    autoReplyBlockingV.setOnClickListener(null);
    autoReplyBlockingV = null;

    fakeAutoReplyV.setOnClickListener(null);
    fakeAutoReplyV = null;

    verboseDebugV.setOnClickListener(null);
    verboseDebugV = null;

    netDebugV.setOnClickListener(null);
    netDebugV = null;

    keepScreenOnV.setOnClickListener(null);
    keepScreenOnV = null;

    batteryTestV.setOnClickListener(null);
    batteryTestV = null;

    super.onDestroy();
  }

  @Override
  protected boolean gotoSleep(int state) {
      // SCREEN_TIMEOUT closes this screen. The method always returns false.
      if(state == SCREEN_TIMEOUT){
          finish();
      }
      return false;
  }

  /**
   * Turns off developer mode and both dock logging flags, then closes the screen. Keep-screen-on
   * and battery test are left as they are.
   */
  public void onDisable(View v) {
    DeveloperPreferences.setEnable(false);
    SonrDock.debugOnOff(false);
    SonrDock.netDebugOnOff(false);
    finish();
  }

  public void onDone(View v) {
    finish();
  }

  @Override
  public void onClick(View v) {
    boolean on;
    switch(v.getId()) {
      case R.id.autoReplyBlocking:
        // Cycles the level 0→1→2→3→0. For example, a stored 3 becomes 4, which is greater than 3,
        // so it wraps to 0 (automatic). Any stored value above 2 also wraps to 0.
        int val = DeveloperPreferences.getAutoReplyBlocking();
        val++;
        if (val > 3) {
          val = 0;
        }
        DeveloperPreferences.setAutoReplyBlocking(val);
        ((TextView)findViewById(R.id.autoReplyBlockingValue)).setText(getAutoReplyBlockingTxt(val));
        break;
      case R.id.fakeAutoReply:
        // The switch is searched inside the clicked row, so it must be a descendant of that row
        // view. setChecked then fires onCheckedChanged, which saves the change.
        CompoundButton switchV = (CompoundButton) v.findViewById(R.id.fakeAutoReplySwitch);
        // Equivalent to !isChecked(), so each click inverts the switch.
        on = switchV.isChecked()? false : true;
        switchV.setChecked(on);
        break;
      case R.id.verboseDebug:
        switchV = (CompoundButton) v.findViewById(R.id.debugSwitch);
        on = switchV.isChecked()? false : true;
        switchV.setChecked(on);
        break;
      case R.id.netDebug:
        switchV = (CompoundButton) v.findViewById(R.id.netDebugSwitch);
        on = switchV.isChecked() ? false : true;
        switchV.setChecked(on);
        break;
      case R.id.keepScreenOn:
        switchV = (CompoundButton) v.findViewById(R.id.keepScreenOnSwitch);
        on = switchV.isChecked() ? false : true;
        switchV.setChecked(on);
        break;
      case R.id.batteryTest:
        switchV = (CompoundButton) v.findViewById(R.id.batteryTestSwitch);
        on = switchV.isChecked()? false : true;
        switchV.setChecked(on);
        break;

    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    switch(buttonView.getId()) {
      case R.id.fakeAutoReplySwitch:
        DeveloperPreferences.setFakeAutoReply(isChecked);
        break;
      case R.id.debugSwitch:
        SonrDock.debugOnOff(isChecked);
        break;
      case R.id.netDebugSwitch:
        SonrDock.netDebugOnOff(isChecked);
        break;
      case R.id.keepScreenOnSwitch:
        DeveloperPreferences.setKeepScreenOn(isChecked);
        // Enabling saves the current timeout and raises it, and disabling restores the saved
        // value.
        if (isChecked) {
          preserveScreenTimeOutValue();
        } else {
          restoreScreenTimeOutValue();
        }
        break;
      case R.id.batteryTestSwitch:
        DeveloperPreferences.setBatteryTest(isChecked);
        // Starts or stops the battery test in the service with the application context, in
        // addition to storing the flag.
        AlarmDockService.batteryTestOnOff(AlarmApplication.ctx, isChecked);
        break;
    }
  }

  /**
   * Maps a level to its label: 1 gives "disabled", 2 gives "5 minutes", 3 gives "15 minutes", and
   * 0 or any other value gives "automatic".
   */
  private String getAutoReplyBlockingTxt(int val) {
    String txt;
    switch(val) {
      case 1:
        txt = getString(R.string.disabled);
        break;
      case 2:
        txt = "5 "+getString(R.string.minute_s);
        break;
      case 3:
        txt = "15 "+getString(R.string.minute_s);
        break;
      default:
        txt = getString(R.string.automatic);
        break;
    }
    return txt;
  }

  private void restoreScreenTimeOutValue() {
        // Prefers the static copy, then the stored one. If both are -1, the system setting is left
        // unchanged.
        if (savedScreenTimeOutValue == -1) {
          savedScreenTimeOutValue = DeveloperPreferences.getSavedScreenTimeOut();
        }
        if (savedScreenTimeOutValue != -1) {
          Settings.System.putInt(AlarmApplication.ctx.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, savedScreenTimeOutValue);
          savedScreenTimeOutValue = -1;
          // Clears both copies so the next enable captures a fresh value.
          DeveloperPreferences.setSavedScreenTimeOut(-1);
        }
    }

  private void preserveScreenTimeOutValue() {
        // Exceptions are swallowed, such as SettingNotFoundException from getInt or a failure of
        // putInt, which leaves the switch on without a changed timeout.
        try {
            // Saves only when nothing is saved yet, so enabling twice cannot overwrite the
            // original timeout with Integer.MAX_VALUE. The value is stored in preferences before
            // putInt, so it is kept even if the write fails.
            if(savedScreenTimeOutValue == -1){
                savedScreenTimeOutValue = Settings.System.getInt(AlarmApplication.ctx.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
                DeveloperPreferences.setSavedScreenTimeOut(savedScreenTimeOutValue);
                Settings.System.putInt(AlarmApplication.ctx.getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT, Integer.MAX_VALUE);
            }
        } catch (Exception e) {}
    }
}
