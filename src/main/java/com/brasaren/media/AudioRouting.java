/*
 * Switches audio output between the phone speaker and a wired headset, and reports whether the
 * headset route is active. setRoute passes a request code to one of two private routines. On API
 * level Donut exactly, these call AudioManager.setRouting. On every other level they mark output
 * devices connected or disconnected through the hidden android.media.AudioSystem class by
 * reflection, looking up each device constant by field name with a small fallback table. No state
 * is kept between calls.
 */
package com.brasaren.media;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.brasaren.dock.SonrLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AudioRouting {
	/**
	 * Request codes accepted by setRoute; any other value only logs a warning and changes nothing.
	 */
	public static final int TO_PHONE_SPEAKER = 50;
	public static final int TO_HEADSET = 60;
	private static final String TAG = AudioRouting.class.getSimpleName();


	public static void setRoute(Context ctx, int route) {
		switch (route) {
		case TO_PHONE_SPEAKER:
			routeToPhoneSpeaker(ctx);
			break;
		case TO_HEADSET:
			routeToHeadset(ctx);
			break;
		default:
			SonrLog.w(TAG, "unknown routing request.");
			break;
		}
	}
	private static void routeToPhoneSpeaker(Context ctx) {
		AudioManager  am = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
		// Only an exact match on Donut takes the setRouting path; both older and newer levels use
		// the reflection branch.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.DONUT) {
			am.setRouting(AudioManager.MODE_INVALID, 0, AudioManager.ROUTE_HEADSET);
		} else {
			// Both wired outputs are marked disconnected (state 0) before the speaker is marked
			// connected (state 1).
			setDeviceConnectionState(getAudioConstant("DEVICE_OUT_WIRED_HEADSET"), 0, "");
			setDeviceConnectionState(getAudioConstant("DEVICE_OUT_WIRED_HEADPHONE"), 0, "");
			setDeviceConnectionState(getAudioConstant("DEVICE_OUT_SPEAKER"), 1, "");
		}
	}
	private static void routeToHeadset(Context ctx) {
		AudioManager  am = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.DONUT) {
			// Both the route and the mask are ROUTE_HEADSET, so only the headset bit is switched
			// on.
			am.setRouting(AudioManager.MODE_INVALID, AudioManager.ROUTE_HEADSET, AudioManager.ROUTE_HEADSET);
		} else {
			setDeviceConnectionState(getAudioConstant("DEVICE_OUT_SPEAKER"), 0, "");
			setDeviceConnectionState(getAudioConstant("DEVICE_OUT_WIRED_HEADPHONE"), 1, "");
			setDeviceConnectionState(getAudioConstant("DEVICE_OUT_WIRED_HEADSET"), 1, "");
		}
	}

	public static boolean isRoutingHeadset(Context ctx) {
		boolean ret;
		AudioManager  am = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.DONUT) {
			// Reads the routing bits for normal mode; for example, flags with the ROUTE_HEADSET
			// bit set give true, and any other flags give false.
			int flags = am.getRouting(AudioManager.MODE_NORMAL);
			if ((flags & AudioManager.ROUTE_HEADSET) != 0)
				ret = true;
			else
				ret = false;
		} else {
			ret = am.isWiredHeadsetOn();
		}
		return ret;
	}

	//
	// The AudioSystem class has a matching method but it is not published
	// as part of the API. We use reflection to access it instead.
	//
	private static void setDeviceConnectionState(int intDevice, int state, String device) {
		// Any failure, whether the class or method is missing or the invoke fails, is logged and
		// swallowed, so callers cannot tell whether routing changed.
		try {
			Class<?> audioSystem = Class.forName("android.media.AudioSystem");
			Method setDeviceConnectionState = audioSystem.getMethod("setDeviceConnectionState", int.class, int.class, String.class);
			setDeviceConnectionState.invoke(audioSystem, intDevice, state, device);
		} catch (Exception e) {
			SonrLog.e(TAG, "setDeviceConnectionState failed: " + e);
		}
	}

	private static int getAudioConstant(String constantName) {
		int value = 0;
		try {
			Class<?> audioSystem = Class.forName("android.media.AudioSystem");
			// getField finds only public fields, and getInt(null) reads a static field.
			Field f = audioSystem.getField(constantName);
			value = f.getInt(null);
		} catch (Exception e) {
			// The fallback table covers four names; any other name, DEVICE_OUT_SPEAKER included,
			// keeps the value 0.
			SonrLog.pe(TAG, "unable to find system constant for: " + constantName);
			// fall back to known values
			if (constantName.contentEquals("DEVICE_IN_WIRED_HEADSET"))
				value = 0x400000;
			else if (constantName.contentEquals("DEVICE_OUT_WIRED_HEADSET"))
				value = 0x4;
			else if (constantName.contentEquals("DEVICE_OUT_WIRED_HEADPHONE"))
				value = 0x8;
			else if (constantName.contentEquals("DEVICE_OUT_EARPIECE"))
				value = 0x1;
		}
		return value;
	}
}
