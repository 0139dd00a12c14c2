/*
 * Plays one alarm or media source, chosen by the type in its PlayControls, through a Player, or
 * drives an external app by launching it and sending it play, stop and key broadcasts. play()
 * resolves the first track through getFirstTrack and starts it in playTry, whose completion
 * handler advances through a playlist or artist, loops a single track or stops. Every start runs
 * setupVolumeTimer, a 250 ms CountDownTimer that fades the music stream in and out, pulses the
 * vibrator and ends playback when the duration runs out; pause starts a 30-minute watchdog
 * instead. The static volume fields and blackout flag are shared by all instances, and
 * setEndOfPlaybackListener must be called before stop() runs on a playing or paused instance.
 */
package com.brasaren.media;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;

import com.brasaren.alarm.services.AlarmMediaService;
import com.brasaren.dock.SonrAppUtils;
import com.brasaren.dock.SonrLog;
import com.brasaren.utils.CountDownTimer;
import com.brasaren.utils.SonrAlarmTone;
import com.brasaren.utils.SonrMusicStore;
import com.brasaren.utils.SonrPlaylist;

import java.util.Random;

public class PlayMe implements IHdMedia {

    /**
     * Source kinds read from controls.type; play(), getFirstTrack and the skip and seek methods
     * branch on these values.
     */
    private static final int TYPE_AUDIO_TRACK                   = 10;
    /**
     * This CONTD variant, TYPE_ALARM_TONE_CONTD and TYPE_URI make isPeekMode() return true and
     * return their path from getFirstTrack without the default-tone fallback.
     */
    private static final int TYPE_AUDIO_TRACK_CONTD             = 11;
    private static final int TYPE_ALARM_TONE                    = 20;
    private static final int TYPE_ALARM_TONE_CONTD              = 21;
    private static final int TYPE_MULTIPLE_TRACKS_FROM_PLAYLIST = 30;
    private static final int TYPE_MULTIPLE_TRACKS_FROM_ARTIST   = 35;
    /**
     * Playback by an external app identified by the package name in controls.uri; no Player is
     * created and every control becomes a broadcast.
     */
    private static final int TYPE_APPLICATION                   = 99;
    private static final int TYPE_ALARM_VOICE                   = 19;
    private static final int TYPE_URI                           = 40;    

    public int id;

    /**
     * Copied from the controls; when set, playpause does nothing and track skips work only for
     * playlist and artist sources.
     */
    public boolean forceSpeakerOn;
    /**
     * True when the controls name an external app rather than an audio source.
     */
    public boolean byExternalApp;

    private EndOfPlaybackListener listener;

    public interface EndOfPlaybackListener {
        public void onEndOfPlayback(PlayMe media);
    }
    
    private static final String TAG = PlayMe.class.getSimpleName();
    
    /**
     * Shared by all instances; while true, each point that would start audio marks the instance
     * paused with wasPlaying set, so a later unpause(false) resumes it.
     */
    public static boolean playbackBlackout = false;

    private static final int SAFETY_POLLING_COUNT = 4;

    /**
     * Tick period of the volume timer and the unit of the fade intervals, so an interval of 4
     * means a volume step every fifth tick.
     */
    private static final int TIMER_PERIOD_MS = 250;

    /**
     * Threshold in ms: the volume timer is only created for longer durations, fade-out only runs
     * for longer fade times, and onFinish only stops for longer play durations.
     */
    private static final int MINIMUM_DURATION = 3000;

    private static final int VIBRATE_INTERVAL = 4;

    /**
     * Timer length used when controls.playDurationInMs is -1, meaning play with no time limit.
     */
    private static final long MAXIMUM_DURATION = Long.MAX_VALUE;

    private static final int FASTFORWARD_REWIND_STEP = 2000;

    private PlayControls controls;

    private Context context;

    /**
     * One of the STATE_ constants at the end of the class; starts at STATE_INIT and ends at
     * STATE_STOPPED.
     */
    private int state;

    private AudioManager audioManager;

    /**
     * Drives fades, vibration and the timed stop while playing; cancelled on pause, stop and each
     * re-setup.
     */
    private CountDownTimer timer;

    /**
     * Runs only while paused and stops playback if no resume happens within 30 minutes.
     */
    private CountDownTimer watchdog;
   
    private Player mediaPlayer;

    /**
     * True while the music stream has been changed by this class and savedGlobalVolume holds the
     * level to put back; shared across instances.
     */
    private static boolean restoreGlobalVolume;

    private static int savedGlobalVolume;

    /**
     * Music volume captured when this instance paused, written back on resume.
     */
    private int savedVolume;

    private static int safePolling;

    /**
     * Ticks since the last vibration pulse; seeded at VIBRATE_INTERVAL so the first tick vibrates.
     */
    private int vibrateInterval;
    private Vibrator vibrator;

    private long timerDuration;
    /**
     * Remaining play time in ms, updated on every tick so that a timer rebuilt after a pause
     * continues from where it stopped instead of starting over.
     */
    private long timerDurationSaved;

    /**
     * Tick counters and thresholds for the fade steps, computed in setupVolumeTimer.
     */
    private int fadeOutCount;
    private int fadeOutInterval;

    private int fadeInCount;
    private int fadeInInterval;

    private int totalTracks;

    /**
     * Index of the current track; prevTrack is the index to return to in random mode, -1 when
     * there is none, and trackPlayed counts advances so a non-looping list ends after one pass.
     */
    private int currentTrack;
    private int prevTrack;
    private int trackPlayed;
    private Random random;

    private SonrPlaylist sonrPlaylist;
    private SonrMusicStore musicStore;

    /**
     * Records that playback was interrupted by a non-forced pause or a blackout, so unpause(false)
     * knows to resume.
     */
    private boolean wasPlaying;

    /**
     * Only prepares services; nothing plays until play(). With vibration on, vibrateInterval
     * starts at 4, so the first tick (4 == 4) vibrates and later ticks vibrate every fifth tick,
     * every 1250 ms.
     */
    public PlayMe(Context context, PlayControls controls) {
        this.context = context;
        this.controls = controls;
        this.state = STATE_INIT;
        
        this.audioManager = 
            (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        
        if (this.controls.vibrate) {
            this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            this.vibrateInterval = VIBRATE_INTERVAL;
        } else {
            this.vibrator = null;
        }

        this.forceSpeakerOn = controls.forceSpeakerOn;
        this.timerDurationSaved = 0;
        // Type 99 marks an app source, so byExternalApp is set from the same test the controls
        // use.
        this.byExternalApp = controls.type == TYPE_APPLICATION;
    }
    
    /**
     * Static form for callers with only the controls: true only for a playlist source without
     * forced speaker.
     */
    public static boolean requirePermanentAudioFocus(PlayControls ctrls) {
        if (ctrls.type == TYPE_MULTIPLE_TRACKS_FROM_PLAYLIST &&
            ctrls.forceSpeakerOn == false) return true;
        return false;
    }

    /**
     * Puts the music stream back to the level saved before a fade or fixed volume changed it, and
     * clears the flag so the restore happens once.
     */
    public static void restoreSavedVolume(Context ctx) {
        if (restoreGlobalVolume) {
            AudioManager am = 
                (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            am.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    savedGlobalVolume,
                    0);
            restoreGlobalVolume = false;
        }
    }

    public void setEndOfPlaybackListener(EndOfPlaybackListener listener)
    {
        
        this.listener = listener;
        
    }

    /**
     * Returns true only for the two CONTD types and the URI type.
     */
    public boolean isPeekMode() {
        return (controls.type == TYPE_ALARM_TONE_CONTD ||
                controls.type == TYPE_AUDIO_TRACK_CONTD ||
                controls.type == TYPE_URI);
    }

    public boolean requirePermanentAudioFocus() {
        if (controls.type == TYPE_MULTIPLE_TRACKS_FROM_PLAYLIST &&
            controls.forceSpeakerOn == false) return true;
        return false;
    }
    
    /**
     * Writes back the per-instance volume taken by preserveVolume; audioManager is nulled by
     * stop(), so after stop this does nothing.
     */
    private void restoreVolume() {
        if (audioManager != null) {
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                          this.savedVolume, 0);
        }
    }
    
    /**
     * Records the current music volume for this instance before putting the user's saved global
     * level back, so a paused alarm leaves the stream as the user had it and the faded level can
     * be restored on resume.
     */
    private void preserveVolume() {
        if (audioManager != null) {
            this.savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (restoreGlobalVolume) {
                this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                                  savedGlobalVolume, 0);
                restoreGlobalVolume = false;
            }
        }
    }

    /**
     * Toggles between playing and paused; a forced-speaker instance cannot be toggled. Other
     * states are ignored.
     */
    public void playpause() {
        if (forceSpeakerOn) {
            return;
        }

        switch (state) {
            case STATE_PLAYING:
            // Cancelling the volume timer freezes fades and the timed stop; timerDurationSaved
            // keeps the remaining time for the resume.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            // The watchdog stops the paused instance after 30 minutes without a resume.
            watchdogStart();

            try {
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                }
    
                if (controls.type == TYPE_APPLICATION) {
                    // For an app source the app is told to stop and this service takes audio focus
                    // back.
                    SonrAppUtils.broadcastStopToApp(context, controls.uri);
                    ((AlarmMediaService)context).requestAudioFocus(false);
                }
            } catch (Exception e) {
                SonrLog.w(TAG, "unexpected error: " + e.getMessage());
            }
                
            // Must follow the pause so the stream is returned to the user's level only after
            // playback is silent.
            preserveVolume();
            state = STATE_PAUSED;
            break;

            case STATE_PAUSED:
            // During a blackout the toggle only marks wasPlaying, leaving the instance paused
            // until unpause(false).
            if (playbackBlackout) {
                wasPlaying = true;
                break;
            }
            restoreVolume();
            try {
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                }
                if (this.controls.type == TYPE_APPLICATION) {
                    SonrAppUtils.launchApp(this.context, true, controls.uri);
                    // For an app source the app is relaunched and told to play, and this service
                    // releases audio focus so the app can take it.
                    SonrAppUtils.broadcastPlayToApp(this.context, controls.uri);
                    ((AlarmMediaService)context).abandonAudioFocus();
                }
                state = STATE_PLAYING;
                // Rebuilds the volume timer, which also stops the watchdog, resuming from
                // timerDurationSaved.
                setupVolumeTimer();
            } catch (Exception e) {
                SonrLog.w(TAG, "unexpected error: " + e.getMessage());
            }
            break;
        }
    }

    public boolean isPaused() {
        return (this.state == STATE_PAUSED);
    }

    /**
     * Forced resume starts a paused instance unless a blackout is active; unforced resume starts
     * it only if wasPlaying shows it was interrupted. Returns true when paused or playing, even if
     * nothing was started, and false for other states or a failed start.
     */
    public boolean unpause(boolean isForce) {
        switch (state) {
            case STATE_PAUSED:
            try {
                if (isForce) {
                    if (playbackBlackout) {
                        wasPlaying = true;
                    } else {
                        restoreVolume();
                        if (mediaPlayer != null) {
                            mediaPlayer.start();
                        }
                        if (controls.type == TYPE_APPLICATION) {
                            SonrAppUtils.launchApp(context, true, controls.uri);
                            SonrAppUtils.broadcastPlayToApp(context, controls.uri);
                            ((AlarmMediaService)context).abandonAudioFocus();
                        }
                        setupVolumeTimer();
                        state = STATE_PLAYING;
                        wasPlaying = false;
                    }
                } else {
                    // An instance paused by pause(true) has wasPlaying false and is not restarted
                    // here.
                    if (wasPlaying) {
                        restoreVolume();
                        if (mediaPlayer != null) {
                            mediaPlayer.start();
                        }
                        if (controls.type == TYPE_APPLICATION) {
                            SonrAppUtils.launchApp(context, true, controls.uri);
                            SonrAppUtils.broadcastPlayToApp(context, controls.uri);
                            ((AlarmMediaService)context).abandonAudioFocus();
                        }
                        setupVolumeTimer();
                        state = STATE_PLAYING; 
                        wasPlaying = false;
                    }
                }
                // Reached both when playback resumed and when nothing needed resuming.
                return true;
            } catch (Exception e) {
                SonrLog.w(TAG, "unable to unpause stream");
                return false;
            }

            case STATE_PLAYING:
            return true;
        }
        return false;
    }

    /**
     * Only a playing instance is paused. An unforced pause sets wasPlaying so unpause(false)
     * restarts it later; a forced pause clears it in any state, so only unpause(true) restarts.
     */
    public void pause(boolean isForce) {
        switch (state) {
            case STATE_PLAYING:
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            watchdogStart();
            
            try {
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                }
                
                if (controls.type == TYPE_APPLICATION) {
                    SonrAppUtils.broadcastStopToApp(context, controls.uri);
                    ((AlarmMediaService)context).requestAudioFocus(false);
                }
            } catch (Exception e) {
                SonrLog.w(TAG, "unexpected error: " + e.getMessage());
            }
            
            preserveVolume();
            state = STATE_PAUSED;
            if (!isForce) {
                wasPlaying = true;
            } 
            break;
        }
        if (isForce == true) {
            wasPlaying = false;
        }
    }

    /**
     * Steps back one track for playlist and artist sources or sends the previous-track key to an
     * app. The new track is prepared in place, and playback only restarts if the state was
     * playing, so a paused instance stays paused on the new track.
     */
    public void prev_track() {
        if (forceSpeakerOn && 
            controls.type != TYPE_MULTIPLE_TRACKS_FROM_PLAYLIST &&
            controls.type != TYPE_MULTIPLE_TRACKS_FROM_ARTIST) {
            return;
        }

        switch (state) {
            case STATE_PLAYING:
            case STATE_PAUSED:
            try {
                if (controls.type == TYPE_APPLICATION) {
                    SonrAppUtils.broadcastKeyEventToApp(context, 
                        controls.uri, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                    return;
                } else {
                    // Returns null for single-track types, leaving the current track loaded.
                    String uri = getPrevTrack();
                    if (uri != null) {
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(context, uri);
                        mediaPlayer.prepare();
                        break;
                    }
                }
            } catch (Exception e) {
                SonrLog.e(TAG, "unable to play previous track: " + e.getMessage());
            }
        }

        if (state == STATE_PLAYING) {
            try {
                mediaPlayer.start();
            } catch (Exception e) {
                SonrLog.w(TAG, "unexpected error: " + e.getMessage());
            }
        }
    }

    /**
     * Moves back 2000 ms, clamped at the start: position 5000 goes to 3000, position 1500 goes to
     * 0. Sources without a positive duration are not seeked.
     */
    public void rewind() {
        if (state == STATE_PLAYING) {
            try {
                if (controls.type == TYPE_APPLICATION) {
                    SonrAppUtils.broadcastKeyEventToApp(context, 
                        controls.uri, KeyEvent.KEYCODE_MEDIA_REWIND);
                } else if (mediaPlayer.getDuration() > 0) {
                    int pos = mediaPlayer.getCurrentPosition();
                    if (pos > FASTFORWARD_REWIND_STEP) pos -= FASTFORWARD_REWIND_STEP;
                    else pos = 0;
                    mediaPlayer.seekTo(pos);
                } 
            } catch (Exception e) {
                SonrLog.e(TAG, "unable to rewind track: " + e.getMessage());
            }
        }
    }

    /**
     * Moves ahead 2000 ms; within the last 2000 ms it skips to the next track instead. With a
     * 60000 ms track, position 57000 goes to 59000, while 58500 is not below 58000 and calls
     * next_track.
     */
    public void fastforward() {
        if (state == STATE_PLAYING) {
            try {
                if (controls.type == TYPE_APPLICATION) {
                    SonrAppUtils.broadcastKeyEventToApp(context, 
                        controls.uri, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
                } else if (mediaPlayer.getDuration() > 0) {
                    int pos = mediaPlayer.getCurrentPosition();
                    if (pos < mediaPlayer.getDuration() - FASTFORWARD_REWIND_STEP) {
                        pos += FASTFORWARD_REWIND_STEP;
                        mediaPlayer.seekTo(pos);
                    } else {
                        next_track();
                    }
                } 
            } catch (Exception e) {
                SonrLog.e(TAG, "unable to rewind track: " + e.getMessage());
            }
        }
    }

    /**
     * Mirror of prev_track using getNextTrack, so in a non-looping list the last track yields null
     * and the current track stays loaded.
     */
    public void next_track() {
        if (forceSpeakerOn && 
            controls.type != TYPE_MULTIPLE_TRACKS_FROM_PLAYLIST &&
            controls.type != TYPE_MULTIPLE_TRACKS_FROM_ARTIST) {
            return;
        }

        switch (state) {
            case STATE_PLAYING:
            case STATE_PAUSED:
            try {
                if (controls.type == TYPE_APPLICATION) {
                    SonrAppUtils.broadcastKeyEventToApp(context, 
                        controls.uri, KeyEvent.KEYCODE_MEDIA_NEXT);
                    return;
                } else {
                    String uri = getNextTrack();
                    if (uri != null) {
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(context, uri);
                        mediaPlayer.prepare();
                        break;
                    }
                }
            } catch (Exception e) {
                SonrLog.e(TAG, "unable to play next track: " + e.getMessage());
            }
        }

        if (state== STATE_PLAYING) {
            try {
                mediaPlayer.start();
            } catch (Exception e) {
                SonrLog.w(TAG, "unexpected error: " + e.getMessage());
            }
        }
    }

    /**
     * Restarts the play duration from the beginning: the timer is cancelled, any fade-altered
     * volume is returned to the saved level, and the saved remaining time is cleared so a new
     * timer uses the full duration. Always returns true.
     */
    public boolean reset_playback() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    
        if (this.audioManager != null && 
            PlayMe.restoreGlobalVolume) {
            this.audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC, 
                PlayMe.savedGlobalVolume, 
                0);
            PlayMe.restoreGlobalVolume = false;
        }
    
        timerDurationSaved = 0;
        if (state == STATE_PLAYING) setupVolumeTimer();

        return (true);
    }
    
    /**
     * Tears down a playing or paused instance: the app is told to stop, timers are cancelled, the
     * Player is released, the user's global volume is restored for non-app sources, track stores
     * are flushed and the listener is notified. From any state the vibrator is cancelled and the
     * state becomes STOPPED.
     */
    public void stop() {
        switch (state) {
            case STATE_PAUSED:
            case STATE_PLAYING:
            if (controls.type == TYPE_APPLICATION) {
                SonrAppUtils.broadcastStopToApp(context, controls.uri);
                ((AlarmMediaService)context).requestAudioFocus(true);
                // give time for the app to process the stop broadcast
                SystemClock.sleep(100);
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            watchdogStop();
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (audioManager != null) {
                if (restoreGlobalVolume == true && 
                    controls.type != TYPE_APPLICATION) {
                    this.audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC, 
                        savedGlobalVolume, 
                        0);
                    restoreGlobalVolume = false;
                }
                // Clearing the manager makes later restoreVolume and preserveVolume calls do
                // nothing.
                audioManager= null;
            }
            if (sonrPlaylist != null) {
                sonrPlaylist.flush();
                sonrPlaylist = null;
            }
            if (musicStore != null) {
                musicStore.flush();
                musicStore = null;
            }

            wasPlaying = false;
            
            // Called without a null check, so a listener must already be set when a paused or
            // playing instance stops.
            listener.onEndOfPlayback(this);
            
            break;
        }

        if (this.vibrator != null) 
            this.vibrator.cancel();

        this.timerDurationSaved = 0;
        state = STATE_STOPPED;
    }

    /**
     * Starts playback according to the source type and returns whether anything started. For audio
     * types the first track is tried; multi-track sources then try each remaining track, and a
     * forced-speaker instance finally falls back to the default alarm tone.
     */
    public boolean play() {
        boolean ret = false;
        switch (controls.type) {
            case TYPE_AUDIO_TRACK:
            case TYPE_AUDIO_TRACK_CONTD:
            case TYPE_ALARM_TONE:
            case TYPE_ALARM_TONE_CONTD:
            case TYPE_MULTIPLE_TRACKS_FROM_PLAYLIST:
            case TYPE_MULTIPLE_TRACKS_FROM_ARTIST:
            case TYPE_URI:
            case TYPE_ALARM_VOICE:
        	{
        		String path = null;
        		try {
        		    path = getFirstTrack();
        		} catch (Exception e) {
        		}
                if (path != null) {
                	// On success no further tracks are tried.
                	if ((ret = playTry(path)) == true) 
                	    break;
                	try {
                	    if (controls.type == TYPE_MULTIPLE_TRACKS_FROM_PLAYLIST ||
                	        controls.type == TYPE_MULTIPLE_TRACKS_FROM_ARTIST) {
                	        boolean loop = controls.loop;
                	        // Looping is switched off while scanning so getNextTrack returns null
                	        // after one pass and the loop ends even when no track plays; the
                	        // setting is put back afterwards.
                	        this.controls.loop = false;
                	        while ((path = getNextTrack()) != null) {
                	            if ((ret = playTry(path)) == true)
                	                break;
                	        }
                    	    this.controls.loop = loop;
                    	}
                	} catch (Exception e) { 
                	}
                	try {
                        // Forced-speaker alarms must sound, so tone 0 is tried when every track
                        // failed.
                        if (forceSpeakerOn && ret == false) {
                            SonrAlarmTone alarms = new SonrAlarmTone(this.context);
                            path = alarms.getUri(0);
                            ret = playTry(path);
                    	}
                	} catch (Exception e) { 
                	}
                }
        	}
            break;

            case TYPE_APPLICATION:
            try {
                String packageName = this.controls.uri;
                // The package name is held in controls.uri; the play broadcast is sent only when
                // the launch succeeded.
                ret = SonrAppUtils.launchApp(this.context, true, packageName);
                if (ret == true) {
                    SonrAppUtils.broadcastPlayToApp(this.context, packageName);
                }
            } catch (Exception e) {
                SonrLog.e(TAG, "unable to launch app: " + e.getMessage());
                ret = false;
            }
            if (ret == true) {
                setupVolumeTimer();
                this.state = STATE_PLAYING;
            }
            break;

            default:
            SonrLog.e(TAG, "neither audioId nor playlistId specified: " + 
                controls.type);
            break;
        }
        return ret;
    }

    public boolean isPlaying() {
        return (this.state == STATE_PLAYING);
    }

    /**
     * Remaining play time as tracked by the volume timer, 0 before any timer runs and after stop.
     */
    public int getTimeLeftMs() {
        return ((int)this.timerDurationSaved);
    }

    /**
     * Builds a fresh Player for the path, prepares it and starts it, or leaves it paused under
     * blackout. On any failure the Player is released and nulled and false is returned, so play()
     * can try another path.
     */
    private boolean playTry(String path) {

    	boolean ok = true;

    	try {
    	    // The Player is built with whether the path ends in ".wav".
    	    mediaPlayer = new Player(path.endsWith(".wav"));
    	    mediaPlayer.reset();
            mediaPlayer.setDataSource(context, path);

            mediaPlayer.setOnCompletionListener(
                new Player.OnCompletionListener() {
                    public void onCompletion(Player mp) {
                        // after the first failure on a multi-track source, retry up to three more times
                        int count = 0;
                        boolean isRetry = false;
                        // Runs once when there is no error; a missing next track or a non-looping
                        // single source falls out of the loop with count 0 and stops playback.
                        do {
                            try {
                                if (controls.type == TYPE_MULTIPLE_TRACKS_FROM_PLAYLIST ||
                                    controls.type == TYPE_MULTIPLE_TRACKS_FROM_ARTIST) {
                                    String uri = getNextTrack();
                                    if (uri != null) {
                                        mp.reset();
                                        mp.setDataSource(context, uri);
                                        mp.prepare();
                                        // The next track is prepared before the blackout check so
                                        // it is ready when a later unpause starts it.
                                        if (playbackBlackout) {
                                            wasPlaying = true;
                                            state = STATE_PAUSED;
                                            return;
                                        }
                                        mp.start();
                                        state = STATE_PLAYING;
                                        return;
                                    }
                                } else if (controls.loop) {
                                    // A looping single source is rewound and replayed.
                                    mp.seekTo(0);
                                    if (playbackBlackout) {
                                        wasPlaying = true;
                                        state = STATE_PAUSED;
                                        return;
                                    }
                                    mp.start();
                                    state = STATE_PLAYING;
                                    return;
                                }
                            } catch (Exception e) {
                                if ((controls.type == TYPE_MULTIPLE_TRACKS_FROM_PLAYLIST ||
                                     controls.type == TYPE_MULTIPLE_TRACKS_FROM_ARTIST) &&
                                    !isRetry) {
                                    isRetry = true;
                                    count = 3;
                                }
                                SonrLog.e(TAG, "unable to play track: " + 
                                    e.getMessage());
                            }
                        } while (count-- > 0);
                        // Reached when the list ended, no loop was asked for, or all retries
                        // failed.
                        PlayMe.this.stop();
                    }
                });

            mediaPlayer.prepare();

            // Runs before start so a fade-in has already set the volume to 1 when audio begins.
            setupVolumeTimer();

            if (playbackBlackout) {
                wasPlaying = true;
                state = STATE_PAUSED;
            } else {
                mediaPlayer.start();
                state = STATE_PLAYING;
            }
        } catch (Exception e) {
            SonrLog.e(TAG, "unable to play track: " + e.getMessage());
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            ok = false;
        }

        return (ok);
    }

    /**
     * Rebuilds the volume timer on each start and resume: the watchdog is stopped, the user's
     * volume is captured if not already saved, fades are clamped to the play duration, the
     * starting volume is set and the fade step intervals are derived. Example: 15000 ms fade-in to
     * volume 15 gives 15000 / (15 * 250) = 4, so the volume rises every fifth tick, 1250 ms.
     */
    private void setupVolumeTimer() {
        watchdogStop();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Once the stream has been altered, the current level is no longer the user's, so the
        // saved level is kept.
        if (restoreGlobalVolume == false) {
            savedGlobalVolume = this.audioManager.getStreamVolume(
                AudioManager.STREAM_MUSIC);
        }

        // normalise
        if (controls.playDurationInMs > 0) {
            // With a play duration of 10000 ms, a 20000 ms fade-in or fade-out is cut to 10000.
            controls.fadeInTimeInMs = controls.fadeInTimeInMs > 
                controls.playDurationInMs ? 
                controls.playDurationInMs : controls.fadeInTimeInMs;
            controls.fadeOutTimeInMs = controls.fadeOutTimeInMs > 
                controls.playDurationInMs ? 
                controls.playDurationInMs : controls.fadeOutTimeInMs;
        }

        if (controls.fadeInTimeInMs > 0) {
            // fix volume at 1 and fade up from there
            restoreGlobalVolume = true;
            
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 
                1, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

            if (controls.maxVolume > 0) {
                fadeInInterval = (int)controls.fadeInTimeInMs / 
                    (controls.maxVolume * TIMER_PERIOD_MS);
            } else {
                int maxVolume = this.audioManager.getStreamMaxVolume(
                    AudioManager.STREAM_MUSIC);
                fadeInInterval = (int)controls.fadeInTimeInMs / 
                    (maxVolume * TIMER_PERIOD_MS);
            }
        } else if (controls.maxVolume != -1) {
            restoreGlobalVolume = true;
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 
                controls.maxVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }

        // Fade-out steps down from the saved level. With saved volume 7 and 20000 ms fade-out,
        // 20000 / (8 * 250) = 10, so the volume drops every eleventh tick.
        fadeOutInterval = (int)controls.fadeOutTimeInMs / 
            ((savedGlobalVolume + 1) * TIMER_PERIOD_MS);
        fadeInCount = fadeOutCount = 0;

        timerDuration = 
            controls.playDurationInMs == -1 ? 
            MAXIMUM_DURATION : 
            controls.playDurationInMs;

        // Short or zero durations fall back to the longer fade time; play 0 with 10000 ms fade-in
        // gives a 10-second timer that fades but, since the play duration is not above 3000, does
        // not stop playback when it ends.
        if (timerDuration < MINIMUM_DURATION) {
            timerDuration = controls.fadeInTimeInMs > 
                controls.fadeOutTimeInMs ? 
                controls.fadeInTimeInMs : 
                controls.fadeOutTimeInMs;
        }

        if (timerDuration > MINIMUM_DURATION) {

            // A saved remaining time means this is a resume, so the timer continues from there.
            if (timerDurationSaved > 0) {
                timerDuration = timerDurationSaved;
            } else {
                timerDurationSaved = timerDuration;
            }

            timer = new CountDownTimer(timerDuration, TIMER_PERIOD_MS) {
                public void onTick(long leftInMs) {
                    timerDurationSaved = leftInMs;

                    // fade-out?
                    if (controls.fadeOutTimeInMs > MINIMUM_DURATION && 
                        leftInMs <= controls.fadeOutTimeInMs) {
                        if (fadeOutCount++ >= fadeOutInterval) {
                            fadeOutCount = 0;
                            restoreGlobalVolume = true;
                            audioManager.adjustStreamVolume(
                                AudioManager.STREAM_MUSIC, 
                                AudioManager.ADJUST_LOWER, 
                                0);
                        }
                    }
                    // fade-in?
                    else if (timerDuration - leftInMs < controls.fadeInTimeInMs) {
                        if (fadeInCount++ >= fadeInInterval) {
                            fadeInCount = 0;
                            restoreGlobalVolume = true;
                            audioManager.adjustStreamVolume(
                                AudioManager.STREAM_MUSIC, 
                                AudioManager.ADJUST_RAISE, 
                                0);
                        }
                    }

                    if (vibrator != null && vibrateInterval++ == VIBRATE_INTERVAL) {
                        vibrator.vibrate(100);
                        vibrateInterval = 0;
                    }

                    if (safePolling++ % SAFETY_POLLING_COUNT == 0) {
                    }
                }

                public void onFinish() {
                    // Only an explicit play duration above 3000 ms ends playback; a timer created
                    // only for fades ends silently.
                    if (controls.playDurationInMs > MINIMUM_DURATION) {
                        PlayMe.this.stop();
                    }
                }
            }.start();
        }
    }

    /**
     * Resolves the starting path for the source type and sets up the track cursor for multi-track
     * sources. An empty list returns null unless the speaker is forced, in which case it falls
     * through to the default tone. The CONTD types and URI return their path directly without the
     * fallback.
     */
    private String getFirstTrack() {
        String path = null;

        if (controls.type == TYPE_MULTIPLE_TRACKS_FROM_PLAYLIST) {
            sonrPlaylist = new SonrPlaylist(context, this.controls.soundId);
            totalTracks = sonrPlaylist.getCount();
            if (totalTracks < 1) {
                if (forceSpeakerOn == false) return (null);
            } else {
                if (controls.random) {
                    random = new Random();
                    // Random mode starts anywhere; totalTracks is at least 1 here, so nextInt is
                    // given a valid bound.
                    currentTrack = random.nextInt(totalTracks);
                    prevTrack= -1;
                } else {
                    currentTrack = 0;
                }
                trackPlayed = 0;
                sonrPlaylist.moveTo(currentTrack);
                path = sonrPlaylist.getPath();
                return path;
            }
        } else if (controls.type == TYPE_MULTIPLE_TRACKS_FROM_ARTIST) {
            musicStore = new SonrMusicStore(context);
            musicStore.openArtistTracksCursorById(this.controls.soundId);
            // The artist cursor is opened first and the track count is fetched by a separate
            // query.
            totalTracks = SonrMusicStore.getArtistTracksById(context, this.controls.soundId);
            if (totalTracks < 1) {
                if (forceSpeakerOn == false) return (null);
            } else {
                if (controls.random) {
                    random = new Random();
                    currentTrack = random.nextInt(totalTracks);
                    prevTrack = -1;
                } else {
                    currentTrack = 0;
                }
                trackPlayed = 0;
                musicStore.moveArtistTracksTo(currentTrack);
                path = musicStore.getArtistTrackPath();
                return path;
            }
        } else if (controls.type == TYPE_ALARM_TONE ||
            controls.type == TYPE_ALARM_TONE_CONTD) {
            SonrAlarmTone sonrAlarmTone = new SonrAlarmTone(context);
            path = sonrAlarmTone.getUri((int)this.controls.soundId);
            if (controls.type == TYPE_ALARM_TONE_CONTD) {
                return path;
            }
        } else if (controls.type == TYPE_AUDIO_TRACK ||
            controls.type == TYPE_AUDIO_TRACK_CONTD) {
            path = SonrMusicStore.getPathById(context,
                this.controls.soundId);
            if (controls.type == TYPE_AUDIO_TRACK_CONTD) {
                return path;
            }
        } else if (controls.type == TYPE_ALARM_VOICE) {
            path = this.controls.uri;
        } else if (controls.type == TYPE_URI) {
            path = this.controls.uri;
            return path;
        }

        // bells sound
        if (forceSpeakerOn && path == null) {
            SonrLog.w(TAG, "fall back to default alarm tone");
            SonrAlarmTone sonrAlarmTone = new SonrAlarmTone(context);
            path = sonrAlarmTone.getUri(0);
        }

        return (path);
    }

    /**
     * Advances the index and returns that track's path, or null for other types or after one full
     * pass without looping. Non-random with 3 tracks from 0: 1, then 2, then index 0 with
     * trackPlayed 3, not below 3, so null unless loop is set.
     */
    private String getNextTrack() {
        String path = null;

        if (controls.type == TYPE_MULTIPLE_TRACKS_FROM_PLAYLIST || 
            controls.type == TYPE_MULTIPLE_TRACKS_FROM_ARTIST) {
            if (controls.random) {
                prevTrack = currentTrack;
                // Redraws until a different index comes up; with one track the index stays.
                while (totalTracks > 1 && prevTrack == currentTrack) {
                    currentTrack = random.nextInt(totalTracks);
                }
            } else {
                if (++currentTrack >= totalTracks) currentTrack = 0;
            }
            if (++trackPlayed < totalTracks || controls.loop) {
                if (controls.type == TYPE_MULTIPLE_TRACKS_FROM_PLAYLIST) {
                    sonrPlaylist.moveTo(currentTrack);
                    path = sonrPlaylist.getPath();
                } else if (controls.type == TYPE_MULTIPLE_TRACKS_FROM_ARTIST) {
                    musicStore.moveArtistTracksTo(currentTrack);
                    path = musicStore.getArtistTrackPath();
                }
            }
        }

        return (path);
    }

    /**
     * Moves the index back without counting it in trackPlayed, so it never ends the list.
     * Non-random wraps from 0 to the last track; random returns once to the track before the last
     * advance, then picks a new random one, which may equal the current.
     */
    private String getPrevTrack() {
        String path = null;

        if (controls.type == TYPE_MULTIPLE_TRACKS_FROM_PLAYLIST || 
            controls.type == TYPE_MULTIPLE_TRACKS_FROM_ARTIST) {
            if (controls.random) {
                if (prevTrack != -1) {
                    currentTrack = prevTrack;
                    prevTrack = -1;
                } else {
                    prevTrack = currentTrack;
                    currentTrack = random.nextInt(totalTracks);
                }
            } else {
                if (--currentTrack < 0) currentTrack = totalTracks - 1;
            }
            if (controls.type == TYPE_MULTIPLE_TRACKS_FROM_PLAYLIST) {
                sonrPlaylist.moveTo(currentTrack);
                path = sonrPlaylist.getPath();
            } else if (controls.type == TYPE_MULTIPLE_TRACKS_FROM_ARTIST) {
                musicStore.moveArtistTracksTo(currentTrack);
                path = musicStore.getArtistTrackPath();
            }
        }

        return (path);
    }

    public boolean isAlive() {
        return (true);
    }

    /**
     * Playback states held in state.
     */
    private static final int STATE_INIT    = 10;
    private static final int STATE_PAUSED  = 20;
    private static final int STATE_PLAYING = 30;
    private static final int STATE_STOPPED = 40;

    /**
     * Replaces any running watchdog with a 1800 * 1000 ms (30 minute) timer ticking every 5
     * minutes with no action, which stops playback when it finishes.
     */
    private void watchdogStart() {
        watchdogStop();
        watchdog = new CountDownTimer(1800 * 1000, 5000 * 60) {
            public void onTick(long leftMs) { }
            public void onFinish() {
                PlayMe.this.stop();
            }
        }.start();
    }

    private void watchdogStop() {
        if (watchdog != null) {
            watchdog.cancel();
            watchdog = null;
        }
    }
}
