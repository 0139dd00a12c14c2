/*
 * Tests the alarms tab of MainActivity and the AddNewAlarmActivity editor it opens, using stored
 * alarms from HdAlarm as the single source of truth. Setup opens the main activity, waits two
 * seconds so the add button accepts taps, and switches the pager to the alarms fragment. Tests
 * then seed alarms with store, rebuild the list through a pause and resume, act on rows, dialogs
 * and the editor, and check HdAlarm, the rows and the started intents. Editors started by the tab
 * are not launched by Robolectric; openStarted builds each one from the recorded intent.
 */
package com.brasaren.alarm.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasaren.alarm.AppHost;
import com.brasaren.alarm.HostTestRunner;
import com.brasaren.alarm.activities.AddNewAlarmActivity;
import com.brasaren.alarm.activities.AlarmActivity;
import com.brasaren.alarm.preferences.AlarmsPreferences;
import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarm.utils.AlarmOptionsDialog;
import com.brasaren.alarm.utils.RenameDialog;
import com.brasaren.alarm.utils.WarningDialog;
import com.brasaren.alarm.activities.MainActivity;
import com.brasaren.alarm.adapters.HdPagerAdapter;
import com.brasaren.alarm.utils.HdAlarm;
import com.brasaren.alarmdock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

@RunWith(HostTestRunner.class)
public class AlarmsTabTest {

    /**
     * Kept so list() can pause and resume the same main activity and make the tab rebuild its
     * rows.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private AlarmsFragment tab;

    @Before
    public void openAlarmsTab() {
        AppHost.startServices();
        // setup() drives the activity through create, start and resume before the tab is chosen.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The phone's clock runs long before a tap; the add button's double-tap guard counts from 0.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // icon2 selects the alarms tab; idling lets the pager settle on it.
        main.findViewById(R.id.icon2).performClick();
        ShadowLooper.idleMainLooper();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // The adapter's item at index 2 is the alarms fragment the tests act on.
        tab = (AlarmsFragment) ((HdPagerAdapter) pager.getAdapter()).getItem(2);
    }

    /** Stores an alarm through HdAlarm, as the editor does, for tomorrow at hour:00. */
    static HdAlarm.Alarm store(String name, int hour, int repeat) {
        HdAlarm.Alarm alarm = HdAlarm.getNewAlarm();
        Calendar cal = Calendar.getInstance();
        // A day ahead, so the stored time is never already past when the test runs.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 0);
        // Drops seconds and milliseconds left by Calendar.getInstance(); 1,700,000,012,345 ms
        // becomes 1,699,999,980,000 ms, a whole minute.
        alarm.timeMs = cal.getTimeInMillis() / 60000L * 60000L;
        alarm.name = name;
        alarm.repeat = repeat;
        // 0x7f sets the seven low bits, one per weekday; later tests clear single bits from it.
        alarm.repeatMap = 0x7f;
        // commitAlarm stores the alarm and gives it the id and next time the tests read back.
        HdAlarm.commitAlarm(alarm);
        return alarm;
    }

    /** The tab's list as it shows when the app comes back to the front. */
    private LinearLayout list() {
        // Pausing and resuming makes the tab reload its rows from HdAlarm, as after returning to
        // the app.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        return (LinearLayout) tab.getView().findViewById(R.id.alarmList);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private AddNewAlarmActivity openStarted() {
        // The tab only records the start request; the intent must name the editor class.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AddNewAlarmActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the recorded intent, the editor sees the same action and extras the tab sent.
        AddNewAlarmActivity editor = Robolectric.buildActivity(AddNewAlarmActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return editor;
    }

    @Test
    public void addAlarmThroughTheEditorListsIt() {
        tab.getView().findViewById(R.id.addFirst).performClick();
        AddNewAlarmActivity editor = openStarted();
        View picker = editor.findViewById(R.id.timePicker);
        // A new alarm opens with the time picker showing; saving it accepts the picker's default
        // time.
        assertEquals(View.VISIBLE, picker.getVisibility());
        picker.findViewById(R.id.save).performClick();
        ShadowLooper.idleMainLooper();
        ((TextView) editor.findViewById(R.id.alarmName)).setText("Gym");
        // done(null) stores the alarm and finishes the editor.
        editor.done(null);
        assertTrue(editor.isFinishing());

        List<HdAlarm.Alarm> stored = HdAlarm.getAllAlarms(false);
        assertEquals(1, stored.size());
        assertEquals("Gym", stored.get(0).name);
        LinearLayout list = list();
        // The list always holds one child beyond the alarm rows, so one alarm gives two children.
        assertEquals(2, list.getChildCount());
        assertEquals("Gym", ((TextView) list.getChildAt(0).findViewById(R.id.alarmName)).getText().toString());
    }

    @Test
    public void rowsShowEachAlarmAndTheSwitchEnablesIt() {
        // With the 24 hour clock, 6 o'clock shows as 06:00.
        DefaultSettingsPreferences.setClock24Format(true);
        store("Late", 9, 20);
        HdAlarm.Alarm early = store("Early", 6, 10);
        LinearLayout list = list();
        // Two alarms plus the extra child give three children; rows keep the order of storing, so
        // Early is at index 1.
        assertEquals(3, list.getChildCount());
        View row = list.getChildAt(1);
        // Each row's view id is the id of its alarm.
        assertEquals(early.id, row.getId());
        assertEquals("06:00", text(row, R.id.alarmTime));
        assertEquals(new java.text.SimpleDateFormat("MMM d, yyy").format(new java.util.Date(early.nextTimeMs)),
                text(row, R.id.alarmDate));
        assertEquals("Early", text(row, R.id.alarmName));
        // Early has repeat 10 and shows the no-repeat text, while Late, with repeat 20 and all
        // seven days set, shows Every day.
        assertEquals(main.getString(R.string.no_repeat), text(row, R.id.alarmSchedulle));
        assertEquals("Every day", text(list.getChildAt(0), R.id.alarmSchedulle));

        CompoundButton toggle = (CompoundButton) row.findViewById(R.id.togglebutton);
        assertTrue(toggle.isChecked());
        // Each switch click writes bActive to storage at once; turning it back on shows a toast
        // with the time left.
        toggle.performClick();
        assertFalse(HdAlarm.getAlarmById(early.id).bActive);
        toggle.performClick();
        assertTrue(HdAlarm.getAlarmById(early.id).bActive);
        View toast = ShadowToast.getLatestToast().getView();
        assertTrue(text(toast, R.id.text).startsWith(main.getString(R.string.next_alarm_in)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sortGridAndDetailsChangeTheTab() {
        store("Late", 9, 20);
        store("Early", 6, 10);
        LinearLayout list = list();
        assertEquals("Late", text(list.getChildAt(0), R.id.alarmName));
        // Sort orders rows by time, so 6:00 comes before 9:00.
        tab.getView().findViewById(R.id.sort).performClick();
        assertEquals("Early", text(list.getChildAt(0), R.id.alarmName));

        View row = list.getChildAt(0);
        row.findViewById(R.id.showDetails).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, row.findViewById(R.id.details).getVisibility());
        // Details of a stored alarm show the plain tone as its sound.
        assertEquals(main.getString(R.string.tone), text(row, R.id.soundTypeName));

        // Grid view packs alarms into rows of cells: one row plus the extra child gives two
        // children.
        tab.getView().findViewById(R.id.gridView).performClick();
        assertEquals(2, list.getChildCount());
        android.view.ViewGroup cells = (android.view.ViewGroup) list.getChildAt(0);
        assertEquals("Early", text(cells.getChildAt(0), R.id.alarmName));
        assertEquals("Late", text(cells.getChildAt(1), R.id.alarmName));
        // The third cell of a row that is not full stays invisible to keep the grid aligned.
        assertEquals(View.INVISIBLE, cells.getChildAt(2).getVisibility());
        ShadowLooper.idleMainLooper();
        TextView time = (TextView) cells.getChildAt(1).findViewById(R.id.alarmTime);
        // Without the 24 hour setting the time shows as 9:00 with a trailing space.
        assertEquals("9:00 ", time.getText().toString());
        assertEquals("the time shows whole in its cell", 0, time.getLayout().getEllipsisCount(0));
        cells.getChildAt(1).findViewById(R.id.toggleSwitch).performClick();
        // getAllAlarms(true) lists Late second here, so index 1 is the alarm whose cell switch was
        // clicked.
        assertFalse(HdAlarm.getAllAlarms(true).get(1).bActive);
    }

    @Test
    public void cancelOnAnUntouchedNewAlarmStoresNothingAndNamesAreCapped() {
        // Set before the editor opens, so the new alarm built below takes this default.
        DefaultSettingsPreferences.setDefaultDynamicSnooze(true);
        tab.getView().findViewById(R.id.addFirst).performClick();
        AddNewAlarmActivity editor = openStarted();
        // Cancelling the picker of a fresh, untouched alarm closes the editor and stores nothing.
        editor.findViewById(R.id.timePicker).findViewById(R.id.cancel).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(editor.isFinishing());
        assertEquals(0, HdAlarm.getAllAlarms(false).size());

        // Waits a second so the add button's double-tap guard lets the next tap through.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        tab.getView().findViewById(R.id.addFirst).performClick();
        editor = openStarted();
        editor.findViewById(R.id.timePicker).findViewById(R.id.save).performClick();
        String longName = "0123456789012345678901234567890123456789012345678901234";
        ((EditText) editor.findViewById(R.id.alarmName)).setText(longName);
        // The name field keeps only 50 characters, so the 55 typed are cut to 50.
        assertEquals(50, ((EditText) editor.findViewById(R.id.alarmName)).getText().length());
        // The editor's cancel button discards the new alarm even after a time and name were set.
        editor.findViewById(R.id.cancelBtn).performClick();
        assertEquals(0, HdAlarm.getAllAlarms(false).size());

        // A new alarm takes the default dynamic snooze that the settings store.
        HdAlarm.Alarm alarm = HdAlarm.getNewAlarm();
        // Only the dynamic snooze bit is checked, so other flags may differ.
        assertEquals(HdAlarm.ALARM_FLAGS_DYNAMIC_SNOOZE, alarm.flags & HdAlarm.ALARM_FLAGS_DYNAMIC_SNOOZE);
    }

    @Test
    public void deleteOnTheTabUndoesAndTimesOut() {
        HdAlarm.Alarm first = store("First", 6, 10);
        HdAlarm.Alarm second = store("Second", 7, 10);
        LinearLayout list = list();
        // Deleting removes the alarm from storage at once but shows the undo bar; one row plus the
        // extra child remain.
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        assertEquals(2, list.getChildCount());
        View bar = tab.getView().findViewById(R.id.undoView);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(main.getString(R.string.alarm_deleted), text(bar, R.id.msg));
        assertEquals(1, HdAlarm.getAllAlarms(false).size());

        bar.findViewById(R.id.undo).performClick();
        ShadowLooper.idleMainLooper();
        // Undo puts the row back in its old place, so First is again at index 0.
        assertEquals(3, list.getChildCount());
        assertEquals(first.id, list.getChildAt(0).getId());
        assertEquals(2, HdAlarm.getAllAlarms(false).size());

        list.getChildAt(1).findViewById(R.id.delete).performClick();
        // Six seconds let the undo bar time out and the delete become final.
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, bar.getVisibility());
        List<HdAlarm.Alarm> left = HdAlarm.getAllAlarms(false);
        assertEquals(1, left.size());
        assertEquals(first.id, left.get(0).id);
        // With Second gone, the current alarm falls to First.
        assertEquals(first.id, HdAlarm.getCurrentAlarm().id);
        assertTrue(second.id != HdAlarm.getCurrentAlarm().id);
    }

    @Test
    public void rowOptionsDuplicateRenameEditPreviewAndDeleteAll() {
        HdAlarm.Alarm alarm = store("Run", 6, 10);
        LinearLayout list = list();
        // A long click returns true because it opens the options dialog.
        assertTrue(list.getChildAt(0).performLongClick());
        Dialog options = ShadowDialog.getLatestDialog();
        assertTrue(options instanceof AlarmOptionsDialog);
        ShadowLooper.idleMainLooper();
        View deleteAll = options.findViewById(R.id.deleteAll);
        // After layout the delete-all row is exactly its minimum height, so it is not squeezed by
        // the dialog.
        assertEquals("the last row fits the screen", deleteAll.getMinimumHeight(), deleteAll.getHeight());
        options.findViewById(R.id.duplicate).performClick();
        Dialog copy = ShadowDialog.getLatestDialog();
        assertTrue(copy instanceof RenameDialog);
        // Confirming the rename dialog unchanged stores a copy named with the copy_of prefix,
        // added after the original.
        copy.findViewById(R.id.confirmDialog).performClick();
        List<HdAlarm.Alarm> all = HdAlarm.getAllAlarms(false);
        assertEquals(2, all.size());
        assertEquals(main.getString(R.string.copy_of) + " Run", all.get(1).name);
        assertEquals(3, list.getChildCount());

        // The row's options icon opens the same dialog as a long click.
        list.getChildAt(0).findViewById(R.id.options).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rename).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.newname)).setText("Swim");
        rename.findViewById(R.id.confirmDialog).performClick();
        assertEquals("Swim", HdAlarm.getAlarmById(alarm.id).name);
        assertEquals("Swim", text(list.getChildAt(0), R.id.alarmName));

        list.getChildAt(0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.edit).performClick();
        // Edit starts the editor with ACTION_EDIT_ALARM and the alarm id in the Alarm_ID extra.
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(AddNewAlarmActivity.ACTION_EDIT_ALARM, edit.getAction());
        assertEquals(alarm.id, edit.getIntExtra("Alarm_ID", -1));

        list.getChildAt(0).findViewById(R.id.preview).performClick();
        // Preview starts AlarmActivity for this alarm with AlarmPreview set, so it rings without
        // being a real alarm.
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(preview.getBooleanExtra("AlarmPreview", false));
        assertEquals(alarm.id, preview.getIntExtra("Alarm_ID", -1));

        store("Dawn", 5, 10);
        // Dawn needs a fresh list to appear, so the list is rebuilt before the dialog is opened
        // again.
        list = list();
        list.getChildAt(0).performLongClick();
        Dialog sortAndDelete = ShadowDialog.getLatestDialog();
        sortAndDelete.findViewById(R.id.sort).performClick();
        // Sort from the dialog puts the 5:00 alarm first.
        assertEquals("Dawn", text(list.getChildAt(0), R.id.alarmName));
        sortAndDelete.findViewById(R.id.deleteAll).performClick();
        // Delete all only asks first; nothing is removed until the warning is confirmed.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning instanceof WarningDialog);
        warning.findViewById(R.id.confirmDialog).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, HdAlarm.getAllAlarms(false).size());
        // With no alarms the add-first button shows again.
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.addFirst).getVisibility());
    }

    /** A tap on a +/- button, which acts on touch. */
    private static void press(View button) {
        // Both events have time 0 and position 0,0; the down then up pair triggers a button that
        // handles touch, which performClick alone does not.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static void pick(Dialog dialog, int position) {
        // Idling first lets the dialog fill its list before an item is clicked.
        ShadowLooper.idleMainLooper();
        ListView items = (ListView) dialog.findViewById(R.id.list);
        shadowOf(items).performItemClick(position);
        // The choice only counts once the dialog's save is clicked.
        dialog.findViewById(R.id.save).performClick();
    }

    /** The phone's media store, holding one system alarm tone (internal storage only). */
    public static class MediaStoreWithAlarmTone extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            // Only internal-storage queries get a row; external ones get an empty cursor with the
            // asked columns.
            if (!uri.getPath().startsWith("/internal"))
                return cursor;
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
                row[i] = columns[i].equals("_id") ? (Object) 1L : columns[i].startsWith("title") ? "Bell"
                        : columns[i].startsWith("\"") ? columns[i].replace("\"", "") : null;
            cursor.addRow(row);
            return cursor;
        }
        /**
         * Every uri reports the same audio type.
         */
        @Override public String getType(Uri uri) { return "audio/ogg"; }
        /**
         * Writes are ignored, since the tests only read the media store.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void editingARowStoresEveryEditorSetting() {
        // Registered under the media authority, so the editor's tone queries reach this provider.
        Robolectric.setupContentProvider(MediaStoreWithAlarmTone.class, "media");
        // The player is given a duration for the tone whose _id is 1, the row the provider
        // returns, so previewing it can prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, Uri.parse("content://media/internal/audio/media/1")),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // An app with a launcher activity is installed on this phone.
        ComponentName radio = new ComponentName("org.example.radio", "org.example.radio.Main");
        // The app and its launcher filter make it the only entry the random-app picker can list,
        // at position 0.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(radio);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(radio, launcher);

        HdAlarm.Alarm alarm = store("Edit me", 6, 10);
        // A click on a stored alarm's row opens the editor for it, with the time picker hidden.
        list().getChildAt(0).performClick();
        AddNewAlarmActivity editor = openStarted();
        assertTrue(editor.findViewById(R.id.timePicker).getVisibility() != View.VISIBLE);

        editor.findViewById(R.id.soundTypeView).performClick();
        assertEquals(main.getString(R.string.alarm_track), text(editor.findViewById(R.id.soundTypeView), R.id.soundType));
        // Each click on the sound type row moves to the next type; after these six clicks the
        // stored sound type is 2.
        for (int i = 0; i < 5; i++)
            editor.findViewById(R.id.soundTypeView).performClick();
        editor.findViewById(R.id.soundTypeDisplay).performClick();
        // Position 6 in the sound list is the media store's Bell tone; position 4 then replaces it
        // with rooster, stored as toneId 4.
        pick(ShadowDialog.getLatestDialog(), 6);
        assertEquals("Bell", text(editor.findViewById(R.id.soundTypeDisplay), R.id.soundTypeValue));
        editor.findViewById(R.id.soundTypeDisplay).performClick();
        pick(ShadowDialog.getLatestDialog(), 4);
        assertEquals("rooster", text(editor.findViewById(R.id.soundTypeDisplay), R.id.soundTypeValue));

        // Max then min leaves maxVolume at 1.
        editor.findViewById(R.id.maxVolumeImg).performClick();
        editor.findViewById(R.id.minVolumeImg).performClick();
        // The view with id decFadeIn carries the "+" description; two presses on it and one on
        // incFadeIn leave fadeInInterval at 1.
        View more = editor.findViewById(R.id.decFadeIn);
        assertEquals("+", more.getContentDescription());
        press(more);
        press(more);
        press(editor.findViewById(R.id.incFadeIn));

        // The repeat switch moves repeat from 10 to 20.
        editor.findViewById(R.id.repeatSwitch).performClick();
        // The tusday toggle clears bit 0x02, so 0x7f becomes 0x7d.
        editor.findViewById(R.id.tusday).performClick();
        editor.findViewById(R.id.weeklyRepeatCollapseIcon).performClick();
        assertEquals("+", editor.findViewById(R.id.decreaseWeeks).getContentDescription());
        // decreaseWeeks carries "+" and raises the weekly interval to 2.
        press(editor.findViewById(R.id.decreaseWeeks));
        editor.findViewById(R.id.weeklyDuration).performClick();
        editor.findViewById(R.id.skipView).performClick();
        editor.findViewById(R.id.vibrateSwitch).performClick();

        // moreSettings opens the extra settings, whose header then reads settings.
        editor.moreSettings(editor.findViewById(R.id.moreSettings));
        assertEquals(main.getString(R.string.settings), text(editor.findViewById(R.id.moreSettings), R.id.settings));
        editor.findViewById(R.id.snoozeMethod).performClick();
        editor.findViewById(R.id.snoozeDifficulty).performClick();
        editor.findViewById(R.id.snoozePeriod).performClick();
        press(editor.findViewById(R.id.decSnoozeRepeat));
        editor.findViewById(R.id.dynamicSnooze).performClick();
        editor.findViewById(R.id.dismissMethod).performClick();
        editor.findViewById(R.id.dismissDifficulty).performClick();
        // The switch turns on launching an app; the row then picks the only launcher app.
        editor.findViewById(R.id.randomAppSwitchView).performClick();
        editor.findViewById(R.id.randomAppView).performClick();
        pick(ShadowDialog.getLatestDialog(), 0);
        // done stores every setting made above in a single commit.
        editor.done(null);

        HdAlarm.Alarm stored = HdAlarm.getAlarmById(alarm.id);
        assertEquals(2, stored.soundType);
        assertEquals(4, stored.toneId);
        assertEquals(1, stored.maxVolume);
        assertEquals(1, stored.fadeInInterval);
        assertEquals(20, stored.repeat);
        assertEquals(0x7f & ~0x02, stored.repeatMap);
        assertEquals(2, stored.weeklyInterval);
        assertEquals(2, stored.weeklyTotal);
        assertEquals(1, stored.skipCount);
        assertEquals(!alarm.bVibrate, stored.bVibrate);
        assertEquals(1, stored.snoozeMethod);
        assertEquals(3, stored.snoozeDifficulty);
        assertEquals(10, stored.snoozeInterval);
        assertEquals(1, stored.snoozeTimes);
        assertEquals(1, stored.dismissMethod);
        assertEquals(3, stored.dismissDifficulty);
        // flags must be exactly these two bits, so no other flag stayed set.
        assertEquals(HdAlarm.ALARM_FLAGS_LAUNCH_APP | HdAlarm.ALARM_FLAGS_DYNAMIC_SNOOZE, stored.flags);
        assertEquals("org.example.radio", stored.launchApp);
    }

    @Test
    public void theTabsTimePickerSetsTimeAndStartDate() {
        DefaultSettingsPreferences.setClock24Format(true);
        // Start-date choice makes the tab's picker show a date display as well as the time.
        AlarmsPreferences.setChooseStartDate(true);
        // A new alarm is due in an hour.
        HdAlarm.Alarm alarm = HdAlarm.getNewAlarm();
        HdAlarm.commitAlarm(alarm);
        Calendar due = Calendar.getInstance();
        // One minute past the alarm's time: for 07:30 this gives 07:31.
        due.setTimeInMillis(alarm.timeMs + 60000L);
        String later = String.format("%02d:%02d", due.get(Calendar.HOUR_OF_DAY), due.get(Calendar.MINUTE));

        LinearLayout list = list();
        // The row's time button opens the tab's own picker, without the editor.
        list.getChildAt(0).findViewById(R.id.setTime).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        View picker = main.findViewById(R.id.timePicker);
        assertEquals(View.VISIBLE, picker.getVisibility());
        // In time mode plus adds one minute.
        press(picker.findViewById(R.id.plus));
        assertEquals(later, text(picker, R.id.clockTxt));

        // After switching the picker to its date display, plus adds a day.
        picker.findViewById(R.id.dateDisplay2).performClick();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.dateDisplay).getVisibility());
        press(picker.findViewById(R.id.plus));
        picker.findViewById(R.id.save).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

        due.add(Calendar.DAY_OF_MONTH, 1);
        // The stored next time is the new minute on the following day, for example tomorrow at
        // 07:31.
        assertEquals(due.getTimeInMillis() / 60000L, HdAlarm.getAlarmById(alarm.id).nextTimeMs / 60000L);
        assertEquals(later, text(list.getChildAt(0), R.id.alarmTime));
        // Saving hides the picker.
        assertTrue(picker.getVisibility() != View.VISIBLE);
    }

    @Test
    public void deleteInTheEditorUndoesAndConfirms() {
        HdAlarm.Alarm alarm = store("Gone", 6, 10);
        list().getChildAt(0).performClick();
        AddNewAlarmActivity editor = openStarted();
        // Delete in the editor removes the alarm at once and shows the undo bar with an OK button.
        editor.findViewById(R.id.delete).performClick();
        View bar = editor.findViewById(R.id.undoView);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.okBtn).getVisibility());
        assertEquals(0, HdAlarm.getAllAlarms(false).size());

        // Undo stores the alarm again and restores cancel and delete.
        bar.findViewById(R.id.undo).performClick();
        assertEquals(1, HdAlarm.getAllAlarms(false).size());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.cancelBtn).getVisibility());
        assertTrue(editor.findViewById(R.id.delete).isEnabled());

        editor.findViewById(R.id.delete).performClick();
        // Without undo, after six seconds the editor finishes and the delete is final.
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(editor.isFinishing());
        assertEquals(0, HdAlarm.getAllAlarms(false).size());
        // Only the extra child is left in the tab's list.
        assertEquals(0, list().getChildCount() - 1);
        // The deleted alarm may not stay current; there may be no current alarm at all.
        assertTrue(HdAlarm.getCurrentAlarm() == null || HdAlarm.getCurrentAlarm().id != alarm.id);
    }
}
