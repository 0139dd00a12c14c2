/*
 * Drives the smart-silence settings screen: it binds click handlers on rows found in a supplied
 * root view, fills switches and labels from SmartSilencePreferences and
 * DefaultSettingsPreferences, and writes each change back as the user taps rows, flips switches or
 * confirms dialogs. Callers must run initViews before updateValues, because updateValues sets
 * switch states on the views initViews looked up and then attaches the change listeners.
 * updateValues also creates the tone helper that the tone picker and its listeners use. Two
 * single-selection dialogs, one for the emergency tone and one for the unlisted-contact group,
 * share one result listener that tells them apart by dialog id. The emergency and usage-log
 * sections expand and collapse and report to the listener when an animation ends.
 */
package com.brasaren.alarm.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasaren.alarm.activities.SmartSilenceLogActivity;
import com.brasaren.alarm.activities.SmartSilenceManagerActivity;
import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarm.preferences.SmartSilencePreferences;
import com.brasaren.alarmdock.R;
import com.brasaren.animation.SonrDropDownAnimation;
import com.brasaren.dock.SonrLog;
import com.brasaren.media.HdMedia;
import com.brasaren.media.IHdMedia;
import com.brasaren.utils.SonrAlarmTone;
import com.brasaren.widget.interfaces.ISonrDialog;
import com.brasaren.widget.selection.SingleSelectionDialog;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class SmartSilenceSettings implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	private static final String TAG = SmartSilenceSettings.class.getSimpleName();

	private View smartSilenceListManagerV;
	private View automaticSmsV;
	private View usageLogV;
	private View emergencyV;
	private View emergencyCallsV;
	private View emergencyTimeV;
	private View smsTrackingV;
	private View followVolumeV;
	private View ssVibrateV;
	private View unlistedContactsBehaviorV;
	private View onClickDisable4NeverRingV;
	private View onEmergencyToneClickV;

	private View rootView;
	private Activity owner;
	/**
	 * emRingtone and emRingtoneId hold the tone currently highlighted in the tone picker, which
	 * may not be saved yet; prevEmRingtoneId holds the last saved tone so a cancelled pick can be
	 * rolled back.
	 */
	private String emRingtone;
	private int prevEmRingtoneId;
	private int emRingtoneId;
	/**
	 * Both flags start false, meaning expanded; each header click flips one of them before the
	 * matching animation runs.
	 */
	private boolean emergencyCollapsed;
	private boolean usageLogCollapsed;

	private TextView noOfCallsText;

	private CompoundButton mNeverRingSwitch;

	private TextView emergencyTimetext;

	private CompoundButton mSmsTrackingSwitch;
	private CompoundButton mFollowVolumeSwitch;
	private CompoundButton mVibrateSwitch;
	public TextView emergencyToneText;
	private WarningDialog warnDialog;
	private SonrAlarmTone hdAlarmTone;
	private SingleSelectionDialog selectionDialog;
	public TextView unlistedBehaviorTV;
	/**
	 * targets and targetIds are parallel lists built by addGroups, so the label at index i belongs
	 * to the group id at index i; both are dropped once the group dialog returns.
	 */
	private List<String> targets;
	private List<Integer> targetIds;

	private ISmartSilenceSettingsListener listener;

	/**
	 * Remembers which header started the last animation, so the shared end callback knows which
	 * section it should report.
	 */
	private View animatedView;

	private View emergencySectionView;
	private View usageLogSectionView; 

	public SmartSilenceSettings(Activity owner, View rootView, ISmartSilenceSettingsListener listener) {
		this.owner = owner;
		this.rootView = rootView;
		this.listener = listener;
	}

	/**
	 * Looks up every row and label and registers this object as the click listener for each row;
	 * the switches get their change listener later, in updateValues.
	 */
	public void initViews(int mode) {

		unlistedBehaviorTV = (TextView)rootView.findViewById(R.id.unlistedBehaviorText);
		noOfCallsText  = (TextView)rootView.findViewById(R.id.noOfCalls);
		emergencyTimetext = (TextView)rootView.findViewById(R.id.emergencyTime);
		emergencyToneText = (TextView)rootView.findViewById(R.id.emergencyTone);

		emergencyV = rootView.findViewById(R.id.emergencyView);
		emergencyV.setOnClickListener(this);

		usageLogV = rootView.findViewById(R.id.usageLogView);
		usageLogV.setOnClickListener(this);

		emergencySectionView = rootView.findViewById(R.id.emergencySectionView);
		usageLogSectionView  = rootView.findViewById(R.id.usageLogSectionView);

		unlistedContactsBehaviorV = rootView.findViewById(R.id.unlistedContactsBehavior);
		unlistedContactsBehaviorV.setOnClickListener(this);

		smartSilenceListManagerV = rootView.findViewById(R.id.smartSilenceListManager);
		smartSilenceListManagerV.setOnClickListener(this);

		automaticSmsV = rootView.findViewById(R.id.automaticSmsLayout);
		automaticSmsV.setOnClickListener(this);

		emergencyCallsV = rootView.findViewById(R.id.emergencyCalls);
		emergencyCallsV.setOnClickListener(this);

		emergencyTimeV = rootView.findViewById(R.id.emergencyTimeLayout);
		emergencyTimeV.setOnClickListener(this);

		onClickDisable4NeverRingV = rootView.findViewById(R.id.disable4NeverRing);
		onClickDisable4NeverRingV.setOnClickListener(this);

		smsTrackingV = rootView.findViewById(R.id.trackSms);
		smsTrackingV.setOnClickListener(this);

		followVolumeV = rootView.findViewById(R.id.followVolume);
		followVolumeV.setOnClickListener(this);
		
		ssVibrateV = rootView.findViewById(R.id.ssVibrate);
		ssVibrateV.setOnClickListener(this);
		
		onEmergencyToneClickV = rootView.findViewById(R.id.onEmergencyToneClick);
		onEmergencyToneClickV.setOnClickListener(this);

		mNeverRingSwitch = (CompoundButton)rootView.findViewById(R.id.disableNeverRingSwitch);
		mSmsTrackingSwitch = (CompoundButton)rootView.findViewById(R.id.ssSmsTrackingSwitch);
		mFollowVolumeSwitch = (CompoundButton)rootView.findViewById(R.id.ssFollowVolumeSwitch);
		mVibrateSwitch = (CompoundButton)rootView.findViewById(R.id.ssVibrateSwitch);
	}

	/**
	 * Detaches the click and check listeners set up by initViews and updateValues, and drops the
	 * tone helper, both dialog listeners and the selection dialog.
	 */
	public void deinitViews() {
		usageLogV.setOnClickListener(null);
		emergencyV.setOnClickListener(null);

		unlistedContactsBehaviorV.setOnClickListener(null);
		unlistedContactsBehaviorV = null;

		smartSilenceListManagerV.setOnClickListener(null);
		smartSilenceListManagerV = null;

		automaticSmsV.setOnClickListener(null);
		automaticSmsV = null;

		emergencyCallsV.setOnClickListener(null);
		emergencyCallsV = null; 

		emergencyTimeV.setOnClickListener(null);
		emergencyTimeV = null;

		onClickDisable4NeverRingV.setOnClickListener(null);

		onEmergencyToneClickV.setOnClickListener(null);
		onEmergencyToneClickV = null;

		mNeverRingSwitch.setOnCheckedChangeListener(null);

		mSmsTrackingSwitch.setOnCheckedChangeListener(null);
		mFollowVolumeSwitch.setOnCheckedChangeListener(null);
		mVibrateSwitch.setOnCheckedChangeListener(null);

		hdAlarmTone = null;
		singleSelectItemListener = null;

		singleSelectListener = null;
		selectionDialog = null;
	}

	/**
	 * Converts a group id to a display name through its index. For example, an id of 12 or more
	 * becomes the auto_reply string, a dash and the group name, while 10 or 11 keeps the plain
	 * name.
	 */
	private String groupToString(int group) {
		int n = SmartSilencePreferences.getGroupIndexFromId(group);
		String s = SmartSilencePreferences.getGroupName(n);
		// ids from 12 up are auto-reply groups
		if (group >= 12) {
			s = owner.getString(R.string.auto_reply) + "-" + s;
		}

		return s;
	}

	private String getShortMessage(String s) {
		return s;
	}

	/**
	 * Loads the stored preferences into the labels and switches and creates the tone helper used
	 * by the tone picker.
	 */
	public void updateValues(HdAlarm.Alarm alarm) {

		hdAlarmTone = new SonrAlarmTone(owner);
		// group info.....

		String groupName = groupToString(SmartSilencePreferences.getDefaultAction());
		unlistedBehaviorTV.setText(groupName);

		emergencyToneText.setText(getShortMessage(hdAlarmTone.getName(DefaultSettingsPreferences.getEmergencyTone())));
		emergencyToneText.setSelected(true);
		// The saved and pending tone both start as the stored tone, so a later cancel in the
		// picker has a value to restore.
		prevEmRingtoneId = emRingtoneId = DefaultSettingsPreferences.getEmergencyTone();
		emRingtone = hdAlarmTone.getName(emRingtoneId);

		// Each switch is set before its listener is attached, so loading the stored state neither
		// writes preferences back nor opens the never-ring warning.
		mNeverRingSwitch.setChecked(DefaultSettingsPreferences.getDisableEmDetectForNeverRing());
		mNeverRingSwitch.setOnCheckedChangeListener(this);

		mSmsTrackingSwitch.setChecked(SmartSilencePreferences.getTrackAndAutoReplySms());
		mSmsTrackingSwitch.setOnCheckedChangeListener(this);
		
		mFollowVolumeSwitch.setChecked(DefaultSettingsPreferences.getDefaultSsFollowVolume());
		mFollowVolumeSwitch.setOnCheckedChangeListener(this);
		
		mVibrateSwitch.setChecked(DefaultSettingsPreferences.getDefaultSsVibrateState());
		mVibrateSwitch.setOnCheckedChangeListener(this);

		// info from preferences
		noOfCallsText.setText(DefaultSettingsPreferences.getEmergencyNoOfCalls() + " calls");
		emergencyTimetext.setText(DefaultSettingsPreferences.getEmergencyTime() + " minutes");
	}

	/**
	 * Shows or hides the display view either at once or with a drop-down animation, then swaps the
	 * header's expand/collapse icon; the icon changes immediately on both paths.
	 */
	private void doCollapse(int displayViewId, View v, boolean collapse, boolean animated) {

		if (!animated) {
			rootView.findViewById(displayViewId).setVisibility(collapse ? View.GONE : View.VISIBLE);
		} else {
			animatedView = v;
			final View dispV = rootView.findViewById(displayViewId);
			SonrDropDownAnimation anim = new SonrDropDownAnimation(dispV, 
					owner.getResources().getInteger(R.integer.anim_dropdown_time), collapse ? false : true);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(android.view.animation.Animation animation) {}

				@Override
				public void onAnimationRepeat(android.view.animation.Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Only the emergency header is compared, so any other animated header is
					// reported as the usage-log section.
					if (animatedView == emergencyV) {
						listener.emergencyExpand(emergencySectionView, emergencyCollapsed);
					} else {
						listener.usageLogExpand(usageLogSectionView, usageLogCollapsed);
					}

				}
			});

			dispV.startAnimation(anim);
		}
		((ImageView)v.findViewById(R.id.icon)).setImageResource(collapse ?
				R.drawable.ic_action_expand : R.drawable.ic_action_collapse);
	}

	/**
	 * Click path: flips the stored state and animates.
	 */
	private void collapseEmergency(View v) {
		emergencyCollapsed = !emergencyCollapsed;
		doCollapse(R.id.emergencyDisplay, emergencyV, emergencyCollapsed, true);
	}

	/**
	 * Sets an explicit state without animation and without calling the listener.
	 */
	public void collapseEmergency(boolean collapse) {
		emergencyCollapsed = collapse;
		doCollapse(R.id.emergencyDisplay, emergencyV, collapse, false);
	}

	private void collapseUsageLog(View v) {
		usageLogCollapsed = !usageLogCollapsed;
		doCollapse(R.id.usageLogDisplay, usageLogV, usageLogCollapsed, true);
	}

	public void collapseUsageLog(boolean collapse) {
		usageLogCollapsed = collapse;
		doCollapse(R.id.usageLogDisplay, usageLogV, collapse, false);
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {

		switch (v.getId()) {
		case R.id.disableNeverRingSwitch:
			if (isChecked) {
				// The warning opens only while the stored flag is still false. When the dialog
				// listener later calls setChecked(true), this branch runs again, finds the flag
				// already true and shows no second dialog.
				if(!DefaultSettingsPreferences.getDisableEmDetectForNeverRing()) {
					warnDialog = new WarningDialog(owner, R.id.disableNeverRingSwitch, warningDlgListener,
							owner.getString(R.string.disable_for_never_ring_warning));
					warnDialog.show();
				}
			} else {
				// Turning the switch off needs no confirmation and is saved at once.
				DefaultSettingsPreferences.setDisableEmDetectForNeverRing(false);
			}
			break;
		case R.id.ssSmsTrackingSwitch:
			SmartSilencePreferences.setTrackAndAutoReplySms(isChecked);
		break;
		case R.id.ssVibrateSwitch:
			DefaultSettingsPreferences.setDefaultSsVibrateState(isChecked);
			break;
		case R.id.ssFollowVolumeSwitch:
			DefaultSettingsPreferences.setDefaultSsFollowVolume(isChecked);
		break;
		}
	}

	/**
	 * Result of the never-ring warning. The preference is written only here when enabling, so
	 * until the user answers, the switch can show on while the stored value stays false.
	 */
	private ISonrDialog.OnClickListener warningDlgListener = new ISonrDialog.OnClickListener () {
		@Override
		public void onClick(Context context, int dialogId, int which, List<?> message) {
			switch (dialogId) {
			case R.id.disableNeverRingSwitch:
				try {
					// BUTTON_POSITIVE confirms the warning
					if (which != ISonrDialog.BUTTON_POSITIVE) {
						DefaultSettingsPreferences.setDisableEmDetectForNeverRing(false);
						// setChecked(false) re-enters onCheckedChanged, which writes false again;
						// the outcome stays consistent.
						mNeverRingSwitch.setChecked(false);
					} else {
						DefaultSettingsPreferences.setDisableEmDetectForNeverRing(true);
						mNeverRingSwitch.setChecked(true);
					}
				} catch (Exception e) {
					SonrLog.e(TAG, "unexpected error: " + e.getMessage());
				}
				break;
			}
		}
	};

	private void viewSsUsageLog(View v) {
		Intent smartSilenceActivity = new Intent(owner, SmartSilenceLogActivity.class);
		owner.startActivity(smartSilenceActivity);
	}

	/**
	 * Per-item handler for the tone picker: checking an item records it as the pending tone and
	 * plays a preview, and unchecking stops the preview.
	 */
	private ISonrDialog.OnItemClickListener singleSelectItemListener = new ISonrDialog.OnItemClickListener() {
		@Override
		public void onClick(Context context, int dialogId, int which, boolean checked) {
			if (!checked) {
				HdMedia.stop(HdMedia.PLAY_ID_PEEK);
			} else {
				try {
					emRingtoneId = which;
					emRingtone = hdAlarmTone.getName(which);
					HdMedia.play(new IHdMedia.PlayControls(owner, which));
				} catch (Exception e) {
					SonrLog.e(TAG, "unable to play track, error: " + e.getMessage());
				}
			}
		}
	};

	/**
	 * Shared result handler for both pickers, matching dialog id 10 for tones and 20 for groups.
	 */
	private ISonrDialog.OnClickListener singleSelectListener = new ISonrDialog.OnClickListener() {
		@Override
		public void onClick(Context context, int dialogId, int which, List<?> message) {
			BitSet currentPos = null;
			if (!message.isEmpty()) {
				try {
					// The selection arrives as a BitSet in the first message element. An empty
					// message or a BitSet with no bits set is treated as no selection.
					currentPos = (BitSet)message.get(0);
					if (currentPos.cardinality() == 0) {
						currentPos = null;
					}
				} catch (Exception e) {
					SonrLog.e(TAG, "unexpected error: " + e.getMessage());
				}
			}
			switch (dialogId) {
			case 10: // change tone
				// The preview stops whether the user saves or cancels.
				HdMedia.stop(HdMedia.PLAY_ID_PEEK);
				if (currentPos != null) {
					// The pending tone comes from the item listener, so saving stores whichever
					// item was last checked.
					DefaultSettingsPreferences.setEmergencyTone(emRingtoneId);
					prevEmRingtoneId = emRingtoneId;
					emergencyToneText.setText(getShortMessage(emRingtone));
				} else {
					// With no selection, the last stored tone is
					// restored.
					emRingtoneId = prevEmRingtoneId;
					emRingtone = hdAlarmTone.getName(emRingtoneId);
				}
				break;
			case 20: // change group
				if (currentPos != null) {
					// The first set bit is an index into targetIds. For example, bit 1 maps to id
					// 11, the second fixed entry added by addGroups.
					int pos = currentPos.nextSetBit(0);
					try {
						int groupId = targetIds.get(pos);
						SonrLog.d(TAG, "selected group: " + groupId);
						SmartSilencePreferences.setDefaultAction(groupId);
						unlistedBehaviorTV.setText(groupToString(groupId));
						unlistedBehaviorTV.setSelected(true);
					} catch (Exception e) {
						SonrLog.w(TAG, "unable to move contacts to group: " +
								pos + e.getMessage());
					}
				}
				// The lists are rebuilt by addGroups each time the group picker opens, so they are
				// cleared whether or not a group was chosen.
				targets = null;
				targetIds = null;
				break;
			default:
				break;
			}
			selectionDialog = null;
		}
	};

	/**
	 * Builds the group choices. The two fixed entries come first with ids 10 and 11, followed by
	 * auto-reply groups taken by position.
	 */
	private void addGroups() {
		int ii;
		targets = new ArrayList<String>();
		targetIds = new ArrayList<Integer>();
		targets.add(owner.getString(R.string.always_ring));
		targets.add(owner.getString(R.string.never_ring));
		targetIds.add(10);
		targetIds.add(11);
		// Positions run from 2 to one less than the group count. For example, a count of 5 adds
		// positions 2 and 3, giving four choices in all.
		for (ii = 2; ii < SmartSilencePreferences.getNumberOfGroups() - 1; ++ii) {
			int n = SmartSilencePreferences.getGroupIndexFromPosition(ii);
			targets.add(owner.getString(R.string.auto_reply) + "-" + SmartSilencePreferences.getGroupName(n));
			targetIds.add(SmartSilencePreferences.getGroupIdFromIndex(n));
		}
	}

	private void showSsGroupPicker() {
		try {
			int[] ids = new int[]
					{ R.layout.single_selection_dialog,
					R.layout.single_selection_item, 
					-1,
					R.id.save,
					R.id.cancel,
					R.id.selectnone,
					R.id.radioButton1,
					R.id.trackTitle,
					R.id.trackDuration,
					R.id.list,
					R.id.title, 
					R.string.unlisted_contact_behavior,
					R.id.customDivider
					};
			int[] columns = new int[2];
			// Dialog id 20 routes the result to the group branch of singleSelectListener. No item
			// listener is passed, so there is no preview. The initial selection is the position of
			// the current default action.
			selectionDialog = new SingleSelectionDialog(owner, 20, targets, -1, singleSelectListener, null, ids, columns,
					(SmartSilencePreferences.getGroupPositionFromId(SmartSilencePreferences.getDefaultAction())));
			selectionDialog.show();
		} catch (Exception e) {
			SonrLog.e(TAG, "unexpected error: " + e.getMessage());
		}

	}

	private void unlistedContactsBehavior(View v) {
		addGroups();
		showSsGroupPicker();
	}

	private void smartSilenceListManager(View v) {
		Intent smartSilenceActivity = new Intent(owner, SmartSilenceManagerActivity.class);
		owner.startActivity(smartSilenceActivity);
	}

	private void showToneMusicPicker() {
		try {
			int[] ids = new int[]
					{ R.layout.single_selection_dialog,
					R.layout.single_selection_item, 
					-1,
					R.id.save,
					R.id.cancel,
					R.id.selectnone,
					R.id.radioButton1,
					R.id.trackTitle,
					R.id.trackDuration,
					R.id.list,
					R.id.title, 
					R.string.select_alarm_tone,
					R.id.customDivider
					};
			int[] columns = new int[2];
			// Dialog id 10 routes the result to the tone branch. hdAlarmTone must already exist,
			// so updateValues has to run first. The pending tone id is the initial selection.
			selectionDialog = new SingleSelectionDialog(owner, 10, hdAlarmTone.getAllAlarmTones(),
					hdAlarmTone.getHaleToneIndex(), singleSelectListener, singleSelectItemListener, ids, columns, emRingtoneId);
			selectionDialog.show();
		} catch (Exception e) {
			SonrLog.e(TAG, "unexpected error: " + e.getMessage());
		}
	}

	/**
	 * Cycles the call count 3 → 5 → 10 → 3. Any value other than 3 or 5 resets to 3, so a stored
	 * 10 becomes 3.
	 */
	private void emergencyCalls(View v) {
		int e = DefaultSettingsPreferences.getEmergencyNoOfCalls();
		switch (e) {
		case 3: e = 5; break;
		case 5: e = 10; break;
		default: e = 3; break;
		}
		DefaultSettingsPreferences.setEmergencyNoOfCalls(e);
		noOfCallsText.setText(DefaultSettingsPreferences.getEmergencyNoOfCalls() + " calls");
	}

	/**
	 * Cycles the window 5 → 10 → 20 → 30 → 5 minutes. Any value outside 5, 10 and 20 resets to 5.
	 */
	private void emergencyTime(View v) {
		int e = DefaultSettingsPreferences.getEmergencyTime();

		switch (e) {
		case 5: e = 10; break;
		case 10: e = 20; break;
		case 20: e = 30; break;
		default: e = 5; break;
		}
		DefaultSettingsPreferences.setEmergencyTime(e);
		emergencyTimetext.setText(DefaultSettingsPreferences.getEmergencyTime() + " minutes");
	}

	/**
	 * Toggling the switch fires onCheckedChanged, so tapping the row behaves exactly like tapping
	 * the switch, warning dialog included.
	 */
	private void onClickDisable4NeverRing(View v) {
		mNeverRingSwitch.setChecked(!mNeverRingSwitch.isChecked());
	}

	private void onClickTrackSMS(View v) {
		mSmsTrackingSwitch.setChecked(!mSmsTrackingSwitch.isChecked());
	}
	private void onClickFollowVolume(View v) {
		mFollowVolumeSwitch.setChecked(!mFollowVolumeSwitch.isChecked());
	}
	
	private void onClickVibrate(View v) {
		mVibrateSwitch.setChecked(!mVibrateSwitch.isChecked());
	}
	
	/**
	 * Routes each row click by view id to its handler. Ids with no case are ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.unlistedContactsBehavior:
			unlistedContactsBehavior(v);
			break;
		case R.id.smartSilenceListManager:
			smartSilenceListManager(v);
			break;
		case R.id.automaticSmsLayout:
			// The automatic-SMS row opens the smart-silence log screen.
			viewSsUsageLog(v);
			break;
		case R.id.emergencyView:
			collapseEmergency(v);
			break;
		case R.id.emergencyCalls:
			emergencyCalls(v);
			break;
		case R.id.emergencyTimeLayout:
			emergencyTime(v);
			break;
		case R.id.disable4NeverRing:
			onClickDisable4NeverRing(v);
			break;
		case R.id.onEmergencyToneClick:
			showToneMusicPicker();
			break;
		case R.id.usageLogView:
			collapseUsageLog(v);
			break;
		case R.id.trackSms:
			onClickTrackSMS(v);
			break;
		case R.id.ssVibrate:
			onClickVibrate(v);
			break;
		case R.id.followVolume:
			onClickFollowVolume(v);
			break;
		}
	}

}
