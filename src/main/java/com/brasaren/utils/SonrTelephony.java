/*
 * Acts on the current phone call through three static helpers. Answering broadcasts a headset-hook
 * key release. Ending and silencing fetch an ITelephony object from TelephonyManager by
 * reflection, then call it. Each helper logs and swallows any failure, so callers get no signal
 * that it did not work.
 */
package com.brasaren.utils;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;
import com.brasaren.dock.SonrLog;

import java.lang.reflect.Method;

public class SonrTelephony {

    private static final String TAG = SonrTelephony.class.getSimpleName();
	
	public static void answerPhoneCall(Context context) {
		try {
			Intent answerInt = new Intent(Intent.ACTION_MEDIA_BUTTON);
			// Only a key-up event is sent.
			answerInt.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
			// The permission argument limits delivery to receivers that hold CALL_PRIVILEGED.
			context.sendOrderedBroadcast(answerInt,"android.permission.CALL_PRIVILEGED");
		} catch(Exception e) {
			SonrLog.e(TAG, "unable to answer call: "+e.getMessage());
		}
	}

	public static void ignorePhoneCall(Context context) {
		try {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			@SuppressWarnings("rawtypes")
			Class c = Class.forName(manager.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			ITelephony telephony = (ITelephony) m.invoke(manager);
			telephony.endCall();
		} catch(Exception e) {
			SonrLog.e(TAG, "unable to ignore call: "+e.getMessage());			
		}
	}
	
	public static void silencePhoneCall(Context context) {
		try {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			@SuppressWarnings("rawtypes")
			Class c = Class.forName(manager.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			ITelephony telephony = (ITelephony) m.invoke(manager);
			telephony.silenceRinger();
		} catch(Exception e) {
			SonrLog.e(TAG, "unable to silence call: "+e.getMessage());			
		}
	}
}
