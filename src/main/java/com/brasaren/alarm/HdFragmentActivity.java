/*
 * Base activity that dims and then hides the system UI after periods of no input, and wakes it
 * again on the next touch or key. A Handler timer moves the screen through three states: active,
 * then timed out, then full screen. The timer is restarted in onUserInteraction and onResume and
 * stopped in onPause. The activity also applies brightness changes and smart-silence log refreshes
 * sent through local broadcasts, follows power plug and battery broadcasts, and routes dock button
 * signals. Subclasses hook in through onReceiveDockSignal, getSmartSilenceView and gotoSleep.
 * Static flags share visibility and navigation state with other code.
 */
package com.brasaren.alarm;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.brasaren.alarm.activities.SmartSilenceLogActivity;
import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarm.preferences.SmartSilencePreferences;
import com.brasaren.alarm.services.AlarmDockService;
import com.brasaren.alarm.utils.AppPersistency;
import com.brasaren.alarm.utils.DataManager;
import com.brasaren.alarm.utils.DockSettings;
import com.brasaren.alarm.utils.SmartSilence;
import com.brasaren.alarmdock.R;
import com.brasaren.dock.SonrDock;
import com.brasaren.dock.SonrDockReceiver;
import com.brasaren.dock.SonrDockSignal;
import com.brasaren.dock.SonrLog;
import com.brasaren.widget.HdBackgroundAnim;

public abstract class HdFragmentActivity extends FragmentActivity
{
	private static final String TAG = HdFragmentActivity.class.getSimpleName();

	private BroadcastReceiver powerPlugReceiver;
	private BroadcastReceiver hdLocalReceiver;
	private Runnable screenCallback;
	private Runnable navigationGuiCallback;
	private Runnable screenOffCallback;
	private AlphaAnimation smartSilenceAnimation;
	private SonrDockReceiver signalReceiver;

	/**
	 * When true, the next onResume finishes this activity and clears the flag, so one request
	 * closes one resumed activity.
	 */
	public static boolean quit = false;
	/**
	 * True from onResume until onPause, and set false again in onDestroy.
	 */
	public static boolean bVisible = false;
	/**
	 * Set true on back and on every touch or key passed on while the screen is active; nothing in
	 * this class clears it.
	 */
	public static boolean bNavigatedFromMyself = false;
	public static final long SCREEN_TIMEOUT_MS = 3 * 60 * 1000L;//3 minutes
	public static final long SCREEN_TIMEOUT_FULLSCREEN_MS = 10 * 60 * 1000L;//10 minutes
	public static final int SCREEN_ACTIVE = 100;
	public static final int SCREEN_TIMEOUT = 200;
	public static final int SCREEN_TIMEOUT_FULLSCREEN = 300;
	/**
	 * sleepState is the current screen state, and savedSleepState is the last committed one. They
	 * differ only after recreation, when savedSleepState is restored from the bundle and
	 * sleepState starts as SCREEN_ACTIVE.
	 */
	private int sleepState, savedSleepState;
	private Handler screenHandler;
	private View rootView;

	/**
	 * Return true to consume a dock signal, so the default handling in signalReceiver is skipped.
	 */
	protected boolean onReceiveDockSignal(int code){//return whether processed and further processing should be ignored
		return false;//ignore by default
	}

	/**
	 * A null result makes updateSmartSilenceDisplay do nothing.
	 */
	protected TextView getSmartSilenceView(){
		return null;
	}
	
	/**
	 * The screenCallback only moves to SCREEN_TIMEOUT if this returns true. With the default
	 * false, the screen never dims by timer.
	 */
	protected boolean gotoSleep(int state){
		// for subclasses
		// true means they handled it
		return false;
	}

    public void goHome(){

    }

    @SuppressLint("NewApi")
	public void fullScreen(View v) {
    	// Both sleep levels are reported to the subclass in order, and their results are ignored.
    	// Full screen is entered unconditionally.
    	gotoSleep(SCREEN_TIMEOUT);
    	if (Build.VERSION.SDK_INT >= 14) {
        	if (rootView == null) rootView = getWindow().getDecorView();
    		rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    		// If the user brings the navigation bar back, the hide flag clears and
    		// onUserInteraction restores the active state.
    		rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
    		    @Override
    		    public void onSystemUiVisibilityChange(int visibility) {
    		        // navigation bar shown again: leave full screen
    		        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
    		            onUserInteraction();
    		        }
    		    }
    		});
    	}
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	gotoSleep(SCREEN_TIMEOUT_FULLSCREEN);
    	sleepState = SCREEN_TIMEOUT_FULLSCREEN;
    	savedSleepState = sleepState;
    	AppPersistency.isFullScreen = true;
    }
    
    /**
     * Needs screenHandler, so it is only valid between onCreate and onDestroy. The removal first
     * keeps a single pending run.
     */
    public void resetScreenTimer() 
    {
 		screenHandler.removeCallbacks(screenCallback);
    	// After recreation the states differ, so the callback runs at once to reapply the restored
    	// state. For example, restoring 300 with sleepState at 100 enters full screen again right
    	// away. Otherwise the first dimming step waits three minutes.
    	if (sleepState != savedSleepState) {
    		screenHandler.post(screenCallback);
    	} else {
    		screenHandler.postDelayed(screenCallback, SCREEN_TIMEOUT_MS);
    	}
    }
    
    public void stopScreenTimer() 
    {
 		screenHandler.removeCallbacks(screenCallback);
    }
    
    
    @SuppressLint("NewApi")
	@Override
    public void onUserInteraction() 
    {
		// Only a dimmed or full-screen state needs undoing. Either way the timer restarts, so each
		// interaction postpones dimming by another three minutes.
		if (sleepState == SCREEN_TIMEOUT
			|| sleepState == SCREEN_TIMEOUT_FULLSCREEN) 
    	{
			if (Build.VERSION.SDK_INT >= 14) 
			{
	        	if (rootView == null) rootView = getWindow().getDecorView();
				rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			}
	    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			gotoSleep(SCREEN_ACTIVE);
			sleepState = SCREEN_ACTIVE;
			savedSleepState = sleepState;
        	AppPersistency.isFullScreen = false;
		}
		resetScreenTimer();
    }
    
    private void adjustBrightness(Intent intent) 
    {
        try 
        {
        	WindowManager.LayoutParams lp = getWindow().getAttributes();
    		// A missing extra defaults to 0.5, which is applied as a normal brightness. The values
    		// -1 and -2 are commands, not levels.
    		float brightness = intent.getFloatExtra("brightness", 0.5f);
        	if (brightness == -1 )
        	{
        		DockSettings.KeepScreenOff(true, getWindow());
        		// The screen is dropped to brightness zero only after ten seconds, and only if
        		// DockSettings still reports it going off then.
        		screenHandler.postDelayed(screenOffCallback, 10000);
        	}
        	else if (brightness == -2)
        	{
        		// Cancels a pending blackout that -1 started less than ten seconds earlier.
        		screenHandler.removeCallbacks(screenOffCallback);
        		DockSettings.KeepScreenOff(false, getWindow());
        	}
        	else if (brightness >= 1.0f / 255.0f)
        	{
        		lp.screenBrightness = brightness;
        		getWindow().setAttributes(lp);
        	}
        } 
        catch (Exception e) 
        {
            SonrLog.w(TAG, "unexpected error: " + e.getMessage());
        }
    }

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Fades from opaque to invisible over three seconds and reverses without end, so the
		// indicator pulses while a new log exists.
		smartSilenceAnimation = new AlphaAnimation(1.0f, 0.0f);
		smartSilenceAnimation.setDuration(3000);
		smartSilenceAnimation.setRepeatMode(Animation.REVERSE);
		smartSilenceAnimation.setRepeatCount(Animation.INFINITE);

    	sleepState = SCREEN_ACTIVE;
    	savedSleepState = sleepState;
		
    	// Used only to post runnables on the thread that created the activity. It handles no
    	// messages.
    	screenHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
			}
		};
    	
		navigationGuiCallback = new Runnable() 
		{
			@SuppressLint("NewApi")
			public void run() 
			{
				// here we make sure the navigation bar is in the right visibility
            	try {
            		// In full screen the bar stays hidden. Otherwise overlayBrightness picks the
            		// bar: below 160 it is shown, 160 to 254 gives low profile, and 255 hides it.
            		if (Build.VERSION.SDK_INT >= 14 && sleepState != SCREEN_TIMEOUT_FULLSCREEN) 
					{
		            	if (rootView == null) rootView = getWindow().getDecorView();
						if (AlarmDockService.overlayBrightness < 160)
						{
							rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
						}
						else if (AlarmDockService.overlayBrightness != 255)
						{
							rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
						}
						else
						{
							rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}
            		}
	            } catch (Exception e) {} 
			}
		};
		
    	screenCallback = new Runnable() 
    	{
    		@SuppressLint("NewApi")
			public void run() 
			 { 
            	try {
	            	// First stage: from active, the subclass is asked to dim. If it accepts, the
	            	// second stage is scheduled ten minutes later. If it declines, nothing is
	            	// rescheduled until the next interaction.
	            	if (sleepState == SCREEN_ACTIVE && savedSleepState != SCREEN_TIMEOUT_FULLSCREEN) {
	                	if (gotoSleep(SCREEN_TIMEOUT)) {
	                    	sleepState = SCREEN_TIMEOUT;
	                    	savedSleepState = sleepState;
	                    	AppPersistency.isFullScreen = false;
	                    	screenHandler.postDelayed(screenCallback, SCREEN_TIMEOUT_FULLSCREEN_MS);
	                	}
	            	} else if (sleepState != SCREEN_TIMEOUT_FULLSCREEN && (savedSleepState != SCREEN_TIMEOUT_FULLSCREEN || gotoSleep(SCREEN_TIMEOUT))) {
	    	    		if (Build.VERSION.SDK_INT >= 14) 
						{
				        	if (rootView == null) rootView = getWindow().getDecorView();
	        				rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	        				rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
	        					@Override
	        				    public void onSystemUiVisibilityChange(int visibility) {
	        				        // navigation bar shown again: leave full screen
	        				        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
	        				            onUserInteraction();
	        				        }
	        				    }
	        				});
	    	    		}
	                	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	                	gotoSleep(SCREEN_TIMEOUT_FULLSCREEN);
	                	sleepState = SCREEN_TIMEOUT_FULLSCREEN;
	                	savedSleepState = sleepState;
	                	AppPersistency.isFullScreen = true;
	            	}
	            } catch (Exception e) {} 
			 }
		};
		
    	screenOffCallback = new Runnable() 
    	{
    		public void run() 
    		{
				SonrLog.d(TAG, "turn screen off: " + DockSettings.isScreenGoingOff());
				if (DockSettings.isScreenGoingOff())
				{
					WindowManager.LayoutParams lp = getWindow().getAttributes();
					lp.screenBrightness = 0;
					getWindow().setAttributes(lp);
				}
    		}
		};
		
		// ACTION_BATTERY_CHANGED is sticky, so registering in onResume delivers the current
		// battery state at once to chargeDetection.
		powerPlugReceiver = new BroadcastReceiver() 
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
			    String action = intent.getAction();
	    		if(action.equals(Intent.ACTION_POWER_CONNECTED))
	            {
	    			DockSettings.KeepScreenOn(true, getWindow());
	            }
	            else if(action.equals(Intent.ACTION_POWER_DISCONNECTED))
	            {
	    			DockSettings.KeepScreenOn(false, getWindow());
	            }
                else if(action.equals(Intent.ACTION_BATTERY_CHANGED))
                {
                    DockSettings.chargeDetection(intent);
                }
			}
		};

		// Registered from onCreate to onDestroy, so brightness and log-refresh broadcasts are
		// handled even while the activity is paused.
		hdLocalReceiver = new BroadcastReceiver() 
		{
			@Override public void onReceive(Context context, Intent intent) 
			{
				if ( intent.getAction().contentEquals("com.haledevices.brightness")) 
				{
		        	adjustBrightness(intent);
		        }
				else if ( intent.getAction().contentEquals("com.haledevices.refreshSsLog"))
				{
					updateSmartSilenceDisplay();
				}
			}
		};
		
		signalReceiver = new SonrDockReceiver() 
		{
			@Override
			public void onReceive(int cmd) 
			{
				// The subclass sees every signal first. The switch runs only if it did not consume
				// the signal.
				if (!onReceiveDockSignal(cmd))
				{
					switch (cmd)
					{
						// orientation signals
						case SonrDockSignal.BTN_VOLUME_UP:
						case SonrDockSignal.BTN_VOLUME_DOWN:
						case SonrDockSignal.BTN_BRIGHTNESS_UP:
						case SonrDockSignal.BTN_BRIGHTNESS_DOWN:
							
						case SonrDockSignal.BTN_VOLUME_FAST_UP:
						case SonrDockSignal.BTN_VOLUME_FAST_DOWN:
						case SonrDockSignal.BTN_BRIGHTNESS_FAST_UP:
						case SonrDockSignal.BTN_BRIGHTNESS_FAST_DOWN:
							
							// After a volume or brightness press, the navigation bar visibility is
							// re-evaluated 3.5 seconds later, after overlayBrightness may have
							// changed. Each press posts another run.
							screenHandler.postDelayed(navigationGuiCallback, 3500);
							break;
							
						// smart silence on
						case SonrDockSignal.BTN_SMART_SILENCE_ON:
							SmartSilence.onOff(true);
							updateSmartSilenceDisplay();
							break;
							
						// smart silence off
						case SonrDockSignal.BTN_SMART_SILENCE_OFF:
							SmartSilence.onOff(false);
							updateSmartSilenceDisplay();
							break;
								
						// Losing the dock turns smart silence off, the same as the off button.
						case SonrDockSignal.DOCK_JUST_DISCONNECTED:
							SmartSilence.onOff(false);
							updateSmartSilenceDisplay();
							break;
					}
				}
			}
		};

		IntentFilter ifilter = new IntentFilter();

		ifilter.addAction("com.haledevices.brightness");
		ifilter.addAction("com.haledevices.refreshSsLog");
		
		LocalBroadcastManager.getInstance(this).registerReceiver(hdLocalReceiver, ifilter);	
		
		// Only savedSleepState is restored. The resulting mismatch with sleepState makes
		// resetScreenTimer in onResume reapply the state immediately.
		if (savedInstanceState != null) {
			savedSleepState = savedInstanceState.getInt("savedSleepState");
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The current state is saved, not the committed one. Through savedSleepState in onCreate,
		// this becomes the state to reapply.
		outState.putInt("savedSleepState", sleepState);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onDestroy() 
	{
		smartSilenceAnimation = null;
		
		bVisible = false;
		
		// Pending data is flushed before teardown, whatever path led here.
		DataManager.flush();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(hdLocalReceiver);
		hdLocalReceiver = null;
		// Each runnable is removed from the handler before being nulled, so no posted run fires
		// after destruction.
		screenHandler.removeCallbacks(screenOffCallback);
		screenOffCallback = null;
		screenHandler.removeCallbacks(screenCallback);
		screenCallback = null;
		screenHandler.removeCallbacks(navigationGuiCallback);
		navigationGuiCallback = null;
		screenHandler = null;
		powerPlugReceiver = null;
		signalReceiver = null;
    	// Detaches the listener installed by fullScreen or screenCallback, so the decor view no
    	// longer calls back into this activity.
    	if (rootView != null && Build.VERSION.SDK_INT >= 14) {
    		rootView.setOnSystemUiVisibilityChangeListener(null);
    	}
    	rootView = null;
		super.onDestroy();
	}
	
	@SuppressLint("NewApi")
	@Override
    protected void onResume()
    {
		super.onResume();

    	if (rootView == null) rootView = getWindow().getDecorView();
		// The background animation runs only while the activity is resumed. Its absence in a
		// layout is tolerated.
		HdBackgroundAnim	bgdAnim	 = (HdBackgroundAnim) rootView.findViewById(R.id.background);
		if (bgdAnim != null) {
			bgdAnim.resume();
		}
		// Same brightness mapping as navigationGuiCallback, except that at 255 outside full screen
		// the current flags are left as they are.
		if (Build.VERSION.SDK_INT >= 14) {
			if(sleepState != SCREEN_TIMEOUT_FULLSCREEN)
			{
				if (AlarmDockService.overlayBrightness < 160)
				{
					rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				}
				else if (AlarmDockService.overlayBrightness != 255)
				{
					rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
				}
			}
			else
			{
				rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);			
			}
		}
    	resetScreenTimer();
		bVisible = true;    	
    	
    	SonrDock.registerReceiver(signalReceiver);
    	
		// The persisted preference is loaded first. A connected dock's own state then overrides
		// it.
		SmartSilence.isOn = DefaultSettingsPreferences.getSmartSilenceState();
		SmartSilence.onOff(SonrDock.isConnected()? SonrDock.isSmartSilenceOn() : SmartSilence.isOn);
		updateSmartSilenceDisplay();
		
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(powerPlugReceiver, filter);

        DockSettings.KeepScreenOn(getWindow());

		// The resume steps above still run before finishing, and onPause later undoes the
		// registrations.
		if(quit)
			finish();
		quit = false;
    }

	@Override
    protected void onPause()
    {
		super.onPause();

    	if (rootView == null) rootView = getWindow().getDecorView();
		HdBackgroundAnim	bgdAnim	 = (HdBackgroundAnim) rootView.findViewById(R.id.background);
		if (bgdAnim != null) {
			bgdAnim.pause();
		}
		// Stops the timer so the screen does not change state while another activity is in front.
		stopScreenTimer();
		
		bVisible = false;

		SonrDock.unregisterReceiver(signalReceiver);
		
		// Without a dock, smart silence is switched off on pause but not persisted. onResume
		// reloads it from the preferences.
		if (!SonrDock.isConnected())
		{
			SmartSilence.onOff(false);
		}
		
        // Unregistering a receiver that is not registered throws, and that exception is ignored
        // here.
        try
        {
        	unregisterReceiver(powerPlugReceiver);
        }
        catch (Exception e) {}
    }
	
	//Default back button implementation - finish current activity
	public void back(View v){
		bNavigatedFromMyself = true;
    	stopScreenTimer();
		finish();
	}
	
	//Override to implement action for touch
	@Override
	public boolean dispatchTouchEvent(MotionEvent event){
		// While dimmed, the first touch only wakes the screen and is consumed, so views never
		// receive it.
		boolean result = true;
		if (sleepState != SCREEN_ACTIVE) {
			onUserInteraction();
		} else {
			bNavigatedFromMyself = true;
			result = super.dispatchTouchEvent(event);
		}
		return result;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		// Keys follow the touch rule: a key only wakes a dimmed screen and is not passed on.
		if (sleepState != SCREEN_ACTIVE) {
			onUserInteraction();
		} else {
			bNavigatedFromMyself = true;
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}
	
	public void smartSilence(View v)
	{
		// A pending new log takes priority: the log is opened instead of toggling. With a dock
		// connected, the toggle is ignored because the dock's state wins in onResume.
		if (SmartSilencePreferences.getNewLog()) 
		{
			Intent intent = new Intent(this, SmartSilenceLogActivity.class);
			startActivity(intent);
		} 
		else if (!SonrDock.isConnected()) 
		{
			// The toggled state is applied, persisted for onResume, shown, and passed to the
			// screen-on setting.
			boolean state = !SmartSilence.isOn;
			
			SmartSilence.onOff(state);
			DefaultSettingsPreferences.setSmartSilenceState(state);
			updateSmartSilenceDisplay();
        	DockSettings.KeepScreenOn(getWindow());
		}
	}
	
	public void updateSmartSilenceDisplay()
	{
		TextView view = getSmartSilenceView();
		if(view != null)
		{
			if (SmartSilence.isOn) 
			{
				view.setText(getString(R.string.smart_silence_on));
				view.setTextColor(Color.parseColor(getString(R.color.base_text_color)));
				view.setSelected(true);
			} 
			else 
			{
				view.setText(getString(R.string.smart_silence_off));
				view.setTextColor(Color.parseColor(getString(R.color.gray_text_color)));
				view.setSelected(false);
			}
			
			// Pulsing starts only if no animation is already attached, so repeated refreshes do
			// not restart it. It stops once no new log remains.
			if (SmartSilencePreferences.getNewLog()) 
			{
				if (view.getAnimation() == null)
				{
					view.startAnimation(smartSilenceAnimation);
				}
			} 
			else
			{
				view.clearAnimation();
			}
		}
	}
}
