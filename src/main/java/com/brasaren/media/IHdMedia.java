/*
 * Holds the shared vocabulary of the media service API: play type codes, the PlayControls request
 * that describes what to play and how, a request/response pair, request codes and special play
 * ids. HdMedia implements this interface to use these constants without qualification. Each
 * PlayControls constructor first applies the init defaults (-1 sentinels, an empty uri and the
 * caller's package name) and then sets the type, loop and the fields that overload takes.
 */
package com.brasaren.media;

import android.content.Context;

public interface IHdMedia {

  /**
   * Codes stored in PlayControls.type, which selects what soundId or uri refers to.
   */
  static class PlayType {
    public static final int AUDIO_TRACK = 10;
    public static final int PEEK_AUDIO = 11;
    public static final int ALARM_VOICE = 19;
    public static final int ALARM_TONE = 20;
    public static final int PEEK_ALARM = 21;
    public static final int PLAYLIST = 30;
    public static final int ARTIST = 35;
    public static final int PEEK_URI = 40;
    public static final int EXTERNAL_APP = 99;
  }

  static class PlayControls {
    public int type;
    public long soundId;
    public boolean random;
    public boolean loop;
    public boolean forceSpeakerOn;
    public long playDurationInMs;
    public long fadeInTimeInMs;
    public long fadeOutTimeInMs;
    public boolean vibrate;
    public int maxVolume;
    public String uri;
    /**
     * Set to the package name of the Context that built the request.
     */
    public String whoami;

    // default settings for all play controls instances
    private void init(Context ctx) {
      // -1 means unset for the type, the ids, each of the times and the volume.
      this.type = -1;
      this.soundId = -1;
      this.random = false;
      this.loop = false;
      this.forceSpeakerOn = false;
      this.fadeInTimeInMs = -1;
      this.fadeOutTimeInMs = -1;
      this.playDurationInMs = -1;
      this.vibrate = false;
      this.maxVolume = -1;
      this.uri = "";
      this.whoami = ctx.getPackageName();
    }

    public PlayControls(Context ctx) {
      init(ctx);
    }

    /**
     * A URI preview, played once without looping.
     */
    public PlayControls(Context ctx, String u) {
      init(ctx);
      type = PlayType.PEEK_URI;
      loop = false;
      uri = u;
    }

    /**
     * Overload choice depends on the argument's Java type: new PlayControls(ctx, 5) becomes
     * PEEK_ALARM, while new PlayControls(ctx, 5L) becomes PEEK_AUDIO.
     */
    public PlayControls(Context ctx, int tone) {
      init(ctx);
      type = PlayType.PEEK_ALARM;
      loop = true;
      soundId = tone;
    }

    public PlayControls(Context ctx, long songId) {
      init(ctx);
      type = PlayType.PEEK_AUDIO;
      loop = true;
      soundId = songId;
    }

    // play alarm tone
    public PlayControls(Context ctx, int tone, boolean l) {
      init(ctx);
      type = PlayType.ALARM_TONE;
      loop = l;
      soundId = tone;
    }

    // play alarm tone with fade
    public PlayControls(Context ctx, int tone, boolean fadein, long fadeinout, long duration) {
      init(ctx);
      type = PlayType.ALARM_TONE;
      if (fadein) {
        fadeInTimeInMs = fadeinout;
      } else {
        fadeOutTimeInMs = fadeinout;
      }
      playDurationInMs = duration;
      loop = true;
      soundId = tone;
    }

    // play song id
    public PlayControls(Context ctx, long songId, boolean l) {
      init(ctx);
      type = PlayType.AUDIO_TRACK;
      loop = l;
      soundId = songId;
    }

    // play song id with fade
    public PlayControls(Context ctx, long songId, boolean fadein, long fadeinout, long duration) {
      init(ctx);
      type = PlayType.AUDIO_TRACK;
      if (fadein) {
        fadeInTimeInMs = fadeinout;
      } else {
        fadeOutTimeInMs = fadeinout;
      }
      playDurationInMs = duration;
      loop = true;
      soundId = songId;
    }

    /**
     * Adds random ordering for a playlist id; it always loops.
     */
    public PlayControls(Context ctx, long playlistId, boolean rand, boolean fadein, long fadeinout,
        long duration) {
      init(ctx);
      type = PlayType.PLAYLIST;
      if (fadein) {
        fadeInTimeInMs = fadeinout;
      } else {
        fadeOutTimeInMs = fadeinout;
      }
      random = rand;
      loop = true;
      soundId = playlistId;
      playDurationInMs = duration;
    }

    /**
     * uri holds the app string, and loop keeps its false default.
     */
    public PlayControls(Context ctx, String app, boolean fadein, long fadeinout, int maxVolume, long duration) {
      init(ctx);
      type = PlayType.EXTERNAL_APP;
      if (fadein) {
        fadeInTimeInMs = fadeinout;
      } else {
        fadeOutTimeInMs = fadeinout;
      }
      uri = app;
      this.maxVolume = maxVolume;
      playDurationInMs = duration;
    }
  }

  /**
   * Pairs a request code with a return value of any type.
   */
  static class MediaReponse {
    int rqst;
    Object retCode;
  }

  /**
   * Request codes; each value is distinct.
   */
  static final int PLAY = 10;
  static final int STOP = 20;
  static final int PAUSE = 30;
  static final int UNPAUSE = 31;
  static final int PLAYPAUSE = 32;
  static final int FAST_FORWARD = 40;
  static final int REWIND = 50;
  static final int NEXT_TRACK = 60;
  static final int PREV_TRACK = 70;
  static final int RESET_PLAYBACK = 75;
  static final int FLUSH_ALL = 90;
  static final int GET_TIME_LEFT_MS = 85;
  static final int IS_PLAYING = 100;
  static final int IS_ACTIVE = 101;
  static final int IS_VALID = 102;

  static final int RESTORE_VOLUME = 9;
  static final int IS_CONNECTED = 199;

  /**
   * Zero marks an invalid id, and the negative values are reserved ids; the no-argument controls
   * in HdMedia use PLAY_ID_TOP.
   */
  static final int PLAY_ID_INVALID = 0;
  static final int PLAY_ID_ALL = -1;
  static final int PLAY_ID_PEEK = -2;
  static final int PLAY_ID_TOP = -3;
}
