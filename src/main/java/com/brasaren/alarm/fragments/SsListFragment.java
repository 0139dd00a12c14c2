/*
 * Shows one smart-silence contact list picked by mInstanceId: 0 is the always-ring list, 1 the
 * never-ring list, and any other value an auto-reply group found via SmartSilencePreferences.
 * reload fetches the contacts from DataManager into a lazily created adapter and restores the
 * saved scroll position; refresh also re-applies the selected-page UI. deleteId removes a contact
 * from the list and from DataManager and keeps it in a one-step undo slot that undeleteId adds
 * back. onSelected shows or hides the activity's add, clear and add-group controls and this page's
 * group bar.
 */
package com.brasaren.alarm.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brasaren.alarm.HdFragment;
import com.brasaren.alarm.adapters.SsListAdapter;
import com.brasaren.alarm.entities.ContactEntity;
import com.brasaren.alarm.preferences.SmartSilencePreferences;
import com.brasaren.alarm.utils.DataManager;
import com.brasaren.alarmdock.R;
import com.brasaren.utils.SonrViewUtils;

import java.util.ArrayList;

public class SsListFragment extends HdFragment {
    private static final String TAG = SsListFragment.class.getSimpleName();

    private ListView mList;
    /**
     * First visible row, saved on deselection, before a delete and in the instance state, and
     * restored by reload.
     */
    private int selectedPosition;
    private SsListAdapter mAdapter;
    private View barV, addFirst;
    private ArrayList<ContactEntity> contacts;
    /**
     * Last value passed to onSelected, so refresh re-applies the selected-page controls only while
     * the page is shown.
     */
    private boolean bSelected;
    /**
     * Single-level undo slot: each delete overwrites it, and undo or view destruction clears it.
     */
    private ContactEntity deletedEntity;

    /**
     * Does nothing before onCreateView or after onDestroyView, when mList is null; otherwise the
     * adapter is set again and the scroll position restored on each call.
     */
    public void reload() {
        if (mList != null) {
            int indexGroup;
            switch (mInstanceId) {
                case 0:
                    contacts = DataManager.getAlwaysRing(true);
                    break;
                case 1:
                    contacts = DataManager.getNeverRing(true);
                    break;
                default:
                    // Ids 2 and up map to an auto-reply group index through
                    // SmartSilencePreferences.
                    indexGroup = SmartSilencePreferences.getGroupIndexFromPosition(mInstanceId);
                    contacts = DataManager.getAutoReply(indexGroup, true);
                    break;
            }
            getAdapter().setSpecials(contacts);
            mList.setAdapter(mAdapter);
            mList.setSelection(selectedPosition);
        }
    }

    public void refresh() {
        reload();
        if (bSelected) {
            onSelected(true);
        }
    }

    /**
     * Removes the first contact with a matching id from the list and from DataManager and keeps it
     * for undo. If no contact matches, nothing is removed, but the list is still refreshed.
     */
    public void deleteId(int id) {
        int indexGroup;
        int groupId;
        for (ContactEntity e : contacts) {
            if (id == e.getId()) {
                contacts.remove(e);
                indexGroup = SmartSilencePreferences.getGroupIndexFromPosition(mInstanceId);
                groupId = SmartSilencePreferences.getGroupIdFromIndex(indexGroup);
                DataManager.removeContact(groupId, e);
                deletedEntity = e;
                // The loop must stop right after the remove, because a for-each loop that
                // continues after changing the list throws ConcurrentModificationException.
                break;
            }

        }
        if (mList != null) {
            // Scroll position saved before refresh, so reload returns to the same rows.
            selectedPosition = mList.getFirstVisiblePosition();
        }
        refresh();
    }

    /**
     * Adds the last deleted contact back to the list matching mInstanceId; with nothing deleted it
     * does nothing, and a second undo does nothing because the slot is cleared.
     */
    public void undeleteId(int id) {
        if (deletedEntity != null) {
            int index;
            switch (mInstanceId) {
                case 0:
                    DataManager.addToAlwaysRing(deletedEntity);
                    break;
                case 1:
                    DataManager.addToNeverRing(deletedEntity);
                    break;
                default:
                    index = SmartSilencePreferences.getGroupIndexFromPosition(mInstanceId);
                    DataManager.addToAutoReply(index, deletedEntity);
                    break;
            }
            deletedEntity = null;
            refresh();
        }
    }

    @Override
    public void onSelected(boolean selected) {
        super.onSelected(selected);
        // Nothing changes until the view and contacts exist, which refresh in onCreateView
        // guarantees.
        if (contacts != null && addFirst != null) {
            if (selected) {
                setBarView();
                // A list of one contact or fewer counts as empty here: the add-first prompt
                // replaces the activity's add button.
                if (contacts.size() <= 1) {
                    addFirst.setVisibility(View.VISIBLE);
                    getActivity().findViewById(R.id.addNew).setVisibility(View.GONE);
                } else {
                    addFirst.setVisibility(View.GONE);
                    getActivity().findViewById(R.id.addNew).setVisibility(View.VISIBLE);
                }
                // Clear is hidden for short lists when the id is 4 or less, or when the group is
                // the last one; otherwise it is shown.
                if (contacts.size() <= 1 && (mInstanceId <= 4 || SmartSilencePreferences.getGroupIndexFromPosition(mInstanceId) == (SmartSilencePreferences.getMaxNumberOfGroups() - 1))) {
                    getActivity().findViewById(R.id.clear).setVisibility(View.GONE);
                } else {
                    getActivity().findViewById(R.id.clear).setVisibility(View.VISIBLE);
                }
                // Add-group is hidden on the two fixed lists and once the number of groups reaches
                // the maximum.
                getActivity().findViewById(R.id.addGroup).setVisibility(
                        mInstanceId <= 1
                        || SmartSilencePreferences.getNumberOfGroups() >= SmartSilencePreferences.getMaxNumberOfGroups()
                                ? View.GONE : View.VISIBLE);
            }
        }
        bSelected = selected;
        if (!selected && mList != null) {
            selectedPosition = mList.getFirstVisiblePosition();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; refresh then fills the list and restores any saved scroll
        // position.
        View root = inflater.inflate(R.layout.ss_contact_list, null);
        barV = root.findViewById(R.id.bar);
        mList = (ListView) root.findViewById(R.id.contactList);
        addFirst = root.findViewById(R.id.addFirst);
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("selectedPosition");
        }
        refresh();
        return(root);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mList != null) {
            selectedPosition = mList.getFirstVisiblePosition();
        }
        outState.putInt("selectedPosition", selectedPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        mList = null;
        addFirst = null;
        barV = null;
        mAdapter = null;
        contacts = null;
        deletedEntity = null;
        super.onDestroyView();
    }

    /**
     * Created on first use and kept until onDestroyView drops it.
     */
    private SsListAdapter getAdapter() {
        if (mAdapter == null) {
            mAdapter = new SsListAdapter(getActivity());
        }
        return mAdapter;
    }

    /**
     * The bar is hidden for ids 0 and 1. For a group, the left arrow is hidden at group index 2
     * and the right arrow at the last index, and the last group's SMS text is dimmed to half
     * alpha.
     */
    private void setBarView() {
        TextView gtv, stv;
        if (mInstanceId < 2) {
            barV.setVisibility(View.GONE);
        } else {
            barV.setVisibility(View.VISIBLE);
            int index = SmartSilencePreferences.getGroupIndexFromPosition(mInstanceId);
            if (index == 2) {
                barV.findViewById(R.id.leftArrow).setVisibility(View.GONE);
                barV.findViewById(R.id.rightArrow).setVisibility(View.VISIBLE);
            } else if (index == (SmartSilencePreferences.getMaxNumberOfGroups() - 1)) {
                barV.findViewById(R.id.leftArrow).setVisibility(View.VISIBLE);
                barV.findViewById(R.id.rightArrow).setVisibility(View.GONE);
            } else {
                barV.findViewById(R.id.leftArrow).setVisibility(View.VISIBLE);
                barV.findViewById(R.id.rightArrow).setVisibility(View.VISIBLE);
            }
            gtv = (TextView) barV.findViewById(R.id.group);
            stv = (TextView) barV.findViewById(R.id.sms);
            gtv.setText(SmartSilencePreferences.getGroupName(index));
            stv.setText(SmartSilencePreferences.getGroupSms(index));
            if (index != (SmartSilencePreferences.getMaxNumberOfGroups() - 1)) {
                stv.setSelected(true);
                SonrViewUtils.setAlpha(stv, 1);
            } else {
                SonrViewUtils.setAlpha(stv, 0.5f);
            }
        }
    }

}
