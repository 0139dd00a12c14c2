/*
 * Holds the app-wide default alarm, snooze, sound, volume, clock, dock and battery settings as
 * typed key-value entries read and written through SonrPreferences with AlarmApplication.ctx. Each
 * setting is a static getter and setter pair sharing one literal key, and the getter passes the
 * value to report while nothing is saved. A few getters derive that default at call time. The
 * emergency tone and melody come from a new SonrAlarmTone, and the sound type depends on
 * getUseMusic. Five volume getters compute a fraction of the device's stream maximum through
 * AudioManager and save it, so the first read fixes the value unless the result is 0. The class
 * holds no state of its own.
 */
package com.brasaren.alarm.preferences;

import android.content.Context;
import android.media.AudioManager;

import com.brasaren.alarm.AlarmApplication;
import com.brasaren.dock.SonrPreferences;
import com.brasaren.utils.SonrAlarmTone;

public class DefaultSettingsPreferences
{
	public static void setSmartSilenceState(boolean state)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "SmartSilenceState", state);										
	}
	
	public static boolean getSmartSilenceState()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "SmartSilenceState", false);		
	}

	/**
	 * Defaults to 3 calls until a count is saved.
	 */
	public static int getEmergencyNoOfCalls()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "EmergencyNoOfCalls", 3);		
	}
	
	public static void setEmergencyNoOfCalls(int no)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "EmergencyNoOfCalls", no);												
	}

	/**
	 * Defaults to 5 until a time is saved.
	 */
	public static int getEmergencyTime()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "EmergencyTime", 5);		
	}
	
	public static void setEmergencyTime(int minutes)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "EmergencyTime", minutes);												
	}

	public static int getEmergencyTone()
	{
		// Java evaluates the default argument before the lookup, so a SonrAlarmTone is built and
		// asked for its default on every call, even when a tone is already saved.
		SonrAlarmTone alarmTone = new SonrAlarmTone(AlarmApplication.ctx);
		return SonrPreferences.getPreference(AlarmApplication.ctx, "EmergencyTone", alarmTone.getDefaultEmergencyTone());
	}

	public static void setEmergencyTone(int tone)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "EmergencyTone", tone);
	}

	/**
	 * The four repeat keys here ("RepeatMode", "RepeatMap", "RepeatWeeklyInterval",
	 * "RepeatWeeklyTotal") lack the "Default" prefix that most keys in this class carry. Search
	 * for them by the key string, not the method name. RepeatMode reports 10 while unsaved.
	 */
	public static int getDefaultRepeatMode()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "RepeatMode", 10);		
	}
	                              
	public static void setDefaultRepeatMode(int repeat)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "RepeatMode", repeat);		
	}

	public static int getDefaultRepeatMap()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "RepeatMap", 1);		
	}

	public static void setDefaultRepeatMap(int map)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "RepeatMap", map);		
	}

	public static int getDefaultRepeatWeeklyInterval()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "RepeatWeeklyInterval", 1);		
	}

	public static void setDefaultRepeatWeeklyInterval(int interval)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "RepeatWeeklyInterval", interval);		
	}

	public static int getDefaultRepeatWeeklyTotal()
	{
		// Reports 0 while no total is saved.
		return SonrPreferences.getPreference(AlarmApplication.ctx, "RepeatWeeklyTotal", 0);		
	}

	public static void setDefaultRepeatWeeklyTotal(int total)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "RepeatWeeklyTotal", total);		
	}

	public static void setDefaultSsVibrateState(boolean state)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultSsVibrate", state);								
	}
	
	public static boolean getDefaultSsVibrateState()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultSsVibrate", false);		
	}

	public static void setDefaultSsFollowVolume(boolean state)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultSsFollowVolume", state);								
	}
	
	public static boolean getDefaultSsFollowVolume()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultSsFollowVolume", false);		
	}

	/**
	 * The -1L literal selects the long overload, matching setDefaultMusic. -1 is returned while
	 * nothing is saved, and the artist and playlist getters below follow the same pattern.
	 */
	public static long getDefaultMusic()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultMusic", -1L);		
	}
	
	public static void setDefaultMusic(long music)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultMusic", music);								
	}

	/**
	 * Passes null as the default, so when no voice is saved the caller can receive null.
	 */
	public static String getDefaultVoice()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultVoice", null);		
	}

	public static void setDefaultVoice(String voice)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultVoice", voice);								
	}
	
	public static long getDefaultArtist()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultArtist", -1L);		
	}
	
	public static void setDefaultArtist(long artist)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultArtist", artist);								
	}
	
	public static long getDefaultPlaylist()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultPlaylist", -1L);		
	}
	
	public static void setDefaultPlaylist(long list)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultPlaylist", list);								
	}
	
	public static void setDefaultMelody(int melody)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultMelody", melody);								
	}
	
	public static int getDefaultMelody()
	{
		// As in getEmergencyTone, the SonrAlarmTone is built on every call because the default
		// argument is evaluated even when a melody is already saved.
		SonrAlarmTone alarmTone = new SonrAlarmTone(AlarmApplication.ctx);
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultMelody", alarmTone.getDefaultTone());		
	}
	
	public static void setSoundType(int type)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultSoundType", type);
	}
	
	public static int getSoundType()
	{
		// The default follows the music switch: with nothing saved and getUseMusic true the result
		// is 3, otherwise 2. Once setSoundType stores a value, getUseMusic no longer changes the
		// result, although it is still read on every call.
		boolean useMusic = DefaultSettingsPreferences.getUseMusic();
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultSoundType", useMusic ? 3 : 2);		
	}

	public static void setDefaultVibrateState(boolean state)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultVibrate", state);								
	}
	
	public static boolean getDefaultVibrateState()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultVibrate", false);		
	}

	public static int getDefaultFadeInInterval()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultFadeIn", 0);		
	}
	
	public static void setDefaultFadeInInterval(int period)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultFadeIn", period);								
	}

	public static void setDefaultDynamicSnooze(boolean state)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultSnoozeDynamic", state);										
	}

	public static boolean getDefaultDynamicSnooze()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultSnoozeDynamic", false);		
	}

	public static int getSnoozeRepeats()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultSnoozeRepeats", 0);		
	}
	
	public static void setSnoozeRepeats(int repeat)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultSnoozeRepeats", repeat);		
	}
	
	public static int getSnoozeInterval()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultSnoozeTime", 5);		
	}
	
	public static void setSnoozeInterval(int time)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultSnoozeTime", time);		
	}
	
	public static int getSnoozeMethod()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultSnoozeMethod", 0);		
	}
	
	public static void setSnoozeMethod(int method)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultSnoozeMethod", method);			
	}	
	
	public static int getSnoozeDifficulty()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultSnoozeDifficulty", 2);		
	}
	
	public static void setSnoozeDifficulty(int level)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultSnoozeDifficulty", level);			
	}	
	
	public static int getDismissMethod()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultDismissMethod", 0);		
	}
	
	public static void setDismissMethod(int method)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultDismissMethod", method);			
	}
		
	public static int getDismissDifficulty()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultDismissDifficulty", 2);		
	}
	
	public static void setDismissDifficulty(int level)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultDismissDifficulty", level);			
	}
	
	public static void setDefaultMaxVolume(int volume)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultMaxVolume", volume);					
	}

	public static int getDefaultMaxVolume()
	{                                      
		// A stored 0 is treated as unset, and the value is computed from the device instead.
		int volume = SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultMaxVolume", 0);
		if (volume == 0)
		{
			AudioManager audioManager = (AudioManager)AlarmApplication.ctx.getSystemService(Context.AUDIO_SERVICE);			
			// Multiplies before dividing so integer division loses less. With a stream maximum of
			// 8, 8*2/3 = 16/3 = 5, whereas 8/3*2 would give 4.
			volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*2/3;
			// Saving the result means later reads skip AudioManager. A computed 0 (stream maximum
			// below 2) is saved as 0 and so is recomputed on every read. An explicit
			// setDefaultMaxVolume(0) is replaced on the next read in the same way.
			DefaultSettingsPreferences.setDefaultMaxVolume(volume);
		}
		return volume;		
	}

	public static void setUseMusic(boolean use)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultUseMusic", use);								
	}
	
	public static boolean getUseMusic()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultUseMusic", false);		
	}

	public static void setDefaultRingtoneVolume(int volume)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultRingtoneVolume", volume);								
	}
	
	public static int getDefaultRingtoneVolume()
	{
		int volume = SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultRingtoneVolume", 0);
		if (volume == 0)
		{
			AudioManager audioManager = (AudioManager)AlarmApplication.ctx.getSystemService(Context.AUDIO_SERVICE);			
			// Three quarters of the ring stream maximum. With a maximum of 7, 7*3/4 = 21/4 = 5,
			// while dividing first would give 7/4*3 = 3.
			volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)*3/4;
			DefaultSettingsPreferences.setDefaultRingtoneVolume(volume);
		}
		return volume;
	}

	public static void setDefaultRingerMode(int mode)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultRingerMode", mode);								
	}
	
	public static int getDefaultRingerMode()
	{
		// Reports AudioManager.RINGER_MODE_NORMAL until a mode is saved.
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultRingerMode", AudioManager.RINGER_MODE_NORMAL);
	}

	public static void setDefaultNotificationsVolume(int volume)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultNotificationsVolume", volume);								
	}
	
	public static int getDefaultNotificationsVolume()
	{
		int volume = SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultNotificationsVolume", 0);
		if (volume == 0)
		{
			AudioManager audioManager = (AudioManager)AlarmApplication.ctx.getSystemService(Context.AUDIO_SERVICE);			
			// One third of the notification stream maximum. A maximum of 7 gives 2, and any
			// maximum below 3 gives 0, which is saved yet reads as unset next time.
			volume =audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)/3;
			DefaultSettingsPreferences.setDefaultNotificationsVolume(volume);
		}
		return volume;		
	}
	
	public static void setDefaultMediaVolume(int volume)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultMediaVolume", volume);								
	}
	
	public static int getDefaultMediaVolume()
	{
		int volume = SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultMediaVolume", 0);
		if (volume == 0)
		{
			AudioManager audioManager = (AudioManager)AlarmApplication.ctx.getSystemService(Context.AUDIO_SERVICE);
			// Uses the same stream and 2/3 fraction as getDefaultMaxVolume but a separate key, so
			// the two values can differ once either one is set.
			volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*2/3;
			DefaultSettingsPreferences.setDefaultMediaVolume(volume);		
		}
		return volume;		
	}

	public static void setDefaultSystemVolume(int volume)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultSystemVolume", volume);								
	}
	
	public static int getDefaultSystemVolume()
	{
		int volume = SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultSystemVolume", 0);
		if (volume == 0)
		{
			AudioManager audioManager = (AudioManager)AlarmApplication.ctx.getSystemService(Context.AUDIO_SERVICE);			
			// One quarter of the system stream maximum. A maximum of 7 gives 1, and any maximum
			// below 4 gives 0, which is recomputed on every call.
			volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM)/4;
			DefaultSettingsPreferences.setDefaultSystemVolume(volume);
		}
		return volume;		
	}
	
	public static void setClockFont(int font)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultClockFont", font);								
	}
	
	public static int getClockFont()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultClockFont", 1);		
	}

	public static void setClock24Format(boolean format)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultClock24Format", format);								
	}
	
	public static boolean getClock24Format()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultClock24Format", false);		
	}
	
	public static void setClockAnim(boolean anim)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultClockAnim", anim);								
	}
	
	public static boolean getClockAnim()
	{
		// Reports true until a value is saved. getOpenAppOnConnection, getSaveDockBrightness and
		// getBatteryMonitor also default to true, while the other boolean getters here default to
		// false.
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultClockAnim", true);		
	}
	
	public static void setClockShowSecond(boolean show)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultClockShowSecond", show);								
	}

	public static boolean getClockShowSecond()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultClockShowSecond", false);		
	}

	public static void setAutoAppUpgrade(int mode)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultAutoAppUpgrade", mode);								
	}

	public static int getAutoAppUpgrade()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultAutoAppUpgrade", 0);		
	}

	public static void setAutoAppUpgradeStep(int step)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultAutoAppUpgradeStep", step);								
	}

	public static int getAutoAppUpgradeStep()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultAutoAppUpgradeStep", 0);		
	}

	public static void setAutoAppUpgradeNextTime(long time)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultAutoAppUpgradeNextTime", time);								
	}

	public static long getAutoAppUpgradeNextTime()
	{
		// The (long) cast selects the long overload of getPreference, matching the long saved by
		// setAutoAppUpgradeNextTime. Returns 0 while nothing is saved.
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultAutoAppUpgradeNextTime", (long)0);		
	}

	public static void setOpenAppOnConnection(boolean yes)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultOpenAppOnConnection", yes);								
	}

	public static boolean getOpenAppOnConnection()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultOpenAppOnConnection", true);		
	}

	public static void setDisableEmDetectForNeverRing(boolean yes)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DisableEmDetectForNeverRing", yes);								
	}

	public static boolean getDisableEmDetectForNeverRing()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DisableEmDetectForNeverRing", false);		
	}

	public static void setSmartSilenceKeepOnTime(int time)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultSsKeepOnTime", time);								
	}
	
	public static int getSmartSilenceKeepOnTime()
	{
		// Defaults to 15 until a time is saved. The key uses the "DefaultSs" prefix shared with
		// the other smart-silence defaults.
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultSsKeepOnTime", 15);		
	}
	
	public static void setDisplayDate(int format)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultDisplayDate", format);								
	}
	
	public static int getDisplayDate()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultDisplayDate", 0);		
	}

	public static void setHolidayMode(boolean mode)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "AlarmHolidayMode", mode);						
	}
	
	public static boolean getHolidayMode()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "AlarmHolidayMode", false);		
	}
	
	public static void setSaveDockBrightness(boolean yes)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultSaveDockBrightness", yes);						
	}

	public static boolean getSaveDockBrightness()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultSaveDockBrightness", true);		
	}

	public static void setBatterySaveMode(boolean yes)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultBatterySaveMode", yes);						
	}

	public static boolean getBatterySaveMode()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultBatterySaveMode", false);		
	}
	
	public static void setBatteryMonitor(boolean yes)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultBatteryMonitor", yes);							
	}
	
	public static boolean getBatteryMonitor()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultBatteryMonitor", true);		
	}

	public static void setAskForBatterySaveMode(boolean yes)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultAskForBatterySaveMode", yes);							
	}
	
	public static boolean getAskForBatterySaveMode()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultAskForBatterySaveMode", false);		
	}

	public static void setDockBrightness(int brightness)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultDockBrightness", brightness);						
	}

	public static int getDockBrightness()
	{
		// Reports 150 until a brightness is saved.
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultDockBrightness", 150);		
	}
	
	public static void setAppOnly(boolean mode)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "AppOnlyMode", mode);						
	}

	public static boolean getAppOnly()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "AppOnlyMode", false);		
	}
	
	public static void setBackgroundAnim(boolean mode)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultBackgroundAnim", mode);						
	}

	public static boolean getBackgroundAnim()
	{
		return SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultBackgroundAnim", false);		
	}
	
	public static void setHdToneVersion(int ver)
	{
		SonrPreferences.savePreference(AlarmApplication.ctx, "HdToneVersion", ver);						
	}

	public static int getHdToneVersion()
	{
		// Reports 0 until a version is saved.
		return SonrPreferences.getPreference(AlarmApplication.ctx, "HdToneVersion", 0);		
	}
}
