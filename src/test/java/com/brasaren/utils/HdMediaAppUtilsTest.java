/*
 * Checks how installed apps are filtered and ordered. SonrAppUtils.getAllMusicApps keeps only the
 * app that its lists admit, while getAll returns every installed app. HdMediaAppUtils orders apps
 * by the scores that updateAppScore raises and tracks a selected player. Removing that player by
 * its index clears the selection.
 */
package com.brasaren.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.brasaren.alarm.AppHost;
import com.brasaren.alarm.HostTestRunner;
import com.brasaren.dock.SonrAppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(HostTestRunner.class)
public class HdMediaAppUtilsTest {

    /**
     * Maps apps to package names in the same order, so the assertions compare order as well as
     * content.
     */
    private static List<String> packages(List<ApplicationInfo> apps) {
        List<String> names = new ArrayList<>();
        for (ApplicationInfo app : apps)
            names.add(app.packageName);
        return names;
    }

    @Test
    public void theArraysLetOnlyMusicAppsThrough() {
        AppHost.installApp("com.example.MusicVideo", "Clips", ".Main");     // black list wins
        AppHost.installApp("org.acme.tunes", "Tunes", ".AudioActivity");   // white list, by activity
        AppHost.installApp("com.example.notes", "Notes", ".Main");          // neither
        Context ctx = RuntimeEnvironment.getApplication();

        assertEquals(Arrays.asList("org.acme.tunes"), packages(SonrAppUtils.getAllMusicApps(ctx)));
        assertEquals(Arrays.asList("com.example.MusicVideo", "com.example.notes", "org.acme.tunes"),
                packages(SonrAppUtils.getAll(ctx)));
    }

    @Test
    public void scoresOrderTheAppsAndRemovingTheSelectedOneUnselectsIt() {
        AppHost.installApp("com.example.aplayer", "A Player", ".Main");
        AppHost.installApp("com.example.bplayer", "B Player", ".Main");
        AppHost.installApp("com.example.cplayer", "C Player", ".Main");
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(Arrays.asList("com.example.aplayer", "com.example.bplayer", "com.example.cplayer"),
                packages(HdMediaAppUtils.getAll(ctx)));

        HdMediaAppUtils.updateAppScore(ctx, "com.example.cplayer");
        HdMediaAppUtils.updateAppScore(ctx, "com.example.cplayer");
        HdMediaAppUtils.updateAppScore(ctx, "com.example.bplayer");
        List<ApplicationInfo> apps = HdMediaAppUtils.getAll(ctx);
        // c was scored twice and b once, so they lead in that order, and a, never scored, comes
        // last.
        assertEquals(Arrays.asList("com.example.cplayer", "com.example.bplayer", "com.example.aplayer"), packages(apps));
        assertTrue(HdMediaAppUtils.isPlayerSelected(ctx));
        // The selected player is b, the app scored last.
        assertEquals("com.example.bplayer", HdMediaAppUtils.getSelectedPlayer(ctx));

        // Index 1 of apps, the order just read, is b, the selected player. Removing it leaves no
        // selection, and doStart returns false.
        HdMediaAppUtils.removeAppByIndex(ctx, apps, 1);
        assertFalse(HdMediaAppUtils.isPlayerSelected(ctx));
        assertFalse(HdMediaAppUtils.doStart(ctx));
        assertEquals(Arrays.asList("com.example.cplayer", "com.example.aplayer"), packages(HdMediaAppUtils.getAll(ctx)));
    }
}
