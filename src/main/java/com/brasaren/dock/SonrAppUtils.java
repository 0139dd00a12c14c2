/*
 * Static helpers that find launchable, share-target and media-player apps through the
 * PackageManager, launch them, send them media-button key events, and start an update of the
 * signal app. The list builders start from findActivities, which keeps one activity per package.
 * They then sort by label, ignoring case, with a comparator that reads the static savedPm field;
 * each method sets savedPm before sorting and clears it afterwards. broadcastPlayToApp also hands
 * its context and package to a delayed runnable through static fields. autoUpdateApp compares the
 * installed signal version with REQUIRED_VERSION and, when it is lower, lets MyAppUpdater choose
 * between a store update and a beta download.
 */
package com.brasaren.dock;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SonrAppUtils {
	private final static String TAG = SonrAppUtils.class.getSimpleName();

	// lowest signal app version that is accepted without updating
	private final static int REQUIRED_VERSION = 76;

	/**
	 * Written by broadcastPlayToApp and read and cleared by its delayed runnable, so a second call
	 * within the delay replaces the package the first runnable will send PLAY_PAUSE to.
	 */
	static private Context copyCtx = null;
	static private String copyApp = null;
	/**
	 * Set only for the length of a sort or label comparison so the comparators can load labels;
	 * null at other times.
	 */
	static private PackageManager savedPm = null;

	/**
	 * Returns true only when app is non-null, installed and startActivity does not throw;
	 * getLaunchIntentForPackage returns null for a package without a launcher entry, and the
	 * resulting NullPointerException is caught and reported as false.
	 */
	static public boolean launchApp(Context ctx, boolean newTask, String app) {
		boolean ret = false;

		if (null != app) {
			if (isInstalled(ctx, app)) {
				ret = true;
				SonrLog.d(TAG, "launching: " + app);
				try {
					Context appCtx = ctx.getApplicationContext();
					PackageManager packageManager = appCtx.getPackageManager();

					Intent mediaApp = packageManager
							.getLaunchIntentForPackage(app);
					// A new task clears any activities above the target, while the other branch
					// reuses the top instance and resets the task if needed.
					if (newTask) {
						mediaApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					} else {
						mediaApp.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					}
					ctx.startActivity(mediaApp);
				} catch (Exception e) {
					SonrLog.w(TAG,
							"unable to launch app: " + app + " error: "
									+ e.getMessage());
					ret = false;
				}
			}
		}

		return ret;
	}

	/**
	 * Matches only a process whose name equals app exactly, so a process named with a suffix such
	 * as ":remote" does not count.
	 */
	static public boolean isAppRunning(Context ctx, String app) {
		ActivityManager activityManager = (ActivityManager) ctx
				.getApplicationContext().getSystemService(
						Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcInfo = activityManager
				.getRunningAppProcesses();
		boolean ret = false;

		for (int i = 0; i < runningProcInfo.size(); i++) {
			if (runningProcInfo.get(i).processName.equals(app)) {
				ret = true;
				break;
			}
		}

		return ret;
	}

	/**
	 * Sends STOP at once, then PLAY_PAUSE 1000 ms later; the no-argument Handler binds to the
	 * calling thread's Looper, so this must be called from a thread that has one. The application
	 * context is stored so the delayed runnable does not keep an activity alive.
	 */
	static public void broadcastPlayToApp(final Context ctx, final String app) {
		SonrLog.d(TAG, "broadcasting STOP to: " + app);
		SonrAppUtils.broadcastKeyEventToApp(ctx, app, KeyEvent.KEYCODE_MEDIA_STOP);
		copyCtx = ctx.getApplicationContext();
		copyApp = app;
		(new android.os.Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    SonrLog.d(TAG, "broadcasting PLAY to: " + copyApp);
                    SonrAppUtils.broadcastKeyEventToApp(copyCtx, copyApp, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                    copyCtx = null;
                    copyApp = null;
                }
            }, 1000);
	}

	static public void broadcastStopToApp(Context ctx, String app) {
		SonrLog.d(TAG, "broadcasting STOP to: " + app);
		SonrAppUtils.broadcastKeyEventToApp(ctx, app, KeyEvent.KEYCODE_MEDIA_STOP);
	}

	/**
	 * Sends a DOWN and then an UP event for the same key code, each as an ordered broadcast
	 * limited to pkgName. The same intent is reused, and the second putExtra replaces the DOWN
	 * event.
	 */
	static public void broadcastKeyEventToApp(Context context, String pkgName,
			int keyEvent) {
		try {
			Intent in = new Intent(Intent.ACTION_MEDIA_BUTTON);
			in.setPackage(pkgName);
			in.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(
					KeyEvent.ACTION_DOWN, keyEvent));
			context.sendOrderedBroadcast(in, null);
			in.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyEvent));
			context.sendOrderedBroadcast(in, null);
		} catch (Exception e) {
			SonrLog.w(TAG, "unable to broadcast event to app: " + pkgName
					+ " : " + e.getMessage());
		}
	}

	/**
	 * getPackageInfo throws when the package is missing, and any exception is reported as not
	 * installed.
	 */
	static public boolean isInstalled(Context ctx, String app) {
		boolean ret = true;
		try {
			Context appCtx = ctx.getApplicationContext();
			PackageManager packageManager = appCtx.getApplicationContext()
					.getPackageManager();

			packageManager.getPackageInfo(app,
					PackageManager.GET_SERVICES);
		} catch (Exception e) {
			ret = false;
		}

		return ret;
	}

	/**
	 * Linear search that returns the first entry whose package name matches, or null when either
	 * argument is null or nothing matches.
	 */
	static public ApplicationInfo getAppInfoByPackageName(
			List<ApplicationInfo> appsList, String pkgName) {
		ApplicationInfo retInfo = null;

		if (null != appsList && null != pkgName) {
			for (ApplicationInfo info : appsList) {
				if (info.packageName.contentEquals(pkgName)) {
					retInfo = info;
					break;
				}
			}
		}

		return retInfo;
	}

	/**
	 * Returns null when the package cannot be found, because the exception is swallowed.
	 */
	static public ApplicationInfo getAppInfoByPackageName(Context context,
			String pkgName) {
		ApplicationInfo retInfo = null;

		try {
			Context appCtx = context.getApplicationContext();
			PackageManager packageManager = appCtx.getPackageManager();
			PackageInfo pi = packageManager.getPackageInfo(pkgName,
					PackageManager.GET_SERVICES);
			retInfo = pi.applicationInfo;
		} catch (Exception e) {
			;
		}

		return retInfo;
	}

	/**
	 * The index starts at -1 and is incremented before the test, so a match in the third element
	 * returns 2.
	 */
	static public int getAppIndexByPackageName(List<ApplicationInfo> appsList,
			String pkgName) {
		int index = -1;

		if (null != appsList && null != pkgName) {
			for (ApplicationInfo info : appsList) {
				index++;
				if (info.packageName.contentEquals(pkgName))
					return index;
			}
		}

		return -1;
	}

	/**
	 * VIEW results are added before launcher results, so a package found by both queries keeps its
	 * VIEW activity. The HashMap leaves the iteration order unspecified, which is why callers sort
	 * afterwards.
	 */
	static private Map<String, ResolveInfo> findActivities(Context context) {
		Map<String, ResolveInfo> finalMap = new HashMap<String, ResolveInfo>();

		Context appCtx = context.getApplicationContext();
		PackageManager packageManager = appCtx.getPackageManager();

		Intent viewIntent = new Intent(android.content.Intent.ACTION_VIEW,
				null);

		// activities that show up in the launcher
		Intent allLauncherAppsIntent = new Intent(Intent.ACTION_MAIN, null);
		allLauncherAppsIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> queryResults = new ArrayList<ResolveInfo>();
		queryResults.addAll(packageManager.queryIntentActivities(viewIntent, 0));
		queryResults.addAll(packageManager.queryIntentActivities(
				allLauncherAppsIntent, 0));

		// keep only the first activity found for each package
		for (ResolveInfo resolveInfo : queryResults) {
			if (!finalMap.containsKey(resolveInfo.activityInfo.packageName)) {
				finalMap.put(resolveInfo.activityInfo.packageName, resolveInfo);
			}
		}

		return finalMap;
	}

	/**
	 * Lists one ActivityInfo per activity that accepts a text/plain SEND, so a package can appear
	 * more than once.
	 */
	static public List<ActivityInfo> getAllShare(Context ctx) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

		Context appCtx = ctx.getApplicationContext();
		List<ResolveInfo> activities = appCtx.getPackageManager().queryIntentActivities(sendIntent, 0);

        List<ActivityInfo> result = new ArrayList<ActivityInfo>();
		for (ResolveInfo inf : activities) {
            SonrLog.d(TAG, "classname: "+inf.activityInfo.name);
            result.add(inf.activityInfo);
		}

		return result;
	}

	static public List<ApplicationInfo> getAll(Context ctx) {
        List<ApplicationInfo> result = new ArrayList<ApplicationInfo>();

        Map<String, ResolveInfo> ret = findActivities(ctx);
		Collection<ResolveInfo> activities = ret.values();
		// Skips this app's own package.
		for (ResolveInfo resolveInfo : activities) {
			if (!resolveInfo.activityInfo.packageName.contentEquals(ctx
					.getPackageName()))
				result.add(resolveInfo.activityInfo.applicationInfo);
		}

		Context appCtx = ctx.getApplicationContext();
		savedPm = appCtx.getPackageManager();
		Collections.sort(result, new Comparator<ApplicationInfo>() {
			@Override
			public int compare(ApplicationInfo a1, ApplicationInfo a2) {
                int i=0;

				// A label that fails to load makes the pair compare as equal, so the sort does not
				// abort.
				try {
					i = a1.loadLabel(savedPm).toString()
							.compareToIgnoreCase(a2.loadLabel(savedPm).toString());
				} catch (Exception e) {
				}

				return i;
			}
		});
		savedPm = null;

		return result;
	}

	/**
	 * Appends src to tgt, sorts tgt by label ignoring case, then walks backwards removing any
	 * entry whose label exactly equals the one before it. For example, labels A, A, B lose index
	 * 1. The case-sensitive equality test keeps both "Music" and "music", and label loading in
	 * this loop is not guarded.
	 */
	static public void mergeApplicationInfoLists(Context ctx,
			List<ApplicationInfo> tgt, List<ApplicationInfo> src) {
		tgt.addAll(src); // concatenate them

		Context appCtx = ctx.getApplicationContext();
		savedPm = appCtx.getPackageManager();
		Collections.sort(tgt, new Comparator<ApplicationInfo>() {
			@Override
			public int compare(ApplicationInfo a1, ApplicationInfo a2) {
                int i=0;

				try {
					i = a1.loadLabel(savedPm).toString()
							.compareToIgnoreCase(a2.loadLabel(savedPm).toString());
				} catch (Exception e) {
				}

				return i;
			}
		});

		int count = tgt.size();
		// Walking from the end means a removal never shifts an element that is still to be
		// visited.
		for (int ii = count - 1; ii >= 1; ii--) {
			if (tgt.get(ii).loadLabel(savedPm).toString()
					.contentEquals(tgt.get(ii - 1).loadLabel(savedPm).toString())) {
				tgt.remove(ii);
			}
		}

		savedPm = null;
	}
	
	/**
	 * Removes every tgt entry whose label equals any src label; an empty src leaves tgt unchanged.
	 * The backward loop keeps indices valid after each removal.
	 */
	static public void subtractApplicationInfoLists(Context ctx,
			List<ApplicationInfo> tgt, List<ApplicationInfo> src) {
		Context appCtx = ctx.getApplicationContext();
		savedPm = appCtx.getPackageManager();
		int count = tgt.size();
		int srcCount = src.size();

		if (0 < srcCount) {
			for (int ii = count - 1; ii >= 0; ii--) {
				for (int jj = 0; jj < srcCount; jj++) {
					if (tgt.get(ii).loadLabel(savedPm).toString()
							.contentEquals(src.get(jj).loadLabel(savedPm).toString())) {
						tgt.remove(ii);
						break;
					}
				}
			}
		}

		savedPm = null;
	}

	/**
	 * A blacklist substring found in either name rejects the app even when it is whitelisted;
	 * otherwise a whitelist substring is required. For example, pkg "com.x.music" with whitelist
	 * entry "music" and no blacklist hit gives true. Matching is case-sensitive, and
	 * getAllMusicApps passes lowercased names.
	 */
	static public boolean isMediaApp(Context ctx, String pkgName, String actName) {
        boolean ret = true;

		Context appCtx = ctx.getApplicationContext();
		Resources rs = appCtx.getResources();
		String appNames[] = rs.getStringArray(R.array.mediaAppWhiteList);
		String notAppNames[] = rs.getStringArray(R.array.mediaAppBlackList);
		
		SonrLog.d(TAG, String.format("checking pkg: %s act: %s", pkgName, actName));
		for (String notAppName : notAppNames) {
			if (pkgName.contains(notAppName) || actName.contains(notAppName)) {
				ret = false;
				break;
			}
		}
		
		if (ret) {
			ret = false;
			for (String appName : appNames) {
				if (pkgName.contains(appName) || actName.contains(appName)) {
					ret = true;
					break;
				}
			}
		}

		return ret;
	}

	static public List<ApplicationInfo> getAllMusicApps(Context ctx) {
        List<ApplicationInfo> result = new ArrayList<ApplicationInfo>();
        Map<String, ResolveInfo> ret = findActivities(ctx);
		Collection<ResolveInfo> activities = ret.values();

		for (ResolveInfo resolveInfo : activities) {
			boolean isMusicApp = false;
			String pkgName = resolveInfo.activityInfo.packageName.toLowerCase();
			String actvName = resolveInfo.activityInfo.name.toLowerCase();
			SonrLog.d(TAG, "pkg: " + pkgName+" act: "+actvName);
			// The own-package test uses the original case, while isMediaApp receives the
			// lowercased names.
			if (!resolveInfo.activityInfo.packageName.contentEquals(ctx
					.getPackageName())) {
				isMusicApp = isMediaApp(ctx, pkgName, actvName);
			}
			
			if(isMusicApp)
				result.add(resolveInfo.activityInfo.applicationInfo);
		}

		Context appCtx = ctx.getApplicationContext();
		savedPm = appCtx.getPackageManager();
		Collections.sort(result, new Comparator<ApplicationInfo>() {
			@Override
			public int compare(ApplicationInfo a1, ApplicationInfo a2) {
                int i=0;

				try {
					i = a1.loadLabel(savedPm).toString()
							.compareToIgnoreCase(a2.loadLabel(savedPm).toString());
				} catch (Exception e) {
				}

				return i;
			}
		});
		savedPm = null;

		return result;
	}
	
	/**
	 * A null app defaults to the signal app. It returns 0 when the package is absent, so
	 * autoUpdateApp treats a missing app as outdated.
	 */
	static public int getAppVersion(Context ctx, String app) {
		int version = 0;
		
		if(null == app)
			app = SonrDock.HD_DOCK_SIGNAL_APP;
		
		Context appCtx = ctx.getApplicationContext();
		PackageManager pm = appCtx.getPackageManager();
		try {
			PackageInfo pkgInfo = pm.getPackageInfo(app, PackageManager.GET_SERVICES);
			version = pkgInfo.versionCode;
		} catch(Exception e) {}
		
		return version;
	}
	
	static private class MyAppUpdater extends AppUpdater {
		public MyAppUpdater(Context context, String app) {
			super(context, app);
		}
		
		@Override
		protected void downloadComplete() {
			SonrLog.d(TAG, "beta apk download complete");
			haleUpdate();
		}

		@Override
		protected void downloadError(int error) {
			SonrLog.d(TAG, "beta apk download error: "+error);
		}

		/**
		 * Prefers the store release when it meets REQUIRED_VERSION, falls back to the beta, and
		 * otherwise reports error -1. For example, store 70 and beta 80 start a beta download,
		 * whose completion calls haleUpdate.
		 */
		@Override
		protected void versionInfoCallBack(int betaVersion, int storeVersion) {
			boolean upgradeToOfficialRelease = false;
			boolean upgradeToBetaRelease = false;
			
			SonrLog.d(TAG, "beta: "+betaVersion+" store: "+storeVersion);
			if(REQUIRED_VERSION <= storeVersion) {
				upgradeToOfficialRelease = true;
			} else if(REQUIRED_VERSION <= betaVersion) {
				upgradeToBetaRelease = true;
			} else {
				SonrLog.e(TAG, "unable to find requested version");
				downloadError(-1);
				return;
			}
			
			if(upgradeToOfficialRelease) {
				storeUpdate();
			} else if(upgradeToBetaRelease) {
				download();
			}
		}
	}
	
	/**
	 * Always returns true; only the signal app is checked. For example, installed version 75 is
	 * below 76, so version info is queried.
	 */
	static public boolean autoUpdateApp(Context ctx, String app) {
		int version;
		
		if(null == app)
			app = SonrDock.HD_DOCK_SIGNAL_APP;
		
		// check version ... for now we will only update signal
		if(app.contentEquals(SonrDock.HD_DOCK_SIGNAL_APP)) {
			version = getAppVersion(ctx, app);
			if(REQUIRED_VERSION > version) {
				Context appCtx = ctx.getApplicationContext();
				MyAppUpdater mau = new MyAppUpdater(appCtx, null);
				mau.queryVersionInfo();
			}
		}
		
		return true;
	}
}
