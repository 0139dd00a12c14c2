/*
 * Reads and writes alarm-screen settings and per-phone-number emergency settings as typed
 * key-value entries through SonrPreferences. Every method passes AlarmApplication.ctx, read at
 * call time, so it must hold a usable context before the first call. Each setting is a static
 * getter and setter pair that share one literal key, and the getter passes the value to report
 * while nothing is saved. Two settings are keyed per phone number by appending the number to a
 * fixed prefix. The class holds no state of its own.
 */
package com.brasaren.alarm.preferences;

import com.brasaren.alarm.AlarmApplication;
import com.brasaren.dock.SonrPreferences;

public class AlarmsPreferences
{
	/**
	 * The key is the prefix plus the number exactly as given, so "+12" and "12" are separate
	 * entries. By Java string concatenation a null number gives a key ending in "null". The
	 * default is "" when nothing is saved for that number.
	 */
	public static String getEmergencyDetection(String phoneNo)
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "EmergencyDetection" + phoneNo, "");		
	}
	                                                                	
	/**
	 * Builds the key with the same concatenation as getEmergencyDetection, so a value saved here
	 * is read back only with an identical number string.
	 */
	public static void setEmergencyDetection(String phoneNumber, String entry)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "EmergencyDetection" + phoneNumber, entry);						 
	}

	public static void setEmergencyMode(String phoneNo, boolean mode)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "EmergencyMode" + phoneNo, mode);						 
	}

	/**
	 * Reports false for any number whose mode was never saved.
	 */
	public static boolean getEmergencyMode(String phoneNo)
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "EmergencyMode" + phoneNo, false);		
	}
	
	/**
	 * Returns -1 while no value has been saved.
	 */
	public static int getFutureAlarmNotification()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "FutureAlarmNotification", -1);		
	}
	
	public static void setFutureAlarmNotification(int hours)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "FutureAlarmNotification", hours);								
	}
	                                                                   
	public static boolean getChooseStartDate()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "ChooseStartDate", false);		
	}
	
	public static void setChooseStartDate(boolean yes)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "ChooseStartDate", yes);								
	}

	/**
	 * The key "AlarmSortByName" is shared with getSortByAlarmTime, so changing it in one method
	 * alone would separate the two.
	 */
	public static void setSortByAlarmTime(boolean mode)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "AlarmSortByName", mode);						
	}
	
	public static boolean getSortByAlarmTime()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "AlarmSortByName", false);		
	}

	public static void setGridListAlarm(boolean mode)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "AlarmGridList", mode);						
	}
	
	public static boolean getGridListAlarm()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "AlarmGridList", false);		
	}

	public static void setApp(String app)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultAppName", app);						
	}

	public static String getApp()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultAppName", "");		
	}

	public static void setLaunchApp(boolean launch)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultLaunchApp", launch);						
	}
	
	public static boolean getLaunchApp()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultLaunchApp", false);		
	}
	
	public static boolean getScreenOnAfterAlarm()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultAlarmKeepScreenOn", false);		
	}
	
	public static void setScreenOnAfterAlarm(boolean on)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultAlarmKeepScreenOn", on);								
	}

	/**
	 * Level 2 is reported until a level is saved.
	 */
	public static int getBrightnessOnAlarm()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "AlarmBrightness", 2);		
	}
	
	public static void setBrightnessOnAlarm(int level)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "AlarmBrightness", level);								
	}
	
	/**
	 * The (long) cast selects the long overload of getPreference, matching the long written by
	 * setLastTimeZoneOffset; a plain 0 would select the int overload. Returns 0 while nothing is
	 * saved.
	 */
	public static long getLastTimeZoneOffset()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "AlarmTimeZoneOffset", (long)0);		
	}
	
	public static void setLastTimeZoneOffset(long offset)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "AlarmTimeZoneOffset", offset);								
	}
}
