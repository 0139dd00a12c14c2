/*
 * Shows a dream settings screen with a single night-mode option. Tapping the row flips the switch,
 * and each switch change is written to DreamPreferences through onCheckedChanged, so both ways of
 * changing it take the same path.
 */
package com.brasaren.alarm.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;

import com.brasaren.alarm.preferences.DreamPreferences;
import com.brasaren.alarmdock.R;

public class DreamSettingsActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
  private View nightModeV;
  private CompoundButton mNightModeSwitch;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dream_settings);

    nightModeV =findViewById(R.id.nightMode);
    nightModeV.setOnClickListener(this);

    mNightModeSwitch= (CompoundButton) findViewById(R.id.nightModeSwitch);
    // Sets the stored state before the listener is attached, so opening the screen does not write
    // the preference again.
    mNightModeSwitch.setChecked(DreamPreferences.getNightMode());
    mNightModeSwitch.setOnCheckedChangeListener(this);
  }

  @Override
  public void onDestroy() {
    // Detaches both listeners before the references are cleared.
    mNightModeSwitch.setOnCheckedChangeListener(null);
    nightModeV.setOnClickListener(null);
    mNightModeSwitch= null;
    nightModeV = null;
    super.onDestroy();
  }

  private void onClickNightMode(View v) {
    // Inverts the switch, and onCheckedChanged then stores the new value.
    mNightModeSwitch.setChecked(!mNightModeSwitch.isChecked());
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    switch(buttonView.getId()) {
      case R.id.nightModeSwitch:
        DreamPreferences.setNightMode(isChecked);
      break;
    }
  }

  @Override
  public void onClick(View v) {
    switch(v.getId()) {
      case R.id.nightMode:
        onClickNightMode(v);
      break;
      default:
        break;
    }
  }

  /**
   * Takes a View so it can serve as a click handler, and closes the screen.
   */
  public void back(View v) {
    finish();
  }
}
