/*
 * Keeps one process-wide screen wake lock for alarms in a static field. acquireFullWakeLock
 * creates and acquires it only when the field is empty. Either release method releases it and
 * clears the field, so the next acquire builds a fresh lock.
 */
package com.brasaren.alarm.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Maintain the full wake lock for alarm
 */
public class AlarmAlertWakeLock {

    public static PowerManager.WakeLock sCpuWakeLock;
    public static PowerManager.WakeLock sFullWakeLock;

    public static boolean fullWakeLockAcquired(){
        return sFullWakeLock != null;
    }

    /**
     * Returns true only when this call created and acquired the lock; while one is already held it
     * returns false and does not acquire again.
     */
    public static boolean acquireFullWakeLock(Context context) {
        boolean result = false;
        if (sFullWakeLock != null) {
            return result;
        }

        PowerManager pm =
                (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is acquired, and ON_AFTER_RELEASE
        // lets it stay on briefly after release.
        sFullWakeLock = pm.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE,
                AlarmAlertWakeLock.class.getName());
        sFullWakeLock.acquire();

        return result = true;
    }

    public static void releaseFullLock() {
        if (sFullWakeLock != null) {
            sFullWakeLock.release();
            sFullWakeLock = null;
        }
    }

    /**
     * Same as releaseFullLock(), but only when bRelease is true; with false the lock stays held.
     */
    public static void releaseFullLock(boolean bRelease) {
        if (bRelease && sFullWakeLock != null) {
            sFullWakeLock.release();
            sFullWakeLock = null;
        }
    }
}
