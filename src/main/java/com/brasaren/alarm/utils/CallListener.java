/*
 * Watches call state through one static PhoneStateListener, which start registers and stop
 * removes; a flag keeps repeated calls from registering it twice. On idle or off-hook it unmutes
 * music and calls SmartSilence.enable with its current isOn. On ringing while SmartSilence is on,
 * it mutes music, gets an action for the number and checks for an emergency unless that check is
 * disabled. It then ignores the call, lets it ring, or ignores it and sends a reply, recording the
 * outcome in an SsLogEntity that is committed at the end. HdMedia is told on each state change
 * whether a call is active.
 */
package com.brasaren.alarm.utils;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.brasaren.alarm.AlarmApplication;
import com.brasaren.alarm.entities.SsLogEntity;
import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarm.preferences.SmartSilencePreferences;
import com.brasaren.dock.SonrDock;
import com.brasaren.dock.SonrLog;
import com.brasaren.media.HdMedia;
import com.brasaren.utils.CountDownTimer;
import com.brasaren.utils.SonrTelephony;

public class CallListener {
    private static final String TAG = CallListener.class.getSimpleName();

    /**
     * Settings for the vibration alert timer in doVibrate: total length and tick period in
     * milliseconds.
     */
    private static final int TIMER_DURATION = 5000;
    private static final int TIMER_PERIOD_MS = 1000;

    private static TelephonyManager telManager;
    private static StateListener mListener;
    private static boolean bListening;
    private static Vibrator vibrator;

    static {
        telManager = (TelephonyManager) AlarmApplication.ctx.
                getSystemService(Context.TELEPHONY_SERVICE);
        vibrator = (Vibrator) AlarmApplication.ctx.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private static class StateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            AudioManager amanager = (AudioManager) AlarmApplication.ctx.getSystemService(Context.AUDIO_SERVICE);

            // Any state other than idle counts as an active call.
            HdMedia.phoneCallActive(state != TelephonyManager.CALL_STATE_IDLE);
            switch(state){
            case TelephonyManager.CALL_STATE_IDLE:
            case TelephonyManager.CALL_STATE_OFFHOOK:
                amanager.setStreamMute(AudioManager.STREAM_MUSIC, false);

                SmartSilence.enable(SmartSilence.isOn, false);
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                String parseLogNumber;

            	try {
            	    int len = incomingNumber.length();

            	    // mask the last digits of the number in the log
            	    if (len > 7) {
            	        parseLogNumber = (incomingNumber.substring(0, (len - 4))) + "****";
            	    }
            	    else {
            	        parseLogNumber = incomingNumber.substring(0, len);
            	    }
                }
                catch(Exception ex) {
                    if (SmartSilence.isOn) {
                        SonrLog.pe(TAG, "S.S exception: " + ex.getMessage() + "@" + incomingNumber);
                    }
            		// A number that cannot be read exits the switch here, skipping all
            		// SmartSilence handling for this ring.
            		break;
            	}

                SonrLog.pd(TAG, "S.S on: " + SmartSilence.isOn + "@" + parseLogNumber);

                if (SmartSilence.isOn) {
                    // Music is muted before any decision, including for calls that end up ringing
                    // through.
                    amanager.setStreamMute(AudioManager.STREAM_MUSIC, true);

                    SsLogEntity log = new SsLogEntity();
                    log.setReason(SsLogEntity.REASON_RING);
                    log.setDefaultAction(SmartSilencePreferences.getDefaultAction());

                    boolean disableEmDetection = false;

            		// Action codes: 11 is never ring, 10 always ring, and 12 or more means an auto
            		// reply with that code passed to sendMessage; any other value is logged as
            		// unknown.
            		int action = SmartSilence.getAction(log, incomingNumber);
                    // 11: never ring
                    if (action == 11) {
                        // For never-ring numbers a setting can skip the emergency check, which is
                        // then flagged in the log's developer bits.
                        disableEmDetection = DefaultSettingsPreferences.getDisableEmDetectForNeverRing();

                        SonrLog.pd(TAG, "disabled em: " + disableEmDetection + "@" + parseLogNumber);

                        if (disableEmDetection) {
                            log.setDeveloper(log.getDeveloper() | SsLogEntity.DEVELOPER_DISABLED_EMERGENCY_CHECK);
                        }
                    }

                    // A connected dock is recorded in the log and also turns off the vibration
                    // alert below.
                    boolean dockConnected = SonrDock.isConnected();
                    if (dockConnected) {
                        log.setDeveloper(log.getDeveloper() | SsLogEntity.DEVELOPER_DOCK_CONNECTED);
                    }

                    // An emergency overrides the chosen action: SmartSilence is disabled and the
                    // call is neither ignored nor answered with a message.
                    if (!disableEmDetection && SmartSilence.checkEmergency(log, incomingNumber)) {
            		    SonrLog.pd(TAG, "emergency@" + parseLogNumber);

            		    log.setAction(SsLogEntity.ACTION_EMERGENCY);

                        SmartSilence.enable(false, true);
                    }
                    else {
                        // The alert vibrates only when no dock is connected and the default
                        // vibrate setting is on.
                        boolean alertIfNeverRing = dockConnected ? false : DefaultSettingsPreferences.getDefaultSsVibrateState();
                        if (alertIfNeverRing) {
                            log.setDeveloper(log.getDeveloper() | SsLogEntity.DEVELOPER_VIBRATE);
                        }

                        if (action == 11) {
                            SonrTelephony.ignorePhoneCall(AlarmApplication.ctx);

                            SonrLog.pd(TAG, "never ring@" + parseLogNumber);

                            if (alertIfNeverRing) {
                                doVibrate();
                            }
                            log.setAction(SsLogEntity.ACTION_SILENCED);
                    	}
                        else if (action == 10) {
                            SonrLog.pd(TAG, "always ring@" + parseLogNumber);

                            SmartSilence.enable(false, true);

                            log.setAction(SsLogEntity.ACTION_RING_THROUGH);
                        }
                        else if (action >= 12) {
                            SonrLog.pd(TAG, "auto reply@" + parseLogNumber);

                            SonrTelephony.ignorePhoneCall(AlarmApplication.ctx);
                            log.setAction(SsLogEntity.ACTION_REPLIED);

                            SmartSilence.sendMessage(log, action, incomingNumber);

                            if (alertIfNeverRing) {
                                doVibrate();
                            }
                        }
                        else {
                            // An unknown action leaves the call alone and only flags the log.
                            SonrLog.pe(TAG, "unexpected error, unknow S.S. action: " + action);

                            log.setDeveloper(log.getDeveloper() | SsLogEntity.DEVELOPER_ERROR_UNKNOWN_ACTION);
                        }
                    }

                    // Reached for each ringing call handled while SmartSilence is on, including
                    // emergencies and unknown actions.
                    SmartSilence.commitLog(log);
            	}
                break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * The listener is created once and reused; bListening stops it from being registered twice.
     */
    public static void start() {
        if (null == mListener) {
            mListener = new StateListener();
        }

        if (false == bListening) {
            telManager.listen(mListener, PhoneStateListener.LISTEN_CALL_STATE);

            bListening = true;
        }
    }

    /**
     * Does nothing if start was never called or the listener is already removed.
     */
    public static void stop() {
        if (null != mListener && bListening) {
            telManager.listen(mListener, PhoneStateListener.LISTEN_NONE);

            bListening = false;
        }
    }

    /**
     * Each call starts its own timer built from TIMER_DURATION and TIMER_PERIOD_MS; every tick
     * vibrates for 200 ms, and the finish cancels the vibrator.
     */
    private static void doVibrate() {
         CountDownTimer timer = new CountDownTimer(TIMER_DURATION, TIMER_PERIOD_MS) {
             @Override
             public void onTick(long millisUntilFinished) {
                 vibrator.vibrate(200);
             }

             @Override
             public void onFinish() {
                 vibrator.cancel();
             }
         };
         timer.start();
    }
}
