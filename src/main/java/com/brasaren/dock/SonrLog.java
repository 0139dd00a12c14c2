/*
 * Routes log calls to logcat and, for the persistent variants, to one text file. open fixes the
 * file once, and each persistent call reopens it, appends one timestamped line and closes it
 * again. The synchronized write method serializes these lines, so lines from different threads do
 * not interleave within the file.
 */
package com.brasaren.dock;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static logging over android.util.Log.
 * d writes only while debug is on; w and e always write.
 * The persistent variants pd, pe and pi always write to logcat and are also appended to a log
 * file in the app's files directory once open has named it. The file starts over when it grows
 * past MAX_FILE_SIZE.
 */
public class SonrLog {
    private static final String TAG = "SonrLog";
    private static final String LOG_FILE = "sonr.log";
    /**
     * 262144 bytes, checked before each write, so the file can end up one line past it before it
     * starts over.
     */
    private static final long MAX_FILE_SIZE = 256 * 1024;

    /**
     * Verbose debug output. Switched in the developer options through SonrDock.debugOnOff, which
     * also passes it on to the dock service.
     */
    public static boolean debug = false;

    /**
     * Debug output of the dock service to adb of a connected PC. Only kept here so SonrDock can
     * pass it on to the service.
     */
    public static boolean netDebug = false;

    private static File logFile;

    /**
     * Names the file that pd, pe and pi append to. Until then they only reach logcat.
     */
    public static void open(Context context) {
        logFile = new File(context.getFilesDir(), LOG_FILE);
    }

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void pd(String tag, String msg) {
        Log.d(tag, msg);
        write("D", tag, msg);
    }

    public static void pe(String tag, String msg) {
        Log.e(tag, msg);
        write("E", tag, msg);
    }

    public static void pe(String msg) {
        // Uses SonrLog's own tag.
        pe(TAG, msg);
    }

    public static void pi(String msg) {
        Log.i(TAG, msg);
        write("I", TAG, msg);
    }

    private static synchronized void write(String level, String tag, String msg) {
        if (logFile == null) {
            return;
        }
        // Locale.US keeps the timestamp in ASCII digits whatever the device locale is.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        FileWriter writer = null;
        try {
            // Append unless the file has grown too large, in which case it starts over.
            writer = new FileWriter(logFile, logFile.length() < MAX_FILE_SIZE);
            // One line per call in the form time, level letter, slash, tag, colon and message; a
            // message holding newlines spans several lines of the file.
            writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Log.w(TAG, "unable to write log file: " + e.getMessage());
        } finally {
            if (writer != null) {
                try {
                    // A failure on close is swallowed, so logging never throws to the caller.
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
