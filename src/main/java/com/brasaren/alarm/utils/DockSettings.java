/*
 * Keeps snapshots of the user's ring volume, brightness and screen-off timeout in static fields so
 * that dock and alarm screens can change these settings and later put them back, and it tracks
 * battery readings while plugged in to spot a failing charge. The preserve and restore methods
 * work in pairs. Each preserve records only on its first call, guarded by a flag, and the matching
 * restore clears that flag. Brightness changes are written to system settings and also sent as a
 * local broadcast on HD_BRIGHTNESS_ACTION. All state is static and shared by every caller, and
 * every method reads AlarmApplication.ctx, so that context must already be set.
 */
package com.brasaren.alarm.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.brasaren.alarm.AlarmApplication;
import com.brasaren.alarm.activities.ChargeFailureActivity;
import com.brasaren.alarm.preferences.AlarmsPreferences;
import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarm.services.AlarmDockService;
import com.brasaren.dock.SonrDock;
import com.brasaren.dock.SonrLog;
import com.brasaren.utils.SonrHelpers;

public class DockSettings {

	private final static String TAG = DockSettings.class.getSimpleName();
	/**
	 * Lower clamp for window brightness, and the value KeepScreenOff writes to darken the window.
	 */
	private final static float BRIGHTNESS_MINIMUM = 0f;

    public final static String HD_BRIGHTNESS_ACTION =
            "com.haledevices.brightness";

	/**
	 * Fraction of the 0–255 system scale; for example, a stored brightness of 128 gives about
	 * 0.502.
	 */
	public static float currentBrightness = 0.5f;
	/**
	 * True while the savedDock* ring values hold a snapshot; userRingtonePreserved plays the same
	 * role for savedUser*.
	 */
	private static boolean dockRingtonePreserved = false;
	private static boolean userRingtonePreserved = false;
	private static int savedDockRingerMode;
	private static int savedDockRingerVolume;
	private static int savedUserRingerMode;
	private static int savedUserRingerVolume;
	private static int savedUserNotificationVolume;
	private static int savedScreenTimeOutValue;
	/**
	 * Set while a shortened screen-off timeout is in force; while it is set, KeepScreenOn also
	 * refuses the keep-on flag.
	 */
	private static boolean screenTimeOutRestoreRequired = false;
	/**
	 * -1 means no baseline reading yet; the first plugged-in battery reading replaces it.
	 */
	private static int mPreviousBatteryLevel = -1;
	private static long mPreviousChargeTime;
	/**
	 * Counts detected drops while plugged in; the fourth drop opens the charge failure screen.
	 */
	private static int mChargeDebounce;
	private static boolean mChargeDetection = true;
	
	/**
	 * Snapshot taken by the first setTempBrightness call and written back by clearTempBrightness.
	 */
	private static boolean tmpBrightnessModeSaved = false;
	private static int tmpBrightnessMode;
	private static float tmpBrightness;

	/**
	 * True between preserveUserVolumeSettings(true) and restoreUserVolumeSettings; it chooses
	 * whether the ringtone methods use the dock snapshot or the user snapshot.
	 */
	private static boolean userVolumeAvailable = false;
	private static int userVolumeNotification;
	private static int userRingerVolume;
	private static int userRingerMode;

	private static boolean userBrightnessAvailable = false;
	private static int userBrightnessMode;
	private static int userBrightness;

	/**
	 * Makes the user snapshot a normal ringer at half the maximum ring volume (a maximum of 7
	 * gives 3 by integer division) and marks it as held, so that the next preserveRingtone keeps
	 * it instead of reading the live stream.
	 */
	public static void resetRingtone(){
		final AudioManager audioManager = (AudioManager) AlarmApplication.ctx.getSystemService(Context.AUDIO_SERVICE);
		userRingtonePreserved = true;
		savedUserRingerVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)/2;
		savedUserRingerMode = AudioManager.RINGER_MODE_NORMAL;
	}
	
	/**
	 * Records the live ring volume and mode into the dock snapshot while user volumes are held, or
	 * into the user snapshot otherwise; only the first call after a restore records.
	 */
	public static void preserveRingtone(){
		if(userVolumeAvailable){
			if(!dockRingtonePreserved){
				dockRingtonePreserved = true;
				final AudioManager audioManager = (AudioManager) AlarmApplication.ctx.getSystemService(Context.AUDIO_SERVICE);
				savedDockRingerVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
				savedDockRingerMode = audioManager.getRingerMode();
			}
		} else {
			if(!userRingtonePreserved){
				userRingtonePreserved = true;
				final AudioManager audioManager = (AudioManager) AlarmApplication.ctx.getSystemService(Context.AUDIO_SERVICE);
				savedUserRingerVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
				savedUserRingerMode = audioManager.getRingerMode();
				// The saved value stays 0, so a later restore silences the ring stream again, but
				// for now the stream is raised to 1.
				if(savedUserRingerVolume == 0){
					audioManager.setStreamVolume(AudioManager.STREAM_RING, 1, 0);					
				}
				savedUserNotificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			}
		}
	}

	/**
	 * Writes back whichever snapshot matches userVolumeAvailable, then clears both flags in every
	 * case, so repeated calls do nothing until something is preserved again.
	 */
	public static void restoreRingtone(){
		if(userVolumeAvailable){
			if(dockRingtonePreserved){
				final AudioManager audioManager = (AudioManager) AlarmApplication.ctx.getSystemService(Context.AUDIO_SERVICE);
				audioManager.setStreamVolume(AudioManager.STREAM_RING, savedDockRingerVolume, 0);
				audioManager.setRingerMode(savedDockRingerMode);
			}
		} else if(userRingtonePreserved){
			final AudioManager audioManager = (AudioManager) AlarmApplication.ctx.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_RING, savedUserRingerVolume, 0);
			audioManager.setRingerMode(savedUserRingerMode);
			audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, savedUserNotificationVolume, 0);
		}
		userRingtonePreserved = false;
		dockRingtonePreserved = false;
	}

	/**
	 * With load true, saves the user's ring and notification values once and applies the stored
	 * defaults; with load false and the dock connected, stores the current volumes as the new
	 * defaults; otherwise it may hand off to smartSilencePrompt.
	 */
	public static void preserveUserVolumeSettings(boolean load) {
		final AudioManager audioManager = (AudioManager) AlarmApplication.ctx.getSystemService(Context.AUDIO_SERVICE);
		if(load){
			if(!userVolumeAvailable){
				if(!userRingtonePreserved){
					userRingerVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
					userRingerMode = audioManager.getRingerMode();
					if(userRingerVolume == 0){
						audioManager.setStreamVolume(AudioManager.STREAM_RING, 1, 0);					
					}
					userVolumeNotification = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
				} else {
					userVolumeNotification = savedUserNotificationVolume;
					userRingerVolume = savedUserRingerVolume;
					userRingerMode = savedUserRingerMode;
				}
				
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, DefaultSettingsPreferences.getDefaultMediaVolume(), 0);
				audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, DefaultSettingsPreferences.getDefaultNotificationsVolume(), 0);
				audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, DefaultSettingsPreferences.getDefaultSystemVolume(), 0);

				if(!userRingtonePreserved){
					audioManager.setStreamVolume(AudioManager.STREAM_RING, DefaultSettingsPreferences.getDefaultRingtoneVolume(), 0);
					audioManager.setRingerMode(DefaultSettingsPreferences.getDefaultRingerMode());
				} else {
					dockRingtonePreserved = true;
					savedDockRingerVolume = DefaultSettingsPreferences.getDefaultRingtoneVolume();
					SonrLog.d(TAG, "saved ringer volume to: " + savedDockRingerVolume);
					savedDockRingerMode = DefaultSettingsPreferences.getDefaultRingerMode();
				}
				userVolumeAvailable = true;
			}
		} else {
			if(SonrDock.isConnected()){
				DefaultSettingsPreferences.setDefaultMediaVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
				// Ring, notification and system defaults are recorded only when no ringtone
				// snapshot exists, because otherwise the live ring values are temporary; in that
				// case the current ring volume becomes the dock snapshot.
				if(!dockRingtonePreserved && !userRingtonePreserved){
					DefaultSettingsPreferences.setDefaultRingtoneVolume(audioManager.getStreamVolume(AudioManager.STREAM_RING));
					DefaultSettingsPreferences.setDefaultRingerMode(audioManager.getRingerMode());
					DefaultSettingsPreferences.setDefaultNotificationsVolume(audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
					DefaultSettingsPreferences.setDefaultSystemVolume(audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM));
				} else {
					dockRingtonePreserved = true;
					savedDockRingerVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
				}
			} else if (DefaultSettingsPreferences.getDefaultSsFollowVolume()){
				smartSilencePrompt();
			}
		}
	}
	
	/**
	 * Shared by smartSilencePrompt: the last ring volume seen, when it last switched on, and how
	 * many calls have come more than 3 seconds after that.
	 */
	private static int ssVolumeSave = 0;
	private static long safeVolumeTime = 0;
	private static int safeVolumeCount = 0;
	
	/**
	 * A ring volume that falls from nonzero to 0 switches it on and restarts the count. Example:
	 * the volume goes from 3 to 0 at t=0 and it switches on; calls at t=4 s and t=5 s with the
	 * volume still 0 raise the count to 1 and then 2, and the second call switches it off. Any
	 * nonzero volume switches it off at once.
	 */
	private static void smartSilencePrompt(){
		final AudioManager audioManager = (AudioManager) AlarmApplication.ctx.getSystemService(Context.AUDIO_SERVICE);
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		if(ssVolumeSave != 0 && volume == 0){
			AlarmDockService.autoSsOnOff(AlarmApplication.ctx, true);
			safeVolumeCount = 0;
			safeVolumeTime = System.currentTimeMillis();
		}
		if(System.currentTimeMillis() > safeVolumeTime + 3000){
			safeVolumeCount++;
		}
		if((volume > 0) || (safeVolumeCount >= 2)){
			AlarmDockService.autoSsOnOff(AlarmApplication.ctx, false);
		}
		ssVolumeSave = volume;
	}

	/**
	 * The ring stream is written back only when no ringtone snapshot is held, because
	 * restoreRingtone owns it in that case. Music and system streams are not written back here.
	 */
	public static void restoreUserVolumeSettings() {
		if(userVolumeAvailable){
			if(!dockRingtonePreserved && !userRingtonePreserved){
				final AudioManager audioManager = (AudioManager) AlarmApplication.ctx.getSystemService(Context.AUDIO_SERVICE);
				audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, userVolumeNotification, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_RING, userRingerVolume, 0);
				audioManager.setRingerMode(userRingerMode);
			}
			userVolumeAvailable = false;
		}
	}

	/**
	 * Reads mode and brightness once until the next restore. If Settings.System.getInt throws
	 * because a setting is missing, the error is logged and the flag stays false.
	 */
	public static void preserveUserBrightnessSettings() {
		try {
			if(!userBrightnessAvailable){
				final ContentResolver cr = AlarmApplication.ctx.getContentResolver();
				userBrightnessMode = Settings.System.getInt(cr, 
						Settings.System.SCREEN_BRIGHTNESS_MODE);
				userBrightness = Settings.System.getInt(cr, 
						Settings.System.SCREEN_BRIGHTNESS);
				currentBrightness = userBrightness / 255.0f;
				userBrightnessAvailable = true;
			}
		} catch (Exception e) {
			SonrLog.w(TAG, "unexpected error: " + e.getMessage());
		}
	}

	/**
	 * Also drops any temporary brightness snapshot, so the next setTempBrightness takes a fresh
	 * one.
	 */
	public static void restoreUserBrightnessSettings() {
		try {
			tmpBrightnessModeSaved = false;
			if(userBrightnessAvailable){
				if ((userBrightnessMode != Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) && (userBrightness == 0)) {
					// a zero manual brightness would leave the screen dark, so it is not restored
					SonrLog.w(TAG, "restore user brightness ignored");
				} else {
					final ContentResolver cr = AlarmApplication.ctx.getContentResolver();				
					Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, userBrightnessMode);
					Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, userBrightness);
					currentBrightness = userBrightness / 255.0f;
					setBrightness(currentBrightness, userBrightnessMode);
				}
				userBrightnessAvailable = false;
			}
		} catch (Exception e) {
			SonrLog.w(TAG, "unexpected error: " + e.getMessage());
		}
	}
    
    /**
     * Takes a 0–255 value; for example, 64 becomes 0.251 in manual mode.
     */
    public static void setBrightness(int userBrightness){
    	SonrLog.d(TAG, "enter: " + userBrightness);
    	setBrightness(userBrightness / 255.0f, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    /**
     * The system setting gets the truncated 0–255 value, but the broadcast value is floored at
     * 1/255. For example, 0.003 writes 0 and broadcasts about 0.0039, so receivers never get zero
     * or a negative value.
     */
    private static void setBrightness(float brightness, int mode) {
		int userBrightnessValue = (int)(255.0f * brightness);
		final ContentResolver cr = AlarmApplication.ctx.getContentResolver();
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, userBrightnessValue);
		if (brightness <= 0.00f) {
			brightness = 1.0f / 255.0f;
		} else if (userBrightnessValue == 0) {
			brightness = 1.0f / 255.0f;
		}
		Intent intent = new Intent(HD_BRIGHTNESS_ACTION);
		intent.putExtra("brightness", brightness);
		LocalBroadcastManager.getInstance(AlarmApplication.ctx).sendBroadcast(intent);
	}

    /**
     * The overlay is switched off first. The first call saves the system mode and brightness,
     * switching automatic mode to manual; later calls keep that first snapshot. The window
     * brightness is then clamped to 0–1, so 1.4 becomes 1.0 and -0.2 becomes 0.
     */
    public static void setTempBrightness(final float _brightness, final Window window){

    	AlarmDockService.overlayOnOff(AlarmApplication.ctx, false);

		try {
			if (!tmpBrightnessModeSaved) {
				final ContentResolver cr = AlarmApplication.ctx.getContentResolver();
				tmpBrightnessMode = Settings.System.getInt(cr, 
						Settings.System.SCREEN_BRIGHTNESS_MODE);
				if (tmpBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
					Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				}
				tmpBrightness = Settings.System.getInt(cr, 
						Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
				tmpBrightnessModeSaved = true;
			}
		} catch (Exception e) {
			SonrLog.w(TAG, "unable to override current brightness settings: " + e.getMessage());
		}
    	
    	// set window manager layout parameters
    	try {
    		final LayoutParams layoutParams = window.getAttributes();
    		float brightness = _brightness < BRIGHTNESS_MINIMUM ? BRIGHTNESS_MINIMUM : _brightness;
    		layoutParams.screenBrightness = brightness > 1.0f ? 1.0f : brightness;
    		window.setAttributes(layoutParams);
    	} catch (Exception e) {
    		SonrLog.w(TAG, "unexpected error: " + e.getMessage());
    	}
    	
    }

    /**
     * Level 0 leaves brightness alone. Levels 1, 3, 4 and 5 map to 1.0, 0.5, 0.25 and 0.1, and any
     * other value, 2 included, gives 0.75.
     */
    public static void setAlarmTempBrightness(Window window){
    	int brightLevel = AlarmsPreferences.getBrightnessOnAlarm();
    	if(brightLevel != 0){
    		float levelValue;
    		switch (brightLevel) {
			case 1:
				levelValue = 1.0f;
				break;
			case 3:
				levelValue = 0.5f;
				break;
			case 4:
				levelValue = 0.25f;
				break;
			case 5:
				levelValue = 0.1f;
				break;
			default:
				levelValue = 0.75f;
				break;
			}
    		SonrLog.d(TAG, "change brightness level to: " + brightLevel);
    		try {
    			setTempBrightness(levelValue, window);
    		} catch (Exception e) {
    			SonrLog.w(TAG, "unexpected error: " + e.getMessage());
    		}
    	}
    }
    
    /**
     * Raises the window's current brightness. Values under 0.6, including Android's -1 "no
     * override", become 0.6; others are multiplied by 1.3 and capped at 1, so 0.7 gives 0.91 and
     * 0.8 gives 1.0.
     */
    public static void setTempBrightness(Window window){
    	float brightness;
        try {
        	final LayoutParams layoutParams = window.getAttributes();
        	brightness = layoutParams.screenBrightness;
        	if(brightness < .6f){
        		brightness = .6f;
        	} else {
        		brightness = brightness * 1.3f;
        	}
        	if(brightness > 1f){
        		brightness = 1f;
        	}
        	setTempBrightness(brightness, window);
        } catch (Exception e) {
            SonrLog.w(TAG, "unexpected error: " + e.getMessage());
        }

    }

    /**
     * Does nothing unless setTempBrightness saved a snapshot. With restoreBrightness, the saved
     * mode and brightness are written back through setBrightness. While docked, the overlay is
     * turned back on, and it is set to 80 when brightness is not restored. Clearing the flag lets
     * the next temporary change take a new snapshot.
     */
    public static void clearTempBrightness(boolean restoreBrightness){
    	if(tmpBrightnessModeSaved){
    		if(restoreBrightness){
    			try {
    				setBrightness(tmpBrightness, tmpBrightnessMode);
    			} catch (Exception e) {
    				SonrLog.w(TAG, "unable to override current brightness settings: " + e.getMessage());
    			}
    		}
    		if(SonrDock.isConnected()){
    			AlarmDockService.overlayOnOff(AlarmApplication.ctx, true);
    			if (!restoreBrightness){
    				AlarmDockService.overlaySet(AlarmApplication.ctx, 80);
    			}
    		}
    		tmpBrightnessModeSaved = false;
    	}
    	
    }
    
    /**
     * A true argument asks HdNotification for a black LED with the longest possible duration;
     * false dismisses the LED notification.
     */
    public static void ledOff(boolean on){
    	try {
    		if(on){
    			HdNotification.notifyLed(Color.BLACK, 0, Integer.MAX_VALUE);
    		} else {
    			HdNotification.dismissLed();
    		}
    	} catch (Exception e){
    		SonrLog.w(TAG, "unexpected error: " + e.getMessage());
    	}
    }

	/**
	 * The keep-on flag is added only when the screen is unlocked, power is connected or
	 * SmartSilence.isOn is set, and no shortened timeout is pending; otherwise it is cleared.
	 */
	public static void KeepScreenOn(boolean charging, Window window){
		SonrLog.d(TAG, "keep screen on: " + screenTimeOutRestoreRequired);
    	if(!SonrHelpers.isScreenLocked(AlarmApplication.ctx) && (charging || SmartSilence.isOn) && (!screenTimeOutRestoreRequired)){
    		SonrLog.d(TAG, "keep screen on turned on");
    		window.addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
    	} else {
    		SonrLog.d(TAG, "keep screen on turned off");
    		window.clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
    	}
	}
	
	public static void KeepScreenOn(Window window){
		boolean charging = SonrHelpers.isPowerConnected(AlarmApplication.ctx);
		KeepScreenOn(charging, window);
	}

	/**
	 * With clear true, drops the keep-on flag and sets the window brightness to the minimum; with
	 * false, recomputes the flag from the current charging state.
	 */
	public static void KeepScreenOff(boolean clear, Window window){
    	if(!clear){
    		SonrLog.d(TAG, "keep screen off: set");
			KeepScreenOn(window);
    	} else {
    		SonrLog.d(TAG, "keep screen off: cleared");
    		window.clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
    		final LayoutParams layoutParams = window.getAttributes();
    		layoutParams.screenBrightness = BRIGHTNESS_MINIMUM;
    		window.setAttributes(layoutParams);
    	}
    }

	public static boolean isScreenGoingOff(){
		return screenTimeOutRestoreRequired;
	}
	
	/**
	 * Puts back the saved timeout and broadcasts -2 as the brightness extra; does nothing when no
	 * timeout was preserved.
	 */
	public static void restoreScreenTimeOutValue(){
		if(screenTimeOutRestoreRequired){
			SonrLog.d(TAG, "restored screen off timeout: " + savedScreenTimeOutValue);
			Settings.System.putInt(AlarmApplication.ctx.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, savedScreenTimeOutValue);
			screenTimeOutRestoreRequired = false;
			final Intent intent = new Intent(HD_BRIGHTNESS_ACTION);
			intent.putExtra("brightness", -2f);
			LocalBroadcastManager.getInstance(AlarmApplication.ctx).sendBroadcast(intent);
		}
	}
	
	/**
	 * Saves the timeout once, sets it to 15000 ms and broadcasts -1. The flag is set before the
	 * write, so if putInt throws, a later restore still writes the saved value. Exceptions are
	 * dropped silently.
	 */
	public static void preserveScreenTimeOutValue(){
		try {
			if(!screenTimeOutRestoreRequired){
				savedScreenTimeOutValue = Settings.System.getInt(AlarmApplication.ctx.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
				screenTimeOutRestoreRequired = true;
				SonrLog.d(TAG, "preserved screen off timeout: " + savedScreenTimeOutValue);
				Settings.System.putInt(AlarmApplication.ctx.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 15000);
				final Intent intent = new Intent(HD_BRIGHTNESS_ACTION);
				intent.putExtra("brightness", -1f);
				LocalBroadcastManager.getInstance(AlarmApplication.ctx).sendBroadcast(intent);
			}
		} catch (Exception e){
		}
	}

	/**
	 * Raises the baseline by one, so a next reading at the old level counts as a drop; for
	 * example, with a baseline of 50 it becomes 51, and a reading of 50 raises mChargeDebounce.
	 */
	public static void chargeDectectionInject(){
    	mPreviousBatteryLevel++;
	}

	/**
	 * Stays off until a fresh baseline is taken, which happens on the first plugged-in reading
	 * after an unplug.
	 */
	public static void chargeDetectionDisable(){
		mChargeDetection = false;
	}

	/**
	 * Runs only when the battery monitor preference is on. Unplugging resets the baseline and
	 * closes any failure notice, and an unknown plug state is only logged. While plugged in, the
	 * first reading sets the baseline. After that, a full or over-90% battery, or a rising charge,
	 * resets the count; a drop, or a level unchanged for more than 5 minutes, raises it.
	 */
	public static void chargeDetection(final Intent batteryStatus){
		if(DefaultSettingsPreferences.getBatteryMonitor()){
			int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			if(plugged == 0){
				SonrLog.d(TAG, "power disconnected: " + plugged);
				mPreviousBatteryLevel = -1;
				mChargeDebounce = 0;
				LocalBroadcastManager.getInstance(AlarmApplication.ctx).sendBroadcast(new Intent("com.haledevices.closeChargeFailureNotice"));
			} else if(plugged == -1) {
				SonrLog.w(TAG, "unknow plug status");
			} else {
				int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);        
				if(mPreviousBatteryLevel == -1){
					SonrLog.d(TAG, "reset battery charge detection");
					mPreviousBatteryLevel = level;
					mChargeDebounce = 0;
					mChargeDetection = true;
					mPreviousChargeTime = System.currentTimeMillis();
				} else {
					if(mChargeDetection == false){
						mChargeDebounce = 0;
						SonrLog.w(TAG, "battery discharging, but ignored");
					} else {
						int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
						boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
								status == BatteryManager.BATTERY_STATUS_FULL;
						SonrLog.w(TAG, "battery changed: " + isCharging + "/" + plugged + "@" + level + "/" + scale);
						if(status == BatteryManager.BATTERY_STATUS_FULL || (((float)level) / scale > 0.9f)){
							// battery full, reset
							SonrLog.w(TAG, "battery is full, dismiss battery drain warning");
							mChargeDebounce = 0;
							LocalBroadcastManager.getInstance(AlarmApplication.ctx).sendBroadcast(new Intent("com.haledevices.closeChargeFailureNotice"));
							mPreviousChargeTime = System.currentTimeMillis();
						} else if(isCharging && (level > mPreviousBatteryLevel)){	
							// battery charging normal
							if(level > mPreviousBatteryLevel){
								mChargeDebounce = 0;
								mPreviousChargeTime = System.currentTimeMillis();
							}
						} else {
							// Example: 51 followed by 50 counts. A level that stays at 50 counts
							// once the last stamp is more than 300000 ms old, and stamping again
							// limits a flat level to one count per 5 minutes.
							if(level < mPreviousBatteryLevel || (level == mPreviousBatteryLevel && (mPreviousChargeTime + 300000) < System.currentTimeMillis())){
								mChargeDebounce++;
								mPreviousChargeTime = System.currentTimeMillis();
							}
							SonrLog.w(TAG, "battery discharging: " + mChargeDebounce + "@" + mPreviousChargeTime);
							// Counts 1 to 3 only log; the fourth opens the screen and restarts the
							// count.
							if(mChargeDebounce > 3){
								mChargeDebounce = 0;
								Intent act = new Intent(AlarmApplication.ctx, ChargeFailureActivity.class);
								// NEW_TASK is required to start an activity from a non-activity
								// context, and SINGLE_TOP avoids stacking a second copy on top of
								// an existing one.
								act.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
								AlarmApplication.ctx.startActivity(act);
							}
						}
						mPreviousBatteryLevel = level;
					}
				}
			}
		}
	}

}
