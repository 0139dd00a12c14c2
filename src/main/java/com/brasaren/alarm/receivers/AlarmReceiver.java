/*
 * Handles the alarm broadcasts: a rescan only reruns HdAlarm.scanAlarm, while any real alarm id
 * opens AlarmActivity with that id passed on under the same Alarm_ID extra.
 */
package com.brasaren.alarm.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brasaren.alarm.activities.AlarmActivity;
import com.brasaren.alarm.utils.HdAlarm;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the extra also reads as -1, so it is handled as a rescan.
        int alarmId = intent.getIntExtra("Alarm_ID", -1);
        // -1 is the rescan set by HdAlarm.setRescanAlarm: it only reschedules and refreshes the
        // upcoming-alarm notification, so no activity is started.
        if (alarmId == -1) {
            HdAlarm.scanAlarm();
            return;
        }
        Intent callAlarmIntent = new Intent(context, AlarmActivity.class);
        callAlarmIntent.putExtra("Alarm_ID", alarmId);
        // Same flags as TimerReceiver: NEW_TASK for a receiver context, SINGLE_TOP with CLEAR_TOP
        // so a running AlarmActivity gets the alarm through onNewIntent.
        callAlarmIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(callAlarmIntent);
    }
}
