package com.brasaren.media;

import android.os.Bundle;
import android.os.Message;

import com.brasaren.dock.ISonrDock;
import com.brasaren.dock.SonrDock;

/**
 * Every call builds a Message with what 99, a command code in arg1 and an argument in arg2, and
 * sends it synchronously through SonrDock. The result comes back in the reply's arg2. A null reply
 * is always treated as failure, or as false for queries.
 */
public class SonrMedia implements ISonrMedia, ISonrDock {

    public static int play(PlayControls controls) {
        // PLAY with the dock type in arg2. The playback settings travel in the Bundle, not
        // in the Message arguments.
        Message msg = Message.obtain(null, RQST_MEDIA_CONTROL,
                PLAY, SonrDock.myDockType());
        Bundle bundle = new Bundle();
        // The key strings below are part of the message contract; renaming one changes what is
        // sent.
        bundle.putInt("type", controls.type);
        bundle.putBoolean("loop", controls.loop);
        bundle.putBoolean("forceSpeakerOn", controls.forceSpeakerOn);
        bundle.putLong("soundId", controls.soundId);
        bundle.putBoolean("random", controls.random);
        bundle.putLong("fadeInTimeInMs", controls.fadeInTimeInMs);
        bundle.putLong("fadeOutTimeInMs", controls.fadeOutTimeInMs);
        bundle.putLong("playDurationInMs", controls.playDurationInMs);
        bundle.putBoolean("vibrate", controls.vibrate);
        bundle.putInt("maxVolume", controls.maxVolume);
        bundle.putString("uri", controls.uri);
        bundle.putString("whoami", controls.whoami);
        msg.setData(bundle);
        Message out = SonrDock.syncSendMessage(msg);
        // Returns the reply's arg2 as is, or -1 when there is no reply.
        return out != null ? out.arg2 : -1;
    }

    /**
     * Stops the currently playing track
     * @return true if stop is successful.
     *         false on failure.
     */
    public static boolean stop() {
        // The no-argument variants pass PLAY_ID_TOP, the source id the docs give for calls from the
        // display.
        return SonrMedia.stop(PLAY_ID_TOP);
    }

    /**
     * Pauses or resumes the playback of the current track.
     * This functionality only works with music tracks.
     * @return true if successful.
     *         false on failure.
     */
    public static boolean playpause() {
        return SonrMedia.playpause(PLAY_ID_TOP);
    }

    /**
     * Skips music song to next track.
     * This functionality only works with music track.
     * @return true if successful.
     *         false on failure.
     */
    public static boolean next_track() {
        return SonrMedia.next_track(PLAY_ID_TOP);
    }

    /**
     * Skips music song to previous track.
     * This functionality only works with music track.
     * @return true if successful.
     *         false on failure.
     */
    public static boolean prev_track() {
        return SonrMedia.prev_track(PLAY_ID_TOP);
    }

    /**
     * Starts fastforwarding the music track.
     * This functionality only works with music track.
     * @return true if successful.
     *         false on failure.
     */
    public static boolean fastforward() {
        return SonrMedia.fastforward(PLAY_ID_TOP);
    }

    /**
     * Starts rewinding the music track.
     * This functionality only works with music track.
     * @return true if successful.
     *         false on failure.
     */
    public static boolean rewind() {
        return SonrMedia.rewind(PLAY_ID_TOP);
    }

    /**
     * Restores the volume to normal.
     * This functionality only works with sound effect.
     * @return true if successful.
     *         false on failure.
     */
    public static boolean restore_volume() {
        Message msg = Message.obtain(null, RQST_MEDIA_CONTROL,
                RESTORE_VOLUME, 0);
        Message out = SonrDock.syncSendMessage(msg);
        // For this and the other action commands, success means the reply's arg2 is 0.
        return  out != null && out.arg2 == 0;
    }

    /**
     * Pause the playback of a sound/music.
     * @param sourceId the id to indicate which track to pause.
     *         If calling from sonr. use the enum {@link sonr_music_source}.
     *         If calling from display use PLAY_ID_TOP.
     * @return true if pause is successful.
     *         false on failure.
     */
    public static boolean pause(int sourceId) {
        Message msg = Message.obtain(null, RQST_MEDIA_CONTROL,
                PAUSE, sourceId);
        Message out = SonrDock.syncSendMessage(msg);
        return  out != null && out.arg2 == 0;
    }

    /**
     * Unpause the playback of a sound/music.
     * @param sourceId the id to indicate which track to unpause.
     *         If calling from sonr. use the enum {@link sonr_music_source}.
     *         If calling from display use PLAY_ID_TOP.
     * @return true if unpause is successful.
     *         false on failure.
     */
    public static boolean unpause(int sourceId) {
        Message msg = Message.obtain(null, RQST_MEDIA_CONTROL,
                UNPAUSE, sourceId);
        Message out = SonrDock.syncSendMessage(msg);
        return  out != null && out.arg2 == 0;
    }

    /**
     * Toggles play/pause of a sound/music.
     * @param sourceId the id to indicate which track to toggle.
     *         If calling from sonr. use the enum {@link sonr_music_source}.
     *         If calling from display use PLAY_ID_TOP.
     * @return true if toggle is successful.
     *         false on failure.
     */
    public static boolean playpause(int sourceId) {
        Message msg = Message.obtain(null, RQST_MEDIA_CONTROL,
                PLAYPAUSE, sourceId);
        Message out = SonrDock.syncSendMessage(msg);
        return  out != null && out.arg2 == 0;
    }

    /**
     * Stops the playback of the current track.
     * @param sourceId the id to indicate which track to stop.
     *         If calling from sonr. use the enum {@link sonr_music_source}.
     *         If calling from display use PLAY_ID_TOP.
     * @return true if stop is successful.
     *         false on failure.
     */
    public static boolean stop(int sourceId) {
        Message msg = Message.obtain(null, RQST_MEDIA_CONTROL,
                STOP, sourceId);
        Message out = SonrDock.syncSendMessage(msg);
        return  out != null && out.arg2 == 0;
    }

    /**
     * Skips music song to next track.
     * @param sourceId the id to indicate which track to skip.
     *         If calling from sonr. use the enum {@link sonr_music_source}.
     *         If calling from display use PLAY_ID_TOP.
     * @return true if skipping is successful.
     *         false on failure.
     */
    public static boolean next_track(int sourceId) {
        Message msg = Message.obtain(null, RQST_MEDIA_CONTROL,
                NEXT_TRACK, sourceId);
        Message out = SonrDock.syncSendMessage(msg);
        return  out != null && out.arg2 == 0;
    }

    /**
     * Skips music song to previous track.
     * @param sourceId the id to indicate which track to skip.
     *         If calling from sonr. use the enum {@link sonr_music_source}.
     *         If calling from display use PLAY_ID_TOP.
     * @return true if skipping is successful.
     *         false on failure.
     */
    public static boolean prev_track(int sourceId) {
        Message msg = Message.obtain(null, RQST_MEDIA_CONTROL,
                PREV_TRACK, sourceId);
        Message out = SonrDock.syncSendMessage(msg);
        return  out != null && out.arg2 == 0;
    }

    /**
     * Starts fastforwarding the music track.
     * @param sourceId the id to indicate which track to fastforward.
     *         If calling from sonr. use the enum {@link sonr_music_source}.
     *         If calling from display use PLAY_ID_TOP.
     * @return true if fastforward is successful.
     *         false on failure.
     */
    public static boolean fastforward(int sourceId) {
        Message msg = Message.obtain(null, RQST_MEDIA_CONTROL,
                FAST_FORWARD, sourceId);
        Message out = SonrDock.syncSendMessage(msg);
        return  out != null && out.arg2 == 0;
    }

    /**
     * Starts rewinding the music track.
     * @param sourceId the id to indicate which track to rewind.
     *         If calling from sonr. use the enum {@link sonr_music_source}.
     *         If calling from display use PLAY_ID_TOP.
     * @return true if rewind is successful.
     *         false on failure.
     */
    public static boolean rewind(int sourceId) {
        Message msg = Message.obtain(null, RQST_MEDIA_CONTROL,
                REWIND, sourceId);
        Message out = SonrDock.syncSendMessage(msg);
        return  out != null && out.arg2 == 0;
    }

    /**
     * Resets a track to its initial state. Used for sound effects play back.
     * @param sourceId the id to indicate which track to reset.
     *         If calling from sonr. use the enum {@link sonr_music_source}.
     *         If calling from display use PLAY_ID_TOP.
     * @return true if reset is successful.
     *         false on failure.
     */
    public static boolean reset(int sourceId) {
        // Command 75. Unlike pause, stop and the other actions, success here is a reply arg2 of 1,
        // not 0.
        Message msg = Message.obtain(null, RQST_MEDIA_CONTROL,
                RESET_PLAYBACK, sourceId);
        Message out = SonrDock.syncSendMessage(msg);
        return  out != null && out.arg2 == 1;
    }

    /**
     * Returns the current play/pause state of a track.
     * @param sourceId the id to indicate which track to query.
     *         If calling from sonr. use the enum {@link sonr_music_source}.
     *         If calling from display use PLAY_ID_TOP.
     * @return true if playing.
     *         false if the track is currently paused.
     */
    public static boolean isPlaying(int sourceId) {
        // Queries such as this one read a reply arg2 of 1 as true and anything else as false.
        Message msg = Message.obtain(null, RQST_MEDIA_CONTROL,
                IS_PLAYING, sourceId);
        Message out = SonrDock.syncSendMessage(msg);
        return  out != null && out.arg2 == 1;
    }

    /**
     * Returns whether the media playback is active.
     * @return true if active.
     *         false otherwise.
     */
    public static boolean isActive() {
        Message msg = Message.obtain(null, RQST_MEDIA_CONTROL,
                IS_ACTIVE, 0);
        Message out = SonrDock.syncSendMessage(msg);
        return  out != null && out.arg2 == 1;
    }

    /**
     * Function is used to reset the state of the music playback mode.
     * @return true if operation is successful.
     *         false on failure.
     */
    public static boolean flush() {
        Message msg = Message.obtain(null, RQST_MEDIA_CONTROL,
                FLUSH_ALL, 0);
        Message out = SonrDock.syncSendMessage(msg);
        return  out != null && out.arg2 == 0;
    }

    /**
     * Returns the alarm valid status of a track.
     * @param alarm_id the id of the alarm to check.
     * @return true if it's a valid alarm.
     *         false if the alarm is obsolete.
     */
    public static boolean isValid(int alarm_id) {
        // The alarm id goes in arg2 where the other commands carry a source id.
        Message msg = Message.obtain(null, RQST_MEDIA_CONTROL,
                IS_VALID, alarm_id);
        Message out = SonrDock.syncSendMessage(msg);
        return  out != null && out.arg2 == 1;
    }

    /**
     * Returns the connection status of the specified dock.
     * @param type specifies a dock type.
     * @return true if the dock is connected
     *         false if the dock is not connected.
     */
    public static boolean isConnected(int type) {
        // The dock type goes in arg2 and is answered with 1 when that dock is connected.
        Message msg = Message.obtain(null, RQST_MEDIA_CONTROL,
                IS_CONNECTED, type);
        Message out = SonrDock.syncSendMessage(msg);
        return  out != null && out.arg2 == 1;
    }

    /**
     * Returns the dock type that is currently connected.
     * @return dock type of the currently attached dock.
     *         255 if no dock is attached.
     */
    public static int getConnectedDockType() {
        Message msg = Message.obtain(null, RQST_MEDIA_CONTROL,
                GET_DOCK_TYPE, 0);
        Message out = SonrDock.syncSendMessage(msg);
        // Both a missing reply and an arg2 of -1 map to 255, the no-dock value.
        return  out != null && out.arg2 != -1 ? out.arg2 : SONR_DOCK_TYPE_Unknown;
    }

    /**
     * Returns the current runtime status of SonrService.
     * @return true if it is running.
     *         false if the service has just launched.
     */
    public static boolean isServiceRunning() {
        Message msg = Message.obtain(null, RQST_MEDIA_CONTROL,
                IS_SERVICE_RUNNING, 0);
        Message out = SonrDock.syncSendMessage(msg);
        return  out != null && out.arg2 == 1;
    }

    /**
     * Returns the total amount of sound fade time left in milli seconds.
     * @return total amount of sound fade time left in milli seconds
     *         -1 is the sound is not playing or fading.
     */
    public static int getTimeLeftMs(int sourceId) {
        Message msg = Message.obtain(null, RQST_MEDIA_CONTROL,
                GET_TIME_LEFT_MS, sourceId);
        Message out = SonrDock.syncSendMessage(msg);
        // -1 is returned both when there is no reply and when the service itself answers -1, so
        // the two cases look the same to callers.
        return  out != null ? out.arg2 : -1;
    }
}
