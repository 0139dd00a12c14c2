/*
 * Shows a firing alarm full-screen over the lock screen, plays its sound or launches an app and
 * ramps the music stream, vibrates, and lets the user snooze or dismiss by swiping, by tapping or
 * with dock button signals, optionally gated by a tile-press puzzle, an arithmetic quiz or a
 * snooze-length picker. When another alarm arrives through onNewIntent, the current alarm id and
 * playback handle are pushed onto a saved list. After a snooze or dismiss the newest saved entry
 * is popped and shown again, and the activity finishes once the list is empty. In-progress flags,
 * the picker interval and the saved list survive recreation through the instance-state bundle,
 * while a half-second clock runnable refreshes the clock and replays sound that stopped.
 */
package com.brasaren.alarm.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brasaren.alarm.preferences.AlarmsPreferences;
import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarm.services.AlarmDockService;
import com.brasaren.alarm.utils.AlarmAlertWakeLock;
import com.brasaren.alarm.utils.AlarmSettings;
import com.brasaren.alarm.utils.DockSettings;
import com.brasaren.alarm.utils.HdAlarm;
import com.brasaren.alarmdock.R;
import com.brasaren.dock.SonrAppUtils;
import com.brasaren.dock.SonrDock;
import com.brasaren.dock.SonrDockReceiver;
import com.brasaren.dock.SonrDockSignal;
import com.brasaren.dock.SonrLog;
import com.brasaren.media.HdMedia;
import com.brasaren.media.HdRecorder;
import com.brasaren.media.IHdMedia;
import com.brasaren.utils.CountDownTimer;
import com.brasaren.utils.SonrHelpers;
import com.brasaren.utils.SonrViewUtils;
import com.brasaren.widget.HdClock;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Random;

public class AlarmActivity extends Activity {

	/**
	 * Static, so it is shared by every instance; onStart sets it and the end of onStop clears it,
	 * letting other code tell whether this screen is in the foreground.
	 */
	public static boolean active;

	private static final String TAG = AlarmActivity.class.getSimpleName();
	private Handler handler;
	private HdAlarm.Alarm alarm;
	/**
	 * Handle returned by HdMedia.play; -1 means nothing is playing here, and onNewIntent sets 0 so
	 * playAlarm skips the unpause attempt. onDestroy pauses and re-arms only when it is greater
	 * than zero.
	 */
	private int playId;
	/**
	 * Gates the replay check in clockRunnable; playAlarm clears it when the sound comes from a
	 * launched app rather than the dock.
	 */
	private boolean playing;
	private Vibrator vibrator;
	private View rootView;
	private boolean validAlarm; // false if failed to launch alarm
	private HdClock hdClock;
	/**
	 * Counts failed playback checks in clockRunnable: at 2 the dock service is restarted and the
	 * count drops to -3, so the next restart needs five more failures (-2, -1, 0, 1, 2), each of
	 * which calls playAlarm instead.
	 */
	private int retried;
	/**
	 * Incremented on every 500 ms clock tick and reset by showAlarm; playback is checked when it
	 * is a multiple of 6, i.e. about every 3 seconds.
	 */
	private int safePlayCounter;
	/**
	 * Created by launchApp for a fresh app launch with soundType 1; it records its alarm id so
	 * showAlarm can cancel it when a different alarm takes over.
	 */
	private VolumeTimer vTimer = null;

	/**
	 * When true the alarm schedule is left alone: no snooze count, cancel, snooze, dismiss or
	 * safety rescheduling, and the preview label replaces the date.
	 */
	private boolean preview;

	/**
	 * Recomputed by updateViews for the current alarm; it blocks snooze, do_snooze and leftward
	 * swipes.
	 */
	private boolean snoozeDisabled;

	/**
	 * snoozeInprogress and dismissInprogress mark that a puzzle or quiz is on screen for that
	 * action; isPuzzle and the dock receiver route input by them, and clearPuzzleMathDisplay
	 * resets both.
	 */
	private boolean snoozeInprogress;
	private boolean dismissInprogress;
	private boolean dynamicSnoozeInprogress;
	private View pmDisplay; // main gui element that shows puzzle/math/dynamic
							// snooze
	private Puzzle puzzle;
	private Math math;
	private DynamicSnooze dynamicSnooze = null;
	/**
	 * Minutes chosen in the picker; reset to alarm.snoozeInterval whenever a different alarm
	 * becomes current, and read by do_snooze_job only while the picker is active.
	 */
	private int savedSnoozeInterval;

	private View snoozeView;

	/**
	 * Written during ACTION_MOVE from the swipe direction and read on release to choose snooze
	 * over dismiss.
	 */
	private boolean swipingSnooze;

	private View dismissView;

	/**
	 * Result of taking the full wake lock in onCreate, handed back when releasing it in onDestroy.
	 */
	private boolean isLockAcquired;

	/**
	 * Counts releases that did not complete a swipe; after the third the swipe hint is shown.
	 * updateViews resets it.
	 */
	private int mTapCount;

	/**
	 * Static set of package names launched for alarms, kept across activity instances so launchApp
	 * starts a package once until the entry is removed by a snooze, a dismiss or showAlarm
	 * cancelling another alarm's timer.
	 */
	private static class LaunchRecord {
		private static HashSet<String> regs = new HashSet<String>();

		protected static boolean isLaunched(String pkgName) {
			return regs.contains(pkgName);
		}

		protected static void add(String pkgName) {
			regs.add(pkgName);
		}

		protected static void delete(String pkgName) {
			regs.remove(pkgName);
		}
	}

	/**
	 * One interrupted alarm: its id and the media handle to unpause when it is resumed.
	 */
	private class SavedAlarmInfo {
		int id;
		int playId;
	}

	/**
	 * Interrupted alarms in arrival order; the last entry is resumed first. saveAlarm updates an
	 * entry already present instead of appending a second one for the same id.
	 */
	private ArrayList<SavedAlarmInfo> save = new ArrayList<SavedAlarmInfo>();

	/**
	 * Reverses saveInstance: flags come back directly, and each listed id's playId is read from
	 * the nested bundle "Alarm"+id, defaulting to -1, while ids without a bundle are skipped. A
	 * null bundle (fresh start) leaves everything as is.
	 */
	private void restoreInstance(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return;
		}
		Bundle bdl;
		preview = savedInstanceState.getBoolean("AlarmPreview");
		snoozeInprogress = savedInstanceState
				.getBoolean("AlarmSnoozeInProgress");
		dynamicSnoozeInprogress = savedInstanceState
				.getBoolean("AlarmDynamicSnoozeInProgress");
		savedSnoozeInterval = savedInstanceState.getInt("AlarmSavedSnoozeInterval");
		dismissInprogress = savedInstanceState
				.getBoolean("AlarmDismissInProgress");
		ArrayList<Integer> ids = savedInstanceState
				.getIntegerArrayList("AlarmIds");
		if (ids != null) {
			for (Integer id : ids) {
				bdl = savedInstanceState.getBundle("Alarm" + id);
				if (bdl != null) {
					SavedAlarmInfo info = new SavedAlarmInfo();
					info.id = id;
					info.playId = bdl.getInt("playId", -1);
					save.add(info);
				}
			}
		}
	}

	/**
	 * Writes one nested bundle per saved entry plus the id list in list order, so restoreInstance
	 * rebuilds the same order; entries for ids 3 and 7 give keys "Alarm3" and "Alarm7" and
	 * AlarmIds [3, 7].
	 */
	private void saveInstance(Bundle savedInstanceState) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (SavedAlarmInfo info : save) {
			Bundle alarmBdl = new Bundle();
			alarmBdl.putInt("playId", info.playId);
			savedInstanceState.putBundle("Alarm" + info.id, alarmBdl);
			ids.add(info.id);
		}
		savedInstanceState.putIntegerArrayList("AlarmIds", ids);
		savedInstanceState.putBoolean("AlarmPreview", preview);
		savedInstanceState.putBoolean("AlarmSnoozeInProgress",
				snoozeInprogress);
		savedInstanceState.putBoolean("AlarmDynamicSnoozeInProgress",
				dynamicSnoozeInprogress);
		savedInstanceState.putInt("AlarmSavedSnoozeInterval", savedSnoozeInterval);
		savedInstanceState.putBoolean("AlarmDismissInProgress",
				dismissInprogress);
	}

	/**
	 * Updates the playId of an existing entry in place, otherwise appends a new entry at the end,
	 * making it the next to resume.
	 */
	private void saveAlarm(int alarmId, int playId) {
		for (SavedAlarmInfo info : save) {
			if (info.id == alarmId) {
				info.playId = playId;
				return;
			}
		}
		SavedAlarmInfo info = new SavedAlarmInfo();
		info.id = alarmId;
		info.playId = playId;
		save.add(info);
	}

	private SavedAlarmInfo getSavedInfoById(int id) {
		for (SavedAlarmInfo info : save) {
			if (info.id == id) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Returns the newest entry, or null when nothing was interrupted.
	 */
	private SavedAlarmInfo getLastSavedInfo() {
		return save.size() > 0 ? save.get(save.size() - 1) : null;
	}

	private void removeSavedInfoById(int alarmId) {
		SavedAlarmInfo info = getSavedInfoById(alarmId);
		if (info != null) {
			save.remove(info);
		}
	}

	/**
	 * Pushing the current alarm onto the saved list before writing lets onCreate's
	 * restoreLastSavedAlarm pop it back as the current alarm, with its playback handle, after
	 * recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (alarm != null) {
			saveAlarm(alarm.id, playId);
		}
		saveInstance(outState);
	}

	/**
	 * setContentView replaces every view, so updateViews must rebind the view fields and the swipe
	 * listener; an open puzzle or quiz is then redrawn from the existing Puzzle or Math object, or
	 * the picker is rebuilt.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.activity_alarm);
		updateViews();
		if (snoozeInprogress || dismissInprogress) {
			setPuzzleMathDisplay();
		} else if (dynamicSnoozeInprogress) {
			setDynamicSnoozeDisplay();
		}
	}

	/**
	 * Pops entries from the end until one whose id still resolves to an alarm, discarding entries
	 * for alarms that no longer exist. When the list runs out, alarm stays null and playId -1,
	 * which callers treat as nothing left to show; otherwise the picker interval is reset for the
	 * restored alarm.
	 */
	private void restoreLastSavedAlarm() {
		alarm = null;
		playId = -1;
		SavedAlarmInfo info = null;
		do {
			info = getLastSavedInfo();
			if (info == null) {
				return;
			}
			save.remove(info);
			alarm = HdAlarm.getAlarmById(info.id);
		} while (alarm == null);
		playId = info.playId;
		savedSnoozeInterval = alarm.snoozeInterval;
	}

	/**
	 * Tears down any puzzle, quiz or picker left over from the previous alarm before presenting
	 * the current one, then launches its app, starts or resumes the sound, vibrates and redraws.
	 */
	private void showAlarm() {
		cancelPuzzle();
		cancelMath();
		cancelDynamicSnooze();
		dynamicSnoozeInprogress = false;
		// A volume timer belonging to another alarm is cancelled, and its package is dropped from
		// LaunchRecord so that package can be launched again later.
		if (vTimer != null && vTimer.alarmId != alarm.id) {
			SonrLog.d(TAG, "show alarm, cancel previous app timer: "
					+ vTimer.pkgName);
			vTimer.cancel();
			LaunchRecord.delete(vTimer.pkgName);
			vTimer = null;
		}
		launchApp();
		safePlayCounter = 0;
		playAlarm(playId);
		vibrate();
		updateViews();
	}

	/**
	 * Handles an alarm that fires while this screen is already up. An intent without an id only
	 * triggers a scan; an id that no longer resolves leaves the current alarm playing untouched.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		preview = intent.getBooleanExtra("AlarmPreview", false);
		int alarmId = intent.getIntExtra("Alarm_ID", -1);
		if (-1 == alarmId) {
			HdAlarm.scanAlarm();
		} else {
			HdAlarm.Alarm newAlarm = HdAlarm.getAlarmById(alarmId);
			if (newAlarm != null) {
				if (alarm != null) {
					// save the alarm we are interrupting
					saveAlarm(alarm.id, playId);
				}

				// set alarm we interrupt with
				alarm = newAlarm;
				savedSnoozeInterval = alarm.snoozeInterval;
				// 0 makes playAlarm start new playback unless a handle saved for this alarm
				// earlier replaces it just below.
				playId = 0;
				// see if have saved playId for this alarm
				SavedAlarmInfo info = getSavedInfoById(alarm.id);
				if (info != null) {
					playId = info.playId;
					save.remove(info);
				}

				// Same schedule handling as onCreate: a real alarm gets snoozeAlarmCountOnly and
				// cancelAlarm, a preview neither.
				if (!preview) {
					HdAlarm.snoozeAlarmCountOnly(alarm);
					HdAlarm.cancelAlarm(alarm);
				}

				showAlarm();
			}
		}
	}

	/**
	 * A fresh launch reads the alarm id from the intent; without one it scans and finishes before
	 * any wake lock is taken. On recreation the bundle is restored and the newest saved alarm
	 * becomes current. If no alarm resolves, validAlarm stays false, so onPause, onResume and
	 * onDestroy skip their alarm work.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int alarmId = -1;
		Intent in = null;

		if (savedInstanceState == null) {
			in = getIntent();
			if (in != null) {
				preview = in.getBooleanExtra("AlarmPreview", false);
				alarmId = in.getIntExtra("Alarm_ID", -1);
				if (-1 == alarmId) {
					HdAlarm.scanAlarm();
					finish();
					return;
				}
			}
		}

		// Taken before the alarm lookup; every path after this point ends in onDestroy, which
		// releases it using this result.
		isLockAcquired = AlarmAlertWakeLock.acquireFullWakeLock(this);

		if (savedInstanceState != null) {
			restoreInstance(savedInstanceState);
			restoreLastSavedAlarm();
		} else {
			if (in == null) {
				SonrLog.w(TAG, "bogus alarm intent");
				finish();
				return;
			}
			alarm = HdAlarm.getAlarmById(alarmId);
			if (alarm != null && !preview) {
				HdAlarm.snoozeAlarmCountOnly(alarm);
			}
		}

		if (alarm == null) {
			SonrLog.w(TAG, "unable to find alarm: " + alarmId);
			finish();
		} else {
			validAlarm = true;
			playing = true;
			if (!preview) {
				HdAlarm.cancelAlarm(alarm);
			}

			// Window flags and requestWindowFeature come before setContentView, since Android
			// rejects feature requests after content has been added.
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_alarm);

			handler = new Handler();

			savedSnoozeInterval = alarm.snoozeInterval;
			showAlarm();

			// The temporary brightness is undone by clearTempBrightness in onDestroy, do_dismiss
			// and do_snooze_job.
			DockSettings.setAlarmTempBrightness(getWindow());
		}
	}

	/**
	 * Stops clock ticks and dock signals while the screen is not in front; onResume adds them
	 * back, so each pause and resume pair posts the runnable once. Failures are only logged.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (validAlarm) {
			try {
				if (handler != null) {
					handler.removeCallbacks(clockRunnable);
				}
				SonrDock.unregisterReceiver(signalReceiver);
			} catch (Exception e) {
				SonrLog.e(TAG, "unexpected error: " + e.getMessage());
			}
		}
	}

	/**
	 * On ICE_CREAM_SANDWICH and later the system bars are dimmed with low-profile mode, with the
	 * content view looked up once and cached.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onResume() {
		super.onResume();
		if (validAlarm) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (rootView == null) {
					rootView = getWindow().getDecorView().findViewById(
							android.R.id.content);
				}
				rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
			try {
				if (handler != null) {
					handler.post(clockRunnable);
				}
				SonrDock.registerReceiver(signalReceiver);
			} catch (Exception e) {
				SonrLog.e(TAG, "unexpected error: " + e.getMessage());
			}
		}
	}

	/**
	 * If the screen is destroyed while still owning playback (playId above 0), the sound is paused
	 * and a non-preview alarm is set to fire again 10 seconds later. After a normal snooze or
	 * dismiss playId is -1, so this is skipped.
	 */
	@Override
	protected void onDestroy() {
		AlarmAlertWakeLock.releaseFullLock(isLockAcquired);
		if (!validAlarm) {
			super.onDestroy();
		} else {
			if (playId > 0) {
				HdMedia.pause(playId);
				SonrLog.w(TAG,
						"alarm safety: set alarm in case activity disappear forever");
				if (alarm != null && !preview) {
					// add a fail safety in case we have no chance to reset
					// alarm again
					alarm.nextTimeMs = System.currentTimeMillis() + 10000L;
					HdAlarm.setAlarm(alarm);
				}
			}
			DockSettings.clearTempBrightness(true);
			super.onDestroy();
		}
	}

	@Override
	protected void onStart() {
		active = true;
		super.onStart();
	}

	/**
	 * When this alarm launched an app that is still recorded, leaving the screen schedules the
	 * alarm one second ahead so it comes back; nextTimeMs is restored on the in-memory alarm right
	 * after setAlarm. Any exception is ignored.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		try {
			if (alarm != null && !preview && (alarm.flags & HdAlarm.ALARM_FLAGS_LAUNCH_APP) != 0
					&& LaunchRecord.isLaunched(alarm.launchApp) == true) {
				SonrLog.d(TAG, "delay restarting alarm activity");
				long nextTimeMs = alarm.nextTimeMs;
				alarm.nextTimeMs = System.currentTimeMillis() + 1000L;
				HdAlarm.setAlarm(alarm);
				alarm.nextTimeMs = nextTimeMs;
			}
		} catch (Exception e) {
		}
		active = false;
	}

	/**
	 * The stored date mode is 1-based; updateViews raises values below 1 to 1, so the helper
	 * receives 0 or more.
	 */
	private String getDisplayDateString(int mode) {
		return SonrHelpers.getDisplayDateString(mode - 1);
	}

	/**
	 * Rebinds every view for the current alarm: clock time, date or preview label, title, button
	 * states and the swipe listener. Any exception is logged and leaves the remaining views as
	 * they were.
	 */
	private void updateViews() {

		mTapCount = 0;

		try {
			hdClock = (HdClock) findViewById(R.id.clock);
			hdClock.setDisplayMode(HdClock.CLOCK);
			hdClock.setFont(DefaultSettingsPreferences.getClockFont());

			// set hour
			Calendar rightNow = Calendar.getInstance();
			hdClock.setAm(rightNow.get(Calendar.AM_PM) == Calendar.AM);
			hdClock.setHour(rightNow.get(Calendar.HOUR_OF_DAY));
			hdClock.setMinute(rightNow.get(Calendar.MINUTE));
			hdClock.setSecond(rightNow.get(Calendar.SECOND));

			int mode = DefaultSettingsPreferences.getDisplayDate();
			if (mode <= 0) {
				mode = 1;
			}

			TextView previewText = (TextView) findViewById(R.id.preview);
			TextView dateText = (TextView) findViewById(R.id.date);
			if (!preview) {
				previewText.setVisibility(View.GONE);
				dateText.setVisibility(View.VISIBLE);
				dateText.setText(getDisplayDateString(mode));
			} else {
				previewText.setVisibility(View.VISIBLE);
				dateText.setVisibility(View.GONE);
			}

			TextView title = (TextView) findViewById(R.id.title);
			title.setSelected(true);
			title.setText(alarm.name);

			// update buttons states
			TextView snoozeTv = (TextView) findViewById(R.id.snooze);
			snoozeView = findViewById(R.id.snoozeView);
			dismissView = findViewById(R.id.dismissView);
			TextView snoozeMethod = (TextView) findViewById(R.id.snoozeMethod);
			TextView dismissMethod = (TextView) findViewById(R.id.dismissMethod);
			snoozeDisabled = false;
			// Snooze is disabled when a positive limit has been exceeded, the limit is negative,
			// or the method is -1. With snoozeTimes 3, snoozedTimes 4 disables it while 3 does
			// not; a limit of 0 leaves it enabled.
			if ((alarm.snoozedTimes > alarm.snoozeTimes && alarm.snoozeTimes > 0)
					|| alarm.snoozeTimes < 0
					|| alarm.snoozeMethod == -1) {
				snoozeTv.setEnabled(false);
				snoozeTv.setTextColor(Color
						.parseColor(getString(R.color.btn_grey_text)));
				snoozeView.setEnabled(false);
				snoozeView
						.setBackgroundResource(R.drawable.snooze_btn_bgd_disabled);
				snoozeMethod.setVisibility(View.GONE);
				snoozeDisabled = true;
			} else {
				snoozeTv.setEnabled(true);
				snoozeView.setEnabled(true);
				snoozeView.setBackgroundResource(R.drawable.snooze_btn_bgd);
				snoozeTv.setTextColor(Color
						.parseColor(getString(R.color.base_text_color)));
				if (alarm.snoozeMethod != 0) {
					snoozeMethod.setVisibility(View.VISIBLE);
					snoozeMethod.setText("("
							+ AlarmSettings
									.getSnoozeMethodText(alarm.snoozeMethod)
							+ ")");
				} else {
					snoozeMethod.setVisibility(View.GONE);
				}

			}

			if (alarm.dismissMethod != 0) {
				dismissMethod.setVisibility(View.VISIBLE);
				dismissMethod.setText("("
						+ AlarmSettings.getDismissMethodText(alarm.dismissMethod)
						+ ")");
			} else {
				dismissMethod.setVisibility(View.GONE);
			}

			pmDisplay = findViewById(R.id.snoozeDismissDisplay);

			// Swipe handler on the root: a move of d pixels gives ratio d/(width/2) capped at 0.9,
			// shifts the button on that side by its width*ratio*1.1, and keeps alpha as 1-ratio.
			// On a 1000 px root, 350 px right gives ratio 0.7 and alpha 0.3, which dismisses on
			// release; 200 px gives alpha 0.6, which springs back.
			gestureListener = new View.OnTouchListener() {

				float X = 0;
				float alpha = 1.0f;
				int deltaMargin = 0;

				int dismissVmarginL;
				int dismissVmarginR;
				LinearLayout.LayoutParams dismissLp;

				LinearLayout.LayoutParams snoozeLp;
				int snoozeVmarginL;
				int snoozeVmarginR;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					try {
						switch (event.getAction()) {
						// Records the start x and both buttons' original margins so moves are
						// applied relative to the layout and can be restored on release.
						case MotionEvent.ACTION_DOWN:
							X = event.getRawX();

							dismissLp = (LinearLayout.LayoutParams) dismissView.getLayoutParams();

							dismissVmarginL = dismissLp.leftMargin;
							dismissVmarginR = dismissLp.rightMargin;

							snoozeLp = (LinearLayout.LayoutParams) snoozeView.getLayoutParams();

							snoozeVmarginL = snoozeLp.leftMargin;
							snoozeVmarginR = snoozeLp.rightMargin;

							break;
						case MotionEvent.ACTION_MOVE:
							// A width above 2 keeps the integer half-width used as divisor at 1 or
							// more.
							if (v.getWidth() > 2) {
								alpha = (event.getRawX() - X)
										/ (v.getWidth() / 2);
								if (alpha > 0) {
									alpha = alpha > 0.9f ? 0.9f : alpha;
									deltaMargin = (int) (dismissView.getWidth()
											* alpha * 1.1F);

									alpha = 1 - alpha;

									swipingSnooze = false;
									dismissLp.leftMargin = dismissVmarginL
											+ deltaMargin;
									dismissLp.rightMargin = dismissVmarginR
											- deltaMargin;

									dismissView.setLayoutParams(dismissLp);

									snoozeLp.leftMargin = snoozeVmarginL;
									snoozeLp.rightMargin = snoozeVmarginR;
									snoozeView.setLayoutParams(snoozeLp);

								} else {
									// With snooze disabled a leftward move leaves alpha at the
									// negative raw ratio, which the release check sends to the
									// reset branch.
									if (!snoozeDisabled) {
										alpha = -alpha;
										alpha = alpha > 0.9f ? 0.9f : alpha;
										deltaMargin = (int) (snoozeView
												.getWidth() * alpha * 1.1F);

										alpha = 1 - alpha;

										swipingSnooze = true;
										snoozeLp.leftMargin = snoozeVmarginL
												- deltaMargin;
										snoozeLp.rightMargin = snoozeVmarginR
												+ deltaMargin;
										snoozeView.setLayoutParams(snoozeLp);

										dismissLp.leftMargin = dismissVmarginL;
										dismissLp.rightMargin = dismissVmarginR;
										dismissView.setLayoutParams(dismissLp);
									}
								}
							}
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							// Acts only when the drag passed 60% of the half-width (alpha below
							// 0.4); the direction of the last move picks snooze or dismiss.
							if (alpha >= 0 && alpha < 0.4) {
								if (swipingSnooze) {
									snooze(v);
								} else {
									dismiss(v);
								}
							} else {
								// reset to defaults if not dismiss or snooze

								if (!snoozeDisabled) {
									SonrViewUtils.setAlphaTransient(snoozeView,
											1f);
									snoozeLp.leftMargin = snoozeVmarginL;
									snoozeLp.rightMargin = snoozeVmarginR;
									snoozeView.setLayoutParams(snoozeLp);
								}

								SonrViewUtils.setAlphaTransient(dismissView,
										1f);
								dismissLp.leftMargin = dismissVmarginL;
								dismissLp.rightMargin = dismissVmarginR;
								dismissView.setLayoutParams(dismissLp);

								// The third release that does not complete a swipe reveals the
								// swipe hint.
								if (++mTapCount > 2) {
									findViewById(R.id.swipeNotice).setVisibility(View.VISIBLE);
								}
							}

							break;
						}
					} catch (Exception e) {

					}
					return true;
				}
			};

			findViewById(R.id.root).setOnTouchListener(gestureListener);

		} catch (Exception e) {
			SonrLog.w(TAG, "unexpected error: " + e.getMessage());
		}
	}

	private final SonrDockReceiver signalReceiver = new SonrDockReceiver() {

		@Override
		public void onReceive(int signal) {
			// During puzzle or math, BTN_SNOOZE acts as a short press and BTN_SNOOZE_HOLD as a
			// long press. While the picker shows, either signal confirms the snooze. Otherwise
			// BTN_SNOOZE snoozes and BTN_SNOOZE_HOLD dismisses.
			if ((snoozeInprogress || dismissInprogress) == false) {
				// While the picker is open either button confirms it with the chosen interval.
				if (dynamicSnoozeInprogress) {
					if (signal == SonrDockSignal.BTN_SNOOZE
							|| signal == SonrDockSignal.BTN_SNOOZE_HOLD) {
						do_snooze_job();
					}
				} else {
					if (signal == SonrDockSignal.BTN_SNOOZE) {
						snooze(null);
					}
					if (signal == SonrDockSignal.BTN_SNOOZE_HOLD) {
						dismiss(null);
					}
				}
			} else {
				// snooze enters this state only for the puzzle method and the quiz is built only
				// by dismiss, so when isPuzzle is false the active challenge is the Math quiz.
				if (signal == SonrDockSignal.BTN_SNOOZE) {
					if (isPuzzle() == true) {
						puzzle.snoozeHoldPress(false);
					} else {
						math.snoozeHoldPress(false);
					}
				} else if (signal == SonrDockSignal.BTN_SNOOZE_HOLD) {
					if (isPuzzle() == true) {
						puzzle.snoozeHoldPress(true);
					} else {
						math.snoozeHoldPress(true);
					}
				}
			}
		}
	};

	/**
	 * Launches the alarm's app once per package until its LaunchRecord entry is removed; a volume
	 * timer is created only on a fresh launch with soundType 1. Failures are logged and the alarm
	 * carries on.
	 */
	private void launchApp() {
		try {
			if ((alarm.flags & HdAlarm.ALARM_FLAGS_LAUNCH_APP) != 0) {
				if (LaunchRecord.isLaunched(alarm.launchApp) == true) {
					SonrLog.d(TAG, "already launched: " + alarm.launchApp);
				} else {
					LaunchRecord.add(alarm.launchApp);
					SonrLog.d(TAG, "launching app: " + alarm.launchApp);
					SonrAppUtils.launchApp(this, false, alarm.launchApp);
					if (alarm.soundType == 1) {
						// sound comes from the app, ramp its volume
						vTimer = new VolumeTimer();
					}
				}
			}
		} catch (Exception e) {
			SonrLog.e(TAG, "unable to launch app: " + e.getMessage());
		}
	}

	private void vibrate() {
		try {
			if (alarm.bVibrate == true) {
				vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				// With repeat index 0 the pattern loops from its start: wait 1000 ms, vibrate 100
				// ms, until vibrator.cancel in do_dismiss or do_snooze_job.
				long[] pattern = { 1000, 100 };
				vibrator.vibrate(pattern, 0);
			}
		} catch (Exception e) {
			SonrLog.w(TAG, "unable to vibrate: " + e.getMessage());
		}
	}

	/**
	 * Drives sound that comes from a launched app: the constructor saves the music stream volume,
	 * drops it to 1 for a fade-in or sets a fixed level, then starts a 250 ms tick that sends a
	 * play broadcast, retries once if nothing plays, and raises the volume one step at a time.
	 * cancel stops the app and restores the saved volume.
	 */
	private class VolumeTimer {
		private final static int TIMER_PERIOD_MS = 250;
		/**
		 * With Long.MAX_VALUE as duration the countdown in practice runs until cancel is called.
		 */
		private final static long MAXIMUM_DURATION = Long.MAX_VALUE;
		private CountDownTimer timer = null;
		private boolean restoreGlobalVolume;
		private int savedGlobalVolume;
		private AudioManager audioManager;
		private String pkgName;
		private long fadeInMs;
		private int fadeInCount;
		private long timerDuration;
		private int fadeInInterval;
		private boolean focusReady;
		private boolean started;
		private boolean tried;
		private long timerOffset;
		private int alarmId;

		private final AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
			public void onAudioFocusChange(int focusChange) {
				SonrLog.d(TAG, "audio focus changed: " + focusChange);
			}
		};

		public VolumeTimer() {
			if (alarm != null) {
				pkgName = alarm.launchApp;
				alarmId = alarm.id;
				try {
					audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					savedGlobalVolume = audioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC);

					restoreGlobalVolume = false; // assume no need restore
					// fadeInInterval is in minutes; 2 gives 120000 ms.
					fadeInMs = (long) alarm.fadeInInterval * 60L * 1000L;
					if (fadeInMs > 0L) {
						// try ramp volume

						restoreGlobalVolume = true;
						audioManager.setStreamVolume(
								AudioManager.STREAM_MUSIC, 1,
								AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
						if (alarm.maxVolume > 0) {
							// Ticks to wait between volume steps, so the stream climbs to the
							// target across the fade-in; fadeInMs is cast to int before dividing.
							// For 120000 ms and maxVolume 8: 120000/(250*8) = 60.
							fadeInInterval = (int) fadeInMs
									/ (TIMER_PERIOD_MS * alarm.maxVolume);
						} else {
							int maxVolume = audioManager
									.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
							fadeInInterval = (int) fadeInMs
									/ (TIMER_PERIOD_MS * maxVolume);
						}
					} else if (alarm.maxVolume != -1) {
						restoreGlobalVolume = true;
						audioManager
								.setStreamVolume(AudioManager.STREAM_MUSIC,
										alarm.maxVolume,
										AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
					}

					fadeInCount = 0;
					timerDuration = MAXIMUM_DURATION;
					timerOffset = 0;

					// Releases any audio focus held through afChangeListener before the app is
					// asked to play.
					abandonAudioFocus();

					timer = new CountDownTimer(timerDuration, TIMER_PERIOD_MS) {
						public void onTick(long msUntilFinished) {

							// The first tick only records how far the countdown already moved, so
							// the fade-in window is measured from here and the play broadcast goes
							// out one tick later.
							if (!focusReady) {
								focusReady = true;
								timerOffset = timerDuration - msUntilFinished;
							} else {

								if (!started) {
									SonrAppUtils.broadcastPlayToApp(
											AlarmActivity.this, pkgName);
									started = true;
								}

								// If music is still not active more than 10 s after the timer
								// started, play is broadcast once more; tried limits this to a
								// single retry.
								if (!tried
										&& audioManager.isMusicActive() == false
										&& (timerDuration - msUntilFinished) > 10000) {
									SonrLog.w(TAG,
											"music not active, retry");
									tried = true;

									SonrAppUtils.broadcastPlayToApp(
											AlarmActivity.this, pkgName);
								}

								// volume fade in
								if ((timerDuration - msUntilFinished - timerOffset) < fadeInMs
										&& fadeInCount++ >= fadeInInterval) {
									fadeInCount = 0;
									restoreGlobalVolume = true;
									audioManager.adjustStreamVolume(
											AudioManager.STREAM_MUSIC, // Stream
																		// music
											AudioManager.ADJUST_RAISE, // Raise
																		// up
											0); // Show no UI
								}
							}
						}

						public void onFinish() {
						}
					}.start();
				} catch (Exception e) {
					SonrLog.w(TAG, "unable to set up volume timer: "
							+ e.getMessage());
				}
			}
		}

		/**
		 * Stops the app's playback, takes full audio focus and blocks the calling thread for 300
		 * ms, then restores the saved music volume if anything changed it. The volume step runs
		 * even when the timer was never started.
		 */
		private void cancel() {
			if (timer != null) {
				timer.cancel();
				timer = null;
				try {
					// stop playing
					SonrAppUtils.broadcastStopToApp(AlarmActivity.this, pkgName);
					requestAudioFocus(true);
					SystemClock.sleep(300); // sleep a little
				} catch (Exception e) {
					SonrLog.w(TAG, "unable to cancel volume timer: "
							+ e.getMessage());
				}
			}
			if (restoreGlobalVolume) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						savedGlobalVolume, 0);
				restoreGlobalVolume = false;
			}
		}

		private void abandonAudioFocus() {
			audioManager.abandonAudioFocus(afChangeListener);
		}

		/**
		 * isAlarm picks AUDIOFOCUS_GAIN over AUDIOFOCUS_GAIN_TRANSIENT; a refused request is only
		 * logged.
		 */
		private void requestAudioFocus(boolean isAlarm) {
			int nChange = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;

			if (isAlarm) {
				nChange = AudioManager.AUDIOFOCUS_GAIN;
			}

			int result = audioManager.requestAudioFocus(afChangeListener,
					AudioManager.STREAM_MUSIC, nChange);

			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				SonrLog.d(TAG, "audio focus granted: " + isAlarm);
			} else {
				SonrLog.w(TAG, "audio focus rejected, play regardless.");
			}
		}
	}

	/**
	 * Resumes a paused handle first and keeps it if unpause succeeds. Otherwise it builds play
	 * controls from soundType: 3 a music item, 4 a shuffled looping playlist, 5 a shuffled looping
	 * artist, 6 a looping recorded voice file from the recorder's storage directory, and any other
	 * value except 1 a tone. clockRunnable passes the stopped handle back in, so the unpause fails
	 * and new playback starts.
	 */
	private void playAlarm(final int id) {
		if (id > 0) {
			SonrLog.d(TAG, "unpausing playback: " + id);
			if (HdMedia.unpause(id) == true) {
				playId = id;
				return;
			}
		}

		// play resources from dock
		if (alarm.soundType != 1) {
			playing = true;

			IHdMedia.PlayControls controls;
			long fadeInMs = (long) alarm.fadeInInterval * 60L * 1000L;
			if (alarm.soundType == 3) {
				controls = new IHdMedia.PlayControls(this,
						alarm.musicId,
						fadeInMs != 0L, fadeInMs,
						-1L);
			} else if (alarm.soundType == 4) {
				controls = new IHdMedia.PlayControls(this);
				controls.type = IHdMedia.PlayType.PLAYLIST;
				controls.soundId = alarm.playlistId;
				controls.random = true;
				controls.loop = true;
				controls.fadeInTimeInMs = fadeInMs;
			} else if (alarm.soundType == 5) {
				controls = new IHdMedia.PlayControls(this);
				controls.type = IHdMedia.PlayType.ARTIST;
				controls.soundId = alarm.artistId;
				controls.random = true;
				controls.loop = true;
				controls.fadeInTimeInMs = fadeInMs;
			} else if (alarm.soundType == 6) {
				controls = new IHdMedia.PlayControls(this);
				controls.type = IHdMedia.PlayType.ALARM_VOICE;
				controls.loop = true;
				controls.fadeInTimeInMs = fadeInMs;
				controls.uri = HdRecorder.getVoiceStorageDir()
						+ File.separator + alarm.voice;
			} else {
				controls = new IHdMedia.PlayControls(this,
						alarm.toneId, fadeInMs != 0L, fadeInMs,
						-1L);
			}

			// Vibration is driven by vibrate() instead, and the speaker is forced on so the sound
			// plays aloud.
			controls.vibrate = false;
			controls.maxVolume = alarm.maxVolume;
			controls.forceSpeakerOn = true;
			playId = HdMedia.play(controls);

			SonrLog.d(
					TAG,
					alarm.name + " play started as: "
							+ playId);
		} else {
			// soundType 1 leaves playId -1 and playing false, so clockRunnable never tries to
			// replay it.
			SonrLog.d(TAG, "alarm itself not playable");
			playId = -1;
			playing = false;
		}
	}

	/**
	 * Shared by the button, the swipe handler and the dock receiver; a second call within the
	 * double-click window is dropped. The swipe listener is detached first so no gesture lands
	 * during a challenge. Method 0 dismisses at once, 1 opens the puzzle and 2 the quiz; any other
	 * value changes nothing else.
	 */
	public void dismiss(View v) {
		if (SonrViewUtils.isDoubleClick()) {
			return;
		}

		try {
			findViewById(R.id.root).setOnTouchListener(null);
			findViewById(R.id.swipeNotice).setVisibility(View.GONE);
			switch (alarm.dismissMethod) {
			case 0:
				do_dismiss();
				break;
			case 1:
				dismissInprogress = true;
				solvePuzzle();
				break;
			case 2:
				dismissInprogress = true;
				solveMath();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Stops the app timer, forgets the launched app, stops vibration and media, dismisses the real
	 * alarm and drops its saved entry, then pops the next interrupted alarm. If one remains it is
	 * shown; otherwise the launched app is started again and the activity finishes.
	 */
	private void do_dismiss() {
		if (vTimer != null) {
			vTimer.cancel();
			vTimer = null;
		}

		String launchedApp = null;
		if (alarm != null) {
			LaunchRecord.delete(alarm.launchApp);
			if ((alarm.flags & HdAlarm.ALARM_FLAGS_LAUNCH_APP) != 0) {
				launchedApp = alarm.launchApp;
			}
		}

		if (vibrator != null) {
			vibrator.cancel();
		}
		if (alarm != null) {
			HdMedia.stop(playId);
			if (!preview) {
				HdAlarm.dismissAlarm(alarm);
			}
			removeSavedInfoById(alarm.id);
		}
		// see if do have last alarm to resume
		restoreLastSavedAlarm();
		if (alarm == null) {
			if (launchedApp != null) {
				SonrAppUtils.launchApp(this, false, launchedApp);
			}

			playing = false;
			playId = -1;
			// Brightness clearing gets true when the dock is disconnected or the
			// keep-screen-on-after-alarm preference is off.
			DockSettings.clearTempBrightness((SonrDock.isConnected() == false || AlarmsPreferences
					.getScreenOnAfterAlarm() == false));
			finish();

		} else {
			showAlarm();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Consumes Back so the alarm cannot be left without snoozing or dismissing.
		case KeyEvent.KEYCODE_BACK:
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Guarded like dismiss and also by snoozeDisabled. Method 0 snoozes directly and 1 opens the
	 * puzzle; no other method is handled here.
	 */
	public void snooze(View v) {
		if (SonrViewUtils.isDoubleClick()) {
			return;
		}

		if (snoozeDisabled) {
			return;
		}

		try {
			findViewById(R.id.root).setOnTouchListener(null);
			findViewById(R.id.swipeNotice).setVisibility(View.GONE);

			switch (alarm.snoozeMethod) {
			case 0:
				do_snooze();
				break;
			case 1:
				snoozeInprogress = true;
				solvePuzzle();
				break;
			}
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Takes a View so it can act as a click handler; confirms the picker through do_snooze_job.
	 */
	public void snoozeSubmit(View v) {
		do_snooze_job();
	}

	/**
	 * Picker that edits savedSnoozeInterval: tapping the interval steps to the next multiple of 5
	 * and wraps past 120, the arrow controls repeat ±1 within 1..120 while held, and the display
	 * shows the minutes plus the resulting clock time. clear detaches every listener.
	 */
	private class DynamicSnooze {
		private static final int REPEAT_TIME = 75;
		private static final int HOLD_TIME = 1000;

		private TextView minutesV;
		private TextView timeV;
		private TextView amV;
		private View dsDisplay;

		public DynamicSnooze() {
			dsDisplay = findViewById(R.id.snoozeDismissDisplay);
			dsDisplay.findViewById(R.id.snoozeInterval)
					.setOnClickListener(onClick);

			minutesV = (TextView) dsDisplay.findViewById(R.id.forMinutes);
			timeV = (TextView) dsDisplay.findViewById(R.id.tillClock);
			amV = (TextView) dsDisplay.findViewById(R.id.amPm);

			dsDisplay.findViewById(R.id.increaseSnooze)
					.setOnTouchListener(onTouchDecSnooze);
			dsDisplay.findViewById(R.id.decreaseSnooze)
					.setOnTouchListener(onTouchIncSnooze);

			updateDisplay();
		}

		public void clear() {
			dsDisplay.findViewById(R.id.increaseSnooze).setOnTouchListener(null);
			dsDisplay.findViewById(R.id.decreaseSnooze).setOnTouchListener(null);

			dsDisplay.findViewById(R.id.snoozeInterval).setOnClickListener(null);
			
			onTouchDecSnooze = null;
			onTouchIncSnooze = null;
			onClick = null;
		}

		private View.OnClickListener onClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rounds up to the next multiple of 5 and wraps: 17 becomes 22 then 20; 118
				// becomes 120; 120 becomes 125 and wraps to 5.
				savedSnoozeInterval = savedSnoozeInterval + 5;
				savedSnoozeInterval = savedSnoozeInterval / 5 * 5;
				if (savedSnoozeInterval > 120) {
					savedSnoozeInterval = 5;
				}
				updateDisplay();
			}
		};
		
		private View.OnClickListener onIncClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (savedSnoozeInterval < 120) {
					savedSnoozeInterval++;
					updateDisplay();
				}
			}
		};
		
		private View.OnClickListener onDecClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (savedSnoozeInterval > 1) {
					savedSnoozeInterval--;
					updateDisplay();
				}
			}
		};
		
		
		/**
		 * RepeatListener wraps the ±1 click handlers with the HOLD_TIME and REPEAT_TIME timings
		 * above.
		 */
		private SonrViewUtils.RepeatListener onTouchIncSnooze = new SonrViewUtils.RepeatListener(
				HOLD_TIME, REPEAT_TIME, onIncClick);
		
		private SonrViewUtils.RepeatListener onTouchDecSnooze = new SonrViewUtils.RepeatListener(
				HOLD_TIME, REPEAT_TIME, onDecClick);

		public void updateDisplay() {
			minutesV.setText(savedSnoozeInterval + "");
			Calendar cal = Calendar.getInstance();
			// End time is now plus the interval; at 23:50 with 25 minutes it shows 00:15, or 12:15
			// with AM in 12-hour mode, since hour 0 is shown as 12.
			cal.setTimeInMillis(cal.getTimeInMillis() + ((long)savedSnoozeInterval*60*1000));
			int hours = cal.get(Calendar.HOUR_OF_DAY);
			int minutes = cal.get(Calendar.MINUTE);
			boolean isAm = cal.get(Calendar.AM_PM) == Calendar.AM;
			if (DefaultSettingsPreferences.getClock24Format()) {
				amV.setVisibility(View.INVISIBLE);
				timeV.setText(String.format("%02d:%02d ", hours, minutes));
			} else {
				amV.setVisibility(View.VISIBLE);
				amV.setText(isAm ? "AM" : "PM");
				hours = hours % 12;
				if (hours == 0) {
					hours = 12;
				}
				timeV.setText(String.format("%d:%02d", hours, minutes));
			}
		}
		
	}

	/**
	 * Called from snooze and when a snooze puzzle is completed. Both challenge flags are cleared;
	 * alarms with the dynamic-snooze flag open the picker instead of snoozing at once.
	 */
	private void do_snooze() {

		if (snoozeDisabled) {
			return;
		}

		//
		// check if need extend snooze option
		//
		dismissInprogress = false;
		snoozeInprogress = false;
		if (alarm != null && (alarm.flags & HdAlarm.ALARM_FLAGS_DYNAMIC_SNOOZE) != 0) {
			dynamicSnoozeInprogress = true;
			setDynamicSnoozeDisplay();
		} else {
			do_snooze_job();
		}
	}

	/**
	 * Uses the picker's interval if it was open, else the alarm's own, then follows the do_dismiss
	 * sequence but snoozes the real alarm. Brightness is cleared unconditionally here, unlike
	 * dismissal.
	 */
	private void do_snooze_job() {
		int snoozeInterval = 0;
		if (dynamicSnoozeInprogress) {
			snoozeInterval = savedSnoozeInterval;
		} else {
			if (alarm != null) {
				snoozeInterval = alarm.snoozeInterval;
			}
		}
		dynamicSnoozeInprogress = false;
		cancelDynamicSnooze();

		if (vTimer != null) {
			vTimer.cancel();
			vTimer = null;
		}

		String launchedApp = null;
		if (alarm != null) {
			LaunchRecord.delete(alarm.launchApp);
			if ((alarm.flags & HdAlarm.ALARM_FLAGS_LAUNCH_APP) != 0) {
				launchedApp = alarm.launchApp;
			}
		}

		if (vibrator != null) {
			vibrator.cancel();
		}
		if (alarm != null) {
			HdMedia.stop(playId);
			if (!preview) {
				HdAlarm.snoozeAlarm(alarm, snoozeInterval);
			}
			removeSavedInfoById(alarm.id);
		}

		// see if do have last alarm to resume
		restoreLastSavedAlarm();

		if (alarm == null) {
			if (launchedApp != null) {
				SonrAppUtils.launchApp(this, false, launchedApp);
			}

			playing = false;
			playId = -1;
			DockSettings.clearTempBrightness(true);
			finish();
		} else {
			showAlarm();
		}
	}

	/**
	 * Puzzle applies when the active action's method is 1; any exception, such as a null alarm,
	 * yields false.
	 */
	private boolean isPuzzle() {
		try {
			if ((snoozeInprogress && alarm.snoozeMethod == 1)
					|| (dismissInprogress && alarm.dismissMethod == 1)) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Expects puzzle or math to be built for the active flag already; it hides the clock, buttons
	 * and picker and asks that object to draw.
	 */
	private void setPuzzleMathDisplay() {
		findViewById(R.id.clockView).setVisibility(View.GONE);
		findViewById(R.id.buttons).setVisibility(View.GONE);
		findViewById(R.id.dynamicSnooze).setVisibility(View.GONE);
		pmDisplay.setVisibility(View.VISIBLE);

		if (isPuzzle() == true) {
			pmDisplay.findViewById(R.id.puzzle).setVisibility(View.VISIBLE);
			pmDisplay.findViewById(R.id.math).setVisibility(View.GONE);
			puzzle.setDisplay();
		} else {
			pmDisplay.findViewById(R.id.math).setVisibility(View.VISIBLE);
			pmDisplay.findViewById(R.id.puzzle).setVisibility(View.GONE);
			math.setDisplay();
		}
	}

	/**
	 * Nulling pmDisplay makes setDynamicSnoozeDisplay and updateViews look the view up again; both
	 * challenge flags are cleared even when nothing was shown.
	 */
	private void clearPuzzleMathDisplay() {
		if (pmDisplay != null) {
			findViewById(R.id.clockView).setVisibility(View.VISIBLE);
			findViewById(R.id.buttons).setVisibility(View.VISIBLE);
			pmDisplay.setVisibility(View.GONE);
			pmDisplay = null;
		}
		dismissInprogress = false;
		snoozeInprogress = false;
	}

	/**
	 * A shuffled sequence of tiles, each to be pressed or long-pressed at random. state holds 0
	 * for waiting, 1 for done and 2 for the one active tile; finishing the last tile snoozes or
	 * dismisses according to snooze.
	 */
	private class Puzzle {

		Random random = new Random();
		boolean snooze;

		int count;
		int state[];
		int order[];
		boolean hold[];
		int current;

		public Puzzle(boolean snooze, int difficulty) {
			switch (difficulty) {
			case 0:
				count = 2; // 2x1
				break;
			case 1:
				count = 4; // 2x2
				break;
			case 2:
				count = 6; // 3x2
				break;
			case 3:
				count = 9; // 3X3
				break;
			case 4:
				count = 16; // 4X4
				break;
			}
			this.snooze = snooze;

			state = new int[count];
			order = new int[count];
			hold = new boolean[count];
			for (int ii = 0; ii < count; ++ii) {
				order[ii] = ii;
				state[ii] = 0;
				hold[ii] = random.nextBoolean();
			}
			// After shuffling, order[k] is the k-th tile to press; the first one is made active.
			SonrHelpers.shuffleIntegerArray(order);

			current = 0;
			state[order[current]] = 2;
		}

		// maps a puzzle index onto the tile ids of a 4-column grid
		private int getViewId(int index) {
			// Layout tiles are t1..t16 in rows of four. For 4 tiles indexes 0-1 map to t1-t2 and
			// 2-3 to t5-t6; for 6 tiles, 0-2 to t1-t3 and 3-5 to t5-t7; for 9 tiles, 6-8 map to
			// t9-t11. Counts 2 and 16 use index+1 directly.
			int id = index + 1;
			switch (count) {
			case 4:
				id += (index > 1 ? 2 : 0);
				break;
			case 6:
				id += (index > 2 ? 1 : 0);
				break;
			case 9:
				if (index > 5) {
					id += 2;
					break;
				}
				id += (index > 2 ? 1 : 0);
				break;
			}
			return getResources().getIdentifier("t" + id, "id", getPackageName());
		}

		/**
		 * Hides the views outside the chosen grid size (nothing for 16 tiles), then draws each
		 * tile from state and re-attaches the listener to the active one, which lets the puzzle be
		 * redrawn after a layout change.
		 */
		public void setDisplay() {
			switch (count) {
			case 2:
				findViewById(R.id.v3).setVisibility(View.GONE);
				findViewById(R.id.v4).setVisibility(View.GONE);
				findViewById(R.id.r2).setVisibility(View.GONE);
				findViewById(R.id.r3).setVisibility(View.GONE);
				findViewById(R.id.r4).setVisibility(View.GONE);
				break;
			case 4:
				findViewById(R.id.v3).setVisibility(View.GONE);
				findViewById(R.id.v4).setVisibility(View.GONE);
				findViewById(R.id.v7).setVisibility(View.GONE);
				findViewById(R.id.v8).setVisibility(View.GONE);
				findViewById(R.id.r3).setVisibility(View.GONE);
				findViewById(R.id.r4).setVisibility(View.GONE);
				break;
			case 6:
				findViewById(R.id.v4).setVisibility(View.GONE);
				findViewById(R.id.v8).setVisibility(View.GONE);
				findViewById(R.id.r3).setVisibility(View.GONE);
				findViewById(R.id.r4).setVisibility(View.GONE);
				break;
			case 9:
				findViewById(R.id.v4).setVisibility(View.GONE);
				findViewById(R.id.v8).setVisibility(View.GONE);
				findViewById(R.id.v12).setVisibility(View.GONE);
				findViewById(R.id.r4).setVisibility(View.GONE);
				break;
			}
			for (int ii = 0; ii < count; ++ii) {
				TextView v = (TextView) findViewById(getViewId(ii));
				switch (puzzle.state[ii]) {
				case 0:
					v.setEnabled(false);
					v.setText("");
					break;
				case 1:
					v.setSelected(true);
					v.setText("");
					break;
				case 2:
					if (puzzle.hold[ii]) {
						v.setOnLongClickListener(puzzleLongClickListener);
					} else {
						v.setOnClickListener(puzzleClickListener);
					}
					v.setText(getString(puzzle.hold[ii] ? R.string.hold_capital
							: R.string.press_capital));
					v.setEnabled(true);
					animationStart(v);
					break;
				}
			}
		}

		private View.OnLongClickListener puzzleLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				if (SonrViewUtils.isDoubleClick()) {
					return true;
				}
				next();
				return true;
			}
		};

		private View.OnClickListener puzzleClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (SonrViewUtils.isDoubleClick()) {
					return;
				}
				next();
			}
		};

		/**
		 * A dock press advances only when its kind matches the active tile: a short press for a
		 * press tile, a hold for a hold tile; a mismatch is ignored.
		 */
		public void snoozeHoldPress(boolean longPress) {
			int index = order[current];
			if (puzzle.hold[index] == longPress) {
				next();
			}
		}

		/**
		 * Marks the active tile done and strips its listeners; once the count is reached the
		 * action runs, otherwise the next tile in order becomes active.
		 */
		private void next() {
			int index = order[current];
			TextView v = (TextView) findViewById(getViewId(index));
			v.setSelected(true);
			v.setText("");
			v.setOnClickListener(null);
			v.setOnLongClickListener(null);
			animationStop(v);
			state[index] = 1;
			current++;
			if (current == count) {
				if (snooze) {
					do_snooze();
				} else {
					do_dismiss();
				}
			} else {
				index = order[current];
				state[index] = 2;
				v = (TextView) findViewById(getViewId(index));
				if (puzzle.hold[index]) {
					v.setOnLongClickListener(puzzleLongClickListener);
				} else {
					v.setOnClickListener(puzzleClickListener);
				}
				v.setText(getString(puzzle.hold[index] ? R.string.hold_capital
						: R.string.press_capital));
				v.setEnabled(true);
				animationStart(v);
			}
		}

		/**
		 * Fades 1 to 0 over 3 s and back, 5000 repeats, about 4 hours of blinking until
		 * animationStop clears it.
		 */
		private void animationStart(View v) {
			// fade in fade out
			AlphaAnimation anim = new AlphaAnimation(1, 0);

			anim.setDuration(3000);
			anim.setRepeatMode(Animation.REVERSE);
			anim.setRepeatCount(5000);
			v.startAnimation(anim);
		}

		private void animationStop(View v) {
			v.clearAnimation();
			v.setSelected(true);
		}
	}

	/**
	 * snoozeInprogress is set before this call, so it picks both the puzzle's action and which
	 * difficulty to use.
	 */
	private void solvePuzzle() {
		puzzle = new Puzzle(snoozeInprogress,
				snoozeInprogress ? alarm.snoozeDifficulty
						: alarm.dismissDifficulty);
		setPuzzleMathDisplay();
	}

	private void cancelPuzzle() {
		clearPuzzleMathDisplay();
	}

	/**
	 * Quiz of 2 to 5 sums or differences, each shown with a proposed answer that the user marks
	 * correct or incorrect. Every judgement must be right to dismiss; a wrong set shows an error
	 * and starts a fresh set.
	 */
	private class Math {
		private int count;
		private Problem problems[];

		boolean answers[];
		int current;
		private int level;

		private class Problem {
			public int num1;
			public int num2;
			public boolean isAddition; // true:+, false:-
			public int answer;
			public boolean correct;
			private Random random = new Random();

			public Problem(int level) {
				init(level, false, false);
			}

			public Problem(int level, boolean _correct) {
				init(level, _correct, true);
			}

			/**
			 * Operands come from fixed ranges per level; correctness is random unless final_
			 * forces it, and a wrong answer is moved by a delta of at least 1, so it never equals
			 * the true result. Level 0: 4+7 shows 11, or for example 8 when wrong.
			 */
			public void init(int level, boolean _correct, boolean final_) {
				switch (level) {
				case 0:
					num1 = random.nextInt(9) + 1;
					num2 = random.nextInt(9) + 1;
					isAddition = true;
					answer = num1 + num2;
					correct = !final_ ? random.nextBoolean() : _correct;
					if (!correct) {
						int delta = random.nextInt(5) + 1;
						answer = random.nextBoolean() ? answer + delta : answer
								- delta;
					}
					break;
				case 1:
					num1 = random.nextInt(10) + 11;
					num2 = random.nextInt(10) + 11;
					isAddition = true;
					answer = num1 + num2;
					correct = !final_ ? random.nextBoolean() : _correct;
					if (!correct) {
						int delta = random.nextInt(6) + 1;
						answer = random.nextBoolean() ? answer + delta : answer
								- delta;
					}
					break;
				case 2:
					isAddition = random.nextBoolean(); // + or -
					if (isAddition) {
						num1 = random.nextInt(20) + 31;
						num2 = random.nextInt(30) + 21;
					} else {
						// Subtraction ranges keep results positive: 69..98 minus 21..50 gives at
						// least 19.
						num1 = random.nextInt(30) + 69;
						num2 = random.nextInt(30) + 21;
					}
					answer = isAddition ? num1 + num2 : num1 - num2;
					correct = !final_ ? random.nextBoolean() : _correct;
					if (!correct) {
						int delta = random.nextInt(9) + 1;
						answer = random.nextBoolean() ? answer + delta : answer
								- delta;
					}
					break;
				case 3:
					isAddition = random.nextBoolean(); // + or -
					if (isAddition) {
						num1 = random.nextInt(50) + 101;
						num2 = random.nextInt(50) + 101;
					} else {
						num1 = random.nextInt(50) + 151;
						num2 = random.nextInt(50) + 51;
					}
					answer = isAddition ? num1 + num2 : num1 - num2;
					correct = !final_ ? random.nextBoolean() : _correct;
					if (!correct) {
						int delta = random.nextInt(20 - 1) + 1;
						answer = random.nextBoolean() ? answer + delta : answer
								- delta;
					}
					break;
				case 4:
					isAddition = random.nextBoolean(); // + or -
					if (isAddition) {
						num1 = random.nextInt(200) + 301;
						num2 = random.nextInt(200) + 301;
					} else {
						num1 = random.nextInt(200) + 801;
						num2 = random.nextInt(200) + 401;
					}
					answer = isAddition ? num1 + num2 : num1 - num2;
					correct = !final_ ? random.nextBoolean() : _correct;
					if (!correct) {
						int delta = random.nextInt(20 - 1) + 1;
						answer = random.nextBoolean() ? answer + delta : answer
								- delta;
					}
					break;
				}
			}
		}

		/**
		 * Levels 0-4 give 2, 3, 3, 4 and 5 problems.
		 */
		public Math(int level) {
			this.level = level;
			switch (level) {
			case 0:
				count = 2; // 2 problems
				break;
			case 1:
				count = 3; // 3 problems
				break;
			case 2:
				count = 3; // 3 problems
				break;
			case 3:
				count = 4; // 4 problems
				break;
			case 4:
				count = 5; // 5 problems
				break;
			}

			answers = new boolean[count];
			problems = new Problem[count];
			generateProblems();
		}

		/**
		 * Guarantees a mix: if every problem got the same correctness, the middle one is replaced
		 * with the opposite, e.g. three all-correct problems make problems[1] wrong. Judgements
		 * start true to match the radio default, and the quiz restarts at the first problem.
		 */
		private void generateProblems() {
			boolean ok = false;
			boolean last = false;
			boolean first = true;
			for (int ii = 0; ii < count; ++ii) {
				problems[ii] = new Problem(level);

				if (first) {
					first = false;
					last = problems[ii].correct;
				} else {
					if (problems[ii].correct != last) {
						ok = true;
					}
				}

				answers[ii] = true;
			}

			if (!ok) {
				// all same, flip the middle one
				problems[count / 2] = new Problem(level,
						last == true ? false : true);
			}

			current = 0;
		}

		/**
		 * Shows the current problem and resets the radio to correct, which also sets that
		 * problem's judgement back to true through the change listener.
		 */
		public void setDisplay() {
			findViewById(R.id.submit).setOnClickListener(mathClickListener);
			((RadioGroup) findViewById(R.id.check))
					.setOnCheckedChangeListener(answerChangedListener);
			((TextView) findViewById(R.id.progress)).setText(""
					+ (current + 1) + " of " + count);
			((TextView) findViewById(R.id.num1)).setText(""
					+ problems[current].num1);
			((TextView) findViewById(R.id.num2)).setText(""
					+ problems[current].num2);
			((TextView) findViewById(R.id.theMath))
					.setText(problems[current].isAddition ? "+" : "-");
			((TextView) findViewById(R.id.answer)).setText(""
					+ problems[current].answer);
			((RadioGroup) findViewById(R.id.check)).check(R.id.correct);
		}

		private RadioGroup.OnCheckedChangeListener answerChangedListener = new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup arg0, int arg1) {
				answers[current] = arg1 == R.id.correct;
			}
		};

		private View.OnClickListener mathClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (SonrViewUtils.isDoubleClick()) {
					return;
				}
				next();
			}
		};

		/**
		 * A short dock press toggles the current judgement and mirrors it on the radio; a long
		 * press submits it.
		 */
		public void snoozeHoldPress(boolean longPress) {
			if (longPress) {
				next();
			} else {
				RadioGroup rg = (RadioGroup) findViewById(R.id.check);
				answers[current] = !answers[current]; // reverse correctness
				rg.check(answers[current] ? R.id.correct : R.id.incorrect);
			}
		}

		/**
		 * After the last problem each judgement is compared with the truth; problems (right,
		 * wrong) need judgements (true, false). On failure the error fades out over 2.5 s while
		 * submit is hidden, then submit fades back in over 2.5 s, and a new set is shown at once.
		 * The quiz is built only for dismissal, so success always dismisses.
		 */
		private void next() {
			current++;
			if (current == count) {
				boolean ok = true;
				for (int ii = 0; ii < count; ++ii) {
					if (answers[ii] != problems[ii].correct) {
						ok = false;
						break;
					}
				}
				if (!ok) {
					final TextView err = (TextView) findViewById(R.id.error);
					err.setVisibility(View.VISIBLE);

					findViewById(R.id.submit).setVisibility(View.GONE);

					// fade error out, then fade submit back in
					AlphaAnimation anim = new AlphaAnimation(1, 0);

					anim.setDuration(2500);
					anim.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation arg0) {
							AlphaAnimation anim = new AlphaAnimation(0, 1);

							anim.setDuration(2500);

							findViewById(R.id.error).setVisibility(View.GONE);

							findViewById(R.id.submit).setVisibility(
									View.VISIBLE);

							findViewById(R.id.submit).startAnimation(anim);

						}
					});

					err.startAnimation(anim);

					generateProblems();
					setDisplay();
				} else {
					do_dismiss();
				}
			} else {
				setDisplay();
			}
		}
	}

	private void solveMath() {
		math = new Math(alarm.dismissDifficulty);
		setPuzzleMathDisplay();
	}

	private void cancelMath() {
		clearPuzzleMathDisplay();
	}

	private void setDynamicSnoozeDisplay() {
		findViewById(R.id.clockView).setVisibility(View.GONE);
		findViewById(R.id.buttons).setVisibility(View.GONE);
		// pmDisplay is null when a completed snooze puzzle cleared it, so it is looked up again.
		if (pmDisplay == null) {
			pmDisplay = findViewById(R.id.snoozeDismissDisplay);
		}
		pmDisplay.setVisibility(View.VISIBLE);
		pmDisplay.findViewById(R.id.puzzle).setVisibility(View.GONE);
		pmDisplay.findViewById(R.id.math).setVisibility(View.GONE);
		pmDisplay.findViewById(R.id.dynamicSnooze).setVisibility(View.VISIBLE);
		// A new picker binds its listeners and draws using the current savedSnoozeInterval.
		dynamicSnooze = new DynamicSnooze();
	}

	private void cancelDynamicSnooze() {
		if (dynamicSnooze != null) {
			dynamicSnooze.clear();
			dynamicSnooze = null;
		}
	}

	/**
	 * Reposts itself first so the 500 ms cycle keeps going even when an update below throws. It
	 * refreshes the clock and, every sixth tick while playing, replays sound that HdMedia reports
	 * as stopped.
	 */
	private final Runnable clockRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				handler.postDelayed(this, 500);

				Calendar rightNow = Calendar.getInstance();
				if (hdClock.getVisibility() != View.VISIBLE) {
					hdClock.setVisibility(View.VISIBLE);
				}
				hdClock.setAm(rightNow.get(Calendar.AM_PM) == Calendar.AM);
				hdClock.setHour(rightNow.get(Calendar.HOUR_OF_DAY));
				hdClock.setMinute(rightNow.get(Calendar.MINUTE));
				hdClock.setSecond(rightNow.get(Calendar.SECOND));

				// safely play
				if ((++safePlayCounter) % 6 == 0 && playing) {
					if (!HdMedia.isPlaying(playId)) {
						// if not playing
						SonrLog.w(TAG,
								"replay alarm, probably stopped by system.");
						retried++;
						if (retried == 2) {
							SonrLog.w(TAG,
									"restarting dock service upon alarm failure");
							startService(new Intent(AlarmActivity.this,
									AlarmDockService.class));
							retried = -3; // waiting 3 more rounds
						} else {
							playAlarm(playId);
						}
					}
				}

			} catch (Exception e) {
				// do nothing
			}

			// Kept outside the try so the picker's end time stays current on each tick.
			if (dynamicSnooze != null && dynamicSnoozeInprogress) {
				dynamicSnooze.updateDisplay();
			}
		}
	};

	/**
	 * Rebuilt by each updateViews call and attached to the root view; snooze and dismiss detach
	 * it.
	 */
	private View.OnTouchListener gestureListener;

}
