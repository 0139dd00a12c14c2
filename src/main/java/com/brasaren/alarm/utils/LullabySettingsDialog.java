/*
 * Edits the lullaby settings: the sound source (an app, a melody or a playlist, held as soundType
 * 0, 1 or 2), random playback, start-on-clock and fade-out minutes. Every change is written to
 * LullabyPreferences at once. loadValues first copies the starting values into the prev fields, so
 * Cancel can write them back through revertValues before dismissing. Tapping the source row opens
 * a SingleSelectionDialog whose two listeners preview melodies and store the final choice;
 * updateTonePlaylistDisplay then refreshes the label, app icon and random row. On dismiss, an
 * unusable app or playlist choice falls back to the melody.
 */
package com.brasaren.alarm.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasaren.alarm.activities.PlaylistActivity;
import com.brasaren.alarm.preferences.LullabyPreferences;
import com.brasaren.alarmdock.R;
import com.brasaren.animation.SonrDropDownAnimation;
import com.brasaren.dock.SonrAppUtils;
import com.brasaren.dock.SonrLog;
import com.brasaren.media.HdMedia;
import com.brasaren.media.IHdMedia;
import com.brasaren.utils.HdMediaAppUtils;
import com.brasaren.utils.SonrAlarmTone;
import com.brasaren.utils.SonrPlaylist;
import com.brasaren.utils.SonrPlaylistAll;
import com.brasaren.utils.SonrViewUtils;
import com.brasaren.widget.SonrSwitch;
import com.brasaren.widget.interfaces.ISonrDialog;
import com.brasaren.widget.selection.SingleSelectionDialog;

import java.util.BitSet;
import java.util.List;

public class LullabySettingsDialog extends Dialog implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, DialogInterface.OnDismissListener {

    private static final String TAG = LullabySettingsDialog.class.getSimpleName();

    private TextView fadeOutText, melodyTV;
    private ImageView appIconIV;
    private CompoundButton mRandomSwitch, mStartOnClockSwitch, mMoreSettingsSwitch;
    /**
     * soundType is 0 for an app, 1 for a melody and 2 for a playlist. currentRingtone is a tone
     * index in the same numbering as getLullabyToneIndex, not a row in the lullaby list.
     */
    private int soundType, prevSoundType, currentRingtone, prevRingtone;
    private Context context;
    private SonrAlarmTone hdAlarmTone;
    /**
     * Fade-out in minutes, from 0 (off) up to MAX_FADEOUT_INTERVAL.
     */
    private int fadeOutInterval, prevFadeOutInterval;
    /**
     * The prev fields hold values read by loadValues at creation; revertValues writes them back on
     * Cancel.
     */
    private boolean prevRandom;
    private boolean prevStartOnClock;
    private long playlistId, prevPlaylistId;
    private String playlistName, prevApp;
    private SonrPlaylistAll hdPlaylistAll;
    /**
     * Selection dialog most recently opened by playlistTone, kept so the playlist icon click can
     * dismiss it.
     */
    private SingleSelectionDialog dialog;
    private View minusFadeV, plusFadeV, randomView, okView, cancelView, toneMusicSwitch, startOnClockView, tapFadeOutView,
            melodyView, managePlaylistView, moreSettingsView;

    /**
     * Apps listed in app mode; singleSelectListener maps the chosen row position back into this
     * list.
     */
    private List<ApplicationInfo> apps;
    private static final int MAX_FADEOUT_INTERVAL = 60;
    private SonrSwitch mPlaylistTone;

   public LullabySettingsDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lullaby_settings_dialog);
        setOnDismissListener(this);
        final View container = (View) findViewById(R.id.root);
        // Must exist before loadValues, which reads its lullaby tone index.
        hdAlarmTone = new SonrAlarmTone(context);
        loadValues();
        // updateViews assigns every view field used below, so it has to run before them.
        updateViews(container);

        playlistName = new SonrPlaylist(context, prevPlaylistId).getName();
        // A null playlist name shows the please-select text instead.
        if (playlistName == null) {
            playlistName = context.getResources().getString(R.string.please_select_one);
        }
        mPlaylistTone.setSelection(prevSoundType);
        // The checked state is restored before the listener is attached, so restoring it does not
        // write the preference again.
        mRandomSwitch.setChecked(prevRandom);
        mRandomSwitch.setOnCheckedChangeListener(this);
        mStartOnClockSwitch.setChecked(prevStartOnClock);
        mStartOnClockSwitch.setOnCheckedChangeListener(this);
        updateFadeoutIntervalDisplay();
        updateTonePlaylistDisplay(false);
    }

    /**
     * Runs after both OK and Cancel. Because Cancel resets the soundType field first, this check
     * sees the reverted type.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // fall back to the melody when the chosen app or playlist is not usable
        if (soundType == 0 && !SonrAppUtils.isInstalled(context, LullabyPreferences.getApp())
                || soundType == 2 && LullabyPreferences.getPlaylist() == -1) {
            LullabyPreferences.setSoundType(1);
        }
        setOnDismissListener(null);
    }

    /**
     * Detaches every click, check and touch listener and drops the tone and playlist helpers. The
     * touch-listener step is wrapped in try so that a failure there does not stop the remaining
     * steps.
     */
    @Override
    public void onStop() {
        super.onStop();
        toneMusicSwitch.setOnClickListener(null);
        melodyView.setOnClickListener(null);
        startOnClockView.setOnClickListener(null);
        tapFadeOutView.setOnClickListener(null);
        mRandomSwitch.setOnCheckedChangeListener(null);
        mStartOnClockSwitch.setOnCheckedChangeListener(null);
        managePlaylistView.setOnClickListener(null);
        mMoreSettingsSwitch.setOnCheckedChangeListener(null);
        try {
            minusFadeV.setOnTouchListener(null);
            onTouchLowerFadeOut = null;
            plusFadeV.setOnTouchListener(null);
            onTouchRaiseFadeOut = null;
        } catch (Exception e) {

        }
        singleSelectItemListener = null;
        singleSelectListener = null;
        hdAlarmTone = null;
        hdPlaylistAll = null;
        okView.setOnClickListener(null);
        cancelView.setOnClickListener(null);
    }

    /**
     * Looks up and wires all views. Any exception is logged and the remaining lookups are skipped,
     * which leaves those fields null.
     */
    private void updateViews(View container) {
        try {
            randomView = container.findViewById(R.id.random);
            mPlaylistTone = (SonrSwitch) container.findViewById(R.id.playlistTone);
            mRandomSwitch = (CompoundButton) container.findViewById(R.id.randomSwitch);
            mStartOnClockSwitch = (CompoundButton) container.findViewById(R.id.startOnClockSwitch);
            appIconIV = (ImageView) container.findViewById(R.id.appIcon);
            fadeOutText = (TextView) container.findViewById(R.id.fadeInteval);
            melodyTV = (TextView) container.findViewById(R.id.melody);
            melodyTV.setSelected(true);
            minusFadeV = container.findViewById(R.id.incFadeOut);
            // minusFadeV (R.id.incFadeOut) gets the lowering listener, and plusFadeV
            // (R.id.decFadeOut) gets the raising one.
            minusFadeV.setOnTouchListener(onTouchLowerFadeOut);
            plusFadeV = container.findViewById(R.id.decFadeOut);
            plusFadeV.setOnTouchListener(onTouchRaiseFadeOut);
            toneMusicSwitch = container.findViewById(R.id.toneMusicSwitch);
            toneMusicSwitch.setOnClickListener(this);
            melodyView = container.findViewById(R.id.melodyView);
            melodyView.setOnClickListener(this);
            startOnClockView = container.findViewById(R.id.startOnClockMenu);
            startOnClockView.setOnClickListener(this);
            tapFadeOutView = container.findViewById(R.id.tapFadeOut);
            tapFadeOutView.setOnClickListener(this);
            managePlaylistView = container.findViewById(R.id.managePlaylist);
            managePlaylistView.setOnClickListener(this);
            okView = container.findViewById(R.id.ok);
            okView.setOnClickListener(this);
            cancelView = container.findViewById(R.id.cancel);
            cancelView.setOnClickListener(this);
            mMoreSettingsSwitch = (CompoundButton) container.findViewById(R.id.moreSettingsSwitch);
            moreSettingsView = container.findViewById(R.id.moreSettings);
            // The expanded state lives in the static AppPersistency field. It is applied before
            // the listener is attached, so restoring it does not start the drop-down animation.
            mMoreSettingsSwitch.setChecked(AppPersistency.lullabyMoreSettingsExpanded);
            mMoreSettingsSwitch.setOnCheckedChangeListener(this);
            moreSettingsView.setVisibility(AppPersistency.lullabyMoreSettingsExpanded ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            SonrLog.e(TAG, "unexpected error: " + e.getMessage());
        }
    }

    /**
     * Animates using the flag that onCheckedChanged has already updated, so the flag must be set
     * before this runs.
     */
    private void moreSettings() {
        moreSettingsView.startAnimation(new SonrDropDownAnimation(moreSettingsView,
                context.getResources().getInteger(R.integer.anim_dropdown_time),
                AppPersistency.lullabyMoreSettingsExpanded));
    }

    /**
     * Fills melodyTV with the current source: the app's label and icon, the playlist name, or the
     * melody name. In app mode, a package that is not installed or has no info shows please-select
     * with the icon hidden.
     */
    private void updateTonePlaylistDisplay(boolean animated) {
        if (soundType == 0) {
            boolean valid = false;
            String app = LullabyPreferences.getApp();
            if (SonrAppUtils.isInstalled(context, app)) {
                ApplicationInfo info = SonrAppUtils.getAppInfoByPackageName(context, app);
                if (info != null) {
                    PackageManager pm = context.getPackageManager();
                    String name = info.loadLabel(pm).toString();
                    if (name != null) {
                        melodyTV.setText(name);
                        appIconIV.setImageDrawable(info.loadIcon(pm));
                        appIconIV.setVisibility(View.VISIBLE);
                        valid = true;
                    }
                }
            }
            if (!valid) {
                appIconIV.setVisibility(View.GONE);
                melodyTV.setText(context.getString(R.string.please_select_one));
            }
        } else {
            appIconIV.setVisibility(View.GONE);
            if (soundType == 2) {
                melodyTV.setText(playlistName);
            } else if (soundType == 1) {
                melodyTV.setText(hdAlarmTone.getName(currentRingtone));
            }
        }
        // The random row is enabled and fully opaque only in playlist mode; otherwise it is
        // disabled at 0.3 alpha. When animated, switching into playlist fades from 0.3 to 1.0 and
        // switching into melody fades from 1.0 to 0.3, while app mode always jumps straight to
        // 0.3.
        if (soundType == 2) {
            SonrViewUtils.disableEnableControls(true, (ViewGroup) randomView);
            if (animated) {
                SonrViewUtils.smoothSetAlpha(randomView, 0.3f, 1.0f);
            } else {
                SonrViewUtils.setAlphaTransient(randomView, 1.0f);
            }
        } else {
            SonrViewUtils.disableEnableControls(false, (ViewGroup) randomView);
            if (animated && soundType == 1) {
                SonrViewUtils.smoothSetAlpha(randomView, 1.0f, 0.3f);
            } else {
                SonrViewUtils.setAlphaTransient(randomView, 0.3f);
            }
        }
    }

    /**
     * Steps through 0, 1, 2, 3, 4, 5, then 10, 20, up to 60, and wraps to 0. Examples: 7 jumps to
     * 10; 23 becomes (23+10)/10*10 = 30; 60 becomes 0.
     */
    private void tapFadeOut(View v) {
        if (fadeOutInterval < 5) {
            fadeOutInterval++;
        } else if (fadeOutInterval >= 5 && fadeOutInterval < 10) {
            fadeOutInterval = 10;
        } else if (fadeOutInterval < MAX_FADEOUT_INTERVAL) {
            fadeOutInterval = (fadeOutInterval + 10) / 10 * 10;
        } else if (fadeOutInterval == MAX_FADEOUT_INTERVAL) {
            fadeOutInterval = 0;
        }
        // A value already above 60 matches none of the branches above and is clamped to 60 here.
        if (fadeOutInterval > MAX_FADEOUT_INTERVAL) {
            fadeOutInterval = MAX_FADEOUT_INTERVAL;
        }
        updateFadeoutIntervalDisplay();
        LullabyPreferences.setFadeOut(fadeOutInterval);
    }

    private void updateFadeoutIntervalDisplay() {
        if (fadeOutInterval == 0) {
            fadeOutText.setText(context.getResources().getString(R.string.off_with_spacing));
        } else {
            fadeOutText.setText(fadeOutInterval + " min.");
        }
    }

    /**
     * Opens a SingleSelectionDialog listing the choices for the current soundType, with the stored
     * choice preselected.
     */
    private void playlistTone(View v) {
        try {
            // Layout, view and string ids passed to the dialog; slot 11 is the title string, which
            // is replaced below for playlists and apps.
            int[] globalIds = { R.layout.single_selection_dialog, R.layout.single_selection_item, -1, R.id.save, R.id.cancel,
                    R.id.selectnone, R.id.radioButton1, R.id.trackTitle, R.id.trackDuration, R.id.list, R.id.title,
                    R.string.select_lullaby_tone, R.id.customDivider, R.id.icon };

            int columns[] = new int[2];
            if (soundType == 2) {
                hdPlaylistAll = new SonrPlaylistAll(context);
                Cursor c = hdPlaylistAll.getCursor();

                // The dialog shows the cursor's playlist name column and preselects the row of the
                // stored playlistId.
                columns[0] = c.getColumnIndex(MediaStore.Audio.Playlists.NAME);
                columns[1] = -2;
                globalIds[11] = R.string.select_playlist;
                dialog = new SingleSelectionDialog(context, 0, c, singleSelectListener, singleSelectItemListener, globalIds,
                        columns, hdPlaylistAll.getIndexById((int) playlistId));
                // Posted to the root view so it runs after dialog.show() below has built the
                // selection dialog's views. It reveals the playlist icon and routes its click to
                // this dialog's onClick.
                findViewById(R.id.root).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            dialog.findViewById(R.id.playlistIcon).setVisibility(View.VISIBLE);
                            dialog.findViewById(R.id.playlistIcon).setOnClickListener(LullabySettingsDialog.this);
                        } catch (Exception e) {
                            // in case dialog is dismissed..
                        }
                    }
                });
            } else if (soundType == 1) {
                // The preselected row is relative to the first lullaby tone. For example,
                // currentRingtone 43 with lullaby tones starting at 40 selects row 3.
                dialog = new SingleSelectionDialog(context, 0, hdAlarmTone.getLullabyTones(), -1, singleSelectListener,
                        singleSelectItemListener, globalIds, columns, currentRingtone - hdAlarmTone.getLullabyToneIndex());
            } else {
                apps = HdMediaAppUtils.getAllWithoutScore(context);
                globalIds[11] = R.string.select_media_app;
                // A null or empty media app list falls back to SonrAppUtils.getAllMusicApps.
                if (apps == null || apps.size() < 1) {
                    apps = SonrAppUtils.getAllMusicApps(context);
                }
                int start = SonrAppUtils.getAppIndexByPackageName(apps, LullabyPreferences.getApp());
                dialog = new SingleSelectionDialog(context, 0, apps, singleSelectListener, globalIds, start);
            }
            dialog.show();

        } catch (Exception e) {
            // Failures are only logged, so the user may see no selection dialog at all.
            SonrLog.e(TAG, "unexpected error: " + e.getMessage());
        }
    }

    /**
     * Fires as rows are toggled. In melody mode, checking a row makes it currentRingtone and plays
     * it as a preview; unchecking any row stops the preview. Nothing is saved here.
     */
    private ISonrDialog.OnItemClickListener singleSelectItemListener = new ISonrDialog.OnItemClickListener() {
        @Override
        public void onClick(Context context, int id, int which, boolean isChecked) {
            if (!isChecked) {
                HdMedia.stop(HdMedia.PLAY_ID_PEEK);
            } else {
                try {
                    if (soundType == 1) {
                        currentRingtone = hdAlarmTone.getLullabyToneIndex() + which;
                        HdMedia.play(new IHdMedia.PlayControls(context, currentRingtone));
                    }
                } catch (Exception e) {
                    SonrLog.e(TAG, "unable to play track: " + e.getMessage());
                }
            }
        }
    };

    private void onPlaylistToneClick(View v) {
        // v is the toneMusicSwitch container. The inner SonrSwitch is advanced first, and its new
        // selection becomes soundType and is saved at once.
        SonrSwitch ss = (SonrSwitch) v.findViewById(R.id.playlistTone);
        ss.onClick();
        soundType = ss.getSelection();
        LullabyPreferences.setSoundType(soundType);
        updateTonePlaylistDisplay(true);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.moreSettingsSwitch:
                // Stored before moreSettings runs, because moreSettings reads it.
                AppPersistency.lullabyMoreSettingsExpanded = isChecked;
                moreSettings();
                break;
            case R.id.randomSwitch:
                // Each switch writes its preference immediately; Cancel restores them from the
                // prev fields.
                LullabyPreferences.setPlaylistPlaymode(isChecked);
                break;
            case R.id.startOnClockSwitch:
                LullabyPreferences.setStartOnClock(isChecked);
                break;
            default:
                break;
        }
    }

    /**
     * Called when the selection dialog closes. The first message element should be a BitSet of
     * checked rows. An empty list, an empty set or a failed cast all count as no choice.
     */
    private ISonrDialog.OnClickListener singleSelectListener = new ISonrDialog.OnClickListener() {
        @Override
        public void onClick(Context context, int id, int which, List<?> message) {

            BitSet checkedItems = null;
            if (!message.isEmpty()) {
                try {
                    checkedItems = (BitSet) message.get(0);
                    if (checkedItems.cardinality() == 0) {
                        checkedItems = null;
                    }
                } catch (Exception e) {
                    SonrLog.e(TAG, "unexpected error: " + e.getMessage());
                }
            }
            // The melody preview is stopped on every close, with or without a choice.
            HdMedia.stop(HdMedia.PLAY_ID_PEEK);
            if (checkedItems == null) {
                if (soundType == 1) {
                    // With no choice, the melody goes back to the value read when this dialog
                    // opened, not to a later pick.
                    currentRingtone = prevRingtone;
                }
            } else {
                // Only the lowest checked row is used.
                int position = checkedItems.nextSetBit(0);
                if (soundType == 2) {
                    playlistId = hdPlaylistAll.getId(position);
                    playlistName = hdPlaylistAll.getName(position);
                    LullabyPreferences.setPlaylist(playlistId);
                } else if (soundType == 1) {
                    // currentRingtone was already set by singleSelectItemListener when the row was
                    // checked.
                    LullabyPreferences.setMelody(currentRingtone);
                } else {
                    LullabyPreferences.setApp(apps.get(position).packageName);
                }
            }
            updateTonePlaylistDisplay(false);
        }
    };

    private void loadValues() {
        currentRingtone = prevRingtone = LullabyPreferences.getMelody();
        // A stored melody below the first lullaby tone is raised to it, so the relative row
        // computed in playlistTone is never negative.
        if (prevRingtone < hdAlarmTone.getLullabyToneIndex()) {
            currentRingtone = prevRingtone = hdAlarmTone.getLullabyToneIndex();
        }
        prevRandom = LullabyPreferences.getPlaylistPlaymode();
        prevStartOnClock = LullabyPreferences.getStartOnClock();
        soundType = prevSoundType = LullabyPreferences.getSoundType();
        prevPlaylistId = LullabyPreferences.getPlaylist();
        fadeOutInterval = prevFadeOutInterval = LullabyPreferences.getFadeOut();
        prevApp = LullabyPreferences.getApp();
    }

    /**
     * Writes every snapshot back. The soundType field is reset too, so onDismiss judges the
     * restored source.
     */
    private void revertValues() {
        LullabyPreferences.setMelody(prevRingtone);
        LullabyPreferences.setPlaylistPlaymode(prevRandom);
        LullabyPreferences.setStartOnClock(prevStartOnClock);
        LullabyPreferences.setSoundType(prevSoundType);
        soundType = prevSoundType;
        LullabyPreferences.setPlaylist(prevPlaylistId);
        LullabyPreferences.setApp(prevApp);
        LullabyPreferences.setFadeOut(prevFadeOutInterval);
    }

    private void onPlaylistManagement(View v) {
        context.startActivity(new Intent(context, PlaylistActivity.class));
    }

    private void onClickStartOnClock(View v) {
        // Toggling the switch fires onCheckedChanged, which saves the preference.
        mStartOnClockSwitch.setChecked(!mStartOnClockSwitch.isChecked());
    }

    private static final int HOLD_TIME = 1000;
    private static final int REPEAT_TIME = 75;

    /**
     * Attached to plusFadeV. A single tap, or a repeat every 75 ms after a 1 s hold, raises the
     * interval by one, up to MAX_FADEOUT_INTERVAL.
     */
    SonrViewUtils.RepeatListener onTouchRaiseFadeOut = new SonrViewUtils.RepeatListener(HOLD_TIME, REPEAT_TIME,
            new View.OnClickListener() {
                public void onClick(View view) {
                    // Further taps or repeats at the limit change nothing.
                    if (fadeOutInterval < MAX_FADEOUT_INTERVAL) {
                        fadeOutInterval++;
                        updateFadeoutIntervalDisplay();
                        LullabyPreferences.setFadeOut(fadeOutInterval);
                    }
                }
            });

    /**
     * Attached to minusFadeV. A single tap, or a repeat every 75 ms after a 1 s hold, lowers the
     * interval by one, down to 0 (off).
     */
    SonrViewUtils.RepeatListener onTouchLowerFadeOut = new SonrViewUtils.RepeatListener(HOLD_TIME, REPEAT_TIME, new View.OnClickListener() {
        public void onClick(View view) {
            // At 0 (off), further taps or repeats change nothing.
            if (fadeOutInterval > 0) {
                fadeOutInterval--;
                updateFadeoutIntervalDisplay();
                LullabyPreferences.setFadeOut(fadeOutInterval);
            }
        }
    });

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel restores the snapshot and then falls through to OK's dismiss, so onDismiss
            // runs on the reverted values.
            case R.id.cancel:
                revertValues();
            case R.id.ok:
                dismiss();
                break;
            case R.id.tapFadeOut:
                tapFadeOut(v);
                break;
            case R.id.toneMusicSwitch:
                onPlaylistToneClick(v);
                break;
            case R.id.melodyView:
                playlistTone(v);
                break;
            case R.id.managePlaylist:
                onPlaylistManagement(v);
                break;
            case R.id.startOnClockMenu:
                onClickStartOnClock(v);
                break;
            case R.id.playlistIcon:
                // The playlist icon inside the selection dialog closes that dialog and opens
                // playlist management.
                if (dialog != null) {
                    dialog.dismiss();
                    context.startActivity(new Intent(context, PlaylistActivity.class));
                }
            default:
                break;
        }
    }
}
