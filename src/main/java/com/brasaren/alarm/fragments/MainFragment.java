/*
 * Drives the main clock screen: the large HdClock, an optional date line, a countdown to the
 * nearest alarm with a colour-tinted top bar, and a bottom row of buttons. A Handler runs
 * clockRunnable, and refreshClock re-posts it every 500 ms, so once posted it keeps ticking until
 * its callbacks are removed. onResume and onSelected restart the tick, onPause stops it, and
 * onDestroyView stops it before detaching listeners and dropping view references. A vertical fling
 * on the clock fades it out; when the fade ends, the next or previous font is applied and saved
 * through AppPersistency and DefaultSettingsPreferences. Clicks and long clicks open settings,
 * brightness, alarm editing, alarm skipping or the smart silence log.
 */
package com.brasaren.alarm.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasaren.alarm.HdFragment;
import com.brasaren.alarm.HdFragmentActivity;
import com.brasaren.alarm.activities.AddNewAlarmActivity;
import com.brasaren.alarm.activities.AlarmSkipActivity;
import com.brasaren.alarm.activities.SettingsActivity;
import com.brasaren.alarm.activities.SmartSilenceLogActivity;
import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarm.services.AlarmDockService;
import com.brasaren.alarm.utils.AppPersistency;
import com.brasaren.alarm.utils.HdAlarm;
import com.brasaren.alarm.utils.WarningDialog;
import com.brasaren.alarmdock.R;
import com.brasaren.dock.SonrDockSignal;
import com.brasaren.dock.SonrLog;
import com.brasaren.utils.SonrHelpers;
import com.brasaren.utils.SonrViewUtils;
import com.brasaren.widget.HdClock;
import com.brasaren.widget.interfaces.ISonrDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class	MainFragment
	extends		HdFragment
	implements	View.OnClickListener,
				ISonrDialog.OnClickListener,
				Animation.AnimationListener,
				View.OnLongClickListener
{
	private final static String TAG = MainFragment.class.getSimpleName();

	/**
	 * Countdown display modes. setupNearestDisplay rebuilds the labels only when the mode or the
	 * alarm name changes.
	 */
	private final static int NDM_GONE = 10;
	private final static int NDM_WEEKS = 20;
	private final static int NDM_DAYS = 30;
	private final static int NDM_HOURS = 40;
	private final static int NDM_MINUTES = 50;
	private final static int NDM_SECONDS = 60;

	/**
	 * Fling thresholds in the pixel units GestureDetector reports: more than 150 vertical travel,
	 * less than 300 horizontal drift, and more than 500 vertical speed per second.
	 */
	private final static int SWIPE_MIN_DISTANCE = 150;
	private final static int SWIPE_MAX_OFF_PATH = 300;
	private final static int SWIPE_THRESHOLD_VELOCITY = 500;

	/**
	 * True while the top-bar blink runs, so animationStart does not restart it on every tick.
	 */
	private boolean	animated;
	private Handler mHandler;
	private Runnable clockRunnable;

	private GestureDetectorCompat	gestureDetector;
	private View.OnTouchListener	gestureListener;

	// display with nearest alarm
	private View	topBar;
	private TextView	ssView;
	private TextView	nearestAlarmName;
	/**
	 * Current NDM_ mode of the countdown strip; updateViews starts it at NDM_GONE.
	 */
	private int			nearestDisplayMode;
	private LinearLayout	nearestLayout;
	private TextView	nearestHrs;
	private TextView	nearestMinutes;
	private TextView	nearestHrsText;
	private TextView	nearestMinutesText;

	private TextView	dateText;
	/**
	 * The last date text written, compared on each tick before calling setText again.
	 */
	private String		lastDateString;
	private String		currentName = null;

	// buttons line
	private View	settingsView;
	private View	gotoAlarmView;
	private View	brightnessView;
	private View	bottomBarView;

	// HD clock font change
	private HdClock		hdClock;
	private AlphaAnimation	clockFadeOut, clockFadeIn;
	/**
	 * Direction chosen by the last fling, read in onAnimationEnd: true moves to the next font,
	 * false to the previous one.
	 */
	private boolean		nextClockFont;

	private WarningDialog mWarnDialog;

	@Override
	public	View	onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.activity_main, container, false);

		// Each run redraws the clock and countdown; refreshClock inside it schedules the next run
		// 500 ms later.
		clockRunnable = new Runnable() {

			@Override
			public void run() {
				refreshClock();
				setNearest();
			}
		};

		// Only the fade-out has a listener, so onAnimationEnd swaps the font between the fade-out
		// and the fade-in.
		clockFadeOut = new AlphaAnimation(1, 0);
		clockFadeOut.setDuration(750);
		clockFadeOut.setAnimationListener(this);
		clockFadeIn = new AlphaAnimation(0, 1);
		clockFadeIn.setDuration(1500);

		// A Handler created here binds to the UI thread's looper, so clockRunnable always touches
		// views on that thread.
		mHandler = new Handler();
		updateViews(view);
		((HdFragmentActivity)getActivity()).updateSmartSilenceDisplay();

		return view;
	}

	@Override
	public	void	onDestroyView()
	{
		settingsView.setOnClickListener(null);
		gotoAlarmView.setOnClickListener(null);
		gotoAlarmView.setOnLongClickListener(null);
		brightnessView.setOnClickListener(null);
		if ( clockFadeOut != null )
			clockFadeOut.setAnimationListener(null);
		if ( hdClock != null )
		{
			hdClock.setOnClickListener(null);
			hdClock.setOnTouchListener(null);
			hdClock = null;
		}
		// Pending ticks are removed before mHandler is cleared, so no queued run reaches the views
		// nulled below.
		if ( mHandler != null )
			mHandler.removeCallbacks(clockRunnable);
		// This runs while topBar is still set, because animationStop clears its animation and
		// background.
		animationStop();

		topBar = null;
		mHandler = null;
		clockRunnable = null;

		nearestAlarmName = null;
		nearestHrs = null;
		nearestMinutes = null;
		nearestHrsText = null;
		nearestMinutesText = null;

		dateText = null;
		if ( ssView != null )
			ssView.setOnLongClickListener(null);
		ssView = null;

		settingsView = null;
		gotoAlarmView = null;
		bottomBarView = null;
		brightnessView = null;

		nearestLayout = null;
		gestureListener = null;
		gestureDetector = null;
		clockFadeOut = null;
		clockFadeIn = null;

		mWarnDialog = null;

		super.onDestroyView();
	}

	@Override
	public	void	onSelected(boolean visible)
	{
		// Becoming visible redraws at once; removing first keeps a second 500 ms chain from
		// running alongside the first.
		if ( visible && (mHandler != null) && (clockRunnable != null) )
		{
			mHandler.removeCallbacks(clockRunnable);
			mHandler.post(clockRunnable);
		}
	}

	private	void	updateViews(View view)
	{
		// Snapshot of the clock settings. onResume compares against it to find changes made while
		// the fragment was paused.
		AppPersistency.lastClockFont = DefaultSettingsPreferences.getClockFont();
		AppPersistency.lastClockFormat = DefaultSettingsPreferences.getClock24Format();
		AppPersistency.lastClockShowSecond = DefaultSettingsPreferences.getClockShowSecond();

		ssView = (TextView)view.findViewById(R.id.smart_silence);
		ssView.setOnLongClickListener(this);
		gestureDetector = new GestureDetectorCompat(getActivity(), new MyGestureDetector());
		// Long press is disabled here, so the detector handles only flings and taps on the clock.
		gestureDetector.setIsLongpressEnabled(false);
		gestureListener = new View.OnTouchListener()
		{
			@Override
			public	boolean	onTouch(View view, MotionEvent event)
			{
				return gestureDetector.onTouchEvent(event);
			}
		};

		hdClock = (HdClock)view.findViewById(R.id.clock);
		hdClock.setOnClickListener(this);
		hdClock.setOnTouchListener(gestureListener);
		// Seeds the clock with the current time so it is correct before the first tick.
		final Calendar c = Calendar.getInstance();
		hdClock.setDrawingCacheEnabled(true);
		hdClock.setDisplayMode(HdClock.CLOCK);
		hdClock.setFont(AppPersistency.lastClockFont);
		hdClock.setAm(c.get(Calendar.AM_PM) == Calendar.AM);
		hdClock.setHour(c.get(Calendar.HOUR_OF_DAY));
		hdClock.setMinute(c.get(Calendar.MINUTE));

		topBar = view.findViewById(R.id.topbar);

		nearestLayout = (LinearLayout)view.findViewById(R.id.nearestLayout);
		nearestDisplayMode = NDM_GONE;
		nearestAlarmName = (TextView)view.findViewById(R.id.nearestAlarmName);
		nearestAlarmName.setSelected(true);
		nearestHrs = (TextView)view.findViewById(R.id.alarm_in_hrs);
		nearestMinutes = (TextView)view.findViewById(R.id.alarm_in_minutes);
		nearestHrsText = (TextView)view.findViewById(R.id.alarm_hours);
		nearestMinutesText = (TextView)view.findViewById(R.id.alarm_minutes);

		dateText = (TextView)view.findViewById(R.id.date);

		settingsView = view.findViewById(R.id.settings);
		SonrViewUtils.setAlpha(settingsView, 0.6f);
		settingsView.setOnClickListener(this);
		gotoAlarmView = view.findViewById(R.id.gotoAlarm);
		gotoAlarmView.setOnClickListener(this);
		gotoAlarmView.setOnLongClickListener(this);
		brightnessView = view.findViewById(R.id.brightness);
		brightnessView.setOnClickListener(this);
		bottomBarView = view.findViewById(R.id.bottomBar);
	}

	@Override
	public	void	onResume()
	{
		super.onResume();
		// If any of the three clock settings differs from the snapshot, the snapshot is refreshed
		// and the font is reapplied.
		if ( (AppPersistency.lastClockFont != DefaultSettingsPreferences.getClockFont()) ||
			 (AppPersistency.lastClockFormat != DefaultSettingsPreferences.getClock24Format()) ||
			 (AppPersistency.lastClockShowSecond != DefaultSettingsPreferences.getClockShowSecond()) )
		{
			AppPersistency.lastClockFont = DefaultSettingsPreferences.getClockFont();
			AppPersistency.lastClockFormat = DefaultSettingsPreferences.getClock24Format();
			AppPersistency.lastClockShowSecond = DefaultSettingsPreferences.getClockShowSecond();
			hdClock.setDisplayMode(HdClock.CLOCK);
			hdClock.setFont(AppPersistency.lastClockFont);
		}

		// Failures here, such as a missing handler, are logged rather than thrown.
		try
		{
			mHandler.removeCallbacks(clockRunnable);
			mHandler.post(clockRunnable);
		}
		catch (Exception e)
		{
			SonrLog.e(TAG, "unexpected error: " + e.getMessage());
		}
	}

	@Override
	public	void	onPause()
	{
		super.onPause();

		try
		{
			// Stops the tick chain while paused; onResume posts it again.
			mHandler.removeCallbacks(clockRunnable);
		}
		catch (Exception e)
		{
			SonrLog.e(TAG, "unexpected error: " + e.getMessage());
		}
	}

	/**
	 * With no current alarm, the method only logs. A snoozed alarm asks for confirmation to
	 * dismiss it, which is answered in onClick(Context, ...). Otherwise a long click opens the
	 * skip screen, and a short click opens the editor for the alarm's id.
	 */
	private	void	gotoAlarm(View view, boolean longClick)
	{
		final HdAlarm.Alarm alarm = HdAlarm.getCurrentAlarm();
		if ( alarm == null )
		{
			SonrLog.w(TAG, "unable to find current alarm");
		}
		else
			if ( (alarm.snoozedTimes > 0) )
			{
				mWarnDialog = new WarningDialog(getActivity(), 0,
										this,
										getString(R.string.dismiss_snoozed_alarm) + " " + alarm.name,
										false,
										true);
				mWarnDialog.show();
			}
			else
				if ( longClick )
				{
					final Intent act = new Intent(getActivity(), AlarmSkipActivity.class);
					startActivity(act);
				}
				else
				{
					final Intent addNew = new Intent(getActivity(), AddNewAlarmActivity.class);
					addNew.setAction("EditAlarm");
					addNew.putExtra("Alarm_ID", alarm.id);
					startActivity(addNew);
				}
	}

	@Override
	public	void	onClick(Context context, int dialog, int buttonCode, List<?> extra)
	{
		// Only BUTTON_POSITIVE dismisses. Any other code just drops the dialog reference.
		if ( buttonCode == ISonrDialog.BUTTON_POSITIVE )
			try
			{
				final HdAlarm.Alarm alarm = HdAlarm.getCurrentAlarm();
				// The alarm is fetched again because its state may have changed while the dialog
				// was open.
				if ( (alarm != null) && (alarm.snoozedTimes > 0) )
				{
					HdAlarm.dismissAlarm(alarm);
					// Reposting at once makes the countdown show the dismissal without waiting for
					// the next tick.
					mHandler.removeCallbacks(clockRunnable);
					mHandler.post(clockRunnable);
				}
			}
			catch (Exception e)
			{
				SonrLog.e(TAG, "unexpected error: " + e.getMessage());
			}
		mWarnDialog = null;
	}

	private	void	onSettings(View view)
	{
		final Intent intent = new Intent(getActivity(), SettingsActivity.class);
		startActivity(intent);
	}

	private	void	onBrightness(View view)
	{
		AlarmDockService.overlayShowGui(getActivity().getApplicationContext(), true);
	}

	@Override
	public	void	onClick(View view)
	{
		switch( view.getId() )
		{
			case R.id.clock:
				((HdFragmentActivity)getActivity()).fullScreen(view);
				break;

			case R.id.settings:
				onSettings(view);
				break;

			case R.id.gotoAlarm:
				gotoAlarm(view, false);
				break;

			case R.id.brightness:
				onBrightness(view);
				break;
		}
	}

	@Override
	public	boolean	onLongClick(View view)
	{
		// Handled long clicks return true, so no normal click follows; unhandled views return
		// false.
		boolean	result = true;
		switch( view.getId() )
		{
			case R.id.gotoAlarm:
				gotoAlarm(view, true);
				break;

			case R.id.smart_silence:
				Intent intent = new Intent(getActivity(), SmartSilenceLogActivity.class);
				startActivity(intent);
				break;

			default:
				result = false;
		}
		return result;
	}

//---------------------------------------------------------------------------------------------------

	private	void	setupNearestDisplay(int to, final String name)
	{
		// The caller runs this on every tick, but labels and visibility are rewritten only on a
		// change; the number text is set separately by setNearest.
		if ( (nearestDisplayMode != to) || (name != currentName) )
		{
			nearestDisplayMode = to;
			currentName = name;
			switch( nearestDisplayMode )
			{
				case NDM_GONE:
					nearestLayout.setVisibility(View.GONE);
					// This returns early so the layout is not made visible again below.
					return;

				// Every mode except hours shows one number in nearestHrs, with its unit in
				// nearestHrsText, and hides the minutes pair.
				case NDM_SECONDS:
					nearestMinutes.setVisibility(View.GONE);
					nearestMinutesText.setVisibility(View.GONE);
					nearestHrsText.setText(getString(R.string.seconds));
					break;

				case NDM_MINUTES:
					nearestMinutes.setVisibility(View.GONE);
					nearestMinutesText.setVisibility(View.GONE);
					nearestHrsText.setText(getString(R.string.minutes));
					break;

				case NDM_HOURS:
					nearestMinutes.setVisibility(View.VISIBLE);
					nearestMinutesText.setVisibility(View.VISIBLE);
					nearestHrsText.setText(getString(R.string.hours));
					nearestMinutesText.setText(getString(R.string.minutes));
					break;

				case NDM_DAYS:
					nearestMinutes.setVisibility(View.GONE);
					nearestMinutesText.setVisibility(View.GONE);
					nearestHrsText.setText(getString(R.string.day_s));
					break;

				case NDM_WEEKS:
					nearestMinutes.setVisibility(View.GONE);
					nearestMinutesText.setVisibility(View.GONE);
					nearestHrsText.setText(getString(R.string.week_s));
					break;
			}
			nearestLayout.setVisibility(View.VISIBLE);
			nearestAlarmName.setText(name);
		}
	}

	private	String	getDisplayDateString(int displayDate)
	{
		// A setting of 0 or less means off. A positive setting is shifted down by one for
		// SonrHelpers, so a setting of 1 is passed as 0.
		return displayDate > 0 ? SonrHelpers.getDisplayDateString(displayDate - 1) : getString(R.string.off_with_spacing);
	}

	private	void	setNearest()
	{
		final HdAlarm.Alarm alarm = HdAlarm.getCurrentAlarm();
		final int displayDateMode = DefaultSettingsPreferences.getDisplayDate();

		// The top bar is hidden only when both the date and the alarm are absent.
		if ( (displayDateMode <= 0) && (alarm == null) )
			topBar.setVisibility(View.GONE);
		else
			topBar.setVisibility(View.VISIBLE);

		if ( displayDateMode > 0 )
		{
			final String s = getDisplayDateString(displayDateMode);
			if ( lastDateString != s )
			{
				dateText.setVisibility(View.VISIBLE);
				lastDateString = s;
				dateText.setText(s);
			}
		}
		else
			dateText.setVisibility(View.GONE);

		if ( alarm == null )
		{
			setupNearestDisplay(NDM_GONE, "");
			animationStop();
			return;
		}

		final long now = System.currentTimeMillis();
		long diff = alarm.nextTimeMs - now;
		// An alarm time already in the past is clamped to 0, so the countdown shows 0 seconds and
		// the bar gets its strongest red.
		if ( diff < 0)
		{
			SonrLog.w(TAG, "ignore: " + alarm.name + "|" + new Date(now) + "|" + new Date(alarm.nextTimeMs));
			diff = 0;
		}

		if ( alarm.snoozedTimes > 0 )
			animationStart();
		else
			animationStop();
		// colorize gets the full millisecond difference, because diff is divided below.
		colorize(diff);

		// Two or more weeks are shown as weeks, rounded up when more than 3 extra days remain. For
		// example, 17 days gives 2 weeks with 3 days left, shown as 2; 18 days gives 3.
		long weeks = diff / 604800000L;
		long days = diff / 86400000L;
		if ( weeks > 1 )
		{
			if ( (days - weeks * 7) > 3 )
				weeks++;
			setupNearestDisplay(NDM_WEEKS, alarm.name);
			nearestHrs.setText(Long.toString(weeks));
		}
		else
			if ( days > 1 )
			{
				// From 48 hours up to two weeks the count is in days, rounded up when more than 12
				// extra hours remain. For example, 2 days 13 hours shows 3.
				if ( ((diff / 3600000L) - days * 24) > 12 )
					days++;
				setupNearestDisplay(NDM_DAYS, alarm.name);
				nearestHrs.setText(Long.toString(days));
			}
			else
			{
				// Under 48 hours, diff becomes seconds, below 172800, so the int casts fit. For
				// example, 5400 s gives h = 1, diff = 1800, m = 30.
				diff /= 1000;
				int h = (int)diff / 3600;
				diff %= 3600;
				int m = (int)diff / 60;
				if ( h > 0 )
				{
					setupNearestDisplay(NDM_HOURS, alarm.name);
					// With leftover minutes both pairs are shown; on a whole hour only the hour
					// pair stays visible.
					if ( m > 0 )
					{
						nearestHrs.setText("" + h);
						nearestMinutes.setText("" + m);
						nearestMinutesText.setVisibility(View.VISIBLE);
					}
					else
					{
						if ( (m - h * 60) > 30 )
							h++;
						nearestHrs.setText("" + h);
						nearestMinutes.setText("");
						nearestMinutesText.setVisibility(View.GONE);
					}
				}
				else
					if ( m > 0 )
					{
						setupNearestDisplay(NDM_MINUTES, alarm.name);
						nearestHrs.setText("" + m);
					}
					else
					{
						// Under a minute, diff now holds the remaining seconds, 0 to 59, which are
						// shown directly.
						setupNearestDisplay(NDM_SECONDS, alarm.name);
						nearestHrs.setText("" + diff);

						mHandler.removeCallbacks(clockRunnable);
						mHandler.postDelayed(clockRunnable, 500);
					}
			}
	}

	private	void	animationStart()
	{
		if ( !animated )
		{
			animated = true;
			// A 3 s fade reversing over 1501 passes blinks the bar for about 4503 s, roughly 75
			// minutes, unless animationStop clears it first.
			AlphaAnimation anim = new AlphaAnimation(1, 0);
			anim.setDuration(3000);
			anim.setRepeatMode(Animation.REVERSE);
			anim.setRepeatCount(1500);
			topBar.startAnimation(anim);
		}
	}

	private	void	animationStop()
	{
		try
		{
			// Any exception, such as a null topBar, is ignored.
			animated = false;
			topBar.clearAnimation();
			// The background is reset to transparent; the next tick's colorize paints it again.
			topBar.setBackgroundColor(0);
		}
		catch (Exception e)
		{
		}
	}

	private	void	colorize(long diff)
	{
		int color_green = 0;
		int color_red = 0;
		int color_alpha = 0;
		// More than an hour before the alarm the bar is fully transparent. Within the hour, green
		// = diff/15000 runs from 240 down to 0, red = 240 - green, and alpha = 120 - green/2; blue
		// stays 0. For example, 30 minutes gives green 120, red 120, alpha 60; at 0 it is red 240
		// at alpha 120.
		if ( diff > 3600000L )
		{
			color_alpha = color_red = color_green = 0;
		}
		else
		{
			color_green = (int)diff / 15000;
			color_alpha = 0x78 - (color_green / 2);
			color_red = 0xF0 - color_green;
		}
		topBar.setBackgroundColor(((color_alpha << 24) + (color_red << 16) + (color_green << 8)));
	}

	private	void	refreshClock()
	{
		final Calendar c = Calendar.getInstance();
		// Rescheduling on every call keeps the loop at 500 ms, so the seconds display lags by at
		// most about half a second.
		mHandler.removeCallbacks(clockRunnable);
		mHandler.postDelayed(clockRunnable, 500);

		hdClock.setAm(c.get(Calendar.AM_PM) == Calendar.AM);
		hdClock.setHour(c.get(Calendar.HOUR_OF_DAY));
		hdClock.setMinute(c.get(Calendar.MINUTE));
		hdClock.setSecond(c.get(Calendar.SECOND));
	}

	private	void	switchClockFont(boolean down)
	{
		// Only the direction is stored here; the font itself changes in onAnimationEnd once the
		// fade-out finishes.
		nextClockFont = down;
		hdClock.startAnimation(clockFadeOut);
	}

	@Override
	public	void	onAnimationStart(Animation animation)	{}
	@Override
	public	void	onAnimationRepeat(Animation animation)	{}

	@Override
	public	void	onAnimationEnd(Animation arg0)
	{
		// Steps the font in the chosen direction and saves it to preferences and to the snapshot,
		// so onResume sees no change. It then fades back in with the new font.
		AppPersistency.lastClockFont =	(nextClockFont)									?
										HdClock.getNextFont(AppPersistency.lastClockFont)		:
										HdClock.getPreviousFont(AppPersistency.lastClockFont);
		DefaultSettingsPreferences.setClockFont(AppPersistency.lastClockFont);

		hdClock.startAnimation(clockFadeIn);
		hdClock.setFont(AppPersistency.lastClockFont);
		refreshClock();
	}

	@Override
	public	boolean	onReceiveDockSignal(int signal)
	{
		// Dock signals BTN_SNOOZE_HOLD and BTN_SNOOZE force an immediate refresh. The signal is
		// never reported as consumed.
		if ( (signal == SonrDockSignal.BTN_SNOOZE_HOLD) ||
			 (signal == SonrDockSignal.BTN_SNOOZE) )
		{
			mHandler.removeCallbacks(clockRunnable);
			mHandler.post(clockRunnable);
		}

		return false;
	}

	@Override
	public	boolean	gotoSleep(int mode)
	{
		switch( mode )
		{
		// SCREEN_ACTIVE shows the settings and brightness buttons on a dark bar, and
		// SCREEN_TIMEOUT hides them. Other modes change nothing but still return true.
		case HdFragmentActivity.SCREEN_ACTIVE:
			try
			{
				bottomBarView.setBackgroundColor(0xC0080C10);
				bottomBarView.findViewById(R.id.settings).setVisibility(View.VISIBLE);
				bottomBarView.findViewById(R.id.brightness).setVisibility(View.VISIBLE);
			}
			catch (Exception e)
			{
			}
			break;

		case HdFragmentActivity.SCREEN_TIMEOUT:
			try
			{
				bottomBarView.setBackgroundColor(0);
				bottomBarView.findViewById(R.id.settings).setVisibility(View.GONE);
				bottomBarView.findViewById(R.id.brightness).setVisibility(View.GONE);
			}
			catch (Exception e)
			{
			}
			break;
		}
		return true;
	}

	private	class	MyGestureDetector
		extends		GestureDetector.SimpleOnGestureListener
	{
		@Override
		public	boolean	onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			try
			{
				// A mostly vertical fling that is long and fast enough changes the font: upward
				// picks the next font, downward the previous. Flings are always reported as
				// consumed.
				if ( Math.abs(e1.getX() - e2.getX()) < SWIPE_MAX_OFF_PATH )
				{
					if ( (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE) && (Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) )
						switchClockFont(true);
					else
						if ( (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE) && (Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) )
							switchClockFont(false);
				}
			}
			catch (Exception e)
			{
			}
			return true;
		}

		@Override
		public	boolean	onSingleTapUp(MotionEvent e)
		{
			return true;
		}

		@Override
		public	boolean	onSingleTapConfirmed(MotionEvent e)
		{
			// A confirmed single tap on the clock switches to full screen; errors, such as a
			// detached activity, are ignored.
			try
			{
				((HdFragmentActivity)getActivity()).fullScreen(null);
			}
			catch (Exception ee)
			{
			}
			return true;
		}
	}

	@Override
	public	TextView	getSmartSilenceView()
	{
		// Returns null once onDestroyView has run.
		return ssView;
	}
}
