/*
 * Runs a time-and-date picker screen built around HdAnalogPicker. The picker holds the time as
 * milliseconds since midnight and the date as a packed month/day, while this class tracks the
 * year. The constructor moves the start time to its next future occurrence and wires views and
 * listeners. Every change (picker drag, plus/minus hold buttons, AM/PM toggle, date view toggle,
 * reset) sets flags and calls setTimeDisplay. setTimeDisplay lets showDate adjust the year and day
 * before the text is refreshed. dismiss() turns the picker state plus mYear into absolute millis
 * and reports it through TimePickerListener.
 */
package com.brasaren.alarm.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brasaren.alarm.preferences.AlarmsPreferences;
import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarmdock.R;
import com.brasaren.dock.SonrLog;
import com.brasaren.utils.SonrViewUtils;
import com.brasaren.widget.HdAnalogPicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HdTimePicker implements View.OnClickListener, HdAnalogPicker.PickerListener {
	private static final String TAG = HdTimePicker.class.getSimpleName();
	/**
	 * Hold and repeat intervals in milliseconds for the plus/minus RepeatListeners. The FAST pair
	 * is applied through setFastInterval.
	 */
	private static final int			FAST_HOLD_TIME = 3000;
	private static final int			FAST_REPEAT_TIME = 10;
	private static final int			HOLD_TIME = 1000;
	private static final int			REPEAT_TIME = 75;
	private Context						context;
	private View 						rootView;
	private View 						analogPickerV;
	private HdAnalogPicker				picker;
	private TimePickerListener			pickerListener;
	private View						amPmV;
	/**
	 * True for AM. It only matters when mHasAm is set, that is, in 12-hour format.
	 */
	private boolean						mAm;
	private boolean						mHasAm;
	/**
	 * Set by any user change. Until it is set, showDate leaves mYear and the picker date
	 * untouched.
	 */
	private boolean						mDateTimeChanged;
	/**
	 * Blocks the automatic one-day patch in showDate. showDate clears it on every refresh, so it
	 * lasts for one refresh.
	 */
	private boolean						mDateChangedByUser;
	/**
	 * Set by reset so that the next showDate skips its next-year bump, and cleared there.
	 */
	private boolean						mResetting;
	private TextView					clockTV;
	private TextView					dateTV1;
	private TextView					dateTV2;
	private TextView					weekdayTV;
	private TextView					yearTV;
	boolean								bTimeTextWidthSet;
	boolean								bDateTextWidthSet;
	private boolean						mDateView;
	private View						dateIconV;
	private View						resetV;
	/**
	 * The picker stores only month and day, so the year lives here and is changed by showDate and
	 * reset.
	 */
	private int							mYear;
	/**
	 * Starting date and time snapshot. dismiss(0) compares against it to detect "no change".
	 */
	private int							oldMonth;
	private int							oldDay;
	private int							oldH;
	private int							oldM;
	private static final int			TEXT_DISABLED_COLOR = 0xFF707070;
	private static final int			TEXT_ENABLED_COLOR = 0xFFa0a0a0;
	private View clockDisplay;
	private View dateDisplay;
	private View dateDisplay2;
/**
 * Sets up the picker views around the given start time
 * @param c
 * @param pl
 * @param rootV
 * @param time
 */
	public HdTimePicker(Context c, TimePickerListener pl, View rootV, long time)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		Calendar nowRef = Calendar.getInstance();
		/*
		 * Prompted time is always for next appointment
		 */
		if(cal.getTimeInMillis()/60000L <= nowRef.getTimeInMillis()/60000L)
		{//start time isn't in the future: move it to today, or to tomorrow if already passed
			cal.set(Calendar.YEAR, nowRef.get(Calendar.YEAR));
			cal.set(Calendar.MONTH, nowRef.get(Calendar.MONTH));
			cal.set(Calendar.DAY_OF_MONTH, nowRef.get(Calendar.DAY_OF_MONTH));
			if(cal.getTimeInMillis()/60000L <= nowRef.getTimeInMillis()/60000L)
			{
				cal.setTimeInMillis(cal.getTimeInMillis()+86400000L);
			}
		}
		
		mYear = cal.get(Calendar.YEAR);
		mDateTimeChanged = false;
		mDateChangedByUser = false;
		mResetting = false;
		SonrLog.d(TAG, "picker time on entry: "+(new Date(time)));
		int iH = cal.get(Calendar.HOUR_OF_DAY);
		iH = iH == 0 && cal.get(Calendar.AM_PM) == Calendar.PM ? 12 : iH;
		int iM = cal.get(Calendar.MINUTE);
		try
		{
			mHasAm = !DefaultSettingsPreferences.getClock24Format();
			mAm = cal.get(Calendar.AM_PM) == Calendar.AM;
			int month = cal.get(Calendar.MONTH)+1;
			int day = cal.get(Calendar.DAY_OF_MONTH);
			SonrLog.d(TAG, String.format("%d %d/%d %d:%d", mYear, month, day, iH, iM));
			context = c.getApplicationContext();
			pickerListener = pl;
			rootView = rootV;
			clockDisplay = rootV.findViewById(R.id.clockDisplay);
			dateDisplay = rootV.findViewById(R.id.dateDisplay);
			dateDisplay2 = rootV.findViewById(R.id.dateDisplay2);
			dateIconV = rootV.findViewById(R.id.dateIcon);
			dateTV1 = (TextView) rootV.findViewById(R.id.dateTxt1);
			dateTV2 = (TextView) rootV.findViewById(R.id.dateTxt2);
			weekdayTV = (TextView) rootV.findViewById(R.id.weekdayTxt);			
			yearTV = (TextView) rootV.findViewById(R.id.yearTxt);
			resetV = rootV.findViewById(R.id.reset);
			resetV.setVisibility(View.GONE);
			dateIconV.setOnClickListener(this);
			if(AlarmsPreferences.getChooseStartDate())
			{
				dateTV2.setTextColor(TEXT_ENABLED_COLOR);
				yearTV.setTextColor(TEXT_ENABLED_COLOR);
				dateDisplay2.setOnClickListener(this);
				resetV.setOnClickListener(this);
			}
			else
			{
				dateTV2.setTextColor(TEXT_DISABLED_COLOR);
				yearTV.setTextColor(TEXT_DISABLED_COLOR);
			}
			mDateView = false;
			analogPickerV = rootV.findViewById(R.id.analogPicker);
			clockTV = (TextView)rootV.findViewById(R.id.clockTxt);
			picker = (HdAnalogPicker) rootV.findViewById(R.id.pickerView);
			picker.setMode(HdAnalogPicker.MODE_PICKER);
			picker.setTimeListener(this);
			if(mHasAm)
			{
				// Converts to 12-hour form and back according to mAm, so the picker still gets
				// 0..23; for example 15 becomes 3 and then 15 again.
				iH %= 12;
				if(iH == 12)
					iH = 0;
				if(!mAm)
					iH += 12;
			}
			// The picker takes milliseconds since midnight: 07:30 is 1000*(7*3600+30*60) =
			// 27,000,000.
			picker.setTime(1000L*(iH*3600+iM*60));
			// Month is 1-based here, matching the unpacking elsewhere.
			picker.setDate(month, day);
			oldMonth = month;
			oldDay = day;
			oldH = iH;
			oldM = iM;
			
	        rootView.findViewById(R.id.root).setOnClickListener(this);
			rootView.findViewById(R.id.cancel).setOnClickListener(this);
			analogPickerV.findViewById(R.id.save).setOnClickListener(this);
			analogPickerV.findViewById(R.id.toggleAmPm).setOnClickListener(this);
			onTouchPlus.setFastInterval(FAST_HOLD_TIME, FAST_REPEAT_TIME);
			onTouchMinus.setFastInterval(FAST_HOLD_TIME, FAST_REPEAT_TIME);
			analogPickerV.findViewById(R.id.plus).setOnTouchListener(onTouchPlus);
			analogPickerV.findViewById(R.id.minus).setOnTouchListener(onTouchMinus);
			amPmV = analogPickerV.findViewById(R.id.amPmView);
			if(!mHasAm)
				amPmV.setVisibility(View.GONE);
			else
				amPmV.setVisibility(View.VISIBLE);
			setTimeDisplay();
		}
		catch(Exception ex)
		{
			SonrLog.e(TAG, "unexpected error: "+ex.getMessage());
		}		
	}
	
	@SuppressLint("SimpleDateFormat") @Override
	public void onTimeChange(long time) {
		// Called on a drag in the picker. In date view, unless a reset is running, this counts as
		// a user date change.
		mDateTimeChanged = true;
		if(mDateView && !mResetting)
			mDateChangedByUser = true;
		setTimeDisplay();
	}

	@Override
	public void onPickerTouch(MotionEvent event) {
	}
	@SuppressLint("SimpleDateFormat")
	private int measureTimeDisplayWidth(TextView txtV, String sTime)
	{
		int iWidth;
		txtV.setText(sTime);
		// measure(0, 0) uses an UNSPECIFIED spec, so the result is the natural width of the text
		// just set. One pixel is added as a margin.
		txtV.measure(0, 0);
		iWidth = txtV.getMeasuredWidth();		
		SonrLog.d(TAG, "mesured width: "+iWidth);
		iWidth++;
		return iWidth;
	}
	
	@SuppressLint("SimpleDateFormat")
	private String generateDateString(boolean bSmall, int month, int day)
	{
		StringBuilder sb = new StringBuilder();
		String s;
		// The year comes from mYear, not from the picker. Month is converted to Calendar's 0-based
		// form.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, mYear);
		cal.set(Calendar.MONTH, month-1);
		cal.set(Calendar.DAY_OF_MONTH, day);		

		// The small form shows weekday, month and day. The large form shows month, day and full
		// year.
		s = bSmall ? new SimpleDateFormat("EEE, MMM d").format(
				new Date(cal.getTimeInMillis())) : new SimpleDateFormat("MMM d, yyy").format(
				new Date(cal.getTimeInMillis()));
		sb.append(s);		
		return sb.toString();
	}
	
	@SuppressLint("SimpleDateFormat")
	private String getWeekdayString(int month, int day)
	{
		StringBuilder sb = new StringBuilder();
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, mYear);
		cal.set(Calendar.MONTH, month-1);
		cal.set(Calendar.DAY_OF_MONTH, day);		

		String s = new SimpleDateFormat("EEEE").format(
				new Date(cal.getTimeInMillis()));
		sb.append(s);		
		return sb.toString();
	}
	
	private void showDate(int month, int day, int iH, int iM)
	{
		if(mDateTimeChanged)
		{//determine year by counting offset from {now} to {currently picked time}, if a year needs to be changed up or down
			Calendar cal = Calendar.getInstance();
			// now is taken with seconds zeroed so that it compares with the minute-precision ui.
			cal.set(Calendar.SECOND, 0);
			long now = cal.getTimeInMillis();
			cal.set(Calendar.YEAR, mYear);
			cal.set(Calendar.MONTH, month-1);
			cal.set(Calendar.DAY_OF_MONTH, day);
			cal.set(Calendar.HOUR_OF_DAY, iH);
			cal.set(Calendar.MINUTE, iM);
			long ui = cal.getTimeInMillis();
			// Example from a now of 09:00 on day D: picking D 08:59 is 1 minute in the past, so
			// nextDay gives D+1. A past gap over 24 hours bumps the year instead. Picking D+1
			// 09:01 is just over 24 hours ahead, so prevDay moves it back to D.
			if(ui <= now)
			{//offset's negative			
				if((now-ui) <= 86400000L && !mDateChangedByUser)
				{//left 24 hours of previous day
					SonrLog.d(TAG, "date time changed, patch date: tomorrow");
					int prevMonth = month;
					picker.nextDay();//crossing midnight one way 
					// The date is packed with month in bits 8..15 and day in the low 8 bits;
					// 0x0C1F is month 12, day 31.
					month = (picker.getDate()>>8)&0xFF;
					day = picker.getDate()&0xFF;
					// A month that drops, as from 12 to 1 after nextDay, means the year rolled
					// over.
					if(month < prevMonth)
						mYear++;
				}
				else
				{
					if(!mResetting)
					{//crossing next year
						SonrLog.d(TAG, "date time changed, patch date: next year");
						mYear++;
					}
				}
			}
			else
			{//offset's positive
				// 31,536,000,000 ms is 365 days. A pick further ahead than that is pulled back one
				// year.
				if((ui-now) > 31536000000L)
				{
					SonrLog.d(TAG, "date time changed, patch date: previous year");
					mYear--;
				}
				else if ((ui-now) > (86400000L)&&(ui-now)<(2*86400000L) && 
						!mDateChangedByUser)
				{
					SonrLog.d(TAG, "date time changed, patch date: today");
					int prevMonth = month;
					picker.prevDay();//crossing midnight other way (to today)					
					month = (picker.getDate()>>8)&0xFF;
					day = picker.getDate()&0xFF;
					// A month that rises after prevDay, as from 1 to 12, means stepping back into
					// the previous year.
					if(month > prevMonth)
						mYear--;
				}
			}
		}
		// Both flags last for exactly one refresh.
		mResetting = false;
		mDateChangedByUser = false;
		if(mDateView)
		{
			clockDisplay.setVisibility(View.GONE);
			dateDisplay.setVisibility(View.VISIBLE);
			if(!bDateTextWidthSet)
			{//size the date text once for a wide date
				String s;
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.MONTH, 11);
				cal.set(Calendar.DAY_OF_MONTH, 30);
				s = "0"+(new SimpleDateFormat("MMM d, yyy").format(new Date(cal.getTimeInMillis())));						
				dateTV1.setWidth(measureTimeDisplayWidth(dateTV1, s));
				bDateTextWidthSet = true;				
			}
			dateTV1.setText(generateDateString(false, month, day));
			weekdayTV.setText(getWeekdayString(month, day));
		}
		else
		{
			clockDisplay.setVisibility(View.VISIBLE);
			dateDisplay.setVisibility(View.GONE);	
			dateTV2.setText(generateDateString(true, month, day));
			yearTV.setVisibility(View.VISIBLE);
			yearTV.setText(""+mYear);
		}		
	}
	private void showTime(int iH, int iM)
	{
		if(mDateView)
		{
			if(!mHasAm)
			{
				dateTV2.setText(String.format("%02d:%02d", iH, iM));
			}				
			else
			{						
				// mAm is recomputed from the 24-hour value on every refresh, with hour 0 counting
				// as AM. The shown hour then runs 1..12.
				mAm = iH < 12;//24h0 = am
				iH %= 12;
				if(iH == 0)
					iH = 12;	
				dateTV2.setText(String.format("%d:%02d ", iH, iM)+(mAm ? "AM" : "PM"));
				// In 12-hour date view the year text is hidden. The 24-hour branch leaves it as
				// showDate set it.
				yearTV.setVisibility(View.GONE);
			}
		}
		else
		{
			if(!mHasAm)
			{
				clockTV.setText(String.format("%02d:%02d", iH, iM));
			}				
			else
			{				
				mAm = iH < 12;//24h0 = am
				iH %= 12;
				if(iH == 0)
					iH = 12;
				if(!bTimeTextWidthSet)
				{
					// The width is fixed once from sample text so that the clock label does not
					// resize as digits change.
					clockTV.setWidth(measureTimeDisplayWidth(clockTV, "22::28"));
					bTimeTextWidthSet = true;
				}				
				clockTV.setText(String.format("%d:%02d ", iH, iM));
				setAmPmDisplay();
			}
		}
	}
	@SuppressLint("SimpleDateFormat") 
	private void setTimeDisplay()
	{
		// 27,000,000 ms gives 27,000 s, so iH = 7 and iM = (27000-25200)/60 = 30.
		int iS = (int)(picker.getTime()/1000);
		int iH = iS/3600;
		int iM = (iS-iH*3600)/60;
		int month = (picker.getDate()>>8)&0xFF;
		int day = picker.getDate()&0xFF;		
		showDate(month, day, iH, iM);
		showTime(iH, iM);
	}
	private void setAmPmDisplay()
	{
		((TextView)analogPickerV.findViewById(R.id.amView)).setTextColor(mAm ? 0xE0FFFFFF : 0x40FFFFFF);
		((TextView)analogPickerV.findViewById(R.id.pmView)).setTextColor(mAm ? 0x40FFFFFF : 0xE0FFFFFF);
	}
	
	/**
	 * In date view this moves one day forward. In time view it adds one minute and wraps at
	 * midnight without changing the date: 86,340,000 + 60,000 reaches 86,400,000 and becomes 0.
	 * showDate may then patch the day.
	 */
	SonrViewUtils.RepeatListener onTouchPlus = new SonrViewUtils.RepeatListener(HOLD_TIME, REPEAT_TIME, 
			new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
        	mDateTimeChanged = true;
        	if(mDateView)
        	{
        		mDateChangedByUser = true;
        		picker.nextDay();
        	}
        	else
        	{
	          	long time = picker.getTime()+60000L;
	          	if(time >= 86400000L)
	        		time = 0;                		
	          	picker.setTime(time);
        	}
          	setTimeDisplay();
        }
    });
	
    SonrViewUtils.RepeatListener onTouchMinus = new SonrViewUtils.RepeatListener(HOLD_TIME, REPEAT_TIME, 
    		new View.OnClickListener() {
        @Override
        public void onClick(View v) 
        {
          	mDateTimeChanged = true;
          	if(mDateView)
          	{              		
          		mDateChangedByUser = true;
          		picker.prevDay();
          	}              		
          	else
          	{
          		// Wraps 00:00 back to 23:59: -60,000 + 86,400,000 = 86,340,000.
          		long time = picker.getTime()-60000L;
          		if(time < 0)
          			time += 86400000L;
          		picker.setTime(time);
          	}
          	setTimeDisplay();
        }
    });
	
	public void onSaveInstanceState(Bundle outState) {
	}
	public void dismiss(int iAnswer)
	{
		int iSecs = (int)(picker.getTime()/1000);
		int iH = iSecs/3600;
		int iM = (iSecs-iH*3600)/60;
		int month = (picker.getDate()>>8)&0xFF;
		int day = picker.getDate()&0xFF;
		
		try {			
			boolean bActionYes;
			// 1 is save and -1 is cancel. Any other value, such as 0, defaults to yes unless
			// nothing changed.
			if(iAnswer == 1)
				bActionYes = true;
			else if(iAnswer == -1)
				bActionYes = false;
			else
				bActionYes = true;//default response is YES
			if(pickerListener != null)
			{
				SonrViewUtils.smoothFade(rootView, true, context.getResources().
						getInteger(R.integer.anim_fade_time_short));
				// For an answer of 0 with date and time unchanged, the listener is told nothing
				// was set.
				if(iAnswer == 0 && oldH == iH && oldM == iM && oldMonth == month && oldDay == day)
					bActionYes = false;

				// The 12-hour round trip leaves iH unchanged: 15 becomes 3 then 15, 12 becomes 0
				// then 12, and 0 stays 0. HOUR_OF_DAY, set afterwards, decides the final hour.
				if(mHasAm)
				{
					mAm = iH < 12;//24h0 = am
					iH %= 12;
				}
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.SECOND, 0);
				long now = cal.getTimeInMillis();
				if(mHasAm)
				{
					cal.set(Calendar.AM_PM, mAm ? Calendar.AM : Calendar.PM);
					if(iH == 12)
						iH = 0;
					if(!mAm)
						iH += 12;
				}
				cal.set(Calendar.YEAR, mYear);
				cal.set(Calendar.MONTH, month-1);
				cal.set(Calendar.DAY_OF_MONTH, day);
				cal.set(Calendar.HOUR_OF_DAY, iH);
				cal.set(Calendar.MINUTE, iM);
				long ui = cal.getTimeInMillis();
				// A time still not in the future is pushed one day ahead before it is reported.
				if(ui <= now)
				{
					SonrLog.w(TAG, "negative new time? "+(new Date(now)));
					ui += 86400000L;
				}
				pickerListener.onTimePickerClose(bActionYes, ui);
			}					
		} catch (Exception e) {}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
	    	case R.id.cancel:
		        if (pickerListener != null) 
		        	dismiss(-1);
	            break;
	        case R.id.save:
	            if (pickerListener != null) 
	            	dismiss(1);
	            break;
	        case R.id.toggleAmPm:
	        	SonrLog.d(TAG, "toggle AM/PM");               		
	       		mDateTimeChanged = true;
	       		mAm = !mAm;
	          	long time = picker.getTime();
	          	// The time is kept within the half day and then 12 hours are added for PM: 07:30
	          	// (27,000,000) becomes 70,200,000, which is 19:30.
	          	time %= 43200000L;
	          	picker.setTime(mAm ? time : (43200000L+time));
	          	setTimeDisplay();
	        	break;
	        case R.id.dateDisplay2:
	       		// Toggles between time and date views. Each branch resets the picker mode and
	       		// re-applies the current date or time so the picker shows it.
	       		mDateView = !mDateView;
	       		if(mDateView)
	       		{//date view on
	       			resetV.setVisibility(View.VISIBLE);
	       			int month = (picker.getDate()>>8)&0xFF;
	       			int day = picker.getDate()&0xFF;	       			
	       			picker.setMode(HdAnalogPicker.MODE_DATE);
	       			picker.setDate(month, day);
	       		}
	       		else
	       		{
	       			resetV.setVisibility(View.GONE);
                	picker.setMode(HdAnalogPicker.MODE_PICKER);
	              	picker.setTime(picker.getTime());
	       		}       			
	       		setTimeDisplay();
	            break;
	        case R.id.reset:
	       		// Reset acts only in date view. It sets mYear to the current year and asks the
	       		// picker to reset its date, while mResetting stops showDate from bumping the year
	       		// on the resulting refresh.
	       		if(mDateView)
	       		{//reload this year date
	       			mResetting = true;
					mDateChangedByUser = true;
	           		mYear = Calendar.getInstance().get(Calendar.YEAR);
	           		picker.resetDate();
	       		}
	       		break;
		}
	}
	
    /**
     * time is the absolute millisecond value built in dismiss(). set is false for cancel, or for
     * an answer of 0 with nothing changed.
     */
    public interface TimePickerListener {
        /**
         * Called when the picker closes
         * @param set
         *            'true' if time was set
         * @param time
         *            new time in millis
         */
        public void onTimePickerClose(boolean set, long time);
    }
}
