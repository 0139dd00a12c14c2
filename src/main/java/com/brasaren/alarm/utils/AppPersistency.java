/*
 * Holds in-memory state that outlives single screens. It records the last clock font and format
 * choices, which sections of the alarm edit and settings screens are collapsed, the current tab,
 * and full-screen and dock flags. It also keeps a lazily loaded list of installed music apps. As
 * static fields these values reset when the process restarts. releaseAll drops the cached list so
 * that the next getAllMusicApps queries the system again.
 */
package com.brasaren.alarm.utils;

import android.content.pm.ApplicationInfo;

import com.brasaren.alarm.AlarmApplication;
import com.brasaren.utils.HdMediaAppUtils;

import java.util.List;

public class AppPersistency {
	/**
	 * Null until the first getAllMusicApps call and again after releaseAll.
	 */
	private static List<ApplicationInfo> appInformation;
	
	public static int lastClockFont = 0;
	public static int timerLastClockFont = 0;
	public static boolean lastClockFormat = false;
	public static boolean lastClockShowSecond = false;
	public static long lastActivityTime = 0;
	
	// Alarm Edit Activity Settings
	public static boolean newAlarmActionCollapsed = true;
	public static boolean newAlarmRepeatVolumeCollapsed = true;
	public static boolean newAlarmSnoozeCollapsed = true;
	public static boolean newAlarmDismissCollapsed = true;
	public static boolean newAlarmAdvancedCollapsed = true;
	
	// Settings Activity
	public static boolean alarmSettingsCollapsed = true;
	public static boolean dockSettingsCollapsed = true;
	public static boolean smartSilenceSettingsCollapsed = true;
	public static boolean emergencyDetectionSettingsCollapsed = true;
	public static boolean smartSilenceLogSettingsCollapsed = true;
	public static boolean dockVolumeSettingsCollapsed = true;
	public static boolean dateTimeCollapsed = true;
	public static boolean helpCollapsed = true;
	public static boolean systemSettingsCollapsed = true;
	
	public static boolean settingsActionCollapsed = true;
	public static boolean settingsRepeatVolumeCollapsed = true;
	public static boolean settingsSnoozeCollapsed = true;
	public static boolean settingsDismissCollapsed = true;
	public static boolean settingsAdvancedCollapsed = true;
	
	/**
	 * Index of the selected tab, starting at the first one.
	 */
	public static int currentTab = 0;
	public static boolean timerMoreSettingsExpanded = false;
	public static boolean lullabyMoreSettingsExpanded = false;
	
	public static boolean isFullScreen = false;
	public static boolean wasDockConnected = false;
	
	/**
	 * Will use persistency reference to find the list in memory, if NULL or the parameter is true
	 * then it will be re-queried from the system
	 */
	public static List<ApplicationInfo> getAllMusicApps(boolean forceRefresh){
		// The system is queried on the first call, after releaseAll, or when forceRefresh is true;
		// otherwise the same list object is returned, so a caller's changes to it affect every
		// later caller.
		if (null == appInformation || forceRefresh) {
			appInformation = HdMediaAppUtils.getAll(AlarmApplication.ctx);
		}
		
		return appInformation;
	}
	
	private static void releaseAllMusicApps(){
		appInformation = null;
	}
	
	/**
	 * Only the music app list is dropped; clock, collapse and flag fields keep their values.
	 */
	public static void releaseAll(){
		releaseAllMusicApps();
	}
	
}
