/*
 * Plain holder for one Smart Silence contact row, with a copy constructor, a digit filter for
 * phone numbers and a photo lookup. The photo is not kept: each getPhoto call runs a fresh query
 * against the phone's contacts provider using the stored photo id, through the application
 * context.
 */
package com.brasaren.alarm.entities;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;

import com.brasaren.alarm.AlarmApplication;
import com.brasaren.dock.SonrLog;

/**
 * One Smart Silence contact: its row id, name, number, group id, the photo id from the phone's
 * contacts and whether it is enabled.
 */
public class ContactEntity {

	/**
	 * Tag for the SonrLog warnings below.
	 */
	private static final String TAG = ContactEntity.class.getSimpleName();

	private int mId;
	private String mName;
	private String mNumber;
	private int mGroup;
	private int mPhotoId;
	private boolean mEnabled;

	/**
	 * Id -1 means no stored row. Name and number start empty so sorting by name never meets null.
	 */
	public ContactEntity() {
		mId = -1;
		mName = "";
		mNumber = "";
		mGroup = 0;
		mPhotoId = 0;
		mEnabled = true;
	}

	/**
	 * Copies every field, including the id.
	 */
	public ContactEntity(ContactEntity entity) {
		mId = entity.getId();
		mName = entity.getName();
		mNumber = entity.getNumber();
		mGroup = entity.getGroup();
		mPhotoId = entity.getPhotoId();
		mEnabled = entity.getEnabled();
	}

	/**
	 * Keeps only the digits, so "+1 (555) 123-4567" gives "15551234567".
	 */
	public static String digitOnly(String number) {
		// Empty input gives an empty string; a null number throws NullPointerException at
		// length().
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			// Character.isDigit also accepts non-ASCII digits, which are kept as they are.
			if (Character.isDigit(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public void setId(int id) { mId = id; }
	public int getId() { return mId; }

	public void setName(String name) { mName = name; }
	public String getName() { return mName; }

	public void setNumber(String number) { mNumber = number; }
	public String getNumber() { return mNumber; }

	public void setGroup(int group) { mGroup = group; }
	public int getGroup() { return mGroup; }

	public void setPhotoId(int photoId) { mPhotoId = photoId; }
	public int getPhotoId() { return mPhotoId; }

	public void setEnabled(boolean enabled) { mEnabled = enabled; }
	public boolean getEnabled() { return mEnabled; }

	/**
	 * Reads the photo row with this photo id from the contacts provider. Returns null when there
	 * is no photo id, no such row, or the query fails.
	 */
	public Bitmap getPhoto() {
		// Zero, the constructor default, and negative ids mean no photo, so no query is made.
		if (mPhotoId <= 0) {
			return null;
		}
		Bitmap bm = null;
		try {
			// Selects the PHOTO blob of the Data row whose _ID equals mPhotoId; only the first row
			// is read.
			Cursor cur = AlarmApplication.ctx.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
					ContactsContract.Data._ID + "=?",
					new String[] { Integer.toString(mPhotoId) },
					null);
			if (cur != null) {
				if (cur.moveToFirst()) {
					byte[] data = cur.getBlob(0);
					if (data != null) {
						// decodeByteArray returns null for bytes it cannot decode, which the
						// caller sees as no photo.
						bm = BitmapFactory.decodeByteArray(data, 0, data.length);
					}
				}
				cur.close();
			}
		} catch (Exception ex) {
			// Any exception from the query or the decode is logged as a warning and leaves the
			// result null.
			SonrLog.w(TAG, "unable to load photo: " + mPhotoId + ":" + ex.getMessage());
		}
		return bm;
	}
}
