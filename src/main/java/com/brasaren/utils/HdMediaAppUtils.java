/*
 * Keeps a preference-backed list of music player apps and lets each be enabled or disabled. It
 * ranks the enabled apps by how often each was picked, then remembers and launches the picked
 * player. Saved apps live in numbered slots "MusicApps.pkgName0", "MusicApps.pkgName1" and so on,
 * ended by the first empty slot. Per-package keys hold an enabled flag and a usage score.
 * updateAppScore records a pick that isPlayerSelected, getSelectedPlayer and doStart read, and
 * enableApp clears that pick when the picked app is disabled.
 */
package com.brasaren.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.brasaren.dock.SonrAppUtils;
import com.brasaren.dock.SonrPreferences;
import com.brasaren.media.SonrMedia;

import java.util.ArrayList;
import java.util.List;

public class HdMediaAppUtils {
    
    private static final String MUSIC_SELECTED_PLAYER = "MusicSelectedPlayer";
    private static final String MUSIC_APP_PACKAGE_NAME = "MusicAppPackageName";
    
    /**
     * Reads slots from 0 upward and stops at the first stored name shorter than two characters,
     * which includes a missing key, so a gap ends the list even if later slots hold names.
     */
    private static List<ApplicationInfo> getSaved(Context context) {
        List<ApplicationInfo> list = new ArrayList<ApplicationInfo>();
        for (int i = 0; ; i++) {
            String pkg = SonrPreferences.getPreference(context, "MusicApps.pkgName" + i, "");
            if (pkg.length() > 1)
                list.add(SonrAppUtils.getAppInfoByPackageName(context, pkg));
            else
                break;
        }
        return list;
    }
    
    /**
     * Only turns the enabled flag off; the numbered slot stays, so the app drops out of getAll and
     * getAllWithoutScore but not out of the saved slots.
     */
    public static void removeAppByIndex(Context context, List<ApplicationInfo> apps, int index) {
        ApplicationInfo app = apps.get(index);
        HdMediaAppUtils.enableApp(context, app.packageName, false);
    }
    
    public static void addApp(Context context, String packageName) {
        String pkg;
        int i;
        // Stops either on the slot already holding this package, so the write below rewrites it
        // and no duplicate appears, or on the first empty slot, which the write fills.
        for (i = 0; ; i++) {
            pkg = SonrPreferences.getPreference(context, "MusicApps.pkgName" + i, "");
            if (pkg.length() > 1) {
                if (pkg.contentEquals(packageName)) {
                    break;                    // already exists
                }
            } else {
                break;      // found an empty slot
            }
        }
        SonrPreferences.savePreference(context, "MusicApps.pkgName" + i, packageName);
        // Adding always re-enables the package, even if it was saved and disabled before.
        SonrPreferences.savePreference(context, packageName + "enabled", true);
    }
    
    public static void enableApp(Context context, String packageName, boolean en) {
        SonrPreferences.savePreference(context, packageName + "enabled", en);
        String pkgName = SonrPreferences.getPreference(context, HdMediaAppUtils.MUSIC_APP_PACKAGE_NAME, "");
        // Disabling the remembered player clears the selected flag but leaves its package name
        // stored.
        if (!en && packageName.contentEquals(pkgName))
            SonrPreferences.savePreference(context, HdMediaAppUtils.MUSIC_SELECTED_PLAYER, false);
    }

    public static List<ApplicationInfo> getAllWithoutScore(Context context) {
        List<ApplicationInfo> ret = new ArrayList<ApplicationInfo>();
        List<ApplicationInfo> all = SonrAppUtils.getAllMusicApps(context);
        List<ApplicationInfo> saved = HdMediaAppUtils.getSaved(context);
        SonrAppUtils.mergeApplicationInfoLists(context, all, saved);
        for (ApplicationInfo info : all) {
            if (SonrPreferences.getPreference(context, info.packageName  + "enabled", true)) {
                ret.add(info);
            }
        }
        
        return ret;
    }
    
    public static List<ApplicationInfo> getAll(Context context) {
        List<ApplicationInfo> ret = new ArrayList<ApplicationInfo>();
        List<Integer> scores = new ArrayList<Integer>();
        List<ApplicationInfo> all = SonrAppUtils.getAllMusicApps(context);
        List<ApplicationInfo> saved = HdMediaAppUtils.getSaved(context);
        SonrAppUtils.mergeApplicationInfoLists(context, all, saved);
        for (ApplicationInfo info : all) {
            if (SonrPreferences.getPreference(context, info.packageName  + "enabled", true)) {
                int score = SonrPreferences.getPreference(context, info.packageName  + "score", 0);
                // Inserts so ret stays sorted by score, highest first: index starts at the number
                // already kept and drops once per kept score lower than this one. With kept scores
                // 5 then 2 and a new 3, index goes from 2 to 1, giving 5, 3, 2; equal scores keep
                // their discovery order.
                int index = scores.size();
                for (int s : scores) {
                    if (score > s) {
                        index--;
                    }
                }
               scores.add(score);
               ret.add(index, info);
            }
        }
        
        return ret;
    }
    
    public static boolean isPlayerSelected(Context context) {
        boolean ret = SonrPreferences.getPreference(context, HdMediaAppUtils.MUSIC_SELECTED_PLAYER, false);
        if (ret) {
            String pkgName = SonrPreferences.getPreference(context, HdMediaAppUtils.MUSIC_APP_PACKAGE_NAME, "");
            // The flag alone is not enough; a stored name of at least two characters is also
            // required.
            ret = pkgName.length() > 1;
        }
        
        return ret;
    }
    
    /**
     * Returns the stored name whether or not the selected flag is set, and null if none was ever
     * saved.
     */
    public static String getSelectedPlayer(Context context) {
        return SonrPreferences.getPreference(context, HdMediaAppUtils.MUSIC_APP_PACKAGE_NAME, null);
    }
    
    /**
     * Each pick raises the score by one, moving the app up in getAll, and makes it the selected
     * player.
     */
    public static void updateAppScore(Context context, String packageName) {
        int score = SonrPreferences.getPreference(context, packageName  + "score", 0);
        SonrPreferences.savePreference(context, packageName  + "score", score + 1);
        SonrPreferences.savePreference(context, HdMediaAppUtils.MUSIC_SELECTED_PLAYER, true);
        SonrPreferences.savePreference(context, HdMediaAppUtils.MUSIC_APP_PACKAGE_NAME, packageName);
    }
    
    /**
     * True only when a selected player with a usable name exists and its launch was requested
     * after SonrMedia.flush.
     */
    public static boolean doStart(Context context) {
        boolean ret = false;
        boolean mediaPlayerSelected = SonrPreferences.getPreference(context, HdMediaAppUtils.MUSIC_SELECTED_PLAYER, false);
        if (mediaPlayerSelected) {
            String pkgName = SonrPreferences.getPreference(context, HdMediaAppUtils.MUSIC_APP_PACKAGE_NAME, "");
            if (pkgName.length() > 1) {
                SonrMedia.flush();
                SonrAppUtils.launchApp(context, true, pkgName);
                ret = true;
            }
        }
        
        return ret;
    }
}
