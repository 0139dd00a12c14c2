/*
 * Posts and cancels two notifications through the shared application context, each under its own
 * fixed id. One is an ongoing notification that reopens MainActivity. The other carries only an
 * LED colour and blink pattern. A static flag records whether the default notification was last
 * posted or dismissed through this class.
 */
package com.brasaren.alarm.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.brasaren.alarm.AlarmApplication;
import com.brasaren.alarm.activities.MainActivity;
import com.brasaren.dock.R;
import com.brasaren.dock.SonrLog;

/**
 * Utility class for showing notification
 * 
 */
public class HdNotification {
	private static final String TAG = HdNotification.class.getSimpleName();
	/**
	 * Separate ids let each notification be replaced or cancelled without touching the other.
	 */
	private static final int NOTIFICATION_DEFAULT = 1001;
	private static final int NOTIFICATION_LED = 1002;
	/**
	 * Only notify() and dismiss() change this flag, so it does not see a cancellation made outside
	 * this class.
	 */
	private static boolean defaultNotificationSet = false;
/**
 * Post the default ongoing notification that opens the main screen
 * @param sMessage text to show
 */
public static void notify(String sMessage)
{
	Context ctx = AlarmApplication.ctx;
	NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(ctx)
            .setSmallIcon(com.brasaren.alarmdock.R.drawable.icon_larm_bell)
            .setContentTitle(ctx.getString(R.string.app_name))
            .setContentText(sMessage);
    NotificationManager mNotificationManager = 
    	    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    
    Intent notificationIntent = new Intent(ctx,MainActivity.class);
	// These flags bring an existing MainActivity to the front instead of stacking a new copy on
	// top of it.
	notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
			notificationIntent, 0);
    
	mBuilder.setContentIntent(contentIntent);
	
    Notification not = mBuilder.build();
    // The flags are assigned, not ORed, so they replace whatever the builder set and make the
    // notification ongoing and not clearable.
    not.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
    // Posting again with the same id replaces the shown notification rather than adding a second
    // one.
    mNotificationManager.notify(NOTIFICATION_DEFAULT, not);
    defaultNotificationSet = true;
}

private static void dismiss(int id)
{
	NotificationManager nm = (NotificationManager)AlarmApplication.ctx.
			getSystemService(Context.NOTIFICATION_SERVICE);
	nm.cancel(id);
}
public static void dismiss()
{
	dismiss(NOTIFICATION_DEFAULT);
	defaultNotificationSet = false;
}

public static boolean isDefaultNotificationSet()
{
	return defaultNotificationSet;
	
}
/**
 * Post new LED notification
 * @param iColor
 * @param iOnMS
 * @param iOffMS
 */
public static void notifyLed(int iColor, int iOnMS, int iOffMS)
{
	try{
		NotificationManager nm = (NotificationManager)AlarmApplication.ctx.
				getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notif = new Notification();
		notif.ledARGB = iColor;
		// FLAG_SHOW_LIGHTS is what makes ledARGB, ledOnMS and ledOffMS take effect. Both durations
		// are in milliseconds.
		notif.flags = Notification.FLAG_SHOW_LIGHTS;
		notif.ledOnMS = iOnMS;
		notif.ledOffMS = iOffMS;
		notif.icon = com.brasaren.alarmdock.R.drawable.icon_larm_bell;	
		nm.notify(NOTIFICATION_LED, notif);	
	}
	catch(Exception ex)
	{
		// Failures are only logged, so callers never receive an exception from this method.
		SonrLog.e(TAG, "unable to post LED notification: "+ex.getMessage());
	}
}
public static void dismissLed()
{
	// Cancels only the LED notification and leaves defaultNotificationSet as it is.
	dismiss(NOTIFICATION_LED);
}
}
