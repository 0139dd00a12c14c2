/*
 * Stateless helpers for formatting durations and dates, moving times between time zones, reading
 * battery plug and keyguard state, and shuffling an int array.
 */
package com.brasaren.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

public class SonrHelpers {
    /**
     * A duration split into hours, minutes and seconds; ms holds the whole duration, not leftover
     * milliseconds.
     */
    public static class Time {
        public int hour = 0;
        public int minute = 0;
        public int second = 0;
        public long ms = 0;
    }

    /**
     * 3725000 ms gives 3725 s, then 1 hour, 2 minutes, 5 seconds, "1:02:05"; 65000 gives "1:05"
     * and 5000 gives "0:05". Leftover milliseconds are dropped.
     */
    public static String durationToHMS(long msDur) {
        long seconds = msDur / 1000;
        long hours = seconds / (60*60);
        seconds -= (hours * 60*60);
        long minutes = seconds / 60;
        seconds %= 60;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds) :
                    minutes > 0 ? String.format("%d:%02d", minutes, seconds) :
                        String.format("0:%02d", seconds);
    }

    public static Time durationToTime(long msDur) {
        Time ret = new Time(); 
        long seconds = msDur / 1000;
        ret.ms = msDur;
        ret.hour = (int)(seconds / (60*60));
        ret.second = (int)(seconds % 60);
        ret.minute = (int)((seconds % (60*60) / 60));

        return ret;
    }
    
    /**
     * Takes the wall-clock hour, minute and second of ms in zone tzString and sets them on today's
     * date in the default zone. The milliseconds of the current moment stay in the result, and an
     * unknown zone ID is read as GMT.
     */
    public static long preserveHmsToCurrentTimeZone(long ms, String tzString) {
        Calendar cal = Calendar.getInstance();

        cal.setTimeZone(TimeZone.getTimeZone(tzString));
        cal.setTimeInMillis(ms);
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
        start.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
        start.set(Calendar.SECOND, cal.get(Calendar.SECOND));

        return start.getTimeInMillis();
    }
    
    public static long timeInCurrentTimeZone(long ms, String tzString) {
        TimeZone therTz = TimeZone.getTimeZone(tzString);
        TimeZone ourTz = TimeZone.getDefault();
        // Raw offsets ignore daylight saving; a zone at +2 h seen from one at 0 adds 7200000 ms.
        ms += therTz.getRawOffset() - ourTz.getRawOffset();
        return ms;
    }
    
    public static long currentTimeZoneOffset() {
        // Unlike raw offsets, this includes daylight saving in effect now, in milliseconds.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }
    
    public static boolean isPowerConnected(Context ctx) {
        // A null receiver returns the last sticky battery broadcast without registering; only AC
        // and USB count, so any other plug value gives false.
        Intent intent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Are we charging / charged?
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
    }
    
    public static boolean isScreenLocked(Context ctx) {
        KeyguardManager kgMgr =(KeyguardManager)ctx.getSystemService(Context.KEYGUARD_SERVICE);
        return kgMgr.inKeyguardRestrictedInputMode();
    }
    
    public static String getDisplayDateString(int token) {
        String [] list = {
                "EEE, MMM d",           // 0: Mon, Sep 29
                "MMM d, EEE",           // 1: Sep 29, Mon
                "EEEE, MM-d",           // 2: Monday, 09-29
                "MM-d, EEEE",           // 3: 09-29, Monday
        };
        // The token wraps modulo the four patterns, so 5 uses "MMM d, EEE"; the current date is
        // formatted in the default locale.
        return new SimpleDateFormat(list[token % list.length]).format(new Date());
    }
    
    public static void shuffleIntegerArray(int []ar) {
        Random rnd = new Random();
        // Fisher-Yates in place: each slot from the end swaps with a random slot at or before it;
        // arrays of length 0 or 1 stay unchanged.
        for (int i = ar.length - 1; i > 0; i--) {
            int index = rnd.nextInt(i + 1);
            // Simple swap
            int a = ar[index];
            ar[index] = ar[i];
            ar[i] = a;
        }
    }

}
