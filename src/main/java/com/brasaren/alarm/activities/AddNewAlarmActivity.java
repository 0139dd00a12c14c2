/*
 * Edits a single alarm, either a new one or an existing one, on one screen. onCreate loads the
 * working alarm by id (from saved state or the "Alarm_ID" extra) and keeps a static snapshot in
 * origAlarm for restoring on cancel. It hands the settings sections to AlarmSettings, which
 * reports back through the IAlarmSettingsListener callbacks. Edits are tracked in alarmChanged and
 * as.changed, and every exit path (done, back, the back key, gotoSleep) either validates and
 * commits or calls do_cancel to restore or delete. While the undo bar from a delete is showing,
 * most actions just finish the screen through dismissUndo.
 */
package com.brasaren.alarm.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brasaren.alarm.HdFragmentActivity;
import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarm.utils.AlarmSettings;
import com.brasaren.alarm.utils.AppPersistency;
import com.brasaren.alarm.utils.HdAlarm;
import com.brasaren.alarm.utils.HdTimePicker;
import com.brasaren.alarm.utils.HdUndoBar;
import com.brasaren.alarm.utils.IAlarmSettingsListener;
import com.brasaren.alarm.utils.WarningDialog;
import com.brasaren.alarmdock.R;
import com.brasaren.dock.SonrLog;
import com.brasaren.media.HdMedia;
import com.brasaren.utils.SonrHelpers;
import com.brasaren.utils.SonrMusicStore;
import com.brasaren.utils.SonrPlaylistAll;
import com.brasaren.utils.SonrViewUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AddNewAlarmActivity extends HdFragmentActivity implements TextWatcher, IAlarmSettingsListener, View.OnClickListener, HdUndoBar.UndoListener {

    private static final String TAG = AddNewAlarmActivity.class.getSimpleName();
    /**
     * Intent action that makes onCreate read the alarm id from the "Alarm_ID" extra instead of
     * creating a new alarm.
     */
    public static final String ACTION_EDIT_ALARM = "EditAlarm";

    /**
     * Name shown when the screen opened; afterTextChanged falls back to it when the field is
     * cleared to blank.
     */
    private  String prevName = "";

    // Keep copies, for undo on cancel
    private static HdAlarm.Alarm origAlarm;
    /**
     * Working alarm that all edits go to; it is nulled in onDestroy, which is why the picker
     * callback checks it for null.
     */
    private  HdAlarm.Alarm alarm = null;

    private TextView previewTV;
    /**
     * Last "next alarm in" description shown; updateTimeReviewDisplay only animates when the new
     * description differs from this.
     */
    private String lastReviewedTime = "";
    private EditText alarmName;
    /**
     * Toggled by moreSettings: true shows AlarmSettings mode 2, false mode 1.
     */
    private boolean expanded;

    private ScrollView scrollView;
    private AlarmSettings as;
    private WarningDialog warnDialog;
    private HdUndoBar undoBar;
    private View currentSectionView;
    /**
     * Set by the first accepted done() so a second tap cannot commit or finish again.
     */
    private boolean saved;
    private View actionsV;
    private View deleteV;
    private HdTimePicker timePicker;
    private View timePickerV;
    private View clockParentV;
    /**
     * True from showPicker until the picker closes; while true, the back key only dismisses the
     * picker.
     */
    private boolean timePickerActive;
    /**
     * True during the two-step fade in updateTimeReviewDisplay, so the periodic runnable does not
     * overwrite the text mid-fade.
     */
    private boolean bAnimationActive;
    /**
     * Only true on the first creation of a brand-new alarm; onResume consumes it once to open the
     * time picker.
     */
    private boolean showTimePickerOnEntry;
    /**
     * Together with as.changed, decides whether exit paths commit the alarm or call do_cancel to
     * undo it.
     */
    private boolean alarmChanged = false;

    /**
     * Refreshes the preview text about every 500 ms while the screen is resumed; onPause and
     * onDestroy remove it.
     */
    private Runnable updatePreviewTimeRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Rescheduling comes first, so the loop keeps running even when a later step
                // throws, because the exception is swallowed.
                previewTV.postDelayed(updatePreviewTimeRunnable, 500);  // schedule another check in case time delta changes
                if (alarm != null && alarm.bActive) {
                    // Triggers within 2 s of the alarm, or after it: with nextTimeMs 1500 ms ahead
                    // the difference is 1500 < 2000, so the alarm is saved and the clock redrawn.
                    if (alarm.nextTimeMs  - System.currentTimeMillis() < 2000) {
                        // if active and the alarm time has (nearly) passed, save it again
                        HdAlarm.saveAlarm(alarm, true);
                        updateClockDisplay();
                    }
                    final String time = AlarmSettings.describeTimeFromNow(AddNewAlarmActivity.this, alarm.nextTimeMs);
                    // lastReviewedTime is still updated below, so a later updateTimeReviewDisplay
                    // with the same text won't start another fade.
                    if (!bAnimationActive) {
                        previewTV.setText(getString(R.string.next_alarm_in) + " " + time);
                    }
                    lastReviewedTime = time;
                }
            } catch (Exception e) {
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_new_alarm);
        findViewById(R.id.sideBar).setVisibility(View.GONE);

        timePickerV = findViewById(R.id.timePicker);
        clockParentV = findViewById(R.id.clockParent);
        actionsV = findViewById(R.id.actions);

        deleteV = findViewById(R.id.delete);
        deleteV.setOnClickListener(this);
        SonrViewUtils.setAlpha(deleteV, 0.5f);

        undoBar = new HdUndoBar(findViewById(R.id.undoView), this);
        previewTV = (TextView) findViewById(R.id.alarmTimePreview);

        expanded = false;
        // Starts with the action section expanded, matching the collapsed (mode 1) layout that
        // updateViews sets up.
        AppPersistency.newAlarmActionCollapsed = false;

        boolean bLoadOrigAlarm = true;

        // -1 means "no alarm id", both here and for unsaved new alarms.
        int alarmId = -1;

        if (savedInstanceState != null) {
            if (undoBar != null) {
                undoBar.onRestoreInstanceState(savedInstanceState);
            }
            // The id from saved state wins, so a recreated screen reopens the same alarm even if
            // it was new and got an id on save.
            alarmId = savedInstanceState.getInt("alarmId");
            // On recreation origAlarm is not reloaded while the static copy survives. That copy
            // still holds the pre-edit state, while the stored alarm may already contain edits
            // flushed by onSaveInstanceState.
            bLoadOrigAlarm = false;
        }
        final String action = getIntent().getAction();
        if (alarmId == -1) {
            if (action != null && action.equals(ACTION_EDIT_ALARM)) {
                alarmId = getIntent().getIntExtra("Alarm_ID", -1);
            }
        }
        // An unknown id or a missing alarm falls back to a new alarm, and delete is hidden because
        // there is nothing stored to delete.
        alarm = alarmId == -1 ? null : HdAlarm.getAlarmById(alarmId);
        if (alarm == null) {
            deleteV.setVisibility(View.GONE);
            alarm = HdAlarm.getNewAlarm();
            // A separate new alarm whose id -1 marks "this screen created the alarm" for do_cancel
            // and the picker callback.
            origAlarm = HdAlarm.getNewAlarm();
        } else {
            // The snapshot is only reloaded when it could be stale; on recreation the surviving
            // static copy is kept as the restore point.
            if (bLoadOrigAlarm || origAlarm == null) {
                origAlarm = HdAlarm.getAlarmById(alarm.id);
                HdAlarm.resetSkipCount(origAlarm);
            }
            // Re-expresses the stored time of day in the current time zone, then passes it through
            // HdAlarm.preserveYMD together with the original timeMs.
            long alarmTimeMs = SonrHelpers.preserveHmsToCurrentTimeZone(alarm.timeMs, alarm.timeZone);
            alarm.timeMs = HdAlarm.preserveYMD(alarm.timeMs, alarmTimeMs);
            HdAlarm.resetSkipCount(alarm);
            deleteV.setVisibility(View.VISIBLE);
        }
        // False after a rotation (savedInstanceState set), so the picker does not reopen on
        // recreation.
        showTimePickerOnEntry = savedInstanceState == null && origAlarm.id == -1;
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        as = new AlarmSettings(this, scrollView, this);
        updateViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (undoBar != null) {
            undoBar.onSaveInstanceState(outState);
        }

        // flush any changes
        outState.putInt("alarmId", alarm.id);
        if (alarm.id != -1 && alarm != null) {
            HdAlarm.saveAlarm(alarm, false);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases views and listeners; the runnable is removed before it is nulled, so no pending
        // post runs after teardown.
        as.deinitViews();
        as = null;
        alarm = null;
        if (null != alarmName) {
            alarmName.addTextChangedListener(null);
            alarmName = null;
        }
        warnDialog = null;
        scrollView = null;
        currentSectionView = null;
        deleteV.setOnClickListener(null);
        if (undoBar != null && undoBar.isVisible()) {
            undoBar.hideUndoBar(true);  // immediate
        }
        undoBar = null;
        previewTV.removeCallbacks(updatePreviewTimeRunnable);
        updatePreviewTimeRunnable = null;
        timePickerV = null;
        timePicker = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Stops the preview loop and the name watcher while hidden; onResume adds both back,
            // so they are never registered twice.
            previewTV.removeCallbacks(updatePreviewTimeRunnable);
            alarmName.removeTextChangedListener(this);
            // Stops any sound preview started from the settings sections.
            HdMedia.stop(HdMedia.PLAY_ID_PEEK);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            previewTV.postDelayed(updatePreviewTimeRunnable, 500);
            // The watcher is attached only here, after updateViews has already set the name text,
            // so loading the name never sets alarmChanged.
            alarmName.addTextChangedListener(this);
            if (showTimePickerOnEntry) {
                showTimePickerOnEntry = false;
                showPicker(null);
            }
            // After recreation with a restored, visible undo bar, reapplies the greyed-out,
            // disabled state that onDelete set.
            if (undoBar != null && undoBar.isVisible()) {
                float fHalfAlpha = 0.3f;
                SonrViewUtils.setAlpha(previewTV, fHalfAlpha);
                SonrViewUtils.setAlpha(clockParentV, fHalfAlpha);
                SonrViewUtils.setAlpha(scrollView, fHalfAlpha);
                SonrViewUtils.setAlpha(actionsV, fHalfAlpha);
                previewTV.setEnabled(false);
                SonrViewUtils.disableEnableControls(false, (ViewGroup) clockParentV);
                SonrViewUtils.disableEnableControls(false, scrollView);
                SonrViewUtils.disableEnableControls(false, (ViewGroup) actionsV);
                findViewById(R.id.cancelBtn).setVisibility(View.GONE);
                findViewById(R.id.okBtn).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {

        }
    }

    private void updateViews() {
        // Mode 1 is the collapsed layout; the name and prevName are set from the alarm before any
        // watcher is attached.
        as.initViews(1);
        as.updateValues(alarm);
        alarmName = ((EditText) findViewById(R.id.alarmName));
        alarmName.setText(alarm.name);
        prevName = alarm.name;
        updateClockDisplay();
        updateTimeReviewDisplay(false, false);
    }

    private void updateTimeReviewDisplay(boolean commit, boolean animated) {
        // Saves before nextTimeMs is read below, so the preview describes the saved alarm.
        if (commit) {
            HdAlarm.saveAlarm(alarm, true);
        }

        // Clearing lastReviewedTime makes the next enabled description always count as new, so it
        // can animate.
        if (!alarm.bActive) {
            previewTV.setText(getString(R.string.alarm_disabled));
            previewTV.setTextColor(getResources().getColor(R.color.gray_text_color));
            lastReviewedTime = "";
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(alarm.nextTimeMs);
            // Calendar.DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7.
            as.setNextAlarmWeekday(cal.get(Calendar.DAY_OF_WEEK));
            final String time = AlarmSettings.describeTimeFromNow(this, alarm.nextTimeMs);
            // Non-animated calls replace the text at once; animated calls leave the old text for
            // the fade-out below.
            if (!animated) {
                previewTV.setTextColor(getResources().getColor(R.color.base_text_color));
                previewTV.setText(getString(R.string.next_alarm_in) + " " + time);
            }
            // Fades only when the wording changes; going from "5 hours" to "5 hours" leaves the
            // view untouched.
            if (!lastReviewedTime.contentEquals(time)) {
                lastReviewedTime = time;
                if (animated) {
                    bAnimationActive = true;
                    // Fades out over 750 ms, swaps the text, then fades in over 750 ms, for 1.5 s
                    // in all with bAnimationActive set.
                    AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setDuration(750);
                    anim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                            anim.setDuration(750);
                            anim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    bAnimationActive = false;
                                }
                            });
                            // Recomputed because 750 ms have passed since the fade began.
                            final String time = AlarmSettings.describeTimeFromNow(
                                    AddNewAlarmActivity.this, alarm.nextTimeMs);
                            previewTV.setTextColor(getResources().getColor(R.color.base_text_color));
                            previewTV.setText(getString(R.string.next_alarm_in) + " " + time);
                            previewTV.startAnimation(anim);
                        }
                    });

                    previewTV.startAnimation(anim);
                }
            }
        }
    }

    /**
     * Expanded shows mode 2 with all four sections collapsed; collapsed shows mode 1 with only the
     * alarm-action section open.
     */
    public void moreSettings(final View v) {
        alarmName.setCursorVisible(false);
        expanded = !expanded;
        if (expanded) {
            as.setModeAnimated(2);
            AppPersistency.newAlarmActionCollapsed = true;
            AppPersistency.newAlarmRepeatVolumeCollapsed = true;
            AppPersistency.newAlarmDismissCollapsed = true;
            AppPersistency.newAlarmSnoozeCollapsed = true;
            ((ImageView)v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_action_collapse);
            ((TextView)v.findViewById(R.id.settings)).setText(getString(R.string.settings));
        } else {
            as.setModeAnimated(1);
            AppPersistency.newAlarmActionCollapsed = false;
            AppPersistency.newAlarmRepeatVolumeCollapsed = true;
            AppPersistency.newAlarmDismissCollapsed = true;
            AppPersistency.newAlarmSnoozeCollapsed = true;

            ((ImageView)v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_action_expand);
            ((TextView)v.findViewById(R.id.settings)).setText(getString(R.string.all_settings));
        }
        // The AppPersistency flags set above are applied here as animated collapses; weekly repeat
        // is always folded.
        as.expandWeeklyRepeat(false);
        as.collapseFadeVolumeAnimated(AppPersistency.newAlarmRepeatVolumeCollapsed);
        as.collapseSnoozeSettingsAnimated(AppPersistency.newAlarmSnoozeCollapsed);
        as.collapseDismissSettingsAnimated(AppPersistency.newAlarmDismissCollapsed);
        as.collapseAlarmActionAnimated(AppPersistency.newAlarmActionCollapsed);
    }

    /**
     * Commits only when something changed, but returns true whenever the alarm is valid; false
     * means the warning dialog is showing.
     */
    private boolean verifyAndCommit() {
        boolean bRet = false;
        if (validateAlarm()) {
            if (alarmChanged || as.changed) {
                HdAlarm.commitAlarm(alarm);
            }
            bRet = true;
        }
        return bRet;
    }

    /**
     * Commits the current edits before toggling active, then saves through
     * updateTimeReviewDisplay; marking the alarm changed keeps exit paths from restoring it.
     */
    public void enable(final View v) {
        if (!dismissUndo()) {
            alarmName.setCursorVisible(false);
            HdAlarm.commitAlarm(alarm);
            HdAlarm.enableAlarm(alarm, !alarm.bActive);
            updateTimeReviewDisplay(true, false);
            updateClockDisplay();
            as.updateValuesUponEnableDisable();
            alarmChanged = true;
        }
    }

    @Override
    public void back(final View v) {
        // With the undo bar visible, dismissUndo has already finished the screen, so nothing else
        // runs.
        if (!dismissUndo()) {
            HdMedia.stop(HdMedia.PLAY_ID_PEEK);
            verifyAndCommit();
            // Nothing edited, so the stored alarm is put back to the snapshot, or deleted if it
            // was new and got saved.
            if (!alarmChanged && !as.changed) {
                do_cancel();
            }
            super.back(v);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean bRet = true;
        HdMedia.stop(HdMedia.PLAY_ID_PEEK);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consumes the key after closing the picker, so the screen stays open.
            if (timePickerActive && timePicker != null) {
                timePicker.dismiss(0);
                timePickerActive = false;
                timePicker = null;
                return bRet;
            }
            if (undoBar != null && !undoBar.isVisible()) {
                SonrLog.d(TAG, "expanded: " + expanded + " changed: " + alarmChanged);
                // An invalid alarm consumes the key and keeps the user here with the warning
                // dialog.
                if (!verifyAndCommit()) {
                    return bRet;
                }
                if (!alarmChanged && !as.changed) {
                    do_cancel();
                }
            }
        }
        bRet = super.onKeyDown(keyCode, event);
        return bRet;
    }

    /**
     * Shows the cursor when the name field is tapped; the other handlers hide it again.
     */
    public void onAlarmName(final View v) {
        ((EditText) v).setCursorVisible(true);
    }

    public void onEditName(final View v) {
        try {
            if (alarmName.requestFocus()) {
                InputMethodManager keyboard = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(alarmName, 0);
            }
        } catch (Exception e) {

        }
    }

    /**
     * A repeat change can move the next occurrence, so the alarm is saved and the preview animates
     * to the new text.
     */
    @Override
    public void alarmRepeatModeChanged() {
        updateTimeReviewDisplay(true, true);
        updateClockDisplay();
    }

    @Override
    public void onAlarmEdit() {
        hideSoftKeyboard();
        alarmName.setCursorVisible(false);
    }

    /**
     * The posted runnable reads the field, so when several sections expand before it runs, each
     * run scrolls to the latest one.
     */
    private void autoSmoothScroll(final View v) {
        currentSectionView = v;
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                Rect bounds = new Rect();
                try {
                    // getLocalVisibleRect is true when some part of the view shows, and bounds is
                    // then that visible part in the view's own coordinates.
                    if (currentSectionView.getLocalVisibleRect(bounds)) {
                        if (bounds.height() < currentSectionView.getHeight()) {
                            // we need to scroll
                            int scroll_pixels;

                            // A top clip (bounds.top > 0) scrolls up: height 400 with 300 visible
                            // gives -100.
                            if (bounds.top > 0) {
                                // scroll up
                                scroll_pixels = bounds.height() - currentSectionView.getHeight();
                            } else {
                                // scroll down
                                scroll_pixels = currentSectionView.getHeight() - bounds.height();
                                // A bottom clip scrolls down by the hidden part, capped at the
                                // view's distance below the scroll view's top: 250 hidden but 120
                                // px below gives 120, keeping the section's top on screen.
                                int[] loc = new int[2];
                                scrollView.getLocationOnScreen(loc);
                                int scrollViewY = loc[1];
                                currentSectionView.getLocationOnScreen(loc);
                                int viewY = loc[1];
                                int available_pixels = viewY - scrollViewY;
                                if (scroll_pixels > available_pixels) {
                                    scroll_pixels = available_pixels;
                                }
                            }
                            SonrViewUtils.smoothScrollY(scrollView, scrollView.getScrollY() + scroll_pixels);
                        }
                    } else {
                        // When the section is fully off screen, scrolls straight to its top.
                        SonrViewUtils.smoothScrollY(scrollView, currentSectionView.getTop());
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    @Override
    public void alarmActionExpand(final View v, final boolean after) {
        // Like the next four callbacks, this records the section's new state in AppPersistency,
        // then brings the section into view.
        AppPersistency.newAlarmActionCollapsed = after;
        autoSmoothScroll(v);
    }

    @Override
    public void fadeVolumeExpand(final View v, final boolean after) {
        AppPersistency.newAlarmRepeatVolumeCollapsed = after;
        autoSmoothScroll(v);
    }

    @Override
    public void snoozeExpand(final View v, final boolean after) {
        AppPersistency.newAlarmSnoozeCollapsed = after;
        autoSmoothScroll(v);
    }

    @Override
    public void dismissExpand(final View v, final boolean after) {
        AppPersistency.newAlarmDismissCollapsed = after;
        autoSmoothScroll(v);
    }

    @Override
    public void advancedExpand(final View v, final boolean after) {
        AppPersistency.newAlarmAdvancedCollapsed = after;
        autoSmoothScroll(v);
    }

    /**
     * Hour and minute come from timeMs, while the date line comes from nextTimeMs.
     */
    private void updateClockDisplay() {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(alarm.timeMs);
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        boolean isAm = calendar.get(Calendar.AM_PM) == Calendar.AM;
        TextView clock = (TextView) findViewById(R.id.clock);
        TextView am = (TextView) findViewById(R.id.amPm);
        if (DefaultSettingsPreferences.getClock24Format()) {
            am.setVisibility(View.INVISIBLE);
            clock.setText(String.format("%02d:%02d ", hourOfDay, minute));
        } else {
            am.setVisibility(View.VISIBLE);
            am.setText(isAm ? "AM" : "PM");
            // 12-hour form: hour 0 shows as 12 AM and hour 13 as 1 PM.
            hourOfDay %= 12;
            if (hourOfDay == 0) {
                hourOfDay = 12;
            }
            clock.setText(String.format("%d:%02d ", hourOfDay, minute));
        }
        final TextView alarmDate = (TextView) findViewById(R.id.alarmDate);
        // A pattern with three y letters still prints the full year.
        alarmDate.setText(new SimpleDateFormat("EEEE MMM d, yyy").format(new Date(alarm.nextTimeMs)));
    }

    private boolean validateAlarm() {
        boolean bRet = true;
        // Each sound type needs its own source: a playlist with positive duration, a non-empty
        // voice, an artist with tracks, a music or tone id of at least 0, or for type 1 vibration
        // or the launch-app flag.
        if ((alarm.soundType == 4 && new SonrPlaylistAll(this).getDurationById((int) alarm.playlistId) <= 0)
                || (alarm.soundType == 6 && (alarm.voice == null || alarm.voice.length() < 1))
                || (alarm.soundType == 5 && SonrMusicStore.getArtistTracksById(this, alarm.artistId) <= 0)
                || (alarm.soundType == 3 && alarm.musicId < 0)
                || (alarm.soundType == 2 && alarm.toneId < 0)
                || (alarm.soundType == 1 && !alarm.bVibrate && (alarm.flags & HdAlarm.ALARM_FLAGS_LAUNCH_APP) == 0)) {
            warnDialog = new WarningDialog(this, 0, null, getString(R.string.invalid_alarm_sound_warning), true);
            warnDialog.show();
            bRet = false;
        }
        return bRet;
    }

    public void done(final View v) {
        hideSoftKeyboard();
        if (validateAlarm()) {
            // The saved flag blocks a second commit and finish if done is tapped again before the
            // screen closes.
            if (!saved) {
                saved = true;
                if (alarmChanged || as.changed) {
                    SonrLog.d(TAG, "alarm changed.");
                    HdAlarm.commitAlarm(alarm);
                }
                finish();
            }
        }
    }

    @Override
    public void afterTextChanged(final Editable s) {
        String str = alarmName.getText().toString().trim();
        // A blank or whitespace-only name keeps the name the screen opened with, rather than
        // storing an empty one.
        if (str.length() == 0) {
            alarm.name = prevName;
        } else {
            alarm.name = str;
            // A 53-character name is cut to 50 and written back; the setText triggers this method
            // again with 50 characters, which ends the cycle.
            if (str.length() > 50) {
                str = str.substring(0, 50);
                alarm.name = str;
                alarmName.setText(alarm.name);
                // Puts the cursor back at the end after the text is replaced.
                alarmName.setSelection(alarm.name.length());
            }
        }
        alarmChanged = true;
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

    private void hideSoftKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(alarmName.getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * Greys out and disables the controls, swaps Cancel for OK, and performs an undoable delete
     * whose id travels in the token.
     */
    private void onDelete(final View v) {
        hideSoftKeyboard();
        if (!dismissUndo()) {
            float fHalfAlpha = 0.3f;
            SonrViewUtils.setAlpha(previewTV, fHalfAlpha);
            SonrViewUtils.setAlpha(clockParentV, fHalfAlpha);
            SonrViewUtils.setAlpha(scrollView, fHalfAlpha);
            SonrViewUtils.setAlpha(actionsV, fHalfAlpha);
            previewTV.setEnabled(false);
            SonrViewUtils.disableEnableControls(false, (ViewGroup) clockParentV);
            SonrViewUtils.disableEnableControls(false, scrollView);
            SonrViewUtils.disableEnableControls(false, (ViewGroup) actionsV);
            findViewById(R.id.cancelBtn).setVisibility(View.GONE);
            findViewById(R.id.okBtn).setVisibility(View.VISIBLE);
            HdAlarm.undoableDeleteAlarmById(alarm.id);
            Bundle token = new Bundle();
            token.putInt("id", alarm.id);
            if (undoBar != null) {
                undoBar.showUndoBar(false, getString(R.string.alarm_deleted), token, 0);
            }
        }
    }

    @Override
    public void onUndo(Parcelable token) {
        // The token is the Bundle built in onDelete, holding the alarm id under "id".
        Bundle bundle = (Bundle) token;
        int id = bundle.getInt("id");

        // Re-enables everything onDelete disabled and swaps OK back to Cancel.
        HdAlarm.undoDeleteAlarmById(id);

        float fFullAlpha = 1.0f;
        SonrViewUtils.setAlpha(previewTV, fFullAlpha);
        SonrViewUtils.setAlpha(clockParentV, fFullAlpha);
        SonrViewUtils.setAlpha(scrollView, fFullAlpha);
        SonrViewUtils.setAlpha(actionsV, fFullAlpha);

        previewTV.setEnabled(true);
        SonrViewUtils.disableEnableControls(true, (ViewGroup) clockParentV);
        SonrViewUtils.disableEnableControls(true, scrollView);
        SonrViewUtils.disableEnableControls(true, (ViewGroup) actionsV);
        findViewById(R.id.cancelBtn).setVisibility(View.VISIBLE);
        findViewById(R.id.okBtn).setVisibility(View.GONE);
    }

    @Override
    public void onConfirm(Parcelable token) {
        finish();
    }

    private void do_cancel() {
        if (!dismissUndo()) {
            // For a new alarm, a copy that was saved during editing (by the picker or preview, for
            // example) is deleted; an existing alarm is restored from the snapshot.
            if (origAlarm.id == -1) {
                if (alarm.id != -1) {
                    HdAlarm.deleteAlarmById(alarm.id);
                }
            } else {
                SonrLog.d(TAG, "restore alarm on cancel");
                HdAlarm.restoreAlarm(origAlarm);
            }
            hideSoftKeyboard();
        }
    }

    /**
     * Shown while the undo bar is up; closing through here skips any undo.
     */
    public void onClickOk(View v) {
        dismissUndo();
        finish();
    }

    public void cancel(final View v) {
        do_cancel();
        finish();
    }

    public void preview(final View v) {
        alarmName.setCursorVisible(false);
        hideSoftKeyboard();
        if (validateAlarm()) {
            // The preview screen loads the alarm by id, so it is saved first.
            HdAlarm.saveAlarm(alarm, false);
            final Intent alarmIntent = new Intent(this, AlarmActivity.class);
            alarmIntent.putExtra("Alarm_ID", alarm.id);
            alarmIntent.putExtra("AlarmPreview", true);
            alarmIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(alarmIntent);
        }
    }

    public void showPicker(final View v) {
        alarmName.setCursorVisible(false);
        hideSoftKeyboard();
        timePicker = new HdTimePicker(this, new HdTimePicker.TimePickerListener() {
            @Override
            public void onTimePickerClose(boolean save,  long timeStamp) {
                if (null != alarm) {
                    if (save) {
                        // Compared at whole seconds. An unchanged time on a new alarm still counts
                        // as a change, so closing the screen keeps the alarm.
                        if (alarm.nextTimeMs/1000 == timeStamp / 1000) {
                            SonrLog.d(TAG, "time did not change");
                            if (origAlarm.id == -1) {
                                alarmChanged = true;
                            }
                        } else {
                            Calendar old = Calendar.getInstance();
                            old.setTimeInMillis(alarm.nextTimeMs);
                            Calendar now = Calendar.getInstance();
                            now.setTimeInMillis(timeStamp);
                            // Same month and day as before: only hour and minute are copied onto
                            // timeMs, keeping its date. For example, 7:00 changed to 6:30 on the
                            // same day stores 6:30 on the original date.
                            if (old.get(Calendar.MONTH) == now.get(Calendar.MONTH) &&
                                    old.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)) {
                                Calendar ref = Calendar.getInstance();
                                ref.setTimeInMillis(alarm.timeMs);
                                ref.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
                                ref.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
                                alarm.timeMs = ref.getTimeInMillis();
                            } else {
                                alarm.timeMs = timeStamp;
                            }
                            // Resets the skip count, then saves and refreshes the preview, clock
                            // and settings.
                            alarm.skipCount = 0;
                            updateTimeReviewDisplay(true, true);
                            updateClockDisplay();
                            as.updateValues(alarm);
                            alarmChanged = true;
                        }
                    } else if (! alarmChanged && origAlarm.id == -1) {
                        cancel(null);
                    }
                }
                timePickerActive = false;
                timePicker = null;
            }
        }, timePickerV, alarm.nextTimeMs);

        // Opened from onResume with no view, the picker appears at once; a tap fades it in.
        if (v == null) {
            timePickerV.setVisibility(View.VISIBLE);
        } else {
            SonrViewUtils.smoothFade(timePickerV, false, getResources().getInteger(R.integer.anim_fade_time_short));
        }
        timePickerActive = true;
    }

    @Override
    public void onClick(final View v) {
        int id = v.getId();
        switch (id) {
            case R.id.delete: {
                onDelete(v);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only successful results are forwarded, and only while the settings helper exists.
        if (resultCode == RESULT_OK && as != null) {
            as.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns true after finishing, so callers skip their own work while a delete waits in the
     * undo bar.
     */
    private boolean dismissUndo() {
        boolean bRet = false;
        if (null != undoBar && undoBar.isVisible()) {
            finish();
            bRet = true;
        }
        return bRet;
    }

    /**
     * Same commit-or-restore rule as back(); when validation fails the screen stays open. It
     * always returns false.
     */
    @Override
    public boolean gotoSleep(final int state) {
        HdMedia.stop(HdMedia.PLAY_ID_PEEK);
        if (verifyAndCommit()) {
            if (!alarmChanged && !as.changed) {
                do_cancel();
            }
            finish();
        }
        return false;
    }
}
