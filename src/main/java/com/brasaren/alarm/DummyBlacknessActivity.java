/*
 * Full-screen activity shown over the lock screen that stays dark and swallows key presses, and on
 * request briefly shows the clock and a countdown to the current alarm before fading out. Intent
 * extras and dock signals choose what happens: BLACK_DUCK skips the wake lock, the DISPLAY_TIME
 * extras lead to displayTime, and CLOSE_NOW finishes. displayTime raises brightness, preserves the
 * service overlay, starts a 250 ms clock loop and schedules wakeupRunnable 6.5 s later to hide the
 * clock, restore the overlay and release the wake lock. One Handler carries every runnable;
 * lifecycle methods and dock disconnects cancel them, and a 3 s poll finishes the activity once
 * the dock is gone.
 */
package com.brasaren.alarm;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarm.services.AlarmDockService;
import com.brasaren.alarm.utils.AlarmAlertWakeLock;
import com.brasaren.alarm.utils.HdAlarm;
import com.brasaren.alarmdock.R;
import com.brasaren.dock.SonrDock;
import com.brasaren.dock.SonrDockSignal;
import com.brasaren.dock.SonrLog;
import com.brasaren.widget.HdClock;

import java.util.Calendar;
import java.util.Date;

public class DummyBlacknessActivity extends HdFragmentActivity {
	
	private static final String TAG = DummyBlacknessActivity.class.getSimpleName();

	/**
	 * Action of the local broadcast that the receiver built in onCreate listens for. The intent
	 * extra checked in onCreate and onNewIntent is the separate literal key "CLOSE_NOW".
	 */
	public static final String CLOSE_NOW = "com.haledevices.closeDummyBlack";
	
	private HdClock hdClock;
	private BroadcastReceiver hdLocalReceiver;
	private Handler mHandler;
	
	private LinearLayout nearestLayout;
	private TextView nearestHrs;
	private TextView nearestMinutes;
	private TextView nearestHrsText;
	private TextView nearestMinutesText;
	private TextView nearestAlarmName;
	private TextView smartSilence;
	
	/**
	 * Unit modes for setupNearestDisplay, which remembers the last one in nearestDisplayMode so
	 * the labels are rebuilt only when the unit or the alarm name changes.
	 */
	private static final int NDM_WEEKS = 20; 	// id for "WEEKS LEFT", "NAME"
	private static final int NDM_DAYS = 30; 	// id for "DAYS LEFT", "NAME"
	private static final int NDM_HOURS = 40; 	// id for "AA HOURS, BB MINUTES LEFT", "NAME"
	private static final int NDM_MINUTES = 50; 	// id for "MM MINUTES LEFT", "NAME"
	private static final int NDM_SECONDS = 60; 	// id for "SS SECONDS LEFT", "NAME"
	private static final int NDM_GONE = 10;
	
	/**
	 * -1 matches no mode, so the next setupNearestDisplay call always rebuilds the views;
	 * displayTime resets it to -1 for this reason.
	 */
	private int nearestDisplayMode = -1;
	private String currentName = null;
	private AlphaAnimation alphaAnim;
	private boolean autoClose = false;
	private boolean autoDim = false;
	/**
	 * True from overlayPreserve in displayTime until wakeupRunnable or onDestroy calls
	 * overlayRestore, so the restore happens once per preserve.
	 */
	private boolean preservedOverlay;
	
	/**
	 * Passed to releaseFullLock and cleared after each release; onResume and onNewIntent acquire
	 * again while it is false and blackDuck is not set.
	 */
	private boolean isLockAcquired;
	
	/**
	 * When set, onCreate acquires no wake lock and ignores the DISPLAY_TIME extras; it is kept
	 * across recreation by onSaveInstanceState.
	 */
	private boolean blackDuck = false;
	/**
	 * Static, so it is shared by every instance; onResume and onConfigurationChanged re-run
	 * displayTime while it is true.
	 */
	public static boolean displayingTime = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		displayingTime = false;
		
		// After recreation the saved displayingTime makes onResume show the time again.
		if (savedInstanceState != null) {
			blackDuck = savedInstanceState.getBoolean("blackDuck");
			displayingTime = savedInstanceState.getBoolean("displayingTime");
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			// Finishing here returns before the wake lock, layout, handler and receiver are set
			// up, which is why later methods check mHandler for null.
			if (intent.getBooleanExtra("CLOSE_NOW", false) == true) {
				finish();
				return;
			}
			
			if (intent.getBooleanExtra("BLACK_DUCK", false) == true) {
				blackDuck = true;
			}
		}

		if (!blackDuck) {
			isLockAcquired = AlarmAlertWakeLock.acquireFullWakeLock(this);
		}
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.overlay_main);
		// Must follow setContentView, because findViewById resolves against the layout just set.
		updateViews();
		
		// Created on the main thread, so every runnable runs there and shares the fields without
		// locking.
		mHandler = new Handler();
				
		// Only flags are set here; the actual displayTime call happens in onResume, once mHandler
		// exists and displayingTime is true.
		if (intent != null && !blackDuck) {
			if (intent.getBooleanExtra("DISPLAY_TIME_THEN_CLOSE", false) == true) {
				displayingTime = true;
				autoClose = true;
			} else if (intent.getBooleanExtra("DISPLAY_TIME_THEN_DIM", false) == true) {
				displayingTime = true;
				autoDim = true;
			} else if (intent.getBooleanExtra("DISPLAY_TIME", false) == true) {
				displayingTime = true;
			}
		}
		
		hdLocalReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().contentEquals(CLOSE_NOW)) {
					finish();
				}
			}
		};
		
		IntentFilter myFilter = new IntentFilter();
		myFilter.addAction(CLOSE_NOW);
		LocalBroadcastManager.getInstance(this).registerReceiver(hdLocalReceiver, myFilter);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("blackDuck", blackDuck);
		outState.putBoolean("displayingTime", displayingTime);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-inflating replaces every view, so updateViews rebinds the fields and displayTime
		// restarts the fade and clock if the time was showing.
		setContentView(R.layout.overlay_main);
		updateViews();
		if (mHandler != null && displayingTime) {
			displayTime();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mHandler != null) {
			mHandler.removeCallbacks(connectionPollingRunnable);
			mHandler.removeCallbacks(clockRunnable);
			mHandler.removeCallbacks(releaseLockRunnable);
			// The wake lock is released 1.5 s after pausing; onResume removes this callback, so a
			// quick return keeps the lock.
			mHandler.postDelayed(releaseLockRunnable, 1500);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
		if (mHandler != null) {
			mHandler.post(connectionPollingRunnable);			
			mHandler.removeCallbacks(releaseLockRunnable);
		}
		
		if (!isLockAcquired && !blackDuck) {
			isLockAcquired = AlarmAlertWakeLock.acquireFullWakeLock(this);
		}
		
		// Hides the navigation bar; whenever it reappears, the listener re-hides it after 1 s.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			View decorView = getWindow().getDecorView().findViewById(android.R.id.content);
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
						if (mHandler != null) {
							mHandler.removeCallbacks(hideSystemUiRunnable);
							mHandler.postDelayed(hideSystemUiRunnable, 1000);
						}
					}
				}
			});
			
			if (mHandler != null) {
				mHandler.postDelayed(hideSystemUiRunnable, 1000);
			}
		}

		if (mHandler != null && displayingTime) {
			displayTime();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// consume all key events
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Restores the overlay here if the activity ends before wakeupRunnable has done so.
		AlarmAlertWakeLock.releaseFullLock(isLockAcquired);
		isLockAcquired = false;
		if (preservedOverlay) {
			AlarmDockService.overlayRestore(this);
			preservedOverlay = false;
		}
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(hdLocalReceiver);
			hdLocalReceiver = null;
			// Pending runnables are removed so none run after destruction; clockRunnable and
			// connectionPollingRunnable would otherwise keep rescheduling themselves.
			if (mHandler != null) {
				mHandler.removeCallbacks(connectionPollingRunnable);
				mHandler.removeCallbacks(clockRunnable);
				mHandler.removeCallbacks(wakeupRunnable);
				mHandler.removeCallbacks(releaseLockRunnable);
				mHandler.removeCallbacks(hideSystemUiRunnable);
			}
		} catch (Exception e) {
			SonrLog.e(TAG, "unexpected error: " + e.getMessage());
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Reset for each new intent, so only an intent carrying BLACK_DUCK keeps the no-wake-lock
		// mode.
		blackDuck = false;
		
		if (intent.getBooleanExtra("BLACK_DUCK", false) == true) {
			blackDuck = true;
		} else if (intent.getBooleanExtra("CLOSE_NOW", false) == true) {
			if (mHandler != null) {
				mHandler.removeCallbacks(clockRunnable);
				mHandler.removeCallbacks(wakeupRunnable);
				mHandler.removeCallbacks(releaseLockRunnable);
				mHandler.removeCallbacks(hideSystemUiRunnable);
			}
			finish();
		}
		
		if (!isLockAcquired && !blackDuck) {
			isLockAcquired = AlarmAlertWakeLock.acquireFullWakeLock(this);
		}
		
		// Unlike onCreate, these call displayTime directly and also for a BLACK_DUCK intent;
		// autoClose and autoDim are only ever set here, not cleared by a plain DISPLAY_TIME.
		if (intent.getBooleanExtra("DISPLAY_TIME_THEN_CLOSE", false) == true) {
			displayTime();
			autoClose = true;
		} else if (intent.getBooleanExtra("DISPLAY_TIME_THEN_DIM", false) == true) {
			displayTime();
			autoDim = true;
		} else if (intent.getBooleanExtra("DISPLAY_TIME", false) == true) {
			displayTime();
		}
	}

	/**
	 * Rebinds every view field against the current layout; called after each setContentView.
	 */
	private void updateViews() {
		hdClock = (HdClock) findViewById(R.id.clock);
		hdClock.setDisplayMode(HdClock.CLOCK);
		hdClock.setFont(DefaultSettingsPreferences.getClockFont());
		
		nearestLayout = (LinearLayout) findViewById(R.id.nearestLayout);
		nearestAlarmName = (TextView) findViewById(R.id.nearestAlarmName);
		// A TextView must be selected for marquee scrolling of a long name.
		nearestAlarmName.setSelected(true);
		nearestHrs = (TextView) findViewById(R.id.alarm_in_hrs);
		nearestMinutes = (TextView) findViewById(R.id.alarm_in_minutes);
		nearestHrsText = (TextView) findViewById(R.id.alarm_hours);
		nearestMinutesText = (TextView) findViewById(R.id.alarm_minutes);
		smartSilence = (TextView) findViewById(R.id.smart_silence);
	}
	
	public void goToAlarm(View v) {
	}
	
	public void switchClockFormat(View v) {
	}
	
	/**
	 * Overlay state is preserved before setBrightness sets the overlay, so wakeupRunnable can
	 * restore it. The fade runs 6 s from full to zero opacity and, with fill-after, stays
	 * transparent; wakeupRunnable fires at 6.5 s, after the fade ends. Cancelling a running
	 * animation first makes a repeated call restart the fade from full opacity. Failures are
	 * logged and leave the activity running.
	 */
	private void displayTime() {
		try {
			displayingTime = true;
			preservedOverlay = true;
			AlarmDockService.overlayPreserve(DummyBlacknessActivity.this);
			setBrightness();
			nearestDisplayMode = -1;
			refreshClock();
			findViewById(R.id.clockView).setVisibility(View.VISIBLE);
			
			if (alphaAnim == null) {
				alphaAnim = new AlphaAnimation(1.0f, 0.0f);
				alphaAnim.setDuration(6000);
				alphaAnim.setFillAfter(true);
			}
			View root = findViewById(R.id.root);
			if (root.getAnimation() != null) {
				root.getAnimation().cancel();
			}
			root.startAnimation(alphaAnim);
			// Removing before posting keeps repeated calls from running two clock loops at once.
			mHandler.removeCallbacks(clockRunnable);
			mHandler.post(clockRunnable);
			mHandler.removeCallbacks(wakeupRunnable);
			mHandler.postDelayed(wakeupRunnable, 6500);
		} catch (Exception e) {
			SonrLog.w(TAG, "unexpected error: " + e.getMessage());
		}
	}
	
	@Override
	protected final boolean onReceiveDockSignal(int signal) {
		switch (signal) {
		case SonrDockSignal.DOCK_DISCONNECTED:
		case SonrDockSignal.DOCK_JUST_DISCONNECTED:
			if (mHandler != null) {
				mHandler.removeCallbacks(clockRunnable);
				mHandler.removeCallbacks(wakeupRunnable);
				mHandler.removeCallbacks(releaseLockRunnable);
				mHandler.removeCallbacks(hideSystemUiRunnable);
			}
			finish();
			break;
		case SonrDockSignal.BTN_SNOOZE:
		case SonrDockSignal.BTN_SNOOZE_HOLD:
			// A snooze press shows the time again, restarting the fade and the 6.5 s timer.
			displayTime();
			break;
		case SonrDockSignal.BTN_BRIGHTNESS_FAST_UP:
		case SonrDockSignal.BTN_BRIGHTNESS_UP:
			// Brightness up cancels the fade and stops clock updates; wakeupRunnable stays
			// scheduled and still hides the clock.
			try {
				View root = findViewById(R.id.root);
				SonrLog.d(TAG, "cancel animation: " + root.getAnimation());
				if (root.getAnimation() != null) {
					root.getAnimation().cancel();
				}
				mHandler.removeCallbacks(clockRunnable);
			} catch (Exception e) {
			}
			break;
		default:
			break;
		}
		
		// drop the preserved overlay brightness on these signals while the time is shown
		if ((signal == SonrDockSignal.BTN_BRIGHTNESS_FAST_UP || signal == SonrDockSignal.BTN_BRIGHTNESS_UP 
				|| signal == SonrDockSignal.BTN_BRIGHTNESS_FAST_DOWN || signal == SonrDockSignal.BTN_BRIGHTNESS_DOWN) 
				&& displayingTime) {
			SonrLog.d(TAG, "cancel preserved overlay alpha");
			AlarmDockService.overlayCancelPreserved(DummyBlacknessActivity.this);
		}
		
		return false;
	}
	
	/**
	 * Turns the screen on, keeps it on and sets window brightness to 0.1 of full; the value 255
	 * goes to the service overlay.
	 */
	private void setBrightness() {
		try {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.screenBrightness = 0.1f;
			getWindow().setAttributes(lp);
			AlarmDockService.overlaySet(DummyBlacknessActivity.this, 255);
		} catch (Exception e) {
			SonrLog.w(TAG, "unexpected error: " + e.getMessage());
		}
	}

	/**
	 * Re-applies the hide-navigation flag after the bar has been shown.
	 */
	private final Runnable hideSystemUiRunnable = new Runnable() {
		@SuppressLint("NewApi")
		@Override
		public void run() {
			try {
				View decorView = getWindow().getDecorView().findViewById(android.R.id.content);
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			} catch (Exception e) {
				SonrLog.e(TAG, "unexpected error: " + e.getMessage());
			}
		}
	};
	
	private final Runnable releaseLockRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				AlarmAlertWakeLock.releaseFullLock(isLockAcquired);
				isLockAcquired = false;
			} catch (Exception e) {
				SonrLog.e(TAG, "unexpected error: " + e.getMessage());
			}
		}
	};

	/**
	 * Reschedules itself before refreshing, so an exception in refreshClock or setNearest does not
	 * stop the 250 ms loop.
	 */
	private final Runnable clockRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				mHandler.postDelayed(clockRunnable, 250);
				refreshClock();
				setNearest();
			} catch (Exception e) {
				SonrLog.e(TAG, "unexpected error: " + e.getMessage());
			}
		}
	};
	
	/**
	 * Posted from onResume and removed in onPause; checks the dock every 3 s and finishes once it
	 * is disconnected.
	 */
	private final Runnable connectionPollingRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (SonrDock.isConnected()) {
					mHandler.postDelayed(connectionPollingRunnable, 3000);
				} else {
					finish();
				}
			} catch (Exception e) {
				SonrLog.e(TAG, "unexpected error: " + e.getMessage());
			}
		}
	};
	
	/**
	 * Three separate try blocks, so a failure hiding views does not skip the lock release and the
	 * autoClose or autoDim step. autoDim clears only keep-screen-on, so the system timeout can
	 * turn the screen off again.
	 */
	private final Runnable wakeupRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (preservedOverlay) {
					AlarmDockService.overlayRestore(DummyBlacknessActivity.this);
					preservedOverlay = false;
				}
			} catch (Exception e) {
			}
			try {
				findViewById(R.id.clockView).setVisibility(View.GONE);
				nearestLayout.setVisibility(View.GONE);
				mHandler.removeCallbacks(clockRunnable);
			} catch (Exception e) {
			}
			try {
				displayingTime = false;
				AlarmAlertWakeLock.releaseFullLock(isLockAcquired);
				isLockAcquired = false;
				if (autoClose) {
					finish();
				} else if (autoDim) {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					autoDim = false;
				}
			} catch (Exception e) {
				SonrLog.e(TAG, "unexpected error: " + e.getMessage());
			}
		}
	};
	
	/**
	 * The hour goes in as 0 to 23, with the AM flag passed separately.
	 */
	private void refreshClock() {
		final Calendar c = Calendar.getInstance();
		hdClock.setAm(c.get(Calendar.AM_PM) == Calendar.AM);
		hdClock.setHour(c.get(Calendar.HOUR_OF_DAY));
		hdClock.setMinute(c.get(Calendar.MINUTE));
		hdClock.setSecond(c.get(Calendar.SECOND));
	}

	private void setupNearestDisplay(int mode, String name) {
		// name is compared by reference, so a different String object with equal text still
		// triggers a rebuild.
		if (nearestDisplayMode != mode || name != currentName) {
			nearestDisplayMode = mode;
			currentName = name;
			switch (mode) {
			// Returns before the shared step below, so the name is not set and the layout stays
			// hidden.
			case NDM_GONE:
				nearestLayout.setVisibility(View.GONE);
				return;
			case NDM_WEEKS:
				nearestMinutes.setVisibility(View.GONE);
				nearestMinutesText.setVisibility(View.GONE);
				nearestHrsText.setText(getString(R.string.week_s));
				break;
			case NDM_DAYS:
				nearestMinutes.setVisibility(View.GONE);
				nearestMinutesText.setVisibility(View.GONE);
				nearestHrsText.setText(getString(R.string.day_s));
				break;
			case NDM_HOURS:
				// Only the hours mode shows the minutes views; every other mode hides them.
				nearestMinutes.setVisibility(View.VISIBLE);
				nearestMinutesText.setVisibility(View.VISIBLE);
				nearestHrsText.setText(getString(R.string.hours));
				nearestMinutesText.setText(getString(R.string.minutes));
				break;
			case NDM_MINUTES:
				nearestMinutes.setVisibility(View.GONE);
				nearestMinutesText.setVisibility(View.GONE);
				nearestHrsText.setText(getString(R.string.minutes));
				break;
			case NDM_SECONDS:
				nearestMinutes.setVisibility(View.GONE);
				nearestMinutesText.setVisibility(View.GONE);
				nearestHrsText.setText(getString(R.string.seconds));
				break;
			default:
				break;
			}
			nearestLayout.setVisibility(View.VISIBLE);
			nearestAlarmName.setText(name);
		}
	}

	/**
	 * Time left is measured from now to the alarm's nextTimeMs; a past time is logged and clamped
	 * to 0, which shows 0 seconds. The week and day divisors fit in int, e.g. a week is 604800000
	 * ms.
	 */
	private void setNearest() {
		final HdAlarm.Alarm a = HdAlarm.getCurrentAlarm();
		if (a == null) {
			setupNearestDisplay(NDM_GONE, "");
		} else {
			long timeLeft = 0;
			long timeMs = 0;
			timeMs = System.currentTimeMillis();
			timeLeft = a.nextTimeMs - timeMs;
			if (timeLeft < 0) {
				SonrLog.w(TAG, "ignore: "+a.name+"|" + (new Date(timeMs)) + "|" + (new Date(a.nextTimeMs)));
				timeLeft = 0;
			}
			long weeksLeft = timeLeft / (1000 * 60 * 60 * 24 * 7);
			long daysLeft = timeLeft / (1000 * 60 * 60 * 24);
			// Weeks need at least 14 days; 7 to 13 days fall through to days. Example: 18 days
			// gives weeksLeft 2 and 18 - 14 = 4 > 3, so 3 weeks are shown; 17 days shows 2.
			if (weeksLeft > 1) {
				// round up when more than 3 days remain beyond the whole weeks
				if (daysLeft - 7 * weeksLeft > 3) {
					weeksLeft++;
				}
				setupNearestDisplay(NDM_WEEKS, a.name);
				nearestHrs.setText(Long.toString(weeksLeft));
			} else if (daysLeft > 1) {
				// round up when more than 12 hours remain beyond the whole days
				if (timeLeft / (1000 * 60 * 60) - 24 * daysLeft > 12) {
					daysLeft++;
				}
				setupNearestDisplay(NDM_DAYS, a.name);
				nearestHrs.setText(Long.toString(daysLeft));
			} else {
				int hoursLeft;
				int minutesLeft;
				int secondsLeft;
				// Under 2 days the time is split into whole hours, minutes and seconds, e.g. 47 h
				// 5 min 10 s gives 47, 5 and 10.
				long restSec = timeLeft / (1000);
				hoursLeft = (int) restSec / 3600;
				restSec = restSec % 3600;
				minutesLeft = (int) restSec / 60;
				restSec = restSec % 60;
				secondsLeft = (int) restSec;
				if (hoursLeft > 0) {
					setupNearestDisplay(NDM_HOURS, a.name);
					if (minutesLeft > 0) {
						nearestHrs.setText("" + hoursLeft);
						nearestMinutes.setText("" + minutesLeft);
						nearestMinutesText.setVisibility(View.VISIBLE);
					} else {
						// With zero whole minutes only the hours value is shown and the minutes
						// label hidden, e.g. 3 h 0 min 40 s shows 3.
						if (minutesLeft - hoursLeft * 60 > 30) {
							hoursLeft++;
						}
						nearestHrs.setText("" + hoursLeft);
						nearestMinutes.setText("");
						nearestMinutesText.setVisibility(View.GONE);
					}
				} else if (minutesLeft > 0) {
					setupNearestDisplay(NDM_MINUTES, a.name);
					nearestHrs.setText("" + minutesLeft);
				} else {
					setupNearestDisplay(NDM_SECONDS, a.name);
					nearestHrs.setText("" + secondsLeft);
				}
			}
		}
	}

	/**
	 * Returns the TextView bound in updateViews, so it follows re-inflation on a configuration
	 * change.
	 */
	@Override
	protected TextView getSmartSilenceView() {
		return smartSilence;
	}
	
}
