/*
 * Bound service that plays alarm audio as a stack of PlayMe items, where the top item is the one
 * meant to sound and those beneath it are paused. play pauses the current top, starts a new item
 * and pushes it. When an item ends, endOfPlaybackListener removes it and, if it was on top,
 * re-requests audio focus, restores speaker routing and resumes the new top. Callers reach the
 * service through LocalBinder and address items by the ids made in do_play, or by PLAY_ID_TOP,
 * while hasFocus tracks the focus held so that repeated requests of the same kind are skipped.
 */
package com.brasaren.alarm.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;

import com.brasaren.dock.SonrDock;
import com.brasaren.dock.SonrLog;
import com.brasaren.media.AudioRouting;
import com.brasaren.media.IHdMedia;
import com.brasaren.media.PlayMe;

import java.util.ArrayList;
import java.util.Stack;

public class AlarmMediaService extends Service  implements IHdMedia {
    private static final String TAG = AlarmMediaService.class.getSimpleName();

    private final IBinder mBinder = new LocalBinder();
    /**
     * Set only when a focus request is granted, and reset to -1 after focus is lost or abandoned,
     * which makes the next requestAudioFocus ask again.
     */
    private int hasFocus = -1; /* 0=not permanent audioFocus; 1=permanent audioFocus; -1=no audio focus */

    /**
     * Counter folded into every non-peek id by indexToId, so ids differ between items even when
     * they occupy the same stack position.
     */
    private int runningId;
    private Stack<PlayMe> playStack = new Stack<PlayMe>();

    /**
     * true routes audio to the phone speaker and enables speakerphone; false only disables
     * speakerphone and leaves the route as it was.
     */
    private void forceSpeakerOn(boolean value) {
        // Speaker routing is forced only when no dock is connected and its type is unknown.
        if (!SonrDock.isConnected() && SonrDock.getConnectedDockType() == SonrDock.SONR_DOCK_TYPE_Unknown) {
            AudioManager m_audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (value) {
                AudioRouting.setRoute(this, AudioRouting.TO_PHONE_SPEAKER);
                m_audioManager.setSpeakerphoneOn(true);
            } else {
                m_audioManager.setSpeakerphoneOn(false);
            }
        }
    }

    /**
     * A transient loss pauses the top item, a gain restores its speaker routing and resumes it,
     * and a permanent loss gives up focus and pauses it. Items flagged byExternalApp are left
     * alone, other focus changes are ignored, and a transient loss leaves hasFocus unchanged.
     */
    private final AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if (playStack.size() > 0) {
                    PlayMe whichOne = playStack.lastElement();
                    if (!whichOne.byExternalApp) {
                        whichOne.pause(false);
                    }
                }
            } else if (focusChange == android.media.AudioManager.AUDIOFOCUS_GAIN) {
                if (playStack.size() > 0) {
                    PlayMe whichOne = playStack.lastElement();
                    if (!whichOne.byExternalApp) {
                        forceSpeakerOn(whichOne.forceSpeakerOn);
                        whichOne.unpause(false);
                    }
                }
            } else if (focusChange == android.media.AudioManager.AUDIOFOCUS_LOSS) {
                AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                am.abandonAudioFocus(afChangeListener);

                if (playStack.size() > 0) {
                    PlayMe whichOne = playStack.lastElement();
                    if (!whichOne.byExternalApp) {
                        whichOne.pause(false);
                    }
                }

                hasFocus = -1;
            }
        }
    };

    /**
     * Speaker routing is dropped first; a finished item that was not on top is simply removed,
     * while a finished top item lets the next one down resume with its own focus kind and speaker
     * setting.
     */
    private PlayMe.EndOfPlaybackListener endOfPlaybackListener = new PlayMe.EndOfPlaybackListener() {

        @Override
        public void onEndOfPlayback(PlayMe whichOne) {

            forceSpeakerOn(false);

            if (playStack.lastElement() != whichOne) {
                playStack.remove(whichOne);

            } else {
                playStack.remove(whichOne);
                if (playStack.size() > 0) {
                    requestAudioFocus(playStack.lastElement().requirePermanentAudioFocus());

                    forceSpeakerOn(playStack.lastElement().forceSpeakerOn);

                    playStack.lastElement().unpause(false);
                }
            }
        }
    };

    /**
     * PLAY_ID_TOP with an empty stack falls through to the id search like any other value.
     */
    private PlayMe getObject(int id) {
        if (id == PLAY_ID_INVALID) {
            return null;
        }

        if (id == PLAY_ID_TOP && playStack.size() > 0) {
            return playStack.lastElement();
        }

        for(PlayMe pm: playStack) {
            if (pm.id == id) {
                return pm;
            }
        }

        return null;
    }

    private int indexToId(int index) {
        // Shift binds tighter than & and |, so the incremented counter fills the upper 16 bits,
        // the stack position fills the lower 16, and the final mask clears the sign bit. Example:
        // runningId 0 and index 1 give 1 << 16 | 1 = 65537. A position wider than 16 bits would
        // mix into the counter bits.
        return (++runningId << 16 & 0xFFFF0000 | index) & Integer.MAX_VALUE;
    }

    /** logic **/

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    // MediaService interface

    public class LocalBinder extends Binder {
        public AlarmMediaService getService() {
            return AlarmMediaService.this;
        }
    }

    public void abandonAudioFocus() {
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        am.abandonAudioFocus(afChangeListener);

        hasFocus = -1;
    }

    public void requestAudioFocus(boolean permanent) {
        // Skips the call when focus of the requested kind is already held; holding permanent focus
        // and asking for transient focus still sends a new request.
        if ((hasFocus == 1 && permanent) || (hasFocus == 0 && !permanent)) {
            return;
        }

        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        int result = am.requestAudioFocus(afChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                permanent ? android.media.AudioManager.AUDIOFOCUS_GAIN : android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        if (result == android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            hasFocus = permanent ? 1 : 0;
        } else {
            // On rejection hasFocus keeps its previous value and the caller goes on playing.
            SonrLog.w(TAG, "audio focus rejected, play regardless.");
        }
    }

    public void phoneCallActive(boolean callInProgress) {
        // Static flag, so it applies to every PlayMe item at once.
        PlayMe.playbackBlackout = callInProgress;
    }

    public int play(PlayControls pc) {

        // Focus is requested and the current top paused before the new item starts; if do_play
        // returns -1 the previous top is resumed, so a failed start does not leave it paused.
        requestAudioFocus(PlayMe.requirePermanentAudioFocus(pc));

        if (playStack.size() > 0) {
            playStack.lastElement().pause(false);
        }

        int id = do_play(pc);
        if (id == -1 && playStack.size() > 0) {
            playStack.lastElement().unpause(false);
        }
        return id;
    }

    public boolean unpause(int index) {
        PlayMe whichOne = getObject(index);
        if (whichOne != null) {

            requestAudioFocus(whichOne.requirePermanentAudioFocus());

            // Moves the item to the top of the stack and pauses the former top, so later
            // end-of-playback handling resumes the right one.
            if (playStack.size() > 0 && playStack.lastElement() != whichOne) {
                /* pause current top */
                playStack.lastElement().pause(false);

                /* progress */
                playStack.remove(whichOne);
                playStack.push(whichOne);
            }


            return whichOne.unpause(true);
        }

        return false;
    }

    public boolean restoreVolume() {

        PlayMe.restoreSavedVolume(this);

        return true;
    }

    public boolean pause(int index) {
        PlayMe whichOne = getObject(index);
        if (whichOne != null) {
            whichOne.pause(true);
            return true;
        }

        return false;
    }

    public boolean playPause(int index) {
        PlayMe whichOne = getObject(index);
        if (whichOne != null) {

            requestAudioFocus(whichOne.requirePermanentAudioFocus());

            // The stack is reordered only for a paused item; toggling an item that is playing
            // leaves the stack order as it is.
            if (playStack.size() > 0 && playStack.lastElement() != whichOne && whichOne.isPaused()) {
                playStack.lastElement().pause(false);

                /* progress */
                playStack.remove(whichOne);
                playStack.push(whichOne);
            }

            whichOne.playpause();
            return true;
        }

        return false;
    }

    public boolean stop(int index) {
        PlayMe whichOne = getObject(index);
        if (whichOne != null) {
            whichOne.stop();

            // Focus is abandoned only once the last item is gone; an unknown id still returns
            // true.
            playStack.remove(whichOne);

            if (playStack.size() <= 0) {
                AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

                am.abandonAudioFocus(afChangeListener);

                hasFocus = -1;
            }

        }

        return true;
    }

    public boolean prevTrack(int index) {
        PlayMe whichOne = getObject(index);
        if (whichOne != null) {
            whichOne.prev_track();
            return true;
        }
        return false;
    }

    public boolean nextTrack(int index) {
        PlayMe whichOne = getObject(index);
        if (whichOne != null) {
            whichOne.next_track();
            return true;
        }
        return false;
    }

    public boolean fastforward(int index) {
        PlayMe whichOne = getObject(index);
        if (whichOne != null) {
            whichOne.fastforward();
            return true;
        }
        return false;
    }

    public boolean rewind(int index) {
        PlayMe whichOne = getObject(index);
        if (whichOne != null) {
            whichOne.rewind();
            return true;
        }
        return false;
    }

    public boolean reset(int index) {
        PlayMe whichOne = getObject(index);
        if (whichOne != null) {
            return whichOne.reset_playback();
        }
        return false;
    }

    public boolean isPlaying(int index) {
        PlayMe whichOne = getObject(index);
        if (whichOne != null) {
            return whichOne.isPlaying();
        }
        return false;
    }

    public boolean isActive() {
        return playStack.size() > 0;
    }

    public boolean flush() {
        /* release all */
        // stop() takes a playing or paused item off the stack through endOfPlaybackListener, so
        // a copy is walked.
        for(PlayMe pm: new ArrayList<PlayMe>(playStack)) {
            pm.stop();
        }
        // clear also drops any items that stop did not remove, and then focus is given up.
        playStack.clear();

        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        am.abandonAudioFocus(afChangeListener);

        hasFocus = -1;

        return true;
    }

    public boolean isValid(int index) {

        PlayMe whichOne = getObject(index);
        if (whichOne != null) {
            return true;
        }

        return false;
    }

    public int getTimeLeftMs(int index) {
        PlayMe whichOne = getObject(index);
        if (whichOne != null) {
            return whichOne.getTimeLeftMs();
        }

        // -1 marks an id that matches no item.
        return -1;
    }

    /********************** TOOL FUNCTIONS *************************/

    private int do_play(PlayControls pc) {

        boolean result = false;

        PlayMe whichOne = new PlayMe(this, pc);
        // The listener is attached before play so that an item which ends is removed from
        // playStack; an item whose play fails is never pushed.
        whichOne.setEndOfPlaybackListener(endOfPlaybackListener);

        /* start */
        result = whichOne.play();

        if (result != true) {
            return -1;
        }

        forceSpeakerOn(pc.forceSpeakerOn);

        // Peek-mode items share PLAY_ID_PEEK, and others get a fresh id from the position they
        // will occupy; for example, a stack of 2 gives index 3.
        whichOne.id = (whichOne.isPeekMode()) ? PLAY_ID_PEEK : indexToId(playStack.size() + 1);

        playStack.push(whichOne);

        sanityCheck(whichOne);

        return whichOne.id;
    }

    private void sanityCheck(PlayMe current) {
        safetyCheck();
    }

    /**
     * Stops peek-mode items that are not on top of the stack and items that are no longer alive.
     * Also stops the bottom item if the stack holds more than 3 entries.
     */
    public void safetyCheck() {
        // Any exception raised while stopping items is logged below and ends the check early, so
        // the size cap may not run.
        try {
            for (PlayMe pm : playStack) {
                 if ((pm.id == PLAY_ID_PEEK && pm != playStack.lastElement()) || !pm.isAlive()) {
                    pm.stop();
                }
            }

            // Only one entry, the oldest at index 0, is stopped per call, however large the
            // excess.
            if (playStack.size() > 3) {
                playStack.get(0).stop();
            }
        } catch (Exception x) {
            SonrLog.w(TAG, "unexpected error: " + x.getMessage());
            return;
        }
    }

}
