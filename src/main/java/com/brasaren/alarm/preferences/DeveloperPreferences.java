/*
 * Stores developer-option switches and values through SonrPreferences with AlarmApplication.ctx.
 * Each key begins with "Dev", and each option is a static getter and setter pair sharing one
 * literal key. The getters pass false, 0 or -1 as the value to report for an entry that was never
 * saved.
 */
package com.brasaren.alarm.preferences;

import com.brasaren.alarm.AlarmApplication;
import com.brasaren.dock.SonrPreferences;

public class DeveloperPreferences
{
	public static void setEnable(boolean mode)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DevOptionsEnable", mode);										
	}
	
	public static boolean getEnable()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DevOptionsEnable", false);		
	}
	
	public static void setAutoReplyBlocking(int minutes)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DevAutoReplyBlocking", minutes);										
	}
	
	/**
	 * Returns 0 while nothing is saved.
	 */
	public static int getAutoReplyBlocking()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DevAutoReplyBlocking", 0);		
	}

	public static void setFakeAutoReply(boolean fake)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DevFakeReply", fake);										
	}
	
	public static boolean getFakeAutoReply()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DevFakeReply", false);		
	}

	public static void setBatteryTest(boolean on)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DevBatteryTest", on);										
	}
	
	public static boolean getBatteryTest()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DevBatteryTest", false);		
	}

	public static void setKeepScreenOn(boolean on)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DevKeepScreenOn", on);										
	}
	
	public static boolean getKeepScreenOn()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DevKeepScreenOn", false);		
	}

	/**
	 * The screen timeout that keep-screen-on replaced, kept across a process restart; -1 while
	 * none is saved.
	 */
	public static void setSavedScreenTimeOut(int timeOut)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DevSavedScreenTimeOut", timeOut);
	}

	/**
	 * Reads the same "DevSavedScreenTimeOut" key that setSavedScreenTimeOut writes, so both must
	 * change together.
	 */
	public static int getSavedScreenTimeOut()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DevSavedScreenTimeOut", -1);
	}
}
