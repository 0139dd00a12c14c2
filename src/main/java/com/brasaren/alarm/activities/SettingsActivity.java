/*
 * Builds the app's settings screen and keeps it in step with stored preferences. onCreate creates
 * AlarmSettings, DockConnectionSettings and SmartSilenceSettings helpers over the scroll view,
 * with this activity as their listener, and updateViews wires the section titles and rows to
 * onClick. Each onResume reloads switch states, labels and helper values from
 * DefaultSettingsPreferences and restores which sections are open from the static AppPersistency
 * flags; the section and sub-section callbacks write those flags back, so the layout survives
 * leaving and returning. Between onResume and onPause a ContentObserver on system settings makes
 * the dock helper re-read volumes.
 */
package com.brasaren.alarm.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brasaren.alarm.HdFragmentActivity;
import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarm.preferences.DeveloperPreferences;
import com.brasaren.alarm.utils.AlarmSettings;
import com.brasaren.alarm.utils.AppPersistency;
import com.brasaren.alarm.utils.DockConnectionSettings;
import com.brasaren.alarm.utils.HdShareHelper;
import com.brasaren.alarm.utils.IAlarmSettingsListener;
import com.brasaren.alarm.utils.IDockConnectionSettingsListener;
import com.brasaren.alarm.utils.ISmartSilenceSettingsListener;
import com.brasaren.alarm.utils.SmartSilenceSettings;
import com.brasaren.alarm.utils.WarningDialog;
import com.brasaren.alarmdock.R;
import com.brasaren.animation.SonrDropDownAnimation;
import com.brasaren.dock.SonrLog;
import com.brasaren.dock.SonrPreferences;
import com.brasaren.media.HdMedia;
import com.brasaren.utils.SonrHelpers;
import com.brasaren.utils.SonrViewUtils;
import com.brasaren.widget.HdBackgroundAnim;
import com.brasaren.widget.HdClock;
import com.brasaren.widget.interfaces.ISonrDialog;

import java.util.List;

public class SettingsActivity extends HdFragmentActivity implements View.OnClickListener, IAlarmSettingsListener, IDockConnectionSettingsListener, ISmartSilenceSettingsListener, CompoundButton.OnCheckedChangeListener {
	private static final String TAG = SettingsActivity.class.getSimpleName();
	/**
	 * Assigned in updateValues, not updateViews, so they are null until the first onResume;
	 * onDestroy relies on that having run.
	 */
	private CompoundButton mFormatSwitch, mClockAnimSwitch, mShowSecondSwitch,mBgdAnimSwitch;
	private TextView alarm_settingsTitle;
    private TextView dock_settingsTitle;
    private TextView smart_silence_settingsTitle;
    private TextView date_timeTitle;
    private TextView helpTitle;
    private TextView system_settingsTitle;
    /**
     * Font preview views, looked up on first use by updateClockFontDisplay and then reused.
     */
    private ImageView fontReviewH1, fontReviewH2, fontReviewM1, fontReviewM2, fontReviewColon;
    private View clockPmView;
    private TextView displayDateText, autoAppUpgradeText;
    /**
     * The Handler is created in onCreate on the main thread, so the observer's onChange runs on
     * that thread.
     */
    private Handler contentObserverHandler;
    private SettingsContentObserver mSettingsContentObserver;
    private ContentResolver mContentResolver;
    private WarningDialog warnDialog;

    /**
     * scrollView, scrollSectionView, animatedView and animateDropDown hold the state of the most
     * recent animated collapse; the animation callbacks read these fields when they run, not
     * values captured at the call, so a newer collapse replaces what an older one's callbacks see.
     */
    private ScrollView scrollView;
    private View currentSectionView,scrollSectionView;
    private View animatedView;
    private boolean animateDropDown;
    private AlarmSettings as;
    private DockConnectionSettings ds;
    private SmartSilenceSettings ss;
    private View clockFontV, clockFormatV, clockAnimV, clockShowSecondV
    , bgdAnimV, displayDateV,autoAppUpgradeV, aboutV,reminderV;

    /**
     * The cookie is the id reminder() passes to WarningDialog, so only the reminder dialog is
     * handled and other cookies fall through.
     */
    private ISonrDialog.OnClickListener warningDlgListener = new ISonrDialog.OnClickListener() {
		@Override
		public void onClick(Context c, int cookie, int actionId, List<?> list) {
            switch (cookie) {
	            case R.id.reminder:
	                // Only BUTTON_POSITIVE clears app-only mode and closes the screen. Any other
	                // action does nothing.
	                if (actionId == ISonrDialog.BUTTON_POSITIVE) {
	                    try {
                            DefaultSettingsPreferences.setAppOnly(false);
	                        finish();
	                    } catch (Exception e) {
	                        SonrLog.e(TAG, "unexpected error: " + e.getMessage());
	                    }
	                }
	
	                break;
            }
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds the content, so these two
        // calls cannot swap.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings);

        mContentResolver = getContentResolver();
        contentObserverHandler = new Handler();
        mSettingsContentObserver = new  SettingsContentObserver(contentObserverHandler);

        // The helpers receive this root view to find their own rows; they must exist before
        // updateViews, which calls their initViews.
        View layout = findViewById(R.id.scrollView);

        as = new AlarmSettings(this, layout, this);
        ds = new DockConnectionSettings(this, layout, this);
        ss = new SmartSilenceSettings(this, layout, this);

        updateViews(layout);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Listeners are detached before the references are dropped so no callback fires into a
        // half-torn-down activity.
        mFormatSwitch.setOnCheckedChangeListener(null);
        mShowSecondSwitch.setOnCheckedChangeListener(null);
        mBgdAnimSwitch.setOnCheckedChangeListener(null);

        as.deinitViews();
        as = null;
        ds.deinitViews();
        ds = null;
        ss.deinitViews();
        ss = null;

        // The observer was unregistered in onPause, so dropping it here leaves nothing registered.
        mSettingsContentObserver = null;
        contentObserverHandler = null;
        mContentResolver = null;
        warningDlgListener = null;
        warnDialog = null;

        currentSectionView = null;

        alarm_settingsTitle.setOnClickListener(null);
        alarm_settingsTitle = null;
        dock_settingsTitle.setOnClickListener(null);
        dock_settingsTitle = null;
        smart_silence_settingsTitle.setOnClickListener(null);
        smart_silence_settingsTitle = null;
        date_timeTitle.setOnClickListener(null);
        date_timeTitle = null;
        helpTitle.setOnClickListener(null);
        helpTitle = null;
        system_settingsTitle.setOnClickListener(null);
        system_settingsTitle = null;

        clockFontV.setOnClickListener(null);
        clockFontV = null;
        clockFormatV.setOnClickListener(null);
        clockFormatV = null;
        clockAnimV.setOnClickListener(null);
        clockAnimV = null;
        clockShowSecondV.setOnClickListener(null);
        clockShowSecondV = null;
        bgdAnimV.setOnClickListener(null);
        bgdAnimV = null;
        displayDateV.setOnClickListener(null);
        displayDateV = null;
        autoAppUpgradeV.setOnClickListener(null);
        autoAppUpgradeV = null;
        aboutV.setOnClickListener(null);
        aboutV = null;
        reminderV.setOnClickListener(null);
        reminderV = null;
    }
    
    /**
     * Values are re-read on every resume so changes made in another screen show when the user
     * returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        updateValues();
        // notifyForDescendants is true, so a change to any URI under Settings.System, not just the
        // root, reaches the observer.
        mContentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsContentObserver);
        // The ads view is hidden only when the stored "HdInfoPosted" flag is true and developer
        // mode is off; every other combination shows it.
        if (SonrPreferences.getPreference(this, "HdInfoPosted", false) && !DeveloperPreferences.getEnable()) {
			findViewById(R.id.ads).setVisibility(View.GONE);
		} else {
			findViewById(R.id.ads).setVisibility(View.VISIBLE);
		}
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Stops whatever HdMedia plays under PLAY_ID_PEEK, so that playback does not continue
        // after the screen is left.
        HdMedia.stop(HdMedia.PLAY_ID_PEEK);
        // Balances the registration in onResume, so each resume/pause pair registers the observer
        // once.
        mContentResolver.unregisterContentObserver(mSettingsContentObserver);
    }
    
    /**
     * Refreshes the dock helper's volume display whenever a system setting changes; it does not
     * check which setting changed.
     */
    private class SettingsContentObserver extends ContentObserver {
        public SettingsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // The default ContentObserver returns false here, so changes this app makes itself are
            // not reported.
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
    		try {
                // The null check covers a notification that arrives after onDestroy has cleared
                // the dock helper; any exception from the refresh is swallowed so the observer
                // never crashes the screen.
                if(ds != null) {
                	ds.updateVolumes();
                }
    		} catch (Exception e) {
    		}
        }
    }

    private void updateViews(View layout) {
        // View.findViewById returns the view itself when its own id matches, so this is the same
        // ScrollView as the root passed in.
        scrollView = (ScrollView) layout.findViewById(R.id.scrollView);

        displayDateText = (TextView) layout.findViewById(R.id.displayDate);
        autoAppUpgradeText = (TextView) layout.findViewById(R.id.autoAppUpgradeTxt);

        as.initViews(0);
        ds.initViews(0);
        ss.initViews(0);

        alarm_settingsTitle = (TextView) layout.findViewById(R.id.txt_alarm_settings);
        alarm_settingsTitle.setOnClickListener(this);
        dock_settingsTitle = (TextView) layout.findViewById(R.id.txt_dock_settings);
        dock_settingsTitle.setOnClickListener(this);
        smart_silence_settingsTitle = (TextView) layout.findViewById(R.id.txt_smart_silence_settings);
        smart_silence_settingsTitle.setOnClickListener(this);
        date_timeTitle = (TextView) layout.findViewById(R.id.txt_date_time);
        date_timeTitle.setOnClickListener(this);
        helpTitle = (TextView) layout.findViewById(R.id.txt_help);
        helpTitle.setOnClickListener(this);

        // LinkMovementMethod makes the links inside the FAQ and manual texts clickable.
        TextView tv = (TextView) layout.findViewById(R.id.faq_link);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        TextView tv1 = (TextView) layout.findViewById(R.id.manual_link);
        tv1.setMovementMethod(LinkMovementMethod.getInstance());

        system_settingsTitle = (TextView) layout.findViewById(R.id.txt_system_settings);
        system_settingsTitle.setOnClickListener(this);

        clockFontV = layout.findViewById(R.id.clockFont);
        clockFontV.setOnClickListener(this);
        clockFormatV = layout.findViewById(R.id.clockFormat);
        clockFormatV.setOnClickListener(this);
        clockAnimV = layout.findViewById(R.id.clockAnim);
        clockAnimV.setOnClickListener(this);
        clockShowSecondV = layout.findViewById(R.id.showSecond);
        clockShowSecondV.setOnClickListener(this);
        bgdAnimV = layout.findViewById(R.id.bgdAnim);
        bgdAnimV.setOnClickListener(this);
        displayDateV = layout.findViewById(R.id.displayDateLayout);
        displayDateV.setOnClickListener(this);

        autoAppUpgradeV = layout.findViewById(R.id.autoAppUpgrade);
        autoAppUpgradeV.setOnClickListener(this);

        aboutV = layout.findViewById(R.id.about);
        aboutV.setOnClickListener(this);

        // The reminder row is made visible and clickable only in app-only mode; otherwise it keeps
        // the layout's visibility and gets no listener.
        reminderV = findViewById(R.id.reminder);
        if (DefaultSettingsPreferences.getAppOnly()) {
            reminderV.setVisibility(View.VISIBLE);
            reminderV.setOnClickListener(this);
        }
    }

    /**
     * AppPersistency fields are static, so the collapsed states restored here last as long as the
     * process, including across recreation of this activity.
     */
    private void updateValues() {
        as.updateValues(null);
        as.collapseAlarmAction(AppPersistency.settingsActionCollapsed);
        as.collapseFadeVolume(AppPersistency.settingsRepeatVolumeCollapsed);
        as.collapseSnoozeSettings(AppPersistency.settingsSnoozeCollapsed);
        as.collapseDismissSettings(AppPersistency.settingsDismissCollapsed);
        as.collapseAdvancedSettings(AppPersistency.settingsAdvancedCollapsed);

        ds.updateValues(null);
        ds.collapseDockVolume(AppPersistency.dockVolumeSettingsCollapsed);

        ss.updateValues(null);
        ss.collapseEmergency(AppPersistency.emergencyDetectionSettingsCollapsed);
        ss.collapseUsageLog(AppPersistency.smartSilenceLogSettingsCollapsed);

    	// setChecked runs before the listener is attached, so on the first resume restoring the
    	// stored value does not call onCheckedChanged and write it back.
    	mFormatSwitch = (CompoundButton) findViewById(R.id.clockFormatSwitch);
        mFormatSwitch.setChecked(DefaultSettingsPreferences.getClock24Format());
        mFormatSwitch.setOnCheckedChangeListener(this);

        mClockAnimSwitch = (CompoundButton) findViewById(R.id.clockAnimSwitch);
        mClockAnimSwitch.setChecked(DefaultSettingsPreferences.getClockAnim());
        mClockAnimSwitch.setOnCheckedChangeListener(this);

        mShowSecondSwitch = (CompoundButton) findViewById(R.id.showSecondSwitch);
        mShowSecondSwitch.setChecked(DefaultSettingsPreferences.getClockShowSecond());
        mShowSecondSwitch.setOnCheckedChangeListener(this);

        mBgdAnimSwitch = (CompoundButton) findViewById(R.id.bgdAnimSwitch);
        mBgdAnimSwitch.setChecked(DefaultSettingsPreferences.getBackgroundAnim());
        mBgdAnimSwitch.setOnCheckedChangeListener(this);
        

        displayDateText.setText(getDisplayDateString(DefaultSettingsPreferences.getDisplayDate()));
        autoAppUpgradeText.setText(getAutoAppUpgradeString(DefaultSettingsPreferences.getAutoAppUpgrade()));

        // With autoScroll false, collapse sets visibility straight away, without animation or
        // scrolling, and fixes the +/- prefix on each title.
        collapse(alarm_settingsTitle, findViewById(R.id.section_alarm_settings),
                findViewById(R.id.alarm_default_settings), AppPersistency.alarmSettingsCollapsed, false);
        collapse(dock_settingsTitle, findViewById(R.id.section_dock_settings),
                findViewById(R.id.dock_settings), AppPersistency.dockSettingsCollapsed, false);
        collapse(smart_silence_settingsTitle, findViewById(R.id.section_smart_silence_settings),
                findViewById(R.id.smart_silence_settings), AppPersistency.smartSilenceSettingsCollapsed, false);
        collapse(date_timeTitle, findViewById(R.id.section_date_time),
                findViewById(R.id.date_time), AppPersistency.dateTimeCollapsed, false);
        collapse(helpTitle, findViewById(R.id.section_help),
                findViewById(R.id.help), AppPersistency.helpCollapsed, false);
        collapse(system_settingsTitle, findViewById(R.id.section_system_settings),
                 findViewById(R.id.system_settings), AppPersistency.systemSettingsCollapsed, false);
        // Draws the preview last, once mFormatSwitch reflects the stored 12/24-hour format the
        // preview reads.
        updateClockFontDisplay(DefaultSettingsPreferences.getClockFont());
    }

    /**
     * Row clicks only flip the switch; the preference write happens in onCheckedChanged, which the
     * switch then calls.
     */
    private void onClickClockFormat(View v) {
        mFormatSwitch.setChecked(!mFormatSwitch.isChecked());
    }

    private void onClickClockAnim(View v) {
        mClockAnimSwitch.setChecked(!mClockAnimSwitch.isChecked());
    }

    private void onClickClockShowSecond(View v) {
        mShowSecondSwitch.setChecked(!mShowSecondSwitch.isChecked());
    }

    private void onClickBgdAnim(View v) {
        mBgdAnimSwitch.setChecked(!mBgdAnimSwitch.isChecked());
    }
    
    /**
     * Cycles the stored mode through 0 to 4 and back to 0, e.g. 4 → (4+1)%5 = 0, which shows as
     * off.
     */
    private void displayDate(View v) {
        int mode = DefaultSettingsPreferences.getDisplayDate();
        mode = (mode + 1) % 5;
        DefaultSettingsPreferences.setDisplayDate(mode);
        displayDateText.setText(getDisplayDateString(mode));
    }

    private String getDisplayDateString(int mode) {
        // Mode 0 is off; modes 1 to 4 map to SonrHelpers.getDisplayDateString(0) to (3).
        return mode > 0 ? SonrHelpers.getDisplayDateString(mode - 1) : getString(R.string.off_with_spacing);
    }
    
    /**
     * Cycles 0 → 1 → 2 → 0; entering mode 1 or 2 sets the stored next-upgrade time to 0L, while
     * turning the option off leaves it unchanged.
     */
    private void autoAppUpgrade(View v) {
        int mode = DefaultSettingsPreferences.getAutoAppUpgrade();
        mode = (mode + 1) % 3;
        DefaultSettingsPreferences.setAutoAppUpgrade(mode);
        if (mode != 0) {
            DefaultSettingsPreferences.setAutoAppUpgradeNextTime(0L);
        }
        autoAppUpgradeText.setText(getAutoAppUpgradeString(mode));
    }

    /**
     * Any value other than 1 or 2, not only 0, is labelled off.
     */
    private String getAutoAppUpgradeString(int value) {
        String result;
        switch (value) {
            case 1:
                result = getString(R.string.auto_upgrade_to_beta);
                break;
            case 2:
                result = getString(R.string.auto_upgrade_to_official);
                break;
            default:
                result = getString(R.string.off);
                break;
        }
        return result;
    }

    /**
     * The hour images use glyph arguments 2 and 3 in 24-hour mode but 1 and 1 in 12-hour mode, and
     * the PM view shows only in 12-hour mode, so the preview must be redrawn whenever the format
     * changes as well as the font.
     */
    private void updateClockFontDisplay(int mode) {
    	boolean format24 = DefaultSettingsPreferences.getClock24Format();
        if(clockPmView == null) {
    		clockPmView = findViewById(R.id.clockPm);
    	}
        if(fontReviewH1 == null) {
    		fontReviewH1 = (ImageView) findViewById(R.id.fontReviewH1);
    	}
        if(fontReviewH2 == null) {
        	fontReviewH2 = (ImageView) findViewById(R.id.fontReviewH2);
    	}
        if(fontReviewM1 == null) {
        	fontReviewM1 = (ImageView) findViewById(R.id.fontReviewM1);
    	}
        if(fontReviewM2 == null) {
        	fontReviewM2 = (ImageView) findViewById(R.id.fontReviewM2);
    	}
        if(fontReviewColon == null) {
        	fontReviewColon = (ImageView) findViewById(R.id.fontReviewColon);
    	}
        
        clockPmView.setVisibility(format24 ? View.GONE : View.VISIBLE);
        fontReviewH1.setImageResource(HdClock.getFontResourceId(mode, format24 ? 2 : 1));
        fontReviewH2.setImageResource(HdClock.getFontResourceId(mode, format24 ? 3 : 1));
        fontReviewColon.setImageResource(HdClock.getFontResourceId(mode, 10));
        fontReviewM1.setImageResource(HdClock.getFontResourceId(mode, 5));
        fontReviewM2.setImageResource(HdClock.getFontResourceId(mode, 9));
    }

    private void clockFont(View v) {
        // HdClock.getNextFont picks the font after the stored one; it is saved before the preview
        // is drawn from it.
        int mode = HdClock.getNextFont(DefaultSettingsPreferences.getClockFont());
        DefaultSettingsPreferences.setClockFont(mode);
        updateClockFontDisplay(mode);
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each switch writes its own preference; ids not listed here are ignored.
		switch(buttonView.getId()) {
            case R.id.clockFormatSwitch:
                DefaultSettingsPreferences.setClock24Format(isChecked);
                // The 12/24-hour switch changes the preview's hour glyphs and PM view, so the
                // preview is redrawn with the current font.
                updateClockFontDisplay(DefaultSettingsPreferences.getClockFont());
                break;
            case R.id.clockAnimSwitch:
                DefaultSettingsPreferences.setClockAnim(isChecked);
                break;
            case R.id.showSecondSwitch:
                DefaultSettingsPreferences.setClockShowSecond(isChecked);
                break;
            case R.id.bgdAnimSwitch:
                DefaultSettingsPreferences.setBackgroundAnim(isChecked);
                ((HdBackgroundAnim)findViewById(R.id.background)).enable(isChecked);
                break;
		}
	}

	/**
	 * Scrolls so the given view is fully shown. It is posted to the scroll view so it runs after
	 * the layout pass that follows an expand or collapse, when heights are final. The runnable
	 * reads currentSectionView when it runs, so a second call before then replaces the target. Any
	 * exception is swallowed.
	 */
	private void autoSmoothScroll(View v) {
		currentSectionView = v;
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				Rect bounds = new Rect();

            try {
                // getLocalVisibleRect is false when no part of the view is on screen; the else
                // branch then scrolls straight to the view's top.
                if (currentSectionView.getLocalVisibleRect(bounds)) {
                    if (bounds.height() < currentSectionView.getHeight()) {
                        int dy;
                        // A positive top means the view's top is clipped, so dy is negative and
                        // the view scrolls down into sight by the hidden amount.
                        if (bounds.top > 0) {
                            dy = bounds.height() - currentSectionView.getHeight();
                        } else {
                            // Here the bottom is clipped. Example: height 600 with 400 visible
                            // gives dy = 200, but if the view's top is only 150 px below the
                            // scroll view's top, d = 150 caps dy so the top is not pushed out of
                            // sight.
                            dy = currentSectionView.getHeight() - bounds.height();
                            int scrollY[] = new int[2];
                            scrollView.getLocationOnScreen(scrollY);

                            int currentY[] = new int[2];
                            currentSectionView.getLocationOnScreen(currentY);

                            int d = currentY[1] - scrollY[1];
                            if (dy > d) {
                                dy = d;
                            }
                        }

                        SonrViewUtils.smoothScrollY(scrollView, scrollView.getScrollY() + dy);
                    }
                } else {
                    SonrViewUtils.smoothScrollY(scrollView, currentSectionView.getTop());
                }
            } catch (Exception e) {
            }
            }
		});
	}

	/**
	 * Collapsed is the new state to show, and it is returned so callers can store it. With
	 * autoScroll the drop-down animation runs first; when it ends, the section is scrolled into
	 * view and a posted runnable sets the final visibility and resets the layout size to match
	 * width and wrap content. Without autoScroll visibility is set directly.
	 */
	private boolean collapse(TextView sectionTtitle, View sectionView, View sectionDisp, boolean Collapsed, boolean autoScroll) {
		if (autoScroll) {
			scrollSectionView = sectionView;
			
			animateDropDown = !Collapsed;
			animatedView = sectionDisp;
			// The animation runs for the anim_dropdown_time resource and expands when the section
			// is being opened.
			final Animation expand = new SonrDropDownAnimation(animatedView, getResources().getInteger(R.integer.anim_dropdown_time), !Collapsed ? true : false);
			expand.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					if (animatedView != null) {
						autoSmoothScroll(scrollSectionView);			
						animatedView.post(new Runnable() {
							@Override
							public void run() {
								try {
									if(animatedView != null) {
										animatedView.setVisibility(animateDropDown ? View.VISIBLE : View.GONE);
										animatedView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
										animatedView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
									}
								} catch (Exception e) {
								}
							}
						});
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			animatedView.startAnimation(expand);
		} else {
			sectionDisp.setVisibility(Collapsed ? View.GONE : View.VISIBLE);
		}

		if(Collapsed) {
			// Replaces the title's first character, e.g. "-Help" becomes "+Help"; the title text
			// must be non-empty or substring(1) throws.
			sectionTtitle.setText("+" + sectionTtitle.getText().toString().substring(1));
		} else {
			sectionTtitle.setText("-" + sectionTtitle.getText().toString().substring(1));
		}

		return Collapsed;
	}

	/**
	 * Looks up the content view by id and always animates and scrolls; used by the title clicks.
	 */
	private boolean collapse(TextView title, View section, int sectionId, boolean collapsed) {
		View d = findViewById(sectionId);
		return collapse(title, section, d, collapsed, true);
	}

	@Override
	public void onClick(View v) {
        // Clicks are routed by view id; a view with any other id does nothing.
        switch (v.getId()) {
            case R.id.autoAppUpgrade:
                autoAppUpgrade(v);
                break;
            case R.id.clockFormat:
                onClickClockFormat(v);
                break;
            case R.id.displayDateLayout:
                displayDate(v);
                break;
            case R.id.clockFont:
                clockFont(v);
                break;
            case R.id.clockAnim:
                onClickClockAnim(v);
                break;
            case R.id.showSecond:
                onClickClockShowSecond(v);
                break;
            case R.id.bgdAnim:
                onClickBgdAnim(v);
                break;
            case R.id.txt_alarm_settings:
                collapseAlarmSettings(v);
                break;
            case R.id.txt_dock_settings:
                collapseDockSettings(v);
                break;
            case R.id.txt_smart_silence_settings:
                collapseSmartSettings(v);
                break;
            case R.id.txt_date_time:
                collapseDateTime(v);
                break;
            case R.id.txt_help:
                collapseHelp(v);
                break;
            case R.id.txt_system_settings:
                collapseSystemSettings(v);
                break;
            case R.id.reminder:
                reminder(v);
                break;
            case R.id.about:
                about(v);
                break;
        }
	}

	private void collapseAlarmSettings(View v) {
		// Flips the stored flag and stores whatever collapse returns, so the flag and the +/-
		// title stay in step.
		AppPersistency.alarmSettingsCollapsed = collapse((TextView)v,
		        findViewById(R.id.section_alarm_settings),
		        R.id.alarm_default_settings,
		        !AppPersistency.alarmSettingsCollapsed);

        // A clicked title is normally visible, so this selects the two alarm text views and
        // deselects the two smart-silence ones.
        as.soundTypeTV.setSelected(v.getVisibility() == View.VISIBLE);
        as.soundDisabledWarningTV.setSelected(v.getVisibility() == View.VISIBLE);

        ss.unlistedBehaviorTV.setSelected(!(v.getVisibility() == View.VISIBLE));
        ss.emergencyToneText.setSelected(!(v.getVisibility() == View.VISIBLE));
	}
	
	private void collapseDockSettings(View v) {
		AppPersistency.dockSettingsCollapsed = collapse((TextView)v,
		        findViewById(R.id.section_dock_settings),
				R.id.dock_settings,
				!AppPersistency.dockSettingsCollapsed);
	}
	
	private void collapseSmartSettings(View v) {
		AppPersistency.smartSilenceSettingsCollapsed = collapse((TextView)v,
		        findViewById(R.id.section_smart_silence_settings),
				R.id.smart_silence_settings,
				!AppPersistency.smartSilenceSettingsCollapsed);

        // Here the alarm texts and the emergency tone text are deselected while the
        // unlisted-behaviour text is selected, for a visible title.
        as.soundTypeTV.setSelected(!(v.getVisibility() == View.VISIBLE));
        as.soundDisabledWarningTV.setSelected(!(v.getVisibility() == View.VISIBLE));

        ss.unlistedBehaviorTV.setSelected(v.getVisibility() == View.VISIBLE);
        ss.emergencyToneText.setSelected(!(v.getVisibility() == View.VISIBLE));
	}

	private void collapseDateTime(View v) {
		AppPersistency.dateTimeCollapsed = collapse((TextView)v,
		        findViewById(R.id.section_date_time),
				R.id.date_time,
				!AppPersistency.dateTimeCollapsed);
	}

	private void collapseHelp(View v) {
		AppPersistency.helpCollapsed = collapse((TextView)v,
		        findViewById(R.id.section_help),
				R.id.help,
				!AppPersistency.helpCollapsed);
	}

	private void collapseSystemSettings(View v) {
        SonrLog.d(TAG, "enter");
		AppPersistency.systemSettingsCollapsed = collapse((TextView)v,
		        findViewById(R.id.section_system_settings),
				R.id.system_settings,
				!AppPersistency.systemSettingsCollapsed);
	}

	private void about(View v) {
        startActivity(new Intent(this, AboutActivity.class));
     }

	private void reminder(View v) {
        // R.id.reminder is the cookie that routes the dialog's answer to the reminder case in
        // warningDlgListener.
        warnDialog = new WarningDialog(this,
                R.id.reminder,
                warningDlgListener,
                getString(R.string.dock_support_reminder),
                false,
                true);
		warnDialog.show();
	}

    /**
     * Each expand callback stores the flag the helper passes in its AppPersistency field, so
     * updateValues restores it on the next resume, then scrolls the changed sub-section into view.
     */
    @Override
    public void emergencyExpand(View v, boolean expand) {
        AppPersistency.emergencyDetectionSettingsCollapsed = expand;
		autoSmoothScroll(v);
    }

    @Override
    public void usageLogExpand(View v, boolean expand) {
        AppPersistency.smartSilenceLogSettingsCollapsed = expand;
		autoSmoothScroll(v);
    }

    @Override
    public void dockVolumeExpand(View v, boolean expand) {
        AppPersistency.dockVolumeSettingsCollapsed = expand;
		autoSmoothScroll(v);
    }

    /**
     * Connection expand, repeat-mode change and alarm edit are not acted on by this screen.
     */
    @Override
    public void connectionExpand(View v, boolean expand) {
    }

	@Override
	public void alarmRepeatModeChanged() {
	}

	@Override
	public void onAlarmEdit() {
	}

	@Override
	public void alarmActionExpand(View v, boolean expand) {
	    AppPersistency.settingsActionCollapsed = expand;
		autoSmoothScroll(v);
	}

    @Override
    public void fadeVolumeExpand(View v, boolean expand) {
        AppPersistency.settingsRepeatVolumeCollapsed = expand;
		autoSmoothScroll(v);
    }

	@Override
	public void snoozeExpand(View v, final boolean expand) {
		AppPersistency.settingsSnoozeCollapsed = expand;
		autoSmoothScroll(v);
	}

	@Override
	public void dismissExpand(View v, final boolean expand) {
		AppPersistency.settingsDismissCollapsed = expand;
		autoSmoothScroll(v);
	}

	@Override
	public void advancedExpand(View v, final boolean expand) {
	    AppPersistency.settingsAdvancedCollapsed = expand;
		autoSmoothScroll(v);
	}

	public void clickHaleDevices(View v) {
        // Opens AdsActivity.
        startActivity(new Intent(this, AdsActivity.class));
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are passed to the alarm helper only while it exists; after onDestroy they are
        // dropped.
        if(as != null) {
            as.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean gotoSleep(int state) {
        // Closes the settings screen and returns false.
        finish();
        return false;
    }

    public void onShareApp(View v) {
        // Shares the app using the subject and body strings through HdShareHelper.
        HdShareHelper hsh = new HdShareHelper(this, getString(R.string.check_out_app_subject), getString(R.string.check_out_app_body));
        hsh.share();
    }
}
