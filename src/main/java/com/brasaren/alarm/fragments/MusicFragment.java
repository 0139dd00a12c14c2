/*
 * Shows the user's chosen music player apps as a scrollable list of icon-and-label rows, and can
 * start the selected player after a short visual countdown. The list is rebuilt from
 * AppPersistency on every resume and after each add or remove; each row's view id is its index
 * into appInformation, and the click, long-click and dialog callbacks use that index to find the
 * app. Adding opens a single-selection dialog of installed apps, minus those already listed, whose
 * result comes back through the list-based onClick. When the static clickedEntry flag is set,
 * resuming or selecting the fragment runs a three-step ViewFlipper fade that ends by starting the
 * player and broadcasting play. The static countingDown flag is shared by the animation callback,
 * the touch handler and the lifecycle methods, and clearing it cancels the countdown.
 */
package com.brasaren.alarm.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brasaren.alarm.HdFragment;
import com.brasaren.alarm.HdFragmentActivity;
import com.brasaren.alarm.activities.SettingsActivity;
import com.brasaren.alarm.activities.SmartSilenceLogActivity;
import com.brasaren.alarm.services.AlarmDockService;
import com.brasaren.alarm.utils.AppPersistency;
import com.brasaren.alarm.utils.MusicOptionsDialog;
import com.brasaren.alarmdock.R;
import com.brasaren.dock.SonrAppUtils;
import com.brasaren.dock.SonrLog;
import com.brasaren.utils.HdMediaAppUtils;
import com.brasaren.utils.SonrViewUtils;
import com.brasaren.widget.interfaces.ISonrDialog;
import com.brasaren.widget.selection.SingleSelectionDialog;

import java.util.BitSet;
import java.util.List;

public class MusicFragment extends HdFragment implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, ISonrDialog.OnClickListener, ISonrDialog.OnItemClickListener {
    private static final String TAG = MusicFragment.class.getSimpleName();
    /**
     * Read on resume and on selection, and reset to false by showCountDown, so each time it is set
     * it triggers at most one countdown.
     */
    public static boolean clickedEntry = false;
    /**
     * True only while a countdown runs; pause, deselection, any touch on the list or flipper, and
     * addNew clear it, and the next animation end then hides the flipper instead of advancing.
     */
    private static boolean countingDown = false;
    private View settingsView, brightnessView, addFirst;
    private ViewFlipper viewFlipper;
    private LinearLayout mList;
    /**
     * Counts finished fade cycles in the current countdown; the third one starts the player.
     */
    private int flipperCounter;
    /**
     * Index of the row whose package matches the selected player, or -1 when none matches; set by
     * populateTable and used for scrolling and for clearing the old highlight.
     */
    private int selected=-1;
    private ScrollView scrollView;
    private TextView ssView;
    private View bottomBarView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_music_select, container, false);

        ssView = (TextView) rootView.findViewById(R.id.smart_silence);
        ssView.setOnLongClickListener(this);

        settingsView = rootView.findViewById(R.id.settings);
        SonrViewUtils.setAlpha(settingsView, 0.6f);
        settingsView.setOnClickListener(this);

        brightnessView = rootView.findViewById(R.id.brightness);
        brightnessView.setOnClickListener(this);

        addFirst = rootView.findViewById(R.id.addFirst);
        addFirst.setOnClickListener(this);

        viewFlipper = (ViewFlipper) rootView.findViewById(R.id.view_flipper);
        mList = (LinearLayout) rootView.findViewById(R.id.musicList);

        // The flipper stays hidden until a countdown shows it.
        viewFlipper.setVisibility(View.GONE);

        // Touches on both the flipper and the list go to onTouch, so a tap anywhere over them can
        // cancel a running countdown.
        viewFlipper.setOnTouchListener(this);
        mList.setOnTouchListener(this);

        bottomBarView = rootView.findViewById(R.id.bottomBar);
        bottomBarView.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Listeners are detached before the fields are nulled, and the list and dialog references
        // are dropped too, so nothing refers to the destroyed view.
        settingsView.setOnClickListener(null);
        brightnessView.setOnClickListener(null);
        addFirst.setOnClickListener(null);
        bottomBarView.setOnClickListener(null);
        viewFlipper.setOnTouchListener(null);
        mList.setOnTouchListener(null);
        settingsView = null;
        brightnessView = null;
        addFirst = null;
        viewFlipper = null;
        mList = null;
        if (ssView != null) {
            ssView.setOnLongClickListener(null);
        }
        ssView = null;
        scrollView = null;
        bottomBarView = null;
        apps = null;
        appDialog = null;
        appInformation = null;
        super.onDestroyView();
    }

    @Override
    public void onSelected(boolean selected) {
        if (selected) {
            if (clickedEntry) {
                showCountDown();
            }
        } else {
            // Leaving the page stops the countdown; the pending animation end then only hides the
            // flipper.
            countingDown = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        countingDown = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the rows before updateControls, which judges emptiness by the child count this
        // call produces.
        populateTable(false);
        updateControls();
        if (clickedEntry) {
            showCountDown();
        }
    }

    private void showCountDown() {
        try {
            // Cleared first, so the entry is consumed even when no player is selected or an
            // exception is thrown.
            clickedEntry = false;

            if (HdMediaAppUtils.isPlayerSelected(getActivity())) {
                countingDown = true;

                flipperCounter = 0;

                // Fades from 0 to 1 over 750 ms, then repeats once in reverse, so each child fades
                // in and back out in about 1.5 s before onAnimationEnd fires.
                AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
                fadeIn.setDuration(750);
                fadeIn.setRepeatMode(Animation.REVERSE);
                fadeIn.setRepeatCount(1);
                fadeIn.setFillAfter(true);
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (countingDown == false) {
                            viewFlipper.setVisibility(View.GONE);
                        } else {
                            flipperCounter++;
                            // Worked through: the first two ends raise the counter to 1 and 2 and
                            // show the next child; the third end reaches 3, hides the flipper,
                            // starts the player and broadcasts play, about 4.5 s after the start.
                            if (flipperCounter >= 3) {
                                countingDown = false;
                                viewFlipper.setVisibility(View.GONE);
                                HdMediaAppUtils.doStart(getActivity());
                                broadcastPlay();
                            } else {
                                // Brought to the front again before each step so the next child
                                // shows above the list.
                                viewFlipper.bringToFront();
                                viewFlipper.showNext();
                            }
                        }
                    }
                });

                viewFlipper.setVisibility(View.VISIBLE);
                // The in-animation is set before child 0 is shown, so every child the flipper
                // shows uses fadeIn and its end callback drives the next step.
                viewFlipper.setInAnimation(fadeIn);
                viewFlipper.setDisplayedChild(0);
            }
        } catch (Exception e) {
            // On any failure the error is logged and no countdown runs.
            SonrLog.e(TAG, "expected error: " + e.getMessage());
        }
    }

    private void updateControls() {
        // The list always ends with a dummy row, so more than one child means at least one app is
        // listed; the add-first prompt shows only when none are.
        if (mList.getChildCount() > 1) {
            addFirst.setVisibility(View.GONE);
        } else {
            addFirst.setVisibility(View.VISIBLE);
        }
    }

    private List<ApplicationInfo> apps;
    SingleSelectionDialog appDialog;

    /**
     * Builds the pick list as every installed app minus those already shown, keeps it in apps, and
     * opens the dialog with this fragment as its listener; any running countdown is cancelled
     * first.
     */
    private void addNew(View v) {
        countingDown = false;
        try {
            apps = SonrAppUtils.getAll(getActivity());

            SonrAppUtils.subtractApplicationInfoLists(getActivity(), apps, appInformation);

            int ids[] = new int[]{
                    R.layout.single_selection_dialog, R.layout.single_selection_item, -1,
                    R.id.save, R.id.cancel, R.id.selectnone, R.id.radioButton1, R.id.trackTitle, R.id.trackDuration,
                    R.id.list, R.id.title, R.string.select_app, R.id.customDivider, R.id.icon
            };
            appDialog = null;
            appDialog = new SingleSelectionDialog(getActivity(), 0, apps, this, ids, -1);
            appDialog.show();
        } catch (Exception e) {
            SonrLog.e(TAG, "unexpected error: " + e.getMessage());
        }
    }

    @Override
    public void onClick(Context context, int id, int which, List<?> message) {
        int position;
        BitSet bs = null;
        if (!message.isEmpty()) {
            try {
                bs = (BitSet) message.get(0);
                if (bs.cardinality() == 0) {
                    bs = null;
                }
            } catch (Exception e) {
                SonrLog.e(TAG, "unexpected error: " + e.getMessage());
            }
        }
        if (bs != null) {
            // The first set bit indexes the filtered apps list the dialog was built from; for
            // example, bit 3 adds the package of apps.get(3).
            position = bs.nextSetBit(0);
            HdMediaAppUtils.addApp(getActivity(), apps.get(position).packageName);
            // Passes true so the persisted list is read again and includes the new app.
            populateTable(true);
            updateControls();
        }
        // The dialog reference is dropped after any result, whether or not an app was added.
        appDialog = null;
    }

    private void broadcastPlay() {
        // Play is broadcast only when a player is selected and its package name is known.
        if (HdMediaAppUtils.isPlayerSelected(getActivity())) {
            String playerPackage = HdMediaAppUtils.getSelectedPlayer(getActivity());
            if (playerPackage != null) {
                SonrAppUtils.broadcastPlayToApp(getActivity(), playerPackage);
            }
        }
    }

    private List<ApplicationInfo> appInformation;
    /**
     * Clears and refills mList with one row per stored music app, tagging each row with its index
     * as view id and highlighting the one matching the selected player; isDirty is passed to
     * AppPersistency.getAllMusicApps.
     */
    private void populateTable(boolean isDirty) {
        mList.removeAllViews();
        int index = 0;
        appInformation = AppPersistency.getAllMusicApps(isDirty);
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PackageManager pm = getActivity().getPackageManager();
        View item;
        LinearLayout row;
        ImageView appIconIv;
        TextView appNameTv;
        String selectedPackage = HdMediaAppUtils.getSelectedPlayer(getActivity());
        // Reset before the loop so a removed or changed player leaves no stale index.
        selected = -1;
        for (ApplicationInfo info : appInformation) {
            row = (LinearLayout) inflater.inflate(R.layout.manage_applications_item, mList, false);
            appNameTv = (TextView) row.findViewById(R.id.app_name);
            appIconIv = (ImageView) row.findViewById(R.id.app_icon);
            appNameTv.setText(info.loadLabel(pm));
            appIconIv.setImageDrawable(info.loadIcon(pm));
            if (selectedPackage != null) {
                if (info.packageName.compareTo(selectedPackage) == 0) {
                    row.setSelected(true);
                    selected = index;
                }
            }
            row.setOnLongClickListener(this);
            row.setOnTouchListener(this);
            row.setOnClickListener(this);
            item = row.findViewById(R.id.options);
            item.setOnClickListener(this);
            // The row id is its index into appInformation, which selectApp, onLongClick and the
            // default branch of onClick rely on.
            row.setId(index++);
            mList.addView(row);
        }
        // add an empty view at the end of the list
        View dummy = inflater.inflate(R.layout.dummy_list_item, mList, false);
        // Dummy row appended after the app rows; updateControls counts it.
        mList.addView(dummy);

        if (selected >= 0) {
            scrollView = (ScrollView) mList.getParent();
            // Posted so it runs after layout, when row heights are known; for example, selected 4
            // and rows 120 px tall scroll to y = 480.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Scroll position is computed from the first row's height, so rows are
                        // assumed to be equally tall.
                        int heightOfRow = mList.getChildAt(0).getHeight();
                        scrollView.scrollTo(0, selected * heightOfRow);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Clears the old highlight, then uses the tapped row's id as the index into appInformation to
     * record a score for that app and start playback.
     */
    private void selectApp(View v) {
        if (selected >= 0) {
            mList.getChildAt(selected).setSelected(false);
        }
        int index = v.getId();
        ApplicationInfo info = appInformation.get(index);
        if (info != null) {
            HdMediaAppUtils.updateAppScore(getActivity(), info.packageName);
            HdMediaAppUtils.doStart(getActivity());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(countingDown) {
            countingDown = false;
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Any id not matched by a case below is treated as an app row, whose id is its list index.
        switch (v.getId()) {
            case R.id.settings:
                onSettings(v);
                break;
            case R.id.brightness:
                onBrightness(v);
                break;
            case R.id.bottomBar:
                break;
            case R.id.addFirst:
                addNew(v);
                break;
            case R.id.options:
                // The options button passes its parent row, so it opens the same options dialog as
                // a long press on the row.
                v = (View)v.getParent();
                onLongClick(v);
                break;
            default:
                selectApp(v);
                break;
        }
    }

    private void onSettings(View v) {
        startActivity(new Intent(getActivity(), SettingsActivity.class));
    }

    private void onBrightness(View v) {
        AlarmDockService.overlayShowGui(getActivity().getApplicationContext(), true);
    }

    /**
     * Row index remembered when the options dialog opens, so the later remove button acts on that
     * app.
     */
    private int currenAppIndex;
    @Override
    public boolean onLongClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.smart_silence:
                startActivity(new Intent(getActivity(), SmartSilenceLogActivity.class));
                break;
            default:
                PackageManager pm = getActivity().getPackageManager();
                currenAppIndex = view.getId();
                ApplicationInfo info = appInformation.get(view.getId());
                MusicOptionsDialog dialog = new MusicOptionsDialog(getActivity(), this, info.loadIcon(pm), info.loadLabel(pm));
                dialog.show();
                break;
        }
        return true;
    }

    @Override
    public void onClick(Context context, int id, int which, boolean selected) {
        switch (which) {
            case R.id.removeApp:
                // Removes the app at the remembered index, then rebuilds from persistence with
                // isDirty true.
                HdMediaAppUtils.removeAppByIndex(getActivity(), appInformation, currenAppIndex);
                populateTable(true);
                updateControls();
                break;
            case R.id.addApp:
                addNew(null);
                break;
            default:
                break;
        }
    }

    @Override
    public TextView getSmartSilenceView() {
        return ssView;
    }

    @Override
    public boolean gotoSleep(int state) {
        // Only SCREEN_TIMEOUT returns home, and false is returned in every case.
        if (state == HdFragmentActivity.SCREEN_TIMEOUT) {
            HdFragmentActivity activity = (HdFragmentActivity) getActivity();
            activity.goHome();
        }
        return false;
    }
}
