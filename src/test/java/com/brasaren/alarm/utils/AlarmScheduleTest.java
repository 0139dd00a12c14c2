/*
 * Commits alarms through HdAlarm and checks the stored nextTimeMs, the trigger time handed to the
 * shadow AlarmManager, and the state that skip, snooze and dismiss leave behind. Times are built
 * from the local calendar by day and compared with assertMinute, so results do not depend on the
 * second a test runs. commit always reads the alarm back from the store, so each assertion sees
 * what commitAlarm saved rather than the object it was given. The time zone tests change the JVM
 * default zone and restore it in a finally block, because later tests read the same default.
 */
package com.brasaren.alarm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.brasaren.alarm.preferences.AlarmsPreferences;

import com.brasaren.alarm.AlarmApplication;
import com.brasaren.alarm.HostTestRunner;
import com.brasaren.alarm.activities.AlarmRingTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.TimeZone;

/** The scheduling rules under the alarms tab and editor, through HdAlarm and its store. */
@RunWith(HostTestRunner.class)
public class AlarmScheduleTest {

    /**
     * Indexed by Calendar.DAY_OF_WEEK, where Sunday is 1 and Saturday is 7. Monday through
     * Saturday map to 0x01 through 0x20 and Sunday to 0x40, so 0x7f sets all seven days; index 0
     * is never used.
     */
    private static final int[] DAY_BITS = {0, 0x40, 0x01, 0x02, 0x04, 0x08, 0x10, 0x20};

    /** Today plus days, at hour:minute. */
    private static long day(int days, int hour, int minute) {
        // Negative days go back in time, Calendar.add carries across month and year ends, and the
        // hour and minute are in the default time zone.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, days);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private static int dayBit(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        // For example, a time on a Wednesday gives DAY_BITS[4], which is 0x04.
        return DAY_BITS[cal.get(Calendar.DAY_OF_WEEK)];
    }

    /**
     * The tests pass repeat 10 for their one-time alarms and 20 for daily and weekly ones, with
     * map as the day mask built from DAY_BITS.
     */
    private static HdAlarm.Alarm commit(long timeMs, int repeat, int map, int weeks) {
        HdAlarm.Alarm alarm = HdAlarm.getNewAlarm();
        alarm.timeMs = timeMs;
        alarm.repeat = repeat;
        alarm.repeatMap = map;
        alarm.weeklyInterval = weeks;
        alarm.weeklyTotal = 0;
        HdAlarm.commitAlarm(alarm);
        return HdAlarm.getAlarmById(alarm.id);
    }

    /** Alarm times are kept to the minute. */
    private static void assertMinute(long expected, long actual) {
        // Integer division drops seconds and milliseconds on both sides, so times that differ only
        // within a minute compare equal.
        assertEquals(expected / 60000L, actual / 60000L);
    }

    private static ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) AlarmApplication.ctx.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void oneTimeAndDailyAlarmsAreDueAtTheirNextTime() {
        long tomorrow = day(1, 7, 0);
        // Committed for 07:00 tomorrow, so both the stored next time and the time handed to
        // AlarmManager must land on it.
        HdAlarm.Alarm once = commit(tomorrow, 10, 0x7f, 1);
        assertMinute(tomorrow, once.nextTimeMs);
        assertMinute(tomorrow, alarmManager().getNextScheduledAlarm().getTriggerAtMs());

        // A time already past today moves to its next day, one-time or daily.
        Calendar past = Calendar.getInstance();
        past.add(Calendar.HOUR_OF_DAY, -1);
        past.set(Calendar.SECOND, 0);
        past.set(Calendar.MILLISECOND, 0);
        // Example: at 10:25 this is 09:25 tomorrow. The alarm is committed for 09:25 today,
        // already an hour past, so both the one-time and the daily alarm must move to 09:25
        // tomorrow.
        past.add(Calendar.DAY_OF_MONTH, 1);
        assertMinute(past.getTimeInMillis(), commit(past.getTimeInMillis() - 86400000L, 10, 0, 1).nextTimeMs);
        assertMinute(past.getTimeInMillis(), commit(past.getTimeInMillis() - 86400000L, 20, 0x7f, 1).nextTimeMs);
    }

    @Test
    public void weeklyAlarmsRingOnTheirDaysEveryNWeeks() {
        long inThreeDays = day(3, 7, 0);
        // The time is 07:00 yesterday, but the day mask holds only the weekday three days ahead,
        // so the next ring is 07:00 on that day.
        assertMinute(inThreeDays, commit(day(-1, 7, 0), 20, dayBit(inThreeDays), 1).nextTimeMs);

        // First due 8 days ago: the same weekday comes back on day 14, 14 and 21.
        long first = day(-8, 7, 0);
        // Counting from day -8, interval 1 passes yesterday's occurrence and lands on day 6,
        // interval 2 also reaches day 6, and interval 3 waits until day 13.
        assertMinute(day(6, 7, 0), commit(first, 20, dayBit(first), 1).nextTimeMs);
        assertMinute(day(6, 7, 0), commit(first, 20, dayBit(first), 2).nextTimeMs);
        assertMinute(day(13, 7, 0), commit(first, 20, dayBit(first), 3).nextTimeMs);
    }

    @Test
    public void skipNextMovesToTheFollowingTimeAndEndsAOneTimeAlarm() {
        HdAlarm.Alarm daily = commit(day(1, 7, 0), 20, 0x7f, 1);
        // Skipping a daily alarm counts the skip and moves it from tomorrow to the day after.
        HdAlarm.skipAlarm(daily);
        HdAlarm.Alarm stored = HdAlarm.getAlarmById(daily.id);
        assertEquals(1, stored.skipCount);
        assertMinute(day(2, 7, 0), stored.nextTimeMs);

        HdAlarm.Alarm once = commit(day(1, 7, 0), 10, 0, 1);
        // A one-time alarm has no following time, so skipping it turns it off.
        HdAlarm.skipAlarm(once);
        assertFalse(HdAlarm.getAlarmById(once.id).bActive);
    }

    @Test
    public void snoozeMovesTheAlarmUntilItsRepeatsAreUsed() {
        HdAlarm.Alarm alarm = commit(day(1, 7, 0), 20, 0x7f, 1);
        // One snooze is allowed; snoozeAlarmCountOnly counts a snooze before snoozeAlarm moves the
        // time.
        alarm.snoozeTimes = 1;
        HdAlarm.snoozeAlarmCountOnly(alarm);
        long before = System.currentTimeMillis();
        HdAlarm.snoozeAlarm(alarm, 9);
        long snoozed = HdAlarm.getAlarmById(alarm.id).nextTimeMs;
        // snoozeAlarm reads the clock itself, so the new time is bounded by 9 minutes past the
        // clock read before and after the call.
        assertTrue(snoozed >= before + 9 * 60000L && snoozed <= System.currentTimeMillis() + 9 * 60000L);
        assertEquals(snoozed, alarmManager().getNextScheduledAlarm().getTriggerAtMs());
        // The snoozed alarm also becomes the current alarm.
        assertEquals(alarm.id, HdAlarm.getCurrentAlarm().id);

        // Over the limit, or disabled: the time stays.
        HdAlarm.snoozeAlarmCountOnly(alarm);
        HdAlarm.snoozeAlarm(alarm, 30);
        assertEquals(snoozed, HdAlarm.getAlarmById(alarm.id).nextTimeMs);
        // These changes are made on the local object and passed straight to snoozeAlarm without a
        // commit.
        alarm.snoozeTimes = 0;
        alarm.bActive = false;
        HdAlarm.snoozeAlarm(alarm, 30);
        assertEquals(snoozed, HdAlarm.getAlarmById(alarm.id).nextTimeMs);
    }

    @Test
    public void dismissEndsAOneTimeAlarmAndKeepsARepeatingOne() {
        HdAlarm.Alarm once = commit(day(1, 7, 0), 10, 0, 1);
        // Dismissing counts the ring and turns a one-time alarm off.
        HdAlarm.dismissAlarm(once);
        HdAlarm.Alarm stored = HdAlarm.getAlarmById(once.id);
        assertFalse(stored.bActive);
        assertEquals(1, stored.count);

        HdAlarm.Alarm daily = commit(day(1, 7, 0), 20, 0x7f, 1);
        // The snooze is counted first so the check below shows dismiss clearing snoozedTimes,
        // while the daily alarm stays on for 07:00 tomorrow.
        HdAlarm.snoozeAlarmCountOnly(daily);
        HdAlarm.dismissAlarm(daily);
        stored = HdAlarm.getAlarmById(daily.id);
        assertTrue(stored.bActive);
        assertEquals(0, stored.snoozedTimes);
        assertMinute(day(1, 7, 0), stored.nextTimeMs);
    }

    private static Notification nextAlarmNotification() {
        NotificationManager nm = (NotificationManager) AlarmApplication.ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(1001);
    }

    @Test
    public void nextAlarmNotificationFollowsItsHoursAndTheRescan() {
        // With 0, the notification is posted as soon as the alarm is committed; its text starts
        // with the alarm's name and an @ sign, and it is marked ongoing.
        AlarmsPreferences.setFutureAlarmNotification(0);
        HdAlarm.Alarm alarm = commit(day(1, 7, 0), 10, 0, 1);
        Notification shown = nextAlarmNotification();
        assertTrue(shadowOf(shown).getContentText().toString().startsWith(alarm.name + "@"));
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // One hour ahead: no notification until the rescan an hour before the alarm.
        AlarmsPreferences.setFutureAlarmNotification(1);
        HdAlarm.scanAlarm();
        assertTrue(nextAlarmNotification() == null);
        // The alarm AlarmRingTest.scheduled picks for -1 is the rescan, whose trigger is 3,600,000
        // ms, one hour, before the alarm.
        ShadowAlarmManager.ScheduledAlarm rescan = AlarmRingTest.scheduled(alarmManager(), -1);
        assertEquals(alarm.nextTimeMs - 3600000L, rescan.getTriggerAtMs());

        // The rescan runs the scan again, which now finds the notification due.
        AlarmsPreferences.setFutureAlarmNotification(0);
        alarmManager().fireAlarm(rescan);
        // Firing only delivers the broadcast; idling the looper lets its receiver run the scan.
        ShadowLooper.idleMainLooper();
        assertTrue(nextAlarmNotification() != null);
    }

    @Test
    public void aTimeZoneChangeKeepsTheAlarmsClockTime() {
        TimeZone home = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
            // Committed under GMT for 07:00 tomorrow.
            HdAlarm.Alarm alarm = commit(day(1, 7, 0), 10, 0, 1);
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
            AlarmApplication.ctx.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            // Idling the looper lets the broadcast's receiver rebase the stored alarms before they
            // are read.
            ShadowLooper.idleMainLooper();
            HdAlarm.Alarm rebased = HdAlarm.getAlarmById(alarm.id);
            // 07:00 three hours east is 04:00 GMT, so keeping the clock time makes the alarm 3
            // hours earlier in absolute time, and the new zone ID is stored on the alarm.
            assertMinute(alarm.nextTimeMs - 3 * 3600000L, rebased.nextTimeMs);
            assertEquals("GMT+03:00", rebased.timeZone);
            assertMinute(rebased.nextTimeMs, alarmManager().getNextScheduledAlarm().getTriggerAtMs());
        } finally {
            // Restored even when an assertion fails, since every later test shares the default
            // zone.
            TimeZone.setDefault(home);
        }
    }

    @Test
    public void aTimeZoneChangeThatReordersAlarmsSchedulesTheEarliest() {
        TimeZone home = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
            // Rounded down to the minute so both alarms fall on whole minutes.
            long now = System.currentTimeMillis() / 60000L * 60000L;
            HdAlarm.Alarm laundry = commit(now + 2 * 3600000L, 20, 0x7f, 1);
            HdAlarm.Alarm school = commit(now + 5 * 3600000L, 20, 0x7f, 1);
            // Three hours east, laundry's clock time has passed today and school's has not.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
            AlarmApplication.ctx.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            ShadowLooper.idleMainLooper();
            long schoolAt = HdAlarm.getAlarmById(school.id).nextTimeMs;
            // Example: at 12:00 GMT, laundry is due at 14:00 and school at 17:00. After the move
            // it is 15:00 local, so laundry goes to 14:00 tomorrow while school is two hours away
            // and must be both current and scheduled.
            assertTrue(schoolAt < HdAlarm.getAlarmById(laundry.id).nextTimeMs);
            assertEquals(school.id, HdAlarm.getCurrentAlarm().id);
            assertEquals(schoolAt, AlarmRingTest.scheduled(alarmManager(), school.id).getTriggerAtMs());
        } finally {
            TimeZone.setDefault(home);
        }
    }
}
