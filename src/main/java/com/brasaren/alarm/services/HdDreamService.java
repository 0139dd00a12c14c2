/*
 * Runs a full-screen, interactive daydream that shows a clock, an optional date and a countdown to
 * the nearest alarm, and finishes whenever the dock reports a connection. onAttachedToWindow
 * builds the views, applies the stored smart-silence state, registers a dock receiver and starts a
 * Handler loop. Each tick of clockRunnable calls refreshClock, which schedules the next tick 500
 * ms out and updates the clock. It then calls setNearest, which picks a weeks, days, hours,
 * minutes or seconds countdown and tints the top bar. onDetachedFromWindow turns smart silence off
 * when undocked, unregisters the receiver, stops the loop and drops the view references.
 */
package com.brasaren.alarm.services;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.service.dreams.DreamService;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasaren.alarm.activities.SmartSilenceLogActivity;
import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarm.preferences.DreamPreferences;
import com.brasaren.alarm.preferences.SmartSilencePreferences;
import com.brasaren.alarm.utils.AppPersistency;
import com.brasaren.alarm.utils.HdAlarm;
import com.brasaren.alarm.utils.SmartSilence;
import com.brasaren.alarmdock.R;
import com.brasaren.dock.SonrDock;
import com.brasaren.dock.SonrDockReceiver;
import com.brasaren.dock.SonrDockSignal;
import com.brasaren.dock.SonrLog;
import com.brasaren.utils.SonrHelpers;
import com.brasaren.widget.HdClock;

import java.util.Calendar;
import java.util.Date;

@SuppressLint("NewApi")
public class HdDreamService extends DreamService {
	
	private final static String TAG = HdDreamService.class.getSimpleName();
	/**
	 * Codes for nearestDisplayMode; they are only compared for equality, and NDM_GONE hides the
	 * countdown layout.
	 */
	private static final int NDM_GONE = 10,
			NDM_WEEKS = 20,
			NDM_DAYS = 30,
			NDM_HOURS = 40,
			NDM_MINUTES = 50,
			NDM_SECONDS = 60;

	private SonrDockReceiver signalReceiver;

	private HdClock hdClock;
	private TextView nearestAlarmName, nearestHrs, nearestMinutes, nearestHrsText, nearestMinutesText, dateText;
	private LinearLayout nearestLayout;
	/**
	 * Guards animationStart so the top-bar blink is started once, until animationStop clears the
	 * flag.
	 */
	private boolean animated;
	private View topBar;
	/**
	 * Together with currentName, this caches the last countdown setup so setupNearestDisplay
	 * touches the views only when it changes.
	 */
	private int nearestDisplayMode;
	private String currentName = null;

	private Runnable clockRunnable;
	private Handler mHandler;
	private AlphaAnimation smartSilenceAnimation;
	/**
	 * The text last written to dateText, kept so an unchanged date is not rewritten on every tick.
	 */
	private String lastDateString;

	@Override
	@SuppressLint("NewApi")
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// If the dream attaches while docked, it finishes before any field is set, so the teardown
		// null checks cover the unset receiver, handler and top bar.
		if (SonrDock.isConnected()) {
			finish();
		} else {

			// The label blink is built first because updateSmartSilenceDisplay, called below,
			// starts it while a new log is pending. It fades from opaque to clear over 3 s,
			// reverses, and repeats indefinitely.
			smartSilenceAnimation = new AlphaAnimation(1.0f, 0.0f);
			smartSilenceAnimation.setDuration(3000); //You can manage the time of the blink with this parameter
			smartSilenceAnimation.setRepeatMode(Animation.REVERSE);
			smartSilenceAnimation.setRepeatCount(Animation.INFINITE);
						
			setInteractive(true);
			setFullscreen(true);
			setScreenBright(!DreamPreferences.getNightMode());
			setContentView(R.layout.activity_main);
			
			// Applies the saved setting first, so the label drawn next reflects SmartSilence.isOn.
			SmartSilence.onOff(DefaultSettingsPreferences.getSmartSilenceState());
			updateSmartSilenceDisplay();
			
			HdAlarm.scanAlarm();

			signalReceiver = new SonrDockReceiver() {
				@Override
				public void onReceive(int data) {
					// Dock signals that end the dream
					switch (data) {
					case SonrDockSignal.DOCK_CONNECTED:
					case SonrDockSignal.DOCK_JUST_CONNECTED:
						HdDreamService.this.finish();
						break;
					}
				}
			};

			SonrDock.registerReceiver(signalReceiver);


			findViewById(R.id.brightness).setVisibility(View.GONE);
			findViewById(R.id.settings).setVisibility(View.GONE);
			// The layout's onClick looks for smartSilence in the window's context, which is the
			// system's dream activity, so the label's clicks are handed to this service.
			findViewById(R.id.smart_silence).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { smartSilence(v); }
			});

			// The chosen font is also stored in the shared static AppPersistency.lastClockFont.
			AppPersistency.lastClockFont = DefaultSettingsPreferences.getClockFont();
			hdClock = (HdClock) findViewById(R.id.clock);
			// Seeds the clock so it is correct before the first tick.
			Calendar rightNow =  Calendar.getInstance();
			hdClock.setDrawingCacheEnabled(true);
			hdClock.setDisplayMode(HdClock.CLOCK);
			hdClock.setFont(AppPersistency.lastClockFont);
			hdClock.setAm(rightNow.get(Calendar.AM_PM) == Calendar.AM);
			hdClock.setHour(rightNow.get(Calendar.HOUR_OF_DAY));
			hdClock.setMinute(rightNow.get(Calendar.MINUTE));
			hdClock.setSecond(rightNow.get(Calendar.SECOND));

			topBar = findViewById(R.id.topbar);
			nearestLayout = (LinearLayout) findViewById(R.id.nearestLayout);
			// The countdown starts in the hidden mode. setupNearestDisplay reconfigures only when
			// the mode or name differs.
			nearestDisplayMode = NDM_GONE;

			nearestAlarmName = (TextView) findViewById(R.id.nearestAlarmName);
			nearestAlarmName.setSelected(true);
			nearestHrs = (TextView) findViewById(R.id.alarm_in_hrs);
			nearestMinutes = (TextView) findViewById(R.id.alarm_in_minutes);
			nearestHrsText = (TextView) findViewById(R.id.alarm_hours);
			nearestMinutesText = (TextView) findViewById(R.id.alarm_minutes);
			dateText = (TextView) findViewById(R.id.date);

			mHandler = new Handler();
			clockRunnable = new Runnable() {

				@Override
				public void run() {

					refreshClock();
					setNearest();
				}
			};
			
			// The first tick runs at once. refreshClock then keeps rescheduling it every 500 ms.
			mHandler.post(clockRunnable);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onDetachedFromWindow() {
		
		// When docked, the smart-silence state is left as it is.
		if (!SonrDock.isConnected())
		{
			SmartSilence.onOff(false);
		}
		
		if (signalReceiver != null) {
			SonrDock.unregisterReceiver(signalReceiver);
			signalReceiver = null;
		}

		// Removing the pending tick before nulling the views stops a queued run from touching
		// views that are being cleared.
		if (mHandler != null)
			mHandler.removeCallbacks(clockRunnable);

		clockRunnable = null;

		hdClock = null;

		// Runs before topBar is nulled so the blink is cleared on the live view.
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
		nearestLayout = null;

		super.onDetachedFromWindow();
	}
	
	/**
	 * Click handler for the smart-silence label. While a new log is flagged, it opens the log
	 * activity instead of toggling; NEW_TASK is set because the start comes from a service
	 * context. Otherwise, and only when undocked, it flips the state, saves it and redraws the
	 * label.
	 */
	@SuppressLint("NewApi")
	public void smartSilence(View v)
	{
		if ( SmartSilencePreferences.getNewLog() )
		{
			Intent in = new Intent(this, SmartSilenceLogActivity.class);
			in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
			startActivity(in);
		}
		else
		{
			if (!SonrDock.isConnected()) {

				boolean turnOn = !SmartSilence.isOn;

				SmartSilence.onOff(turnOn);

				DefaultSettingsPreferences.setSmartSilenceState(turnOn);
				updateSmartSilenceDisplay();

			}
		}

	}
	
	/**
	 * Sets the label text and colour from SmartSilence.isOn, and makes it blink while a new log is
	 * flagged. It does nothing if the layout has no such view.
	 */
	@SuppressLint("NewApi")
	public void updateSmartSilenceDisplay()
	{
		
		final TextView tv = (TextView)findViewById(R.id.smart_silence);

		if ( tv != null )
		{
			if ( SmartSilence.isOn )
			{
				tv.setText(getString(R.string.smart_silence_on));
				tv.setTextColor(Color.parseColor(getString(R.color.base_text_color)));
				tv.setSelected(true);
			}
			else
			{
				tv.setText(getString(R.string.smart_silence_off));
				tv.setTextColor(Color.parseColor(getString(R.color.gray_text_color)));
				tv.setSelected(false);
			}

			if ( SmartSilencePreferences.getNewLog() )
			{
				tv.startAnimation(smartSilenceAnimation);
			}
			else
			{
				tv.clearAnimation();
			}
		}
	}

	/**
	 * Blinks the top bar while an alarm is snoozed. The fade lasts 3 s with 1500 repeats, so 1501
	 * runs, or about 75 minutes.
	 */
	private void animationStart() {

		if (!animated) {
			animated = true;

			AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(3000); //You can manage the time of the blink with this parameter
			anim.setRepeatMode(Animation.REVERSE);
			anim.setRepeatCount(1500);
			topBar.startAnimation(anim);
		}

	}

	/**
	 * Clears the blink and makes the bar transparent; setNearest recolours it right after when an
	 * alarm exists.
	 */
	private void animationStop() {
		try {
			animated = false;
			if (topBar != null) {
				topBar.clearAnimation();
				topBar.setBackgroundColor(0x00000000);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Tints the top bar as the alarm nears. Beyond one hour, the colour is fully transparent.
	 * Otherwise t counts 15-second steps left (0 to 240), giving alpha 120−t/2, red 240−t, green t
	 * and no blue. For 30 minutes, t = 120, which gives 0x3C787800. At 0 ms the colour is
	 * 0x78F00000, a stronger red.
	 */
	private void colorize(long diff) {
		int hexColor, a=0, r=0, g=0;

		if (diff > 60 * 60 * 1000) {
			a = r = g = 0;
		} else {
			int t = (int) diff / 15000; // 15sec//
			int m = t / 2;

			a = 120 -m;
			r = 240 -t;
			g = t;
		}


		hexColor = (a << 24) + (r << 16) + (g << 8);
		topBar.setBackgroundColor(hexColor);
	}

	/**
	 * Reschedules before updating, so the loop keeps its 500 ms cadence, keeping the shown seconds
	 * within half a second.
	 */
	private void refreshClock() {
		Calendar rightNow =  Calendar.getInstance();
		mHandler.postDelayed(clockRunnable, 500);

		hdClock.setAm(rightNow.get(Calendar.AM_PM) == Calendar.AM);
		hdClock.setHour(rightNow.get(Calendar.HOUR_OF_DAY));
		hdClock.setMinute(rightNow.get(Calendar.MINUTE));
		hdClock.setSecond(rightNow.get(Calendar.SECOND));
	}

	/**
	 * NDM_GONE returns early, leaving the name unchanged. Hours mode shows two number fields, and
	 * every other mode uses only nearestHrs with a unit label in nearestHrsText.
	 */
	@SuppressLint("NewApi")
	private void setupNearestDisplay(int mode, String name) {

		if (nearestDisplayMode != mode || name != currentName) {
			nearestDisplayMode = mode;
			currentName = name;

			switch (nearestDisplayMode){
			case NDM_GONE:
				nearestLayout.setVisibility(View.GONE);
				return;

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
	
	@SuppressLint("NewApi")
	private String getDisplayDateString(int displayModeDays)
	{
		// A positive mode selects format index mode−1 from SonrHelpers; zero or less yields the
		// off text.
		return displayModeDays > 0 ? SonrHelpers.getDisplayDateString(displayModeDays-1) : getString(R.string.off_with_spacing);
	}

	private void setNearest() {

		HdAlarm.Alarm alarm = HdAlarm.getCurrentAlarm();
		
		int mode = DefaultSettingsPreferences.getDisplayDate();
		
		// The bar is hidden only when there is neither a date to show nor an alarm.
		if ( mode <= 0 && alarm == null ) { topBar.setVisibility(LinearLayout.GONE); } else { topBar.setVisibility(LinearLayout.VISIBLE); }
		
		if (mode > 0)
		{
			 String dateString = getDisplayDateString(mode);
			 
			 if ( lastDateString != dateString )
			 {
				 dateText.setVisibility(View.VISIBLE);
				 lastDateString = dateString;
				 dateText.setText(dateString);
			 }
		}
		else
		{
			dateText.setVisibility(View.GONE);
		}


		if (alarm == null ) {
			setupNearestDisplay(NDM_GONE, "");
			animationStop();
		} else {
			long currentTime = System.currentTimeMillis();
			long diff = alarm.nextTimeMs - currentTime;

			// An alarm time already past is logged and clamped to 0, so the countdown and tint
			// never go negative.
			if (diff < 0) {
				SonrLog.w(TAG, "ignore: "+ alarm.name + "|"+ new Date(currentTime) + "|" + new Date(alarm.nextTimeMs));
				diff = 0;
			}
			
			if (alarm.snoozedTimes > 0) {
				animationStart();
			} else {
				animationStop();
			}
			
			colorize(diff);

			// Weeks are shown from two full weeks up, rounding up past 3 spare days. For example,
			// 17 days shows 2, and 18 days shows 3.
			long weeks = diff / (7*24*60*60*1000);
			long days = diff / (24*60*60*1000);
			if (weeks > 1) {

				if (days - weeks*7 > 3) {
					++weeks;
				}

				setupNearestDisplay(NDM_WEEKS, alarm.name);
				nearestHrs.setText(Long.toString(weeks));
			} else if (days > 1) {

				// Days are shown from 2 to 13, rounding up past 12 spare hours. For example, 2
				// days 13 h shows 3.
				long hours = diff / (3600*1000);
				long h = hours - days*24;

				if (h > 12) {
					++days;
				}

				setupNearestDisplay(NDM_DAYS, alarm.name);
				nearestHrs.setText(Long.toString(days));
			} else {
				// Under two days, the remainder is split into whole hours (up to 47), minutes and
				// seconds.
				long dSec = diff / 1000;
				int hours = (int) dSec / 3600;
				
				dSec = dSec % 3600;

				int min = (int) dSec/60;
				
				dSec = dSec % 60;

				if (hours > 0) {
					setupNearestDisplay(NDM_HOURS, alarm.name);

					// Both fields are shown, for example "5" hours "20" minutes.
					if (min > 0) {
						nearestHrs.setText(hours + "");
						nearestMinutes.setText(min + "");
						nearestMinutesText.setVisibility(View.VISIBLE);
					} else {
						hours = min - hours*60 > 30 ? ++hours : hours;

						nearestHrs.setText(hours + "");
						nearestMinutes.setText("");
						nearestMinutesText.setVisibility(View.GONE);
					}
				} else if (min > 0){
					
					// Under an hour, only whole minutes are shown, so 59 min 59 s reads 59.
					setupNearestDisplay(NDM_MINUTES, alarm.name);
					nearestHrs.setText(min + "");
				} else {

					// Under a minute, it counts seconds. Removing and reposting leaves exactly one
					// pending tick, 500 ms out.
					setupNearestDisplay(NDM_SECONDS, alarm.name);
					nearestHrs.setText(dSec + "");
					mHandler.removeCallbacks(clockRunnable);
					mHandler.postDelayed(clockRunnable, 500);
				}
			}
		}
	}
}
