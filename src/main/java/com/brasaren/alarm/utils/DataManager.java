/*
 * Stores and reads three kinds of records in one SQLite database through static methods: contacts
 * in SmartSilenceContacts, log entries in TabReserved1 and alarms in Alarms. All methods share one
 * helper and two lazily opened handles, one readable and one writable. Every successful write sets
 * a dirty flag, and the next read closes both handles and opens a fresh readable one. Contacts are
 * placed in groups by an integer GroupId, in which bit 0x8000 can be combined with a low value
 * such as 10 or 11; the add, remove and move methods rewrite that field with bit arithmetic. Each
 * row is converted to and from an entity by a paired ContentValues builder and cursor reader, and
 * each pair must name the same columns.
 */
package com.brasaren.alarm.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brasaren.alarm.AlarmApplication;
import com.brasaren.alarm.entities.ContactEntity;
import com.brasaren.alarm.entities.SsLogEntity;
import com.brasaren.alarm.preferences.SmartSilencePreferences;
import com.brasaren.dock.SonrLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/**
 * Every member is static, so all callers in the process share one helper, one pair of handles and
 * one dirty flag.
 */
public class DataManager {

    private static final String TAG = DataManager.class.getSimpleName();
    /**
     * Created on first access from the application context with schema version 1, and cleared
     * again by close.
     */
    private static DBHelper helper;
    private static SQLiteDatabase dbRead;
    private static SQLiteDatabase dbWrite;
    /**
     * Set by the write methods after a write; getReadDb checks it to drop both open handles before
     * its next read, and flush clears it.
     */
    private static boolean dirty = false;

    /**
     * Only creates the helper; getReadDb and getWriteDb call this before opening a handle, so a
     * helper cleared by close is rebuilt.
     */
    private static void open() {
        if (helper == null)
            helper = new DBHelper(AlarmApplication.ctx, 1);
    }

    /**
     * Closes both handles through flush and then drops the helper, so the next access builds a new
     * helper.
     */
    public static void close() {
        flush();
        helper = null;
    }

    /**
     * After a write, the cached writable and readable handles are both closed, the flag is reset,
     * and a readable handle is reopened from the helper; with no write since the last read, the
     * cached handle is returned. Because this can close the writable handle, the methods that look
     * up a row before writing call it before getWriteDb, not after.
     */
    private static SQLiteDatabase getReadDb() {
        if (dirty) {
            if (dbWrite != null) {
                dbWrite.close();
                dbWrite = null;
            }
            dirty = false;
            if (dbRead != null) {
                dbRead.close();
                dbRead = null;
            }
        }

        if (dbRead == null) {
            open();
            dbRead = helper.getReadableDatabase();
        }
        return dbRead;
    }

    /**
     * Opens the writable handle once and reuses it; it ignores the dirty flag, so the handle stays
     * open until a read after a write, flush or close.
     */
    private static SQLiteDatabase getWriteDb() {
        if (dbWrite == null) {
            open();
            dbWrite = helper.getWritableDatabase();
        }
        return dbWrite;

    }

    /**
     * Closes whichever handles are open and clears the dirty flag; the helper is kept, so the next
     * call reopens from it.
     */
    public static void flush() {
        if (dbRead != null) {
            dbRead.close();
            dbRead = null;
        }
        if (dbWrite != null) {
            dbWrite.close();
            dbWrite = null;
        }
        dirty = false;
    }

    /**
     * Matches GroupId 10 both alone and with bit 0x8000 set, since 32778 equals 10 | 0x8000; the
     * cursor is closed after getList has read every row.
     */
    public static ArrayList<ContactEntity> getAlwaysRing(boolean sort) {
        SQLiteDatabase db = getReadDb();
        Cursor cur = db.rawQuery("SELECT * FROM SmartSilenceContacts WHERE GroupId IN (?,?)",
                new String[] {
                        Integer.toString(10),
                        Integer.toString(32778)
                });

        ArrayList<ContactEntity> list = getList(cur, sort);
        cur.close();
        return list;
    }

    public static ArrayList<ContactEntity> getAllContacts(boolean sort) {
        SQLiteDatabase db = getReadDb();
        Cursor cur = db.rawQuery("SELECT * FROM SmartSilenceContacts", null);
        ArrayList<ContactEntity> list = getList(cur, sort);
        cur.close();
        return list;
    }

    /**
     * Matches GroupId 11 both alone and with bit 0x8000 set, since 32779 equals 11 | 0x8000.
     */
    public static ArrayList<ContactEntity> getNeverRing(boolean sort) {
        SQLiteDatabase db = getReadDb();
        Cursor cur = db.rawQuery("SELECT * FROM SmartSilenceContacts WHERE GroupId IN (?,?)",
                new String[] {
                        Integer.toString(11),
                        Integer.toString(32779)
                });
        ArrayList<ContactEntity> list = getList(cur, sort);
        cur.close();
        return list;
    }

    /**
     * The last group index, getMaxNumberOfGroups() - 1, selects rows whose GroupId is 0x8000 alone
     * or combined with 10 or 11. Any other index selects the single value group + 10; for example,
     * group 3 reads GroupId 13.
     */
    public static ArrayList<ContactEntity> getAutoReply(int group, boolean sort) {
        SQLiteDatabase db = getReadDb();
        Cursor cur;
        if (group == SmartSilencePreferences.getMaxNumberOfGroups() - 1) {
            cur = db.rawQuery("SELECT * FROM SmartSilenceContacts WHERE GroupId IN (?,?,?)",
                    new String[] {
                            Integer.toString(32768),
                            Integer.toString(32778),
                            Integer.toString(32779)
                    });
        } else {
            cur = db.rawQuery("SELECT * FROM SmartSilenceContacts WHERE GroupId=?",
                    new String[] {
                            Integer.toString(group + 10)
                    });
        }
        ArrayList<ContactEntity> list = getList(cur, sort);
        cur.close();
        return list;
    }

    /**
     * Counts matching rows without reading them, so a number stored more than once still gives
     * true.
     */
    public static boolean existsAlready(String number) {
        SQLiteDatabase db = getReadDb();
        Cursor cur = db.rawQuery("SELECT * FROM SmartSilenceContacts WHERE Number=?",
                new String[] {
                        number
                });
        boolean exists = cur.getCount() > 0;
        cur.close();
        return exists;
    }

    /**
     * Reads only the first row for the number, with the same column mapping as getList; no match,
     * or any exception, gives null and a warning.
     */
    public static ContactEntity getContactByNumber(String number) {
        SQLiteDatabase db = getReadDb();
        ContactEntity entity = null;
        try {
            Cursor cur = db.rawQuery("SELECT * FROM SmartSilenceContacts WHERE Number=?",
                    new String[] {
                            number
                    });
            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    entity = new ContactEntity();
                    entity.setName(cur.getString(cur.getColumnIndex("Name")));
                    entity.setNumber(cur.getString(cur.getColumnIndex("Number")));
                    entity.setId(cur.getInt(0));
                    entity.setGroup(cur.getInt(cur.getColumnIndex("GroupId")));
                    int enabled = cur.getInt(cur.getColumnIndex("Enabled"));
                    entity.setPhotoId(cur.getInt(cur.getColumnIndex("ReservedInt1")));
                    entity.setEnabled(enabled == 1);
                }
                cur.close();
            }
        } catch (Exception ex) {
        }
        if (entity == null) {
            SonrLog.w(TAG, "unable to find group for number: " + number);
        }
        return entity;
    }

    /**
     * Returns the row id from column 0 of the first match, or -1 when there is no match or the
     * query throws; the add methods treat -1 as the signal to insert.
     */
    private static int getContactIdByNumber(String number) {
        SQLiteDatabase db = getReadDb();
        int id = -1;
        try {
            Cursor cur = db.rawQuery("SELECT * FROM SmartSilenceContacts WHERE Number=?",
                    new String[] {
                            number
                    });
            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    id = cur.getInt(0);
                }
                cur.close();
            }
        } catch (Exception ex) {
        }
        return id;
    }

    /**
     * Upserts by phone number: the id is looked up before the writable handle is taken, then the
     * row is updated or inserted. GroupId keeps only bit 0x8000 of the entity's current group and
     * sets the low value to 10; for example, group 32779 becomes 32778 and group 13 becomes 10.
     */
    public static void addToAlwaysRing(ContactEntity entity) {
        int id = getContactIdByNumber(entity.getNumber());
        SQLiteDatabase db = getWriteDb();
        ContentValues cv = setContentValues(entity);
        cv.put("GroupId", 10 | (entity.getGroup() & 0x8000));

        if (id >= 0) {
            db.update("SmartSilenceContacts", cv, "_id=?", new String[] {
                    id + ""
            });
        } else {
            db.insert("SmartSilenceContacts", "", cv);
        }
        dirty = true;
    }

    /**
     * Same upsert as addToAlwaysRing but with the low value 11; for example, group 32778 becomes
     * 32779 and group 12 becomes 11.
     */
    public static void addToNeverRing(ContactEntity entity) {
        int id = getContactIdByNumber(entity.getNumber());
        SQLiteDatabase db = getWriteDb();
        ContentValues cv = setContentValues(entity);
        cv.put("GroupId", 11 | (entity.getGroup() & 0x8000));

        if (id >= 0) {
            db.update("SmartSilenceContacts", cv, "_id=?", new String[] {
                    id + ""
            });
        } else {
            db.insert("SmartSilenceContacts", "", cv);
        }
        dirty = true;
    }

    /**
     * Upserts by number like addToAlwaysRing, with the GroupId chosen from the target group index
     * and the entity's current group.
     */
    public static void addToAutoReply(int group, ContactEntity entity) {
        int id = getContactIdByNumber(entity.getNumber());
        SQLiteDatabase db = getWriteDb();

        ContentValues cv = setContentValues(entity);

        int groupId = entity.getGroup();
        // For the last group, a contact whose group is 10 or 11 (ignoring bit 0x8000) gains the
        // bit, so 11 becomes 32779; any other current group is replaced by 32768. Any other index
        // stores group + 10 and drops the bit, so group 2 stores 12.
        if (group == SmartSilencePreferences.getMaxNumberOfGroups() - 1) {
            int unswitched = (groupId & (~0x8000));
            if (unswitched == 10 || unswitched == 11) {
                groupId |= 0x8000;
            } else {
                groupId = 32768;
            }
        } else {
            groupId = group + 10;
        }
        cv.put("GroupId", groupId);

        if (id >= 0) {
            db.update("SmartSilenceContacts", cv, "_id=?", new String[] {
                    id + ""
            });
        } else {
            db.insert("SmartSilenceContacts", "", cv);
        }
        dirty = true;
    }

    // removes the contact from the given group, deleting it when no group remains
    public static void removeContact(int group, ContactEntity entity) {
        SQLiteDatabase db = getWriteDb();
        // XOR clears the given group's bits from the stored value. Removing 32768 from 32778
        // leaves 10, and the row is rewritten; removing a value equal to the whole stored group
        // leaves 0, and the row is deleted. The row is found by the entity's id, not its number,
        // and the update also rewrites name, number, enabled state and photo from the entity.
        int groupId = group ^ entity.getGroup();
        if (groupId == 0) {
            db.delete("SmartSilenceContacts", "_id=?", new String[] {
                    entity.getId() + ""
            });
        } else {
            ContentValues cv = setContentValues(entity);
            cv.put("GroupId", groupId);
            db.update("SmartSilenceContacts", cv, "_id=?", new String[] {
                    entity.getId() + ""
            });
        }
        dirty = true;
    }

    // removes the contact from the old group and adds it to the new
    public static void moveContact(int id, int oldGroup, int newGroup, boolean drop) {

        SQLiteDatabase db = getReadDb();
        int groupState = 0;
        try {
            Cursor csr = db.rawQuery("SELECT * FROM SmartSilenceContacts WHERE _id=?", new String[] {
                    id + ""
            });
            if (csr.getCount() != 1) {
                SonrLog.w(TAG, "unexpected error, unable to find contact: " + id);
                csr.close();
                return;
            } else {
                csr.moveToFirst();
                groupState = csr.getInt(csr.getColumnIndex("GroupId"));
            }
            csr.close();
            csr = null;

            // Moving to 32768 from a value under 12 merges the two, so old group 10 gives 32778.
            // Moving to a value under 12 keeps bit 0x8000 from the stored GroupId, so stored 32779
            // moved to 10 gives 32778. With drop set, this happens only when the old group is also
            // under 12; otherwise the new value is stored unchanged.
            if (drop) {
                if (newGroup == 32768) {
                    if (oldGroup < 12) {
                        newGroup |= oldGroup;
                    }
                } else {
                    if (newGroup < 12 && oldGroup < 12) {
                        newGroup |= (0x8000 & groupState);
                    }
                }
            } else {
                if (newGroup == 32768) {
                    if (oldGroup < 12) {
                        newGroup |= oldGroup;
                    }
                } else {
                    if (newGroup < 12) {
                        newGroup |= (0x8000 & groupState);
                    }
                }
            }
        } catch (Exception ex) {
            SonrLog.w(TAG, "unable to get contact with id: " + id + ":" + ex.getMessage());
            return;
        }

        // Taken after the read, so getReadDb, which may close the writable handle after earlier
        // writes, cannot close this one.
        db = getWriteDb();
        // Only GroupId and Enabled are written; all other columns keep their stored values.
        ContentValues cv = new ContentValues();
        cv.put("GroupId", newGroup);
        cv.put("Enabled", true);
        db.update("SmartSilenceContacts", cv, "_id=?", new String[] {
                id + ""
        });
        dirty = true;

    }

    /**
     * Changes only the Enabled column of the row with this id; an id with no row updates nothing.
     */
    public static void enableContactById(int id, boolean enabled) {
        SQLiteDatabase db = getWriteDb();
        ContentValues cv = new ContentValues();
        cv.put("Enabled", enabled);
        db.update("SmartSilenceContacts", cv, " _id=?", new String[] {
                id + ""
        });
        dirty = true;
    }

    /**
     * Leaves out GroupId and _id: each caller adds GroupId itself, and the id is used only in the
     * where clause.
     */
    private static ContentValues setContentValues(ContactEntity entity) {
        ContentValues cv = new ContentValues();
        cv.put("Name", entity.getName());
        cv.put("Number", entity.getNumber());
        cv.put("Enabled", entity.getEnabled());
        cv.put("ReservedInt1", entity.getPhotoId());
        return cv;
    }

    /**
     * Reads from the cursor's current position to the end, so it expects a fresh cursor; the
     * caller closes it. Column 0 is taken as the row id, and Enabled is true only when stored as
     * 1.
     */
    private static ArrayList<ContactEntity> getList(Cursor cur, boolean sort) {
        ArrayList<ContactEntity> contacts = new ArrayList<ContactEntity>();
        while (cur.moveToNext()) {
            ContactEntity entity = new ContactEntity();
            entity.setName(cur.getString(cur.getColumnIndex("Name")));
            entity.setNumber(cur.getString(cur.getColumnIndex("Number")));
            entity.setId(cur.getInt(0));
            entity.setGroup(cur.getInt(cur.getColumnIndex("GroupId")));
            int enabled = cur.getInt(cur.getColumnIndex("Enabled"));
            entity.setPhotoId(cur.getInt(cur.getColumnIndex("ReservedInt1")));
            entity.setEnabled(enabled == 1);
            contacts.add(entity);
        }
        // Sorts the built list in place by name, ignoring case.
        if (sort) {
            Collections.sort(contacts, new Comparator<ContactEntity>() {

                @Override
                public int compare(ContactEntity c1, ContactEntity c2) {
                    return c1.getName().compareToIgnoreCase(c2.getName());
                }
            });
        }
        return contacts;
    }

    /**
     * Upper bound on stored log rows; getSsLog deletes the surplus each time it reads the log.
     */
    private static final int MAX_SS_LOG_ENTRIES = 500;

    /**
     * Reads every log row, leaves rows past the age limit out of the result, trims the table to
     * MAX_SS_LOG_ENTRIES and returns the rows in reverse cursor order. Any exception is logged,
     * and the rows gathered so far are returned.
     */
    public static ArrayList<SsLogEntity> getSsLog() {
        SQLiteDatabase db = getReadDb();
        ArrayList<SsLogEntity> list = new ArrayList<SsLogEntity>();
        try {
            Cursor cur = db.rawQuery("SELECT * FROM TabReserved1", null);
            if (cur != null) {
                // The current time is sampled once, so every row is measured against the same
                // instant. The limit is 93 * 24 * 60 * 60 * 1000 = 8,035,200,000 ms, computed as a
                // long because of the trailing L.
                long time = System.currentTimeMillis();
                while (cur.moveToNext()) {
                    SsLogEntity entity = new SsLogEntity();
                    entity.setName(cur.getString(cur.getColumnIndex("ReservedText1")));
                    entity.setNumber(cur.getString(cur.getColumnIndex("ReservedText2")));
                    entity.setId(cur.getInt(0));
                    entity.setGroup(cur.getInt(cur.getColumnIndex("ReservedInt2")));
                    int enabled = cur.getInt(cur.getColumnIndex("ReservedInt1"));
                    entity.setPhotoId(cur.getInt(cur.getColumnIndex("ReservedInt3")));
                    entity.setEnabled(enabled == 1);
                    entity.setReceivedSms(cur.getString(cur.getColumnIndex("ReservedText4")));
                    entity.setReply(cur.getString(cur.getColumnIndex("ReservedText3")));
                    entity.setAction(cur.getInt(cur.getColumnIndex("ReservedInt4")));
                    entity.setDefaultAction(cur.getInt(cur.getColumnIndex("ReservedInt7")));
                    entity.setReason(cur.getInt(cur.getColumnIndex("ReservedInt5")));
                    entity.setDeveloper(cur.getInt(cur.getColumnIndex("ReservedInt6")));
                    entity.setTime(cur.getLong(cur.getColumnIndex("ReservedLong1")));
                    // entries older than 93 days are skipped
                    if (time - entity.getTime() > 93 * 24 * 60 * 60 * 1000L) {
                        SonrLog.pd(TAG, "ignore old S.S. log entry");
                        continue;
                    }
                    // Prepending reverses cursor order, so the tail of the list holds the rows the
                    // cursor returned first. Rows skipped for age are not deleted here and stay in
                    // the table.
                    list.add(0, entity);
                }
                cur.close();
                if (list.size() > MAX_SS_LOG_ENTRIES) {
                    // delete the oldest entries beyond the limit
                    int toDelete = list.size() - MAX_SS_LOG_ENTRIES;
                    int deleted = 0;
                    // Walks back from the tail, deleting each row from both the table and the
                    // list; for example, 503 rows give toDelete 3 and remove indexes 502, 501 and
                    // 500. Each deletion sets dirty, so the next read reopens the handles.
                    for (int i = list.size() - 1; deleted < toDelete; --i) {
                        deleteSsLogById(list.get(i).getId());
                        list.remove(i);
                        ++deleted;
                    }
                }
            }
        } catch (Exception ex) {
            SonrLog.e(TAG, "unable to query ss log: " + ex.getMessage());
        }
        return list;
    }

    /**
     * The column mapping must stay in step with the readers in getSsLog and getLogById, since both
     * sides name the generic Reserved columns directly.
     */
    private static ContentValues setContentValues(SsLogEntity entity) {
        ContentValues cv = new ContentValues();
        cv.put("ReservedText1", entity.getName());
        cv.put("ReservedText2", entity.getNumber());
        cv.put("ReservedInt1", entity.getEnabled());
        cv.put("ReservedInt3", entity.getPhotoId());
        cv.put("ReservedInt2", entity.getGroup());
        cv.put("ReservedText4", entity.getReceivedSms());
        cv.put("ReservedText3", entity.getReply());
        cv.put("ReservedInt4", entity.getAction());
        cv.put("ReservedInt7", entity.getDefaultAction());
        cv.put("ReservedInt5", entity.getReason());
        cv.put("ReservedInt6", entity.getDeveloper());
        cv.put("ReservedLong1", entity.getTime());
        return cv;
    }

    /**
     * Appends a row without any duplicate check; the size cap is applied later, when getSsLog
     * reads the log.
     */
    public static void putSsLog(SsLogEntity entity) {
        SQLiteDatabase db = getWriteDb();
        ContentValues cv = setContentValues(entity);
        SonrLog.d(TAG, "put ss log: " + entity.getNumber() + "|" + entity.getName());
        db.insert("TabReserved1", "", cv);
        dirty = true;
    }

    /**
     * A null where clause deletes every row; the dirty flag is set even when nothing was deleted,
     * and a failure is only logged.
     */
    public static void deleteSsLog() {
        SQLiteDatabase db = getWriteDb();
        try {
            int rows = db.delete("TabReserved1", null, null);
            if (rows > 0) {
                SonrLog.d(TAG, "s.s. log deleted");
            }
            dirty = true;
        } catch (Exception ex) {
            SonrLog.w(TAG, "unexpected error: " + ex.getMessage());
        }
    }

    /**
     * Deletes one log row and is also used by getSsLog to trim the table; a failure is logged and
     * leaves the dirty flag unchanged.
     */
    public static void deleteSsLogById(int id) {
        SQLiteDatabase db = getWriteDb();
        try {
            db.delete("TabReserved1", "_id=?", new String[] {
                    id + ""
            });
            dirty = true;
        } catch (Exception ex) {
            SonrLog.w(TAG, "unexpected error: " + ex.getMessage());
        }
    }

    /**
     * Uses the same column mapping as getSsLog but with no age check; returns null with a warning
     * when no row matches or the query throws.
     */
    public static SsLogEntity getLogById(int id) {
        SQLiteDatabase db = getReadDb();
        SsLogEntity entity = null;
        try {
            Cursor cur = db.rawQuery("SELECT * FROM TabReserved1 WHERE _id=?",
                    new String[] {
                            id + ""
                    });
            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    entity = new SsLogEntity();
                    entity.setName(cur.getString(cur.getColumnIndex("ReservedText1")));
                    entity.setNumber(cur.getString(cur.getColumnIndex("ReservedText2")));
                    entity.setId(cur.getInt(0));
                    entity.setGroup(cur.getInt(cur.getColumnIndex("ReservedInt2")));
                    int enabled = cur.getInt(cur.getColumnIndex("ReservedInt1"));
                    entity.setPhotoId(cur.getInt(cur.getColumnIndex("ReservedInt3")));
                    entity.setEnabled(enabled == 1);
                    entity.setReceivedSms(cur.getString(cur.getColumnIndex("ReservedText4")));
                    entity.setReply(cur.getString(cur.getColumnIndex("ReservedText3")));
                    entity.setAction(cur.getInt(cur.getColumnIndex("ReservedInt4")));
                    entity.setDefaultAction(cur.getInt(cur.getColumnIndex("ReservedInt7")));
                    entity.setReason(cur.getInt(cur.getColumnIndex("ReservedInt5")));
                    entity.setDeveloper(cur.getInt(cur.getColumnIndex("ReservedInt6")));
                    entity.setTime(cur.getLong(cur.getColumnIndex("ReservedLong1")));
                }
                cur.close();
            }
        } catch (Exception ex) {
        }
        if (entity == null) {
            SonrLog.w(TAG, "unable to find log for id: " + id);
        }
        return entity;
    }

    /**
     * Builds every alarm column except _id; it must stay in step with getAlarm(Cursor), which
     * reads the same columns back.
     */
    private static ContentValues populateContentValues(HdAlarm.Alarm a) {

        ContentValues values = new ContentValues();
        values.put("AlarmName", a.name);
        values.put("Music", a.musicId);
        values.put("Tone", a.toneId);
        values.put("UseMusic", a.bUseMusic);
        values.put("Vibrate", a.bVibrate);
        values.put("SnoozePeriod", a.snoozeInterval);
        values.put("SnoozeRepeats", a.snoozeTimes);
        values.put("SnoozeRepeated", a.snoozedTimes);
        values.put("ReservedInt1", a.snoozeMethod);
        values.put("ReservedInt2", a.snoozeDifficulty);
        values.put("ReservedInt3", a.dismissMethod);
        values.put("ReservedInt4", a.dismissDifficulty);
        values.put("FadeInInterval", Long.valueOf(a.fadeInInterval));
        values.put("MaxVolume", a.maxVolume);
        values.put("TimeInMs", a.timeMs);
        values.put("AlarmAt", a.nextTimeMs);
        values.put("RepeatMode", a.repeat);
        values.put("RepeatMap", a.repeatMap);
        values.put("RepeatWeeklyInterval", a.weeklyInterval);
        values.put("RepeatWeeklyTotal", a.weeklyTotal);
        values.put("TriggeredCount", a.count);
        values.put("ReservedInt7", a.skipCount);
        values.put("ReservedText1", a.timeZone);
        values.put("ReservedInt5", a.soundType);
        values.put("ReservedLong1", a.playlistId);
        values.put("ReservedLong2", a.artistId);
        values.put("ReservedText4", a.voice);
        values.put("ReservedText2", a.launchApp);
        values.put("ReservedInt6", a.flags);

        values.put("Enabled", a.bActive);

        return values;
    }

    /**
     * Reads column 0 as the id and turns the integer UseMusic, Vibrate and Enabled columns into
     * booleans by comparing them with 1. When soundType or timeZone is stored empty, it is filled
     * with a default.
     */
    private static HdAlarm.Alarm getAlarm(Cursor csr) {
        HdAlarm.Alarm a = new HdAlarm.Alarm();
        a.id = csr.getInt(0);
        a.bUseMusic = csr.getInt(csr.getColumnIndex("UseMusic")) == 1;
        a.bVibrate = csr.getInt(csr.getColumnIndex("Vibrate")) == 1;
        a.fadeInInterval = csr.getInt(csr.getColumnIndex("FadeInInterval"));
        a.maxVolume = csr.getInt(csr.getColumnIndex("MaxVolume"));
        a.musicId = csr.getLong(csr.getColumnIndex("Music"));
        a.name = csr.getString(csr.getColumnIndex("AlarmName"));
        a.snoozeInterval = csr.getInt(csr.getColumnIndex("SnoozePeriod"));
        a.snoozeTimes = csr.getInt(csr.getColumnIndex("SnoozeRepeats"));
        a.snoozedTimes = csr.getInt(csr.getColumnIndex("SnoozeRepeated"));
        a.snoozeMethod = csr.getInt(csr.getColumnIndex("ReservedInt1"));
        a.snoozeDifficulty = csr.getInt(csr.getColumnIndex("ReservedInt2"));
        a.dismissMethod = csr.getInt(csr.getColumnIndex("ReservedInt3"));
        a.dismissDifficulty = csr.getInt(csr.getColumnIndex("ReservedInt4"));
        a.toneId = csr.getInt(csr.getColumnIndex("Tone"));
        a.repeat = csr.getInt(csr.getColumnIndex("RepeatMode"));
        a.repeatMap = csr.getInt(csr.getColumnIndex("RepeatMap"));
        a.weeklyInterval = csr.getInt(csr.getColumnIndex("RepeatWeeklyInterval"));
        a.weeklyTotal = csr.getInt(csr.getColumnIndex("RepeatWeeklyTotal"));
        a.count = csr.getInt(csr.getColumnIndex("TriggeredCount"));
        a.skipCount = csr.getInt(csr.getColumnIndex("ReservedInt7"));
        a.timeMs = csr.getLong(csr.getColumnIndex("TimeInMs"));
        a.nextTimeMs = csr.getLong(csr.getColumnIndex("AlarmAt"));
        a.timeZone = csr.getString(csr.getColumnIndex("ReservedText1"));
        a.soundType = csr.getInt(csr.getColumnIndex("ReservedInt5"));
        if (a.soundType == 0) // no stored sound type: derive it from UseMusic
        {
            a.soundType = a.bUseMusic ? 3 : 2;
        }
        a.playlistId = csr.getLong(csr.getColumnIndex("ReservedLong1"));
        a.artistId = csr.getLong(csr.getColumnIndex("ReservedLong2"));
        a.voice = csr.getString(csr.getColumnIndex("ReservedText4"));
        a.launchApp = csr.getString(csr.getColumnIndex("ReservedText2"));
        a.flags = csr.getInt(csr.getColumnIndex("ReservedInt6"));
        // A null or empty stored zone is replaced by the device's current default zone ID, so a
        // later update writes that ID back.
        if (a.timeZone == null || a.timeZone.length() <= 0) {
            a.timeZone = TimeZone.getDefault().getID();
        }
        a.bActive = csr.getInt(csr.getColumnIndex("Enabled")) == 1;
        return a;
    }

    /**
     * On insert, the new row id is copied into a.id unless insert returns -1, in which case a.id
     * is left as it was; on update, the row is matched on a.id. Exceptions are logged, and the
     * dirty flag is then left unset.
     */
    private static void addAlarm(HdAlarm.Alarm a, boolean bNew) {
        SQLiteDatabase db = getWriteDb();
        try {
            ContentValues values = populateContentValues(a);

            if (bNew) {
                long insertId = db.insert("Alarms", null, values);
                if (insertId != -1) {
                    a.id = (int) insertId;
                }
            } else {
                db.update("Alarms", values, "_id=?", new String[] {
                        a.id + ""
                });
            }
            dirty = true;
        } catch (Exception ex) {
            SonrLog.w(TAG, "unexpected error: " + ex.getMessage());
        }
    }

    /**
     * Always inserts a new row, even when a already carries an id.
     */
    public static void addAlarm(HdAlarm.Alarm a) {
        addAlarm(a, true);
    }

    /**
     * Updates the row whose _id equals a.id; an id with no row changes nothing.
     */
    public static void updateAlarm(HdAlarm.Alarm a) {
        addAlarm(a, false);
    }

    /**
     * Removes the row itself, unlike the flag check in getAllAlarms, which only hides rows whose
     * flags carry ALARM_FLAGS_DELETED.
     */
    public static void deleteAlarmById(int id) {
        SQLiteDatabase db = getWriteDb();
        try {
            db.delete("Alarms", "_id=?", new String[] {
                    id + ""
            });
            dirty = true;
        } catch (Exception ex) {
            SonrLog.w(TAG, "unexpected error: " + ex.getMessage());
        }
    }

    public static List<HdAlarm.Alarm> getAllAlarms(boolean sort) {

        List<HdAlarm.Alarm> alarmList = new ArrayList<HdAlarm.Alarm>();

        final SQLiteDatabase db = getReadDb();
        Cursor csr = db.rawQuery("SELECT * from Alarms", null);

        try {
            while (csr.moveToNext()) {
                HdAlarm.Alarm a = getAlarm(csr);
                // Rows with every bit of ALARM_FLAGS_DELETED set in flags stay in the table but
                // are left out of the list.
                if ((a.flags & HdAlarm.ALARM_FLAGS_DELETED) == HdAlarm.ALARM_FLAGS_DELETED) {
                    continue;
                }
                alarmList.add(a);

            }
        } catch (Exception ex) {
            SonrLog.w(TAG, "unexpected error: " + ex.getMessage());
        }
        if (csr != null) {
            csr.close();
        }

        // Active alarms come before inactive ones, and within each set the earlier nextTimeMs
        // comes first; for example, an inactive alarm at 1000 ms sorts after an active one at 5000
        // ms.
        if (sort) {
            Collections.sort(alarmList, new Comparator<HdAlarm.Alarm>() {

                @Override
                public int compare(HdAlarm.Alarm a1, HdAlarm.Alarm a2) {
                    return (((a1.bActive && !a2.bActive) || ((a1.bActive == a2.bActive) && a1.nextTimeMs <= a2.nextTimeMs))
                            ? -1
                            : 1);
                }
            });
        }
        return alarmList;
    }

    /**
     * Returns null when the id matches no row or several rows, or when reading the row throws.
     */
    public static HdAlarm.Alarm getAlarm(int id) {
        SQLiteDatabase db = getReadDb();
        Cursor csr = null;
        HdAlarm.Alarm a = null;
        try {
            csr = db.rawQuery("SELECT * FROM Alarms WHERE _id=?", new String[] {
                    id + ""
            });
            if (csr.getCount() != 1) {
                SonrLog.w(TAG, "unexpected error, unable to find alarm: " + id);
                csr.close();
                return null;
            } else {
                csr.moveToFirst();
                a = getAlarm(csr);
            }
        } catch (Exception ex) {
            SonrLog.w(TAG, "unable to get alarm with id: " + id + ":" + ex.getMessage());
        }
        if (csr != null) {
            csr.close();
        }
        return a;
    }
}
