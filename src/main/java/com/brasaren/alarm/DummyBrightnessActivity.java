/*
 * Short-lived activity that applies the window brightness from the "brightness" extra, 0.1 by
 * default, and finishes 250 ms later; a new intent arriving in that time applies its value and
 * restarts the delay.
 */
package com.brasaren.alarm;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.brasaren.dock.SonrLog;

public class DummyBrightnessActivity extends Activity {

	private static final String TAG = DummyBrightnessActivity.class.getSimpleName();
	
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();
		adjustBrightness(getIntent());
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		adjustBrightness(intent);
	}
	
	private void adjustBrightness(Intent intent) {
		try {
			// Removing the pending finish first leaves only the latest intent's 250 ms timer.
			handler.removeCallbacks(delayedRunnable);
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			float brightness = intent.getFloatExtra("brightness", 0.1f);
			// Values below this threshold leave the window brightness unchanged, but the finish is
			// still scheduled.
			if (brightness < 0.003921569f) {
				// too dark, ignore
			} else {
				lp.screenBrightness = brightness;
				getWindow().setAttributes(lp);
			}
			handler.postDelayed(delayedRunnable, 250);
		} catch (Exception e) {
			SonrLog.w(TAG, "unexpected error: " + e.getMessage());
		}
	}
	
	private final Runnable delayedRunnable = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};
	
}
