/*
 * Checks how SysAlarmActivity answers the system's set-alarm intent. Each test builds an
 * AlarmClock.ACTION_SET_ALARM intent from an hour and minute, lets the package manager resolve it,
 * starts the resolved activity, then reads back what HdAlarm stored and what the shadow
 * AlarmManager holds. The activity is expected to finish at once in every case, whether or not it
 * stored anything.
 */
package com.brasaren.alarm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.AlarmClock;

import com.brasaren.alarm.AlarmApplication;
import com.brasaren.alarm.AppHost;
import com.brasaren.alarm.HostTestRunner;
import com.brasaren.alarm.utils.HdAlarm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

/** Another app asks for an alarm with android.intent.action.SET_ALARM. */
@RunWith(HostTestRunner.class)
public class SysAlarmActivityTest {

    /**
     * Shadow of the application's AlarmManager, taken after the services start, so tests can read
     * the alarms the activity scheduled.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void startApp() {
        // Services start first, so HdAlarm and the scheduler are ready before any intent is sent.
        AppHost.startServices();
        alarms = shadowOf((AlarmManager) AlarmApplication.ctx.getSystemService(Context.ALARM_SERVICE));
    }

    /** Sends the intent as Android does: to the activity that the system resolves for it. */
    private static SysAlarmActivity send(Intent intent) throws Exception {
        // Resolution runs through the manifest's intent filters, not an explicit class name, so it
        // proves the activity is registered for the action.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(SysAlarmActivity.class.getName(), target.activityInfo.name);
        // setup() runs create, start and resume, so the activity has fully handled the intent when
        // it is returned.
        return Robolectric.buildActivity(SysAlarmActivity.class, intent).setup().get();
    }

    /**
     * Only the hour and minute of atMs go into the intent; the date is dropped, so the activity
     * must choose the day itself.
     */
    private static Intent setAlarm(long atMs, String message) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(atMs);
        return new Intent(AlarmClock.ACTION_SET_ALARM).putExtra(AlarmClock.EXTRA_HOUR, at.get(Calendar.HOUR_OF_DAY))
                .putExtra(AlarmClock.EXTRA_MINUTES, at.get(Calendar.MINUTE)).putExtra(AlarmClock.EXTRA_MESSAGE, message);
    }

    @Test
    public void setAlarmStoresAOneTimeAlarmAndSchedulesIt() throws Exception {
        long now = System.currentTimeMillis();

        // Two minutes ahead stays on today, unless the test runs within two minutes of midnight.
        SysAlarmActivity a = send(setAlarm(now + 2 * 60000L, "Tea"));

        assertTrue(a.isFinishing());
        List<HdAlarm.Alarm> all = HdAlarm.getAllAlarms(false);
        assertEquals(1, all.size());
        HdAlarm.Alarm alarm = all.get(0);
        assertEquals("Tea", alarm.name);
        // The stored repeat value is pinned to 10 for an alarm made from this intent.
        assertEquals(10, alarm.repeat);
        // Compares whole minutes since the epoch. For example, now at 600,000,030 ms is minute
        // 10,000, so the alarm must fall in minute 10,002; the seconds were dropped when only the
        // hour and minute were sent.
        assertEquals(now / 60000L + 2, alarm.nextTimeMs / 60000L);
        // The trigger time that AlarmRingTest.scheduled finds for this alarm id must equal the
        // stored next time, so storage and scheduling agree.
        assertEquals(alarm.nextTimeMs, AlarmRingTest.scheduled(alarms, alarm.id).getTriggerAtMs());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("alarm set to: "));
    }

    @Test
    public void aTimePassedTodayIsSetForTomorrow() throws Exception {
        long now = System.currentTimeMillis();

        send(setAlarm(now - 60000L, "Tea"));

        HdAlarm.Alarm alarm = HdAlarm.getAllAlarms(false).get(0);
        // A minute already past today moves forward one day, which is 24 * 60 = 1440 minutes:
        // minute 10,000 becomes minute 11,440.
        assertEquals((now - 60000L) / 60000L + 24 * 60, alarm.nextTimeMs / 60000L);
    }

    @Test
    public void withoutAnHourNothingIsStored() throws Exception {
        // The intent carries minutes but no EXTRA_HOUR.
        Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM).putExtra(AlarmClock.EXTRA_MINUTES, 30);

        assertTrue(send(intent).isFinishing());

        assertEquals(0, HdAlarm.getAllAlarms(false).size());
        // Nothing was scheduled either, so the activity quits before reaching the scheduler.
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
