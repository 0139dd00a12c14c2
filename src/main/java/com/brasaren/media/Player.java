/*
 * Wraps one of two playback backends, an Android MediaPlayer or an HdPlayer, chosen once when the
 * object is built, and forwards each control call to whichever one is active. Completion is
 * reported differently by backend: in MediaPlayer mode the stored listener is called from
 * MediaPlayer's own completion callback with this Player as argument, while in HD mode the
 * listener is handed straight to HdPlayer. Paths starting with "::" name a raw resource by its
 * numeric id.
 */
package com.brasaren.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;

import com.brasaren.alarm.AlarmApplication;

import java.io.IOException;

public class Player {

    private MediaPlayer mplayer;
    private HdPlayer hdPlayer;
    /**
     * Fixed at construction; only the matching backend is created and the other stays null, so
     * every method branches on this flag.
     */
    private boolean isMediaPlayer;
    /**
     * Used only in MediaPlayer mode.
     */
    private OnCompletionListener listener;

    /**
     * A class with a no-op method rather than an interface, so callers subclass it and override
     * onCompletion.
     */
    public static class OnCompletionListener {
      public void onCompletion(Player mplayer) {}
    }

    private void initMediaPlayer() {
        mplayer = new MediaPlayer();
        mplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
              @Override
              public void onCompletion(MediaPlayer mp) {
                  // The listener is read when playback completes, not when the callback is set up,
                  // so setOnCompletionListener works before or after initMediaPlayer.
                  if (listener != null) {
                      listener.onCompletion(Player.this);
                  }
              }
        });
    }

    public Player() {
      isMediaPlayer = true;
      initMediaPlayer();
    }

    public Player(boolean useHd) {
        isMediaPlayer = !useHd;
        if (isMediaPlayer) {
            initMediaPlayer();
        } else {
            // HdPlayer receives this wrapper.
            hdPlayer = new HdPlayer(this);
        }
    }

    public void pause() throws Exception {
        if (isMediaPlayer) {
            mplayer.pause();
        } else {
            hdPlayer.pause();
        }
    }

    public void prepare() throws IOException {
        if (isMediaPlayer) {
            mplayer.prepare();
        } else {
            hdPlayer.prepare();
        }
    }

    public void release() {
        if (isMediaPlayer) {
            mplayer.release();
        } else {
            hdPlayer.release();
        }
    }

    public void reset() {
        if (isMediaPlayer) {
            mplayer.reset();
        } else {
            hdPlayer.reset();
        }
    }

    public int getCurrentPosition() {
        // HD mode reports -1 here and in getDuration, since position and duration are only asked
        // of MediaPlayer.
        return isMediaPlayer ? mplayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isMediaPlayer ? mplayer.getDuration() : -1;
    }

    public void seekTo(int mSec) {
        if (isMediaPlayer) {
            mplayer.seekTo(mSec);
        } else {
            hdPlayer.seekTo(mSec);
        }
    }

    public void start() throws Exception {
        if (isMediaPlayer) {
            mplayer.start();
            // Volume is forced to full on each start, after the start call.
            mplayer.setVolume(1.0f, 1.0f);
        } else {
            hdPlayer.start();
        }
    }

    public void stop() {
        if (isMediaPlayer) {
            mplayer.stop();
        } else {
            hdPlayer.stop();
        }
    }

    public void setDataSource(Context ctx,
            String path) throws IOException {
        if (path.startsWith("::")) {
            // this uri format is ::[R.id].extension
            // to play the extracted content get the file descriptor of the resource.
            if (isMediaPlayer) {
                // For "::42.wav" the text between the prefix and the first dot, "42", becomes
                // resource id 42; the id is opened through the application context, not ctx.
                int resid = Integer.parseInt(
                        path.substring(2, path.indexOf('.')));
                AssetFileDescriptor afd = AlarmApplication.ctx.getResources().
                        openRawResourceFd(resid);
                mplayer.setDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getLength());
            } else {
                // HdPlayer gets the path unchanged, prefix included.
                hdPlayer.setDataSource(path);
            }
        } else {
            if (isMediaPlayer) {
                try {
                    // A plain path is tried first; on any exception it is retried as a Uri with
                    // the application context, as for content URIs.
                    mplayer.setDataSource(path);
                } catch (Exception e) {
                    mplayer.setDataSource(ctx.getApplicationContext(),
                            Uri.parse(path));
                }
            } else {
                hdPlayer.setDataSource(path);
            }
        }
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        if (isMediaPlayer) {
          this.listener = listener;}
        else
            hdPlayer.setOnCompletionListener(listener);
    }
}
