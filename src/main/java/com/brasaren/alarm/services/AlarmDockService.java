/*
 * Turns dock signals into phone actions and keeps a screen-dimming overlay in step with them.
 * Signals go through signalReceiver to volume steps, brightness changes on ScreenOverlay, media
 * keys, and activities for the alarm and clock display. The static helpers put an action plus
 * "Cmd"/"Cmd.Arg1" extras into an intent and start the service, and onStartCommand passes each
 * command to ScreenOverlay or AutoSmartSilence. ScreenOverlay draws a translucent black system
 * window whose alpha (0 transparent, 255 opaque) is copied to overlayBrightness and written to
 * system brightness as 255 minus alpha. onCreate must run first, because it builds the overlay,
 * the screen receiver and the settings observer that the other paths use.
 */
package com.brasaren.alarm.services;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brasaren.alarm.AlarmApplication;
import com.brasaren.alarm.DummyBlacknessActivity;
import com.brasaren.alarm.HdFragmentActivity;
import com.brasaren.alarm.activities.AlarmActivity;
import com.brasaren.alarm.activities.AlarmSkipActivity;
import com.brasaren.alarm.activities.MainActivity;
import com.brasaren.alarm.activities.SmartSilencePromptActivity;
import com.brasaren.alarm.fragments.NapTimerFragment;
import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarm.preferences.LullabyPreferences;
import com.brasaren.alarm.preferences.TimerPreferences;
import com.brasaren.alarm.utils.AlarmAlertWakeLock;
import com.brasaren.alarm.utils.AppPersistency;
import com.brasaren.alarm.utils.DockSettings;
import com.brasaren.alarm.utils.HdAlarm;
import com.brasaren.alarm.utils.SmartSilence;
import com.brasaren.alarmdock.R;
import com.brasaren.dock.SonrDock;
import com.brasaren.dock.SonrDockReceiver;
import com.brasaren.dock.SonrDockSignal;
import com.brasaren.dock.SonrLog;
import com.brasaren.dock.SonrPreferences;
import com.brasaren.media.HdMedia;
import com.brasaren.utils.HdMediaAppUtils;
import com.brasaren.utils.SonrViewUtils;

/**
 * Started-only service. The overlay, the handlers and the receivers live from onCreate to
 * onDestroy. The dock receiver is attached in onStartCommand.
 */
public class AlarmDockService extends Service {
    private static final String TAG = AlarmDockService.class.getSimpleName(); 
    
    /**
     * One id is used to post, re-post and cancel the status notification, so each post replaces
     * the last.
     */
    private static final int SONR_ID = 1;
    
    /**
     * Copy of ScreenOverlay's alpha after clamping to 0..255. disable and the automatic-brightness
     * path set it back to 0. It is public and static, so it can be read without a reference to the
     * service.
     */
    public static int overlayBrightness;
    
    /**
     * Counts signals since the last connect signal. Once it passes 100, every further signal
     * cancels the status notification.
     */
    private int signalCount;
    /**
     * Built on the first call to statusBarNotification and reused for every later post.
     */
    private Notification mNotification;
    
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private SettingsContentObserver mSettingsContentObserver;
    private ContentResolver contentResolver;
    private Handler mHandler;
    private BroadcastReceiver mReceiver;
    
    /**
     * Last accepted volume signal code. isVolumeJitter compares new signals with it, not with the
     * last rejected one.
     */
    private int prevVolume;
    /**
     * Last accepted brightness signal code, used by isBrightnessJitter.
     */
    private int prevBrightness;
    /**
     * Rejections in a row. Both filters share it, so a rejected volume signal also counts toward
     * the limit of a following brightness signal.
     */
    private int counter;
    /**
     * Time of the last call to either filter. A brightness press therefore opens the 500 ms window
     * for a following volume press, and a volume press does the same for a brightness press.
     */
    private long lastTime;
    
    /**
     * Created in onCreate and set to null in onDestroy. Every signal case and overlay command
     * calls into it.
     */
    private ScreenOverlay overlay;
    
    /**
     * Static, and written only by ScreenReceiver. BTN_SNOOZE reads it first to choose how to show
     * the clock.
     */
    private static boolean screenIsOff; 
    
    /**
     * Extra keys shared by all actions. The meaning of "Cmd.Arg1" (boolean or int) depends on the
     * command.
     */
    private static final String CMD = "Cmd";
    private static final String CMD_ARG1 = "Cmd.Arg1";
    
    private static final String BRIGHTNESS_OVERLAY_ACTION = "AlarmDockService.Brightness.Overlay";
    /**
     * The command codes only need to differ within one action. SMART_SILENCE_CMD_AUTO and
     * BATTERY_TEST_CMD_SET also use 10, but they travel under different actions.
     */
    private static final int BRIGHTNESS_OVERLAY_CMD_ENABLE = 10;
    private static final int BRIGHTNESS_OVERLAY_CMD_PRESERVE = 20;
    private static final int BRIGHTNESS_OVERLAY_CMD_RESTORE = 30;
    private static final int BRIGHTNESS_OVERLAY_CMD_SET = 40;
    private static final int BRIGHTNESS_OVERLAY_CMD_SHOWGUI = 50;
    private static final int BRIGHTNESS_OVERLAY_CMD_CANCEL_PRESERVED = 25;
    
    private static final String SMART_SILENCE_ACTION = "AlarmDockService.SmartSilence";
    private static final int SMART_SILENCE_CMD_AUTO = 10;
    private static final int SMART_SILENCE_CMD_SET = 20;
    
    private static final String BATTERY_TEST_ACTION = "AlarmDockService.BatteryTest";
    private static final int BATTERY_TEST_CMD_SET = 10;
    
    /**
     * Medium dimming level. It is used on connect when the saved dock brightness is not kept,
     * after the screen turns on, and by enable when it finds an alpha it will not accept without a
     * dock.
     */
    private static final int DEFAULT_SAFE_ALPHA = 120;
    
    /**
     * Created on the first smart-silence intent and kept for the rest of the service's life, so
     * its pending timers survive between commands.
     */
    private AutoSmartSilence autoSmartSilence;
    
    /**
     * Returns true when a volume signal should be dropped. The time check measures from the
     * previous call of either filter, and lastTime is updated even when the signal is rejected. A
     * repeat of the accepted value always gives false, so holding one button keeps stepping no
     * matter how fast the signals come.
     */
    private boolean isVolumeJitter(int val) {
        long cur;
        boolean ret;
        
        cur = System.currentTimeMillis();
        
        // Example: after BTN_VOLUME_FAST_DOWN is accepted, a BTN_VOLUME_FAST_UP arriving 200 ms
        // later counts as jitter and is dropped. If another differing value follows within 500 ms,
        // it is accepted, because at most one signal in a row is dropped.
        ret = ((lastTime + 500 > cur) && (val != prevVolume));
        if(ret == true) {
            // These exempt pairs let case BTN_VOLUME_FAST_UP fall through to case BTN_VOLUME_UP
            // (and BTN_VOLUME_FAST_DOWN to BTN_VOLUME_DOWN) a few milliseconds later and still
            // apply the second step.
            if((val == SonrDockSignal.BTN_VOLUME_DOWN && prevVolume == SonrDockSignal.BTN_VOLUME_FAST_DOWN) ||
               (val == SonrDockSignal.BTN_VOLUME_FAST_DOWN && prevVolume == SonrDockSignal.BTN_VOLUME_DOWN) ||
               (val == SonrDockSignal.BTN_VOLUME_UP && prevVolume == SonrDockSignal.BTN_VOLUME_FAST_UP) ||
               (val == SonrDockSignal.BTN_VOLUME_FAST_UP && prevVolume == SonrDockSignal.BTN_VOLUME_UP)) {
                // a long press is followed by its regular step - do not treat it as a jitter
                ret = false;                                
            } else {
                // A first quick differing signal is dropped with counter at 1. The next one
                // reaches 2 and is accepted.
                counter++;
                if(counter >= 2)
                    ret = false;
            }
        }
        lastTime = cur;
        
        // Only accepted signals become the new reference and clear the rejection count. A dropped
        // signal leaves prevVolume as it was.
        if (ret == false) {
            prevVolume = val;
            counter = 0;
        }
        return ret;
    }  
    
    /**
     * This is the brightness counterpart of isVolumeJitter. It shares lastTime and counter with
     * it, and the exempt pairs are BTN_BRIGHTNESS_UP/BTN_BRIGHTNESS_FAST_UP and
     * BTN_BRIGHTNESS_DOWN/BTN_BRIGHTNESS_FAST_DOWN.
     */
    private boolean isBrightnessJitter(int val) {
        long cur;
        boolean ret;
        
        cur = System.currentTimeMillis();
        
        // Same rule as the volume filter: drop a differing signal within 500 ms of the previous
        // call. A repeat of the accepted brightness code is always let through.
        ret = ((lastTime + 500 > cur) && (val != prevBrightness));
        lastTime = cur;
        
        if(ret == true) {
            if((val == SonrDockSignal.BTN_BRIGHTNESS_DOWN && prevBrightness == SonrDockSignal.BTN_BRIGHTNESS_FAST_DOWN) ||
               (val == SonrDockSignal.BTN_BRIGHTNESS_FAST_DOWN && prevBrightness == SonrDockSignal.BTN_BRIGHTNESS_DOWN) ||
               (val == SonrDockSignal.BTN_BRIGHTNESS_UP && prevBrightness == SonrDockSignal.BTN_BRIGHTNESS_FAST_UP) ||
               (val == SonrDockSignal.BTN_BRIGHTNESS_FAST_UP && prevBrightness == SonrDockSignal.BTN_BRIGHTNESS_UP)) {
                // switching between short and long press of the same button - do not treat it as a jitter
                ret = false;                                
            } else {
                // The counter may already be 1 from a rejected volume signal, and then a single
                // quick brightness change is accepted at once.
                counter++;
                if(counter >= 2)
                    ret = false;
            }
        }
        
        // Accepted signals reset the shared counter, which also clears any rejection the volume
        // filter had counted.
        if (ret == false) {
            prevBrightness = val;
            counter = 0;
        }
        return ret;
    }

    /**
     * Registered with SonrDock in onStartCommand. Each case either acts directly or sets keyEvent.
     * After the switch a set keyEvent is sent as a media button broadcast through sendbroadcast.
     */
    private final SonrDockReceiver signalReceiver = new SonrDockReceiver() {
        @Override
        public void onReceive(int signal) {
            int keyEvent;
            boolean isLullaby;
            
            // Once more than 100 signals have arrived since the last connect (cases DOCK_CONNECTED
            // and DOCK_JUST_CONNECTED reset the count), the status notification is cancelled on
            // every further signal.
            if(signalCount++ > 100) {
                // Any failure to reach the notification manager is logged, and the signal is still
                // handled below.
                try {
                    NotificationManager notificationManager = 
                            (NotificationManager)(AlarmDockService.this.getSystemService(Context.NOTIFICATION_SERVICE));
                    notificationManager.cancel(SONR_ID);
                } catch(Exception e) {
                    SonrLog.w(TAG, "unable to bring up activity: " + e.getMessage());
                }
            }
            
            // -1 means no media key to forward. isLullaby decides which package sendbroadcast
            // targets.
            keyEvent = -1;
            isLullaby = false;
            
            switch (signal) {
            case SonrDockSignal.BTN_SNOOZE:
                // While the alarm activity or the skip activity is in front, snooze does nothing
                // here.
                if(AlarmActivity.active == false && AlarmSkipActivity.active == false) {
                    try {
                        // Checked in order: screen off, overlay fully black (isOff, alpha 255),
                        // overlay near black (isBlack, alpha at least 240), otherwise a short
                        // light-up. isOff implies isBlack, so it must be tested first. For
                        // example, alpha 245 opens the clock with DISPLAY_TIME_THEN_CLOSE, and
                        // alpha 100 only calls lightup.
                        if(screenIsOff) {
                            Intent act = new Intent(AlarmDockService.this, DummyBlacknessActivity.class);
                            act.putExtra("DISPLAY_TIME_THEN_DIM", true);
                            act.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(act);
                        } else if(overlay.isOff()) {
                            Intent act = new Intent(AlarmDockService.this, DummyBlacknessActivity.class);
                            act.putExtra("DISPLAY_TIME", true);
                            act.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(act);
                        } else if(overlay.isBlack()) {
                            Intent act = new Intent(AlarmDockService.this, DummyBlacknessActivity.class);
                            act.putExtra("DISPLAY_TIME_THEN_CLOSE", true);
                            act.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(act);
                        } else {
                            // Clears the overlay and sets full brightness for one second. After
                            // that, lightupRunnable applies the stored alpha again.
                            overlay.lightup();
                        }
                    } catch(Exception e) {}
                }
                break;
            // Raises the volume once here, then falls through to case BTN_VOLUME_UP, which raises it
            // again. The jitter filter exempts BTN_VOLUME_UP after BTN_VOLUME_FAST_UP, so both
            // steps apply.
            case SonrDockSignal.BTN_VOLUME_FAST_UP:
                // When this fast signal is dropped, the break also skips the fall-through, so
                // neither step applies.
                if(isVolumeJitter(signal) == true) {
                    break;
                } else {
                    // Music stream while music is playing, ring stream otherwise. The system
                    // volume UI is suppressed while the app reports full screen.
                    AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    audio.adjustStreamVolume((audio.isMusicActive()?AudioManager.STREAM_MUSIC:AudioManager.STREAM_RING), AudioManager.ADJUST_RAISE, 
                            (AppPersistency.isFullScreen ? 0 : AudioManager.FLAG_SHOW_UI));
                }
                // a long press adds a regular step on top
            case SonrDockSignal.BTN_VOLUME_UP:
                // Passes BTN_VOLUME_UP rather than signal. When reached by fall-through from
                // BTN_VOLUME_FAST_UP, the filter then sees the exempt pair and lets the second
                // step apply.
                if(isVolumeJitter(SonrDockSignal.BTN_VOLUME_UP) == false) {
                    AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    audio.adjustStreamVolume((audio.isMusicActive()?AudioManager.STREAM_MUSIC:AudioManager.STREAM_RING), AudioManager.ADJUST_RAISE, 
                            (AppPersistency.isFullScreen ? 0 : AudioManager.FLAG_SHOW_UI));
                }
                break;
            // Mirrors case BTN_VOLUME_FAST_UP: lowers the volume here, then falls through to a
            // second lowering step in case BTN_VOLUME_DOWN.
            case SonrDockSignal.BTN_VOLUME_FAST_DOWN:
                // A dropped fast-down signal breaks before the fall-through, so neither lowering
                // step runs.
                if(isVolumeJitter(signal) == true) {
                    break;
                } else {
                    AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    audio.adjustStreamVolume((audio.isMusicActive()?AudioManager.STREAM_MUSIC:AudioManager.STREAM_RING), AudioManager.ADJUST_LOWER, 
                            (AppPersistency.isFullScreen ? 0 : AudioManager.FLAG_SHOW_UI));
                }
                // a long press adds a regular step on top
            case SonrDockSignal.BTN_VOLUME_DOWN:
                // Passes the constant for the same reason as case BTN_VOLUME_UP, so the
                // fall-through step from BTN_VOLUME_FAST_DOWN is exempt.
                if(isVolumeJitter(SonrDockSignal.BTN_VOLUME_DOWN) == false) {
                    AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    audio.adjustStreamVolume((audio.isMusicActive()?AudioManager.STREAM_MUSIC:AudioManager.STREAM_RING), AudioManager.ADJUST_LOWER, 
                            (AppPersistency.isFullScreen ? 0 : AudioManager.FLAG_SHOW_UI));
                }
                break;
            // Connecting is ignored. Only the connected signals set up docked mode.
            case SonrDockSignal.DOCK_CONNECTING:
                break;
            // Up makes the screen brighter by lowering the overlay alpha. The fast variants pass
            // fast=true, which makes adjust use a step of 25.
            case SonrDockSignal.BTN_BRIGHTNESS_UP:
                if(isBrightnessJitter(signal) == false) {
                    overlay.adjust(true, false);
                }
                break;
            case SonrDockSignal.BTN_BRIGHTNESS_DOWN:
                if(isBrightnessJitter(signal) == false) {
                    overlay.adjust(false, false);
                }
                break;
            case SonrDockSignal.BTN_BRIGHTNESS_FAST_UP:
                if(isBrightnessJitter(signal) == false) {
                    overlay.adjust(true, true);
                }
                break;
            case SonrDockSignal.BTN_BRIGHTNESS_FAST_DOWN:
                if(isBrightnessJitter(signal) == false) {
                    overlay.adjust(false, true);
                }
                break;
            // Turns smart silence off and persists that state, then falls through to the same
            // teardown as case DOCK_DISCONNECTED.
            case SonrDockSignal.DOCK_JUST_DISCONNECTED:
                SmartSilence.onOff(false);
                DefaultSettingsPreferences.setSmartSilenceState(false);
            case SonrDockSignal.DOCK_DISCONNECTED: {
                // The release call takes the return value of the acquire call, so the full wake
                // lock is held only for this statement.
                AlarmAlertWakeLock.releaseFullLock(AlarmAlertWakeLock.acquireFullWakeLock(AlarmDockService.this));
                
                // Each restore here undoes a preserve done in the connected case, returning the
                // user's timeout, brightness and volume.
                DockSettings.restoreScreenTimeOutValue();
                DockSettings.restoreUserBrightnessSettings();
                DockSettings.ledOff(false);
                DockSettings.restoreUserVolumeSettings();
                
                // Removes the status notification posted on connect.
                NotificationManager notificationManager = (NotificationManager)(getSystemService(NOTIFICATION_SERVICE));
                notificationManager.cancel(SONR_ID);
                
                // The overlay is disabled only if a connection was recorded. A disconnect with no
                // connect before it leaves the overlay as it is.
                if (AppPersistency.wasDockConnected) {
                    overlay.disable();
                }                                 
                
                AppPersistency.wasDockConnected = false;
                break;
            }
            case SonrDockSignal.BTN_SNOOZE_HOLD:
                if(AlarmActivity.active == false && AlarmSkipActivity.active == false) {
                    try {
                        // The skip screen opens only when there is a current alarm to skip.
                        HdAlarm.Alarm alarm = HdAlarm.getCurrentAlarm();
                        if(alarm != null) {
                            Intent act = new Intent(AlarmDockService.this, AlarmSkipActivity.class);
                            act.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(act);
                        }
                    } catch(Exception e) {}
                }
                break;
            // The repeat variants seek within the track: HdMedia handles them when active,
            // otherwise the matching key code is forwarded to the selected player.
            case SonrDockSignal.BTN_PREVIOUS_TRACK_REPEAT:
                if(HdMedia.isActive() == true) {
                    HdMedia.rewind();
                } else {
                    keyEvent = KeyEvent.KEYCODE_MEDIA_REWIND;
                }
                break;
            case SonrDockSignal.BTN_NEXT_TRACK_REPEAT:
                if(HdMedia.isActive() == true) {
                    HdMedia.fastforward();
                } else {
                    keyEvent = KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
                }
                break;
            case SonrDockSignal.BTN_PREVIOUS_TRACK:
                if(HdMedia.isActive() == true) {
                    HdMedia.prev_track();
                } else {
                    keyEvent = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
                }
                break;
            case SonrDockSignal.BTN_NEXT_TRACK:
                if(HdMedia.isActive() == true) {
                    HdMedia.next_track();
                } else {
                    keyEvent = KeyEvent.KEYCODE_MEDIA_NEXT;
                }
                break;
            case SonrDockSignal.DOCK_CONNECTED:
            // Both connect signals share this setup, and both are also what resets signalCount.
            case SonrDockSignal.DOCK_JUST_CONNECTED: {
                AppPersistency.wasDockConnected = true;
                
                // The main activity opens only if no app screen is visible and the user asked for
                // it. FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
                // context.
                if(HdFragmentActivity.bVisible == false && DefaultSettingsPreferences.getOpenAppOnConnection()) {
                    SonrLog.w(TAG, "bringing up app activity");
                    try {
                        Intent i = new Intent(AlarmDockService.this, MainActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
                        i.putExtra("onDockConnection", true);
                        startActivity(i);
                    } catch(Exception e) {
                        //ignore but continue
                        SonrLog.w(TAG, "unable to bring up activity: " + e.getMessage());
                    }
                }
                
                // The "HdInfoPosted" flag is stored in preferences, so this log entry is written
                // only once per install data.
                if(SonrPreferences.getPreference(AlarmDockService.this, "HdInfoPosted", false) == false) {
                    SonrLog.pi("OK");
                    SonrPreferences.savePreference(AlarmDockService.this, "HdInfoPosted", true);
                }
                
                // Posts, or re-posts, the notification and restarts the 100-signal count after
                // which further signals cancel it.
                statusBarNotification(getApplicationContext());
                
                signalCount = 0;
                
                // The user's brightness and volume are saved before the overlay starts changing
                // them, so the disconnect path can put them back.
                DockSettings.preserveUserBrightnessSettings();
                DockSettings.ledOff(true);
                DockSettings.preserveUserVolumeSettings(true);
                
                // resetAlpha sets both alpha and prevAlpha. If the start value is 255, setAlpha
                // inside enable sees no change to 255 and does not schedule the blackness
                // activity, so enable starts it itself.
                overlay.resetAlpha(DefaultSettingsPreferences.getSaveDockBrightness() ? 
                        DefaultSettingsPreferences.getDockBrightness() : DEFAULT_SAFE_ALPHA);
                overlay.enable();
                
                break;
            }
            // These buttons switch smart silence directly. Unlike DOCK_JUST_DISCONNECTED, they do
            // not store the state in preferences.
            case SonrDockSignal.BTN_SMART_SILENCE_OFF:
                SmartSilence.onOff(false);
                break;
            case SonrDockSignal.BTN_SMART_SILENCE_ON:
                SmartSilence.onOff(true);
                break;
            case SonrDockSignal.BTN_PLAY_PAUSE:
                // While the nap timer screen is visible, play/pause is ignored.
                if(NapTimerFragment.bVisible == false) {
                    // In lullaby mode the timer's running flag is flipped before the key is sent.
                    // When the external app has just finished (value 1), the key goes to the
                    // lullaby app instead of HdMedia.
                    if(HdMedia.isActive() == true && TimerPreferences.getActive() == true &&
                            TimerPreferences.getLullabyMode() == true) {
                        //we are letting lullaby app to do media control - update here first with expected status 
                        boolean runTimer = !TimerPreferences.getRunning();
                        TimerPreferences.setRunning(runTimer);
                        isLullaby = (LullabyPreferences.getExternalAppJustFinished() == 1);                    
                    }
                    // isLullaby forces the broadcast path even while HdMedia is active.
                    if(HdMedia.isActive() == true && !isLullaby) {
                        HdMedia.playpause();
                    } else {
                        keyEvent = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                    }
                }
                break;
            default: break;
            }
            
            if(keyEvent != -1) {
                sendbroadcast(isLullaby, keyEvent);
            }
        }
    };    
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Created on the thread running onCreate. SettingsContentObserver callbacks are delivered
        // through it.
        mHandler = new Handler();
        
        mSettingsContentObserver = new SettingsContentObserver(mHandler);
        contentResolver = getContentResolver();
        // notifyForDescendants is true, so a change to any system setting, including brightness
        // written by this class, triggers the observer.
        contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsContentObserver );
        
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
 
        // Screen on and off broadcasts can only be received by a receiver registered at run time,
        // so this one is registered here and unregistered in onDestroy.
        mReceiver = new ScreenReceiver();
        registerReceiver(mReceiver, filter);
        
        // Built here so that every signal and command that comes after it finds a non-null
        // overlay.
        overlay = new ScreenOverlay();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported. Callers reach the service through the static helpers, which
        // start it.
        return null;
    }    
    
    /**@describe show/hide the brightness dialog 
     * @param show show if true, hide otherwise
     */
    public static void overlayShowGui(Context context, boolean show) {
        // Each helper starts the service with a command instead of calling it. The command runs
        // later on the service's main thread in onStartCommand.
        Intent intent = new Intent(context, AlarmDockService.class);
        intent.setAction(AlarmDockService.BRIGHTNESS_OVERLAY_ACTION);
        intent.putExtra(CMD, BRIGHTNESS_OVERLAY_CMD_SHOWGUI);
        intent.putExtra(CMD_ARG1, show);
        context.startService(intent);
    }
    
    /**@describe enable/disable the overlay 
     * @param on enable if true, disable otherwise
     */
    public static void overlayOnOff(Context context, boolean on) {
        Intent intent = new Intent(context, AlarmDockService.class);
        intent.setAction(AlarmDockService.BRIGHTNESS_OVERLAY_ACTION);
        intent.putExtra(CMD, BRIGHTNESS_OVERLAY_CMD_ENABLE);
        intent.putExtra(CMD_ARG1, on);
        context.startService(intent);
    }    
    
    /**
     * Drops any preserved alpha and sets the overlay to 128, with all the side effects of
     * setAlpha.
     */
    public static void overlayCancelPreserved(Context context) {
        Intent intent = new Intent(context, AlarmDockService.class);
        intent.setAction(AlarmDockService.BRIGHTNESS_OVERLAY_ACTION);
        intent.putExtra(CMD, BRIGHTNESS_OVERLAY_CMD_CANCEL_PRESERVED);
        context.startService(intent);
    }
    
    /**
     * Saves the current alpha only if nothing is saved yet. Later calls keep the first value until
     * restore or cancel.
     */
    public static void overlayPreserve(Context context) {
        Intent intent = new Intent(context, AlarmDockService.class);
        intent.setAction(AlarmDockService.BRIGHTNESS_OVERLAY_ACTION);
        intent.putExtra(CMD, BRIGHTNESS_OVERLAY_CMD_PRESERVE);
        context.startService(intent);
    }
    
    /**
     * Applies the value saved by overlayPreserve, if one exists.
     */
    public static void overlayRestore(Context context) {
        Intent intent = new Intent(context, AlarmDockService.class);
        intent.setAction(AlarmDockService.BRIGHTNESS_OVERLAY_ACTION);
        intent.putExtra(CMD, BRIGHTNESS_OVERLAY_CMD_RESTORE);
        context.startService(intent);
    }
    
    /**@describe set alpha channel of the overlay screen 
     * @param value - value in 0..100% range
     */
    public static void overlaySet(Context context, int value) {
        Intent intent = new Intent(context, AlarmDockService.class);
        intent.setAction(AlarmDockService.BRIGHTNESS_OVERLAY_ACTION);
        intent.putExtra(CMD, BRIGHTNESS_OVERLAY_CMD_SET);
        // Converts the percentage to alpha the other way round, with integer division. 100 gives 0
        // (no dimming), 0 gives 255, and 50 gives 255-127=128. A value of 150 gives -127, which
        // setAlpha clamps to 0.
        intent.putExtra(CMD_ARG1, (255-((value*255)/100)));
        context.startService(intent); 
    }
    
    /**
     * on=true arms the smart-silence prompt. on=false cancels pending timers and switches smart
     * silence off if the timer path had enabled it.
     */
    public static void autoSsOnOff(Context context, boolean on) {
        Intent intent = new Intent(context, AlarmDockService.class);
        intent.setAction(AlarmDockService.SMART_SILENCE_ACTION);
        intent.putExtra(CMD, SMART_SILENCE_CMD_AUTO);
        intent.putExtra(CMD_ARG1, on);
        context.startService(intent);
    }
    
    /**
     * duration is in minutes. AutoSmartSilence.set turns it into milliseconds for its off timer.
     */
    public static void autoSsSet(Context context, int duration) {
        Intent intent = new Intent(context, AlarmDockService.class);
        intent.setAction(AlarmDockService.SMART_SILENCE_ACTION);
        intent.putExtra(CMD, SMART_SILENCE_CMD_SET);
        intent.putExtra(CMD_ARG1, duration);
        context.startService(intent);
    }
    
    /**
     * Shows or hides the battery test dialog on the overlay.
     */
    public static void batteryTestOnOff(Context context, boolean on) {
        Intent intent = new Intent(context, AlarmDockService.class);
        intent.setAction(AlarmDockService.BATTERY_TEST_ACTION);
        intent.putExtra(CMD, BATTERY_TEST_CMD_SET);
        intent.putExtra(CMD_ARG1, on);
        context.startService(intent);
    }    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, and then nothing runs: no dock open and no
        // receiver registration.
        if(intent != null) {
            String action = intent.getAction();
            int cmd;
            
            if(action != null) {
                // Overlay and smart-silence commands return here, so the dock open and receiver
                // registration below run only for battery-test intents and for intents with an
                // unknown or missing action.
                if(action.contentEquals(BRIGHTNESS_OVERLAY_ACTION) == true) {
                    // A missing command extra gives -1, which falls to the default case and is
                    // ignored.
                    cmd = intent.getIntExtra(CMD, -1);
                    switch(cmd) {
                    case BRIGHTNESS_OVERLAY_CMD_ENABLE:
                        if(intent.getBooleanExtra(CMD_ARG1, false) == true) {
                            overlay.enable();
                        } else {
                            overlay.disable();
                        }
                        break;
                    case BRIGHTNESS_OVERLAY_CMD_PRESERVE:
                        overlay.preserveAlpha();
                        break;
                    case BRIGHTNESS_OVERLAY_CMD_CANCEL_PRESERVED:
                        overlay.cancelPreservedAlpha();
                        break;
                    case BRIGHTNESS_OVERLAY_CMD_RESTORE:
                        overlay.restoreAlpha();
                        break;
                    case BRIGHTNESS_OVERLAY_CMD_SET:
                        overlay.setAlpha(intent.getIntExtra(CMD_ARG1, 0));                        
                        break;
                    case BRIGHTNESS_OVERLAY_CMD_SHOWGUI:
                        overlay.showGui(intent.getBooleanExtra(CMD_ARG1, false));
                        break;
                    default:
                        break;
                    }   
                    return START_STICKY;
                } else if(action.contentEquals(SMART_SILENCE_ACTION) == true) {
                    // Created on the first smart-silence intent so its handler and flags persist
                    // between commands.
                    if(autoSmartSilence == null) {
                        autoSmartSilence = new AutoSmartSilence();
                    }
                    cmd = intent.getIntExtra(CMD, -1);
                    switch(cmd) {
                    case SMART_SILENCE_CMD_AUTO:
                        autoSmartSilence.onOff(intent.getBooleanExtra(CMD_ARG1, false));
                        break;
                    case SMART_SILENCE_CMD_SET:
                        autoSmartSilence.set(intent.getIntExtra(CMD_ARG1, 0));
                        break;
                    default:
                        break;
                    }
                    return START_STICKY;
                } else if(action.contentEquals(BATTERY_TEST_ACTION) == true) {
                    cmd = intent.getIntExtra(CMD, -1);
                    switch(cmd) {
                    case BATTERY_TEST_CMD_SET:
                        overlay.showBatteryTestGui(intent.getBooleanExtra(CMD_ARG1, false));
                        break;
                    default:
                        break;
                    } 
                }
            }            
            // The dock link is opened unless the app runs in app-only mode. It is opened again on
            // each start that gets this far.
            if(DefaultSettingsPreferences.getAppOnly() == false) {
                SonrDock.open(getApplicationContext(), SonrDock.SONR_ALARM_DOCK, "com.brasaren.alarmdock.Notification", false);
            }
            
            // Logs the smart-silence state once per app version, keyed by the stored version name.
            // Any failure here is ignored.
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;
            
                if(version.contentEquals(SonrPreferences.getPreference(this, "HdVersionPosted", "")) == false) {
                    SonrLog.pi("smart silence: " + SmartSilence.isOn);
                    SonrPreferences.savePreference(this, "HdVersionPosted", version);
                }
            } catch(Exception e) {}
            
            // Attaches signalReceiver to the dock on every start that reaches this point.
            SonrDock.registerFirstReceiver(signalReceiver);
        }
        
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The overlay window must be removed before the reference is dropped. After this, any
        // signal or command that reaches the overlay would find null.
        overlay.disable();
        overlay = null;
        // Smart silence is switched off whenever the service ends, whatever turned it on.
        SmartSilence.onOff(false);
        contentResolver.unregisterContentObserver( mSettingsContentObserver );
        mSettingsContentObserver = null;
        mHandler = null;
        contentResolver = null;
        unregisterReceiver(mReceiver);
        mReceiver = null;
        
        NotificationManager notificationManager = (NotificationManager)(getSystemService(NOTIFICATION_SERVICE));
        notificationManager.cancel(SONR_ID);
        
        // Closes the dock link last, after local state and the notification are cleared.
        SonrDock.close();       
    }
    
    /**
     * Chooses the target package: the lullaby app when isLullaby is set, otherwise the player the
     * user selected. With no target nothing is sent. A press is sent as an ACTION_DOWN then an
     * ACTION_UP key event, each as an ordered broadcast limited to that package, reusing one
     * intent with the extra replaced.
     */
    private void sendbroadcast(boolean isLullaby, int keyEvent) {
        String pkgToBroadcast = null;
        
        if(isLullaby == true) {
            pkgToBroadcast = LullabyPreferences.getApp();
        } else if(pkgToBroadcast == null && HdMediaAppUtils.isPlayerSelected(AlarmDockService.this) == true) {
            pkgToBroadcast = HdMediaAppUtils.getSelectedPlayer(this);
        }
        
        if(pkgToBroadcast != null) {
            Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
            i.setPackage(pkgToBroadcast);         
            
            i.putExtra( Intent.EXTRA_KEY_EVENT, new KeyEvent( KeyEvent.ACTION_DOWN, keyEvent));
            this.sendOrderedBroadcast( i, null);
            
            i.putExtra( Intent.EXTRA_KEY_EVENT, new KeyEvent( KeyEvent.ACTION_UP, keyEvent));
            this.sendOrderedBroadcast(i, null);
        }
    }
    
        
    private void statusBarNotification(Context ctx) {
        // Built once and reused. Auto-cancel removes it when tapped, and the tap opens
        // MainActivity with CLEAR_TOP and SINGLE_TOP so an existing instance is reused.
        if(mNotification == null) {        
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(ctx)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(ctx.getString(com.brasaren.dock.R.string.app_name))
            .setContentText(ctx.getString(R.string.tickerTextY))
            .setAutoCancel(true)
            .setOngoing(false);

            Intent notificationIntent = new Intent(ctx, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            
            // Request code 0 and no flags, so later calls get the same pending intent for this
            // target.
            PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0); 
                       
            mBuilder.setContentIntent(contentIntent);
            
            mNotification = mBuilder.build();
        }
        
        NotificationManager notificationManager = (NotificationManager)(ctx.getSystemService(NOTIFICATION_SERVICE));
        notificationManager.notify(SONR_ID, mNotification);
    }
    
    /**
     * Tracks screen state for the snooze logic and tidies the overlay when the screen turns on or
     * off.
     */
    private class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On screen off, full-screen mode is cleared so the next adjust shows the brightness
            // dialog again, and the open brightness dialog is hidden.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                SonrLog.d(TAG, "screen turned off");
                screenIsOff = true;
                AppPersistency.isFullScreen = false;
                overlay.showGui(false);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                SonrLog.d(TAG, "screen turned on");
                screenIsOff = false;                
                
                // Puts back the screen timeout changed by the battery-save path each time the
                // screen turns on.
                DockSettings.restoreScreenTimeOutValue();
                
                // process screen turned on only in case dummy activity is not displaying time at this point
                if(DummyBlacknessActivity.displayingTime == false) {
                    //first, close dummy blackness activity in case it was presented
                    LocalBroadcastManager.getInstance(AlarmDockService.this).sendBroadcast(new Intent("com.haledevices.closeDummyBlack"));
                    
                    if(SonrDock.isConnected() == false) {
                        // Without a dock the overlay is disabled first, so the setAlpha that
                        // follows only records 120 for the next enable. With a dock connected, 120
                        // is applied at once.
                        overlay.disable();
                    }
                    
                    overlay.setAlpha(DEFAULT_SAFE_ALPHA);
                }
            }
        }
    }
    
    /**
     * Treats any system settings change not caused by a ringer change as a user volume change and
     * saves it as the user's setting.
     */
    private class SettingsContentObserver extends ContentObserver {
        public SettingsContentObserver(Handler handler){
            super(handler);
        }
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            
            // ring volume changes should be dealt with separately and should hit preserved volume paths
            // thus here we need to handle only user modified values and respectively overwrite them
            // on docking
            
            if(SmartSilence.isRingerJustChanged() == false) {
                DockSettings.preserveUserVolumeSettings(false);
            }
        }
    }
    
    /**
     * Owns the dimming window and the three dialogs shown over other apps (brightness,
     * battery-save prompt, battery test). alpha runs from 0 (view removed) to 255 (opaque black).
     * enabled says whether the window should show, viewAdded whether it is attached,
     * overlayCreated whether its objects exist. While alphaSaved is true, setAlpha still redraws
     * but skips blackness scheduling, system brightness, persistence and slider sync.
     */
    private class ScreenOverlay {
        private static final int BLACK_THRESHOLD = 255;
        
        private boolean screenOffGuiShowed;
        private int alpha;
        private boolean enabled;
        private boolean alphaSaved;
        private int alphaSavedValue;
        private AlertDialog brightnessGui;
        private boolean brightnessGuiShowed;
        private TextView autoBrightnessView;
        private SeekBar brightnessSeekbar;
        /**
         * Slider progress last applied to the overlay. Smaller moves are compared with it to skip
         * tiny changes.
         */
        private int lastProgress;
        private AlertDialog screenOffGui;
        private View noView;
        private View yesView;
        /**
         * Alpha applied before the latest setAlpha, used to detect the step into 255.
         */
        private int prevAlpha;
        /**
         * Value set by the previous adjust, used to detect the step from below 250 to 250 or more.
         */
        private int lastAdjustVal;
        /**
         * Counts brighter presses while the battery-save prompt is open. A darker press resets it.
         */
        private int screenOffGuiHideDebounce;
        private boolean overlayCreated = false;
        /**
         * This handler belongs to the overlay, not the service field of the same name. It is bound
         * to the thread that builds the overlay, which is the one running onCreate.
         */
        private Handler mHandler = new Handler();
        private boolean batteryGuiShowed;
        private AlertDialog batteryGui;
        private View batteryDrainV;
        private TextView batteryLevelTv;
        /**
         * Loop flag for the drain thread. Only a click that deselects the drain view sets it
         * false.
         */
        private boolean batteryDrain;
        private Handler batteryHandler;
        private WindowManager.LayoutParams paramsOverlay;
        private LinearLayout mTopView;
        private WindowManager wm;
        private boolean viewAdded;
        
        /**
         * No turns battery-save mode off. Yes turns it on and saves the current screen timeout.
         * Either button then dismisses the dialog, and the dismiss listener does the cleanup.
         */
        View.OnClickListener screenOffclickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch(v.getId()) {
                case R.id.cancelDialog:
                    DefaultSettingsPreferences.setBatterySaveMode(false);
                    break;
                case R.id.confirmDialog:
                    DefaultSettingsPreferences.setBatterySaveMode(true);
                    DockSettings.preserveScreenTimeOutValue();
                    break;
                default:
                    break;
                }
                screenOffGui.dismiss();
            }
        };
        
        /**
         * A checked box means the prompt should not appear again. The temporary brightness set
         * when the dialog opened is cleared, and the references are dropped so the next
         * showScreenOffGui builds a new dialog.
         */
        DialogInterface.OnDismissListener screenOffdismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DefaultSettingsPreferences.setAskForBatterySaveMode(!((CheckBox)screenOffGui.findViewById(R.id.checkBox)).isChecked());
                DockSettings.clearTempBrightness(true);
                noView.setOnClickListener(null);
                yesView.setOnClickListener(null);
                screenOffGuiShowed = false;
                screenOffGui = null;
                noView = null;
                yesView = null;
            }
        };
        
        /**
         * Cancels the auto-hide timer, unhooks the listeners and clears brightnessGuiShowed so the
         * next showGui inflates a new dialog.
         */
        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mHandler.removeCallbacks(brightnessGuiRunnable);
                brightnessGuiShowed = false;
                brightnessSeekbar.setOnSeekBarChangeListener(null);
                brightnessGui.setOnDismissListener(null);
                autoBrightnessView.setOnClickListener(null);
                brightnessGui = null;
            }
        };
        
        /**
         * The auto button switches the system to automatic brightness and greys the slider, which
         * also disables the overlay. Any click restarts the 3 s auto-hide.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.auto:
                    Settings.System.putInt(AlarmApplication.ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                    setBrightnessDisplay(true);
                    break;
                default:
                    break;
                }
                mHandler.removeCallbacks(brightnessGuiRunnable);
                mHandler.postDelayed(brightnessGuiRunnable, 3000);
            }
        };
    
        SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the slider starts a new 3 s countdown before the dialog hides itself.
                mHandler.removeCallbacks(brightnessGuiRunnable);
                mHandler.postDelayed(brightnessGuiRunnable, 3000);
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While the slider is being touched the dialog stays open.
                mHandler.removeCallbacks(brightnessGuiRunnable);
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //progress/filter range: 0..255
                //alpha range: 0..255
                if(fromUser == true && progress != 255) {
                    // Moves of 5 or less are skipped. For example, with lastProgress 100, progress
                    // 104 does nothing, while 106 sets alpha 255-106=149. Progress 255 never
                    // reaches this point, so the slider cannot clear the overlay to alpha 0.
                    if(lastProgress - progress > 5 || progress - lastProgress > 5) {
                        enable();
                        if(progress != 255) {
                            setAlpha(255 - progress);
                        }
                        lastProgress = progress;
                    }
                }
                // Any user move shows the manual style, but the system brightness mode is left as
                // it is.
                if(fromUser == true)
                    setBrightnessDisplay(false);
            }
        };
        
        /**
         * Hides the brightness dialog when its 3 s timer ends. Errors are logged instead of thrown
         * on the handler thread.
         */
        private Runnable brightnessGuiRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    SonrLog.d(TAG, "brightness runnable timeout");
                    showGui(false);
                } catch(Exception e) {
                    SonrLog.e(TAG, "unexpected error: " + e.getMessage());
                }
            }
        };
        
        /**
         * Posted 1 s after the alpha reaches 255 while the dock is in use. It brings up the
         * blackness activity over the dark screen.
         */
        private Runnable blacknessRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Intent act = new Intent(AlarmDockService.this, DummyBlacknessActivity.class);
                    act.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(act);
                } catch(Exception e) {
                    SonrLog.e(TAG, "unexpected error: " + e.getMessage());
                }
            }
        };
        
        /**
         * Puts the stored alpha back after lightup. lightup changes only the view colour and the
         * system brightness, not the alpha field.
         */
        private Runnable lightupRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    setAlpha(alpha);
                } catch(Exception e) {
                    SonrLog.e(TAG, "unexpected error: " + e.getMessage());
                }
            }            
        };
        
        /**
         * Each click toggles the drain view. Selecting it sets batteryDrain and starts a new
         * worker thread. Deselecting clears the flag, which ends the loop of each running thread.
         * Dismissing the dialog leaves the flag as it is.
         */
        private View.OnClickListener batteryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                batteryDrainV.setSelected(!batteryDrainV.isSelected());
                
                SonrLog.d(TAG, "battery thread starting: " + batteryDrainV.isSelected());
                if(batteryDrainV.isSelected()) {
                    batteryDrain = true;
                    
                    Thread mThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int zz;
                            double x, y;
                            double[] ii = new double[1024];
                            double[] jj = new double[1024];
                            x = y = 0;
                            
                            SonrLog.d(TAG, "battery thread starting");
                            
                            // busy loop to drain the battery
                            while(batteryDrain == true) {
                                x += .1;
                                try {
                                // Exceptions inside one pass are ignored, so the loop continues
                                // until the flag is cleared.
                                y=Math.sin(Math.sqrt(x*x*x)*Math.sqrt(x*x*x*x));
                                
                                for (zz=0;zz<1024;zz++){
                                    ii[zz]=x*x;
                                }
                                
                                for (zz=0;zz<1024;zz++){
                                    jj[zz]=ii[zz]+y;
                                }
                                }catch(Exception e){
                                    
                                }
                        }
                        
                        // x and y are logged when the thread ends.
                        SonrLog.d(TAG, "battery thread exit: " + x + " " + y);
                    }
                });
                
                mThread.start();
                
                    
                } else {
                    batteryDrain = false;
                }
                
            }
        };
        
        /**
         * Stops the battery level polling and drops the handler. showBatteryTestGui creates a new
         * one the next time it shows.
         */
        DialogInterface.OnDismissListener testDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                batteryHandler.removeCallbacks(batteryTestRunnable);
                batteryHandler = null;
                
                batteryGuiShowed = false;
                batteryGui.setOnDismissListener(null);
                batteryDrainV.setOnClickListener(null);
                batteryGui = null;
            }
        };
        
        private Runnable batteryTestRunnable = new Runnable() {
            @Override
            public void run() {
                // Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky
                // battery intent without keeping a registration.
                Intent batteryStatus = AlarmApplication.ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                batteryLevelTv.setText("battery level: " + level);
                // Posts itself again every 10 s until the dismiss listener removes it.
                batteryHandler.postDelayed(batteryTestRunnable, 10000);
            }
        };
                
        /**
         * Builds the window parameters and a transparent full-screen view only once until
         * destroyOverlay. The window ignores touches and focus, so the dimming never blocks input.
         * It does not attach the view; callers do that after setting enabled. It also clears
         * alphaSaved, so a preserved value is lost when the overlay is rebuilt.
         */
        private void createOverlay() {
            if(overlayCreated == false) {
                paramsOverlay = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
                wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE); 
                mTopView = new LinearLayout(AlarmDockService.this);
                mTopView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));            
                mTopView.setBackgroundColor(0x00000000);
                viewAdded = false;
                alphaSaved = false;
                enabled = false;
                overlayCreated = true;
            }
        }
        
        /**
         * Cancels the pending blackness and light-up tasks, closes the blackness activity through
         * the local broadcast, and drops the window objects. The view must already be removed, as
         * disable does before calling this.
         */
        private void destroyOverlay() {
            if(overlayCreated == true) {
                if(mHandler != null) {
                    mHandler.removeCallbacks(blacknessRunnable);
                    mHandler.removeCallbacks(lightupRunnable);
                    LocalBroadcastManager.getInstance(AlarmDockService.this).sendBroadcast(new Intent("com.haledevices.closeDummyBlack"));
                }
                paramsOverlay = null;
                wm = null;
                mTopView = null;
                overlayCreated = false;
            }
        }
        
        /**
         * Clamps to 0..255 and publishes the value even while disabled, so a later enable applies
         * it. When enabled, 0 detaches the view and any other value paints it black with that
         * alpha, attaching it if needed.
         */
        protected void setAlpha(int val) {
            alpha = val;
            
            if(alpha > 255) {
                alpha = 255;
            } else if(alpha < 0) {
                alpha = 0;
            }
            
            overlayBrightness = alpha;
            
            if(enabled == true) {
                if(alpha == 0) {
                    if(viewAdded == true) {
                        viewAdded = false;
                        wm.removeView(mTopView);
                    }
                } else {
                    // Shifting alpha into the top byte gives black with that opacity. For example,
                    // 120 gives 0x78000000.
                    mTopView.setBackgroundColor((alpha << 24));
                    if(viewAdded == false) {
                        viewAdded = true;
                        wm.addView(mTopView, paramsOverlay); 
                    }                    
                }
            
                if(alphaSaved == false) {
                    // Only the step into 255 posts the blackness activity, 1 s later. Staying at
                    // 255 posts nothing new, and any lower value cancels it and closes the
                    // activity.
                    if(alpha == 255 && prevAlpha != 255) {
                        mHandler.removeCallbacks(blacknessRunnable);
                        mHandler.postDelayed(blacknessRunnable, 1000);
                    } else if(alpha != 255) {
                        mHandler.removeCallbacks(blacknessRunnable);
                        LocalBroadcastManager.getInstance(AlarmDockService.this).sendBroadcast(new Intent("com.haledevices.closeDummyBlack"));
                    }
                    prevAlpha = alpha;
                    // System brightness follows the opposite of the overlay. Alpha 120 sets
                    // brightness 135.
                    DockSettings.setBrightness(255 - alpha);
                    if(SonrDock.isConnected() == true) {
                        // The level is stored as the dock brightness only while docked, so
                        // undocked use does not overwrite it.
                        DefaultSettingsPreferences.setDockBrightness(alpha);                    
                    }
                    if(brightnessGuiShowed == true) {
                        // Programmatic setProgress reports fromUser=false, so it does not loop
                        // back into setAlpha through the slider listener.
                        brightnessSeekbar.setProgress(255 - alpha);
                    }
                }
            }
        }
        
        /**
         * Builds the battery-save prompt only when it is not already shown. TYPE_SYSTEM_ALERT lets
         * a service show it over other apps. After showing it, a temporary brightness is applied
         * to its window, and the dismiss listener clears it. Hiding only dismisses the dialog; the
         * listener resets the state.
         */
        protected void showScreenOffGui(boolean show) {
            if(screenOffGuiShowed == false && show == true) {
                LayoutInflater layoutInflater = LayoutInflater.from(AlarmDockService.this);
                View screenOffView = layoutInflater.inflate(R.layout.screen_off_dialog, null);
                
                noView = screenOffView.findViewById(R.id.cancelDialog);
                noView.setOnClickListener(screenOffclickListener);
                yesView = screenOffView.findViewById(R.id.confirmDialog);
                yesView.setOnClickListener(screenOffclickListener);
                
                screenOffGui = new AlertDialog.Builder(AlarmDockService.this).setView(screenOffView)
                        .setCancelable(true)
                        .create();
                
                screenOffGui.setOnDismissListener(screenOffdismissListener);
                screenOffGui.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                screenOffGui.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                screenOffGui.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                screenOffGui.show();
                
                DockSettings.setTempBrightness(screenOffGui.getWindow());
                
                screenOffGuiShowed = true;
            } else if(screenOffGuiShowed == true && show == false) {
                if(screenOffGui != null) {
                    screenOffGui.dismiss();
                }
            }
        }
        
        /**
         * Builds the brightness dialog once per open. With a dock, the auto button is hidden and
         * the overlay enabled. Without a dock, alpha comes from the system brightness as 255 minus
         * brightness. Automatic mode greys the slider, while manual mode enables the overlay and
         * replaces an alpha above 180 with 120. For example, brightness 50 gives alpha 205, which
         * becomes 120. Every call with show=true restarts the 3 s auto-hide, so repeated presses
         * keep the dialog open.
         */
        protected void showGui(boolean show) {
            SonrLog.d(TAG, "gui showed: " + brightnessGuiShowed + "@" + show);
            
            if(brightnessGuiShowed == false && show) {
                LayoutInflater layoutInflater = LayoutInflater.from(AlarmDockService.this);
                View brightnessView = layoutInflater.inflate(R.layout.brightness_dialog, null);
                
                brightnessSeekbar = (SeekBar)brightnessView.findViewById(R.id.brightness);
                autoBrightnessView = (TextView)brightnessView.findViewById(R.id.auto);
                
                if(SonrDock.isConnected() == true) {
                    autoBrightnessView.setVisibility(View.GONE);
                    autoBrightnessView.setOnClickListener(null);
                    enable();
                } else {
                    autoBrightnessView.setVisibility(View.VISIBLE);
                    autoBrightnessView.setOnClickListener(clickListener);

                    try {
                        ContentResolver cr = AlarmApplication.ctx.getContentResolver();
                        // Settings.System.getInt throws when the setting is missing. The catch
                        // logs it and keeps the alpha it had.
                        int userBrightnessMode = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE); 
                        alpha = 255 - Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
                        
                        if(userBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                            setBrightnessDisplay(true);
                            
                            // In automatic mode the overlay is off, and the shared brightness copy
                            // reads 0.
                            overlayBrightness = 0;
                        } else {
                            setBrightnessDisplay(false);  
                            enable();
                            if(alpha > 180) {
                                alpha = DEFAULT_SAFE_ALPHA;
                            }
                            setAlpha(alpha);
                        }                        
                    } catch(Exception e) {
                        SonrLog.w(TAG, "unexpected error: " + e.getMessage());
                    }
                }
                
                brightnessSeekbar.setMax(255);
                brightnessSeekbar.setOnSeekBarChangeListener(seekListener);
                brightnessSeekbar.setProgress(255 - alpha);
                
                lastProgress = alpha;
                brightnessGui = new AlertDialog.Builder(AlarmDockService.this).setView(brightnessView)
                        .setCancelable(true)
                        .create();
                
                brightnessGui.setOnDismissListener(dismissListener);
                // TYPE_SYSTEM_ERROR places the dialog above other windows. The added flags turn
                // the screen on, show it over the lock screen and keep the screen on while it is
                // open.
                brightnessGui.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
                brightnessGui.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |    
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |                         
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                brightnessGui.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                brightnessGui.show();
                
                brightnessGuiShowed = true;
            } else if(brightnessGuiShowed == true && show == false) {
                // Dismissing runs dismissListener, which clears the showed flag and references.
                brightnessGui.dismiss();
            }
            
            if(show) {
                try {
                    mHandler.removeCallbacks(brightnessGuiRunnable);
                    mHandler.postDelayed(brightnessGuiRunnable, 3000);
                } catch(Exception e) {}
            }
        }
        
        /**
         * Automatic mode greys the label and fades the slider to 30% and disables the overlay.
         * Manual mode restores the look but does not enable the overlay.
         */
        private void setBrightnessDisplay(boolean automatic) {
            if(automatic) {
                autoBrightnessView.setTextColor(Color.parseColor("#c0c0c0"));
                SonrViewUtils.setAlpha(brightnessSeekbar, 0.3f);
                disable();
            } else {
                autoBrightnessView.setTextColor(Color.parseColor("#606060"));
                SonrViewUtils.setAlpha(brightnessSeekbar, 1);
            }
        }
        
        protected void lightup() {
            // Rebuilds the window objects if they are gone, so mTopView is never null here.
            createOverlay();
            mTopView.setBackgroundColor(0x00000000);            
            DockSettings.setBrightness(255);
        
            mHandler.removeCallbacks(lightupRunnable);
            mHandler.postDelayed(lightupRunnable, 1000);
        }
        
        /**
         * Moves the alpha one step for a dock brightness button. Darker steps get finer near
         * black: above 253 the step is 1, above 250 it is 2, above 245 it is 3, above 238 it is 5,
         * and otherwise 15. Fast presses use 25, and brighter presses use at least 15. For
         * example, from 240 a darker press gives 245, then 248, 251, 253 and 254. From 254 a
         * brighter press gives 239.
         */
        protected void adjust(boolean up, boolean fast) {
            int val;
            int step;
            int stepEx;
            
            SonrLog.d(TAG, "screenIsOff: " + screenIsOff + " enabled: " + enabled + " fullscreen: " + AppPersistency.isFullScreen);
            
            // While the battery-save prompt is open, a darker press resets the count and does
            // nothing else. A brighter press counts up, and the fifth one in a row closes the
            // prompt before adjusting.
            if(screenOffGuiShowed == true) {
                if(up) {
                    if(screenOffGuiHideDebounce++ > 3) {
                        showScreenOffGui(false);
                    }
                } else {
                    screenOffGuiHideDebounce = 0;
                    return;
                }
            }
            
            // The brightness dialog is shown for each press unless the app reports full screen.
            showGui(!AppPersistency.isFullScreen);
                        
            if(alpha > 253) {
                step = 1;
            } else if(alpha > 250) {
                step = 2;
            } else if(alpha > 245) {
                step = 3;
            } else if(alpha > 238) {
                step = 5;
            } else {
                step = 15;
            }            

            if(fast == true) {
                //use 10% step
                stepEx = 25;
            } else {
                stepEx = step;
            }
            
            if(up == true && stepEx < 15) {
                stepEx = 15;
            }
            
            if(up) {
                val = alpha - stepEx;
            } else {
                val = alpha + stepEx;
            }
            
            if(val > 255) {
                val = 255;
            } else if(val < 0) {
                val = 0;
            }
            
            // Attaches the window directly rather than through enable, so the undocked safe-alpha
            // reset is skipped.
            if(enabled == false) {
                createOverlay();
                enabled = true;
                if(viewAdded == false) {
                    viewAdded = true;
                    wm.addView(mTopView, paramsOverlay);
                }
            }
                
            // While the screen is going off, darker results of 250 or more are dropped. A brighter
            // result puts the timeout back and applies.
            if(DockSettings.isScreenGoingOff()) {
                SonrLog.d(TAG, "screen going off: " + val);
                if(val >= 250) {
                    return;
                } else {
                    SonrLog.d(TAG, "restore screen timeout, cancel screen lock");
                    DockSettings.restoreScreenTimeOutValue();                    
                }
            }
            
            SonrLog.d(TAG, "screen timeout: " + val + "@" + lastAdjustVal + "@" + screenOffGuiShowed);
                
            // val represents alpha on a dimmed screen
            if(val >= 250) {
                // Runs only when crossing from below 250. The user is asked about battery saving
                // if that is still wanted, and otherwise the screen timeout is saved when
                // battery-save mode is on.
                if(lastAdjustVal < 250) {
                    if(DefaultSettingsPreferences.getAskForBatterySaveMode() == true) {
                        SonrLog.d(TAG, "show screen off dialog");
                        showScreenOffGui(true);
                        screenOffGuiHideDebounce = 0;
                        showGui(false);
                    } else if(DefaultSettingsPreferences.getBatterySaveMode() == true) {
                        SonrLog.d(TAG, "preserve screen timeout: " + val);
                        DockSettings.preserveScreenTimeOutValue();    
                    }                
                }
                
                // 255 becomes 254, so adjust never makes the overlay fully black or posts the
                // blackness activity.
                if(val == 255)
                    val--;
            
            }

            lastAdjustVal = val;            
            setAlpha(val);
        }
        
        /**
         * Detaches and destroys the window and closes the blackness activity only if enabled, but
         * always sets the shared brightness copy to 0. The alpha field is kept for the next
         * enable.
         */
        protected void disable() {
            if(enabled) {
                enabled = false;
                if(viewAdded) {
                    viewAdded = false;
                    wm.removeView(mTopView);
                }
                
                LocalBroadcastManager.getInstance(AlarmDockService.this).sendBroadcast(new Intent("com.haledevices.closeDummyBlack"));
                destroyOverlay();
            }
            
            overlayBrightness = 0;            
        }
        
        /**
         * Sets both values without redrawing. Matching prevAlpha means the next setAlpha at this
         * value is not treated as a step into 255.
         */
        protected void resetAlpha(int newAlpha) {
            alpha = newAlpha;
            prevAlpha = newAlpha;
        }
        
        protected void enable() {
            // Undocked, an alpha of 0 or above 120 is replaced by 120, so enabling never shows a
            // clear or very dark overlay without the dock.
            if(SonrDock.isConnected() == false &&
                    (alpha <= 0 || alpha > 120)) {
                resetAlpha(DEFAULT_SAFE_ALPHA);
            }
                
            if(enabled == false) {
                createOverlay();
                enabled = true;
                if(viewAdded == false) {
                    viewAdded = true;
                    wm.addView(mTopView, paramsOverlay);
                }
            }
            setAlpha(alpha);
            // setAlpha may not schedule blackness when prevAlpha is already 255, so a fully black
            // docked overlay starts the activity here directly.
            if(alpha == 255 && SonrDock.isConnected() == true) {
                Intent act = new Intent(AlarmDockService.this, DummyBlacknessActivity.class);
                act.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(act);
            }
        }
        
        /**
         * True only when enabled and fully black. isBlack covers this and any alpha of 240 or
         * more.
         */
        protected boolean isOff() {
            return enabled && (alpha == 255);
        }
        
        protected boolean isBlack() {
            return enabled && (alpha >= 240);
        }
        
        protected void preserveAlpha() {
            if(alphaSaved == false) {
                alphaSavedValue = alpha;
                alphaSaved = true;
            }
        }
        
        /**
         * Clearing the flag before setAlpha(128) makes that call apply its brightness and
         * persistence side effects, so system brightness becomes 127.
         */
        protected void cancelPreservedAlpha() {
            alphaSaved = false;
            SonrLog.d(TAG, "cancel alpha preservation");
            setAlpha(128);
        }
        
        /**
         * Does nothing unless a value was saved. A saved alpha of 250 or more, with battery-save
         * mode on and the dock connected, saves the screen timeout again. The flag is cleared
         * before setAlpha so its side effects run.
         */
        protected void restoreAlpha() {
            SonrLog.d(TAG, "restoring value: " + alphaSavedValue + "@" + alphaSaved);
            if(alphaSaved == true) {
                if(alphaSavedValue >= 250 &&
                    DefaultSettingsPreferences.getBatterySaveMode() == true &&
                     SonrDock.isConnected() == true) {
                    SonrLog.d(TAG, "restore screen timeout");
                    DockSettings.preserveScreenTimeOutValue();
                }   
                alphaSaved = false;
                setAlpha(alphaSavedValue);
            }
        }
        
        /**
         * Each open creates a new handler and a dialog that is not cancelable and sits at the
         * bottom centre. The key listener returns false, so keys are not consumed by it. Each call
         * with show=true restarts polling at once, so the level appears without waiting 10 s.
         */
        protected void showBatteryTestGui(boolean show) {
            if(batteryGuiShowed == false && show) {
                batteryHandler = new Handler();
                LayoutInflater layoutInflater = LayoutInflater.from(AlarmDockService.this);
                View batView = layoutInflater.inflate(R.layout.battery_test_dialog, null);
                                
                batteryLevelTv = (TextView)batView.findViewById(R.id.level);
                batteryDrainV = batView.findViewById(R.id.drain);
                batteryDrainV.setOnClickListener(batteryClickListener);                
                batteryGui = new AlertDialog.Builder(AlarmDockService.this).setView(batView)
                        .setCancelable(false)
                        .create();
                
                batteryGui.setOnDismissListener(testDismissListener);
                batteryGui.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return false;
                    }
                });
                
                batteryGui.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
                batteryGui.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |    
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                
                batteryGui.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                batteryGui.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                batteryGui.show();
                batteryGuiShowed = true;
            } else if(batteryGuiShowed == true && show == false) {
                batteryGui.dismiss();
            }
            
            if(show) {
                try {
                    batteryHandler.removeCallbacks(batteryTestRunnable);
                    batteryHandler.post(batteryTestRunnable);
                } catch(Exception e) {}
            }
        }
    }
    
    /**
     * Two-step smart silence. onOff(true) shows a prompt after 1 s, and set(duration) then
     * switches smart silence on for that many minutes. promptForSs must be true for set to act,
     * and ssEnabled records whether this class turned it on. Each call removes both pending tasks
     * first.
     */
    private class AutoSmartSilence {
        private Handler mHandler;
        private boolean promptForSs;
        private boolean ssEnabled;
        
        public AutoSmartSilence() {
            mHandler = new Handler();
            promptForSs = false;
            ssEnabled = false;
        }
        
        /**
         * Turning off cancels a prompt not yet shown and switches smart silence off only if set
         * had turned it on.
         */
        protected void onOff(boolean on) {
            promptForSs = on;
            mHandler.removeCallbacks(ssRunnable);
            mHandler.removeCallbacks(ssOffRunnable);
            if(on == true) {
                mHandler.postDelayed(ssRunnable, 1000);
            } else if(ssEnabled == true){
                ssEnabled = false;
                ssOff();
            }
        }
        
        /**
         * Acts only after onOff(true) and when not already enabled. For example, 30 minutes gives
         * 30*60*1000 = 1,800,000 ms; the long literals keep the product from overflowing int. When
         * already enabled, the old off timer is removed and not posted again.
         */
        protected void set(int duration) {
            mHandler.removeCallbacks(ssRunnable);
            mHandler.removeCallbacks(ssOffRunnable);
            if(ssEnabled == false && promptForSs == true) {
                ssEnabled = true;
                mHandler.postDelayed(ssOffRunnable, duration*60L*1000L);
                ssOn();
            }
        }
                
        /**
         * Switches smart silence on and stores the state, then resets the ringtone.
         */
        private void ssOn() {
            SmartSilence.onOff(true);
            DefaultSettingsPreferences.setSmartSilenceState(true);    
            DockSettings.resetRingtone();
        }
        
        private void ssOff() {
            SmartSilence.onOff(false);
            DefaultSettingsPreferences.setSmartSilenceState(false);
        }
        
        /**
         * Always clears ssEnabled when the timer ends, but skips switching off while an app screen
         * is visible.
         */
        private Runnable ssOffRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if(ssEnabled == true) {
                        ssEnabled = false;
                        if(HdFragmentActivity.bVisible == false) {
                            ssOff();
                        }                
                    }
                } catch(Exception e) {
                    SonrLog.e(TAG, "unexpected error: " + e.getMessage());
                }
            }
        };
        
        /**
         * promptForSs is checked again when the task runs, so an onOff(false) within the 1 s delay
         * stops the prompt. It is also skipped while an app screen is visible.
         */
        private Runnable ssRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if(promptForSs == true && HdFragmentActivity.bVisible == false) {
                        Intent act = new Intent(AlarmDockService.this, SmartSilencePromptActivity.class);
                        act.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(act);
                    }
                } catch(Exception e) {
                    SonrLog.e(TAG, "unexpected error: " + e.getMessage());
                }
            }
        };
    }
}
