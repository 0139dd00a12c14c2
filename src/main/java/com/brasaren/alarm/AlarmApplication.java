/*
 * Startup hook for the whole process: saves the application context in a static field, then starts
 * the dock service and the media service.
 */
package com.brasaren.alarm;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.brasaren.alarm.services.AlarmDockService;
import com.brasaren.media.HdMedia;

public class AlarmApplication extends Application {

    public static Context ctx;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before either service start, so code they run can already read ctx.
        ctx = getApplicationContext();

        startService(new Intent(this, AlarmDockService.class));

        HdMedia.startService();
    }

}
