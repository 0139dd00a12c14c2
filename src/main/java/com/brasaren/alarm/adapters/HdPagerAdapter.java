/*
 * Supplies a ViewPager with four fixed pages, each built through HdFragment.getInstanceOf from a
 * fragment class. As a FragmentStatePagerAdapter, it lets the pager save and destroy the state of
 * pages that are off screen.
 */
package com.brasaren.alarm.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.brasaren.alarm.HdFragment;
import com.brasaren.alarm.fragments.AlarmsFragment;
import com.brasaren.alarm.fragments.MainFragment;
import com.brasaren.alarm.fragments.MusicFragment;
import com.brasaren.alarm.fragments.NapTimerFragment;

public class HdPagerAdapter extends FragmentStatePagerAdapter {

    public HdPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        switch (position) {
            case 0: {
                fragment = HdFragment.getInstanceOf(MusicFragment.class);
                break;
            }
            case 2: {
                fragment = HdFragment.getInstanceOf(AlarmsFragment.class);
                break;
            }
            case 3: {
                fragment = HdFragment.getInstanceOf(NapTimerFragment.class);
                break;
            }
            // Position 1 and any position outside 0 to 3 both give MainFragment, so a bad index
            // still yields a page.
            case 1:
            default: {
                fragment = HdFragment.getInstanceOf(MainFragment.class);
                break;
            }
        }

        return fragment;
    }

    @Override
    public int getCount() {
        // Must match the switch above: pages are positions 0 to 3.
        return 4;
    }
}
