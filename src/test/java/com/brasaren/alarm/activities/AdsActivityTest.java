/*
 * Robolectric tests of the ads screen and of when the main screen's alarms tab opens it. The ad
 * buttons have no ids here, so they are found by walking the view tree for tappable images and
 * indexed by layout position. A browser activity is registered so that http VIEW intents resolve.
 * The weekly test drives tab switches on MainActivity and rewrites the stored "HdAdsTime" and
 * "HdInfoPosted" preferences between visits.
 */
package com.brasaren.alarm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brasaren.alarm.AppHost;
import com.brasaren.alarm.HostTestRunner;
import com.brasaren.alarm.preferences.DeveloperPreferences;
import com.brasaren.alarmdock.R;
import com.brasaren.dock.SonrPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(HostTestRunner.class)
public class AdsActivityTest {

    @Before
    public void startApp() {
        AppHost.startServices();
    }

    private static AdsActivity open() {
        AdsActivity activity = Robolectric.buildActivity(AdsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The screen's pictures that answer a tap, in layout order. */
    private static List<View> buttons(View v, List<View> out) {
        // The walk is depth first and adds a parent before its children, so the list order follows
        // layout order.
        if (v instanceof ImageView && v.hasOnClickListeners())
            out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                buttons(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static void installBrowser() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The component name only needs to exist. The filter accepts ACTION_VIEW with the default
        // category and the http scheme, which lets the ad intents resolve to it.
        ComponentName browser = new ComponentName("org.browser", "org.browser.View");
        shadowOf(pm).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(pm).addIntentFilterForActivity(browser, filter);
    }

    @Test
    public void eachButtonOpensItsPageInTheBrowserAndCloses() throws Exception {
        installBrowser();
        // Expected hosts in the same order as buttons() returns the views, so index i pairs a
        // button with its host. "vendor.example" appears twice because two buttons lead there.
        String[] hosts = {"vendor.example", "amzn.to", "bit.ly", "vendor.example", "youtu.be"};
        for (int i = 0; i < hosts.length; i++) {
            AdsActivity a = open();
            buttons(a.getWindow().getDecorView(), new ArrayList<>()).get(i).performClick();
            Intent page = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(hosts[i], page.getData().getHost());
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void withoutABrowserNothingOpensAndExitCloses() {
        AdsActivity a = open();
        // No browser is installed in this test, so the tap starts nothing, yet the screen still
        // finishes.
        buttons(a.getWindow().getDecorView(), new ArrayList<>()).get(1).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());

        AdsActivity b = open();
        View content = b.findViewById(android.R.id.content);
        // The layout's root is the content view's first child, and its last child is the exit
        // control.
        ViewGroup root = (ViewGroup) ((ViewGroup) content).getChildAt(0);
        root.getChildAt(root.getChildCount() - 1).performClick();
        assertTrue(b.isFinishing());
    }

    /**
     * Tapping icon1 and then icon2 makes the alarms tab newly selected each time. Idling after
     * each tap lets the tab change run. The method returns the started activity, or null when no
     * ad screen opened.
     */
    private static Intent showAlarmsTab(MainActivity main) {
        main.findViewById(R.id.icon1).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.icon2).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void alarmsTabShowsAdsAtMostWeeklyUntilADockHasConnected() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // One week in milliseconds: 7 × 86,400,000 = 604,800,000.
        long week = 7L * 24 * 60 * 60 * 1000;

        // The first visit only starts the clock.
        assertNull(showAlarmsTab(main));
        SonrPreferences.savePreference(main, "HdAdsTime", System.currentTimeMillis() - week + 60000);
        assertNull(showAlarmsTab(main));

        SonrPreferences.savePreference(main, "HdAdsTime", System.currentTimeMillis() - week - 60000);
        assertEquals(AdsActivity.class.getName(), showAlarmsTab(main).getComponent().getClassName());
        // The visit right after an ad opens nothing, so showing the ad starts a new wait.
        assertNull(showAlarmsTab(main));

        // Once "HdInfoPosted" is true, even an overdue time opens no ad.
        SonrPreferences.savePreference(main, "HdInfoPosted", true);
        SonrPreferences.savePreference(main, "HdAdsTime", System.currentTimeMillis() - week - 60000);
        assertNull(showAlarmsTab(main));

        // In developer mode the interval is five minutes, docked or not.
        DeveloperPreferences.setEnable(true);
        // Six minutes ago is past the five-minute interval, and "HdInfoPosted" is still true from
        // above.
        SonrPreferences.savePreference(main, "HdAdsTime", System.currentTimeMillis() - 6 * 60000);
        assertEquals(AdsActivity.class.getName(), showAlarmsTab(main).getComponent().getClassName());
    }
}
