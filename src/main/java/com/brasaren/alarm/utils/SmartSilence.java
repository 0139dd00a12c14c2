package com.brasaren.alarm.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;

import com.brasaren.alarm.AlarmApplication;
import com.brasaren.alarm.entities.ContactEntity;
import com.brasaren.alarm.entities.SsLogEntity;
import com.brasaren.alarm.preferences.AlarmsPreferences;
import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarm.preferences.DeveloperPreferences;
import com.brasaren.alarm.preferences.SmartSilencePreferences;
import com.brasaren.dock.SonrLog;

import java.util.ArrayList;
import java.util.List;

public class SmartSilence {
	private static final String TAG = SmartSilence.class.getSimpleName();
	public static boolean isOn = false;
	private static boolean soloRequested = false;
	private static boolean stateLocked = false;
	private static long lastRingerChangeTime;
	private static final int MAX_EM_ENTRIES = 100;
	public static final String REFRESH_LOG = "com.haledevices.refreshSsLog";
	
	/*
	 * Turns ringer on or off.
	 */
	private static void ringerOnOff(boolean on) {				
		AudioManager aManager = (AudioManager)AlarmApplication.ctx.getSystemService(Context.AUDIO_SERVICE);
		if (on) {
			aManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			if(aManager.getStreamVolume(AudioManager.STREAM_RING) < 3)
			{
				// This only raises a ring volume below 3, to 4/5 of max with integer division,
				// e.g. max 7 gives 5.
				aManager.setStreamVolume(AudioManager.STREAM_RING, aManager.getStreamMaxVolume(AudioManager.STREAM_RING)*4/5, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			}
		} else{
			aManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);			
		}
	}
	
	public static boolean isRingerJustChanged(){
		// True for 3000 ms after enable() last changed the ringer.
		return lastRingerChangeTime + 3000 > System.currentTimeMillis();
	}
	
	/**
	 * The lock is cleared so this call always applies, then it is set for later calls.
	 */
	public static void enable(boolean enable, boolean stateLock){
		stateLocked = false;
		enable(enable);
		stateLocked = stateLock;
	}
	
	public static void enable(boolean enable){
		/*
		 * While stateLocked is set, the ringer state is left unchanged
		 */
		if(!stateLocked){
			AudioManager aManager = (AudioManager)AlarmApplication.ctx.getSystemService(Context.AUDIO_SERVICE);
			// soloRequested makes repeated enable calls with the same value no-ops.
			if (enable && !soloRequested) {
				lastRingerChangeTime = System.currentTimeMillis();
				soloRequested = true;			
				ringerOnOff(false);			
				aManager.setStreamSolo(AudioManager.STREAM_MUSIC, true);
			} else if(!enable & soloRequested){
				lastRingerChangeTime = System.currentTimeMillis();
				soloRequested = false;
				aManager.setStreamSolo(AudioManager.STREAM_MUSIC, false);
				
				ringerOnOff(true);
			}	
		}
    }

	public static void onOff(boolean on){
		
		isOn = on;
		
		if(on){
			// The ringtone is saved before silencing and restored after ringerOnOff(true), so the
			// restore is not overwritten.
			DockSettings.preserveRingtone();
			enable(true);
		} else{
			enable(false);
			DockSettings.restoreRingtone();
		}
	}

	/*
	 * Set the emergency mode trigger for folks whose previous call was marked as an emergency
	 */
	public static void setEmergencyMode(String number, boolean mode){
		AlarmsPreferences.setEmergencyMode(number, mode);
	}
	
	/*
	 * Get the emergency mode trigger for immediate recognition from prior call
	 */
	public static boolean getEmergencyMode(String number){
		return AlarmsPreferences.getEmergencyMode(number);
	}
	
	/*
	 * Verifies if last call received within <minutes> time frame
	 * true - last call within time frame
	 * false - call not received within time frame or prior to it
	 */
	public static boolean isLastCallInMinutes(String incomingNumber, int minutes){
		boolean result = false;
		try{
			String entry = AlarmsPreferences.getEmergencyDetection(incomingNumber);
			String[] callTimes;
			if (!entry.equals("")){
				callTimes = entry.split(",");
				if (callTimes.length > 0){
					long currentTime = System.currentTimeMillis();
					// split drops the trailing empty element, so the last element is the most
					// recent call.
					long calledAt = Long.parseLong(callTimes[callTimes.length - 1]);
					// This is int arithmetic, so minutes must stay below 35792 to avoid overflow.
					// A missing or malformed entry is caught and yields false.
					if ((minutes * 60 * 1000) + calledAt > currentTime)
						result = true;
				}
			}
		} catch (Exception e){
			SonrLog.e(TAG, "unexpected error: " + e.getMessage());
		}
		
		return result;
	}
	
	/*
	 * Check if current call from the number meets emergency situation
	 * Combination of:
	 * Number called <DefaultSettingsPreferences.emergencyNoOfCalls> times within
	 * <DefaultSettingsPreferences.emergencyTime> timeframe
	 * Emergency mode indicating the prior call was marked as "Emergency"
	 */
	public static boolean checkEmergency(SsLogEntity log, String incomingNumber){
		boolean isEmergency = false;		
		
		// Emergency mode is consumed by one call. That call skips the history update.
		if (AlarmsPreferences.getEmergencyMode(incomingNumber)){ 
			
			// emergency mode applies to this call only
			AlarmsPreferences.setEmergencyMode(incomingNumber, false);
			isEmergency = true; // force emergency flag
		} else {					
			long currentTime = System.currentTimeMillis();
			/*
			 * Retrieve call history from preferences
			 */
			String entry = AlarmsPreferences.getEmergencyDetection(incomingNumber);					
			String[] callTimes; 		
			if (!entry.equals("")){
				int emTime = DefaultSettingsPreferences.getEmergencyTime();
				int emCalls = DefaultSettingsPreferences.getEmergencyNoOfCalls();
				callTimes = entry.split(",");					
				int counter = 1;
				long refTime = currentTime - emTime * 60 * 1000;
				
				for(int i = 0; i < callTimes.length;i++){
					long callTime = Long.parseLong(callTimes[i]);
					// counter starts at 1 for the current call, and each stored call newer than
					// refTime adds one. Example: with emCalls 3 and emTime 5, two stored calls in
					// the last 5 minutes push counter to 3 and flag an emergency. A first-ever
					// call is never an emergency.
					if (refTime < callTime && (++counter >= emCalls)){
						isEmergency = true;
						log.setReason(log.getReason() | SsLogEntity.REASON_EMERGENCY_MULTIPLE_CALL);
						break;
					}
				}
				
				// The current call is appended only after counting, so it is never counted twice.
				// Entries stay comma-terminated, e.g. "1000,2000,".
				entry = entry + currentTime + ",";
				// This checks the count before the append. Once 101 stored times exist, the new
				// 102-entry string is cut down to the last 10.
				if (callTimes.length > MAX_EM_ENTRIES){
					entry = truncateEntry(entry);
				}
				
				AlarmsPreferences.setEmergencyDetection(incomingNumber, entry);
			} else {
				// first call from this number
				AlarmsPreferences.setEmergencyDetection(incomingNumber, currentTime + ",");
			}
		} 
		
		
		return isEmergency;
	}	
	
	public static boolean inAutoReplyBlackList(String number){
		boolean blacklisted = false;
		String phoneNumber = ContactEntity.digitOnly(number);
		
		if (phoneNumber.length() > 2) { 
			phoneNumber = phoneNumber.substring(1);
		}
		
		ArrayList<ContactEntity> abContacts = DataManager.getAllContacts(false);		
		
		// Only the first enabled matching contact decides the result.
		for(ContactEntity entry : abContacts){
			if (entry.getEnabled() && entry.getNumber().contains(phoneNumber)){
				// 0x8000 marks the blacklisted group
				if ((entry.getGroup()&0x8000) != 0)
					blacklisted = true;
				
				break;
			}
		}
		
		return blacklisted;
	}
	
	private static void populateLogByNumber(SsLogEntity log, String phoneNumber){
		String[] PROJECTION = new String[] {
			ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.Phone.NUMBER,
			ContactsContract.CommonDataKinds.Phone.PHOTO_ID
		};				
		int PHONE_LABEL_INDEX = 0;		
		int PHONE_NUMBER_INDEX = 1;		
		int PHONE_PHOTO_INDEX = 2;
		
		try {
			// The null projection returns all columns. PROJECTION only supplies the column names.
			// An empty cursor makes getString throw, and the catch below leaves the log without a
			// contact.
			Cursor abCursor = AlarmApplication.ctx.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
					null, null, 
					"LOWER(" + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + ") ASC");
			// One instance is reused for every row. It is attached to the log only on the matching
			// row, and the loop stops there.
			ContactEntity contact = new ContactEntity();
			abCursor.moveToFirst();
			do 
			{	                					
				contact.setName(abCursor.getString(abCursor
						.getColumnIndex(PROJECTION[PHONE_LABEL_INDEX])));
				contact.setNumber(abCursor.getString(abCursor
						.getColumnIndex(PROJECTION[PHONE_NUMBER_INDEX])));
	 			contact.setPhotoId(abCursor.getInt(abCursor
	 					.getColumnIndex(PROJECTION[PHONE_PHOTO_INDEX])));	
	 			// No group, as for a number not in the contacts: the log's group bits go with the
	 			// number when the log files it into a group (-1 set them all, blacklist included).
	 			contact.setGroup(0);					
				if(contact.getNumber().contains(phoneNumber)){
					log.setContact(contact);
					break;
				}
			} while (abCursor.moveToNext());
			abCursor.close();
		} catch (Exception e) {
			// contact lookup is optional, the log is committed without it
		}
	}
	
	public static int getAction(SsLogEntity log, String incomingNumber){
		int action = 0;
		boolean listed = false;
		String phoneNumber = ContactEntity.digitOnly(incomingNumber);
		
		log.setNumber(phoneNumber);
		
		// The first digit is dropped from numbers longer than 2 digits, so contains() still
		// matches stored numbers whose first digit is missing or different.
		if (phoneNumber.length() > 2) { 
			phoneNumber = phoneNumber.substring(1);
		}
		
		ArrayList<ContactEntity> abContacts = DataManager.getAllContacts(false);		
		
		for(ContactEntity entry : abContacts){
			if (entry.getEnabled() && entry.getNumber().contains(phoneNumber)){
				log.setReason(log.getReason() | SsLogEntity.REASON_LISTED);
				log.setContact(entry);
				listed = true;
				SonrLog.d(TAG, "Number - " + phoneNumber + " is in " + entry.getGroup() + " group");
				
				// 0x8000 marks the blacklisted group
				if (entry.getGroup() != 0x8000) {
					action = (entry.getGroup() & ~0x8000);
					return action;
				}
			}
		}
		
		if (!listed){
			log.setReason(log.getReason() | SsLogEntity.REASON_UNLISTED); // default action	
		}
		
		action = SmartSilencePreferences.getDefaultAction();
		return action;
	}
	
	private static class SmsTracker{
		/*
		 * This block of code makes sure Auto-Reply messages are sent with at least
		 * the blocking interval delay to the same number. Avoid potential endless loop.
		 */
		private final static int MAX_SMS_TRACKER_ENTRY = 10;		
		private String number;
		private long time;
		public SmsTracker(String number, long time){
			this.number = number;
			this.time = time;
		}
		
		/*
		 * Checks if same number received SMS withing the minutes period or earlier
		 */
		public static boolean isLastSmsInMinutes(String number, int minutes){
			boolean criticalTimeframe = false;
			long currentTime = System.currentTimeMillis();
			for(SmsTracker sms : smsTracker)
				if (sms.number.contentEquals(number)){
					// The stored time is refreshed only once the window has expired, so repeated
					// blocked attempts do not extend the block.
					if ((sms.time + (minutes * 60 * 1000)) > currentTime){
						criticalTimeframe = true;
					} else {
						sms.time = currentTime;
					}
					
					return criticalTimeframe;
				}
			
			// A number seen for the first time is recorded and never blocked.
			addNumber(number, currentTime);
			
			return criticalTimeframe;
		}
		
		private static List<SmsTracker> smsTracker = new ArrayList<SmsTracker>();
		
		private static void addNumber(String number, long time){
			/*
			 * remove the oldest entry
			 */
			if(smsTracker.size() >= MAX_SMS_TRACKER_ENTRY){
				smsTracker.remove(0);  
			}

			smsTracker.add(new SmsTracker(number, time));
		}
		
	}
	
	public static void sendMessage(SsLogEntity log, int action, String number){
		
		if (inAutoReplyBlackList(number)) {
			// ACTION_SILENCED marks a reply that was not sent. It is used for the blacklist, block,
			// missing-message and send-failure outcomes.
			log.setAction(SsLogEntity.ACTION_SILENCED);
			log.setReason(log.getReason() | SsLogEntity.REASON_BLACKLIST);
		} else {
			/*
			 * prevent Ping-Pang loop of Auto-Reply messages
			 */
			int blockInterval = 60;
			if (DeveloperPreferences.getEnable()){
				int pref = DeveloperPreferences.getAutoReplyBlocking();
				switch(pref){
				case 1:
					blockInterval = 0;
					break;
				case 2:
					blockInterval = 5;
					break;
				case 3:
					blockInterval = 15;
					break;
				default:
					break;
				}				
			} 
			
			if (blockInterval > 0){
				// & binds tighter than |, so the low 6 bits are replaced by the interval. The
				// largest value, 60, fits in the mask (0x3F). An interval of 0 skips tracking and
				// leaves these bits as they are.
				log.setDeveloper(log.getDeveloper() & ~SsLogEntity.DEVELOPER_SMS_BLOCKING_MASK | blockInterval);				
				if (SmsTracker.isLastSmsInMinutes(number, blockInterval)){
					log.setAction(SsLogEntity.ACTION_SILENCED);
					log.setDeveloper(log.getDeveloper() | SsLogEntity.DEVELOPER_SMS_JUST_SENT);
					return;
				}
			}
	
			int groupIdx = SmartSilencePreferences.getGroupIndexFromId(action);
			String sms = null;
			if (SmartSilencePreferences.isGroupEnabled(groupIdx)) {
				sms = SmartSilencePreferences.getGroupSms(groupIdx);
			}
	
			if (sms == null) {
				SonrLog.w(TAG, "unable to find group SMS, fall back to default");
				log.setDeveloper(log.getDeveloper() | SsLogEntity.DEVELOPER_SMS_FALL_BACK_TO_DEFAULT);
				// The fallback is the SMS of group index 2.
				sms = SmartSilencePreferences
						.getGroupSms(2);
			}
	
			if (sms == null || sms.length() < 1) {
				SonrLog.pe(TAG, "unable to retrieve SMS message");
				log.setAction(SsLogEntity.ACTION_SILENCED);
				log.setDeveloper(log.getDeveloper() | SsLogEntity.DEVELOPER_ERROR_SMS_NOT_FOUND);
			} else {
	
				try {
					SmsManager sm = SmsManager.getDefault();
					log.setReply(sms);
					if (DeveloperPreferences.getEnable() && DeveloperPreferences.getFakeAutoReply()){
						log.setDeveloper(log.getDeveloper() | SsLogEntity.DEVELOPER_FAKE_AUTO_REPLY);  
					} else {
						sm.sendTextMessage(number, null, sms, null, null);	
					}					
				} catch (Exception e) {
					log.setAction(SsLogEntity.ACTION_SILENCED);
					log.setDeveloper(log.getDeveloper() | SsLogEntity.DEVELOPER_ERROR_SMS_NOT_SENT);
				}
			}
		}
	}
	
	
	
	public static void commitLog(SsLogEntity log){
		new CommitLog().execute(log);
	}
	
	private static class CommitLog extends AsyncTask<Object, Void, Void>{

		private SsLogEntity log;
		
		@Override
		protected Void doInBackground(Object... params) {
			log = (SsLogEntity) params[0];
			// The contact query runs off the main thread. onPostExecute stores the log and
			// broadcasts REFRESH_LOG on the main thread.
			if ((log.getReason() & SsLogEntity.REASON_UNLISTED) != 0) { // if default manner, populate name from contact list
				populateLogByNumber(log, log.getNumber());
			}
		
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				DataManager.putSsLog(log);
				SmartSilencePreferences.setNewLog(true);
		    	Intent intent = new Intent(REFRESH_LOG);
		        LocalBroadcastManager.getInstance(AlarmApplication.ctx).sendBroadcast(intent);
			} catch (Exception e){
				SonrLog.w(TAG, "unexpetected error: " + e.getMessage());				
			}
		}
		
	}
	
	private static String truncateEntry(String entry){
		/*
		 * keep only the 10 most recent comma separated entries
		 */
		String[] callTimes = entry.split(",");
		StringBuilder builder = new StringBuilder();
		// This keeps the 10 most recent times in the same comma-terminated format.
		for (int i = Math.max(0, callTimes.length - 10); i < callTimes.length; i++) {
			builder.append(callTimes[i] + ",");
		}		
		
		return builder.toString();
	}
	
}
