/*
 * Checks one round trip through HdAlarm's store: a fresh alarm gets a name, is committed, and is
 * read back as the only stored alarm with the same name and time. The check needs
 * AlarmApplication.ctx to be set before the body runs.
 */
package com.brasaren.alarm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brasaren.alarm.AlarmApplication;
import com.brasaren.alarm.HostTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;


import java.util.List;

@RunWith(HostTestRunner.class)
public class AlarmStoreTest {

    @Test
    public void committedAlarmComesBackFromTheStore() {
        assertTrue(AlarmApplication.ctx != null);
        HdAlarm.Alarm alarm = HdAlarm.getNewAlarm();
        alarm.name = "Wake up";
        HdAlarm.commitAlarm(alarm);

        List<HdAlarm.Alarm> all = HdAlarm.getAllAlarms(false);
        // A size of exactly one means the store starts empty here and one commit adds one alarm.
        assertEquals(1, all.size());
        assertEquals("Wake up", all.get(0).name);
        assertEquals(alarm.timeMs, all.get(0).timeMs);
    }
}
