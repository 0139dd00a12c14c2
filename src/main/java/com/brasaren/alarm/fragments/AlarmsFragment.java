/*
 * Shows the stored alarms in a scrollable table, either as one expandable row per alarm or as a
 * grid of several cells per row, and turns taps, long presses and toggle switches into actions on
 * those alarms. populateTable rebuilds the table from HdAlarm.getAllAlarms and gives each row or
 * cell its alarm id as its view id. Handlers later find the alarm by walking up from the tapped
 * child to that view. Most actions first hide a visible undo bar and cancel any toast. Actions
 * that go through dialogs keep the chosen alarm in currentAlarm and currentView until the dialog
 * calls back, and deletes pass the alarm id and table position in a Bundle token that onUndo uses
 * to restore the alarm and its view.
 */
package com.brasaren.alarm.fragments;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brasaren.alarm.HdFragment;
import com.brasaren.alarm.HdFragmentActivity;
import com.brasaren.alarm.activities.AddNewAlarmActivity;
import com.brasaren.alarm.activities.AdsActivity;
import com.brasaren.alarm.activities.AlarmActivity;
import com.brasaren.alarm.activities.SettingsActivity;
import com.brasaren.alarm.preferences.AlarmsPreferences;
import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarm.preferences.DeveloperPreferences;
import com.brasaren.alarm.utils.AlarmOptionsDialog;
import com.brasaren.alarm.utils.AlarmSettings;
import com.brasaren.alarm.utils.HdAlarm;
import com.brasaren.alarm.utils.HdTimePicker;
import com.brasaren.alarm.utils.HdToast;
import com.brasaren.alarm.utils.HdUndoBar;
import com.brasaren.alarm.utils.RenameDialog;
import com.brasaren.alarm.utils.WarningDialog;
import com.brasaren.alarmdock.R;
import com.brasaren.animation.SonrDropDownAnimation;
import com.brasaren.dock.SonrAppUtils;
import com.brasaren.dock.SonrLog;
import com.brasaren.dock.SonrPreferences;
import com.brasaren.utils.SonrAlarmTone;
import com.brasaren.utils.SonrMusicStore;
import com.brasaren.utils.SonrPlaylist;
import com.brasaren.utils.SonrViewUtils;
import com.brasaren.widget.interfaces.ISonrDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * The fragment is the listener for its own buttons, row switches, long presses, the undo bar and
 * its dialogs, so each callback has to dispatch on a view id or a dialog id.
 */
public class AlarmsFragment extends HdFragment implements View.OnClickListener,HdUndoBar.UndoListener,ISonrDialog.OnClickListener,ISonrDialog.OnItemClickListener,View.OnLongClickListener,CompoundButton.OnCheckedChangeListener {
	private final static String TAG = AlarmsFragment.class.getSimpleName(); 
	private LinearLayout alarmTable;
	private View addNewBtn;
	private View addFirst;
	private View timePickerV;	
	private ImageView sortView;	
	/**
	 * Read from and written back to AlarmsPreferences, passed to HdAlarm.getAllAlarms to choose
	 * the ordering, and shown as full or half opacity on sortView.
	 */
	private boolean sortByTime;
	private ScrollView scrollView;
	private View barView;
	private View bottomBarView;
	private View settingsView;
	
	/**
	 * True selects the grid built by populateTableAsGrid. It also changes how handlers climb from
	 * a tapped child to the view that holds the alarm id: a grid cell is one parent up, while list
	 * rows are several levels up.
	 */
	private boolean gridList;
	private ImageView gridView;
	
	/**
	 * Posted one second after an animated add or remove to drop the table's LayoutTransition, so
	 * later full rebuilds are not animated.
	 */
	private Runnable  disableAnimationRunnable;
	private Handler mHandler;
		
	/**
	 * Id of the alarm whose time is being edited, or -1 for none. It is saved across recreation
	 * and lets a rebuilt row take over as currentView.
	 */
	private int currentAlarmId = -1;
	private View currentView; 
	private HdAlarm.Alarm currentAlarm;
	/**
	 * The 24-hour setting at the last rebuild. setUserVisibleHint compares it with the current
	 * preference to decide whether to redraw.
	 */
	private boolean savedTimeFormat;
	private HdUndoBar undoBar;
	private LinearLayout activeRow;
	/**
	 * True from opening the picker in onSetTime until its close callback. Back press and losing
	 * visibility dismiss the picker only while this is set.
	 */
	private boolean timePickerActive;
	private HdTimePicker timePicker;
	private View.OnLongClickListener detailsLongClickListener;
	
	/**
	 * Developer mode sets TEST, which bypasses the HdInfoPosted check, and shortens ADS_INTERVAL
	 * from one week to five minutes. Both are static, so every instance of the fragment in the
	 * process shares them.
	 */
	private static boolean TEST = false;
	private static long ADS_INTERVAL;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	   	// Inflates the layout, binds the views and reads the saved sort and grid preferences. The
	   	// table itself is filled later, in onResume.
	   	View rootView = inflater.inflate(R.layout.activity_alarms, container, false);
	   	detailsLongClickListener = new  View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// In grid mode the long-pressed view is the cell that carries the alarm id. In
				// list mode it is the details button, whose parent is the row.
				if(gridList) {
					showOptions(view);
				}else{
					showOptions((View)view.getParent());
				}
				return true;
			}
	   	};
	   	mHandler = new Handler();
	   	
	   	disableAnimationRunnable = new Runnable() {
			@Override @SuppressLint("NewApi")
			public void run() {
				SonrLog.d(TAG, "disable transition animation");
				alarmTable.setLayoutTransition(null);
				return;
			}};
   		// The picker container is looked up in the activity's layout, not in rootView.
   		timePickerV = getActivity().findViewById(R.id.timePicker);
   		sortByTime = AlarmsPreferences.getSortByAlarmTime();
   		gridList = AlarmsPreferences.getGridListAlarm();
   		// Binds every view field and click listener. This must run before the undo bar is built
   		// and before anything touches alarmTable.
   		updateViews(rootView);

        undoBar = new HdUndoBar(rootView.findViewById(R.id.undoView), this);
        
		// After recreation, this restores which alarm was being edited and lets the undo bar
		// restore a pending delete token.
		if(savedInstanceState != null) {
			currentAlarmId = savedInstanceState.getInt("currentAlarmId");
			if(currentAlarmId != -1) {
				currentAlarm = HdAlarm.getAlarmById(currentAlarmId);
			}
			undoBar.onRestoreInstanceState(savedInstanceState);
		}
		return rootView;
	}
	
	@SuppressLint("NewApi")
	private void enableAnimation(boolean enable) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			SonrLog.d(TAG,"enable layout transition: " + enable + " version: " + Build.VERSION.SDK_INT);
			mHandler.removeCallbacks(disableAnimationRunnable);
			if(enable) {
				alarmTable.setLayoutTransition(new LayoutTransition());
			}else{
				mHandler.postDelayed(disableAnimationRunnable, 1000);
			}
		}
	}

	@Override
	public void onUndo(Parcelable token) {
		try{
			Bundle bundle = (Bundle)token;
			int id = bundle.getInt("id");
			int position = bundle.getInt("position");
			SonrLog.d(TAG,"undo deleting alarm id: " + bundle.getInt("id") + "@" + position);
			HdAlarm.undoDeleteAlarmById(id);
			if(gridList) {
				populateTable();
			}else{
				int width = getTimeDisplayWidth();
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				enableAnimation(true);
				// position is the child index recorded at delete time. The trailing dummy item is
				// still in place, so a row that was last comes back just before it.
				addAlarmView(inflater, width, HdAlarm.getAlarmById(id), position);
				enableAnimation(false);
			}
			updateControls();
		}catch(Exception e){
			SonrLog.w(TAG, "unable to undo: " + e.getMessage());
		}
	}
	@Override
	public void onConfirm(Parcelable token) {
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets a time edit in progress survive recreation; onCreateView reads this key back.
		outState.putInt("currentAlarmId", currentAlarmId);
		if(undoBar != null) {
			undoBar.onSaveInstanceState(outState);
		}
	}
	
	@Override
	public void onDestroyView() {
		// Hides the undo bar, drops every click listener and view reference, and cancels the
		// pending animation-disable callback so nothing posted later touches the released
		// alarmTable. mHandler becomes null, so enableAnimation must not run after this.
		if (undoBar != null && undoBar.isVisible()) 	{
			undoBar.hideUndoBar(true);
		}
		HdToast.cancel();
		
		addNewBtn.setOnClickListener(null);
	    addFirst.setOnClickListener(null);
	    sortView.setOnClickListener(null);
	    gridView.setOnClickListener(null);	    
	    settingsView.setOnClickListener(null);
	    bottomBarView.setOnClickListener(null);
	    detailsLongClickListener = null;
	    
		if(mHandler != null) {
			mHandler.removeCallbacks(disableAnimationRunnable);mHandler = null;
		}
	    disableAnimationRunnable = null;
		addFirst = null;
		scrollView = null;
		barView = null;
		bottomBarView = null;
		settingsView = null;
		sortView = null;
		gridView = null;
		addNewBtn = null;

		alarmTable = null;
        undoBar = null;
        currentView = null;
        activeRow = null;
        timePickerV = null;
        timePicker = null;
		super.onDestroyView();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds from storage on every resume, so changes made while another activity was in
		// front are shown.
		populateTable();
		updateControls();
		
	}
	@Override
	public void setUserVisibleHint (boolean isVisibleToUser) {	
		super.setUserVisibleHint(isVisibleToUser);
		if(isVisibleToUser) {
			if(DeveloperPreferences.getEnable()) {
				SonrLog.d(TAG, "developer mode enabled");
			    TEST = true;
			    ADS_INTERVAL = 5*60*1000;
			}else{
				ADS_INTERVAL = (7*24*60*60*1000);	
			}
			// Ads are considered only until HdInfoPosted is set, unless TEST is on. HdAdsTime
			// holds the last time they were handled, and -1 means never.
			if(!SonrPreferences.getPreference(getActivity(), "HdInfoPosted", false) || TEST) {
			    long ms = SonrPreferences.getPreference(getActivity(), "HdAdsTime", (long)-1);
			    long now = System.currentTimeMillis();
			    SonrLog.d(TAG,"ms: "+ ms +"@now: " + now);
				// Example: with the one-week interval of 604800000 ms and a stored time eight days
				// back, the difference exceeds it and AdsActivity starts. On the first visit ms is
				// -1, so the test passes but no activity starts; only now is stored, so the first
				// launch waits a full interval.
				if((now-ms) > ADS_INTERVAL) { 
					if(ms != -1) {
					  startActivity(new Intent(getActivity(),AdsActivity.class));
					}
			      SonrPreferences.savePreference(getActivity(), "HdAdsTime", now);	
				}
			}
		
		  // Rebuilds only while the view exists, and only when HdAlarm.changed is set or the
		  // 24-hour setting differs from savedTimeFormat.
		  if(alarmTable != null && (HdAlarm.changed || savedTimeFormat != DefaultSettingsPreferences.getClock24Format())) {
		  	  populateTable();
		  	  updateControls();
		  }
		}else{
		  HdToast.cancel();
		  if(timePickerActive && timePicker != null) {
		  	  timePicker.dismiss(-1);
		  	  timePickerActive = false;
		  	  timePicker = null;
		  }
		}
	}

	@Override
	public boolean onBackPressed() {
		HdToast.cancel();
        if (undoBar != null && undoBar.isVisible()) 	{
        	undoBar.hideUndoBar(true);
    		return true;
        }
        
		if(timePickerActive && timePicker != null) {
			timePicker.dismiss(0);
			timePickerActive = false;
			timePicker = null;
    		return true;
		}
        return false;
	}
	private void updateViews(View root) {
			// scrollView is taken as alarmTable's direct parent. The layout must keep the list
			// directly inside its ScrollView for the scrolling in onShowDetails to work.
			alarmTable = (LinearLayout)root.findViewById(R.id.alarmList);
			scrollView = (ScrollView)alarmTable.getParent();
			addNewBtn = root.findViewById(R.id.addNew);
			addFirst = root.findViewById(R.id.addFirst);
			sortView = (ImageView)root.findViewById(R.id.sort);
			gridView = (ImageView)root.findViewById(R.id.gridView);
			barView = root.findViewById(R.id.alarmCtrls);
			bottomBarView = root.findViewById(R.id.bottomBar);
			settingsView = root.findViewById(R.id.settings);
			SonrViewUtils.setAlpha(settingsView, 0.6F);
		
			addNewBtn.setOnClickListener(this);
		    addFirst.setOnClickListener(this);
		    sortView.setOnClickListener(this);
		    gridView.setOnClickListener(this);
		    settingsView.setOnClickListener(this);
		    bottomBarView.setOnClickListener(this);
	}
	
	/**
	 * Measures the sample text unconstrained, since a measure spec of 0 is UNSPECIFIED, and adds
	 * one pixel. The result is a fixed width applied to every row's time so the rows line up.
	 */
	private int measureTimeDisplayWidth(TextView v) {
	    String text = "12::28";
	    v.setText(text);
	    v.measure(0, 0);
	    int width = v.getMeasuredWidth();
	    return width+1;

	}
	private void updateControls() {
		// More than one child means at least one alarm, because each rebuild appends a dummy item
		// after the alarms. With only the dummy, or with no children after deleteAll, the
		// add-first prompt replaces the add button and the control bar.
		if(alarmTable.getChildCount() > 1) {
			addFirst.setVisibility(View.GONE);
			addNewBtn.setVisibility(View.VISIBLE);
			barView.setVisibility(View.VISIBLE);
		}else{
			addFirst.setVisibility(View.VISIBLE);
			addNewBtn.setVisibility(View.GONE);
			barView.setVisibility(View.GONE);
		}
	}

	/**
	 * The time is shown in the alarm's own stored time zone. The date line comes from nextTimeMs,
	 * formatted in the device's default zone.
	 */
	private void setTimeDisplay(TextView date, TextView time, TextView amPm, HdAlarm.Alarm alarm) {
		boolean am = false;
	   	Calendar calendar = Calendar.getInstance();
	   	calendar.setTimeZone(TimeZone.getTimeZone(alarm.timeZone));
	    calendar.setTimeInMillis(alarm.timeMs);
	    int minutes = calendar.get(Calendar.MINUTE);
		int hours;
	    if(DefaultSettingsPreferences.getClock24Format()) {
		  hours = calendar.get(Calendar.HOUR_OF_DAY);
		  time.setText(String.format("%02d:%02d", hours, minutes));
		  amPm.setVisibility(View.GONE);
	    }else{
		  // Calendar.HOUR runs from 0 to 11, so 0 becomes 12. For example, 12:05 in the afternoon
		  // has HOUR 0 and AM_PM PM, and shows as 12:05 PM.
		  hours = calendar.get(Calendar.HOUR);
	      am = calendar.get(Calendar.AM_PM) == Calendar.AM;
		  if(hours == 0)
			 hours = 12;
		  time.setText(String.format("%d:%02d ", hours, minutes));
		  amPm.setText(am ? "AM":"PM");
		  amPm.setVisibility(View.VISIBLE);
	    }
	    date.setText((new SimpleDateFormat("MMM d, yyy")).format(new Date(alarm.nextTimeMs)));
	}

	private void onSettings(View v) {
		if (undoBar != null && undoBar.isVisible()) 	{
			undoBar.hideUndoBar(true);
		}
		HdToast.cancel();
		startActivity(new Intent(getActivity(), SettingsActivity.class));		
		
	}
	@Override
	public void onClick(View v) {
		// One handler for every clickable view in the table and the toolbar, dispatched on view
		// id. Rows and grid cells have the alarm id as their view id and reach the default branch,
		// which opens the editor for that id.
		switch(v.getId())	{
		case R.id.settings:
			onSettings(v);
			break;
		case R.id.delete:
			onDelete(v);
			break;
		case R.id.preview:
			onPreview(v);
			break;
		case R.id.addNew:
		case R.id.addFirst:
			// Skipped when SonrViewUtils.isDoubleClick reports a repeated tap, so the editor is
			// not started twice.
			if(!SonrViewUtils.isDoubleClick())
				addNew(v);
			break;
		case R.id.bottomBar:
			break;
		case R.id.sort:
			if (undoBar != null && undoBar.isVisible()) 	{
				undoBar.hideUndoBar(true);
			}
			HdToast.cancel();
			// Flips the order, saves it and rebuilds. The rebuild also updates the sort icon's
			// opacity.
			sortByTime = sortByTime ? false : true;
			AlarmsPreferences.setSortByAlarmTime(sortByTime);
			populateTable();
			break;
		case R.id.gridView:
			if (undoBar != null && undoBar.isVisible()) 	{
				undoBar.hideUndoBar(true);
			}
			HdToast.cancel();
			gridList = gridList ? false : true;
			AlarmsPreferences.setGridListAlarm(gridList);
			populateTable();
			break;
		case R.id.showDetails:
			onShowDetails(v);
			break;
		case R.id.setTime:
			onSetTime(v);
			break;
		case R.id.copy:
			onCopy(v);
			break;
		case R.id.options:
			onOptions(v);
			break;
		default:
			editAlarm(v);
			break;
		}
	}

	/**
	 * Tag on each row or cell. showDetails records whether a list row's details panel is expanded,
	 * and every freshly built view starts with it false.
	 */
	private class ViewHolder {
		boolean showDetails;
		public ViewHolder(boolean details) {
			showDetails = details;
		}
	}
	/**
	 * Toggles a list row's details panel. The button's parent is the row, whose tag holds the
	 * expanded state and whose id is the alarm id. Expanding fills each detail line from the alarm
	 * and hides lines whose setting is off. Both directions then run a drop-down animation and
	 * afterwards scroll the row into view.
	 */
	private void onShowDetails(View view) {
		if (undoBar != null && undoBar.isVisible()) 	{
			undoBar.hideUndoBar(true);
		}
		HdToast.cancel();
		activeRow = (LinearLayout)view.getParent();
		ViewHolder holder = (ViewHolder)activeRow.getTag();
		holder.showDetails = holder.showDetails ? false : true;
		if(holder.showDetails) {
			HdAlarm.Alarm alarm = HdAlarm.getAlarmById(activeRow.getId());
			activeRow.findViewById(R.id.showDetails).setSelected(true);
			SonrViewUtils.smoothFade(activeRow.findViewById(R.id.moreActions), false, getResources().getInteger(R.integer.anim_fade_time));
			((ImageView)activeRow.findViewById(R.id.collapse)).setImageResource(R.drawable.ic_action_collapse_light);
			
			View disp = activeRow.findViewById(R.id.soundTypeView);
			// sound types: 1 player, 2 tone, 3 song, 4 playlist, 5 artist, 6 voice
			if(alarm.soundType == 1)	{
				disp.setVisibility(View.GONE);
				
			}else{
				disp.setVisibility(View.VISIBLE);
				TextView v = (TextView)activeRow.findViewById(R.id.soundTypeName);
				TextView valueView = (TextView)activeRow.findViewById(R.id.soundTypeValue);
				if(alarm.soundType == 3) {
					v.setText(getString(R.string.song));
					String music = SonrMusicStore.getTitleById(getActivity(), alarm.musicId); 
					// A null title from SonrMusicStore falls back to the please-select prompt;
					// artists below are handled the same way.
					if(music == null) {
						music = getString(R.string.please_select_one);
					}
					valueView.setText(music);
				}else if(alarm.soundType == 2) {
					v.setText(getString(R.string.tone));
					valueView.setText((new SonrAlarmTone(getActivity())).getName(alarm.toneId));
				}else if(alarm.soundType == 4) {
					v.setText(getString(R.string.playlist));
					valueView.setText((new SonrPlaylist(getActivity(), alarm.playlistId)).getName());
				}else if(alarm.soundType == 5) {
					v.setText(getString(R.string.artist));
					String artist = SonrMusicStore.getArtistById(getActivity(), alarm.artistId);
					if(artist == null) {
						artist = getString(R.string.please_select_one);
					}
					valueView.setText(artist);
				}else if(alarm.soundType == 6) {
					v.setText(getString(R.string.voice));
					String voice = alarm.voice;
					if(voice == null || voice.length() < 1) {
						voice = getString(R.string.please_select_one);
					}else{
						// Voice names drop everything from the last dot, so "wake.up.mp3" shows as
						// "wake.up". A name without a dot is shown unchanged.
						int n = voice.lastIndexOf('.');
						if(n != -1) {
							voice = voice.substring(0, n);
						}
					}
					valueView.setText(voice);
				}
			}
			disp = activeRow.findViewById(R.id.launchAppView);
			// flag 1: launch an app with the alarm
			if((alarm.flags & HdAlarm.ALARM_FLAGS_LAUNCH_APP) != 0)	{
				disp.setVisibility(View.VISIBLE);
				String name = null;
				// If the package cannot be resolved, info is null and the label falls back to the
				// unknown string.
				ApplicationInfo info = SonrAppUtils.getAppInfoByPackageName(getActivity(), alarm.launchApp);
				if(info != null) {
					PackageManager pm = getActivity().getPackageManager();
					name = info.loadLabel(pm).toString();
				}
				if(name == null)
					name = getString(R.string.unknown);
				TextView v = (TextView)activeRow.findViewById(R.id.appName);
				v.setText(name);
			}else{
				disp.setVisibility(View.GONE);
			}
			
			disp = activeRow.findViewById(R.id.vibrateView);
			if(alarm.bVibrate) {
				disp.setVisibility(View.VISIBLE);
				TextView v = (TextView)activeRow.findViewById(R.id.vibrate);
				v.setText(getString(alarm.bVibrate ? R.string.on : R.string.off));
			}else{
				disp.setVisibility(View.GONE);
			}

			disp = activeRow.findViewById(R.id.snoozeView);
			// snoozeMethod -1 hides the whole snooze block. 0 keeps the repeat and interval lines
			// but hides the method and difficulty lines. Any other value shows all four.
			if(alarm.snoozeMethod == -1)	{
				disp.setVisibility(View.GONE);
			}else{
				disp.setVisibility(View.VISIBLE);
				if(alarm.snoozeMethod != 0) {
					activeRow.findViewById(R.id.snoozeMethodDisplay).setVisibility(View.VISIBLE);
					activeRow.findViewById(R.id.snoozeDifficultyDisplay).setVisibility(View.VISIBLE);
					TextView v = (TextView)activeRow.findViewById(R.id.snoozeMethod);
					v.setText(AlarmSettings.getSnoozeMethodText(alarm.snoozeMethod));
					TextView difficultyView = (TextView)activeRow.findViewById(R.id.snoozeDifficulty);
					difficultyView.setText(AlarmSettings.getDifficultLevelText(alarm.snoozeDifficulty));
				}else {
					activeRow.findViewById(R.id.snoozeMethodDisplay).setVisibility(View.GONE);
					activeRow.findViewById(R.id.snoozeDifficultyDisplay).setVisibility(View.GONE);
				}
				activeRow.findViewById(R.id.snoozeRepeatsDisplay).setVisibility(View.VISIBLE);
				TextView v = (TextView)activeRow.findViewById(R.id.snoozeRepeats);
				v.setText(AlarmSettings.getSnoozeRepeatsText(alarm.snoozeTimes));
				activeRow.findViewById(R.id.snoozeIntervalDisplay).setVisibility(View.VISIBLE);
				TextView intervalView = (TextView)activeRow.findViewById(R.id.snoozeInterval);				
				// a dynamic snooze interval can be changed as the alarm rings
				if((alarm.flags & HdAlarm.ALARM_FLAGS_DYNAMIC_SNOOZE) != 0)  {
					intervalView.setText("+- " + AlarmSettings.getSnoozePeriodText(alarm.snoozeInterval));
				}else{
					intervalView.setText(AlarmSettings.getSnoozePeriodText(alarm.snoozeInterval));
				}

			}
			
			disp = activeRow.findViewById(R.id.dismissView);
			if(alarm.dismissMethod == 0) {
				disp.setVisibility(View.GONE);
			}else{
				disp.setVisibility(View.VISIBLE);
				activeRow.findViewById(R.id.dismissDifficultyDisplay).setVisibility(View.VISIBLE);
				TextView v = (TextView)activeRow.findViewById(R.id.dismissDifficulty);
				v.setText(AlarmSettings.getDifficultLevelText(alarm.dismissDifficulty));
				TextView methodView = (TextView)activeRow.findViewById(R.id.dismissMethod);
				methodView.setText(AlarmSettings.getDismissMethodText(alarm.dismissMethod));
			}
			
			disp = activeRow.findViewById(R.id.fadeInIntervalView);
			if(alarm.fadeInInterval == 0) {
				disp.setVisibility(View.GONE);
			}else{
				disp.setVisibility(View.VISIBLE);
				TextView v = (TextView)activeRow.findViewById(R.id.fadeInterval);
				v.setText(AlarmSettings.getFadeInIntervalText((int)alarm.fadeInInterval));
			}
			
		    final AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);	
	        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			TextView v = (TextView)activeRow.findViewById(R.id.maxVolume);
			// Shown as a share of the music stream maximum, using integer division. For example,
			// maxVolume 7 with a maximum of 15 gives 700/15, shown as 46%.
			v.setText((alarm.maxVolume*100)/max + "%");
		}else{
			SonrViewUtils.smoothFade(activeRow.findViewById(R.id.moreActions), true, getResources().getInteger(R.integer.anim_fade_time));
			((ImageView)activeRow.findViewById(R.id.collapse)).setImageResource(R.drawable.ic_action_expand_light);
			activeRow.findViewById(R.id.showDetails).setSelected(false);
		}
		View detailsV = activeRow.findViewById(R.id.details);
		// The animation expands or collapses the details view according to the new showDetails
		// value.
		SonrDropDownAnimation anim = new SonrDropDownAnimation(detailsV, getResources().getInteger(R.integer.anim_dropdown_time), holder.showDetails);
		anim.setAnimationListener(new Animation.AnimationListener() {
		        @Override
		        public void onAnimationStart(Animation a) {}
		        @Override
		        public void onAnimationRepeat(Animation a) {}
		        @Override
		        public void onAnimationEnd(Animation a) {				
						// Posted to the ScrollView so the scroll is computed after the layout pass
						// that follows the animation, when the row's final height and position are
						// known.
						scrollView.post(new Runnable() 
						{
							public void run() {
								if(activeRow != null) {
									try{
										int scrollBy = 0;
										Rect visibleBounds = new Rect();
										// False means no part of the row is visible, so the row's
										// top is scrolled to. If the row is partly visible with
										// its top clipped, visibleBounds.top is above 0 and the
										// view scrolls up by the hidden amount.
										if(activeRow.getLocalVisibleRect(visibleBounds))	{
											if(visibleBounds.height() < activeRow.getHeight()) {
												if(visibleBounds.top > 0) {
													scrollBy = (visibleBounds.height()-activeRow.getHeight());
												}else{
													// Here the bottom is clipped, so the view scrolls
													// down by the hidden amount, capped at the row's
													// distance below the ScrollView's top. Example: a
													// row 600 tall with 200 showing, whose top is 150
													// below the ScrollView's top, scrolls by 150 rather
													// than 400, so its top is not pushed out of view.
													scrollBy = (activeRow.getHeight()-visibleBounds.height());
													int [] location = new int[2];
													scrollView.getLocationOnScreen(location);
													int parentVisibleTop = location[1];
													activeRow.getLocationOnScreen(location);
													int adjustment = location[1]-parentVisibleTop;
													if(scrollBy > adjustment) {
														scrollBy = adjustment;
													}
												}
												SonrViewUtils.smoothScrollY(scrollView, scrollView.getScrollY()+scrollBy);
											}
										}else {
											SonrViewUtils.smoothScrollY(scrollView, activeRow.getTop());
										}
									}catch(Exception e) {
									}
								}
							}
					});
		        }
		    });
		detailsV.startAnimation(anim);
	}

	/**
	 * Inflates a list row that is never attached to alarmTable, only to measure its time TextView
	 * with the row's own text style.
	 */
	private int getTimeDisplayWidth() {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout row = (LinearLayout)inflater.inflate(R.layout.alarm_list_item, alarmTable, false);
		TextView alarmTime = (TextView)row.findViewById(R.id.alarmTime);		
		return measureTimeDisplayWidth(alarmTime);
	}
	
	/**
	 * Builds one list row for the alarm and inserts it at the given child index. The row takes the
	 * alarm id as its view id, and the handlers read it back by walking up from the tapped child,
	 * so the nesting in alarm_list_item must stay as they expect. Inactive alarms keep the
	 * layout's text color; active ones get the base color.
	 */
	private void addAlarmView(LayoutInflater inflater,int width,HdAlarm.Alarm alarm,int position) {
		LinearLayout row = (LinearLayout)inflater.inflate(R.layout.alarm_list_item, alarmTable, false);
        final View setTimeV = row.findViewById(R.id.setTime);
		TextView alarmDate = (TextView)setTimeV.findViewById(R.id.alarmDate);
		TextView alarmTime = (TextView)setTimeV.findViewById(R.id.alarmTime);
		TextView amPm = (TextView)setTimeV.findViewById(R.id.amPm);
		final View briefV = row.findViewById(R.id.brief);
		View holderV = briefV.findViewById(R.id.nameSchedule);
		TextView alarmName = (TextView)holderV.findViewById(R.id.alarmName);
		TextView alarmSchedulle = (TextView)holderV.findViewById(R.id.alarmSchedulle);
		
		if (alarm.bActive) {
			alarmTime.setTextColor(Color.parseColor(getString(R.color.base_text_color)));
			amPm.setTextColor(Color.parseColor(getString(R.color.base_text_color)));
			alarmName.setTextColor(Color.parseColor(getString(R.color.base_text_color)));
			alarmSchedulle.setTextColor(Color.parseColor(getString(R.color.base_text_color)));
		}
	    
		alarmTime.setWidth(width);
		setTimeDisplay(alarmDate, alarmTime, amPm, alarm);	
		alarmTime.setHorizontallyScrolling(false);
	    row.setId(alarm.id);
	    // Re-points currentView at the rebuilt row of an alarm whose time is being edited, since
	    // the old row was removed.
	    if(alarm.id == currentAlarmId){
	    	currentView = row;
	    }
		alarmSchedulle.setText(AlarmSettings.getRepeatModeText(alarm.repeat, alarm.repeatMap));
		CompoundButton mSwitcher = (CompoundButton) briefV.findViewById(R.id.togglebutton);
		// setChecked runs before the listener is attached, so filling the row does not trigger
		// onCheckedChanged.
		mSwitcher.setChecked(alarm.bActive);
		mSwitcher.setOnCheckedChangeListener(this);
	    
		alarmName.setText(alarm.name);
		// A long press on the row opens options through onLongClick. The details button uses
		// detailsLongClickListener, which reaches the same dialog through showOptions.
		row.setOnLongClickListener(this);
		row.setOnClickListener(this);
		View v = row.findViewById(R.id.showDetails);
		v.setOnLongClickListener(detailsLongClickListener);
		v.setOnClickListener(this);
		setTimeV.setOnClickListener(this);
		
		holderV = row.findViewById(R.id.actions);
		holderV.findViewById(R.id.delete).setOnClickListener(this);
		holderV.findViewById(R.id.preview).setOnClickListener(this);
		holderV.findViewById(R.id.copy).setOnClickListener(this);
		holderV.findViewById(R.id.options).setOnClickListener(this);
		
		SonrViewUtils.setAlpha(holderV, 0.5F);
		
		row.setTag(new ViewHolder(false));
		alarmTable.addView(row, position);
	}
	
	/**
	 * Fills one grid cell much like a list row, but the cell itself takes the alarm id and its
	 * long press opens options directly. Among the actions, only delete is wired, and the cell has
	 * no schedule line.
	 */
	private void addTableItem(View itemV,HdAlarm.Alarm alarm) {
		TextView alarmDate = (TextView)itemV.findViewById(R.id.alarmDate);
		TextView alarmTime = (TextView)itemV.findViewById(R.id.alarmTime);
		TextView amPm = (TextView)itemV.findViewById(R.id.amPm);
		TextView alarmName = (TextView)itemV.findViewById(R.id.alarmName);
		if (alarm.bActive) {
			alarmTime.setTextColor(Color.parseColor(getString(R.color.base_text_color)));
			amPm.setTextColor(Color.parseColor(getString(R.color.base_text_color)));
			alarmName.setTextColor(Color.parseColor(getString(R.color.base_text_color)));
		}
		setTimeDisplay(alarmDate, alarmTime, amPm, alarm);	
		alarmTime.setHorizontallyScrolling(false);
	    itemV.setId(alarm.id);
	    if(alarm.id == currentAlarmId){
	    	currentView = itemV;
	    }
		CheckBox mSwitcher = (CheckBox) itemV.findViewById(R.id.toggleSwitch);
		mSwitcher.setChecked(alarm.bActive);
		mSwitcher.setOnCheckedChangeListener(this);
		alarmName.setText(alarm.name);
		itemV.setOnLongClickListener(detailsLongClickListener);
		itemV.setOnClickListener(this);
		View v = itemV.findViewById(R.id.delete);
		v.setOnClickListener(this);
		
		itemV.setTag(new ViewHolder(false));
	}
	
	/**
	 * Packs alarms into grid rows of three or four cells; the count depends on whether the
	 * inflated grid layout has an item4 cell. item counts the cells filled in the current row, and
	 * a full row is added with item reset to 0. A partly filled last row is added after the loop,
	 * with its unused cells INVISIBLE so the used ones keep their width. Example: seven alarms at
	 * four per row give one full row and a row of three with item4 hidden.
	 */
	private void populateTableAsGrid(List<HdAlarm.Alarm> alarms) { 
		int item = 0;
		int itemsPerRow = 0;
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout row = null;
		final Iterator<HdAlarm.Alarm> iterator=alarms.iterator();
		while(iterator.hasNext()) {
			HdAlarm.Alarm alarm = iterator.next();
			// A new row is inflated whenever item is back at 0, which is also how the first alarm
			// starts the first row.
			if(item == 0) {
				row = (LinearLayout)inflater.inflate(R.layout.alarm_grid_list_item, alarmTable, false);
				if(row.findViewById(R.id.item4) == null)
					itemsPerRow = 3;
				else
					itemsPerRow = 4;
			}
			
			item++;
			View itemV = null;
			switch(item)	{
			case 1:
				itemV = row.findViewById(R.id.item1);
				break;
			case 2:
				itemV = row.findViewById(R.id.item2);
				break;
			case 3:
				itemV = row.findViewById(R.id.item3);
				break;
			case 4:
				itemV = row.findViewById(R.id.item4);
				break;
			}

			SonrLog.d(TAG,"adding: " + itemV + "/" + alarm + "/" + item);
			addTableItem(itemV, alarm);
			if(item == itemsPerRow) {
				item = 0;				
				alarmTable.addView(row);
			}
		}
		if(item != 0) {
			alarmTable.addView(row);
			if(itemsPerRow == 3) {
				switch(item)	{
				case 1:
					row.findViewById(R.id.item2).setVisibility(View.INVISIBLE);
	 				row.findViewById(R.id.item3).setVisibility(View.INVISIBLE);
	 				break;
				case 2:
					row.findViewById(R.id.item3).setVisibility(View.INVISIBLE);
					break;
				}
			}else{
				switch(item)	{
				case 1:
					row.findViewById(R.id.item2).setVisibility(View.INVISIBLE);
	 				row.findViewById(R.id.item3).setVisibility(View.INVISIBLE);
	 				row.findViewById(R.id.item4).setVisibility(View.INVISIBLE);
	 				break;
				case 2:
					row.findViewById(R.id.item3).setVisibility(View.INVISIBLE);
	 				row.findViewById(R.id.item4).setVisibility(View.INVISIBLE);
	 				break;
				case 3:
					row.findViewById(R.id.item4).setVisibility(View.INVISIBLE);
	 				break;
	
				}
			}
		}
	   // The dummy item is appended after the grid rows, and updateControls counts on it being
	   // there.
	   alarmTable.addView(inflater.inflate(R.layout.dummy_list_item, alarmTable, false));

	   SonrViewUtils.setAlpha(sortView, sortByTime ? 1.0F : 0.5F);
	   SonrViewUtils.setAlpha(gridView, gridList ? 1.0F : 0.5F);
	   savedTimeFormat = DefaultSettingsPreferences.getClock24Format();
	   // Clearing HdAlarm.changed marks the display as current, so setUserVisibleHint skips
	   // rebuilding until something sets the flag again.
	   HdAlarm.changed = false;
	}
	
	/**
	 * Clears the table and rebuilds it either as a grid or as list rows at indexes 0 upward,
	 * ending with the dummy item. Every row gets a new ViewHolder, so any expanded details
	 * collapse. The list branch repeats the same closing steps as the grid builder.
	 */
	private void populateTable() {
		alarmTable.removeAllViews();
		List<HdAlarm.Alarm> alarms = HdAlarm.getAllAlarms(sortByTime);
		if(gridList) {
			populateTableAsGrid(alarms);
		}else{
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The time width is measured once and shared by every row.
			final int width = getTimeDisplayWidth();
			int item = 0;
			final Iterator<HdAlarm.Alarm> iterator=alarms.iterator();
			while(iterator.hasNext()) {
				HdAlarm.Alarm alarm = iterator.next();
				addAlarmView(inflater, width, alarm, item++);
			}
		   alarmTable.addView(inflater.inflate(R.layout.dummy_list_item, alarmTable, false));
		   SonrViewUtils.setAlpha(sortView, sortByTime ? 1.0F : 0.5F);
		   SonrViewUtils.setAlpha(gridView, gridList ? 1.0F : 0.5F);
		   savedTimeFormat = DefaultSettingsPreferences.getClock24Format();
		   HdAlarm.changed = false;
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
       	if (undoBar != null && undoBar.isVisible()) 	{
			undoBar.hideUndoBar(true);
		}
       	View row; 
       	if(gridList) {
       		row = (View)buttonView.getParent();
       	}else{
       		row = (View) buttonView.getParent().getParent().getParent();
       	}
		HdAlarm.enableAlarmById(row.getId(), buttonView.isChecked());
		int color=0;
		
		if (buttonView.isChecked()) {
			HdToast.show(getActivity(), (View) row.getParent(), row, -1, -1, getString(R.string.next_alarm_in) + " " + AlarmSettings.describeTimeFromNow(getActivity(), HdAlarm.getAlarmById(row.getId()).nextTimeMs));
		}else{
			HdToast.cancel();
		}
		TextView alarmTime = (TextView) row.findViewById(R.id.alarmTime);
		TextView amPm = (TextView) row.findViewById(R.id.amPm);
		TextView alarmName = (TextView) row.findViewById(R.id.alarmName);
		TextView alarmSchedulle = (TextView) row.findViewById(R.id.alarmSchedulle);
		TextView alarmDate = (TextView) row.findViewById(R.id.alarmDate);

		color=buttonView.isChecked() ? R.color.base_text_color : R.color.gray_text_color;
		alarmTime.setTextColor(Color.parseColor(getString(color)));
		amPm.setTextColor(Color.parseColor(getString(color)));
		alarmName.setTextColor(Color.parseColor(getString(color)));		
		// Grid cells have no schedule line, so this lookup is null there.
		if(alarmSchedulle != null){
			alarmSchedulle.setTextColor(Color.parseColor(getString(color)));

		}

		// Fetched after enableAlarmById, so the redraw uses the stored alarm as it now stands.
		HdAlarm.Alarm alarm = HdAlarm.getAlarmById(row.getId());
		
		setTimeDisplay(alarmDate, alarmTime, amPm, alarm);	
	}
	@Override
	public boolean onLongClick(View view) {
		if (undoBar != null && undoBar.isVisible()) 	{
			undoBar.hideUndoBar(true);
		}
		
		HdToast.cancel();
		currentAlarm = HdAlarm.getAlarmById(view.getId());
		currentView = view;
		final AlarmOptionsDialog dialog = new AlarmOptionsDialog(this.getActivity(),this,currentAlarm.name);
		dialog.show();
		return true;
	}

  	private void onPreview(View v) {
  		// The preview button sits four levels below the row in alarm_list_item, so four getParent
  		// calls reach the view that carries the alarm id.
  		currentView = (View)v.getParent().getParent().getParent().getParent();
  		currentAlarm = HdAlarm.getAlarmById(currentView.getId());
  		previewAlarm();
  	}

	private void copyAlarm() {
		// If the name already starts with the copy_of string, it is kept as is instead of being
		// prefixed twice. The chosen name comes back through the list-taking onClick with id
		// R.id.duplicate.
		String name = currentAlarm.name.startsWith(getString(R.string.copy_of)) ? currentAlarm.name : getString(R.string.copy_of) + " " + currentAlarm.name;
		(new RenameDialog(getActivity(),R.id.duplicate, this, getString(R.string.duplicate_alarm), currentAlarm.name, name)).show();
	}
  	private void onCopy(View v) {
    	if (undoBar != null && undoBar.isVisible()) 	{
			undoBar.hideUndoBar(true);
		}

    	HdToast.cancel();
      	currentView = (View)v.getParent().getParent().getParent().getParent();
  		currentAlarm = HdAlarm.getAlarmById(currentView.getId());
  		copyAlarm();
  	}
    	
	private void showOptions(View row) {
		// Shared by the details-button long press and the options button.
		currentView = row;
		currentAlarm = HdAlarm.getAlarmById(currentView.getId());
		final AlarmOptionsDialog dialog = new AlarmOptionsDialog(this.getActivity(),this,currentAlarm.name);
		dialog.show();
	}

	private void onOptions(View v) {
    	if (undoBar != null && undoBar.isVisible()) 	{
    		undoBar.hideUndoBar(true);
		}
    	HdToast.cancel();
      	showOptions((View)v.getParent().getParent().getParent().getParent());
	}

	/**
	 * Deletes the alarm of currentView and offers undo. The token records the id and the current
	 * child index before any view is removed, because onUndo needs both to put the row back. In
	 * list mode the row is removed with animation before HdAlarm is called. Grid mode deletes
	 * first, because populateTable reloads from HdAlarm.
	 */
	private void delete() {
		try{
			final int id = currentView.getId();
			Bundle token = new Bundle();
			token.putInt("id", id);
			token.putInt("position", getCurrentViewPosition(currentView));
			if(gridList) {
				HdAlarm.undoableDeleteAlarmById(id);
				populateTable();
				updateControls();				
			}else{
				enableAnimation(true);
				alarmTable.removeView(currentView);
				enableAnimation(false);
				updateControls();
				HdAlarm.undoableDeleteAlarmById(id);
			}
	        if (undoBar != null)	{		
	        	undoBar.showUndoBar(false, getString(R.string.alarm_deleted), token, 0);
	        }	
		}catch(Exception e){
			SonrLog.w(TAG, "unable to delete: " + e.getMessage());
		}
		
	}

	/**
	 * Opens the time picker for the tapped time area, whose parent's parent is the row.
	 * currentAlarmId is set so a rebuild during editing keeps currentView on the new row, and it
	 * is cleared again once a change is saved.
	 */
	private void onSetTime(View v) {
		
		if (undoBar != null && undoBar.isVisible()) 	{
			undoBar.hideUndoBar(true);
		}

    	HdToast.cancel();
		currentView = (View)v.getParent().getParent();
		currentAlarm = HdAlarm.getAlarmById(currentView.getId());
		currentAlarmId = currentAlarm.id;
		/// add time picker  
		timePicker = new HdTimePicker(getActivity(), new HdTimePicker.TimePickerListener() {
			@Override
			public void onTimePickerClose(boolean save,long ms) {
				if(currentAlarm != null && save) {
					// Comparing whole seconds ignores millisecond differences; an unchanged time
					// skips the commit and the rebuild.
					if((currentAlarm.nextTimeMs/1000) == (ms/1000)) {
						SonrLog.d(TAG,"time did not change");
					}else{
					// old is the next ring time the picker started from, and now is the time the
					// user picked.
					Calendar old = Calendar.getInstance();
					old.setTimeInMillis(currentAlarm.nextTimeMs);
					Calendar now = Calendar.getInstance();
					now.setTimeInMillis(ms);
					if(old.get(Calendar.MONTH) != now.get(Calendar.MONTH) || old.get(Calendar.DAY_OF_MONTH) != now.get(Calendar.DAY_OF_MONTH)) {  /// the date changed
						currentAlarm.timeMs = ms;
					}else{	 /// same day: keep the stored date, update hour and minute only
						Calendar ref = Calendar.getInstance();
			        	ref.setTimeInMillis(currentAlarm.timeMs);
			        	ref.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
			        	ref.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
			        	currentAlarm.timeMs = ref.getTimeInMillis();
					}
					currentAlarm.skipCount = 0;
		    		HdAlarm.commitAlarm(currentAlarm);
		    		// The toast appears only for an active alarm, and it is shown before
		    		// populateTable replaces currentView.
		    		if(currentView != null && currentAlarm.bActive) {
		    			HdToast.show(getActivity(), (View) currentView.getParent(), currentView, -1, -1, getString(R.string.next_alarm_in) + " " + AlarmSettings.describeTimeFromNow(getActivity(), HdAlarm.getAlarmById(currentView.getId()).nextTimeMs));
		    		}
					currentAlarmId = -1;
		    		populateTable();
					}
		    	}
				// Cleared on every close, whether the time was saved, unchanged or not saved.
				timePickerActive = false;
				timePicker = null;
			}}, timePickerV, currentAlarm.nextTimeMs);	
		SonrViewUtils.smoothFade(timePickerV,false,getResources().getInteger(R.integer.anim_fade_time_short));	
		timePickerActive = true;
	}

	/**
	 * Scans children from the last one down to index 1, looking for v. Example: with rows A and B
	 * plus the dummy, B is found at 1. A view at index 0, a view not found, or an empty table all
	 * give 0.
	 */
	private int getCurrentViewPosition(View v) {
		int pos = alarmTable.getChildCount();
		do {
			pos--;
		}while(pos > 0 && alarmTable.getChildAt(pos) != v);
		return pos > 0 ? pos : 0;
	}

  	private void onDelete(View v) {
    	if (undoBar != null && undoBar.isVisible()) 	{
    		undoBar.hideUndoBar(true);
		}
    	HdToast.cancel();
    	// The delete button is a direct child of a grid cell, but three levels below a list row.
    	currentView = gridList ? (View)v.getParent() : (View)v.getParent().getParent().getParent();
  		delete();
  	}
  	
	/**
	 * Starts AlarmActivity in preview mode for currentAlarm. SINGLE_TOP reuses an instance already
	 * at the top, and CLEAR_TOP closes activities above a running one.
	 */
	private void previewAlarm() {
		Intent intent = new Intent(getActivity(), AlarmActivity.class);
    	intent.putExtra("Alarm_ID", currentAlarm.id);
    	intent.putExtra("AlarmPreview", true);
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		HdToast.cancel();
    	getActivity().startActivity(intent);
	}
	
	@Override
	public void onClick(Context context, int id, int which, boolean selected) {
		switch(which)	{
		case R.id.preview:
			previewAlarm();
			break;
		case R.id.sort:
			// Unlike the toolbar toggle, this sort choice is not saved to AlarmsPreferences.
			sortByTime = selected;
			populateTable();
			break;
		case R.id.duplicate:
    		copyAlarm();
			break;
		case R.id.rename:
    		(new RenameDialog(getActivity(),R.id.rename, this, getString(R.string.rename_alarm), currentAlarm.name, "")).show();
			break;
		case R.id.edit:
			Intent addNew = new Intent(getActivity(), AddNewAlarmActivity.class);
			addNew.setAction("EditAlarm");
			addNew.putExtra("Alarm_ID", currentAlarm.id);
			HdToast.cancel();
			startActivity(addNew);
			break;
			
		case R.id.deleteAll:
    		new WarningDialog(getActivity(),R.id.deleteAll, this, getString(R.string.delete_all_alarm)).show();
			break;
		}
		
	}
	@Override
	public void onClick(Context context, int id, int which, List<?> message) {
		try{		
		switch(id)	{
		case R.id.duplicate:
			// Only BUTTON_POSITIVE commits. Any other value, or an empty message, leaves the alarm
			// untouched.
			if(which == ISonrDialog.BUTTON_POSITIVE && !message.isEmpty()) {
				currentAlarm.id = -1;
				currentAlarm.name = (String)message.get(0);
	    		HdAlarm.commitAlarm(currentAlarm);
	    		populateTable();
    		}
			break;
		case R.id.rename:
			if(which == ISonrDialog.BUTTON_POSITIVE && !message.isEmpty()) {
				currentAlarm.name = (String)message.get(0);
	    		HdAlarm.commitAlarm(currentAlarm);
	    		populateTable();
    		}
			break;
		case R.id.deleteAll:
			if(which == ISonrDialog.BUTTON_POSITIVE) {
				// Deletes every stored alarm one at a time with no undo, then removes all table
				// views including the dummy. updateControls then sees zero children and shows the
				// add-first prompt.
				List<HdAlarm.Alarm> alarms = HdAlarm.getAllAlarms(false);
				final Iterator<HdAlarm.Alarm> iterator=alarms.iterator();
				while(iterator.hasNext()) {
		       		HdAlarm.Alarm alarm = iterator.next();
		        	HdAlarm.deleteAlarmById(alarm.id);
				}
				alarmTable.removeAllViews();
				updateControls();
    		}
			break;
		}	
		}catch(Exception e){
			SonrLog.e(TAG,"unexpected error: " + e.getMessage());
		}
	}
	

	/**
	 * v is a row or grid cell whose id is the alarm id; that id is passed to the editor with the
	 * EditAlarm action.
	 */
	private void editAlarm(View v) {
    	if (undoBar != null && undoBar.isVisible()) 	{
    		undoBar.hideUndoBar(true);
		}
    	HdToast.cancel();
		Intent addNew = new Intent(getActivity(), AddNewAlarmActivity.class);
		addNew.setAction("EditAlarm");
		addNew.putExtra("Alarm_ID", v.getId());
		startActivity(addNew);
	}
	
	private void addNew(View v) {
    	if (undoBar != null && undoBar.isVisible()) 	{
    		undoBar.hideUndoBar(true);
		}
    	HdToast.cancel();
		// Opens the same editor as editAlarm, but without the EditAlarm action or an alarm id.
		Intent addNew = new Intent(getActivity(), AddNewAlarmActivity.class);
		startActivity(addNew);
	}

	@Override
	public boolean gotoSleep(int mode) {
		// SCREEN_TIMEOUT: return to the home screen
		if(mode == HdFragmentActivity.SCREEN_TIMEOUT) {
			((HdFragmentActivity)getActivity()).goHome();
		}
		// Returns false for every mode, including after goHome.
		return false;
	}
}
