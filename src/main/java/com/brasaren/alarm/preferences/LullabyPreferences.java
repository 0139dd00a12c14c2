/*
 * Gives static getter and setter pairs over SonrPreferences for lullaby playback settings, with
 * each pair reading and writing the same string key. Every call goes through AlarmApplication.ctx,
 * so that context must be set before any method here runs. A getter returns its hard-coded default
 * until its setter has saved a value. The keys must match exactly between a setter and its getter,
 * or saved values are no longer read back.
 */
package com.brasaren.alarm.preferences;

import com.brasaren.alarm.AlarmApplication;
import com.brasaren.dock.SonrPreferences;
import com.brasaren.utils.SonrAlarmTone;

public class LullabyPreferences {

	/** Start playing the lullaby on showing the clock */
	public static void setStartOnClock(boolean yes) {
		SonrPreferences.savePreference(AlarmApplication.ctx,
		        "LullabyStartOnClock", yes);
	}

	public static boolean getStartOnClock() {
		return SonrPreferences.getPreference(AlarmApplication.ctx,
		        "LullabyStartOnClock", false);

	}

	/** Lullaby playlist playmode */
	public static void setPlaylistPlaymode(boolean mode) {
		SonrPreferences.savePreference(AlarmApplication.ctx,
		        "LullabyPlaylistPlaymode", mode);
	}

	public static boolean getPlaylistPlaymode() {
		// This playmode flag is the only boolean here that defaults to true.
		return SonrPreferences.getPreference(AlarmApplication.ctx,
		        "LullabyPlaylistPlaymode", true);

	}

	/**
	 * State 0 means the external app has not just finished; other values
	 * mark that it has.
	 */
	public static void setExternalAppJustFinished(int state) {
		SonrPreferences.savePreference(AlarmApplication.ctx,
		        "LullabyAppJustDone", state);

	}

	public static int getExternalAppJustFinished() {
		// Reads 0 until a state has been saved.
		return SonrPreferences.getPreference(AlarmApplication.ctx,
		        "LullabyAppJustDone", 0);
	}

	public static void setEndTime(long timeMs) {
		SonrPreferences.savePreference(AlarmApplication.ctx,
		        "LullabyEndTime", timeMs);
	}

	public static long getEndTime() {
		// Returns 0L when no end time has been stored.
		return SonrPreferences.getPreference(AlarmApplication.ctx,
		        "LullabyEndTime", 0L);
	}

	public static void setTime(long timeMs) {
		SonrPreferences.savePreference(AlarmApplication.ctx,
		        "LullabyTime", timeMs);
	}

	public static long getTime() {
		// The default 30 * 60000L is 1,800,000 ms, or thirty minutes; getLeftTime below uses the
		// same default.
		return SonrPreferences.getPreference(AlarmApplication.ctx,
		        "LullabyTime", 30 * 60000L);
	}

	public static void setLeftTime(long timeMs) {
		SonrPreferences.savePreference(AlarmApplication.ctx,
		        "LullabyLeftTime", timeMs);
	}

	public static long getLeftTime() {
		return SonrPreferences.getPreference(AlarmApplication.ctx,
		        "LullabyLeftTime", 30 * 60000L);
	}

	public static void setFadeOut(int period) {
		SonrPreferences.savePreference(AlarmApplication.ctx,
		        "LullabyFadeOutInterval", period);
	}

	public static int getFadeOut() {
		// Defaults to 5 when no fade-out value has been saved.
		return SonrPreferences.getPreference(AlarmApplication.ctx,
		        "LullabyFadeOutInterval", 5);
	}

	public static void setPlaylist(long music) {
		SonrPreferences.savePreference(AlarmApplication.ctx, "LullabyPlaylist",
		        music);
	}

	public static long getPlaylist() {
		// Returns -1L until a playlist value is saved.
		return SonrPreferences.getPreference(AlarmApplication.ctx,
		        "LullabyPlaylist", -1L);
	}

	public static void setMelody(int melody) {
		SonrPreferences.savePreference(AlarmApplication.ctx, "LullabyMelody",
		        melody);

	}

	public static int getMelody() {
		// Java evaluates arguments before the call, so a new SonrAlarmTone is built and queried on
		// every read, even when a melody is already stored.
		return SonrPreferences.getPreference(AlarmApplication.ctx,
		        "LullabyMelody", new SonrAlarmTone(AlarmApplication.ctx)
		                .getLullabyToneIndex());

	}

	public static void setSoundType(int type) {
		SonrPreferences.savePreference(AlarmApplication.ctx,
		        "LullabySoundType", type);
	}

	public static int getSoundType() {
		// Sound type defaults to 1.
		return SonrPreferences.getPreference(AlarmApplication.ctx,
		        "LullabySoundType", 1);
	}

	public static void setPlayId(int id) {
		SonrPreferences.savePreference(AlarmApplication.ctx,
		        "LullabyPlayId", id);
	}

	public static int getPlayId() {

		return SonrPreferences.getPreference(AlarmApplication.ctx,
		        "LullabyPlayId", 0);
	}

	public static void setApp(String app) {
		SonrPreferences.savePreference(AlarmApplication.ctx, "LullabyAppName", app);
	}

	public static String getApp() {
		// Returns an empty string, not null, when no app name has been saved.
		return SonrPreferences.getPreference(AlarmApplication.ctx, "LullabyAppName", "");
	}

}
