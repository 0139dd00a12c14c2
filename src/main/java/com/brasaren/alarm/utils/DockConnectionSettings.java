/*
 * Binds a dock settings panel to stored defaults in DefaultSettingsPreferences and, while SonrDock
 * reports a connection, to the device's AudioManager streams. The panel has four volume seek bars,
 * min/max buttons for each, four toggle switches and a collapsible volume section. Calls must run
 * in order: constructor, then initViews (gets the audio manager, finds views, sets seek ranges and
 * click listeners), then updateValues (loads stored values and wires the switches), and
 * deinitViews last. Each seek bar is zero-based, so progress p stands for stream volume p+1. The
 * lastProgress field carries the dragged value from onProgressChanged to onStopTrackingTouch.
 */
package com.brasaren.alarm.utils;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarmdock.R;
import com.brasaren.animation.SonrDropDownAnimation;
import com.brasaren.dock.SonrDock;
import com.brasaren.dock.SonrLog;

/**
 * One instance is the listener for every seek bar, clickable row and switch in the panel. Seek
 * events are told apart by bar identity, clicks and switch changes by view id.
 */
public class DockConnectionSettings implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	private static final String TAG = DockConnectionSettings.class.getSimpleName();
	
	private SeekBar mSeekRingtoneVolume;
    private SeekBar mSeekNotificationsVolume;
    private SeekBar mSeekMediaVolume;    
    private SeekBar mSeekSystemVolume;
    /**
     * Set on every progress change, whether from the user or from setProgress, and read when a
     * drag ends. It holds whichever bar reported last, which is the dragged bar while a touch is
     * in progress.
     */
    private int lastProgress = 0;   
    private AudioManager audioManager;
    private CompoundButton autoStartSwitch;
    private CompoundButton brightnessSwitch;
    private CompoundButton batterySaveSwitch;
    private CompoundButton batteryMonitorSwitch;
    private View autoStartAppV;
    private View brightnessV;
    private View batterySaveV;
    private View batteryMonitorV;
    private View volumeView;
    private View volumeSectionView;
    
    private View ringtoneMinVolumeV;
    private View ringtoneMaxVolumeV;

    private View mediaMinVolumeV;
    private View mediaMaxVolumeV;
    private View notificationsMinVolumeV;
    private View notificationsMaxVolumeV;
    private View systemMinVolumeV;
    private View systemMaxVolumeV;

    /**
     * Header view of the most recent animated collapse. The animation end callback compares it
     * with volumeView to decide whether to notify the listener.
     */
    private View animatedView;
    /**
     * Starts false, meaning expanded. A tap on the header flips it; collapseDockVolume(boolean)
     * sets it directly.
     */
    private boolean dockVolumeCollapsed  = false;
    private Activity owner;
	private View rootView;
    private IDockConnectionSettingsListener listener;
    
	public DockConnectionSettings(Activity owner, View rootView, IDockConnectionSettingsListener listener) {
		this.owner = owner;
		this.rootView = rootView;
		this.listener = listener;
	}
	
	/**
	 * Mirrors the live stream volumes into the bars only while the dock is connected. While
	 * SmartSilence.isOn, only the media bar is refreshed. Any exception is swallowed, so a call
	 * before initViews (null audioManager) just leaves the bars unchanged.
	 */
	public void updateVolumes() {
        try {
                if(SonrDock.isConnected()) {
                        if(!SmartSilence.isOn){
                            // Stream volume 5 gives progress 4. A stream at 0 gives -1, which
                            // SeekBar clamps to 0.
                            mSeekRingtoneVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_RING)-1);
                            mSeekNotificationsVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)-1);
                            mSeekSystemVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM)-1);
                        }
                        mSeekMediaVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)-1);
                }
        } catch (Exception e) {
        }
	}
	
	public void initViews(int mode) {
		audioManager = (AudioManager) owner.getSystemService(Context.AUDIO_SERVICE);
		// The bar max is the stream max minus one. With a stream max of 15, the bar runs 0..14,
		// which maps to volumes 1..15.
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mSeekMediaVolume = (SeekBar) rootView.findViewById(R.id.mediaVolume);
        mSeekMediaVolume.setOnSeekBarChangeListener(this);
        mSeekMediaVolume.setMax(max-1);
		
        mSeekRingtoneVolume = (SeekBar) rootView.findViewById(R.id.ringtoneVolume);
        mSeekRingtoneVolume.setOnSeekBarChangeListener(this);
        max = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        mSeekRingtoneVolume.setMax(max-1);
		
		mSeekNotificationsVolume = (SeekBar) rootView.findViewById(R.id.notificationsVolume);
        mSeekNotificationsVolume.setOnSeekBarChangeListener(this);
        max = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        mSeekNotificationsVolume.setMax(max-1);
        
		mSeekSystemVolume = (SeekBar) rootView.findViewById(R.id.systemVolume);
        mSeekSystemVolume.setOnSeekBarChangeListener(this);		
        max = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
        mSeekSystemVolume.setMax(max-1);
        
        // Header row of the collapsible volume section. Tapping it toggles the section through
        // collapseDockVolume(View).
        volumeView = rootView.findViewById(R.id.volumeView);
        volumeView.setOnClickListener(this);

    	volumeSectionView = rootView.findViewById(R.id.volumeSectionView);
        
		autoStartAppV = rootView.findViewById(R.id.autoStartApp);
		autoStartAppV.setOnClickListener(this);
		
		brightnessV = rootView.findViewById(R.id.saveDockBrightness);
		brightnessV.setOnClickListener(this);

		batterySaveV = rootView.findViewById(R.id.batterySaving);
		batterySaveV.setOnClickListener(this);

		batteryMonitorV = rootView.findViewById(R.id.batteryMonitor);
		batteryMonitorV.setOnClickListener(this);

		ringtoneMinVolumeV = rootView.findViewById(R.id.ringtoneMinVolume);
		ringtoneMinVolumeV.setOnClickListener(this);
		
		ringtoneMaxVolumeV = rootView.findViewById(R.id.ringtoneMaxVolume);
		ringtoneMaxVolumeV.setOnClickListener(this);
		
		mediaMinVolumeV = rootView.findViewById(R.id.mediaMinVolume);
		mediaMinVolumeV.setOnClickListener(this);
		
		mediaMaxVolumeV = rootView.findViewById(R.id.mediaMaxVolume);
		mediaMaxVolumeV.setOnClickListener(this);
		
		notificationsMinVolumeV = rootView.findViewById(R.id.notificationsMinVolume);
		notificationsMinVolumeV.setOnClickListener(this);
		
		notificationsMaxVolumeV = rootView.findViewById(R.id.notificationsMaxVolume);
		notificationsMaxVolumeV.setOnClickListener(this);
		
		systemMinVolumeV = rootView.findViewById(R.id.systemMinVolume);
		systemMinVolumeV.setOnClickListener(this);
		
		systemMaxVolumeV = rootView.findViewById(R.id.systemMaxVolume);
		systemMaxVolumeV.setOnClickListener(this);
        
	}
	
	/**
	 * Seek bars and switches are null-checked because the switches are only found in updateValues.
	 * The click views are used unchecked, and the min/max views are cleared here. So call this
	 * once, after initViews.
	 */
	public void deinitViews() {
		if(mSeekMediaVolume != null){
			mSeekMediaVolume.setOnSeekBarChangeListener(null);
		}
		if(mSeekRingtoneVolume != null){
			mSeekRingtoneVolume.setOnSeekBarChangeListener(null);
		}
		if(mSeekNotificationsVolume != null){
			mSeekNotificationsVolume.setOnSeekBarChangeListener(null);
		}
		if(mSeekSystemVolume != null){
			mSeekSystemVolume.setOnSeekBarChangeListener(null);
		}
		if(autoStartSwitch != null) {
			autoStartSwitch.setOnCheckedChangeListener(null);
		}
		if(brightnessSwitch != null) {
			brightnessSwitch.setOnCheckedChangeListener(null);
		}
		if(batterySaveSwitch != null) {
			batterySaveSwitch.setOnCheckedChangeListener(null);
		}
		if(batteryMonitorSwitch != null) {
			batteryMonitorSwitch.setOnCheckedChangeListener(null);
		}
        autoStartAppV.setOnClickListener(null);
        brightnessV.setOnClickListener(null);
        batterySaveV.setOnClickListener(null);
        batteryMonitorV.setOnClickListener(null);
        
        volumeView.setOnClickListener(null);
        
        ringtoneMinVolumeV.setOnClickListener(null);
        ringtoneMinVolumeV = null;
        ringtoneMaxVolumeV.setOnClickListener(null);
        ringtoneMaxVolumeV = null;

        mediaMinVolumeV.setOnClickListener(null);
        mediaMinVolumeV = null;
        mediaMaxVolumeV.setOnClickListener(null);
        mediaMaxVolumeV = null;

        notificationsMinVolumeV.setOnClickListener(null);
        notificationsMinVolumeV = null;
        notificationsMaxVolumeV.setOnClickListener(null);
        notificationsMaxVolumeV = null;

        systemMinVolumeV.setOnClickListener(null);
        systemMinVolumeV = null;
        systemMaxVolumeV.setOnClickListener(null);
        systemMaxVolumeV = null;
	}
	
	/**
	 * Setting progress here fires onProgressChanged but not onStopTrackingTouch, so stored volumes
	 * are shown without being written back.
	 */
	public void updateValues(HdAlarm.Alarm alarm) {
        mSeekRingtoneVolume.setProgress(DefaultSettingsPreferences.getDefaultRingtoneVolume()-1);
        mSeekMediaVolume.setProgress(DefaultSettingsPreferences.getDefaultMediaVolume()-1);
        mSeekNotificationsVolume.setProgress(DefaultSettingsPreferences.getDefaultNotificationsVolume()-1);
        mSeekSystemVolume.setProgress(DefaultSettingsPreferences.getDefaultSystemVolume()-1);
        
		autoStartSwitch = (CompoundButton) rootView.findViewById(R.id.autoStartSwitch);
		// Each switch gets its stored state before its listener is attached. That way the initial
		// setChecked does not write the same value back through onCheckedChanged.
		autoStartSwitch.setChecked(DefaultSettingsPreferences.getOpenAppOnConnection());
		autoStartSwitch.setOnCheckedChangeListener(this);
		
		brightnessSwitch = (CompoundButton) rootView.findViewById(R.id.brightnessSwitch);
		brightnessSwitch.setChecked(DefaultSettingsPreferences.getSaveDockBrightness());
		brightnessSwitch.setOnCheckedChangeListener(this);

		batterySaveSwitch = (CompoundButton) rootView.findViewById(R.id.batterySavingSwitch);
		batterySaveSwitch.setChecked(DefaultSettingsPreferences.getBatterySaveMode());
		batterySaveSwitch.setOnCheckedChangeListener(this);
		
		batteryMonitorSwitch = (CompoundButton) rootView.findViewById(R.id.batteryMonitorSwitch);
		batteryMonitorSwitch.setChecked(DefaultSettingsPreferences.getBatteryMonitor());
		batteryMonitorSwitch.setOnCheckedChangeListener(this);
	}
	
	/**
	 * Flipping the switch fires onCheckedChanged, so a tap on the row is saved by the same path as
	 * a tap on the switch. It needs updateValues to have run, because the switch field is set
	 * there.
	 */
	private void onClickAutoStartApp(View v){
		autoStartSwitch.setChecked(!autoStartSwitch.isChecked());
	}

	private void onClickSaveDockBrightness(View v){
		brightnessSwitch.setChecked(!brightnessSwitch.isChecked());
	}

	private void onClickBatterySaveMode(View v){
		batterySaveSwitch.setChecked(!batterySaveSwitch.isChecked());
	}
	
	private void onClickBatteryMonitor(View v) {
		batteryMonitorSwitch.setChecked(!batteryMonitorSwitch.isChecked());
	}
	
	/**
	 * Runs once when a drag ends and uses lastProgress, not the bar's current value. For example,
	 * progress 3 stores volume 4 and, if the dock is connected, applies 4 to the stream with flags
	 * 0, so no system volume UI is shown.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
        if(seekBar == mSeekRingtoneVolume) {
            DefaultSettingsPreferences.setDefaultRingtoneVolume(lastProgress+1);
            if(SonrDock.isConnected()){
                audioManager.setStreamVolume(AudioManager.STREAM_RING, lastProgress+1, 0);
            }
        }
        else if(seekBar == mSeekSystemVolume) {	
			DefaultSettingsPreferences.setDefaultSystemVolume(lastProgress+1);
			if(SonrDock.isConnected()){
				audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, lastProgress+1, 0);
			}
        }	
		else if(seekBar == mSeekMediaVolume) {
            DefaultSettingsPreferences.setDefaultMediaVolume(lastProgress+1);
			if(SonrDock.isConnected()){
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, lastProgress+1, 0);
			}
        }
		else if(seekBar == mSeekNotificationsVolume) {
            DefaultSettingsPreferences.setDefaultNotificationsVolume(lastProgress+1);
			if(SonrDock.isConnected()){
				audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, lastProgress+1, 0);
			}
        }
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Only records the value. Persisting waits for the drag to end, so intermediate positions are
	 * never written.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		lastProgress = progress;
	}

	/**
	 * getMax()+1 is the stream's top level: bar max 14 stores and applies 15. The later
	 * setProgress is not a touch, so onStopTrackingTouch does not write a second time.
	 */
	private void ringtoneMaxVolume(View v) {
        DefaultSettingsPreferences.setDefaultRingtoneVolume(mSeekRingtoneVolume.getMax()+1);
		if(SonrDock.isConnected()){
			audioManager.setStreamVolume(AudioManager.STREAM_RING, mSeekRingtoneVolume.getMax()+1, 0);
		}
		mSeekRingtoneVolume.setProgress(mSeekRingtoneVolume.getMax());
	}

	/**
	 * Volume 1 is the lowest level the panel can set; it matches bar position 0.
	 */
	private void ringtoneMinVolume(View v) {
		SonrLog.d(TAG, "enter");
        DefaultSettingsPreferences.setDefaultRingtoneVolume(1);
		if(SonrDock.isConnected()){
			audioManager.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
		}
		mSeekRingtoneVolume.setProgress(0);
	}

	/**
	 * Same pattern as ringtoneMaxVolume for the music stream: store, apply only if connected, then
	 * move the bar to its end.
	 */
	private void mediaMaxVolume(View v) {
        DefaultSettingsPreferences.setDefaultMediaVolume(mSeekMediaVolume.getMax()+1);
		if(SonrDock.isConnected()){
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSeekMediaVolume.getMax()+1, 0);
		}
        mSeekMediaVolume.setProgress(mSeekMediaVolume.getMax());
	}

	/**
	 * Stores and applies volume 1 to the music stream, then moves the bar to position 0.
	 */
	private void mediaMinVolume(View v) {
		DefaultSettingsPreferences.setDefaultMediaVolume(1);
		if(SonrDock.isConnected()){
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		}
        mSeekMediaVolume.setProgress(0);
	}

	/**
	 * Bar max plus one is the notification stream's top level; it is stored and, when connected,
	 * applied.
	 */
	private void notificationsMaxVolume(View v) {
        DefaultSettingsPreferences.setDefaultNotificationsVolume(mSeekNotificationsVolume.getMax()+1);
		if(SonrDock.isConnected()){
			audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, mSeekNotificationsVolume.getMax()+1, 0);
		}
        mSeekNotificationsVolume.setProgress(mSeekNotificationsVolume.getMax());
	}

	/**
	 * Stores and applies notification volume 1, matching bar position 0.
	 */
	private void notificationsMinVolume(View v) {
		DefaultSettingsPreferences.setDefaultNotificationsVolume(1);
		if(SonrDock.isConnected()){
			audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 1, 0);
		}
        mSeekNotificationsVolume.setProgress(0);
	}

	/**
	 * Bar max plus one is the system stream's top level; it is stored and, when connected,
	 * applied.
	 */
	private void systemMaxVolume(View v) {
        DefaultSettingsPreferences.setDefaultSystemVolume(mSeekSystemVolume.getMax()+1);
		if(SonrDock.isConnected()){
			audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, mSeekSystemVolume.getMax()+1, 0);
		}
        mSeekSystemVolume.setProgress(mSeekSystemVolume.getMax());
	}

	/**
	 * Stores and applies system volume 1, matching bar position 0.
	 */
	private void systemMinVolume(View v) {
		DefaultSettingsPreferences.setDefaultSystemVolume(1);
		if(SonrDock.isConnected()){
			audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 1, 0);
		}
        mSeekSystemVolume.setProgress(0);
	}	
	
	/**
	 * Without animation, the target view is simply set GONE or VISIBLE. With animation, a
	 * SonrDropDownAnimation runs for the resource-defined duration and expands when collapse is
	 * false. In both cases the header icon is swapped at once: the expand icon while collapsed,
	 * the collapse icon while open.
	 */
	private void doCollapse(int displayViewId, View v, boolean collapse, boolean animated) {
		
		if(!animated) {
			rootView.findViewById(displayViewId).setVisibility((collapse)? View.GONE : View.VISIBLE);
		}
		else {
			// Saved so the end callback knows which header started this animation.
			animatedView = v;
			View dispV = rootView.findViewById(displayViewId);
            SonrDropDownAnimation anim = new SonrDropDownAnimation(dispV,
                            owner.getResources().getInteger(R.integer.anim_dropdown_time), !collapse);
            anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// The listener gets dockVolumeCollapsed as read when the animation ends. If a
					// second tap flips it before then, the newer state is reported.
					if(animatedView == volumeView) {
		    			listener.dockVolumeExpand(volumeSectionView, dockVolumeCollapsed);
		    		}
				}
			});

            dispV.startAnimation(anim);
        }
		
		((ImageView)v.findViewById(R.id.icon)).setImageResource((collapse)? R.drawable.ic_action_expand : R.drawable.ic_action_collapse);
	}
	
	/**
	 * Click path: flips the state and animates, so the listener is notified when the animation
	 * ends.
	 */
	private void collapseDockVolume(View v) {
		dockVolumeCollapsed  = !dockVolumeCollapsed ;
		doCollapse(R.id.volumeDisplay, volumeView, dockVolumeCollapsed, true);
	}
	
	/**
	 * Sets the state without animation. The listener is not called, because only the animated
	 * branch notifies it.
	 */
	public void collapseDockVolume(boolean collapse) {
		dockVolumeCollapsed  = collapse;
		doCollapse(R.id.volumeDisplay, volumeView, collapse, false);
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id. Ids not listed fall to default and do nothing.
		switch (v.getId()) {
		case R.id.saveDockBrightness:
			onClickSaveDockBrightness(v);
			break;
		case R.id.autoStartApp:
			onClickAutoStartApp(v);
			break;
		case R.id.batterySaving:
			onClickBatterySaveMode(v);
			break;
		case R.id.batteryMonitor:
			onClickBatteryMonitor(v);
			break;
		case R.id.volumeView:
			collapseDockVolume(v);
			break;
		case R.id.ringtoneMinVolume:
			ringtoneMinVolume(v);
			break;
		case R.id.ringtoneMaxVolume:
			ringtoneMaxVolume(v);
			break;
		case R.id.mediaMinVolume:
			mediaMinVolume(v);
			break;
		case R.id.mediaMaxVolume:
			mediaMaxVolume(v);
			break;
		case R.id.notificationsMinVolume:
			notificationsMinVolume(v);
			break;
		case R.id.notificationsMaxVolume:
			notificationsMaxVolume(v);
			break;
		case R.id.systemMinVolume:
			systemMinVolume(v);
			break;
		case R.id.systemMaxVolume:
			systemMaxVolume(v);
			break;
		default:
			break;
		}	
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		switch (v.getId()) {
		case R.id.brightnessSwitch:
			DefaultSettingsPreferences.setSaveDockBrightness(isChecked);
			break;
		case R.id.autoStartSwitch:
			DefaultSettingsPreferences.setOpenAppOnConnection(isChecked);
			break;
		case R.id.batterySavingSwitch:
			DefaultSettingsPreferences.setBatterySaveMode(isChecked);
			// Turning battery saving on also sets the ask-for-battery-save flag to true. Turning
			// it off leaves that flag as it was.
			if(isChecked)
				DefaultSettingsPreferences.setAskForBatterySaveMode(true);
			break;
		case R.id.batteryMonitorSwitch:
			DefaultSettingsPreferences.setBatteryMonitor(isChecked);
			break;	
		default:
			break;
		}			
	}
}
