/*
 * Holds one logged call or SMS event as a contact plus event details: when it happened, the action
 * taken and the default action, a reason bitmask, the received SMS, the reply and developer flags.
 * The constructor stamps the current time and zeroes the codes. setContact then fills the
 * inherited contact fields, and the setters fill in the rest.
 */
package com.brasaren.alarm.entities;

public class SsLogEntity extends ContactEntity {

	/**
	 * Action codes are distinct values spaced by ten, not bit flags.
	 */
	public static final int ACTION_EMERGENCY = 10;
	public static final int ACTION_SILENCED = 20;
	public static final int ACTION_RING_THROUGH = 30;
	public static final int ACTION_REPLIED = 40;

	/**
	 * Developer flags are single bits that can be ORed together.
	 * DEVELOPER_DISABLED_EMERGENCY_CHECK works out to 512, and DEVELOPER_LAST_CALL_IN_15_MINUTES
	 * uses the same 8192 bit as DEVELOPER_IS_ECALL_SMS.
	 */
	public static final int DEVELOPER_TRACK_SMS = 1024;
	public static final int DEVELOPER_VIBRATE = 2048;
	public static final int DEVELOPER_IS_ECALL_SMS = 8192;
	public static final int DEVELOPER_DOCK_CONNECTED = 256;
	public static final int DEVELOPER_LAST_CALL_IN_15_MINUTES = DEVELOPER_IS_ECALL_SMS;
	public static final int DEVELOPER_DISABLED_EMERGENCY_CHECK = DEVELOPER_DOCK_CONNECTED * 2;
	public static final int DEVELOPER_FAKE_AUTO_REPLY = 524288;
	public static final int DEVELOPER_EMERGENCY_MODE_SET = 4096;

	public static final int DEVELOPER_SMS_JUST_SENT = 64;
	public static final int DEVELOPER_SMS_FALL_BACK_TO_DEFAULT = 128;
	/**
	 * The mask 63 covers the six low bits, all below DEVELOPER_SMS_JUST_SENT (64).
	 */
	public static final int DEVELOPER_SMS_BLOCKING_MASK = 63;

	/**
	 * The error flags use the top four bits; 0x80000000 is the int sign bit, so any value carrying
	 * it is negative.
	 */
	public static final int DEVELOPER_ERROR_UNKNOWN_ACTION = 0x80000000;
	public static final int DEVELOPER_ERROR_SMS_FATAL = 0x40000000;
	public static final int DEVELOPER_ERROR_SMS_NOT_FOUND = 0x20000000;
	public static final int DEVELOPER_ERROR_SMS_NOT_SENT = 0x10000000;

	/**
	 * Reason flags are powers of two from 1 to 128, so several reasons combine in one int.
	 */
	public static final int REASON_UNLISTED = 1;
	public static final int REASON_LISTED = 2;
	public static final int REASON_SMS = 4;
	public static final int REASON_RING = 8;
	public static final int REASON_BLACKLIST =16;
	public static final int REASON_NOT_TRACKING_SMS = 32;
	public static final int REASON_EMERGENCY_MULTIPLE_CALL = 64;
	public static final int REASON_EMERGENCY_SMS = 128;

	private long mTime;
	private int mAction;
	private int mDefaultAction;
	private int mReason;
	private String mReceivedSms;
	private String mReply;
	private int mDeveloper;

	public SsLogEntity() {
		// The time is in milliseconds since the epoch. mReceivedSms stays null until set, while
		// mReply starts as an empty string.
		mTime = System.currentTimeMillis();
		mAction = 0;
		mReason = 0;
		mDeveloper = 0;
		mReply = "";
		mDefaultAction = 0;
	}

	/**
	 * Reads the five contact fields from entity and stores each through this object's own setters;
	 * entity must not be null.
	 */
	public void setContact(ContactEntity entity) {
		setName(entity.getName());
		setNumber(entity.getNumber());
		setGroup(entity.getGroup());
		setPhotoId(entity.getPhotoId());
		setEnabled(entity.getEnabled());
	}

	public void setTime(long time) { mTime = time; }
	public long getTime() { return mTime; }

	public void setAction(int action) { mAction = action; }
	public int getAction() { return mAction; }

	public void setDefaultAction(int action) { mDefaultAction = action; }
	public int getDefaultAction() { return mDefaultAction; }

	public void setReply(String reply) { mReply = reply; }
	public String getReply() { return mReply; }

	public void setReceivedSms(String sms) { mReceivedSms = sms; }
	public String getReceivedSms() { return mReceivedSms; }

	public void setReason(int reason) { mReason = reason; }
	public int getReason() { return mReason; }

	public void setDeveloper(int dev) { mDeveloper = dev; }
	public int getDeveloper() { return mDeveloper; }
}
