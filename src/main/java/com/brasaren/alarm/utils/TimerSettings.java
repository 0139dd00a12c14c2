/*
 * Formats timer durations as display text, falling back to localized strings from the application
 * context when the value is zero or negative.
 */
package com.brasaren.alarm.utils;

import com.brasaren.alarm.AlarmApplication;
import com.brasaren.alarmdock.R;

public class TimerSettings {
	public static final int	MAX_FADEIN_INTERVAL = 60; // 1 hour 

    public static String getFadeInIntervalText(int fadeInInterval) {
        return fadeInInterval > 0 ? fadeInInterval + " min." : AlarmApplication.ctx.getString(R.string.off_with_spacing);
    }
	
    /**
     * A value of 1 gives "1 minute", larger values give the plural form, and zero or negative
     * values give the disabled string.
     */
    public static String getDismissTimeText(int dismissTime) {
        String dText = "";
        if (dismissTime <= 0) {
        	dText = AlarmApplication.ctx.getString(R.string.disabled);
        } else if (dismissTime == 1) {
        	dText = dismissTime + " minute";
        } else {
        	dText = dismissTime + " minutes";
        }
        return dText;
    }
}
