/*
 * Checks MainActivity's tab pager and its first-run prompt. launch builds the activity and idles
 * the main looper so that posted page and dialog work has run. The pager starts on page 1, the
 * main tab. Each icon selects its own page and back returns to page 1. The companion prompt is
 * shown until a choice is stored in DefaultSettingsPreferences.
 */
package com.brasaren.alarm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.view.ViewPager;

import com.brasaren.alarm.AppHost;
import com.brasaren.alarm.adapters.HdPagerAdapter;
import com.brasaren.alarm.fragments.AlarmsFragment;
import com.brasaren.alarm.fragments.MainFragment;
import com.brasaren.alarm.fragments.MusicFragment;
import com.brasaren.alarm.fragments.NapTimerFragment;
import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarm.utils.WarningDialog;
import com.brasaren.alarmdock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.brasaren.alarm.HostTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(HostTestRunner.class)
public class MainActivityTest {

    @Before
    public void startApp() {
        AppHost.startServices();
    }

    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void eachTabIconShowsItsTab() {
        MainActivity activity = launch();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        HdPagerAdapter adapter = (HdPagerAdapter) pager.getAdapter();
        assertEquals(1, pager.getCurrentItem());

        // icons[i] selects page i, whose fragment must be an instance of tabs[i].
        int[] icons = {R.id.icon0, R.id.icon1, R.id.icon2, R.id.icon3};
        Class<?>[] tabs = {MusicFragment.class, MainFragment.class, AlarmsFragment.class, NapTimerFragment.class};
        // The pages are visited in the order 2, 0, 3, 1, so jumps between pages that are not next
        // to each other are covered, and the loop ends back on the main tab.
        for (int tab : new int[] {2, 0, 3, 1}) {
            activity.findViewById(icons[tab]).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(tab, pager.getCurrentItem());
            assertTrue(tabs[tab].isInstance(adapter.getItem(tab)));
            // Each visited fragment must have a view, not only exist in the adapter.
            assertNotNull(adapter.getItem(tab).getView());
        }
    }

    @Test
    public void backFromAnotherTabReturnsToTheMainTab() {
        MainActivity activity = launch();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        activity.findViewById(R.id.icon3).performClick();
        ShadowLooper.idleMainLooper();
        // Back is sent as a key event straight to onKeyDown while page 3 is shown.
        activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void missingCompanionPromptChoosesAppOnlyOnce() {
        launch();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof WarningDialog);
        assertTrue(prompt.isShowing());

        // Cancel in the prompt stores app-only mode, which is what keeps the prompt from appearing
        // on the next launch.
        prompt.findViewById(R.id.cancelDialog).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(DefaultSettingsPreferences.getAppOnly());

        // Reset clears Robolectric's record of the latest dialog, so a null result afterwards
        // means the second launch showed no dialog.
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(prompt.isShowing());
    }
}
