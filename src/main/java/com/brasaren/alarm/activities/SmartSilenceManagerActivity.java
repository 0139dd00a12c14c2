/*
 * Manages the call-silencing lists shown as pager tabs. Position 0 is the always-ring list, 1 is
 * the never-ring list, later positions are auto-reply groups, and the last position is the
 * blacklist auto-reply group. Tab taps, arrows and swipes all reach selectTab through
 * onPageSelected, and selectTab stores the position in the static AppPersistency.currentTab; most
 * actions then read that value to find the group index through SmartSilencePreferences. Bulk
 * changes (clearing a list, adding picked phone contacts, moving duplicates) run as AsyncTasks
 * that lock the screen orientation with preserveOrientation and restore it in onPostExecute,
 * sharing the single progressDialog field. Single deletions can be undone through an HdUndoBar
 * whose token carries the contact id.
 */
package com.brasaren.alarm.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneNumberUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.brasaren.alarm.HdFragment;
import com.brasaren.alarm.HdFragmentActivity;
import com.brasaren.alarm.adapters.SsPagerAdapter;
import com.brasaren.alarm.entities.ContactEntity;
import com.brasaren.alarm.fragments.SsListFragment;
import com.brasaren.alarm.preferences.SmartSilencePreferences;
import com.brasaren.alarm.utils.AppPersistency;
import com.brasaren.alarm.utils.AutoReplySMSDialog;
import com.brasaren.alarm.utils.DataManager;
import com.brasaren.alarm.utils.HdUndoBar;
import com.brasaren.alarm.utils.NewNameDialog;
import com.brasaren.alarm.utils.RenameDialog;
import com.brasaren.alarm.utils.WarningDialog;
import com.brasaren.alarmdock.R;
import com.brasaren.dock.SonrLog;
import com.brasaren.utils.SonrViewUtils;
import com.brasaren.widget.interfaces.ISonrDialog;
import com.brasaren.widget.multiselection.MultiSelectionDialog;
import com.brasaren.widget.selection.SingleSelectionDialog;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;

public class SmartSilenceManagerActivity extends HdFragmentActivity implements HdUndoBar.UndoListener, ISonrDialog.OnClickListener {

    private static final String TAG = SmartSilenceManagerActivity.class.getSimpleName();
   	ViewPager mViewPager;
    SsPagerAdapter hdPagerAdapter;
    FragmentManager fragmentManager;
    private Cursor contactCursor;
	private ProgressDialog progressDialog;
	private Drawable customProgress;
    /**
     * Labels shown by the move-to picker, kept index-for-index in step with targetIds so that a
     * picked row position maps straight to a group id; both are rebuilt in onOptions and cleared
     * when the picker answers.
     */
    private List<String> targets;
    /**
     * Group ids matching the labels in targets at the same index; read through getGroupId.
     */
    private List<Integer> targetIds;
    private View prevView;
    private View nextView;
    private View selectedTabView, bottomBarView;
    private SingleSelectionDialog selectionDialog;
    /**
     * Pager position of the tab whose view is highlighted, kept so the previous fragment can be
     * told it lost selection.
     */
    private int selectedPosition;
    private MultiSelectionDialog mSelectionDialog;
    private WarningDialog warnDialog;
    /**
     * Id of the row view whose options button was tapped, taken as the contact id to move once a
     * target is picked.
     */
    private int moveItemId;
    private AutoReplySMSDialog smsDialog;
    private RenameDialog renameDialog;
    /**
     * Contacts found by AddToList that already sit in a conflicting group; kept until the user
     * decides whether to move them, then consumed by AddDuplicated.
     */
    private List<ContactEntity> duplicatedEntries;
    private HdUndoBar undoBar;

    public static final String GROUP_ALWAYS_RING  = "AlwaysRing";
    public static final String GROUP_NEVER_RING  = "NeverRing";
    public static final String GROUP_AUTO_REPLY  = "AutoReply";

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_smart_silence_manager);

        // The action buttons are drawn half transparent, as are the prev/next arrows below.
        SonrViewUtils.setAlpha(findViewById(R.id.clear), 0.5F);
        SonrViewUtils.setAlpha(findViewById(R.id.addGroup), 0.5F);
        SonrViewUtils.setAlpha(findViewById(R.id.addNew), 0.5F);

        prevView = findViewById(R.id.prev);
        nextView = findViewById(R.id.next);
        SonrViewUtils.setAlpha(prevView, 0.5F);
        SonrViewUtils.setAlpha(nextView, 0.5F);
        bottomBarView = findViewById(R.id.bottomBar);
        bottomBarView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// prevent anything underneath
			}
		});
        // Undo callbacks come back to this activity through onUndo and onConfirm.
        undoBar = new HdUndoBar(findViewById(R.id.undoView), this);

    	// Loaded once and reused by every ProgressDialog the bulk tasks create.
    	customProgress = getResources().getDrawable(R.drawable.custom_progress);
        
        // hide external UI for portrait mode
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        	findViewById(R.id.icon0).setVisibility(View.GONE);
        	findViewById(R.id.icon1).setVisibility(View.GONE);
        	findViewById(R.id.icon2).setVisibility(View.GONE);
        }

    	fragmentManager = getSupportFragmentManager();
        hdPagerAdapter = new SsPagerAdapter(fragmentManager);
        mViewPager = (ViewPager)findViewById(R.id.pager);
        mViewPager.setAdapter(hdPagerAdapter);
        // Every page change, whether from a swipe or setCurrentItem, updates the tab highlight and
        // hides any pending undo bar, so an undo never outlives a tab switch.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
			@Override
			public void onPageSelected(int arg0) {
				selectTab(arg0);
                if((undoBar != null) && undoBar.isVisible()) { undoBar.hideUndoBar(true); }
			}        	
        }
        );
        mViewPager.setCurrentItem(AppPersistency.currentTab);
        // selectTab is also called directly because the page listener may not fire when the pager
        // is already on the restored item, such as tab 0 on a fresh pager.
        selectTab(AppPersistency.currentTab);
    }

    @Override
    protected void onDestroy() {
    	// Each open dialog is dismissed so that none stays attached to the destroyed window; the
    	// references are cleared so the callbacks cannot reach a dead activity.
    	if(progressDialog != null) { progressDialog.dismiss(); progressDialog = null; }
        if(warnDialog != null) { warnDialog.dismiss(); warnDialog = null; }
    	if(selectionDialog != null) { selectionDialog.dismiss(); selectionDialog = null; }
    	if(mSelectionDialog != null) { mSelectionDialog.dismiss(); mSelectionDialog = null; }
        if(smsDialog != null) { smsDialog.dismiss(); smsDialog = null; }
        if(renameDialog != null) { renameDialog.dismiss(); renameDialog = null; }
        if(mViewPager != null) { 
        	mViewPager.setOnPageChangeListener(null);
        	hdPagerAdapter = null;
        	mViewPager = null;
        }
        fragmentManager = null;
        // The cursor comes from the contact picker's search and is owned here, so it has to be
        // closed here.
        if(contactCursor != null) { contactCursor.close(); contactCursor = null; }
        prevView = nextView = null;
        if((undoBar != null) && undoBar.isVisible()) { undoBar.hideUndoBar(true); }
        undoBar = null;
        clearDlgListener = null;
        addDlgListener = null;
        duplicatedEntries = null;
        bottomBarView.setOnClickListener(null);
        bottomBarView = null;

        SonrViewUtils.releaseActivityContext(this);
    	super.onDestroy();
    }

    /**
     * Highlights the tab view for a pager position and shows or hides the arrows at the ends.
     * Position 0 hides prev; position 2 and above share the tab2 view, and next hides once the
     * position reaches the last group. Example: with 5 groups, position 4 is at least 4, so next
     * is hidden. The position is then saved as the current tab.
     */
    private void selectTab(int position) {
    	switch(position){
    	case 0: selectTab(findViewById(R.id.tab0), 0); prevView.setVisibility(View.INVISIBLE); nextView.setVisibility(View.VISIBLE); break;
    	case 1: selectTab(findViewById(R.id.tab1), position); prevView.setVisibility(View.VISIBLE); nextView.setVisibility(View.VISIBLE); break;
    	default: 
    		selectTab(findViewById(R.id.tab2), position); 
    		prevView.setVisibility(View.VISIBLE); 
    		if(position >= (SmartSilencePreferences.getNumberOfGroups() - 1)) { nextView.setVisibility(View.INVISIBLE); }
    		else { nextView.setVisibility(View.VISIBLE); }
    		break;
    	}
    	AppPersistency.currentTab = position;
    }

    @SuppressLint("NewApi")
	private void selectTab(View v, int position) {
    	SonrLog.d(TAG, "selecting tab: " + position + "@" + selectedTabView);
    	if(selectedTabView != null) {
    		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
    			selectedTabView.setBackgroundDrawable(null);
    		}
    		else {
    			selectedTabView.setBackground(null);
    		}
    		// selectedPosition still holds the previous tab here, so the old fragment is told it
    		// lost focus before the field is overwritten.
    		HdFragment hf = (HdFragment)hdPagerAdapter.getItem(selectedPosition);
    		if(hf != null) { hf.onSelected(false); }
    	}
    	selectedTabView = v;
    	selectedTabView.setBackgroundResource(R.drawable.tab_active);
    	selectedPosition = position;
    	this.resetScreenTimer();
    	HdFragment hf = (HdFragment)hdPagerAdapter.getItem(position);
    	if(hf!=null) { hf.onSelected(true); }
    }
    
    /**
     * The tab buttons only move the pager; the highlight and the saved tab follow through
     * onPageSelected.
     */
    public void onAlwaysRing(View v) {
    	mViewPager.setCurrentItem(0);
    }

    public void onNeverRing(View v) {
    	mViewPager.setCurrentItem(1);
    }
    
    public void onAutoReply(View v) {
    	mViewPager.setCurrentItem(2);
    }
    
    /**
     * Steps back one page unless already on the first page.
     */
    public void onPrevPage(View v) {
        if((undoBar != null) && undoBar.isVisible()) { undoBar.hideUndoBar(true); }
    	if(AppPersistency.currentTab > 0) {
    		mViewPager.setCurrentItem(AppPersistency.currentTab - 1);
    	}
    }

    public void onNextPage(View v) {
        if((undoBar != null) && undoBar.isVisible()) { undoBar.hideUndoBar(true); }
    	// Only advances while a later group position exists; with 5 groups, tab 3 may move to 4
    	// but tab 4 stays put.
    	if(AppPersistency.currentTab < (SmartSilencePreferences.getNumberOfGroups() - 1)) {
    		mViewPager.setCurrentItem(AppPersistency.currentTab + 1);
    	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rc = true;

        // While the undo bar is showing, Back only hides it and the key counts as handled, so the
        // activity stays open.
        if((keyCode == KeyEvent.KEYCODE_BACK) && (undoBar != null) && undoBar.isVisible()) {
            undoBar.hideUndoBar(true);
        }
        else {
            rc = super.onKeyDown(keyCode, event);
        }
        return rc;
    }

    public void onDone(View v) {
    	finish();
    }
    
    /**
     * Adds every auto-reply group position from 2 up to, but not including, the last position,
     * skipping the position given as exclude. Example: with 5 groups and exclude 3, only position
     * 2 is added. Positions whose group index is negative are skipped, so the two lists stay the
     * same length.
     */
    private void addAutoReplyGroups(int exclude) {
    	for(int ii = 2; ii < (SmartSilencePreferences.getNumberOfGroups() - 1); ii++) {
    		if(ii == exclude) { continue; }
    		int index = SmartSilencePreferences.getGroupIndexFromPosition(ii);
    		if(index >= 0) {
   	    		targets.add(getString(R.string.auto_reply) + "-" + SmartSilencePreferences.getGroupName(index));
   	    		targetIds.add(SmartSilencePreferences.getGroupIdFromIndex(index));
    		}
    	}
    }
    
    /**
     * Maps a picker row position to the group id at the same index; it only works while targetIds
     * is filled, between onOptions and the picker's answer.
     */
    private int getGroupId(int index) {
    	return targetIds.get(index);
    }
    
    /**
     * Builds the move-to list for the tapped contact, always leaving out the tab the contact is
     * on. Ids 10 and 11 go with the always-ring and never-ring labels and 32768 with the blacklist
     * label. From an auto-reply tab the other auto-reply groups are offered, and the blacklist
     * entry only when the current tab is not the blacklist itself.
     */
    public void onOptions(View v) {
        if((undoBar != null) && undoBar.isVisible()) { undoBar.hideUndoBar(true); }
    	// The options button sits two levels below the row view whose id is the contact id.
    	moveItemId = ((View)v.getParent().getParent()).getId();
    	targets = new ArrayList<String>();
    	targetIds = new ArrayList<Integer>();
    	switch(AppPersistency.currentTab) {
    	default:
    		targets.add(getString(R.string.always_ring));
    		targets.add(getString(R.string.never_ring));
    		targetIds.add(10);
    		targetIds.add(11);
    		addAutoReplyGroups(AppPersistency.currentTab);
    		if(AppPersistency.currentTab != (SmartSilencePreferences.getNumberOfGroups() - 1)) {
    			targets.add(getString(R.string.auto_reply) + "-" + getString(R.string.blacklist));
    			targetIds.add(32768);
    		}
    		break;
    	case 0:
    		targets.add(getString(R.string.never_ring));
    		targetIds.add(11);
    		addAutoReplyGroups(-1);
    		targets.add(getString(R.string.add_to) + " " + getString(R.string.auto_reply) + "-" + getString(R.string.blacklist));
			targetIds.add(32768);
    		break;
    	case 1:
    		targets.add(getString(R.string.always_ring));
    		targetIds.add(10);
    		addAutoReplyGroups(-1);
    		targets.add(getString(R.string.add_to) + " " + getString(R.string.auto_reply) + "-" + getString(R.string.blacklist));
			targetIds.add(32768);
    		break;
    	}
    	showMoveToPicker();
    }
    
    private void showMoveToPicker() {
    	try {
	    	// Layout, view and string ids handed to SingleSelectionDialog, which reads them by
	    	// position; the order must stay as it is.
	    	int[] ids = new int[] {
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
	    			R.string.move_contact_to,
	    			R.id.customDivider };
	
	    	int[] columns = new int[2];
	    	 			
	    	// No row is preselected (-1); the answer arrives in singleSelectListener.
	    	selectionDialog = new SingleSelectionDialog(this, 0, targets, -1, singleSelectListener, null, ids, columns, 0);
	    	selectionDialog.show();
    	}
    	catch(Exception ex) {
    		SonrLog.e(TAG, "unexpected error: " + ex.getMessage());
    	}
    }


    /**
     * Renaming is offered only for tabs at position 5 or above, and not for the last, blacklist
     * tab; the answer comes back to onClick as viewId 20.
     */
    public void onGroupName(View v) {
		
    	if((AppPersistency.currentTab>=5) && (AppPersistency.currentTab != (SmartSilencePreferences.getNumberOfGroups() - 1))) {
    		int index = SmartSilencePreferences.getGroupIndexFromPosition(AppPersistency.currentTab);
    		String currentName = SmartSilencePreferences.getGroupName(index);
    		renameDialog = new RenameDialog(this, 20, this, getString(R.string.rename_auto_reply_group), currentName, currentName);
    		renameDialog.show();
    	}
    }
    
    /**
     * Any auto-reply tab except the blacklist may edit its reply text; the answer comes back to
     * onClick as viewId 10.
     */
    public void onGroupSms(View v) {
    	if((AppPersistency.currentTab>=2) && (AppPersistency.currentTab != (SmartSilencePreferences.getNumberOfGroups() - 1))) {
    		int index = SmartSilencePreferences.getGroupIndexFromPosition(AppPersistency.currentTab);
    		String currentMessage = SmartSilencePreferences.getGroupSms(index);
    		String defaultMsg = SmartSilencePreferences.getGroupDefaultSms(index);
    		smsDialog = new AutoReplySMSDialog(this, 10, this, currentMessage, defaultMsg, SmartSilencePreferences.getGroupName(index));
    		smsDialog.show();
    	}
    }

    @Override
    public void onClick(Context context, int viewId, int which, List<?> message) {
        switch (viewId) {

            case 10:
                // Only BUTTON_POSITIVE with a non-empty message saves. viewId 10 matches the id
                // given to AutoReplySMSDialog in onGroupSms.
                if ((which == ISonrDialog.BUTTON_POSITIVE) && !message.isEmpty()) {
                    String msg = (String)message.get(0);
                    int index = SmartSilencePreferences.getGroupIndexFromPosition(AppPersistency.currentTab);
                    SmartSilencePreferences.setGroupSms(index, msg);
                    SsListFragment sf = (SsListFragment) hdPagerAdapter.getItem(AppPersistency.currentTab);
                    if (sf != null) {
                        sf.refresh();
                    }
                }
                smsDialog = null;
                break;

            // viewId 20 matches the RenameDialog id from onGroupName; a positive answer with a
            // non-empty message stores the new group name and refreshes the tab.
            case 20:
                if ((which == ISonrDialog.BUTTON_POSITIVE) && !message.isEmpty()) {
                    String msg = (String)message.get(0);
                    int index = SmartSilencePreferences.getGroupIndexFromPosition(AppPersistency.currentTab);
                    SmartSilencePreferences.setGroupName(index, msg);
                    SsListFragment sf = (SsListFragment) hdPagerAdapter.getItem(AppPersistency.currentTab);
                    if (sf != null) {
                        sf.refresh();
                    }
                }
                renameDialog = null;
                break;

            default:
                break;

        }
    }

    /**
     * Handles the move-to picker's answer. The answer is a BitSet whose first set bit is the
     * chosen row; an empty set counts as a cancel. The row is mapped through targetIds, the
     * contact is moved from the current tab's group, and the pager is rebuilt and reselected on
     * the same tab. The picker state is dropped in every case.
     */
    private ISonrDialog.OnClickListener singleSelectListener = new ISonrDialog.OnClickListener() {
        @Override
        public void onClick(Context context, int id, int which, List<?> message) {
            BitSet bs = null;
            if( !message.isEmpty() ) {
                try {
                    // A payload that is not a BitSet is caught and logged, and bs stays non-null
                    // only when the cast succeeded.
                    bs = (BitSet) message.get(0);
                    if (bs.cardinality() == 0) {
                        bs = null;
                    }
                } catch (Exception ex) {
                    SonrLog.e(TAG, "unexpected error: " + ex.getMessage());
                }
            }
            if (bs != null) {
                int position = bs.nextSetBit(0);
                try {
                    int groupId = getGroupId(position);
                    int index = SmartSilencePreferences.getGroupIndexFromPosition(AppPersistency.currentTab);
                    int currentGroup = SmartSilencePreferences.getGroupIdFromIndex(index);
                    DataManager.moveContact(moveItemId, currentGroup, groupId, true);
                    hdPagerAdapter.notifyDataSetChanged();
                    mViewPager.setCurrentItem(AppPersistency.currentTab);
                    selectTab(AppPersistency.currentTab);
                } catch (Exception ex) {
                    SonrLog.w(TAG, "unable to move contacts to group: " + position + ex.getMessage());
                }
            }
            selectionDialog = null;
            targets = null;
            targetIds = null;
        }
    };
    
    /**
     * Removes the contact from the current tab's fragment right away and offers an undo whose
     * token holds the contact id under "id".
     */
    public void onDelete(View v) {
    	int contactId = ((View)v.getParent().getParent()).getId();
    	SsListFragment sf = (SsListFragment) hdPagerAdapter.getItem(AppPersistency.currentTab);
    	if(sf == null) { SonrLog.w(TAG, "unable to get current tab"); }
    	else {
    		sf.deleteId(contactId);
            Bundle token = new Bundle();
            token.putInt("id", contactId);
            if(undoBar != null) {
            	undoBar.showUndoBar(false, getString(R.string.contact_deleted), token, 0);
            }
    	}
    }

    /**
     * Restores the deleted id into the fragment of whatever tab is current; the bar is hidden on
     * every tab change, so this is the tab where the delete happened.
     */
    @Override
    public void onUndo(Parcelable token) {
        Bundle bdl = (Bundle) token;
        SsListFragment sf = (SsListFragment) hdPagerAdapter.getItem(AppPersistency.currentTab);
        if (sf != null) {
           sf.undeleteId(bdl.getInt("id"));
        }
    }

	@Override
	public void onConfirm(Parcelable token) {
		// not needed
	}


    /**
     * Creates a new auto-reply group from the entered name. getNextAvailableGroupIndex returns -1
     * when no slot is free, and then nothing happens. Otherwise the group gets the name and no
     * reply text, is enabled, and the pager is rebuilt and moved to the new group's position.
     */
    private ISonrDialog.OnClickListener nameDlgListener = new ISonrDialog.OnClickListener() {
        @Override
        public void onClick(Context context, int id, int which, List<?> message) {
            try{
                if ((which == ISonrDialog.BUTTON_POSITIVE) && !message.isEmpty()) {
                    String name = (String) message.get(0);
                    int group = SmartSilencePreferences.getNextAvailableGroupIndex();
                    if (group != -1) {
                        SmartSilencePreferences.setGroupName(group, name);
                        SmartSilencePreferences.setGroupSms(group, null);
                        SmartSilencePreferences.enableGroup(group);
                        hdPagerAdapter.notifyDataSetChanged();
                        int newTab = SmartSilencePreferences.getGroupPositionFromIndex(group);
                        mViewPager.setCurrentItem(newTab);
                        selectTab(newTab);
                    }
                }
            }catch (Exception ex) {
                SonrLog.e(TAG, "unexpected error: " + ex.getMessage());
            }
        }
    };

    /**
     * The new-name dialog answers through nameDlgListener.
     */
    public void onAddGroup(View v) {
        if ((undoBar != null) && undoBar.isVisible()) {
            undoBar.hideUndoBar(true);
        }
        NewNameDialog nnd = new NewNameDialog(this, nameDlgListener, getString(R.string.create_auto_reply_group), getString(R.string.new_group), 30);
        nnd.show();
    }

    public void onClear(View v) {
        if ((undoBar != null) && undoBar.isVisible()) {
            undoBar.hideUndoBar(true);
        }
        // The extra delete-this-group choice is offered only on tabs after position 4 that are not
        // the blacklist tab; on other tabs that label is null.
        warnDialog = new WarningDialog(this, 0, clearDlgListener, getString(R.string.clear_all_entry_warning),
                false, true, (String)null, ((AppPersistency.currentTab > 4) && (AppPersistency.currentTab != (SmartSilencePreferences.getNumberOfGroups() - 1)))?(getString(R.string.delete_this_group)):(String)null);
        warnDialog.show();
    }

    /**
     * A positive answer clears the list; a non-null message is taken as the request to also delete
     * the group.
     */
    private ISonrDialog.OnClickListener clearDlgListener = new ISonrDialog.OnClickListener(){

        @Override
        public void onClick(Context context, int id, int which, List<?> message) {
            if (which == ISonrDialog.BUTTON_POSITIVE) {
                try {
                    do_clear((message != null)?true:false);
                } catch (Exception ex) {
                    SonrLog.e(TAG, "unexpected error: " + ex.getMessage());
                }
            }
        }
    };

    /**
     * Starts clearing the current tab. The group index is passed as the delete flag, so 0 means
     * the group is kept. The progress dialog is prepared here but only shown by the task once
     * progress arrives. The orientation is locked first so a rotation cannot recreate the activity
     * while the task runs, and the task restores the old value.
     */
    private void do_clear(boolean delete) {
        int deleteThisGroup = 0;
        int currentGroup = -1;
    	try {
    		int index = SmartSilencePreferences.getGroupIndexFromPosition(AppPersistency.currentTab);
    		if(delete) { deleteThisGroup = index; }

	    	progressDialog = new ProgressDialog(this);
	    	progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    	progressDialog.setProgress(0);
	    	progressDialog.setCancelable(false);
	    	progressDialog.setCanceledOnTouchOutside(false);
	    	progressDialog.setProgressDrawable(customProgress);

	    	int savedOrientation = preserveOrientation();
	    	new RemoveAllContacts().execute(AppPersistency.currentTab, savedOrientation, deleteThisGroup);
    	}
		catch(Exception ex) {
    		SonrLog.w(TAG, "unable to clear list: " + currentGroup);
		}
    }

	public HdUndoBar getUndoBar() {
		return undoBar;
	}


    /**
     * Removes every contact of one tab's list in the background. The params are, in order, the tab
     * position, the orientation to restore, and the group index to disable afterwards (0 for
     * none).
     */
    private class RemoveAllContacts extends AsyncTask<Integer, Integer, Void> {
		private int activeTab;
		private int deleteThisGroup;
		private int savedOrientation;
		private int totalContacts;
		
		@Override
		protected Void doInBackground(Integer... params) {
			activeTab = params[0];
			savedOrientation = params[1];
			deleteThisGroup = params[2];
			int progress = 0;
    		int index = SmartSilencePreferences.getGroupIndexFromPosition(activeTab);
			List<ContactEntity> contacts;
			// Tabs 0 and 1 have their own lists; every other tab reads the auto-reply group at the
			// resolved index.
			switch(activeTab) {
			case 0: contacts = DataManager.getAlwaysRing(false); break;
			case 1: contacts = DataManager.getNeverRing(false); break;
			default: 
				contacts = DataManager.getAutoReply(index, false); 
				break;
			}
			totalContacts = contacts.size();
			int groupId = SmartSilencePreferences.getGroupIdFromIndex(index);
			for(ContactEntity entity : contacts) {
				DataManager.removeContact(groupId, entity);
				progress++;
				// Progress is published only for lists of 15 or more, so smaller lists are cleared
				// without ever showing the dialog.
				if(totalContacts >= 15) {
					publishProgress(progress);
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// The first update (value 1) sets the maximum and shows the dialog; later updates only
			// move the bar. Example: 20 contacts give updates 1 to 20 on a bar with maximum 20.
			if(values[0] == 1) {
				progressDialog.setMax(totalContacts);
				progressDialog.show();
			}
			progressDialog.setProgress(values[0]);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
	    		// Disabling happens only after every contact has been removed, so the group is
	    		// empty when it is switched off.
	    		if(deleteThisGroup != 0) { 
	    			SmartSilencePreferences.disableGroup(deleteThisGroup);
	    			deleteThisGroup = 0;
	    		}
				// The dialog field doubles as an "activity still alive" check: onDestroy nulls it,
				// so the pager is only rebuilt while the activity exists.
				if(progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
					hdPagerAdapter.notifyDataSetChanged();
					mViewPager.setCurrentItem(AppPersistency.currentTab);
					selectTab(AppPersistency.currentTab);
				}
			}
			catch(Exception ex) {
				SonrLog.w(TAG, "unexpetected error: " + ex.getMessage());
			}
			// Runs even when the refresh fails, so the orientation lock never outlives the task.
			setRequestedOrientation(savedOrientation);
		}
	}

    public void onAddNew(View v) {
        if ((undoBar != null) && undoBar.isVisible()) {
            undoBar.hideUndoBar(true);
        }
    	try {
    		// Opens the contact picker, which loads rows through onGetCursor, lays them out with
    		// ids and columns, and answers through contactSelectListener.
    		mSelectionDialog = new MultiSelectionDialog(this, contactSelectListener, onGetCursor, ids, columns, true);
    		mSelectionDialog.show();
    	}
    	catch(Exception ex) {
    		SonrLog.w(TAG, "unable to open phone contact");
    	}
    }
    
    /**
     * Receives the picked phone row ids as a HashSet of Phone._ID values. An empty or missing set
     * is a cancel and only closes the picker's cursor; otherwise a progress dialog sized to the
     * set is prepared, the orientation is locked, and AddToList runs with the tab, the saved
     * orientation and the set.
     */
    private ISonrDialog.OnClickListener contactSelectListener = new ISonrDialog.OnClickListener(){

        @SuppressWarnings("unchecked")
        @Override
        public void onClick(Context context, int id, int which, List<?> message) {
            HashSet<Integer> hs = null;
            try{
                if( !message.isEmpty() ) {
                    hs = (HashSet<Integer>) message.get(0);
                    if (hs.size() <= 0) {
                        hs = null;
                    }
                }
                if( hs == null) {
                    if (contactCursor != null) {
                        contactCursor.close();
                        contactCursor = null;
                    }
                }
                else {
                    progressDialog = new ProgressDialog(SmartSilenceManagerActivity.this);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setProgress(0);
                    progressDialog.setMax(hs.size());
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressDrawable(customProgress);

                    int savedOrientation = preserveOrientation();
                    new AddToList().execute(AppPersistency.currentTab, savedOrientation, hs);
                }
            }
            catch (Exception ex) { SonrLog.e(TAG, "unexpected error: " + ex.getMessage()); }
        }};

    /**
     * Adds the picked phone rows to the tab's group in the background, sorting each against any
     * existing entry with the same number and gathering the conflicting ones with a short text for
     * the warning.
     */
    private class AddToList extends AsyncTask<Object, Integer, Void> {
		private int activeTab;
		private int savedOrientation;
		private String duplicateNumbers = "";
		
		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(Object... params) {
			activeTab = (Integer)params[0];
			savedOrientation = (Integer)params[1];
    		HashSet<Integer> hs = (HashSet<Integer>) params[2];        

    		// A fresh query of all phone rows, separate from the picker's cursor, which may
    		// already have been filtered by a search.
    		Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, 
    			    "LOWER(display_name) ASC");
    		
    		int idColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
			int progress = 0;
        	boolean ellipsed = false;
    		duplicatedEntries = new ArrayList<ContactEntity>();
			int index = SmartSilencePreferences.getGroupIndexFromPosition(activeTab);
        	int targetGroup = SmartSilencePreferences.getGroupIdFromIndex(index);
        	
    		cursor.moveToFirst();
    	    do {
    	    	// Only rows whose _ID was picked are used; name, number and photo id are read
    	    	// through the same columns array the picker used.
    	    	if(hs.contains(cursor.getInt(idColumnIndex))) {
    	    		ContactEntity entity = new ContactEntity();
    	    		entity.setName(cursor.getString(cursor.getColumnIndex(columns[0])));
    	    		entity.setNumber(cursor.getString(cursor.getColumnIndex(columns[1])));
    	    		entity.setPhotoId(cursor.getInt(cursor.getColumnIndex(columns[2])));
	            	entity.setEnabled(true);
	            	// state 0 means add, 1 means already in the target and skipped, 2 means in
	            	// another group and held back as a duplicate.
	            	int state=0;
	            	if(DataManager.existsAlready(entity.getNumber())) {
	            		ContactEntity dup = DataManager.getContactByNumber(entity.getNumber());
	            		int dupGroup = dup.getGroup();
	            		// Already in place when the existing group equals the target, or when the
	            		// target is the blacklist (32768) and the existing group has bit 0x8000
	            		// set.
	            		if(dupGroup == targetGroup || (targetGroup == 32768 && (dupGroup & 0x8000) != 0)) {
	            			state = 1;
	            		}
	            		else if((targetGroup == 32768 && (dupGroup == 10 || dupGroup == 11)) ||
	            				((targetGroup == 10 || targetGroup == 11) && dupGroup == 32768)) {
	            			// A blacklist entry may combine with always-ring or never-ring by
	            			// OR-ing the group ids. Example: target 32768 with an existing group
	            			// of 10 gives group 32778, and the entity is then added as normal.
	            			entity.setGroup(targetGroup | dupGroup);
	    	            	state = 0;
	            		}
	            		else {
	            			state = 2;
	            		}
	            	}
	            	if(state == 0) {
		    			if(activeTab == 1) {
		    				DataManager.addToNeverRing(entity);
		    			}
		    			else if(activeTab == 0) {
		    				DataManager.addToAlwaysRing(entity);
		    			}
		    			else {
		    				DataManager.addToAutoReply(index, entity);
		    			}
	            	}
	            	else if(state == 2) {
	            		duplicatedEntries.add(entity);
	            		// The warning text grows until it reaches 80 characters and then gets a
	            		// single "... ". The entry that crosses the limit is still added whole, so
	            		// the text can end up somewhat over 80.
	            		if(duplicateNumbers.length() < 80) {
	            			duplicateNumbers += entity.getName() + "(" + PhoneNumberUtils.formatNumber(entity.getNumber()) + ") ";
	            		}
	            		else if(!ellipsed) {
            				duplicateNumbers += "... ";
            				ellipsed = true;
	            		}
	            	}
					progress++;
					// As in RemoveAllContacts, progress is shown only for 15 or more picks; the
					// first update also shows the dialog.
					if(hs.size() >= 15) { 
						publishProgress(progress);
					}
    	    	}
    	    }while(cursor.moveToNext());
    	    cursor.close();
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if(values[0] == 1) {
				progressDialog.show();
			}
			progressDialog.setProgress(values[0]);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if(progressDialog != null) {
					// The picker's cursor is not needed once the rows have been read, so it is
					// closed here.
					if (contactCursor != null) {
						contactCursor.close();
						contactCursor = null;
					}
					progressDialog.dismiss();
					progressDialog = null;
                    SsListFragment sf = (SsListFragment) hdPagerAdapter.getItem(activeTab);
                    if (sf != null) {
                    	// A fragment that is still the current tab refreshes in place; if the user
                    	// moved to another tab while the task ran, the fragment for the original
                    	// tab reloads instead.
                    	if(activeTab == AppPersistency.currentTab) {
                    		 sf.refresh();
                    	}
                    	else {
                    		sf.reload();
                    	}
                    }

                    // Any held-back duplicates lead to a warning offering to move them into this
                    // group; the answer goes to addDlgListener.
                    if((duplicateNumbers != null) && (duplicateNumbers.length() != 0)) {
		    			warnDialog = new WarningDialog(SmartSilenceManagerActivity.this, 0, addDlgListener, duplicateNumbers + getString(R.string.duplicate_entry_warning), 
		    					true, false, (String)null, getString(R.string.move_and_add_anyway));
		    			warnDialog.show();
                    }
				}
			}
			catch(Exception ex) {
				SonrLog.w(TAG, "unexpetected error: " + ex.getMessage());
			}
			setRequestedOrientation(savedOrientation);
		}
    }
    
    /**
     * Starts AddDuplicated only on a positive answer with a non-null message and a still-existing
     * duplicate list. The dialog maximum is the number of duplicates, and the orientation is
     * locked before the task starts.
     */
    private ISonrDialog.OnClickListener addDlgListener = new ISonrDialog.OnClickListener(){

		@Override
		public void onClick(Context context, int id, int which, List<?> message) {
			try{
				if((which == ISonrDialog.BUTTON_POSITIVE) && (duplicatedEntries != null) && (message != null)) {
					progressDialog = new ProgressDialog(SmartSilenceManagerActivity.this);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setProgress(0);
					progressDialog.setMax(duplicatedEntries.size());
					progressDialog.setCancelable(false);
					progressDialog.setCanceledOnTouchOutside(false);
				    progressDialog.setProgressDrawable(customProgress);

					int savedOrientation = preserveOrientation();
					new AddDuplicated().execute(AppPersistency.currentTab, savedOrientation);
				}
			}
			catch (Exception ex) { SonrLog.e(TAG, "unexpected error: " + ex.getMessage()); }
		}};

    /**
     * Moves the existing contact behind each held-back duplicate into the current tab's group,
     * looking it up again by number. Contacts already in the target group are skipped but still
     * count toward progress.
     */
    private class AddDuplicated extends AsyncTask<Integer, Integer, Void> {
		private int activeTab;
		private int savedOrientation;
		
		@Override
		protected Void doInBackground(Integer... params) {
			activeTab = params[0];
			savedOrientation = params[1];
			int progress = 0;
		   	int index = SmartSilencePreferences.getGroupIndexFromPosition(activeTab);
		   	int to = SmartSilencePreferences.getGroupIdFromIndex(index);
       		for(ContactEntity entity : duplicatedEntries) {
       			ContactEntity dup = DataManager.getContactByNumber(entity.getNumber());
       			if(dup.getGroup() != to) {
       				DataManager.moveContact(dup.getId(), dup.getGroup(), to, false);
       			}
       			progress++;
       			// Progress appears only with 15 or more duplicates, matching the other bulk tasks.
       			if(duplicatedEntries.size() >= 15) {
       				publishProgress(progress);
       			}
       		}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if(values[0] == 1) { progressDialog.show(); }
			progressDialog.setProgress(values[0]);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if(progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
					hdPagerAdapter.notifyDataSetChanged();
					mViewPager.setCurrentItem(AppPersistency.currentTab);
					selectTab(AppPersistency.currentTab);
				}
			}
			catch(Exception ex) {
				SonrLog.w(TAG, "unexpetected error: " + ex.getMessage());
			}
			setRequestedOrientation(savedOrientation);
			// The duplicate list is dropped only after the moves, so a later warning cannot act on
			// it again.
			duplicatedEntries = null;
		}
    }

    /**
     * Supplies the picker's rows for each search. The previous cursor is closed before being
     * replaced, so at most one stays open. An empty search returns every phone row. Otherwise the
     * display name is matched with LIKE against the text wrapped in %, passed as a bound argument.
     * Both queries sort by lower-cased display name.
     */
    private ISonrDialog.OnGetCursor onGetCursor = new ISonrDialog.OnGetCursor(){

		@Override
		public Cursor getCurrentCursor(String search) {

			// first time around we don't have a valid contactCursor, so don't close it
			if(contactCursor != null) {
				contactCursor.close();
			}

			// if returning all contacts, sort by display name
			if (search.length() <= 0) {
				contactCursor = getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						null,
						null,
						"LOWER(display_name) ASC");
			} else {
				contactCursor = getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?",
						new String[]{"%" + search + "%"},
						"LOWER(display_name) ASC");
			}

			return contactCursor;
		}
    	
    };
    
    /**
     * Resource ids read by MultiSelectionDialog by position, so the order is part of the contract
     * with that dialog.
     */
    private final int ids[] = new int[] {
		R.layout.multi_selection_dialog,
		R.layout.multi_contact_selection_item,
		R.id.title,
		R.id.save,
		R.id.cancel,
		R.id.selectall,
		R.id.checkBox1,
		R.id.count,
		R.id.name,
		R.id.number,
		R.id.list,
		R.id.photo,
		R.drawable.picture_unknown,
		R.id.searchText,
		R.id.searchButton,
		R.string.select_contacts
	};
    
    /**
     * Phone columns for name, number and photo id; AddToList reads its rows through indexes 0, 1
     * and 2 of this array.
     */
    private final String []columns = new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.PHOTO_ID };

    @SuppressLint("InlinedApi")
	private int preserveOrientation() {
    	int currentOrientation = this.getRequestedOrientation();
    	Display display = ((WindowManager) WindowManager.class.cast(this.getSystemService(Service.WINDOW_SERVICE))).getDefaultDisplay();
    	int orientation = display.getRotation();
    	boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    	if(landscape && (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_90)) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	}
    	else if(landscape) {
    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    		}
    		else {
	    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    		}
    	}
    	else if((orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_180) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
    	}
    	else {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
    	return currentOrientation;
    }

}
