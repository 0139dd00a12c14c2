/*
 * Handles the platform set-alarm intent by creating a one-time alarm from the requested hour and
 * minute. When the time has already passed today, the alarm is set for the same time tomorrow. A
 * toast shows the resulting time, and the activity finishes whether or not an alarm was made.
 */
package com.brasaren.alarm.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.widget.Toast;

import com.brasaren.alarm.utils.AlarmSettings;
import com.brasaren.alarm.utils.HdAlarm;
import com.brasaren.dock.SonrLog;

import java.util.Calendar;
import java.util.Date;

public class SysAlarmActivity extends Activity {

	private static final String TAG = SysAlarmActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = this.getIntent();
		if (intent != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				int hour = -1;
				int minute = -1;
				String message = null;
				// Skip UI defaults to true and is only logged; it never changes the result.
				boolean hiddenUi = true;
				boolean bVibrate = false;
				hour = intent.getIntExtra(AlarmClock.EXTRA_HOUR, -1);
				minute = intent.getIntExtra(AlarmClock.EXTRA_MINUTES, -1);
				message = intent.getStringExtra(AlarmClock.EXTRA_MESSAGE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					hiddenUi = intent.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, true);
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					bVibrate = intent.getBooleanExtra(AlarmClock.EXTRA_VIBRATE, false);
				}
				SonrLog.d(TAG, "alarm hour: " + hour);
				SonrLog.d(TAG, "alarm minute: " + minute);
				SonrLog.d(TAG, "alarm vibrate: " + bVibrate);
				SonrLog.d(TAG, "alarm name: " + message);
				SonrLog.d(TAG, "alarm skipUi: " + hiddenUi);
				// No alarm is made unless both hour and minute are present.
				if (hour != -1 && minute != -1) {
					HdAlarm.Alarm alarm = HdAlarm.getNewAlarm();
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.HOUR_OF_DAY, hour);
					cal.set(Calendar.MINUTE, minute);
					Calendar now = Calendar.getInstance();
					// Compared in whole minutes. At 08:30:20 a request for 08:30 is in the same
					// minute, so it moves one day ahead, as 07:00 would.
					if (now.getTimeInMillis() / 60000 >= cal.getTimeInMillis() / 60000) {
						now.setTimeInMillis(cal.getTimeInMillis());
						now.setTimeInMillis(now.getTimeInMillis() + 1000l * 60 * 60 * 24);
						cal = now;
					}
					alarm.timeMs = cal.getTimeInMillis();
					alarm.bVibrate = bVibrate;
					// A message of one character or less keeps the name the new alarm already has.
					if (message != null && message.length() > 1) {
						alarm.name = message;
					}
					alarm.repeat = AlarmSettings.REPEAT_NONE;
					HdAlarm.commitAlarm(alarm);
					Toast.makeText(this.getApplicationContext(), "alarm set to: " + new Date(alarm.timeMs), Toast.LENGTH_LONG).show();
				}
			}
		}
		finish();
	}

}
