/*
 * Schedules alarm-clock entries with Android's AlarmManager, working out each alarm's next firing
 * time from its repeat settings and keeping the records stored through DataManager in step. Each
 * public action (save, snooze, dismiss, skip, enable, delete) changes an Alarm, persists it and
 * then calls scanAlarm. scanAlarm walks the sorted list, arms the earliest active alarm and any
 * others within an hour of it, and records the first one as the current alarm. A change of
 * time-zone offset is found by comparing the stored offset with the current one, and it rebases
 * the active alarms. Static fields hold the cached current alarm, the id waiting for undo after a
 * delete, and whether a scan has already run in this process.
 */
package com.brasaren.alarm.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.brasaren.alarm.AlarmApplication;
import com.brasaren.alarm.preferences.AlarmsPreferences;
import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarm.preferences.LullabyPreferences;
import com.brasaren.alarm.preferences.TimerPreferences;
import com.brasaren.alarm.receivers.AlarmReceiver;
import com.brasaren.dock.SonrLog;
import com.brasaren.utils.SonrAlarmTone;
import com.brasaren.utils.SonrHelpers;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class HdAlarm {

    private static final String TAG = HdAlarm.class.getSimpleName();
    /**
     * Fetched once when the class loads, so AlarmApplication.ctx must already be set before
     * HdAlarm is first used.
     */
    private static final AlarmManager alarmManager = (AlarmManager) AlarmApplication.ctx.getSystemService(Context.ALARM_SERVICE);

    /**
     * Lazily loaded copy of the alarm whose id is in firstAlarmId; null means it has not been
     * loaded yet.
     */
    private static Alarm firstAlarm = null;
    /**
     * -1 means there is no current alarm, and getCurrentAlarm then returns null.
     */
    private static int firstAlarmId = -1;
    /**
     * Id of the soft-deleted alarm that can still be restored; -1 when none; only one delete can
     * wait for undo at a time.
     */
    private static int deleteId = -1;

    /**
     * Plain record stored through DataManager; id -1 marks an alarm that has not been added yet,
     * and saveAlarm relies on this to choose between adding and updating.
     */
    public static class Alarm {
        public int id;
        public String name;
        public int flags;

        /**
         * Wall-clock time chosen by the user, read in timeZone; nextTimeMs is the computed moment
         * the alarm fires.
         */
        public long timeMs;
        public String timeZone;

        public int repeat;
        public int repeatMap;
        public int weeklyInterval;
        /**
         * A value of 0 means no limit; otherwise setNextTimeMs deactivates the alarm once more
         * weeks than this have passed since timeMs.
         */
        public int weeklyTotal;
        public int count;
        /**
         * Number of upcoming occurrences to jump over; setNextTimeMs applies it after finding the
         * first occurrence.
         */
        public int skipCount;

        public boolean bActive;
        public long nextTimeMs;

        public int snoozeInterval;
        /**
         * A negative value forbids snoozing and 0 means no limit, as checked in snoozeAlarm; a
         * snoozedTimes above 0 is what scanAlarm treats as "currently snoozed".
         */
        public int snoozeTimes;
        public int snoozedTimes;

        public int snoozeMethod;
        public int snoozeDifficulty;
        public int dismissMethod;
        public int dismissDifficulty;

        public boolean bVibrate;
        public int maxVolume;
        public long fadeInInterval;
        public boolean bUseMusic;
        public int soundType;
        public int toneId;
        public long musicId;
        public long playlistId;
        public long artistId;
        public String voice;

        public String launchApp;
    }

    /* alarm flags consts */
    public static final int ALARM_FLAGS_LAUNCH_APP = 0x01;
    public static final int ALARM_FLAGS_DYNAMIC_SNOOZE = 0x02;

    /**
     * Soft-delete marker; the record stays stored but scanAlarm ignores it until
     * undoDeleteAlarmById clears the bit.
     */
    public static final int ALARM_FLAGS_DELETED = 0x10000000;


    /**
     * Loads at most once per setCurrentAlarm call, so callers share the same cached object until
     * the next scan changes the id.
     */
    public static Alarm getCurrentAlarm() {
        if (firstAlarm == null && firstAlarmId != -1)
            firstAlarm = DataManager.getAlarm(firstAlarmId);
        return firstAlarm;
    }

    /**
     * Clearing the cache forces the next getCurrentAlarm to reload a fresh copy for the new id.
     */
    private static void setCurrentAlarm(int id) {
        firstAlarmId = id;
        firstAlarm = null;
    }

    private static void clearCurrentAlarm() {
        firstAlarmId = -1;
        firstAlarm = null;
    }

    public static boolean isNameAvailable(String name) {
        List<Alarm> alarms = DataManager.getAllAlarms(false);
        return isNameAvailable(alarms, name);
    }

    /**
     * Exact, case-sensitive comparison against every alarm in the list; an empty list means any
     * name is free.
     */
    private static boolean isNameAvailable(List<Alarm> alarms, String name) {
        Iterator<Alarm> itr = alarms.iterator();
        while (itr.hasNext()) {
            Alarm alarm = itr.next();
            if (alarm.name.contentEquals(name))
                return false;
        }

        return true;
    }

    /**
     * Loads the list once and tries "New Alarm", then "New Alarm 1", "New Alarm 2", and so on; if
     * the first two are taken, the result is "New Alarm 2".
     */
    private static String getAvailableName() {
        List<Alarm> alarms = DataManager.getAllAlarms(false);
        int index = 1;
        String basename = "New Alarm";
        String name = basename;

        while (!isNameAvailable(alarms, name)) {
            name = basename + " " + index;
            index++;
        }

        return name;
    }

    /**
     * Builds an unsaved alarm from the default preferences; nothing is stored or armed until it is
     * passed to saveAlarm or commitAlarm.
     */
    public static Alarm getNewAlarm() {
        Alarm alarm = new Alarm();

        alarm.bActive = true;
        alarm.bUseMusic = DefaultSettingsPreferences.getUseMusic();
        alarm.bVibrate = DefaultSettingsPreferences.getDefaultVibrateState();
        alarm.fadeInInterval = DefaultSettingsPreferences.getDefaultFadeInInterval();
        alarm.maxVolume = DefaultSettingsPreferences.getDefaultMaxVolume();

        alarm.musicId = DefaultSettingsPreferences.getDefaultMusic();
        alarm.toneId = DefaultSettingsPreferences.getDefaultMelody();

        alarm.name = getAvailableName();
        alarm.repeat = DefaultSettingsPreferences.getDefaultRepeatMode();
        alarm.repeatMap = DefaultSettingsPreferences.getDefaultRepeatMap();
        alarm.weeklyInterval = DefaultSettingsPreferences.getDefaultRepeatWeeklyInterval();
        alarm.weeklyTotal = DefaultSettingsPreferences.getDefaultRepeatWeeklyTotal();
        alarm.count = 0;
        alarm.skipCount = 0;

        alarm.snoozeInterval = DefaultSettingsPreferences.getSnoozeInterval();
        alarm.snoozeTimes = DefaultSettingsPreferences.getSnoozeRepeats();
        alarm.snoozedTimes = 0;
        alarm.snoozeMethod = DefaultSettingsPreferences.getSnoozeMethod();
        alarm.snoozeDifficulty = DefaultSettingsPreferences.getSnoozeDifficulty();
        alarm.dismissMethod = DefaultSettingsPreferences.getDismissMethod();
        alarm.dismissDifficulty = DefaultSettingsPreferences.getDismissDifficulty();

        alarm.soundType = DefaultSettingsPreferences.getSoundType();
        alarm.playlistId = DefaultSettingsPreferences.getDefaultPlaylist();
        alarm.artistId = DefaultSettingsPreferences.getDefaultArtist();
        alarm.voice = DefaultSettingsPreferences.getDefaultVoice();

        // one hour from now, rounded down to the minute
        long ms = Calendar.getInstance().getTimeInMillis() + 3600000L;
        // Rounds down to a whole minute of epoch time; for example, 10:37:42.500 plus one hour
        // becomes 11:37:00.000.
        ms = (ms / 60000L) * 60000L;
        alarm.timeMs = ms;
        alarm.nextTimeMs = ms;
        alarm.timeZone = TimeZone.getDefault().getID();

        alarm.launchApp = AlarmsPreferences.getApp();
        alarm.flags = 0;
        if (AlarmsPreferences.getLaunchApp())
            alarm.flags |= ALARM_FLAGS_LAUNCH_APP;
        if (DefaultSettingsPreferences.getDefaultDynamicSnooze())
            alarm.flags |= ALARM_FLAGS_DYNAMIC_SNOOZE;
        alarm.id = -1;

        return alarm;
    }

    public static List<Alarm> getAllAlarms(boolean sort) {
        return DataManager.getAllAlarms(sort);
    }

    public static Alarm getAlarmById(int id) {
        return DataManager.getAlarm(id);
    }

    /**
     * Keeps the calendar date, seconds and milliseconds of origMs, and takes the hour and minute
     * from refMs, both read in the device zone; for example, 07:00 on one day with a ref of 09:30
     * on another day gives 09:30 on the first day.
     */
    public static long preserveYMD(long origMs, long refMs) {
        Calendar refCal = Calendar.getInstance();
        refCal.setTimeInMillis(refMs);

        Calendar origCal = Calendar.getInstance();
        origCal.setTimeInMillis(origMs);

        origCal.set(Calendar.HOUR_OF_DAY, refCal.get(Calendar.HOUR_OF_DAY));
        origCal.set(Calendar.MINUTE, refCal.get(Calendar.MINUTE));

        // Times are expected to be whole minutes, so a nonzero second field is only logged and is
        // not corrected.
        if (refCal.get(Calendar.SECOND) != 0 || origCal.get(Calendar.SECOND) != 0)
            SonrLog.w(TAG, "unexpected second field value: " + refCal.get(Calendar.SECOND) +
                "/" + origCal.get(Calendar.SECOND));

        return origCal.getTimeInMillis();
    }

    /**
     * Moves timeMs so that the alarm keeps its wall-clock hour and minute in the device zone, and
     * stamps that zone. A one-time alarm takes its original date if that moment is still ahead,
     * then the helper's result if that is ahead, and otherwise tomorrow. A repeating alarm keeps
     * its date as read in the device zone.
     */
    private static void patchupAlarmTime(Alarm alarm) {

        Calendar target = Calendar.getInstance();

        // one-time alarm
        if (alarm.repeat == AlarmSettings.REPEAT_NONE) {
            long now = target.getTimeInMillis();
            long alarmTimeMsAtNow = SonrHelpers.preserveHmsToCurrentTimeZone(alarm.timeMs, alarm.timeZone);

            long alarmTimeMs = preserveYMD(alarm.timeMs, alarmTimeMsAtNow);
            if (alarmTimeMs >= now) {
                alarm.timeMs = alarmTimeMs;
                alarm.timeZone = TimeZone.getDefault().getID();
                return;
            }

            if (alarmTimeMsAtNow >= now) {
                alarm.timeMs = alarmTimeMsAtNow;
                alarm.timeZone = TimeZone.getDefault().getID();
                return;
            }

            // Neither candidate is in the future, so the shared step below puts the alarm's hour
            // and minute on tomorrow's date.
            target.setTimeInMillis(now + 86400000L);
        } else
            target.setTimeInMillis(alarm.timeMs);

        Calendar alarmCal = Calendar.getInstance();
        alarmCal.setTimeZone(TimeZone.getTimeZone(alarm.timeZone));
        alarmCal.setTimeInMillis(alarm.timeMs);

        // Hour and minute are read in the alarm's stored zone but set in the device zone; for
        // example, 07:00 set in one zone stays 07:00 local after a move to another zone.
        target.set(Calendar.HOUR_OF_DAY, alarmCal.get(Calendar.HOUR_OF_DAY));
        target.set(Calendar.MINUTE, alarmCal.get(Calendar.MINUTE));

        alarm.timeMs = target.getTimeInMillis();
        alarm.timeZone = TimeZone.getDefault().getID();
    }

    /**
     * Writes the alarm as it is, without recomputing its times, and then rescans.
     */
    public static void restoreAlarm(Alarm alarm) {
        DataManager.updateAlarm(alarm);
        scanAlarm();
    }

    /**
     * saveAlarm only stores the alarm; the rescan that follows is what arms it.
     */
    public static void commitAlarm(Alarm alarm) {

        saveAlarm(alarm, true);
        scanAlarm();
    }

    /**
     * The zone is stamped before patchupAlarmTime, so timeMs is read in the device zone and the
     * wall-clock time entered stays as it is. Any pending broadcast is cancelled first, so a
     * changed time never leaves the old one armed. A new alarm is always recalculated.
     */
    public static void saveAlarm(Alarm alarm, boolean recalculateAlarm) {
        alarm.count = 0;
        alarm.snoozedTimes = 0;
        alarm.timeZone = TimeZone.getDefault().getID();

        if (alarm.id != -1)
            cancelAlarm(alarm);

        if (alarm.id == -1 || recalculateAlarm) {
            patchupAlarmTime(alarm);
            setNextTimeMs(alarm);
        }

        if (alarm.id == -1)
            DataManager.addAlarm(alarm);
        else
            DataManager.updateAlarm(alarm);
    }

    /**
     * Counts a snooze without rescheduling or rescanning.
     */
    public static void snoozeAlarmCountOnly(Alarm alarm) {
        alarm.snoozedTimes++;
        DataManager.updateAlarm(alarm);
    }

    public static void snoozeAlarm(Alarm alarm, int snoozeInterval) {
        alarm.skipCount = 0;

        // These checks log and return without changing anything except skipCount. The limit check
        // applies only when snoozeTimes is positive, and it refuses only once snoozedTimes exceeds
        // the limit.
        if (alarm.snoozeTimes < 0) {
            SonrLog.w(TAG, "unexpected behavior: should not snooze, no nooze allowed");
            return;
        }

        if (alarm.snoozedTimes > alarm.snoozeTimes && alarm.snoozeTimes > 0) {
            SonrLog.w(TAG, "unexpected behavior: should not snooze, over limit");
            return;
        }

        if (!alarm.bActive) {
            SonrLog.w(TAG, "unexpected behavior: should not snooze, disabled already");
            return;
        }

        // The interval is in minutes; for example, 5 gives now plus 300000 ms. The product is
        // computed in int, so intervals above 35791 minutes wrap around. This method does not
        // increment snoozedTimes.
        alarm.nextTimeMs = System.currentTimeMillis() + snoozeInterval * 60 * 1000;
        DataManager.updateAlarm(alarm);
        setAlarm(alarm);
        scanAlarm();
    }

    /**
     * Set to true by dismissAlarm and skipAlarm; nothing in this class sets it back to false.
     */
    public static boolean changed = false;

    /**
     * A one-time alarm is switched off. A repeating one has its snooze count cleared and moves to
     * the occurrence after the current one, with skipCount already reset to 0.
     */
    public static void dismissAlarm(Alarm alarm) {

        changed = true;

        cancelAlarm(alarm);
        alarm.count++;
        alarm.skipCount = 0;

        if (alarm.repeat == AlarmSettings.REPEAT_NONE)
            alarm.bActive = false;
        else {
            alarm.snoozedTimes = 0;
            setNextTimeMs(alarm);
        }

        DataManager.updateAlarm(alarm);

        scanAlarm();
    }

    /**
     * Recomputes skipCount so that it counts the occurrences between the first upcoming one and
     * the stored nextTimeMs, keeping the same target after times are rebased. For example, with
     * old next Wednesday and first upcoming Monday on a weekday map, skipCount 1 gives Tuesday and
     * 2 gives Wednesday, so the loop stops at 2.
     */
    public static void resetSkipCount(Alarm alarm) {
        if (alarm.skipCount > 0 && alarm.repeat != AlarmSettings.REPEAT_NONE) {
            SonrLog.d(TAG, "current: " + alarm.skipCount + "@" + new Date(alarm.nextTimeMs));

            long oldNextTimeMs = alarm.nextTimeMs;

            setNextTimeMs(alarm, false);
            alarm.skipCount = 0;
            // Each setNextTimeMs(alarm) call starts again from the first occurrence and skips
            // skipCount occurrences; the one-minute margin absorbs small differences in the
            // seconds.
            while (oldNextTimeMs > alarm.nextTimeMs + 60 * 1000) {
                alarm.skipCount++;
                setNextTimeMs(alarm);
            }

            SonrLog.d(TAG, "reset to: " + alarm.skipCount + "@" + alarm.bActive + "@" + new Date(alarm.nextTimeMs));
        }
    }

    /**
     * Skipping a snoozed alarm is treated as dismissing it.
     */
    public static void skipAlarm(Alarm alarm) {
        if (alarm == null || !alarm.bActive)
            return;

        if (alarm.snoozedTimes > 0) {
            dismissAlarm(alarm);
            return;
        }

        changed = true;

        cancelAlarm(alarm);

        if (alarm.repeat == AlarmSettings.REPEAT_NONE)
            alarm.bActive = false;
        else {
            SonrLog.d(TAG, "current skip count: " + alarm.skipCount);
            // skipCount is normalised against the stored next time before one more skip is added,
            // so setNextTimeMs lands one occurrence past the one currently pending.
            resetSkipCount(alarm);
            alarm.skipCount++;
            setNextTimeMs(alarm);
        }

        DataManager.updateAlarm(alarm);

        scanAlarm();
    }

    /**
     * Does nothing when the alarm is null or already in the requested state. Enabling clears the
     * counters and rebases the time; disabling only cancels the pending broadcast.
     */
    public static void enableAlarm(Alarm alarm, boolean enable) {
        if (alarm != null && alarm.bActive != enable) {
            alarm.skipCount = 0;

            cancelAlarm(alarm);
            alarm.bActive = enable;

            if (enable) {
                alarm.count = 0;
                alarm.snoozedTimes = 0;

                patchupAlarmTime(alarm);
                setNextTimeMs(alarm);
            }

            DataManager.updateAlarm(alarm);

            scanAlarm();
        }
    }

    public static void enableAlarmById(int id, boolean enable) {
        enableAlarm(DataManager.getAlarm(id), enable);
    }

    /**
     * Removes the record permanently, with no chance of undo.
     */
    public static void deleteAlarmById(int id) {
        cancelAlarm(DataManager.getAlarm(id));
        DataManager.deleteAlarmById(id);
        scanAlarm();
    }

    public static void undoableDeleteAlarmById(int id) {
        // Starting a second undoable delete permanently removes the alarm still waiting from the
        // first one.
        if (deleteId != -1)
            DataManager.deleteAlarmById(deleteId);

        Alarm alarm = DataManager.getAlarm(id);
        cancelAlarm(alarm);
        alarm.flags |= ALARM_FLAGS_DELETED;
        DataManager.updateAlarm(alarm);
        scanAlarm();

        deleteId = id;
    }

    /**
     * Clears the soft-delete bit without recomputing nextTimeMs, and clears deleteId whatever id
     * is given.
     */
    public static void undoDeleteAlarmById(int id) {
        Alarm alarm = DataManager.getAlarm(id);
        alarm.flags &= ~ALARM_FLAGS_DELETED;
        DataManager.updateAlarm(alarm);
        scanAlarm();
        deleteId = -1;
    }

    /**
     * PendingIntent matching ignores extras, so this matches what setAlarm registered through the
     * same request code (the alarm id) and target receiver.
     */
    public static void cancelAlarm(Alarm alarm) {
        Intent intent = new Intent(AlarmApplication.ctx, AlarmReceiver.class);
        intent.putExtra("Alarm_ID", alarm.id);
        PendingIntent sender = PendingIntent.getBroadcast(
                AlarmApplication.ctx, alarm.id, intent,
                PendingIntent.FLAG_ONE_SHOT);
        alarmManager.cancel(sender);
    }

    public static void setAlarm(Alarm alarm) {
        Intent intent = new Intent(AlarmApplication.ctx, AlarmReceiver.class);
        intent.putExtra("Alarm_ID", alarm.id);
        PendingIntent sender = PendingIntent.getBroadcast(
                AlarmApplication.ctx, alarm.id, intent,
                PendingIntent.FLAG_ONE_SHOT);
        // RTC_WAKEUP takes a wall-clock time and wakes the device when the alarm fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarm.nextTimeMs, sender);
    }

    /**
     * Uses -1, the value this class uses for "no alarm", as both request code and extra, so the
     * receiver can tell a rescan apart from a stored alarm.
     */
    private static void setRescanAlarm(long time){
        Intent intent = new Intent(AlarmApplication.ctx, AlarmReceiver.class);
        intent.putExtra("Alarm_ID", -1);
        PendingIntent sender = PendingIntent.getBroadcast(
                AlarmApplication.ctx, -1, intent,
                PendingIntent.FLAG_ONE_SHOT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, sender);
    }

    // repeat map bits: 0x01 Monday ... 0x40 Sunday; returns 0 if the day is not enabled
    private static long getNextTimeMs(int map, long currentMs, long target, int interval) {
        // When the weekday is enabled but the target is already before currentMs, it moves forward
        // by interval weeks; for example, with an interval of 2, a Monday 07:00 that has passed
        // becomes the Monday 14 days later.
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(target);
        if (((map & AlarmSettings.REPEAT_WEEKLY_MON) == 0 && now.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) ||
                ((map & AlarmSettings.REPEAT_WEEKLY_TUE) == 0 && now.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) ||
                ((map & AlarmSettings.REPEAT_WEEKLY_WED) == 0 && now.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) ||
                ((map & AlarmSettings.REPEAT_WEEKLY_THU) == 0 && now.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) ||
                ((map & AlarmSettings.REPEAT_WEEKLY_FRI) == 0 && now.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) ||
                ((map & AlarmSettings.REPEAT_WEEKLY_SAT) == 0 && now.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) ||
                ((map & AlarmSettings.REPEAT_WEEKLY_SUN) == 0 && now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                ) {
            target = 0;
        } else if (target < currentMs)
            target += interval * 7L * 24L * 60L * 60L * 1000L;

        return target;
    }

    /**
     * Finds the first occurrence, then skips skipCount occurrences. Each skip repeats the search
     * until it lands at least one minute past the previous result, stopping early if the alarm was
     * deactivated. After 100 attempts it logs and keeps the last value.
     */
    private static void setNextTimeMs(Alarm alarm) {

        setNextTimeMs(alarm, false);

        if (alarm.skipCount > 0 && alarm.repeat != AlarmSettings.REPEAT_NONE) {
            int count = alarm.skipCount;

            while (count-- > 0) {
                long oldAlarmTimeMs = alarm.nextTimeMs;

                int bailed = 0;
                while (alarm.bActive && oldAlarmTimeMs + 60 * 1000 > alarm.nextTimeMs) {

                    if (bailed++ >= 100)
                        break;

                    setNextTimeMs(alarm, true);
                }

                if (bailed >= 100) {
                    SonrLog.pe("unable to skip alarm");
                    return;
                }
            }
        }
    }

    /**
     * One-time alarms fire at timeMs. For weekly repeats, every day in one active week is checked
     * and the earliest enabled time is kept. Any other repeat value leaves nextTimeMs at
     * Long.MAX_VALUE.
     */
    private static void setNextTimeMs(Alarm alarm, boolean skip) {

        if (alarm.repeat == AlarmSettings.REPEAT_NONE) {
            alarm.nextTimeMs = alarm.timeMs;
            return;
        }

        long nextMs = Long.MAX_VALUE;

        // weekly repeat
        if (alarm.repeat == AlarmSettings.REPEAT_WEEKLY) {
            long alarmTimeMs = SonrHelpers.timeInCurrentTimeZone(alarm.timeMs, alarm.timeZone);

            Calendar alarmCal = Calendar.getInstance();
            alarmCal.setTimeInMillis(alarmTimeMs);

            Calendar target = Calendar.getInstance();
            long currentMs = target.getTimeInMillis();

            if (skip) {
                // In skip mode the search starts one minute after the previous occurrence, so that
                // occurrence is not found again.
                target.setTimeInMillis(alarm.nextTimeMs + 60 * 1000);
                currentMs = target.getTimeInMillis();
            }

            // Before the first occurrence the search starts at it, so weekElapsed is 0.
            if (currentMs < alarmTimeMs) {
                currentMs = alarmTimeMs;
                target.setTimeInMillis(alarmTimeMs);
            }

            // Whole weeks since the first occurrence; for example, 16 days gives 2.
            long weekElapsed = (currentMs - alarmTimeMs) / 604800000L;
            if (weekElapsed < 0)
                weekElapsed = 0;

            // With weeklyTotal 4, weekElapsed 4 is still allowed and 5 deactivates the alarm.
            if (weekElapsed > alarm.weeklyTotal && alarm.weeklyTotal != 0) {
                alarm.bActive = false;
                return;
            }

            if (!skip) {
                // weeklyInterval must be nonzero or this modulo throws. For example, with interval
                // 2 and weekElapsed 3, rem is 1 and the search starts at week 4.
                int rem = (int) (weekElapsed % alarm.weeklyInterval);
                // In an off week the search starts where the next active week begins.
                if (rem != 0)
                    target.setTimeInMillis(alarmTimeMs + (weekElapsed - rem + alarm.weeklyInterval) * 7L * 24L * 60L * 60L * 1000L);
            }

            target.set(Calendar.HOUR_OF_DAY, alarmCal.get(Calendar.HOUR_OF_DAY));
            target.set(Calendar.MINUTE, alarmCal.get(Calendar.MINUTE));
            target.set(Calendar.SECOND, alarmCal.get(Calendar.SECOND));

            int DAYS_IN_WEEK = 7;

            int today = 0;
            // Maps Calendar's day numbers to Monday 1 through Sunday 7, matching the Monday-first
            // order of the repeat map.
            switch (target.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    today = 7;
                    break;

                case Calendar.MONDAY:
                    today = 1;
                    break;

                case Calendar.TUESDAY:
                    today = 2;
                    break;

                case Calendar.WEDNESDAY:
                    today = 3;
                    break;

                case Calendar.THURSDAY:
                    today = 4;
                    break;

                case Calendar.FRIDAY:
                    today = 5;
                    break;

                case Calendar.SATURDAY:
                    today = 6;
                    break;
            }

            // days left in the current week, including today
            today = DAYS_IN_WEEK + 1 - today;
            // Monday gives 7 days left and Sunday gives 1. Once those days are used, the loop
            // jumps weeklyInterval minus 1 weeks past the off weeks; for example, with interval 2
            // from Friday it checks Friday to Sunday and then Monday to Thursday one week later.
            int count = 0;
            while (count < DAYS_IN_WEEK) {
                if (count >= today) {
                    long now = target.getTimeInMillis();
                    target.setTimeInMillis(now + (alarm.weeklyInterval - 1) * 7L * 24L * 60L * 60L * 1000L);
                    today = DAYS_IN_WEEK;
                }

                long next = getNextTimeMs(alarm.repeatMap, currentMs,
                        target.getTimeInMillis(), alarm.weeklyInterval);

                // Zero means the day is disabled; if no day is enabled, nextMs stays
                // Long.MAX_VALUE.
                if (nextMs > next && next != 0)
                    nextMs = next;

                long now = target.getTimeInMillis();
                target.setTimeInMillis(now + 86400000L);
                count++;
            }

            // Stepping by a fixed 86400000 ms moves the local hour across a daylight-saving
            // change, so the hour and minute are set again from the stored zone.
            alarmCal = Calendar.getInstance();
            alarmCal.setTimeZone(TimeZone.getTimeZone(alarm.timeZone));
            alarmCal.setTimeInMillis(alarm.timeMs);

            Calendar nt = Calendar.getInstance();
            nt.setTimeInMillis(nextMs);

            nt.set(Calendar.HOUR_OF_DAY, alarmCal.get(Calendar.HOUR_OF_DAY));
            nt.set(Calendar.MINUTE, alarmCal.get(Calendar.MINUTE));

            nextMs = nt.getTimeInMillis();
        }

        SonrLog.d(TAG, "next alarm at: " + new Date(nextMs));

        alarm.nextTimeMs = nextMs;
    }

    /**
     * Migrates tone ids first. After a zone-offset change it rebases the active alarms that are
     * not snoozed and reloads them in order. On the first scan in this process, or after such a
     * change, it re-arms snoozed alarms. It then arms upcoming alarms and updates the
     * notification.
     */
    public static void scanAlarm() {
        List<Alarm> alarms = DataManager.getAllAlarms(true);

        migrateAlarms(alarms);

        long lastAlarmAt = -1;
        boolean hasAlarm = false;

        long zoneOffset = SonrHelpers.currentTimeZoneOffset();
        long lastTimeZoneOffset = AlarmsPreferences.getLastTimeZoneOffset();

        if (lastTimeZoneOffset != zoneOffset) {
            Iterator<Alarm> itr = alarms.iterator();
            while (itr.hasNext()) {
                Alarm alarm = itr.next();

                if (alarm.bActive && alarm.snoozedTimes == 0 && (alarm.flags & ALARM_FLAGS_DELETED) != ALARM_FLAGS_DELETED) {
                    patchupAlarmTime(alarm);
                    resetSkipCount(alarm);
                    setNextTimeMs(alarm);

                    DataManager.updateAlarm(alarm);
                }
            }
            // in ascending order of the rebased times again, as the scheduling loop below needs
            alarms = DataManager.getAllAlarms(true);
        }

        if (!alarmScanned || lastTimeZoneOffset != zoneOffset) {
            alarmScanned = true;
            AlarmsPreferences.setLastTimeZoneOffset(zoneOffset);

            Iterator<Alarm> itr = alarms.iterator();
            while (itr.hasNext()) {
                Alarm alarm = itr.next();

                if (alarm.bActive && alarm.snoozedTimes > 0 && (alarm.flags & ALARM_FLAGS_DELETED) != ALARM_FLAGS_DELETED) {

                    // A snoozed time that has already passed is moved to now, so it fires at once
                    // instead of being lost.
                    if (alarm.nextTimeMs < System.currentTimeMillis())
                        alarm.nextTimeMs = System.currentTimeMillis();

                    DataManager.updateAlarm(alarm);
                    setAlarm(alarm);
                }
            }
        }

        // Snoozed alarms are not armed again here, but the first one met can become current, and
        // its time then starts the one-hour window. For example, with alarms at 07:00, 07:45 and
        // 08:30, the first two are armed and the loop stops at 08:30.
        Iterator<Alarm> itr = alarms.iterator();
        while (itr.hasNext()) {
            Alarm alarm = itr.next();

            if (!alarm.bActive || (alarm.flags & ALARM_FLAGS_DELETED) == ALARM_FLAGS_DELETED)
                continue;

            if (alarm.snoozedTimes > 0) {
                if (!hasAlarm) {
                    lastAlarmAt = alarm.nextTimeMs;
                    setCurrentAlarm(alarm.id);
                    hasAlarm = true;
                }
                continue;
            }

            if (lastAlarmAt == -1) {
                lastAlarmAt = alarm.nextTimeMs;
            } else {
                // only schedule alarms within an hour of the first one
                if (alarm.nextTimeMs - lastAlarmAt > 3600000L)
                    break;
            }

            setAlarm(alarm);

            if (!hasAlarm) {
                lastAlarmAt = alarm.nextTimeMs;
                setCurrentAlarm(alarm.id);
                hasAlarm = true;
            }
        }

        if (!hasAlarm)
            clearCurrentAlarm();
        else {
            // A negative value turns the notification off and 0 always shows it. Otherwise the
            // notification appears only within the lead time, and before that a rescan is booked
            // for the moment the lead time begins.
            int hours = AlarmsPreferences.getFutureAlarmNotification();
            if (hours >= 0) {
                Alarm cur = getCurrentAlarm();

                long futureTime = AlarmSettings.getFutureAlarmNotificationTime();
                long currentTime = System.currentTimeMillis();

                if (hours == 0 || cur.nextTimeMs - futureTime <= currentTime) {
                    HdNotification.notify(cur.name + "@" + new Date(cur.nextTimeMs));
                    // Returning here skips the dismiss call below, so the notification stays up.
                    return;
                } else if (cur.nextTimeMs - futureTime > currentTime)
                    setRescanAlarm(cur.nextTimeMs - futureTime);
            }
        }

        HdNotification.dismiss();
    }

    /**
     * False until the first scan in this process, which is what triggers re-arming the snoozed
     * alarms.
     */
    private static boolean alarmScanned = false;
    /**
     * Tone-id version that stored data is migrated up to.
     */
    private static int HALE_TONE_VERSION = 1;

    /**
     * Applies one version step to the alarm's tone id and writes the alarm only if the id changed;
     * the in-memory object is updated too, so the scan that follows sees the new id.
     */
    private static void migrateAlarm(Alarm alarm, int fromVer) {
        SonrAlarmTone tone = new SonrAlarmTone(AlarmApplication.ctx);

        int id = tone.migrate(alarm.toneId, fromVer);

        SonrLog.d(TAG, "migrate from: " + alarm.toneId + "->" + id + "@" + fromVer);

        if (id != alarm.toneId) {
            alarm.toneId = id;
            DataManager.updateAlarm(alarm);
        }
    }

    /**
     * Applies the same single step to the timer, lullaby and emergency tones kept in preferences.
     */
    private static void migrateLullabyTimer(int fromVer) {
        SonrAlarmTone tone = new SonrAlarmTone(AlarmApplication.ctx);

        int melody = TimerPreferences.getMelody();
        int migrated = tone.migrate(melody, fromVer);
        if (melody != migrated)
            TimerPreferences.setMelody(migrated);

        melody = LullabyPreferences.getMelody();
        migrated = tone.migrate(melody, fromVer);
        if (melody != migrated)
            LullabyPreferences.setMelody(migrated);

        melody = DefaultSettingsPreferences.getEmergencyTone();
        migrated = tone.migrate(melody, fromVer);
        if (melody != migrated)
            DefaultSettingsPreferences.setEmergencyTone(migrated);
    }

    /**
     * Runs one pass per version from the stored one up to the target, then stores the target. A
     * negative stored version skips migration entirely; for example, a stored 0 with target 1 runs
     * a single pass with fromVer 0.
     */
    private static void migrateAlarms(List<Alarm> alarms) {

        int ver = DefaultSettingsPreferences.getHdToneVersion();

        if (ver < HALE_TONE_VERSION && ver >= 0) {

            while (ver < HALE_TONE_VERSION) {
                Iterator<Alarm> itr = alarms.iterator();
                while (itr.hasNext()) {
                    Alarm alarm = itr.next();

                    migrateAlarm(alarm, ver);
                }

                migrateLullabyTimer(ver);

                ver++;
            }

            DefaultSettingsPreferences.setHdToneVersion(HALE_TONE_VERSION);
        }
    }
}
