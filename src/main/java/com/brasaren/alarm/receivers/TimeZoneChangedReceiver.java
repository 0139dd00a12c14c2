/*
 * Rescans alarms through HdAlarm.scanAlarm when the system time zone changes; other actions are
 * ignored, and any exception thrown by the rescan is discarded.
 */
package com.brasaren.alarm.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brasaren.alarm.utils.HdAlarm;

public class TimeZoneChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
				HdAlarm.scanAlarm();
			}
		} catch (Exception x) {
		}
	}
}
