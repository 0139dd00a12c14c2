/*
 * Brings TimerActivity forward for any broadcast it receives, without checking the action;
 * NEW_TASK is needed to start an activity from a receiver, and CLEAR_TOP with SINGLE_TOP reuses an
 * existing instance.
 */
package com.brasaren.alarm.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brasaren.alarm.activities.TimerActivity;

public class TimerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent callTimerIntent = new Intent(context, TimerActivity.class);
        callTimerIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(callTimerIntent);
    }
}
