/*
 * Callback contract of two methods, each receiving a View and a boolean.
 */
package com.brasaren.alarm.utils;

import android.view.View;

public interface IDockConnectionSettingsListener {

    public void connectionExpand(View v, boolean value);
    
    public void dockVolumeExpand(View v, boolean value);

}
