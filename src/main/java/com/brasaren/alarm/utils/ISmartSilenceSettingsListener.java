/*
 * Callback contract of two methods that each receive a View and a boolean.
 */
package com.brasaren.alarm.utils;

import android.view.View;

public interface ISmartSilenceSettingsListener {

    public void usageLogExpand(View v, boolean value);
    
    public void emergencyExpand(View v, boolean value);

}
