/*
 * Runs when a countdown timer has ended: it clears the timer flags, keeps the device awake and
 * plays the chosen music or melody with an optional fade-in. A clock shows the time elapsed since
 * the timer ended, refreshed every half second. Playback stops and the screen closes on the
 * dismiss button, on the dock's snooze button, when the configured dismiss time has passed, or
 * after a day. onDestroy releases the wake lock, stops playback, unregisters the dock receiver and
 * cancels the countdown.
 */
package com.brasaren.alarm.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarm.preferences.TimerPreferences;
import com.brasaren.alarm.services.AlarmDockService;
import com.brasaren.alarm.utils.AlarmAlertWakeLock;
import com.brasaren.alarm.utils.HdAlarm;
import com.brasaren.alarmdock.R;
import com.brasaren.dock.SonrDock;
import com.brasaren.dock.SonrDockReceiver;
import com.brasaren.dock.SonrDockSignal;
import com.brasaren.dock.SonrLog;
import com.brasaren.media.HdMedia;
import com.brasaren.media.IHdMedia;
import com.brasaren.utils.CountDownTimer;
import com.brasaren.utils.SonrHelpers;
import com.brasaren.utils.SonrViewUtils;
import com.brasaren.widget.HdClock;

public class TimerActivity extends Activity {

	private static final String TAG = TimerActivity.class.getSimpleName();
	private int playId;
	private HdClock hdClock;
	private CountDownTimer timer;
	private long counter;
	private int dismissTime;
	/**
	 * Both a snooze press and a snooze hold stop the sound and close the screen; other dock
	 * signals are ignored.
	 */
	private final SonrDockReceiver signalReceiver = new SonrDockReceiver() {
		@Override
		public void onReceive(int type) {
			switch (type) {
			case SonrDockSignal.BTN_SNOOZE:
			case SonrDockSignal.BTN_SNOOZE_HOLD:
				HdMedia.stop(playId);
				finish();
				break;
			}
		}
	};
	
	private boolean isLockAcquired;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The timer has ended, so it is marked neither active nor running.
		TimerPreferences.setActive(false);
		TimerPreferences.setRunning(false);
		isLockAcquired = AlarmAlertWakeLock.acquireFullWakeLock(this);
		// Minutes to milliseconds, for example 2 becomes 120000; 0 turns fading off.
		long fade = TimerPreferences.getFadeIn() * 60 * 1000;
		IHdMedia.PlayControls controls;
		if (TimerPreferences.getUseMusic()) {
			controls = new IHdMedia.PlayControls(this, TimerPreferences.getMusic(), fade == 0 ? false : true, fade, -1L);
		}
		else {
			controls = new IHdMedia.PlayControls(this, TimerPreferences.getMelody(), fade == 0 ? false : true, fade, -1L);
		}
		controls.vibrate = TimerPreferences.getVibrate();
		controls.maxVolume = TimerPreferences.getMaxVolume();
		controls.forceSpeakerOn = true;
		playId = HdMedia.play(controls);
		// When playback fails and the dock's signal app is usable but not connected, the dock
		// service is started.
		if (playId <= 0) {
			SonrLog.w(TAG, "failed to start timer playback");
			if (SonrDock.isSignalAppOk(this) && ! SonrDock.isConnected()) {
				this.startService(new Intent(this, AlarmDockService.class));
			}
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(R.drawable.gradient_bg_hover);
		setContentView(R.layout.activity_timer);
		hdClock = (HdClock) findViewById(R.id.clock);
		hdClock.setDisplayMode(HdClock.TIME);
		hdClock.setFont(DefaultSettingsPreferences.getClockFont());
		hdClock.setHasSecond(true);
		hdClock.setHasAm(false);
		// 0 turns auto dismiss off; 5 gives 300000 ms.
		dismissTime = TimerPreferences.getDismissTime() * 60 * 1000;
		SonrLog.d(TAG, "end time: " + TimerPreferences.getEndTime());
		// Counts down one day and ticks every 500 ms, so the seconds shown stay current.
		timer = new CountDownTimer(1000l * 60 * 60 * 24, 500) {
			@Override
			public void onTick(long milliseconds) {
				// Time since the timer ended; ended at 10:00:00 and now 10:01:30 gives 90000 ms,
				// shown as 0:01:30.
				counter = System.currentTimeMillis() - TimerPreferences.getEndTime();
				if (dismissTime > 0 && counter > dismissTime) {
					HdMedia.stop(playId);
					finish();
				}
				else {
					SonrHelpers.Time t = SonrHelpers.durationToTime(counter);
					hdClock.setHour(t.hour);
					hdClock.setMinute(t.minute);
					hdClock.setSecond(t.second);
				}
			}
			@Override
			public void onFinish() {
				HdMedia.stop(playId);
				finish();
			}
		}.start();
		SonrDock.registerReceiver(signalReceiver);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The flag from onCreate is passed back so the lock is released only if it was acquired.
		AlarmAlertWakeLock.releaseFullLock(isLockAcquired);
		HdMedia.stop(playId);
		SonrDock.unregisterReceiver(signalReceiver);
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// Alarms are scanned again once the timer screen closes.
		HdAlarm.scanAlarm();
	}

	public void dismiss(View v) {
		SonrLog.d(TAG, "dismiss timer");
		// A second tap in quick succession is ignored.
		if (! SonrViewUtils.isDoubleClick()) {
			SonrLog.d(TAG, "dismissed timer");
			HdMedia.stop(playId);
			finish();
		}
	}
}
