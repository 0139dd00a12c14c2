/*
 * Robolectric tests that take a stored alarm through its firing into the ring screen and then end
 * it by swipe, puzzle, math or picker. commit() stores an alarm and moves its time to the minute
 * before now. fire() finds that alarm's scheduled PendingIntent by its "Alarm_ID" extra, fires it
 * and checks the AlarmActivity intent it starts. ring() builds the activity from that intent and
 * lets services and delayed work run. The assertions read the stored alarm, the shadow
 * AlarmManager's pending entries, HdMedia's playback state and the sources recorded in
 * AppHost.played.
 */
package com.brasaren.alarm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.brasaren.alarm.AlarmApplication;
import com.brasaren.alarm.AppHost;
import com.brasaren.alarm.HostTestRunner;
import com.brasaren.alarm.utils.HdAlarm;
import com.brasaren.alarmdock.R;
import com.brasaren.media.HdMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

/** An alarm's time comes: AlarmManager → AlarmReceiver → AlarmActivity, then snooze or dismiss. */
@RunWith(HostTestRunner.class)
public class AlarmRingTest {

    /**
     * One minute in milliseconds, used both to round the wall clock and to express snooze and
     * repeat spans.
     */
    private static final long MINUTE = 60000L;
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void startApp() {
        AppHost.startServices();
        app = RuntimeEnvironment.getApplication();
        // Shadow of the system AlarmManager reached through AlarmApplication.ctx. It is used to
        // look up and fire scheduled alarms.
        alarms = shadowOf((AlarmManager) AlarmApplication.ctx.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Matches each pending entry by the "Alarm_ID" saved in its PendingIntent. It returns null
     * when none matches, which the tests use to assert that an alarm is no longer pending.
     * AlarmSkipTest reuses it.
     */
    public static ShadowAlarmManager.ScheduledAlarm scheduled(ShadowAlarmManager alarms, int id) {
        for (ShadowAlarmManager.ScheduledAlarm s : alarms.getScheduledAlarms())
            if (shadowOf(s.operation).getSavedIntent().getIntExtra("Alarm_ID", -1) == id)
                return s;
        return null;
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Fires the alarm's scheduled PendingIntent and returns the activity AlarmReceiver started. */
    private Intent fire(HdAlarm.Alarm alarm) {
        ShadowAlarmManager.ScheduledAlarm due = scheduled(alarms, alarm.id);
        // Asserting first makes an unscheduled alarm fail here, with a clear message, instead of
        // inside fireAlarm.
        assertNotNull(due);
        alarms.fireAlarm(due);
        // Idling lets the receiver's work run, which is what starts the activity read on the next
        // line.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(alarm.id, started.getIntExtra("Alarm_ID", -1));
        return started;
    }

    private ActivityController<AlarmActivity> ring(HdAlarm.Alarm alarm) {
        ActivityController<AlarmActivity> c = Robolectric.buildActivity(AlarmActivity.class, fire(alarm)).setup();
        // Services started during the ring are delivered, and 600 ms of looper time lets delayed
        // posts run before the test looks.
        AppHost.deliverStartedServices();
        idle(600);
        return c;
    }

    /**
     * Stores the alarm and makes it due: the host's wall clock is the real one, so instead of
     * waiting for the alarm, its time is set to the minute before this one.
     */
    private static HdAlarm.Alarm commit(HdAlarm.Alarm alarm) {
        HdAlarm.commitAlarm(alarm);
        // Rounds down to the minute and then steps one minute back. For example, a clock of
        // 1,000,125,000 ms gives 16668 whole minutes, minus one is 16667, times 60,000 is
        // 1,000,020,000, which is 105 s earlier. The times are rewritten after commitAlarm and
        // then handed to restoreAlarm, so the entry that fire() finds carries the past time.
        alarm.timeMs = alarm.nextTimeMs = (System.currentTimeMillis() / MINUTE - 1) * MINUTE;
        HdAlarm.restoreAlarm(alarm);
        return alarm;
    }

    private static HdAlarm.Alarm commit(String name, int tone) {
        HdAlarm.Alarm alarm = HdAlarm.getNewAlarm();
        alarm.name = name;
        alarm.toneId = tone;
        return commit(alarm);
    }

    /** A due alarm that launches the installed app com.example.radio. */
    private static HdAlarm.Alarm commitLaunchingRadio() {
        // Installs the target package so that launching it after a dismiss resolves to a real
        // component.
        AppHost.installApp("com.example.radio");
        HdAlarm.Alarm alarm = HdAlarm.getNewAlarm();
        alarm.flags |= HdAlarm.ALARM_FLAGS_LAUNCH_APP;
        alarm.launchApp = "com.example.radio";
        return commit(alarm);
    }

    /** Drags across the screen: to the left snoozes, to the right dismisses. */
    private static void swipe(AlarmActivity a, boolean snooze) {
        View root = a.findViewById(R.id.root);
        // The drag starts mid-screen and ends at x 0 to snooze or at the full width to dismiss.
        // All three events share one timestamp and y 1.
        float from = root.getWidth() / 2f, to = snooze ? 0 : root.getWidth();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 1, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, to, 1, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, to, 1, 0));
        idle(600);
    }

    private static String text(AlarmActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Builds the DataSource from the raw resource's descriptor, offset and length, so it can be
     * compared for equality with what the player recorded.
     */
    private static DataSource rawSource(int id) {
        AssetFileDescriptor afd = AlarmApplication.ctx.getResources().openRawResourceFd(id);
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    private static DataSource lastPlayed() {
        // The latest recorded source. An empty record list throws here.
        return AppHost.played.get(AppHost.played.size() - 1);
    }

    @Test
    public void ringShowsTheTimeOverTheLockScreenPlaysVibratesAndBrightens() {
        HdAlarm.Alarm alarm = HdAlarm.getNewAlarm();
        alarm.name = "Wake up";
        alarm.toneId = 1;
        alarm.bVibrate = true;
        commit(alarm);

        AlarmActivity a = ring(alarm).get();

        assertFalse(a.isFinishing());
        WindowManager.LayoutParams window = a.getWindow().getAttributes();
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        // The ring screen sets the window brightness to 0.75.
        assertEquals(0.75f, window.screenBrightness, 0.001f);
        assertEquals("Wake up", text(a, R.id.title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.clock).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.date).getVisibility());
        assertFalse(text(a, R.id.date).isEmpty());
        assertEquals(rawSource(R.raw.classic), lastPlayed());
        assertTrue(HdMedia.isPlaying());
        assertTrue(shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // The ring is counted and the fired alarm is no longer pending.
        assertEquals(1, HdAlarm.getAlarmById(alarm.id).snoozedTimes);
        assertNull(scheduled(alarms, alarm.id));
    }

    @Test
    public void swipeLeftSnoozesForTheIntervalAndCountsIt() {
        HdAlarm.Alarm alarm = HdAlarm.getNewAlarm();
        alarm.snoozeInterval = 9;
        commit(alarm);
        AlarmActivity a = ring(alarm).get();
        long now = System.currentTimeMillis();

        swipe(a, true);

        assertTrue(a.isFinishing());
        assertFalse(HdMedia.isActive());
        HdAlarm.Alarm stored = HdAlarm.getAlarmById(alarm.id);
        assertEquals(1, stored.snoozedTimes);
        assertTrue(stored.bActive);
        // 'now' is read after the ring, so the snooze should land 9 × 60,000 = 540,000 ms later,
        // within a one-second tolerance.
        assertEquals(now + 9 * MINUTE, stored.nextTimeMs, 1000);
        assertEquals(stored.nextTimeMs, scheduled(alarms, alarm.id).getTriggerAtMs());
    }

    @Test
    public void snoozeIsRefusedOnceItsTimesAreUsedUp() {
        HdAlarm.Alarm alarm = HdAlarm.getNewAlarm();
        // One allowed snooze is used by the first swipe. The second ring raises the count to 2 and
        // disables the snooze view, so the swipe leaves the screen open and nothing is scheduled.
        alarm.snoozeTimes = 1;
        commit(alarm);
        swipe(ring(alarm).get(), true);

        AlarmActivity again = ring(alarm).get();
        assertFalse(again.findViewById(R.id.snoozeView).isEnabled());
        swipe(again, true);

        assertFalse(again.isFinishing());
        assertEquals(2, HdAlarm.getAlarmById(alarm.id).snoozedTimes);
        assertNull(scheduled(alarms, alarm.id));
    }

    private static TextView activeTile(AlarmActivity a) {
        // Tiles t1 to t16 are looked up by resource name. The one that is enabled and shows text
        // is the tile waiting for its press.
        for (int i = 1; i <= 16; i++) {
            TextView t = (TextView) a.findViewById(a.getResources().getIdentifier("t" + i, "id", a.getPackageName()));
            if (t.isEnabled() && t.getText().length() > 0)
                return t;
        }
        return null;
    }

    @Test
    public void snoozeByPuzzleTakesEachTileInTurnWithItsPressKind() {
        HdAlarm.Alarm alarm = HdAlarm.getNewAlarm();
        alarm.snoozeMethod = 1;
        alarm.snoozeDifficulty = 1; // 2x2
        commit(alarm);
        AlarmActivity a = ring(alarm).get();

        swipe(a, true);
        assertEquals(View.VISIBLE, a.findViewById(R.id.puzzle).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.r3).getVisibility());
        java.util.Set<Integer> done = new java.util.HashSet<>();
        for (int step = 0; step < 4; step++) {
            TextView tile = activeTile(a);
            // A tile labelled with hold_capital wants a long press. Any other label wants a short
            // click.
            boolean hold = tile.getText().toString().equals(a.getString(R.string.hold_capital));
            // The wrong press kind leaves the tile waiting.
            if (hold)
                tile.performClick();
            else
                tile.performLongClick();
            idle(600);
            assertEquals(tile, activeTile(a));
            assertFalse(a.isFinishing());

            if (hold)
                tile.performLongClick();
            else
                tile.performClick();
            idle(600);
            // add returns false for a repeat, so each tile must be taken exactly once.
            assertTrue(done.add(tile.getId()));
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(R.id.t1, R.id.t2, R.id.t5, R.id.t6)), done);
        assertTrue(a.isFinishing());
        assertEquals(1, HdAlarm.getAlarmById(alarm.id).snoozedTimes);
        assertNotNull(scheduled(alarms, alarm.id));
    }

    private static void answerMath(AlarmActivity a, boolean right) {
        idle(600);
        int num1 = Integer.parseInt(text(a, R.id.num1));
        int num2 = Integer.parseInt(text(a, R.id.num2));
        // For example, 7 "-" 3 gives 4. If the answer view shows 4, correct is true.
        int result = text(a, R.id.theMath).equals("+") ? num1 + num2 : num1 - num2;
        boolean correct = result == Integer.parseInt(text(a, R.id.answer));
        ((android.widget.RadioButton) a.findViewById(correct == right ? R.id.correct : R.id.incorrect)).setChecked(true);
        a.findViewById(R.id.submit).performClick();
    }

    @Test
    public void dismissByMathNeedsEveryAnswerRightThenTurnsTheAlarmOff() {
        HdAlarm.Alarm alarm = HdAlarm.getNewAlarm();
        alarm.dismissMethod = 2;
        alarm.dismissDifficulty = 1; // three problems
        commit(alarm);
        AlarmActivity a = ring(alarm).get();

        swipe(a, false);
        assertEquals(View.VISIBLE, a.findViewById(R.id.math).getVisibility());
        // Difficulty 1 sets three problems, and the progress starts at the first.
        assertEquals("1 of 3", text(a, R.id.progress));
        answerMath(a, true);
        answerMath(a, false);
        answerMath(a, true);
        // One wrong answer brings a new set from the first problem.
        assertFalse(a.isFinishing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.error).getVisibility());
        assertEquals("1 of 3", text(a, R.id.progress));

        for (int i = 0; i < 3; i++)
            answerMath(a, true);

        assertTrue(a.isFinishing());
        assertFalse(HdMedia.isActive());
        assertFalse(HdAlarm.getAlarmById(alarm.id).bActive);
        assertNull(scheduled(alarms, alarm.id));
    }

    @Test
    public void dynamicSnoozeTakesThePickedInterval() {
        HdAlarm.Alarm alarm = HdAlarm.getNewAlarm();
        alarm.flags |= HdAlarm.ALARM_FLAGS_DYNAMIC_SNOOZE;
        alarm.snoozeInterval = 7;
        commit(alarm);
        AlarmActivity a = ring(alarm).get();

        swipe(a, true);
        assertEquals(View.VISIBLE, a.findViewById(R.id.dynamicSnooze).getVisibility());
        assertEquals("7", text(a, R.id.forMinutes));
        // One tap on the interval control moves the pick from 7 to 10 minutes.
        a.findViewById(R.id.snoozeInterval).performClick();
        assertEquals("10", text(a, R.id.forMinutes));
        long now = System.currentTimeMillis();
        ViewGroup picker = (ViewGroup) a.findViewById(R.id.dynamicSnooze);
        // The picker's last child is the submit control, which applies the picked 10 minutes.
        picker.getChildAt(picker.getChildCount() - 1).performClick(); // snoozeSubmit

        assertTrue(a.isFinishing());
        assertEquals(now + 10 * MINUTE, HdAlarm.getAlarmById(alarm.id).nextTimeMs, 1000);
    }

    @Test
    public void dismissingARepeatingAlarmSetsItsNextTime() {
        HdAlarm.Alarm alarm = HdAlarm.getNewAlarm();
        // repeatMap 0x7F sets all seven day bits. Dismissing should therefore move the alarm
        // exactly one day later, 24 × 60 × 60,000 = 86,400,000 ms, with its snooze count reset to
        // 0.
        alarm.repeat = 20;
        alarm.repeatMap = 0x7F; // every day
        commit(alarm);
        long first = HdAlarm.getAlarmById(alarm.id).nextTimeMs;
        AlarmActivity a = ring(alarm).get();

        swipe(a, false);

        assertTrue(a.isFinishing());
        HdAlarm.Alarm stored = HdAlarm.getAlarmById(alarm.id);
        assertTrue(stored.bActive);
        assertEquals(0, stored.snoozedTimes);
        assertEquals(first + 24 * 60 * MINUTE, stored.nextTimeMs, 1000);
        assertEquals(stored.nextTimeMs, scheduled(alarms, alarm.id).getTriggerAtMs());
    }

    @Test
    public void previewStoresNothing() {
        HdAlarm.Alarm alarm = commitLaunchingRadio();
        // A preview is built directly with the "AlarmPreview" extra and not through fire(), so no
        // scheduled alarm is consumed.
        Intent intent = new Intent(app, AlarmActivity.class).putExtra("Alarm_ID", alarm.id)
                .putExtra("AlarmPreview", true);
        ActivityController<AlarmActivity> c = Robolectric.buildActivity(AlarmActivity.class, intent).setup();
        AlarmActivity a = c.get();
        idle(600);
        assertEquals(View.VISIBLE, a.findViewById(R.id.preview).getVisibility());
        assertTrue(HdMedia.isPlaying());

        // The launched app takes the foreground: the alarm keeps its own system alarm.
        c.pause().stop();
        assertEquals(alarm.nextTimeMs, scheduled(alarms, alarm.id).getTriggerAtMs());
        c.start().resume();
        swipe(a, false);

        assertTrue(a.isFinishing());
        HdAlarm.Alarm stored = HdAlarm.getAlarmById(alarm.id);
        assertTrue(stored.bActive);
        assertEquals(0, stored.snoozedTimes);
        assertEquals(alarm.nextTimeMs, stored.nextTimeMs);
        assertEquals(alarm.nextTimeMs, scheduled(alarms, alarm.id).getTriggerAtMs());
    }

    @Test
    public void secondAlarmStacksOnTheFirstWhichResumesAfterIt() {
        HdAlarm.Alarm first = commit("First", 1);
        HdAlarm.Alarm second = HdAlarm.getNewAlarm();
        second.name = "Second";
        second.toneId = 2;
        commit(second);
        ActivityController<AlarmActivity> c = ring(first);
        AlarmActivity a = c.get();

        // newIntent delivers the second alarm to the same running screen, which then shows it on
        // top of the first.
        c.newIntent(fire(second));
        idle(600);
        assertEquals("Second", text(a, R.id.title));
        assertEquals(rawSource(R.raw.infuse), lastPlayed());

        swipe(a, false);
        assertFalse(a.isFinishing());
        assertEquals("First", text(a, R.id.title));
        assertTrue(HdMedia.isPlaying());
        assertEquals(rawSource(R.raw.infuse), lastPlayed()); // resumed, not started anew
        assertFalse(HdAlarm.getAlarmById(second.id).bActive);
        assertTrue(HdAlarm.getAlarmById(first.id).bActive);

        swipe(a, false);
        assertTrue(a.isFinishing());
        assertFalse(HdAlarm.getAlarmById(first.id).bActive);
    }

    @Test
    public void chosenAppStartsOnceTheAlarmIsDismissed() {
        HdAlarm.Alarm alarm = commitLaunchingRadio();
        AlarmActivity a = ring(alarm).get();
        // Drains the started activities left over from the ring, so the next read is the launch
        // caused by dismissing.
        while (shadowOf(app).getNextStartedActivity() != null)
            ;

        swipe(a, false);

        assertTrue(a.isFinishing());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.radio", started.getComponent().getPackageName());
    }
}
