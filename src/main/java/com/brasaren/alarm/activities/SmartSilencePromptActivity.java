/*
 * Lets the user pick how many minutes smart silence should stay on, between 5 and 180, starting
 * from the saved value. Buttons step by 5 or jump to the next multiple of 30, and held touches
 * repeat a one-minute step. OK saves the value and hands it to the dock service; cancel closes
 * without saving.
 */
package com.brasaren.alarm.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarm.services.AlarmDockService;
import com.brasaren.alarmdock.R;
import com.brasaren.utils.SonrViewUtils;

public class SmartSilencePromptActivity extends Activity {
	private static final int REPEAT_TIME = 75;
	private static final int HOLD_TIME = 1000;
	private static final int MIN_DURATION = 5;
	private static final int MAX_DURATION = 180;
	private TextView durationText;
	private int duration;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(R.drawable.gradient_bg_hover);

		setContentView(R.layout.activity_smart_silence_prompt);
		durationText = (TextView) findViewById(R.id.duration);
		duration = DefaultSettingsPreferences.getSmartSilenceKeepOnTime();
		durationText.setText(getDurationText(duration));
		findViewById(R.id.incDuration).setOnTouchListener(onTouchDecDuration);
		// The view incDuration is bound to the one-minute decrement and decDuration to the
		// increment.
		findViewById(R.id.decDuration).setOnTouchListener(onTouchIncDuration);
	}

	public void ok(View v) {
		// Saved first so the next prompt starts from this value.
		DefaultSettingsPreferences.setSmartSilenceKeepOnTime(duration);
		AlarmDockService.autoSsSet(this, duration);
		finish();
	}

	public void cancel(View v) {
		finish();
	}

	public void decreaseDuration(View v) {
		// Adds 5, capped at 180.
		duration += 5;
		if (duration > MAX_DURATION) {
			duration = MAX_DURATION;
		}
		durationText.setText(getDurationText(duration));
	}

	public void increaseDuration(View v) {
		// Subtracts 5, never below 5.
		duration -= 5;
		if (duration < MIN_DURATION) {
			duration = MIN_DURATION;
		}
		durationText.setText(getDurationText(duration));
	}

	public void tapDuration(View v) {
		// Rounds down to a multiple of 30, then steps up 30; 47 becomes 60, 170 becomes 180, 180
		// wraps to 30.
		duration = (duration / 30) * 30;
		duration += 30;
		if (duration > 180) {
			duration = 30;
		}
		durationText.setText(getDurationText(duration));
	}

	private String getDurationText(int d) {
		return " " + d + " minutes ";
	}
	
	SonrViewUtils.RepeatListener onTouchIncDuration = new SonrViewUtils.RepeatListener(HOLD_TIME, REPEAT_TIME, new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Going past 180 wraps to 30, not to the minimum of 5.
			duration++;
			if (duration > MAX_DURATION) {
				duration = 30;
			}
			durationText.setText(getDurationText(duration));
		}
	});
	
	SonrViewUtils.RepeatListener onTouchDecDuration = new SonrViewUtils.RepeatListener(HOLD_TIME, REPEAT_TIME, new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			duration--;
			if (duration < MIN_DURATION) {
				duration = MIN_DURATION;
			}
			durationText.setText(getDurationText(duration));
		}
		
	});
}
