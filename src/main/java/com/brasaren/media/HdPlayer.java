/*
 * Plays a WAV file by streaming decoded PCM into an AudioTrack on a background thread. The call
 * order is setDataSource, then prepare (which builds the decoder and track and sets INITED), then
 * start (which spawns the Decoder thread, or wakes it after a pause). pause and stop change
 * runningState under lock. The Decoder loop writes chunks until the data ends or the state leaves
 * RUNNING, then releases the track, sets STOPPED and notifies any waiters. When the loop ends for
 * a reason other than a stop request, it posts PLAYBACK_STOPPED, and the Handler passes that to
 * the completion listener.
 */
package com.brasaren.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

import com.brasaren.dock.SonrLog;

import java.io.IOException;

public class HdPlayer {
  /**
   * Handler message code that the decoder thread sends when playback ends on its own.
   */
  private static final int PLAYBACK_STOPPED = 1000;
  private static final String TAG = HdPlayer.class.getSimpleName();

  private AudioTrack at;
  private WavDecoder wav;
  private String path;
  /**
   * Read and written by both the caller's thread and the decoder thread; every wait and notify on
   * it happens under lock.
   */
  private int runningState = STOPPED;

  /**
   * Lifecycle: prepare moves STOPPED to INITED, start moves it to RUNNING, pause and start toggle
   * PAUSED, stop sets STOPPING, and the decoder thread finally sets STOPPED.
   */
  private static final int INITED = 5;
  private static final int RUNNING = 10;
  private static final int PAUSED = 15;
  private static final int STOPPED = 20;
  private static final int STOPPING = 30;

  private Player.OnCompletionListener listener;
  private Player player;
  private Handler handler;
  private Object lock;

  protected static class StreamInfo {
    int channel;
    int rate;

    public StreamInfo(int channel, int rate) {
      this.channel = channel;
      this.rate = rate;
    }
  }

  private class Decoder implements Runnable {

    public void run() {
      boolean endit = true;
      // Each pass decodes at most 16384 bytes of PCM.
      byte[] decodedStream = new byte[16384];

      try {
        while (!Thread.currentThread().isInterrupted()) {
          synchronized (lock) {
            // After one wake-up the inner loop breaks so that the state check below decides what
            // happens next; an interrupt during the wait is ignored and the thread waits again.
            while (runningState == PAUSED) {
              try {
                lock.wait();
                break;
              } catch (InterruptedException e) {
              }
            }
          }
          // Any state other than RUNNING, such as STOPPING, ends the loop with endit false, so no
          // completion is reported.
          if (runningState != RUNNING) {
            endit = false;
            break;
          }
          int len = 0;
          // use the wave decoder if present
          if (wav != null) {
            len = wav.getPcm(decodedStream, decodedStream.length);
            // A length of zero or less marks the end of the data, which ends the loop with a
            // completion report.
            if (len <= 0) {
              break;
            }
          }
          // In stream mode, write blocks until the track has queued the data, which paces the loop
          // to playback speed.
          at.write(decodedStream, 0, len);
        }
        // stop the audio passthru
        at.stop();
        at.release();
        // Clearing the track makes any later pause or start throw "audio track terminated
        // already".
        at = null;
        // close all inputs
        if (wav != null) {
          wav.close();
        }
      } catch (Exception e) {
        SonrLog.e(TAG, "unexpected error: " + e.getMessage());
      }
      synchronized (lock) {
        // Setting STOPPED and calling notifyAll releases a stop() call that is waiting for this
        // thread.
        runningState = STOPPED;
        lock.notifyAll();
      }
      // endit is still true when the data ran out, the thread was interrupted or an exception
      // occurred.
      if (endit) {
        handler.sendEmptyMessage(PLAYBACK_STOPPED);
      }
    }
  }

  public HdPlayer(Player player) {
    this.player = player;
    lock = new Object();
    // A Handler built with no arguments uses the constructing thread's Looper, so the listener
    // runs on that thread and not on the decoder thread.
    handler = new Handler() {
      public void handleMessage(Message msg) {
        if (msg.what == PLAYBACK_STOPPED) {
          if (listener != null) {
            listener.onCompletion(HdPlayer.this.player);
          }
        }
      }
    };
  }

  public void pause() throws Exception {
    synchronized (lock) {
      // Only RUNNING moves to PAUSED, but at.pause() is still called in any state while the track
      // exists.
      if (runningState == RUNNING) {
        runningState = PAUSED;
      }
    }
    if (at == null) {
      throw new Exception("audio track terminated already");
    }
    at.pause();
  }

  public void prepare() {
    try {
      wav = null;
      StreamInfo si = null;
      // check for a WAVE file
      if (path.endsWith(".wav")) {
        wav = new WavDecoder(path);
        si = wav.getStreamInfo();
      }

      // For example, a two-channel 44100 Hz file gives CHANNEL_OUT_STEREO at 44100 Hz, sized by
      // the platform's minimum buffer for 16-bit PCM.
      int chConf = (si.channel == 2) ? AudioFormat.CHANNEL_OUT_STEREO
          : AudioFormat.CHANNEL_OUT_MONO;
      int bufferSize = AudioTrack.getMinBufferSize(si.rate, chConf,
          AudioFormat.ENCODING_PCM_16BIT);
      at = new AudioTrack(AudioManager.STREAM_MUSIC, si.rate, chConf,
          AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
      runningState = INITED;
    } catch (Exception e) {
      SonrLog.e(TAG, "unexpected error: " + e.getMessage());
    }
  }

  public void release() {
  }

  public void reset() {
  }

  public void seekTo(int msec) {
  }

  public void start() throws Exception {
    synchronized (lock) {
      // INITED spawns a new decoder thread, and PAUSED wakes the existing one; in either case the
      // track is then told to play.
      if (runningState == INITED) {
        runningState = RUNNING;
        Thread decoder = new Thread(new Decoder());
        decoder.start();
      } else if (runningState == PAUSED) {
        runningState = RUNNING;
        lock.notifyAll();
      }
    }
    if (at == null) {
      throw new Exception("audio track terminated already");
    }
    at.play();
  }

  public void stop() {
    synchronized (lock) {
      // only stop if running
      if (runningState != RUNNING && runningState != PAUSED) {
        return;
      }

      // signal the decoder thread to exit
      runningState = STOPPING;
      lock.notifyAll();

      // wait for it to stop
      while (runningState == STOPPING) {
        try {
          lock.wait();
          // Returns after the first wake-up; an interrupt instead repeats the state check and
          // waits again.
          return;
        } catch (InterruptedException e) {
        }
      }
    }
  }

  public void setDataSource(String path) throws IOException {
    this.path = path;
  }

  public void setOnCompletionListener(Player.OnCompletionListener completionListener) {
    this.listener = completionListener;
  }
}
