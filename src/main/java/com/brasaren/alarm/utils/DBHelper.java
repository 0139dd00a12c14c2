/*
 * Creates the alarmdock.db schema the first time SQLiteOpenHelper opens the file, running all
 * three CREATE statements in one onCreate. The version comes from the caller; since onUpgrade does
 * nothing, raising it leaves existing tables untouched, so a column added to these statements only
 * appears in databases created fresh.
 */
package com.brasaren.alarm.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app database and creates the three tables DataManager reads and writes. Every table
 * starts with _id, because DataManager reads the row id as column 0 after SELECT *; the other
 * columns are read by name.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * File name inside the app's database directory; changing it opens a new empty database and
     * leaves the old file behind.
     */
    private static final String DB_NAME = "alarmdock.db";

    /**
     * Contacts. GroupId holds the group bits and ReservedInt1 the phone contact's photo id.
     */
    private static final String CREATE_CONTACTS = "CREATE TABLE SmartSilenceContacts ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "Name TEXT, "
            + "Number TEXT, "
            + "GroupId INTEGER, "
            + "Enabled INTEGER, "
            + "ReservedInt1 INTEGER)";

    /**
     * Smart Silence log: ReservedText1 name, ReservedText2 number, ReservedText3 reply,
     * ReservedText4 received SMS, ReservedInt1 enabled, ReservedInt2 group, ReservedInt3 photo id,
     * ReservedInt4 action, ReservedInt5 reason, ReservedInt6 developer, ReservedInt7 default
     * action, ReservedLong1 time.
     */
    private static final String CREATE_SS_LOG = "CREATE TABLE TabReserved1 ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "ReservedText1 TEXT, "
            + "ReservedText2 TEXT, "
            + "ReservedText3 TEXT, "
            + "ReservedText4 TEXT, "
            + "ReservedInt1 INTEGER, "
            + "ReservedInt2 INTEGER, "
            + "ReservedInt3 INTEGER, "
            + "ReservedInt4 INTEGER, "
            + "ReservedInt5 INTEGER, "
            + "ReservedInt6 INTEGER, "
            + "ReservedInt7 INTEGER, "
            + "ReservedLong1 INTEGER)";

    /**
     * Alarms. The reserved columns hold snooze/dismiss method and difficulty (ReservedInt1-4),
     * sound type (5), flags (6), skip count (7), time zone (ReservedText1), launched app
     * (ReservedText2), voice (ReservedText4), playlist id (ReservedLong1) and artist id
     * (ReservedLong2).
     */
    private static final String CREATE_ALARMS = "CREATE TABLE Alarms ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "AlarmName TEXT, "
            + "Music INTEGER, "
            + "Tone INTEGER, "
            + "UseMusic INTEGER, "
            + "Vibrate INTEGER, "
            + "SnoozePeriod INTEGER, "
            + "SnoozeRepeats INTEGER, "
            + "SnoozeRepeated INTEGER, "
            + "FadeInInterval INTEGER, "
            + "MaxVolume INTEGER, "
            + "TimeInMs INTEGER, "
            + "AlarmAt INTEGER, "
            + "RepeatMode INTEGER, "
            + "RepeatMap INTEGER, "
            + "RepeatWeeklyInterval INTEGER, "
            + "RepeatWeeklyTotal INTEGER, "
            + "TriggeredCount INTEGER, "
            + "Enabled INTEGER, "
            + "ReservedInt1 INTEGER, "
            + "ReservedInt2 INTEGER, "
            + "ReservedInt3 INTEGER, "
            + "ReservedInt4 INTEGER, "
            + "ReservedInt5 INTEGER, "
            + "ReservedInt6 INTEGER, "
            + "ReservedInt7 INTEGER, "
            + "ReservedText1 TEXT, "
            + "ReservedText2 TEXT, "
            + "ReservedText4 TEXT, "
            + "ReservedLong1 INTEGER, "
            + "ReservedLong2 INTEGER)";

    /**
     * version must be at least 1, as SQLiteOpenHelper rejects lower values; the null factory gives
     * the default cursors.
     */
    public DBHelper(Context context, int version) {
        super(context, DB_NAME, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs inside the transaction SQLiteOpenHelper opens for it, so if one statement
        // fails no table is kept and creation is tried again on the next open.
        db.execSQL(CREATE_CONTACTS);
        db.execSQL(CREATE_SS_LOG);
        // No table references another, so the order of the three statements has no effect.
        db.execSQL(CREATE_ALARMS);
    }

    /**
     * DataManager always opens version 1, so there is nothing to upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
