/*
 * Lets the user set a countdown on an analog picker in either plain timer mode or lullaby mode,
 * then runs it on a second screen. The ViewFlipper shows the idle pickers as child 0 and the
 * running clock as child 1. State that must outlive the view lives in TimerPreferences and
 * LullabyPreferences: the active flag means a countdown exists, the running flag means it is
 * counting rather than paused, and the stored end time or left time lets resumeDisplay rebuild the
 * screen. In timer mode the end is backed by an AlarmManager broadcast to TimerReceiver; in
 * lullaby mode HdMedia playback is started for the remaining time and stopped at the end. Button
 * clicks, the dock play/pause signal and screen timeout callbacks all go through the same start,
 * pause, play and stop methods.
 */
package com.brasaren.alarm.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brasaren.alarm.AlarmApplication;
import com.brasaren.alarm.HdFragment;
import com.brasaren.alarm.HdFragmentActivity;
import com.brasaren.alarm.activities.SettingsActivity;
import com.brasaren.alarm.activities.SmartSilenceLogActivity;
import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarm.preferences.LullabyPreferences;
import com.brasaren.alarm.preferences.TimerPreferences;
import com.brasaren.alarm.receivers.TimerReceiver;
import com.brasaren.alarm.services.AlarmDockService;
import com.brasaren.alarm.utils.AppPersistency;
import com.brasaren.alarm.utils.HdAlarm;
import com.brasaren.alarm.utils.HdNotification;
import com.brasaren.alarm.utils.LullabySettingsDialog;
import com.brasaren.alarm.utils.NapTimerSettingsDialog;
import com.brasaren.alarmdock.R;
import com.brasaren.animation.SonrFlipAnimation;
import com.brasaren.dock.SonrAppUtils;
import com.brasaren.dock.SonrDock;
import com.brasaren.dock.SonrDockSignal;
import com.brasaren.dock.SonrLog;
import com.brasaren.media.HdMedia;
import com.brasaren.media.IHdMedia;
import com.brasaren.utils.CountDownTimer;
import com.brasaren.utils.SonrHelpers;
import com.brasaren.utils.SonrViewUtils;
import com.brasaren.widget.HdAnalogPicker;
import com.brasaren.widget.HdBackgroundAnim;
import com.brasaren.widget.HdClock;

import java.util.Date;

/**
 * One instance handles every click, long click and picker callback for its views. onClick and
 * onLongClick dispatch on the view id.
 */
public class NapTimerFragment extends HdFragment implements View.OnClickListener, View.OnLongClickListener,
        HdAnalogPicker.PickerListener {
    private final static String TAG = NapTimerFragment.class.getSimpleName();
    /**
     * Timing values handed to the RepeatListener for the minus and plus one-minute buttons, so
     * holding those buttons can repeat the action.
     */
    private final static int HOLD_TIME = 1000;
    private final static int REPEAT_TIME = 75;
    /**
     * Static, so the value is shared by every instance. It holds the last value passed to
     * onSelected, and onResume copies it back into bVisible.
     */
    private static boolean bSelected;
    /**
     * Public and static. onPause sets it to false, onSelected sets it to the selection state, and
     * onResume restores it from bSelected.
     */
    public static boolean bVisible;

    private ViewFlipper viewFlipper;
    private HdClock hdClockRunning;
    private HdAnalogPicker hdPickerRunning;
    private View rm1View;
    private View rp1View;
    private View fwdView;
    private View rwdView;
    private View pauseV;
    private View playV;
    private View stopV;
    private TextView ssView;
    private ImageView settingsView;
    private View brightnessView;
    private ImageView runtimeOptionsView;
    private View bottomBarView;
    private View btnView;
    private HdAnalogPicker timerPicker;
    private HdAnalogPicker lullabyPicker;
    /**
     * The current mode. It is loaded from TimerPreferences in onCreateView and toggled by onMode.
     * It decides which picker, which start button and which preferences every other method uses.
     */
    private boolean isLullaby;
    /**
     * Non-null only while the lullaby start button is pulsing its "just finished" text.
     * onStartTimer treats a non-null value as meaning the tap only acknowledges that state, so
     * nothing starts.
     */
    private AlphaAnimation startButtonAnim;
    /**
     * Created in onCreateView before initRunTime attaches it to rm1 and rp1. deinitRunTime clears
     * it.
     */
    SonrViewUtils.RepeatListener onTouchListener;
    private View rootView;
    /**
     * Wall-clock time in milliseconds at which the countdown reaches zero. While the countdown
     * runs, timeLeft() recomputes timeLeftMs from it.
     */
    private long endTimeMs;
    /**
     * The single ticking countdown. It is cancelled before any replacement and is set to null when
     * stopped, paused or destroyed.
     */
    private CountDownTimer timer;
    /**
     * Remaining milliseconds. While paused this value is authoritative and is what onPause(View)
     * stores. While running, each tick refreshes it from endTimeMs.
     */
    private long timeLeftMs;
    private View timerIdleV;
    private View lullabyIdleV;
    /**
     * Built with the hidden idle view first and the shown one second. onMode reverses it on each
     * switch so it always flips away from the current mode.
     */
    private SonrFlipAnimation flipAnimation;
    private TextView timerClockTV;
    private TextView lullabyClockTV;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public NapTimerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_nap_timer, container, false);
        isLullaby = TimerPreferences.getLullabyMode();
        SonrLog.d(TAG, this + "enter - lullaby? " + isLullaby);

        timerIdleV = rootView.findViewById(R.id.timerIdle);
        lullabyIdleV = rootView.findViewById(R.id.lullabyIdle);

        timerClockTV = (TextView) timerIdleV.findViewById(R.id.clockTxt);
        lullabyClockTV = (TextView) lullabyIdleV.findViewById(R.id.clockTxt);

        // Only the idle view of the stored mode starts visible. The flip animation's arguments are
        // ordered to match which view is shown.
        if (isLullaby == false) {
            flipAnimation = new SonrFlipAnimation(lullabyIdleV, timerIdleV, 500);
            lullabyIdleV.setVisibility(View.GONE);
            timerIdleV.setVisibility(View.VISIBLE);
        } else {
            flipAnimation = new SonrFlipAnimation(timerIdleV, lullabyIdleV, 500);
            lullabyIdleV.setVisibility(View.VISIBLE);
            timerIdleV.setVisibility(View.GONE);
        }
        // After a flip, the activity's icon3 is set from isLullaby. onMode has already toggled
        // isLullaby by then, so the icon shows the new mode.
        flipAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ImageView icon = (ImageView) getActivity().findViewById(R.id.icon3);
                icon.setImageResource(isLullaby ? R.drawable.icon_lullaby : R.drawable.icon_timer);
            }
        });
        // Sets the same icon immediately for the starting mode, because no flip has run yet.
        ImageView icon = (ImageView) getActivity().findViewById(R.id.icon3);
        icon.setImageResource(isLullaby ? R.drawable.icon_lullaby : R.drawable.icon_timer);

        // Routes held or tapped rm1 and rp1 to the one-minute adjusters. onClick has no case for
        // these ids, so minus and plus reach onRM1 and onRP1 only through this listener.
        onTouchListener = new SonrViewUtils.RepeatListener(HOLD_TIME, REPEAT_TIME, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.rm1:
                        onRM1(view);
                        break;
                    case R.id.rp1:
                        onRP1(view);
                        break;
                    default:
                        break;
                }
            }
        });
        bottomBarView = rootView.findViewById(R.id.bottomBar);
        // Order matters here. initIdleView ends in showTimePicker and setTimeDisplay, which need
        // the idle views and both clock TextViews assigned above. initRunTime needs
        // onTouchListener already created.
        initIdleView(timerIdleV);
        initIdleView(lullabyIdleV);
        initRunTime(rootView);
        viewFlipper = (ViewFlipper) rootView.findViewById(R.id.viewFlipper);
        // Keeps the first displayed child from playing an in-animation when the layout first
        // appears.
        viewFlipper.setAnimateFirstView(false);
        hdClockRunning = (HdClock) rootView.findViewById(R.id.runningClock);
        hdClockRunning.setOnClickListener(this);
        hdPickerRunning = (HdAnalogPicker) rootView.findViewById(R.id.runningPicker);
        hdPickerRunning.setOnClickListener(this);
        ssView = (TextView) rootView.findViewById(R.id.smart_silence);
        ssView.setOnLongClickListener(this);

        settingsView = (ImageView) rootView.findViewById(R.id.settings);
        // Dims the settings icon to 60 percent opacity.
        SonrViewUtils.setAlpha(settingsView, 0.6f);
        settingsView.setOnClickListener(this);
        brightnessView = rootView.findViewById(R.id.brightness);
        brightnessView.setOnClickListener(this);
        runtimeOptionsView = (ImageView) rootView.findViewById(R.id.runtimeOptions);
        runtimeOptionsView.setOnClickListener(this);

        pauseV = rootView.findViewById(R.id.pause);
        pauseV.setOnClickListener(this);
        playV = rootView.findViewById(R.id.play);
        playV.setOnClickListener(this);
        stopV = rootView.findViewById(R.id.stop);
        stopV.setOnClickListener(this);
        rm1View = rootView.findViewById(R.id.rm1);
        rm1View.setOnClickListener(this);
        rp1View = rootView.findViewById(R.id.rp1);
        rp1View.setOnClickListener(this);
        fwdView = rootView.findViewById(R.id.next);
        fwdView.setOnClickListener(this);
        rwdView = rootView.findViewById(R.id.prev);
        rwdView.setOnClickListener(this);
        btnView = rootView.findViewById(R.id.btns);
        return rootView;
    }

    /**
     * Wires one idle panel (mode, start, reset and options buttons, plus its picker) to this
     * fragment. It stores the picker in lullabyPicker or timerPicker by comparing v with
     * lullabyIdleV.
     */
    private void initIdleView(View v) {
        ImageView modeView;
        modeView = (ImageView) v.findViewById(R.id.mode);
        // The mode button shows the dimmed icon of the mode it switches to. The lullaby panel
        // shows the timer icon, and the timer panel shows the lullaby icon.
        modeView.setImageResource((v == lullabyIdleV) ? R.drawable.icon_timer_dim : R.drawable.icon_lullaby_dim);
        modeView.setOnClickListener(this);
        TextView startButton = (TextView) v.findViewById(R.id.start_button);
        startButton.setOnClickListener(this);
        v.findViewById(R.id.reset).setOnClickListener(this);
        HdAnalogPicker picker = (HdAnalogPicker) v.findViewById(R.id.pickerView);
        picker.setTimeListener(this);
        // The picker field has to be assigned before initTimePicker, which reads lullabyPicker or
        // timerPicker.
        if (v == lullabyIdleV) {
            picker.setMode(HdAnalogPicker.MODE_LULLABY);
            lullabyPicker = picker;
            SonrLog.d(TAG, "lullaby picker: " + picker);
        } else {
            picker.setMode(HdAnalogPicker.MODE_TIMER);
            timerPicker = picker;
            SonrLog.d(TAG, "timer picker: " + picker);
        }
        initTimePicker(v);
        v.findViewById(R.id.options).setOnClickListener(this);
    }

    /**
     * Undoes initIdleView for one panel and nulls its picker field. Any view that is not
     * timerIdleV is treated as the lullaby panel.
     */
    private void deinitIdleView(View v) {
        v.findViewById(R.id.mode).setOnClickListener(null);
        v.findViewById(R.id.start_button).setOnClickListener(null);
        v.findViewById(R.id.reset).setOnClickListener(null);
        if (v == timerIdleV) {
            timerPicker.setTimeListener(null);
            timerPicker = null;
        } else {
            lullabyPicker.setTimeListener(null);
            lullabyPicker = null;
        }
        deinitTimePicker(v);
        v.findViewById(R.id.options).setOnClickListener(null);
    }

    /**
     * Detaches listeners before dropping references. Both deinitIdleView calls must run while
     * timerIdleV and lullabyIdleV are still set, because they compare against them. deinitRunTime
     * needs rootView.
     */
    @Override
    public void onDestroyView() {
        deinitIdleView(timerIdleV);
        deinitIdleView(lullabyIdleV);
        deinitRunTime(rootView);
        hdClockRunning.setOnClickListener(null);
        settingsView.setOnClickListener(null);
        runtimeOptionsView.setOnClickListener(null);
        brightnessView.setOnClickListener(null);
        pauseV.setOnClickListener(null);
        playV.setOnClickListener(null);
        stopV.setOnClickListener(null);
        rm1View.setOnClickListener(null);
        rp1View.setOnClickListener(null);
        fwdView.setOnClickListener(null);
        rwdView.setOnClickListener(null);
        // Cancelling here stops further ticks from writing to hdClockRunning and hdPickerRunning
        // after they are nulled below.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        viewFlipper.setInAnimation(null);
        viewFlipper.setOutAnimation(null);

        hdClockRunning = null;
        hdPickerRunning = null;
        if (ssView != null) {
            ssView.setOnLongClickListener(null);
        }
        ssView = null;
        settingsView = null;
        brightnessView = null;
        runtimeOptionsView = null;
        pauseV = null;
        playV = null;
        stopV = null;
        bottomBarView = null;

        rm1View = null;
        rp1View = null;
        fwdView = null;
        rwdView = null;
        btnView = null;
        viewFlipper = null;
        startButtonAnim = null;
        rootView = null;
        timerIdleV = null;
        lullabyIdleV = null;
        // The listener is removed before the reference is dropped. The listener itself refers to
        // getActivity().
        flipAnimation.setAnimationListener(null);
        flipAnimation = null;

        super.onDestroyView();
    }

    /**
     * Saves the picker time and stops the in-memory countdown. The preference flags and any
     * scheduled timer alarm are left as they are, so resumeDisplay can rebuild the screen from the
     * stored end time or left time.
     */
    @Override
    public void onPause() {
        super.onPause();
        bVisible = false;
        saveTime();
        // An exception while cancelling or resetting the blink is only logged, so the peek
        // playback below is still stopped.
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            animationStop();
        } catch (Exception e) {
            SonrLog.e(TAG, "unexpected error: " + e.getMessage());
        }
        HdMedia.stop(HdMedia.PLAY_ID_PEEK);
    }

    /**
     * Stores the selection state. When the fragment becomes selected and the configured clock font
     * differs from the last one applied, it reapplies the running clock setup. The null check
     * skips this when the views do not exist yet or have been destroyed.
     */
    @Override
    public void onSelected(boolean selected) {
        SonrLog.d(TAG, "view selected: " + selected);
        bSelected = selected;
        bVisible = selected;
        if (selected) {
            if (hdClockRunning != null && AppPersistency.timerLastClockFont != DefaultSettingsPreferences.getClockFont()) {
                AppPersistency.timerLastClockFont = DefaultSettingsPreferences.getClockFont();
                SonrLog.d(TAG, "resuming: clock changed: " + AppPersistency.timerLastClockFont);
                initRunningClock();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SonrLog.d(TAG, "resume");
        // Visibility follows the last selection state, because onPause cleared bVisible.
        bVisible = bSelected;
        resumeDisplay();
    }

    /**
     * Rebuilds the screen from preferences. The flipper animations are cleared first so the jump
     * to the right child does not slide.
     */
    private void resumeDisplay() {
        SonrLog.d(TAG, "resume display");
        viewFlipper.setInAnimation(null);
        viewFlipper.setOutAnimation(null);
        // Active and running means the countdown continued in the background. Example: stored end
        // 30000 ms from now gives timeLeftMs 30000, and checkToStartTimer restarts ticking. If the
        // end has already passed, the negative value is clamped to zero and checkToStartTimer
        // returns to the picker.
        if (TimerPreferences.getActive()) {
            // timer was running in background
            // update time display with left time
            setupRunningDisplay();
            viewFlipper.setDisplayedChild(1);
            if (isLullaby) {
                if (TimerPreferences.getRunning()) {
                    timeLeftMs = LullabyPreferences.getEndTime() - System.currentTimeMillis();
                    TimerPreferences.setRunning(checkToStartTimer());
                } else {
                    timeLeftMs = LullabyPreferences.getLeftTime();
                    endTimeMs = System.currentTimeMillis() + timeLeftMs;
                }
                // A paused countdown shows the blinking clock and the play button.
                if (!TimerPreferences.getRunning()) {
                    animationStart();
                }
            } else {
                if (TimerPreferences.getRunning()) {
                    timeLeftMs = TimerPreferences.getEndTime() - System.currentTimeMillis();
                    TimerPreferences.setRunning(checkToStartTimer());
                } else {
                    timeLeftMs = TimerPreferences.getLeftTime();
                    endTimeMs = System.currentTimeMillis() + timeLeftMs;
                }
                if (!TimerPreferences.getRunning()) {
                    animationStart();
                }
            }
            updateTimeDisplay();
        } else {
            // stopped in background
            // initialize time picker with configured time
            viewFlipper.setDisplayedChild(0);
            showTimePicker(isLullaby);
        }
    }

    /**
     * Guards animationStart, so a second pause does not restart the blink or swap the buttons
     * again.
     */
    private boolean animated;

    /**
     * Paused look: the running clock fades between full and zero opacity, 1 s each way with
     * REVERSE. A repeat count of 1500 gives 1501 one-second runs, about 25 minutes, after which
     * the blink stops. The play button replaces pause.
     */
    private void animationStart() {
        if (!animated) {
            animated = true;
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(1000);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(1500);
            hdClockRunning.startAnimation(anim);
            pauseV.setVisibility(View.GONE);
            playV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ends the blink and shows pause instead of play. Any exception is swallowed, so callers such
     * as onPause continue.
     */
    private void animationStop() {
        try {
            animated = false;
            hdClockRunning.clearAnimation();
            pauseV.setVisibility(View.VISIBLE);
            playV.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

    /**
     * Recomputes timeLeftMs from endTimeMs and the wall clock, clamping anything past the end to
     * 0. The field is updated as a side effect. Example: end 120500 ms ahead gives 120500, which
     * durationToTime splits into display fields.
     */
    private SonrHelpers.Time timeLeft() {
        long currentTime = System.currentTimeMillis();
        timeLeftMs = endTimeMs - currentTime;
        if (timeLeftMs <= 0) {
            timeLeftMs = 0;
        }
        return SonrHelpers.durationToTime(timeLeftMs);
    }

    /**
     * Draws the current timeLeftMs without consulting the clock. Used while paused and right after
     * a one-minute adjustment.
     */
    private void updateTimeDisplay() {
        SonrHelpers.Time time = SonrHelpers.durationToTime(timeLeftMs);
        hdClockRunning.setHour(time.hour);
        hdClockRunning.setMinute(time.minute);
        hdClockRunning.setSecond(time.second);
        hdPickerRunning.setTime(timeLeftMs);
    }

    /**
     * Starts lullaby playback for the remaining time. If the stored play id is still playing, or
     * can be unpaused, that playback is resumed instead and nothing new starts.
     */
    private void startLullaby() {
        int playId = LullabyPreferences.getPlayId();
        if ((playId != 0) && (HdMedia.isPlaying(playId) || HdMedia.unpause(playId))) {
            return;
        }
        // Plays one second beyond the remaining time. The fade-out preference is in minutes: 5
        // becomes 300000 ms.
        long duration = timeLeftMs + 1000;
        long fadeout = LullabyPreferences.getFadeOut() * 60 * 1000;
        int soundType = LullabyPreferences.getSoundType();
        // Sound type 2 plays a playlist and 1 plays a melody. Any other value launches the
        // configured external app.
        if (soundType == 2) {
            playId = HdMedia.play(new IHdMedia.PlayControls(getActivity(),
                    LullabyPreferences.getPlaylist(), LullabyPreferences.getPlaylistPlaymode(), false, fadeout, duration));
        } else {
            if (soundType == 1) {
                playId = HdMedia.play(new IHdMedia.PlayControls(getActivity(),
                        LullabyPreferences.getMelody(), false, fadeout, duration));
            } else {
                String app = LullabyPreferences.getApp();
                playId = HdMedia.play(new IHdMedia.PlayControls(getActivity(), app, false, fadeout, -1, duration));
            }
        }
        // A play id of 0 or less is treated as failure: playback is stopped, and the dock service
        // is started if no dock is connected. The id is still stored below.
        if (playId <= 0) {
            stopLullaby();
            if (SonrDock.isConnected() == false) {
                getActivity().startService(new Intent(getActivity(), AlarmDockService.class));
            }
        }
        LullabyPreferences.setPlayId(playId);
        // Type 0 (external app) sets the marker to 1. The finish paths turn 1 into 2, and
        // showTimePicker then shows the "just finished" text.
        if (LullabyPreferences.getSoundType() == 0) {
            LullabyPreferences.setExternalAppJustFinished(1);
        }
    }

    /**
     * Stops whatever playback the stored play id refers to. Errors are logged, not rethrown.
     */
    private void stopLullaby() {
        try {
            HdMedia.stop(LullabyPreferences.getPlayId());
        } catch (Exception e) {
            SonrLog.e(TAG, "unexpected error: " + e.getMessage());
        }
    }

    /**
     * Anchors endTimeMs at now plus timeLeftMs and starts the countdown, or finishes at once when
     * less than one second remains. Either way it returns true.
     */
    private boolean checkToStartTimer() {
        endTimeMs = System.currentTimeMillis() + timeLeftMs;
        SonrHelpers.Time time = timeLeft();
        SonrLog.d(TAG, "starting timer with time left: " + time.ms);
        if (time.ms < 0) {
            time.ms = 0;
        }
        // Under one second counts as done: flags are cleared, the lullaby is stopped, and the
        // picker slides back in. The end time is still recorded, or the alarm is scheduled, using
        // the just-computed endTimeMs.
        if (time.ms < 1000) {
            if (timer != null) {
                timer.cancel();
            }
            TimerPreferences.setActive(false);
            if (isLullaby) {
                if (LullabyPreferences.getExternalAppJustFinished() == 1) {
                    if (LullabyPreferences.getSoundType() == 0) {
                        LullabyPreferences.setExternalAppJustFinished(2);
                    }
                }
                stopLullaby();
            }
            TimerPreferences.setRunning(false);
            viewFlipper.setInAnimation(getActivity(), R.anim.slide_in_right);
            viewFlipper.setOutAnimation(getActivity(), R.anim.slide_out_left);
            viewFlipper.setDisplayedChild(0);
            showTimePicker(isLullaby);
            if (isLullaby) {
                LullabyPreferences.setEndTime(endTimeMs);
            } else {
                setTimerAlarm();
            }
        } else {
            // The backing end action is set up before ticking starts: the lullaby end time plus
            // playback, or the AlarmManager broadcast.
            if (isLullaby) {
                LullabyPreferences.setEndTime(endTimeMs);
                startLullaby();
            } else {
                setTimerAlarm();
            }
            if (timer != null) {
                timer.cancel();
            }
            // Runs 500 ms past the remaining time. It ticks every 50 ms when the background
            // animation is on and every 500 ms otherwise. Example: 90000 ms left gives a 90500 ms
            // countdown.
            timer = new CountDownTimer(time.ms + 500, DefaultSettingsPreferences.getBackgroundAnim() ? 50 : 500) {
                @Override
                public void onTick(long msUntilFinished) {
                    // Each tick reads the wall clock through timeLeft() instead of
                    // msUntilFinished, so the display follows endTimeMs even after delays.
                    SonrHelpers.Time time = timeLeft();
                    // While between 3 and 5 seconds remain, each tick reports user interaction to
                    // the activity. With 500 ms ticks this happens about four times.
                    if ((time.ms < 5000) && (time.ms > 3000)) {
                        getActivity().onUserInteraction();
                    }
                    // Below one second the tick ends the countdown itself by calling onFinish.
                    if (time.ms < 1000) {
                        timer.onFinish();
                    } else {
                        hdClockRunning.setHour(time.hour);
                        hdClockRunning.setMinute(time.minute);
                        hdClockRunning.setSecond(time.second);
                        if (DefaultSettingsPreferences.getBackgroundAnim()) {
                            hdPickerRunning.startAnimation();
                        } else {
                            hdPickerRunning.stopAnimation();
                        }
                        hdPickerRunning.setTime(time.ms);
                    }
                }

                @Override
                public void onFinish() {
                    TimerPreferences.setActive(false);
                    if (isLullaby) {
                        // The external-app marker moves from 1 to 2 only for sound type 0, so the
                        // lullaby start button will offer the "just finished" acknowledgement.
                        if (LullabyPreferences.getExternalAppJustFinished() == 1) {
                            if (LullabyPreferences.getSoundType() == 0) {
                                LullabyPreferences.setExternalAppJustFinished(2);
                            }
                        }
                        stopLullaby();
                    }
                    TimerPreferences.setRunning(false);
                    viewFlipper.setInAnimation(getActivity(), R.anim.slide_in_right);
                    viewFlipper.setOutAnimation(getActivity(), R.anim.slide_out_left);
                    HdBackgroundAnim bgdAnim = (HdBackgroundAnim) getActivity().findViewById(R.id.background);
                    bgdAnim.stopAnimation();
                    hdPickerRunning.stopAnimation();
                    // setInAnimation above has just created the in-animation, so getInAnimation()
                    // returns the one this slide will use.
                    viewFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            HdBackgroundAnim bgdAnim = (HdBackgroundAnim) getActivity().findViewById(R.id.background);
                            bgdAnim.startAnimation();
                            hdPickerRunning.startAnimation();
                        }
                    });
                    viewFlipper.setDisplayedChild(0);
                    showTimePicker(isLullaby);
                    // Cancelling also stops further ticks when onTick invoked this method before
                    // the countdown ran out.
                    timer.cancel();
                    timer = null;
                }
            }.start();
        }
        return true;
    }

    /**
     * Schedules a one-shot RTC_WAKEUP broadcast to TimerReceiver at endTimeMs, stores that end
     * time and posts a notification. It uses request code 0 and the same intent as
     * cancelTimerAlarm, so the two PendingIntents match.
     */
    private void setTimerAlarm() {
        SonrLog.d(TAG, "setting timer alarm");
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(AlarmApplication.ctx, TimerReceiver.class);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(AlarmApplication.ctx, 0, alarmIntent,
                PendingIntent.FLAG_ONE_SHOT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, endTimeMs, alarmPendingIntent);
        TimerPreferences.setEndTime(endTimeMs);
        HdNotification.notify("Timer set to: " + new Date(endTimeMs));
    }

    /**
     * Builds a PendingIntent equal to the one in setTimerAlarm so AlarmManager cancels the
     * scheduled broadcast. Afterwards HdAlarm.scanAlarm() runs.
     */
    private void cancelTimerAlarm() {
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(AlarmApplication.ctx, TimerReceiver.class);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(AlarmApplication.ctx, 0, alarmIntent,
                PendingIntent.FLAG_ONE_SHOT);
        SonrLog.d(TAG, "cancel timer alarm");
        alarmManager.cancel(alarmPendingIntent);
        HdAlarm.scanAlarm();
    }

    /**
     * Disables the start button while the picker holds less than one whole second. Example: 999 ms
     * gives 999 / 1000 = 0, so the button is disabled.
     */
    private void validateTime(boolean lullaby) {
        HdAnalogPicker picker = lullaby ? lullabyPicker : timerPicker;
        TextView startButton = lullaby ? (TextView) lullabyIdleV.findViewById(R.id.start_button) : (TextView) timerIdleV
                .findViewById(R.id.start_button);
        if ((picker.getTime() / 1000) == 0) {
            startButton.setEnabled(false);
        } else {
            startButton.setEnabled(true);
        }
    }

    /**
     * Sets up the running screen's controls for the mode. Timer mode shows the minus and plus
     * minute buttons. Lullaby mode hides them and shows next and previous unless the sound type is
     * 1.
     */
    private void setupRunningDisplay() {
        initRunningClock();
        runtimeOptionsView.setVisibility(View.GONE);
        if (isLullaby) {
            rm1View.setVisibility(View.GONE);
            rp1View.setVisibility(View.GONE);
            int soundType = LullabyPreferences.getSoundType();
            if (soundType != 1) {
                fwdView.setVisibility(View.VISIBLE);
                rwdView.setVisibility(View.VISIBLE);
            } else {
                fwdView.setVisibility(View.GONE);
                rwdView.setVisibility(View.GONE);
            }
            // For an external-app lullaby, the runtime options button shows that app's icon. It
            // stays hidden if the app is not installed or its info cannot be loaded.
            if (soundType == 0) {
                String app = LullabyPreferences.getApp();
                if (SonrAppUtils.isInstalled(getActivity(), app)) {
                    ApplicationInfo info = SonrAppUtils.getAppInfoByPackageName(getActivity(), app);
                    if (info != null) {
                        PackageManager pm = getActivity().getPackageManager();
                        runtimeOptionsView.setImageDrawable(info.loadIcon(pm));
                        runtimeOptionsView.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            rm1View.setVisibility(View.VISIBLE);
            rp1View.setVisibility(View.VISIBLE);
            fwdView.setVisibility(View.GONE);
            rwdView.setVisibility(View.GONE);
        }
    }

    /**
     * The running clock shows hours, minutes and seconds without an AM/PM marker. The running
     * picker is shown only when the background animation setting is on.
     */
    private void initRunningClock() {
        hdClockRunning.setDisplayMode(HdClock.TIME);
        hdClockRunning.setFont(DefaultSettingsPreferences.getClockFont());
        hdClockRunning.setHasSecond(true);
        hdClockRunning.setHasAm(false);
        hdPickerRunning.setMode(HdAnalogPicker.MODE_RUNNING);
        hdPickerRunning.setVisibility(DefaultSettingsPreferences.getBackgroundAnim() ? View.VISIBLE : View.GONE);
    }

    /**
     * Starts a countdown from the picker, or in one lullaby case only acknowledges the previous
     * run. saveTime runs first because the duration is read back from preferences below.
     */
    private void onStartTimer(View v) {
        saveTime();
        if (TimerPreferences.getRunning()) {
            // A timer that is somehow still running is stopped and its alarm cancelled first.
            SonrLog.w(TAG, "timer still running?");
            HdMedia.stop(LullabyPreferences.getPlayId());
            cancelTimerAlarm();
        }
        SonrLog.d(TAG, "start timer: " + isLullaby + "@anim: " + startButtonAnim);
        TextView startButton;
        if (isLullaby) {
            startButton = (TextView) lullabyIdleV.findViewById(R.id.start_button);
        } else {
            startButton = (TextView) timerIdleV.findViewById(R.id.start_button);
        }
        // While the "just finished" pulse is showing, a tap ends the pulse, restores the text and
        // volume, and clears the marker. No new lullaby starts.
        if (isLullaby && (startButtonAnim != null)) {
            startButton.clearAnimation();
            startButtonAnim = null;
            startButton.setText(R.string.start_lullaby);
            HdMedia.restore_volume();
            LullabyPreferences.setExternalAppJustFinished(0);
        } else {
            TimerPreferences.setActive(true);
            if (isLullaby) {
                // Clearing the play id makes startLullaby start fresh playback instead of resuming
                // an old one.
                LullabyPreferences.setPlayId(0);
                // raise a nearly muted music volume before the lullaby starts
                AudioManager audioManager = (AudioManager) getActivity().getSystemService(Service.AUDIO_SERVICE);
                if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < 2) {
                    // Integer math: a maximum of 15 gives 15 * 2 / 3 = 10.
                    int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max * 2 / 3, 0);
                }
                timeLeftMs = LullabyPreferences.getTime();
            } else {
                timeLeftMs = TimerPreferences.getTime();
            }
            // With start-on-clock, playback starts and the activity goes home without sliding to
            // the running screen.
            if (isLullaby && LullabyPreferences.getStartOnClock()) {
                onPlay(null);
                ((HdFragmentActivity) getActivity()).goHome();
            } else {
                // Timer mode and non-app lullabies start now. An external-app lullaby starts only
                // when the slide-in animation ends (see onAnimationEnd below).
                if (!isLullaby || (LullabyPreferences.getSoundType() != 0)) { // start on button
                    onPlay(null);
                }
                setupRunningDisplay();
                updateTimeDisplay();
                SonrLog.d(TAG, "show with animation");
                HdBackgroundAnim bgdAnim = (HdBackgroundAnim) getActivity().findViewById(R.id.background);
                bgdAnim.stopAnimation();
                hdPickerRunning.stopAnimation();
                viewFlipper.setInAnimation(getActivity(), R.anim.slide_in_left);
                viewFlipper.setOutAnimation(getActivity(), R.anim.slide_out_right);
                viewFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        HdBackgroundAnim bgdAnim = (HdBackgroundAnim) getActivity().findViewById(R.id.background);
                        bgdAnim.startAnimation();
                        hdPickerRunning.startAnimation();
                        SonrLog.d(TAG, "restart all animations");
                        if (isLullaby && (LullabyPreferences.getSoundType() == 0)) {
                            onPlay(null);
                        }
                    }
                });
                viewFlipper.showNext();
            }
        }
    }

    /**
     * Stops the countdown and returns to the picker. A lullaby has its playback stopped, its
     * volume restored and its marker cleared. The timer has its alarm cancelled. The active flag
     * is cleared last, after the slide back starts.
     */
    private void onStop(View v) {
        SonrLog.d(TAG, "enter");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (isLullaby) {
            stopLullaby();
            HdMedia.restore_volume();
            LullabyPreferences.setExternalAppJustFinished(0);
        } else {
            cancelTimerAlarm();
        }
        TimerPreferences.setRunning(false);
        showTimePicker(isLullaby);
        SonrLog.d(TAG, "show with animation");
        viewFlipper.setInAnimation(getActivity(), R.anim.slide_in_right);
        viewFlipper.setOutAnimation(getActivity(), R.anim.slide_out_left);
        HdBackgroundAnim bgdAnim = (HdBackgroundAnim) getActivity().findViewById(R.id.background);
        bgdAnim.stopAnimation();
        hdPickerRunning.stopAnimation();
        viewFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                HdBackgroundAnim bgdAnim = (HdBackgroundAnim) getActivity().findViewById(R.id.background);
                bgdAnim.startAnimation();
                hdPickerRunning.startAnimation();
            }
        });
        viewFlipper.showPrevious();
        TimerPreferences.setActive(false);
    }

    /**
     * Button pause, separate from the lifecycle onPause(). It freezes the countdown, starts the
     * blink and stores timeLeftMs, which comes from the last tick and so may be up to one tick
     * interval old. Active stays true, so the running screen is kept.
     */
    private void onPause(View v) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        animationStart();
        if (isLullaby) {
            HdMedia.pause(LullabyPreferences.getPlayId());
            LullabyPreferences.setLeftTime(timeLeftMs);
        } else {
            cancelTimerAlarm();
            TimerPreferences.setLeftTime(timeLeftMs);
        }
        TimerPreferences.setRunning(false);
    }

    /**
     * Marks the countdown as running before checkToStartTimer rebuilds endTimeMs from the current
     * timeLeftMs.
     */
    private void onPlay(View v) {
        TimerPreferences.setRunning(true);
        animationStop();
        checkToStartTimer();
    }

    private void onNext(View v) {
        HdMedia.next_track();
    }

    private void onPrevious(View v) {
        HdMedia.prev_track();
    }

    /**
     * Loads the stored duration for the mode into its picker and sets the start button text. Then
     * it refreshes the time label and the enabled state.
     */
    private void showTimePicker(boolean lullaby) {
        SonrLog.d(TAG, "lullaby? " + lullaby);
        HdAnalogPicker picker = lullaby ? lullabyPicker : timerPicker;
        TextView startButton = lullaby ? (TextView) lullabyIdleV.findViewById(R.id.start_button)
                : (TextView) timerIdleV.findViewById(R.id.start_button);
        SonrHelpers.Time time;
        if (lullaby) {
            // Marker value 2 shows the "just finished" text, pulsing between 1.0 and 0.1 opacity
            // every 2 s with no end. The animation object is created once and reused until
            // onStartTimer clears it.
            if (LullabyPreferences.getExternalAppJustFinished() == 2) {
                startButton.setText(getString(R.string.lullaby_just_finished));
                if (startButtonAnim == null) {
                    startButtonAnim = new AlphaAnimation(1.0f, 0.1f);
                    startButtonAnim.setDuration(2000);
                    startButtonAnim.setRepeatMode(Animation.REVERSE);
                    startButtonAnim.setRepeatCount(Animation.INFINITE);
                }
                startButton.startAnimation(startButtonAnim);
            } else {
                startButton.setText(R.string.start_lullaby);
            }
            time = SonrHelpers.durationToTime(LullabyPreferences.getTime());
        } else {
            // Timer mode always clears any animation on its own start button.
            startButton.setText(R.string.start_timer);
            startButton.clearAnimation();
            time = SonrHelpers.durationToTime(TimerPreferences.getTime());
        }
        picker.setTime(time.ms);
        setTimeDisplay(lullaby);
        validateTime(lullaby);
    }

    /**
     * Returns the current picker to its reset value and refreshes the label and button.
     * Preferences change only when saveTime next runs.
     */
    private void onReset(View v) {
        HdAnalogPicker picker = isLullaby ? lullabyPicker : timerPicker;
        SonrLog.d(TAG, "enter");
        picker.resetTime();
        setTimeDisplay(isLullaby);
        validateTime(isLullaby);
    }

    private void onSettings(View v) {
        startActivity(new Intent(getActivity(), SettingsActivity.class));
    }

    /**
     * Asks AlarmDockService to show its overlay GUI, using the application context.
     */
    private void onBrightness(View v) {
        AlarmDockService.overlayShowGui(getActivity().getApplicationContext(), true);
    }

    /**
     * In lullaby mode only an external-app lullaby reacts, by launching that app. Other lullaby
     * sound types do nothing. Timer mode opens the timer settings dialog.
     */
    private void onRuntimeOptions(View v) {
        if (isLullaby) {
            if (LullabyPreferences.getSoundType() == 0) {
                SonrAppUtils.launchApp(getActivity(), true, LullabyPreferences.getApp());
            }
        } else {
            onOptions(v);
        }
    }

    /**
     * Opens the settings dialog for the current mode.
     */
    private void onOptions(View v) {
        if (isLullaby) {
            LullabySettingsDialog dialog = new LullabySettingsDialog(getActivity());
            dialog.show();
        } else {
            NapTimerSettingsDialog dialog = new NapTimerSettingsDialog(getActivity());
            dialog.show();
        }
    }

    /**
     * saveTime must run before isLullaby flips. Otherwise the outgoing picker's time would be
     * written to the other mode's preferences.
     */
    private void onMode(View v) {
        flipAnimation.reverse();
        viewFlipper.startAnimation(flipAnimation);
        saveTime();
        isLullaby = !isLullaby;
        TimerPreferences.setLullabyMode(isLullaby);
    }

    /**
     * Only the smart silence view is handled; it opens the log activity.
     */
    @Override
    public boolean onLongClick(View v) {
        boolean handled;
        switch (v.getId()) {
            case R.id.smart_silence:
                startActivity(new Intent(getActivity(), SmartSilenceLogActivity.class));
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Clicks on prev, play, next, reset and start are ignored when SonrViewUtils.isDoubleClick()
     * returns true. Pause, stop, options and mode are not filtered.
     */
    @Override
    public void onClick(View v) {
        SonrLog.d(TAG, "click: " + v);
        switch (v.getId()) {
            case R.id.settings:
                onSettings(v);
                break;
            case R.id.brightness:
                onBrightness(v);
                break;
            case R.id.runningPicker:
            // Tapping the running clock or running picker asks the activity to go full screen.
            case R.id.runningClock:
                ((HdFragmentActivity) getActivity()).fullScreen(null);
                break;
            case R.id.runtimeOptions:
                onRuntimeOptions(v);
                break;
            case R.id.stop:
                onStop(v);
                break;
            case R.id.prev:
                if (!SonrViewUtils.isDoubleClick()) {
                    onPrevious(v);
                }
                break;
            case R.id.pause:
                onPause(v);
                break;
            case R.id.play:
                if (!SonrViewUtils.isDoubleClick()) {
                    onPlay(v);
                }
                break;
            case R.id.next:
                if (!SonrViewUtils.isDoubleClick()) {
                    onNext(v);
                }
                break;
            case R.id.reset:
                if (!SonrViewUtils.isDoubleClick()) {
                    onReset(v);
                }
                break;
            case R.id.options:
                onOptions(v);
                break;
            case R.id.mode:
                onMode(v);
                break;
            case R.id.start_button:
                if (!SonrViewUtils.isDoubleClick()) {
                    onStartTimer(v);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only the dock play/pause button is handled. With no countdown it starts one; a running
     * countdown is paused; a paused one is resumed.
     */
    @Override
    public boolean onReceiveDockSignal(int signal) {
        boolean handled = false;
        switch (signal) {
            case SonrDockSignal.BTN_PLAY_PAUSE: // play/pause pressed on the dock
                if (!TimerPreferences.getActive()) {
                    onStartTimer(null);
                } else {
                    if (TimerPreferences.getRunning()) {
                        onPause(null);
                    } else {
                        onPlay(null);
                    }
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * SCREEN_ACTIVE restores the bottom bar background and controls. If a countdown exists it also
     * shows the buttons for the current mode. Exceptions while touching views are swallowed.
     */
    @Override
    public boolean gotoSleep(int mode) {
        boolean handled = true;
        switch (mode) {
            case HdFragmentActivity.SCREEN_ACTIVE:
                try {
                    bottomBarView.setBackgroundColor(0xC0080C10);
                    settingsView.setVisibility(View.VISIBLE);
                    brightnessView.setVisibility(View.VISIBLE);
                    if (TimerPreferences.getActive()) {
                        btnView.setVisibility(View.VISIBLE);
                        if (isLullaby) {
                            int soundType = LullabyPreferences.getSoundType();
                            runtimeOptionsView.setVisibility((soundType == 0) ? View.VISIBLE : View.GONE);
                            if (soundType != 1) {
                                fwdView.setVisibility(View.VISIBLE);
                                rwdView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            rm1View.setVisibility(View.VISIBLE);
                            rp1View.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                }
                break;
            // On timeout with a countdown, the bar turns transparent and controls are hidden, so
            // only the running clock remains. Without a countdown the activity goes home and the
            // signal is reported as not handled.
            case HdFragmentActivity.SCREEN_TIMEOUT:
                if (TimerPreferences.getActive()) {
                    try {
                        bottomBarView.setBackgroundColor(0);
                        settingsView.setVisibility(View.GONE);
                        brightnessView.setVisibility(View.GONE);
                        rm1View.setVisibility(View.GONE);
                        rp1View.setVisibility(View.GONE);
                        btnView.setVisibility(View.GONE);
                        runtimeOptionsView.setVisibility(View.GONE);
                    } catch (Exception e) {
                    }
                } else {
                    ((HdFragmentActivity) getActivity()).goHome();
                    handled = false;
                }
                break;
            default:
                break;
        }
        return handled;
    }

    /**
     * Returns null after onDestroyView has cleared the field.
     */
    @Override
    public TextView getSmartSilenceView() {
        return ssView;
    }

    private void deinitTimePicker(View v) {
    }

    /**
     * Puts the stored duration into the panel's picker. Lullaby mode drops the seconds: 1 h 23 m
     * 45 s gives 5025000 ms for the timer but 4980000 ms for a lullaby. showTimePicker then
     * refreshes the button and label.
     */
    private void initTimePicker(View v) {
        SonrLog.d(TAG, "is lullaby? " + (v == lullabyIdleV) + "@" + v);
        HdAnalogPicker picker = (v == lullabyIdleV) ? lullabyPicker : timerPicker;
        long time = (v == lullabyIdleV) ? LullabyPreferences.getTime() : TimerPreferences.getTime();
        SonrHelpers.Time t = SonrHelpers.durationToTime(time);
        int hour = t.hour;
        int minute = t.minute;
        int second = t.second;
        picker.setTime(1000L * ((hour * 3600) + (minute * 60) + ((v == lullabyIdleV) ? 0 : second)));
        showTimePicker(v == lullabyIdleV);
    }

    /**
     * Detaches the shared repeat listener from both adjust buttons and drops it.
     */
    private void deinitRunTime(View root) {
        root.findViewById(R.id.rm1).setOnTouchListener(null);
        root.findViewById(R.id.rp1).setOnTouchListener(null);
        onTouchListener = null;
    }

    /**
     * Attaches the shared repeat listener to the minus and plus buttons.
     */
    private void initRunTime(View root) {
        root.findViewById(R.id.rm1).setOnTouchListener(onTouchListener);
        root.findViewById(R.id.rp1).setOnTouchListener(onTouchListener);
    }

    /**
     * Writes the current mode's picker time into that mode's preferences. It is used on start, on
     * lifecycle pause and before a mode switch.
     */
    private void saveTime() {
        HdAnalogPicker picker = isLullaby ? lullabyPicker : timerPicker;
        if (isLullaby) {
            LullabyPreferences.setTime(picker.getTime());
        } else {
            TimerPreferences.setTime(picker.getTime());
        }
    }

    /**
     * After a one-minute adjustment, a running countdown is restarted from the new timeLeftMs.
     * That also reschedules the alarm or the lullaby end. A paused countdown is only redrawn.
     */
    private void resetTimer() {
        if (TimerPreferences.getRunning()) {
            endTimeMs = System.currentTimeMillis() + timeLeftMs;
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            checkToStartTimer();
        }
        updateTimeDisplay();
    }

    /**
     * Adds one minute to the remaining time. While running, the end time moves accordingly.
     */
    private void onRP1(View v) {
        timeLeftMs += 60 * 1000;
        resetTimer();
    }

    /**
     * Removes one minute, not going below zero. Example: 30000 ms becomes -30000 and is clamped to
     * 0. If running, checkToStartTimer then finishes at once.
     */
    private void onRM1(View v) {
        timeLeftMs -= 60 * 1000;
        if (timeLeftMs < 0) {
            timeLeftMs = 0;
        }
        resetTimer();
    }

    /**
     * The picker moved: the label and the start button state follow. Nothing is saved until
     * saveTime runs.
     */
    @Override
    public void onTimeChange(long time) {
        setTimeDisplay(isLullaby);
        validateTime(isLullaby);
    }

    /**
     * Each mode's label width is measured once per fragment instance.
     */
    boolean bLullabyTextWidthSet;
    boolean bTimerTextWidthSet;

    /**
     * Measures the label with wide sample text so a fixed width keeps the label from resizing as
     * digits change. A result under 200 px is replaced by 500, and one pixel is added. Example:
     * 320 gives 321, and 180 gives 501.
     */
    private int measureTimeDisplayWidth(TextView v, boolean lullaby) {
        v.setText(lullaby ? "88::88" : "88::88::88");
        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = v.getMeasuredWidth();
        SonrLog.d(TAG, "mesured width: " + width);
        if (width < 200) {
            width = 500;
        }
        return width + 1;
    }

    /**
     * Formats the picker's time, in whole seconds, as h:mm:ss for the timer and h:mm for a
     * lullaby. Example: 5025 s gives hour 1, minute (5025 - 3600) / 60 = 23 and second 45, so
     * "1:23:45" or "1:23".
     */
    private void setTimeDisplay(boolean lullaby) {
        HdAnalogPicker picker = lullaby ? lullabyPicker : timerPicker;
        long tt = picker.getTime() / 1000;
        int hour = (int) (tt / 3600);
        int minute = (int) ((tt - (hour * 3600)) / 60);
        if (lullaby) {
            // Measuring replaces the label text, so the width is fixed before the real text is set
            // below.
            if (bLullabyTextWidthSet == false) {
                lullabyClockTV.setWidth(measureTimeDisplayWidth(lullabyClockTV, lullaby));
                bLullabyTextWidthSet = true;
            }
            lullabyClockTV.setText(String.format("%d:%02d", hour, minute));
        } else {
            int second = (int) (tt % 60);
            if (bTimerTextWidthSet == false) {
                timerClockTV.setWidth(measureTimeDisplayWidth(timerClockTV, lullaby));
                bTimerTextWidthSet = true;
            }
            timerClockTV.setText(String.format("%d:%02d:%02d", hour, minute, second));
        }
    }

    @Override
    public void onPickerTouch(MotionEvent event) {
    }
}
