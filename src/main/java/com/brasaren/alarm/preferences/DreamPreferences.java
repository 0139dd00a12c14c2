/*
 * Persists a single night-mode flag under the key DreamNightMode through SonrPreferences with the
 * shared application context; a read returns false until a value is saved.
 */
package com.brasaren.alarm.preferences;

import com.brasaren.alarm.AlarmApplication;
import com.brasaren.dock.SonrPreferences;

public class DreamPreferences {

	/** Night mode is on or off */
	public static void setNightMode(boolean yes) {
		SonrPreferences.savePreference(AlarmApplication.ctx,
		        "DreamNightMode", yes);
	}

	public static boolean getNightMode() {
		return SonrPreferences.getPreference(AlarmApplication.ctx,
		        "DreamNightMode", false);

	}

}
