/*
 * Tests of skipping an alarm through AlarmSkipActivity. commit() stores a "Gym" alarm with a given
 * repeat value and an every-day map, and returns the stored copy. press() builds the activity and
 * clicks Cancel or Skip by position within the cancel button's parent. Each test then checks the
 * stored alarm's active flag, skip and snooze counts, and next time, plus its pending system alarm
 * found through AlarmRingTest.scheduled.
 */
package com.brasaren.alarm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brasaren.alarm.AlarmApplication;
import com.brasaren.alarm.AppHost;
import com.brasaren.alarm.HostTestRunner;
import com.brasaren.alarm.utils.HdAlarm;
import com.brasaren.alarmdock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** Skipping the next alarm through AlarmSkipActivity. */
@RunWith(HostTestRunner.class)
public class AlarmSkipTest {

    private ShadowAlarmManager alarms;

    @Before
    public void startApp() {
        AppHost.startServices();
        alarms = shadowOf((AlarmManager) AlarmApplication.ctx.getSystemService(Context.ALARM_SERVICE));
    }

    private static HdAlarm.Alarm commit(int repeat) {
        HdAlarm.Alarm alarm = HdAlarm.getNewAlarm();
        alarm.name = "Gym";
        alarm.repeat = repeat;
        alarm.repeatMap = 0x7F; // every day when repeating
        HdAlarm.commitAlarm(alarm);
        // Returns the stored copy, so the caller sees the nextTimeMs that commitAlarm produced.
        return HdAlarm.getAlarmById(alarm.id);
    }

    /** Opens AlarmSkipActivity as the dock's hold button does, and presses Skip or Cancel. */
    private static AlarmSkipActivity press(boolean skip) {
        AlarmSkipActivity a = Robolectric.buildActivity(AlarmSkipActivity.class).setup().get();
        ViewGroup buttons = (ViewGroup) a.findViewById(R.id.cancel).getParent();
        // Index 0 is Cancel and index 1 is Skip. Idling lets the resulting work finish before the
        // checks.
        buttons.getChildAt(skip ? 1 : 0).performClick();
        ShadowLooper.idleMainLooper();
        return a;
    }

    @Test
    public void longPressOnTheNextAlarmSkipsAOneTimeAlarm() {
        // With repeat 10, the skip here deactivates the alarm outright and leaves nothing
        // scheduled or current.
        HdAlarm.Alarm alarm = commit(10);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Clears earlier starts so that the long press's intent is the next one read.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        main.findViewById(R.id.gotoAlarm).performLongClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlarmSkipActivity.class.getName(), started.getComponent().getClassName());
        AlarmSkipActivity skip = Robolectric.buildActivity(AlarmSkipActivity.class, started).setup().get();
        assertEquals("Gym", ((TextView) skip.findViewById(R.id.name)).getText().toString());
        ViewGroup buttons = (ViewGroup) skip.findViewById(R.id.cancel).getParent();
        buttons.getChildAt(1).performClick();

        assertTrue(skip.isFinishing());
        assertFalse(HdAlarm.getAlarmById(alarm.id).bActive);
        assertNull(AlarmRingTest.scheduled(alarms, alarm.id));
        assertNull(HdAlarm.getCurrentAlarm());
    }

    @Test
    public void skipOfARepeatingAlarmSkipsOneOccurrence() {
        HdAlarm.Alarm alarm = commit(20);

        press(true);

        HdAlarm.Alarm stored = HdAlarm.getAlarmById(alarm.id);
        assertTrue(stored.bActive);
        assertEquals(1, stored.skipCount);
        // The skip moves the next time one day on, 24 × 3,600,000 = 86,400,000 ms, and records
        // skipCount 1.
        assertEquals(alarm.nextTimeMs + 24 * 3600000L, stored.nextTimeMs, 1000);
        assertEquals(stored.nextTimeMs, AlarmRingTest.scheduled(alarms, alarm.id).getTriggerAtMs());
    }

    @Test
    public void skipOfASnoozedAlarmEndsTheSnooze() {
        HdAlarm.Alarm alarm = commit(20);
        // Counts a ring and then snoozes for 5 minutes, so the alarm is mid-snooze when Skip is
        // pressed.
        HdAlarm.snoozeAlarmCountOnly(alarm);
        HdAlarm.snoozeAlarm(alarm, 5);

        press(true);

        HdAlarm.Alarm stored = HdAlarm.getAlarmById(alarm.id);
        assertEquals(0, stored.snoozedTimes);
        assertEquals(0, stored.skipCount);
        // Back on its own time, which is still to come today.
        assertEquals(alarm.timeMs, stored.nextTimeMs, 1000);
        assertEquals(stored.nextTimeMs, AlarmRingTest.scheduled(alarms, alarm.id).getTriggerAtMs());
    }

    @Test
    public void cancelLeavesTheAlarm() {
        HdAlarm.Alarm alarm = commit(10);

        // Pressing Cancel must keep the alarm active, its next time unchanged and its system alarm
        // pending.
        AlarmSkipActivity a = press(false);

        assertTrue(a.isFinishing());
        HdAlarm.Alarm stored = HdAlarm.getAlarmById(alarm.id);
        assertTrue(stored.bActive);
        assertEquals(alarm.nextTimeMs, stored.nextTimeMs);
        assertNotNull(AlarmRingTest.scheduled(alarms, alarm.id));
    }
}
