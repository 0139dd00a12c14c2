/*
 * Reacts to incoming SMS broadcasts while SmartSilence is on, recording every decision in one
 * SsLogEntity that is committed at the end, even after an exception. Each PDU's sender is
 * normalised and its body tested by isEmergencyMsg. A tagged message from a sender for which
 * SmartSilence.isLastCallInMinutes reports true within 15 minutes, and whose emergency mode is not
 * yet set, switches that mode on and opens EmergencyCallActivity with the number. Otherwise the
 * last sender goes to SmartSilence.getAction, whose code chooses between playing the notification
 * sound, sending an auto-reply and logging the message as silenced.
 */
package com.brasaren.alarm.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.brasaren.alarm.AlarmApplication;
import com.brasaren.alarm.activities.EmergencyCallActivity;
import com.brasaren.alarm.entities.SsLogEntity;
import com.brasaren.alarm.preferences.SmartSilencePreferences;
import com.brasaren.alarm.utils.SmartSilence;
import com.brasaren.dock.SonrDock;
import com.brasaren.media.HdMedia;
import com.brasaren.media.IHdMedia;

public class SmsReceiver extends BroadcastReceiver {
    /**
     * Strips leading characters that are neither word characters nor apostrophes, stores the rest
     * as the received text, and splits it into words. Returns true when the first word is a lone e
     * or E, when the whole text is one word starting with e or E, or when the first two words are
     * equal and start with e or E. Examples: "E help" and "...Emergency" give true, "emergency
     * emergency" gives true, "Emergency now" gives false, and text made only of punctuation is
     * emptied and gives false.
     */
    private boolean isEmergencyMsg(SsLogEntity ss_entity, String msg) {
        boolean retval = false;
        String temp = msg.replaceFirst("^[^\\w']+", "");
        ss_entity.setReceivedSms(temp);
        if (temp.length() >= 1) {
            // Because leading separators were removed, the first part is never empty here, so the
            // charAt(0) checks below always have a character to read.
            String[] msg_parts = temp.split("[^\\w']+");
            if (msg_parts[0].length() == 1 && (msg_parts[0].charAt(0) == 'e' || msg_parts[0].charAt(0) == 'E')) {
                retval = true;
            } else if (msg_parts.length == 1 && msg_parts[0].length() >= 1 && (msg_parts[0].charAt(0) == 'e' || msg_parts[0].charAt(0) == 'E')) {
                retval = true;
            } else if (msg_parts.length > 1 && msg_parts[0].contentEquals(msg_parts[1])) {
                if (msg_parts[0].charAt(0) == 'e' || msg_parts[0].charAt(0) == 'E') {
                    retval = true;
                }
            }
        }
        return retval;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            Bundle bundle = intent.getExtras();
            SmsMessage[] msgs = null;
            String str = "";
            boolean call_emergency = false;

            if (bundle != null && SmartSilence.isOn) {
                SsLogEntity ss_entity = new SsLogEntity();
                ss_entity.setReason(SsLogEntity.REASON_SMS);
                ss_entity.setDefaultAction(SmartSilencePreferences.getDefaultAction());

                if (SonrDock.isConnected()) {
                    ss_entity.setDeveloper(ss_entity.getDeveloper() | SsLogEntity.DEVELOPER_DOCK_CONNECTED);
                }

                try {
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    msgs = new SmsMessage[pdus.length];
                    for (int i = 0; i < msgs.length; i++) {
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        String msg_from = msgs[i].getOriginatingAddress();
                        String msg_body = msgs[i].getMessageBody();
                        // Drops one leading non-digit character, such as the + of "+15551234", so
                        // the address is used as digits; only the first character is checked.
                        if (!Character.isDigit(msg_from.charAt(0))) {
                            msg_from = msg_from.substring(1);
                        }
                        // str keeps the most recent sender, so after the loop getAction and any
                        // reply use the last processed PDU's address.
                        str = msg_from;
                        boolean repeat_in_15_mins = SmartSilence.isLastCallInMinutes(msg_from, 15);
                        boolean call_tag = isEmergencyMsg(ss_entity, msg_body);

                        if (call_tag) {
                            ss_entity.setDeveloper(ss_entity.getDeveloper() | SsLogEntity.DEVELOPER_IS_ECALL_SMS);
                            if (!repeat_in_15_mins) {
                                ss_entity.setDeveloper(ss_entity.getDeveloper() | SsLogEntity.DEVELOPER_IS_ECALL_SMS);
                            }
                        }

                        // Emergency fires only for a tagged message from a sender with a recent
                        // contact whose emergency mode is still off; break skips the remaining
                        // PDUs and the checkEmergency call for this one.
                        if (repeat_in_15_mins == true && call_tag == true &&
                                SmartSilence.getEmergencyMode(msg_from) == false) {
                            ss_entity.setDeveloper(ss_entity.getDeveloper() | SsLogEntity.DEVELOPER_EMERGENCY_MODE_SET);
                            ss_entity.setReason(ss_entity.getReason() | SsLogEntity.REASON_EMERGENCY_SMS);
                            str = msg_from;
                            SmartSilence.setEmergencyMode(str, true);
                            call_emergency = true;
                            break;
                        }
                        SmartSilence.checkEmergency(ss_entity, msg_from);
                    }

                    // getAction is called in every case, but its code is read only when no
                    // emergency call starts; codes other than 10 or 12 and above leave the action
                    // unset.
                    int ss_action = SmartSilence.getAction(ss_entity, str);
                    if (call_emergency) {
                        Intent emergencyIntent = new Intent(context, EmergencyCallActivity.class);
                        emergencyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        emergencyIntent.putExtra("NUMBER", str);
                        context.startActivity(emergencyIntent);
                        ss_entity.setAction(SsLogEntity.ACTION_EMERGENCY);
                    } else {
                        if (ss_action == 10) {
                            HdMedia.play(new IHdMedia.PlayControls(AlarmApplication.ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()));
                            ss_entity.setAction(SsLogEntity.ACTION_RING_THROUGH);
                        } else if (ss_action >= 12) {
                            if (SmartSilencePreferences.getTrackAndAutoReplySms()) {
                                ss_entity.setAction(SsLogEntity.ACTION_REPLIED);
                                ss_entity.setDeveloper(ss_entity.getDeveloper() | SsLogEntity.DEVELOPER_TRACK_SMS);
                                SmartSilence.sendMessage(ss_entity, ss_action, str);
                            } else {
                                ss_entity.setAction(SsLogEntity.ACTION_SILENCED);
                                ss_entity.setReason(ss_entity.getReason() | SsLogEntity.REASON_NOT_TRACKING_SMS);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure such as a missing pdus extra or an empty sender address is only
                    // recorded as a developer flag, and the log is still committed below.
                    ss_entity.setDeveloper(ss_entity.getDeveloper() | SsLogEntity.DEVELOPER_ERROR_SMS_FATAL);
                }
                SmartSilence.commitLog(ss_entity);
            }
        }
    }
}
