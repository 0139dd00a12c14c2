/*
 * Shows the stored smart silence log and lets the user clear it, call or text a logged number, or
 * add that number to a ring or auto reply group. onCreate loads the log into the list and picks
 * between the list and an empty placeholder. A row's options button runs onOptions, which records
 * the row's log id, builds the group choices and opens a picker. The picker result goes to
 * singleSelectListener, which may open a warning whose result goes to addDlgListener. Both
 * listeners read currentLogId and targetGroup, so these must survive from the picker through the
 * warning.
 */
package com.brasaren.alarm.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.brasaren.alarm.HdFragmentActivity;
import com.brasaren.alarm.adapters.SsLogAdapter;
import com.brasaren.alarm.entities.ContactEntity;
import com.brasaren.alarm.entities.SsLogEntity;
import com.brasaren.alarm.preferences.SmartSilencePreferences;
import com.brasaren.alarm.utils.DataManager;
import com.brasaren.alarm.utils.WarningDialog;
import com.brasaren.alarmdock.R;
import com.brasaren.dock.SonrLog;
import com.brasaren.utils.SonrViewUtils;
import com.brasaren.widget.interfaces.ISonrDialog;
import com.brasaren.widget.selection.SingleSelectionDialog;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class SmartSilenceLogActivity extends HdFragmentActivity {

	private static final String TAG = SmartSilenceLogActivity.class.getSimpleName();
	private SsLogAdapter mAdapter;
	private ListView mList;
	private WarningDialog warnDialog;
	private SingleSelectionDialog selectionDialog;
	/**
	 * View id of the row whose options button was pressed last; both selection listeners look the
	 * log entry up again by this id.
	 */
	private int currentLogId;
	/**
	 * Picker labels; targetIds holds the group id at the same index, so both lists must always be
	 * filled together.
	 */
	private List<String> targets;
	private List<Integer> targetIds;
	private int targetGroup;
	
	private ISonrDialog.OnClickListener clearDlgListener = new ISonrDialog.OnClickListener() {
		@Override
		public void onClick(Context ctx, int tag, int which, List<?> args) {
			// Only BUTTON_POSITIVE clears the log and swaps the list for the empty
			// placeholder. Any other result leaves everything as it was.
			if (which == ISonrDialog.BUTTON_POSITIVE) {
				try {
					DataManager.deleteSsLog();
					findViewById(R.id.na).setVisibility(View.VISIBLE);
					findViewById(R.id.clear).setVisibility(View.GONE);
					mList.setVisibility(View.GONE);
				} catch (Exception e) {
					SonrLog.e(TAG, "unexpected error: " + e.getMessage());
				}
			}
		}
	};
	
	private ISonrDialog.OnClickListener singleSelectListener = new ISonrDialog.OnClickListener() {
		@Override
		public void onClick(Context ctx, int tag, int which, List<?> args) {
			// Only a non-empty BitSet in the first argument counts as a choice; an empty set, no
			// arguments or a failed cast leave sel null and change nothing.
			BitSet sel = null;
			if (!args.isEmpty()) {
				try {
					sel = (BitSet) args.get(0);
					if (sel.cardinality() == 0) {
						sel = null;
					}
				} catch (Exception e) {
					SonrLog.e(TAG, "unexpected error: " + e.getMessage());
				}
			}
			if (sel != null) {
				// The first set bit is the picked position, which is also the index into
				// targetIds.
				int pos = sel.nextSetBit(0);
				try {
					targetGroup = getGroupId(pos);
					SsLogEntity ele = DataManager.getLogById(currentLogId);
					// 0 means add the number, 1 means it is already where it should be and nothing
					// happens, 2 means it sits in a conflicting group and the user is warned.
					int errorCode = 0;
					if (DataManager.existsAlready(ele.getNumber())) {
						ContactEntity dupE = DataManager.getContactByNumber(ele.getNumber());
						int grp = dupE.getGroup();
						// a number may be both in always/never ring (10/11) and in auto reply (32768)
						if (grp != targetGroup && (targetGroup != 32768 || (grp & 0x8000) == 0)) {
							if (!(targetGroup == 32768 && (grp == 10 || grp == 11)) && !((targetGroup == 10 || targetGroup == 11) && grp == 32768)) {
								errorCode = 2;
								
							} else {
								ele.setGroup(grp | targetGroup);
								SonrLog.d(TAG, "setting to group: " + (grp | targetGroup));
							}
						} else {
							errorCode = 1;
						}
					}
					// Code 1 has no case, so a duplicate in the same group is dropped without any
					// message.
					switch (errorCode) {
					case 0:
						switch (targetGroup) {
						case 10:
							DataManager.addToAlwaysRing(ele);
							break;
						case 11:
							DataManager.addToNeverRing(ele);
							break;
						default:
							// Every id other than 10 and 11 is an auto reply group id, turned into
							// its index first.
							DataManager.addToAutoReply(SmartSilencePreferences.getGroupIndexFromId(targetGroup), ele);
							break;
						}
						break;
					case 2:
						warnDialog = new WarningDialog(SmartSilenceLogActivity.this, 0, addDlgListener, getString(R.string.duplicate_entry_warning), true, false, (String) null, getString(R.string.move_and_add_anyway));
						warnDialog.show();
						break;
					}
				} catch (Exception e) {
					SonrLog.w(TAG, "unable to move contacts to group: " + pos + e.getMessage());
				}
			}
			// Cleared for every result, including cancel, so each options press rebuilds the
			// lists.
			selectionDialog = null;
			targets = null;
			targetIds = null;
		}
	};
	
	private ISonrDialog.OnClickListener addDlgListener = new ISonrDialog.OnClickListener() {
		@Override
		public void onClick(Context ctx, int tag, int which, List<?> args) {
			if (which == ISonrDialog.BUTTON_POSITIVE) {
				try {
					// Relies on currentLogId and targetGroup left by the last picker choice.
					SsLogEntity ele = DataManager.getLogById(currentLogId);
					ContactEntity p = DataManager.getContactByNumber(ele.getNumber());
					if (p != null) {
						// Moves the existing contact from its current group to the chosen one.
						DataManager.moveContact(p.getId(), p.getGroup(), targetGroup, false);
					}
				}
				catch (Exception e) {
					SonrLog.e(TAG, "unexpected error: " + e.getMessage());
				}
			}
			warnDialog = null;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ss_log);
		mList = (ListView) findViewById(R.id.contactList);
		mAdapter = new SsLogAdapter(this, false);
		ArrayList<SsLogEntity> logs = DataManager.getSsLog();
		// With no entries the placeholder replaces both the list and the clear button.
		if (logs.size() < 1) {
			findViewById(R.id.na).setVisibility(View.VISIBLE);
			findViewById(R.id.clear).setVisibility(View.GONE);
			mList.setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.na).setVisibility(View.GONE);
			findViewById(R.id.clear).setVisibility(View.VISIBLE);
			mList.setVisibility(View.VISIBLE);
		}
		mAdapter.setSpecials(logs);
		mList.setAdapter(mAdapter);
		// Opening this screen marks the log as seen.
		SmartSilencePreferences.setNewLog(false);
	}
	
	@Override
	protected void onDestroy() {
		mAdapter = null;
		mList = null;
		// Open dialogs are dismissed here so none stays on screen after the activity is gone.
		if (warnDialog != null) {
			warnDialog.dismiss();
			warnDialog = null;
		}
		if (selectionDialog != null) {
			selectionDialog.dismiss();
			selectionDialog = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	public void onClear(View v) {
		warnDialog = new WarningDialog(this, 0, clearDlgListener, getString(R.string.clear_all_entry_warning), false, true, (String) null, null);
		warnDialog.show();
	}
	
	private void addAutoReplyGroups() {
		// Starts at position 2; each later position adds one label and its group id in the same
		// order.
		for (int ii = 2; ii < SmartSilencePreferences.getNumberOfGroups(); ii++) {
			int index = SmartSilencePreferences.getGroupIndexFromPosition(ii);
			targets.add(getString(R.string.auto_reply) + "-" + SmartSilencePreferences.getGroupName(index));
			targetIds.add(SmartSilencePreferences.getGroupIdFromIndex(index));
		}
	}
	
	private int getGroupId(int index) {
		return targetIds.get(index);
	}

	public void onOptions(View v) {
		// The row's log id is stored as the view id three parents above the tapped button.
		View menu = (View) v.getParent().getParent().getParent();
		currentLogId = menu.getId();
		targets = new ArrayList<String>();
		targetIds = new ArrayList<Integer>();
		targets.add(getString(R.string.always_ring));
		targets.add(getString(R.string.never_ring));
		targetIds.add(10);
		targetIds.add(11);
		addAutoReplyGroups();
		showMoveToPicker();
	}
	
	private void showMoveToPicker() {
		try {
			int[] views = new int[] { 
				R.layout.single_selection_dialog, 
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
				R.string.add_number_to,
				R.id.customDivider
			};
			int[] ids = new int[2];
			// The user's choice is delivered to singleSelectListener.
			selectionDialog = new SingleSelectionDialog(this, 0, targets, -1, singleSelectListener, null, views, ids, 0);
			selectionDialog.show();
		} catch (Exception e) {
			SonrLog.e(TAG, "unexpected error: " + e.getMessage());
		}
	}
	
	public void onCall(View v) {
		if (!SonrViewUtils.isDoubleClick()) {
			View menu = (View) v.getParent().getParent().getParent();
			int id = menu.getId();
			SsLogEntity ele = DataManager.getLogById(id);
			// Numbers shorter than 3 characters are ignored; ACTION_DIAL only opens the dialer
			// with the number filled in.
			if (ele != null && ele.getNumber().length() >= 3) {
				String uri = "tel:" + ele.getNumber();
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(uri));
				startActivity(intent);
			}
		}
	}
	
	public void onSms(View v) {
		if (!SonrViewUtils.isDoubleClick()) {
			View menu = (View) v.getParent().getParent().getParent();
			int id = menu.getId();
			SsLogEntity ele = DataManager.getLogById(id);
			if (ele != null && ele.getNumber().length() >= 3) {
				// The sms scheme with the number opens a messaging screen addressed to it.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", ele.getNumber(), null));
				startActivity(intent);
			}
		}
	}
	
	@Override
	protected boolean gotoSleep(int state) {
		// Only SCREEN_TIMEOUT closes the screen. false is returned in every case.
		if (state == SCREEN_TIMEOUT) {
			finish();
		}
		return false;
	}
	
}
