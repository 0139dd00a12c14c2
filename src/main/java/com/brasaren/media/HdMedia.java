/*
 * Gives the rest of the app static access to AlarmMediaService, a local bound service.
 * startService starts the call listener, starts the service and then binds to it. The connection
 * callback stores the service instance and sets mBound. Every control method checks mBound first
 * and returns a sentinel (-1 or false) until that callback has run, and again after unbinding. The
 * no-argument control variants act on PLAY_ID_TOP.
 */
package com.brasaren.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brasaren.alarm.AlarmApplication;
import com.brasaren.alarm.services.AlarmMediaService;
import com.brasaren.alarm.utils.CallListener;

public class HdMedia implements IHdMedia {
  private static final String TAG = HdMedia.class.getSimpleName();
  /**
   * mBound and mService are shared static state. Binding is asynchronous, so just after
   * startService the calls return their sentinels until onServiceConnected runs.
   */
  private static boolean mBound = false;
  private static AlarmMediaService mService;

  private static ServiceConnection mConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className,
        IBinder binder) {
      // We've bound to the media service, cast the IBinder and get the service instance
      AlarmMediaService.LocalBinder b = (AlarmMediaService.LocalBinder) binder;
      // The cast only works because the service returns its own LocalBinder within the same
      // process.
      mService = b.getService();
      mBound = true;
    }

    public void onServiceDisconnected(ComponentName arg0) {
      // mService is left as it is, but every caller checks mBound first, so it is no longer used.
      mBound = false;
    }
  };

  public static void startService() {
    //Start the call listener
    CallListener.start();
    Intent i = new Intent(AlarmApplication.ctx, AlarmMediaService.class);
    AlarmApplication.ctx.startService(i);
    // The service is both started and bound, so unbinding alone does not stop it.
    bindService();
  }

  public static void stopService() {
    Intent i = new Intent(AlarmApplication.ctx,  AlarmMediaService.class);
    AlarmApplication.ctx.stopService(i);
    // The service ends only once it is both stopped and unbound, so both steps are needed.
    unbindService();
  }

  private static void bindService() {
    if (!mBound) {
      Intent service = new Intent(AlarmApplication.ctx, AlarmMediaService.class);
      AlarmApplication.ctx.bindService(service, mConnection, Context.BIND_AUTO_CREATE);
    }
  }

  private static void unbindService() {
    if (mBound) {
      AlarmApplication.ctx.unbindService(mConnection);
      // The flag and reference are cleared here because an explicit unbind does not trigger
      // onServiceDisconnected.
      mBound = false;
      mService = null;
    }
  }
  
  public static void phoneCallActive(boolean active) {
    if (mBound) {
      // The notification is dropped without error while the service is not bound.
      mService.phoneCallActive(active);
    }
  }

  public static int play(PlayControls pc) {
    // Returns -1 when not bound; otherwise returns whatever the service's play returns.
    if (!mBound) return -1;
    return mService.play(pc);
  }

  public static boolean stop() {
    // Each no-argument control below delegates to its id form with PLAY_ID_TOP.
    return stop(PLAY_ID_TOP);
  }

  public static boolean playpause() {
    return playpause(PLAY_ID_TOP);
  }

  public static boolean next_track() {
    return next_track(PLAY_ID_TOP);
  }

  public static boolean prev_track() {
    return prev_track(PLAY_ID_TOP);
  }

  public static boolean fastforward() {
    return fastforward(PLAY_ID_TOP);
  }

  public static boolean rewind() {
    return rewind(PLAY_ID_TOP);
  }

  public static boolean restore_volume() {
    if (!mBound) return false;
    // Volume restore is not tied to any play id.
    return mService.restoreVolume();
  }

  public static boolean pause(int playId) {
    if (!mBound) return false;
    return mService.pause(playId);
  }

  public static boolean unpause(int playId) {
    if (!mBound) return false;
    return mService.unpause(playId);
  }

  public static boolean playpause(int playId) {
    if (!mBound) return false;
    return mService.playPause(playId);
  }

  public static boolean stop(int playId) {
    if (!mBound) return false;
    return mService.stop(playId);
  }

  public static boolean next_track(int playId) {
    if (!mBound) return false;
    return mService.nextTrack(playId);
  }

  public static boolean prev_track(int playId) {
    if (!mBound) return false;
    return mService.prevTrack(playId);
  }

  public static boolean fastforward(int playId) {
    if (!mBound) return false;
    return mService.fastforward(playId);
  }

  public static boolean rewind(int playId) {
    if (!mBound) return false;
    return mService.rewind(playId);
  }

  public static boolean reset(int playId) {
    if (!mBound) return false;
    return mService.reset(playId);
  }

  public static boolean isPlaying() {
    if (!mBound) return false;
    return mService.isPlaying(HdMedia.PLAY_ID_TOP);
  }

  public static boolean isPlaying(int playId) {
    if (!mBound) return false;
    return mService.isPlaying(playId);
  }

  public static boolean isActive() {
    if (!mBound) return false;
    return mService.isActive();
  }

  public static boolean flush() {
    if (!mBound) return false;
    return mService.flush();
  }

  public static boolean isValid(int playId) {
    if (!mBound) return false;
    return mService.isValid(playId);
  }

  public static int getTimeLeftMs(int playId) {
    // -1 is the not-bound sentinel, the same one play uses.
    if (!mBound) return -1;
    return mService.getTimeLeftMs(playId);
  }
}
