/*
 * Callback contract for an alarm settings screen: two notifications without arguments and five
 * methods that each receive a View and a boolean.
 */
package com.brasaren.alarm.utils;

import android.view.View;

public interface IAlarmSettingsListener {

    public void onAlarmEdit();

    public void alarmRepeatModeChanged();

    public void snoozeExpand(View v, boolean value);

    public void alarmActionExpand(View v, boolean value);

    public void fadeVolumeExpand(View v, boolean value);

    public void dismissExpand(View v, boolean value);

    public void advancedExpand(View v, boolean value);

}
