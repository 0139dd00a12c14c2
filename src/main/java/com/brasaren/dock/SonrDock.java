package com.brasaren.dock;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.brasaren.media.SonrMedia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The interface that provides communication between user application and a Sonr-based dock
 * A user application should capture the signal and implement its business logic based on the signal.
 * The application needs to call open() to initiate the communication with the remote Sonr dock.
 */
public final class SonrDock implements ISonrDock {
	private static final String TAG = SonrDock.class.getSimpleName();

	/** if receiver version is above this, no check upgrade is needed **/
	public static final int HD_DOCK_SIGNAL_VERSION = 76;
    /**
     * Package whose installed version isSignalAppOk checks. The five-argument open replaces it for
     * the rest of the process.
     */
    public static String HD_DOCK_SIGNAL_APP = "com.brasaren.docksignal";
    private static String HD_RELEASE_URI = "http://share.dockvendor.example/releases/";

	private static Context appCtx;

	private static boolean isOpened = false;

	private static final int SMART_SILENCE_ON = 10;
	private static final int SMART_SILENCE_OFF = 20;
	private static final int SMART_SILENCE_Unknown = 30;

	/**
	 * Holds SMART_SILENCE_ON, SMART_SILENCE_OFF or SMART_SILENCE_Unknown. init and a disconnect
	 * state set it to unknown.
	 */
	private static int smartSilenceButtonState;

	/**
	 * 255 means no dock is known. init and a disconnect set it to 255, and a dock type message
	 * replaces it.
	 */
	private static int dockType;

	private static int dockVersion;

	/**
	 * Sent as arg2 with the register, refresh and unregister requests, and passed to
	 * SonrMedia.isConnected.
	 */
	private static int whoami = SONR_DOCK_TYPE_Unknown;

	private static String notificationIntentFilter = "";

	private static int connectState;

	private static boolean checkUpgrade = true; // Default upgrade check enabled

	private static ArrayList<SonrDockReceiver> dockReceivers = new ArrayList<SonrDockReceiver>();
	private static WaitOnMe waitOnMe = new WaitOnMe();

	/**
	 * The first init creates these and later opens reuse them.
	 */
	private static IncomingHandler mHandler;
	private static bgdIncomingHandler bgdHandler;
	private static Messenger mMessenger;
	private static Messenger bgdMessenger;

	// received message service
	static class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Delivered to the current receivers without changing any state or buffering.
			case RSPS_INJECT_USER_MSG:
				deliverMessage(msg.arg1);
				break;

			// dock connection state
			case RSPS_DOCK_CONNECT_STATE:
				SonrLog.d(TAG, "received dock state: " + SonrDockSignal.string(msg.arg1));
				boolean changed = true;

				// to ensure dock state initiated after RESUMED
				// check if already connected or not
				if ((connectState != SonrDockSignal.DOCK_CONNECTING) && (connectState == msg.arg1)) {
					changed = false;
					SonrLog.w(TAG, "same state, ignore");
				}

				connectState = msg.arg1;

				if (changed) {
					if (!dockReceivers.isEmpty()) {
						SonrLog.d(TAG, "receivers present, deliver message");
						deliverMessage(msg.arg1);
					} else {
						SonrLog.d(TAG, "no receivers present, buffer message");
						// Buffered states are replayed when the next receiver registers.
						msgFifoIn(msg.arg1);
					}

					SonrLog.d(TAG, "new sonr dock state: " + SonrDockSignal.string(msg.arg1));
				}

				// dockVersion is kept across a disconnect; only the type and smart silence state
				// are reset.
				if ((msg.arg1 == SonrDockSignal.DOCK_DISCONNECTED) || (msg.arg1 == SonrDockSignal.DOCK_JUST_DISCONNECTED)) {
					dockType = SONR_DOCK_TYPE_Unknown;
					smartSilenceButtonState = SMART_SILENCE_Unknown;
				}
				break;

			// dock type
			case RSPS_DOCK_TYPE_REPORT:
				SonrLog.d(TAG, "sonr dock type: " + msg.arg1);
				dockType = msg.arg1;
				break;

			// dock version
			case RSPS_DOCK_VERSION_REPORT:
				SonrLog.d(TAG, "sonr dock version: " + msg.arg1);
				dockVersion = msg.arg1;
				break;

			// user signal
			case RSPS_BUTTON_REPORT:
				// Other user signals leave the smart silence state as it is.
				if (msg.arg1 == SonrDockSignal.BTN_SMART_SILENCE_OFF) {
					smartSilenceButtonState = SMART_SILENCE_OFF;
				} else if (msg.arg1 == SonrDockSignal.BTN_SMART_SILENCE_ON) {
					smartSilenceButtonState = SMART_SILENCE_ON;
				}

				// user signals are not buffered, dropped if nobody is registered
				deliverMessage(msg.arg1);
				break;

			default:
				break;
			}
		}
	}

	// received special message service
	static class bgdIncomingHandler extends Handler {
		/**
		 * Runs on its own HandlerThread so replies can arrive while a caller blocks in
		 * syncSendMessage.
		 */
		public bgdIncomingHandler(Looper looper)
		{
			super( looper );
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {

				// reply to a synchronous request
				case RSPS_MEDIA_CONTROL:
					// Counts the reply and keeps a copy in the single shared slot. A second reply
					// that arrives before the waiter takes the first overwrites it, while sem
					// counts both.
					synchronized (SonrDock.waitOnMe) {
						SonrDock.waitOnMe.sem++;
						SonrDock.waitOnMe.msg.copyFrom(msg);
						SonrDock.waitOnMe.notifyAll();
					}
					break;

				// These signal codes belong to IncomingHandler; here they are only logged.
				case RSPS_INJECT_USER_MSG:
				case RSPS_DOCK_CONNECT_STATE:
				case RSPS_DOCK_TYPE_REPORT:
				case RSPS_DOCK_VERSION_REPORT:
				case RSPS_BUTTON_REPORT:
					SonrLog.e(TAG, "unexpected message");
					break;

				default:
					break;
				}

			} catch (Exception e) {
				SonrLog.e(TAG, "unexpected error: " + e.getMessage());
			}
		}
	}

    public static boolean isSignalAppOk(Context ctx)
    {
        boolean ret = true;

        // False when the installed signal app is older than HD_DOCK_SIGNAL_VERSION.
        if (SonrAppUtils.getAppVersion(ctx, HD_DOCK_SIGNAL_APP) < HD_DOCK_SIGNAL_VERSION)
        {
            ret = false;
        }

        return ret;
    }

	/**
	 * Opens Sonr dock client.
	 * @param ctx
	 *            Application context
	 * @return true if successful, false otherwise
	 */
	public static boolean open(Context ctx) {
		SonrLog.d(TAG, "opening sonr dock: " + isOpened);

		// Set before the upgrade check, so even a failed open makes the next state message count
		// as a change.
		connectState = SonrDockSignal.DOCK_CONNECTING;

		// With checkUpgrade false the install step is skipped. On failure isOpened keeps its
		// previous value.
		if ( checkUpgrade && !SonrAppUtils.autoUpdateApp( ctx, null ) )
		{
			SonrLog.e( TAG, "fatal: unable to install dock service package" );
			return false;
		}

		// The first open starts the service and binds. Later opens only re-register with the bound
		// service and fall back to init if that fails.
		if (!isOpened) {
			// start the dock service
			Intent intent = new Intent("com.brasaren.docksignal.SonrDockService.open").setPackage(HD_DOCK_SIGNAL_APP);
			ctx.startService(intent);

			appCtx = ctx;

			isOpened = init();

		} else {
			isOpened = refresh();
		}

		return isOpened;
	}

	/**
	 * Opens Sonr dock client for specific dock connected.
	 * @param ctx
	 *            Application context
	 * @return true if successful, false otherwise
	 */
	public static boolean open(Context ctx, int whoami) {
		SonrLog.d(TAG, "opening sonr dock with specific type: " + whoami);

		// Stored before open so the register message sent on connection carries this type.
		SonrDock.whoami = whoami;

		return open(ctx);
	}

	/**
	 * Opens Sonr dock client for specific dock connected and registers notification receiver.
	 * @param ctx
	 *            Application context
	 * @return true if successful, false otherwise
	 */
	public static boolean open(Context ctx, int whoami, String notificationIntentFilter) {
		SonrLog.d(TAG, "opening sonr dock with specific type: " + whoami + "notify to: " + notificationIntentFilter);

		SonrDock.whoami = whoami;
		SonrDock.notificationIntentFilter = notificationIntentFilter;

		return open(ctx);
	}

	/**
	 * Opens Sonr dock client for specific dock connected and registers notification receiver.
	 * @param ctx
	 *            Application context
	 * @param checkUpgrade
	 *            Enable or disable auto upgrade check
	 * @return true if successful, false otherwise
	 */
	public static boolean open(Context ctx, int whoami, String notificationIntentFilter, boolean checkUpgrade) {
		SonrDock.checkUpgrade = checkUpgrade;

		return open(ctx, whoami, notificationIntentFilter);
	}

	/**
	 * Opens Sonr dock client for specific dock connected with apk info and registers notification receiver.
	 * @param ctx
	 *            Application context
	 * @return true if successful, false otherwise
	 */
	public static boolean open(Context ctx, int whoami, String notificationIntentFilter, String apkName, String apkUrl) {
		SonrLog.d(TAG, "opening sonr dock with apk info: " + whoami + " notify to: " + notificationIntentFilter + " name: " + apkName
				+ " URL: " + apkUrl);

		// These replace the static package name and release URI for every later open.
		HD_DOCK_SIGNAL_APP = apkName;
		HD_RELEASE_URI = apkUrl;

		return open(ctx, whoami, notificationIntentFilter);
	}

	/**
	 * Closes Sonr dock client.<br>
	 * To release the resource taken when opening the dock client, user application should close Sonr dock.
	 */
	public static void close() {
		SonrLog.d(TAG, "stopping service");

		doUnbindService();

		// Receivers and buffered states are kept, so a later open still delivers to them.
		isOpened = false;
	}

	/** Does nothing. */
	public static void enable() {

	}

	/** Does nothing. */
	public static void disable() {

	}

	/**
	 * Duplicates are detected with equals, not identity.
	 */
	private static boolean isReceiverRegistered(SonrDockReceiver receiver) {
		boolean ret = false;

		for ( SonrDockReceiver rcv : dockReceivers )
		{
			if ( rcv.equals( receiver ) )
			{
				ret = true;
				break;
			}
		}

		return ret;
	}

	/**
	 * Replays buffered states oldest first to every registered receiver, not only the new one. An
	 * exception stops the replay and the rest stays buffered.
	 */
	private static void playbackSignals()
	{
		try
		{
			synchronized( mMessageFifo )
			{
				while ( !mMessageFifo.isEmpty() )
				{
					// empty message fifo
					SonrLog.d( TAG, "fifo message" + mMessageFifo.get( 0 ) );
					deliverMessage( mMessageFifo.remove( 0 ) );
				}
			}
		} catch ( Exception e ) {
		}
	}

	/**
	 * Registers signal receivers for Sonr dock button signal events.<br>
	 * The receiver is used to receive and process signal originating from a Sonr dock connected.
	 * @param receiver
	 *            the registered receiver
	 * @see SonrDockReceiver
	 */
	public static void registerReceiver(SonrDockReceiver receiver) {
		SonrLog.d(TAG, "registering receiver: " + receiver);

		try
		{
			// A receiver already in the list is not added again and does not trigger a replay.
			if ( !isReceiverRegistered( receiver ) )
			{
				dockReceivers.add( receiver );
				playbackSignals();
			}

		} catch ( Exception e ) {
			SonrLog.e( TAG, "unable to register receiver: " + e.getMessage() );
		}
	}

	/**
	 * Registers signal receivers for Sonr dock button signal events.<br>
	 * The first receiver is used to receive and process signal originating from a Sonr dock connected.
	 * @param receiver
	 *            the registered receiver
	 * @see SonrDockReceiver
	 */
	public static void registerFirstReceiver(SonrDockReceiver receiver) {

		try
		{
			if ( !isReceiverRegistered( receiver ) )
			{
				SonrLog.d( TAG, "registering first receiver: " + receiver );
				// Index 0 puts this receiver ahead of the others in every delivery.
				dockReceivers.add( 0, receiver );
				playbackSignals();
			}
		} catch ( Exception e ) {
			SonrLog.e( TAG, "unable to register first receiver: " + e.getMessage() );
		}
	}


	/**
	 * Unregister signal receivers for Sonr dock signal events.
	 * @param receiver
	 *            the registered receiver, or null to remove all receivers
	 * @see SonrDockReceiver
	 */
	public static void unregisterReceiver(SonrDockReceiver receiver) {
		SonrLog.d(TAG, "unregistering receiver: " + receiver);

		try
		{
			// Null removes every receiver, so later states are buffered again until one registers.
			if ( null == receiver )
			{
				dockReceivers.clear();
			}
			else
			{
				dockReceivers.remove( receiver );
			}
		} catch ( Exception e ) {
			SonrLog.e( TAG, "unable to unregister receiver: " + e.getMessage() );
		}
	}

	/**
	 * Returns the connection state of Sonr dock with the Sonr dock service.<br>
	 * @return true if connected, false otherwise.
	 */
	public static boolean isConnected() {
		return SonrMedia.isConnected(whoami);
	}

	public static int getConnectedDockType() {
		return SonrMedia.getConnectedDockType();
	}

	/**
	 * Returns operational state about 'SonrDock Service'.
	 * @return true if running, false otherwise.
	 */
	public static boolean isServiceRunning() {
		return SonrMedia.isServiceRunning();
	}

	public static boolean isSmartSilenceOn() {
		return (smartSilenceButtonState == SMART_SILENCE_ON);
	}

	/**
	 * Returns the type of Sonr dock connected
	 * @return dock type
	 */
	public static int getType() {
		return dockType;
	}

	/**
	 * Returns the version of Sonr dock connected
	 * @return dock version
	 */
	public static int getVersion() {
		return dockVersion;
	}

	/**
	 * Returns Sonr dock type belongs to this dock client.
	 * @return dock type
	 */
	public static int myDockType() {
		return whoami;
	}

	/**
	 * Send ON/OFF signal to invoke the status change of debug feature in the service itself.<br>
	 * Incorrect usage of this feature will lead service broken.<br>
	 * Do not use if you don't know.
	 * @param on
	 */
	public static void debugOnOff( boolean on ) {
		injectSignal( on ? SonrDockSignal.USER_DEBUG_ON : SonrDockSignal.USER_DEBUG_OFF );
		SonrLog.debug = on;
	}

	/**
	 * Send ON/OFF signal to invoke the status change of debug feature to send log message to ADB of connected PC<br>
	 * in the service itself.<br>
	 * Incorrect usage of this feature will lead service broken.<br>
	 * Do not use if you don't know.
	 * @param on
	 */
	public static void netDebugOnOff( boolean on )
	{
		injectSignal( on ? SonrDockSignal.USER_NET_DEBUG_ON : SonrDockSignal.USER_NET_DEBUG_OFF );
		SonrLog.netDebug = on;
	}

	/**
	 * Injects a user-specific signal to Sonr dock server.
	 */
	public static void injectSignal( int sig ) {
		// Sent as RQST_INJECT_USER_MSG with the signal in arg1. It is dropped silently when not
		// bound or before the service connects.
		Message msg = Message.obtain(null, RQST_INJECT_USER_MSG, sig, 0);
		if (mIsBound) {
			if (mService != null) {
				try {
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					SonrLog.w(TAG, "unable to inject user signal: " + e.getMessage());
				}
			}
		}
	}

	public static boolean asyncSendMessage(Message msg) {
		boolean ret = false;

		if (mService != null) {
			// No replyTo, so the service has no messenger to answer on.
			msg.replyTo = null;

			try {
				mService.send(msg);
				ret = true;
			} catch (RemoteException e) {
				SonrLog.e( TAG, "unable to send message to server" );
			}
		}

		return ret;
	}

	/**
	 * Holds connection states only, buffered while no receiver is registered.
	 */
	private static List<Integer> mMessageFifo = new ArrayList<Integer>();

	/**
	 * Receivers run in list order on the caller's thread. An exception from one, including one
	 * caused by changing the list during the loop, skips the rest.
	 */
	private static void deliverMessage(int msg) {
		try
		{
			Iterator<SonrDockReceiver> it = dockReceivers.iterator();
			while ( it.hasNext() )
			{
				SonrDockReceiver rcv = it.next();

				rcv.onReceive( msg );
			}
		} catch ( Exception e ) {
			SonrLog.d( TAG, "fail to deliver message: " + e.getMessage() );
		}
	}

	private static void msgFifoIn(int msg) {
		synchronized (mMessageFifo) {
			mMessageFifo.add(msg);
		}
	}

	/**
	 * Sends msg with the background messenger as replyTo and blocks until a reply with the same
	 * arg1 arrives. Returns null when the service is not connected, sending fails, or no match
	 * comes within five rounds. The returned Message is the shared slot, which the next reply
	 * overwrites. Called on the background handler thread, it blocks its own replies and so always
	 * times out.
	 */
	public static Message syncSendMessage(Message msg) {
		Message ret = null;

		if (mService != null) {
			msg.replyTo = SonrDock.bgdMessenger;

			try {
				mService.send(msg);
			} catch (RemoteException e) {
				SonrLog.e(TAG, "unable to send message to server");
				return ret;
			} catch (Exception e) {
				SonrLog.e(TAG, "unexpected error: " + e.getMessage());
				return ret;
			}

			synchronized (waitOnMe) {
				int itry = 5;

				// Five rounds of at most 1000 ms each, about 5 s in all. A reply with a different
				// arg1 also uses up a round.
				while (0 < itry--) {
					if (0 < waitOnMe.sem) {
						waitOnMe.sem--;
						if (waitOnMe.msg.arg1 != msg.arg1) {
							SonrLog.w(TAG, "spurious message detected: " + waitOnMe.msg.what + "|" + waitOnMe.msg.arg1
									+ " while waiting for: " + msg.what + "|" + msg.arg1);
						} else {
							ret = waitOnMe.msg;
							break;
						}
					} else {
						try {
							waitOnMe.wait(1000);

						} catch (InterruptedException e) {
							SonrLog.w(TAG, "interrupted? " + e.getMessage());
						}

					}
				}
			}
		}

		return ret;
	}

	private static class WaitOnMe {
		Message msg = new Message();
		int sem = 0; // semaphore
	}

	/** Messenger for communicating with the service. */
	private static Messenger mService = null;

	/** Flag indicating whether we have called bind on the service. */
	private static boolean mIsBound;

	/**
	 * The no-argument IncomingHandler binds to the calling thread's looper, so the first open must
	 * come from a thread that has one.
	 */
	private static boolean init() {
		SonrLog.open(appCtx);

		// no connection initially
		dockType = SONR_DOCK_TYPE_Unknown;

		smartSilenceButtonState = SMART_SILENCE_Unknown;

		if ((bgdHandler == null) || (mHandler == null) || (mMessenger == null) || (bgdMessenger == null)) {
			HandlerThread ht = new HandlerThread( "backgroundHandlerThread" );
			ht.start();

			Looper looper = ht.getLooper();

			bgdHandler = new bgdIncomingHandler( looper );
			bgdMessenger = new Messenger( bgdHandler );

			mHandler = new IncomingHandler();
			mMessenger = new Messenger( mHandler );
		}

		synchronized (waitOnMe) {
			// Drops reply counts left from an earlier session so they are not taken as answers.
			waitOnMe.sem = 0; // reset counter
		}

		doBindService();

		// True as soon as binding is requested; the connection completes later in
		// onServiceConnected.
		return true;
	}

	private static boolean refresh() {
		boolean ret = false;

		try {
			if (mService != null) {

				SonrLog.d( TAG, "refresh connection: " + mMessenger + "@" + mService );

				// Request 80 re-registers this client, with whoami in arg2 and the package name in
				// the bundle.
				Message msg = Message.obtain( null, RQST_REOPEN_DOCK, 0, whoami );

				msg.replyTo = mMessenger;

				Bundle bundle = new Bundle();

				bundle.putString( "packageName", appCtx.getPackageName() );

				msg.setData( bundle );

				mService.send( msg );

				ret = true;
			}
		} catch (Exception e) {
			SonrLog.w(TAG, "unable to refresh connection, reinit: " + e.getMessage());
			ret = false;
		}

		// On failure the old binding is dropped and a full init binds again.
		if (!ret) {
			doUnbindService();
		}

		return ret ? true : init();
	}

	/**
	 * Class for interacting with the main interface of the service.
	 */
	private static ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the object we can use to
			// interact with the service.

			SonrLog.d(TAG, "service connected");

			mService = new Messenger(service);

			try {
				Bundle bundle = new Bundle();

				// Request 10 registers this client with whoami in arg2, plus the notification
				// filter and package name in the bundle.
				Message msg = Message.obtain( null, RQST_REGISTER_CLIENT, 0, whoami );

				msg.replyTo = mMessenger;

				bundle.putString( "notificationIntentFilter", notificationIntentFilter );
				bundle.putString( "packageName", appCtx.getPackageName() );

				msg.setData( bundle );
				mService.send( msg );

				// send existing debug state to server side
				debugOnOff( SonrLog.debug );
				netDebugOnOff( SonrLog.netDebug );

			} catch (RemoteException e) {
				SonrLog.w(TAG, "unable to acknowledge service");
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.

			SonrLog.d(TAG, "service disconnected");
			// Note this is called by Android system, not by unbindService() call!
			mService = null;
		}
	};

	private static void doBindService() {
		SonrLog.d(TAG, "binding to dock service");

		// Establish a connection with the service.
		appCtx.bindService(new Intent("com.brasaren.docksignal.SonrDockService.open").setPackage(HD_DOCK_SIGNAL_APP), mConnection, Context.BIND_AUTO_CREATE);

		// Set regardless of what bindService returns.
		mIsBound = true;
	}

	private static void doUnbindService() {
		if (mIsBound) {
			// If we have received the service, and hence registered with
			// it, then now is the time to unregister.
			if (mService != null) {
				try {
					// Request 20 unregisters this client before the binding is dropped.
					Message msg = Message.obtain( null, RQST_UNREGISTER_CLIENT, 0, whoami );
					msg.replyTo = mMessenger;
					mService.send( msg );
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service
					// has crashed.
				}
			}

			// Detach our existing connection.
			SonrLog.d(TAG, "unbind service");
			appCtx.unbindService(mConnection);
			mIsBound = false;
		}
	}

}
