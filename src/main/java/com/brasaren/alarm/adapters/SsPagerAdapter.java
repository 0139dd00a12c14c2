/*
 * Gives a ViewPager one SsListFragment page per group, with the group count read from
 * SmartSilencePreferences and the page index passed to each fragment.
 */
package com.brasaren.alarm.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.brasaren.alarm.HdFragment;
import com.brasaren.alarm.fragments.SsListFragment;
import com.brasaren.alarm.preferences.SmartSilencePreferences;

public class SsPagerAdapter extends FragmentStatePagerAdapter {

    public SsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes the pager rebuild all pages on notifyDataSetChanged,
        // so changes to the group count or contents appear.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int i) {
        return HdFragment.getInstanceOf(SsListFragment.class, i);
    }

    @Override
    public int getCount() {
        return SmartSilencePreferences.getNumberOfGroups();
    }

}
