/*
 * Gives static getter and setter pairs over SonrPreferences for timer settings, with each pair
 * sharing one string key and every call using AlarmApplication.ctx. Most getters return a fixed
 * default until a value is saved. getMaxVolume works out its default from the device's music
 * stream and saves it. getMelody takes its default from DefaultSettingsPreferences.
 */
package com.brasaren.alarm.preferences;

import android.content.Context;
import android.media.AudioManager;

import com.brasaren.alarm.AlarmApplication;
import com.brasaren.dock.SonrPreferences;

public class TimerPreferences {

	public static void setLullabyMode(boolean state) {
		SonrPreferences.savePreference(AlarmApplication.ctx, "TimerLullaby", state);
	}

	public static boolean getLullabyMode() {
		// Lullaby mode defaults to true, while the other flags here default to false.
		return SonrPreferences.getPreference(AlarmApplication.ctx, "TimerLullaby",
		        true);

	}

	public static void setVibrate(boolean state) {
		// The key is spelled "Timervibrate" with a lowercase v; getVibrate must use the same
		// spelling, or saved values are lost.
		SonrPreferences.savePreference(AlarmApplication.ctx, "Timervibrate", state);
	}

	public static boolean getVibrate() {
		return SonrPreferences.getPreference(AlarmApplication.ctx, "Timervibrate",
		        false);

	}

	public static void setRunning(boolean state) {
		SonrPreferences.savePreference(AlarmApplication.ctx,
		        "TimerRunning", state);
	}

	public static boolean getRunning() {
		return SonrPreferences.getPreference(AlarmApplication.ctx, "TimerRunning",
		        false);

	}

	public static void setActive(boolean state) {
		SonrPreferences.savePreference(AlarmApplication.ctx, "TimerActive", state);
	}

	public static boolean getActive() {
		return SonrPreferences.getPreference(AlarmApplication.ctx, "TimerActive",
		        false);

	}

	public static void setDismissTime(int state) {
		SonrPreferences.savePreference(AlarmApplication.ctx,
		        "TimerDismissTime", state);
	}

	/**
	 * Dismiss time is an int with a default of 0, unlike the long millisecond values below.
	 */
	public static int getDismissTime() {
		return SonrPreferences.getPreference(AlarmApplication.ctx,
		        "TimerDismissTime", 0);
	}

	public static void setEndTime(long timeMs) {
		SonrPreferences.savePreference(AlarmApplication.ctx, "TimerEndTime",
		        timeMs);
	}

	public static long getEndTime() {
		// Returns 0L when no end time has been stored.
		return SonrPreferences.getPreference(AlarmApplication.ctx, "TimerEndTime",
		        0L);
	}

	public static void setTime(long timeMs) {
		SonrPreferences.savePreference(AlarmApplication.ctx, "TimerTime", timeMs);
	}

	public static long getTime() {
		// The default is thirty minutes (1,800,000 ms), and getLeftTime uses the same default.
		return SonrPreferences.getPreference(AlarmApplication.ctx, "TimerTime", 30 * 60000L);
	}

	public static void setLeftTime(long timeMs) {
		SonrPreferences.savePreference(AlarmApplication.ctx,
		        "TimerLeftTime", timeMs);
	}

	public static long getLeftTime() {
		return SonrPreferences.getPreference(AlarmApplication.ctx,
		        "TimerLeftTime", 30 * 60000L);

	}

	public static void setFadeIn(int period) {
		SonrPreferences.savePreference(AlarmApplication.ctx,
		        "TimerFadeInInterval", period);
	}

	public static int getFadeIn() {
		// A fade-in of 0 is the default when nothing has been saved.
		return SonrPreferences.getPreference(AlarmApplication.ctx,
		        "TimerFadeInInterval", 0);
	}

	public static void setMaxVolume(int volume) {
		SonrPreferences.savePreference(AlarmApplication.ctx,
		        "TimerMaxVolume", volume);
	}

	/** Falls back to two thirds of the music stream maximum when unset */
	public static int getMaxVolume() {
		// A stored value of 0 is treated as unset.
		int volume = SonrPreferences.getPreference(AlarmApplication.ctx,
		        "TimerMaxVolume", 0);
		if (volume == 0) {
			// Needs AlarmApplication.ctx to supply the audio system service.
			AudioManager audioManager = (AudioManager)
			    AlarmApplication.ctx.getSystemService(Context.AUDIO_SERVICE);
			int maxSystemVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Integer math multiplies before dividing, so a stream maximum of 15 gives 30 / 3 = 10
			// and 16 gives 32 / 3 = 10. The result is saved, so later calls skip AudioManager
			// unless the result was 0.
			volume = (2 * maxSystemVolume / 3);
			setMaxVolume(volume);
		}
		return volume;
	}

	public static void setMusic(long music) {
		SonrPreferences.savePreference(AlarmApplication.ctx, "TimerMusic", music);
	}

	public static long getMusic() {
		// Returns -1L until a music value is saved.
		return SonrPreferences.getPreference(AlarmApplication.ctx,
		        "TimerMusic", -1L);

	}

	public static void setMelody(int melody) {
		SonrPreferences.savePreference(AlarmApplication.ctx, "TimerMelody", melody);

	}

	public static int getMelody() {
		// The default melody is looked up on every call, because Java evaluates arguments before
		// the call, even when a melody is already stored.
		return SonrPreferences.getPreference(AlarmApplication.ctx,
		        "TimerMelody", DefaultSettingsPreferences.getDefaultMelody());

	}

	public static void setUseMusic(boolean state) {
		SonrPreferences
		        .savePreference(AlarmApplication.ctx, "TimerUseMusic", state);
	}

	public static boolean getUseMusic() {
		// Use-music defaults to false.
		return SonrPreferences.getPreference(AlarmApplication.ctx,
		        "TimerUseMusic", false);
	}
}
