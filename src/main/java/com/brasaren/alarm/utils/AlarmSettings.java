/*
 * Binds the alarm editing screen either to one alarm or to the default settings. When the edited
 * alarm is null, each value is read from and written to DefaultSettingsPreferences; otherwise it
 * goes to fields of the HdAlarm.Alarm passed to updateValues. Callers construct it, call initViews
 * to look up views and attach handlers, call updateValues to load and show values, and finally
 * call deinitViews to detach everything. Taps, switches, the seek bar and hold-to-repeat buttons
 * change a value, redraw its row and set the public changed flag, and some also notify
 * IAlarmSettingsListener. The static text helpers format stored values.
 */
package com.brasaren.alarm.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brasaren.alarm.AlarmApplication;
import com.brasaren.alarm.activities.PlaylistActivity;
import com.brasaren.alarm.activities.VoiceSelectionActivity;
import com.brasaren.alarm.preferences.AlarmsPreferences;
import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarmdock.R;
import com.brasaren.animation.SonrDropDownAnimation;
import com.brasaren.dock.SonrAppUtils;
import com.brasaren.dock.SonrLog;
import com.brasaren.media.HdMedia;
import com.brasaren.media.IHdMedia;
import com.brasaren.utils.SonrAlarmTone;
import com.brasaren.utils.SonrMusicStore;
import com.brasaren.utils.SonrPlaylist;
import com.brasaren.utils.SonrPlaylistAll;
import com.brasaren.utils.SonrViewUtils;
import com.brasaren.widget.interfaces.ISonrDialog;
import com.brasaren.widget.selection.SingleSelectionDialog;

import java.util.BitSet;
import java.util.Calendar;
import java.util.List;

/**
 * One onClick and one onCheckedChanged serve the rows and switches registered in initViews and
 * initWeeklyRepeatView, and both dispatch on the view id. Any new row needs an id case in the
 * matching switch as well as its listener registration.
 */
public class AlarmSettings implements CompoundButton.OnCheckedChangeListener, View.OnClickListener
{
    /**
     * Repeat modes are compared against a repeat field. They are plain values, not bits, and are
     * separate from the day bit map below. The repeat switch in this class only ever picks
     * REPEAT_NONE or REPEAT_WEEKLY.
     */
    public static final int REPEAT_NONE = 10;
    public static final int REPEAT_WEEKLY = 20;
    public static final int REPEAT_MONTHLY = 30;
    /**
     * The OR of all seven day bits: 1+2+4+8+16+32+64 = 127. getRepeatModeText treats a map
     * containing every bit as "Every day".
     */
    public static final int REPEAT_EVERY_DAY = 127;
    /**
     * Day bits of the weekly repeat map, with Monday as the lowest bit and Sunday as the highest.
     * For example, Monday, Wednesday and Friday give 1+4+16 = 21.
     */
    public static final int REPEAT_WEEKLY_WED = 4;
    public static final int REPEAT_WEEKLY_FRI = 16;
    public static final int REPEAT_WEEKLY_MON = 1;
    public static final int REPEAT_WEEKLY_TUE = 2;
    public static final int REPEAT_WEEKLY_THU = 8;
    public static final int REPEAT_WEEKLY_SAT = 32;
    public static final int REPEAT_WEEKLY_SUN = 64;
    /**
     * Upper bounds shared by the +/- handlers and the tap cycles. The snooze interval and fade-in
     * are in minutes, as their texts append " min.", and snooze repeats are a count where 0 is
     * shown as unlimited.
     */
    public static final int MAX_SNOOZE_REPEATS = 30;
    public static final int MAX_SNOOZE_INTERVAL = 60;
    public static final int MAX_FADEIN_INTERVAL = 60;
    /**
     * Future alarm notification hours: -1 is shown as off, 0 as always, 1 to 23 as hours, and 24
     * and above as days. 24 means 1 day, 25 means 2 days and 26 means 3 days, both in
     * getFutureAlarmNotificationText and in getFutureAlarmNotificationTime.
     */
    public static final int MIN_FUTURE_ALARM_NOTIFICATION_HOURS = -1;
    public static final int MAX_FUTURE_ALARM_NOTIFICATION_HOURS = 26;
    /**
     * The weekly interval runs from 1 to MAX_REPEAT_WEEKS, because the minus handler stops at 1.
     * The weekly total runs from 0 to MAX_REPEAT_WEEKS_TOTAL, and 0 is displayed as unlimited.
     */
    public static final int MAX_REPEAT_WEEKS = 10;
    public static final int MAX_REPEAT_WEEKS_TOTAL = 52;
    public static final int WEEKLY_INTENT = 1001;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult. The
     * owning activity has to forward its results to this class for them to arrive.
     */
    private static final int VOICE_REQUEST = 2020;
    private static final int PLAYLIST_REQUEST = 1010;
    private static final int HOLD_TIME = 1000; // How long must user hold down the +/- button for before beginning to rapidly repeat?
    private static final int REPEAT_TIME = 75; // repeat the button action every 75ms.

    private ImageView appIcon;
    private TextView appName;
    private View rootView;
    private View soundTypeView;
    private TextView soundTypeName;
    private TextView soundType;
    private View rightArrowV;
    private View soundTypeClickV;
    private View soundTypeDisplay;
    private View randomAppView;
    private View randomAppSwitchView;
    private View dynamicSnoozeV;
    private SonrMusicStore musicStore;
    private List<ApplicationInfo> apps;
    private SonrAlarmTone hdAlarmTone;
    private View alarmNameView;
    private SonrPlaylistAll hdPlaylistAll;
    /**
     * Null means the screen edits the defaults. Only updateValues assigns it, and almost every
     * handler branches on it to choose between DefaultSettingsPreferences and the alarm fields.
     */
    private HdAlarm.Alarm alarm;
    /**
     * Holds the current tone choice as a row position in the tone list. The item listener assigns
     * the tapped position to it, and the picker opens with it as the initial row.
     */
    private int ringtoneId;
    private String ringtone;
    /**
     * The sound picker that is currently open. Its callbacks and the playlistIcon case of onClick
     * check it. singleSelectListener clears it after handling a button, and showToneMusicPicker
     * replaces it.
     */
    private SingleSelectionDialog dialog;
    SingleSelectionDialog appDialog;
    private String music;
    private long musicId;
    private String artist;
    private long artistId;
    private String voice;
    private String playlist;
    private long playlistId;
    /**
     * These are snapshots taken only in updateValues. When the picker closes with nothing
     * selected, singleSelectListener copies them back into the current fields. A revert therefore
     * returns to the values loaded then, not to the last commit.
     */
    private long prevMusicId;
    private long prevArtistId;
    private long prevPlaylistId;
    private int prevRingtoneId;
    private TextView fadeInText;
    private SeekBar mSeek;

    private CheckBox mRepeatSwitch;
    private CheckBox mVibrateSwitch;

    private CompoundButton mRandomAppSwitch;
    private CompoundButton dynamicSnoozeSwitch;
    private View mSkipV;
    private TextView mSkipTv;
    private TextView futureAlarmNotification;
    private View futureAlarmView;
    private View keepScreenOnView;
    private View chooseStartDateView;
    private View plusNotify;
    private View minusNotify;
    private CompoundButton screenOnSwitch;
    private CompoundButton chooseStartDateSwitch;

    private View weeklyRepeatView;
    private View moreRepeatView;
    private ImageView weeklyRepeatCollapseIcon;
    private static final String TAG = AlarmSettings.class.getSimpleName();
    public TextView soundTypeTV;
    public TextView soundDisabledWarningTV;
    public boolean changed; // this flag is set when anything in an alarm is changed

    private TextView snoozeTimeText;
    private View snoozeTimeView;
    private View snoozeRepeatView;
    private View snoozeDifficultyView;
    private TextView snoozeRepeats;
    private TextView snoozeMethodText;
    private TextView snoozeDifficultyTv;
    private View snoozeMethodView;

    private TextView dismissMethodText;
    private TextView dismissDifficultyTv;
    private View dismissMethodView;
    private View dismissDifficultyView;

    private View maxVolumeV;
    private View minVolumeV;
    private View actionSectionView;
    private View repeatVolumeSectionView;
    private View snoozeSectionView;
    private View dismissSectionView;
    private View advancedSectionView;

    private boolean alarmActionCollapsed;
    private boolean fadeVolumeCollapsed;
    private boolean snoozeCollapsed;
    private boolean dismissCollapsed;
    private boolean advancedCollapsed;

    private View alarmActionView;
    private View fadeVolumeView;
    private View snoozeView;
    private View dismissView;
    private View advancedView;
    private View animatedView;

    private View tapFadeInView;

    private View brightnessView;
    private TextView brightnessTV;

    private Activity owner;
    /** current hightlighted week day */
    private int previousSelectedWeekday;
    /** repeatMap entry */
    private int mapEntry;

    private TextView mondayTV;
    private TextView tuesdayTV;
    private TextView wednsdayTV;
    private TextView thursdayTV;
    private TextView fridayTV;
    private TextView saturdayTV;
    private TextView sundayTV;

    private boolean monday;
    private boolean tuesday;
    private boolean wednsday;
    private boolean thursday;
    private boolean friday;
    private boolean saturday;
    private boolean sunday;
    /**
     * Mirrors of the stored weekly interval and total. validateDataWeeklyInterval compares them,
     * and weeklyRepeatSave writes them back together with the day map.
     */
    private int everyWeeks;
    private int weekTotal;
    /** number of selected days in weekly repeat map */
    private int selectedCount;
    /**
     * Tracks whether the extra weekly options are shown, so weeklyRepeatExpand can flip it.
     * expandWeeklyRepeat sets it directly.
     */
    private boolean weeklyRepeatExpanded;

    private View weeklyIntervalView;
    private View weeklyDurationView;

    private TextView weeksrepeat;
    private TextView weektotal;

    /** listens to one or more hour changes in future alarm notifications*/
    private SonrViewUtils.RepeatListener onTouchIncFutureAlarmNotification = new SonrViewUtils.RepeatListener( HOLD_TIME,
                                                                                   REPEAT_TIME,
                                                                                   new View.OnClickListener()
    {
        // Steps the notification lead time up by one per tick and stops at 26, which is three
        // days. Unlike the tap cycle it visits every value, so 23 goes to 24 and shows "1 day".
        // The setting lives in AlarmsPreferences for all alarms, so it ignores whether alarm is
        // null. Each change is followed by HdAlarm.scanAlarm.
        public void onClick( View v )
        {
            /** @see AlarmsPreferences#getFutureAlarmNotification() */
            int hours = AlarmsPreferences.getFutureAlarmNotification();
            if( hours < MAX_FUTURE_ALARM_NOTIFICATION_HOURS )
            {
                hours++;
                futureAlarmNotification.setText(getFutureAlarmNotificationText(hours));
                AlarmsPreferences.setFutureAlarmNotification( hours );
                HdAlarm.scanAlarm();
            }
        }
    });
    /** listens to one or more hour changes in future alarm notifications*/
    private SonrViewUtils.RepeatListener onTouchDecFutureAlarmNotification = new SonrViewUtils.RepeatListener( HOLD_TIME,
                                                                                   REPEAT_TIME,
                                                                                   new View.OnClickListener()
    {
        // Steps down by one and stops at -1, which is displayed as off. From 0 ("always"), one
        // more tick reaches -1.
        public void onClick( View v )
        {
            /** @see AlarmsPreferences#getFutureAlarmNotification() */
            int hours = AlarmsPreferences.getFutureAlarmNotification();
            if( hours > MIN_FUTURE_ALARM_NOTIFICATION_HOURS )
            {
                hours--;
                futureAlarmNotification.setText(getFutureAlarmNotificationText(hours));
                AlarmsPreferences.setFutureAlarmNotification( hours );
                HdAlarm.scanAlarm();
            }
        }
    });
    /** item click listener */
    private ISonrDialog.OnItemClickListener singleSelectItemListener = new ISonrDialog.OnItemClickListener()
    {
        // Runs for each row tap inside the sound picker. It previews the choice and records it in
        // the candidate fields but stores nothing. singleSelectListener later commits or reverts
        // those fields. The sound type is read the same way as everywhere else: from the defaults
        // when alarm is null, otherwise from the alarm.
        @Override
        public void onClick(Context context, int dialogId, int position,
                boolean checked)
        {
            int soundType;
            if( alarm == null )
            {
                soundType = DefaultSettingsPreferences.getSoundType();
            }
            else
            {
                soundType = alarm.soundType;
            }
            
            // Unchecking a row only stops the preview that was started under HdMedia.PLAY_ID_PEEK.
            // The candidate fields keep their last values.
            if( !checked )
            {
                HdMedia.stop(HdMedia.PLAY_ID_PEEK);
                return;
            }
                        
            try
            {
                // For music, the store cursor moves to the tapped row, which gives both the audio
                // id and the title, and the track is played as a preview.
                if( soundType == 3 ) // music track
                {
                    musicStore.moveTo(position);
                    musicId = musicStore.getAudioId();
                    music = SonrMusicStore.getTitleById(owner, musicId);
                    IHdMedia.PlayControls controls = new IHdMedia.PlayControls(owner,musicId);
                    HdMedia.play(controls);
                }
                else if( soundType == 2 ) // alarm tone
                {
                    
                    // For alarm tones, the row position itself is the tone id, and the same
                    // position is handed to PlayControls for the preview.
                    ringtoneId = position;
                    ringtone = hdAlarmTone.getName(position);
                    IHdMedia.PlayControls controls = new IHdMedia.PlayControls(owner,position);
                    HdMedia.play(controls);
                }
                else if( soundType == 4 ) // playlist tracks
                {
                    // Playlists and artists are not previewed. Only the candidate id and name are
                    // recorded.
                    playlistId = hdPlaylistAll.getId(position);
                    playlist = hdPlaylistAll.getName(position);
                }
                else if( soundType == 5 ) // artist tracks
                {
                    musicStore.moveArtistTo(position);
                    artistId = musicStore.getArtistId();
                    artist = SonrMusicStore.getArtistById(owner,artistId);
                }
            }
            catch( Exception e )
            {
                // A failure in a cursor move or in playback is logged only. Any field assigned
                // before the exception keeps its new value.
                SonrLog.e(TAG,"unable to play track: " + music + " error: " + e.getMessage() );
            }
        }
    };    
    
    /** SELECT/DESELECT action listener */
    private ISonrDialog.OnClickListener singleSelectListener = new ISonrDialog.OnClickListener()
    {
        // Runs when a picker button is pressed. arguments[0] is expected to be a BitSet of checked
        // rows. An empty list, a null or non-BitSet element, or a set with no bits all leave bs
        // null and count as no selection. With no selection the candidate fields are restored from
        // the prev snapshots; otherwise they are checked and written to the defaults or to the
        // alarm. In both cases the row is redrawn, changed is set and the dialog reference is
        // dropped.
        @Override
        public void onClick(Context context, int dialogId, int buttonId,List<?> arguments)
        {
            int soundType;
            if( alarm == null )
            {
                soundType = DefaultSettingsPreferences.getSoundType();
            }
            else
            {
                soundType = alarm.soundType;
            }
            
            BitSet bs = null;
            if( !arguments.isEmpty() )
            {
                try
                {
                    bs = (BitSet)arguments.get(0);
                    if( bs.cardinality() == 0 )
                    {
                        bs = null;
                    }
                }
                catch( Exception e )
                {
                    SonrLog.e(TAG,"unexpected error: " + e.getMessage() );
                }
            }

            // we stop all sounds, so don't worry about who started it
            HdMedia.stop(HdMedia.PLAY_ID_PEEK);

            // Nothing was stored while rows were tapped, so reverting only resets the candidate
            // fields and their display names. Storage keeps whatever it already held.
            if( bs == null )
            {
                if( soundType == 3 )
                {
                    musicId = prevMusicId;
                    music = SonrMusicStore.getTitleById(owner, musicId);
                    // A music id that no longer resolves to a title, for example a deleted track,
                    // is shown as the "please select one" text instead of null.
                    if( music == null )
                    {
                        music = owner.getString(R.string.please_select_one);
                    }
                }
                else if( soundType == 2 )
                {
                    ringtoneId = prevRingtoneId;
                    ringtone = hdAlarmTone.getName(ringtoneId);
                }
                else if( soundType == 4 )
                {
                    playlistId = prevPlaylistId;
                    SonrPlaylist playlist2 = new SonrPlaylist(owner,playlistId);
                    playlist = playlist2.getName();
                    // A playlist whose total duration is 0 or less counts as empty. The user gets
                    // a toast, the id becomes -1 and the placeholder name is shown. The id is
                    // narrowed to int for the lookup.
                    long duration = hdPlaylistAll.getDurationById((int) playlistId);
                    if( duration <= 0 )
                    {
                        HdToast.show(owner, rootView, soundTypeName, -1, -1, owner.getString(R.string.empty_playlist_warning) );
                        playlistId = -1;
                        playlist = owner.getString(R.string.please_select_one);
                    }
                }
                else if( soundType == 5 )
                {
                    artistId = prevArtistId;
                    artist = SonrMusicStore.getArtistById(owner, artistId);
                    if( artist == null )
                    {
                        artist = owner.getString(R.string.please_select_one);
                    }
                }
            }
            else
            {
                // Only playlists and artists are checked before committing. If the check fails, -1
                // becomes the id that is stored below; for example, choosing an empty playlist
                // stores playlistId -1.
                if( soundType == 4 )
                {
                    long duration = hdPlaylistAll.getDurationById((int) playlistId);
                    if( duration <= 0 )
                    {
                        HdToast.show(owner, rootView, soundTypeName, -1, -1, owner.getString(R.string.empty_playlist_warning) );
                        playlistId = -1;
                        playlist = owner.getString(R.string.please_select_one);
                    }
                }
                else if( soundType == 5 )
                {
                    // The track count comes from the artist row that the store cursor was moved to
                    // by the item listener.
                    int tracks = musicStore.getArtistTracks();
                    if( tracks <= 0 )
                    {
                        HdToast.show(owner, rootView, soundTypeName, -1, -1, owner.getString(R.string.empty_artist_warning) );
                        artistId = -1;
                        artist = owner.getString(R.string.please_select_one);
                    }
                }
                // The commit target follows the same null check as the rest of the class. Each
                // sound type writes only its own id, so switching types later keeps the other
                // choices.
                if( alarm == null )
                {
                    if( soundType == 3 )
                    {
                        DefaultSettingsPreferences.setDefaultMusic(musicId);
                    }
                    else if( soundType == 2 )
                    {
                        DefaultSettingsPreferences.setDefaultMelody(ringtoneId);
                    }
                    else if( soundType == 4 )
                    {
                        DefaultSettingsPreferences.setDefaultPlaylist(playlistId);
                    }
                    else if( soundType == 5 )
                    {
                        DefaultSettingsPreferences.setDefaultArtist(artistId);
                    }
                }
                else
                {
                    if( soundType == 3 )
                    {
                        alarm.musicId = musicId;
                    }
                    else if( soundType == 2 )
                    {
                        alarm.toneId = ringtoneId;
                    }
                    else if( soundType == 4 )
                    {
                        alarm.playlistId = playlistId;
                    }
                    else if( soundType == 5 )
                    {
                        alarm.artistId = artistId;
                    }
                }
            }
            // Redraws without animation because the row stays enabled. musicStore is only created
            // when a music or artist picker opens, hence the null check.
            updateSoundTypeDisplay(soundType,false);
            if( musicStore != null )
            {
                musicStore.flush();
            }
            changed = true;

            try
            {
                // Removes this instance as the click handler of the playlist icon before the
                // dialog reference is dropped. Any lookup failure is ignored.
                if( dialog != null )
                {
                    dialog.findViewById(R.id.playlistIcon).setOnClickListener(null);
                }
            }
            catch( Exception ignored ) {}

            dialog = null;

        }
    };
    
    /** callback for any change in max volume */
    private int lastProgress = 0;
    /**
     * Maps seek bar progress to a stored volume of progress + 1. initViews sets the bar maximum to
     * the STREAM_MUSIC maximum minus one, so with a stream maximum of 15 the progress range 0 to
     * 14 stores 1 to 15. onProgressChanged only records the last progress; the value is stored
     * when the finger lifts. A programmatic setProgress therefore updates lastProgress but stores
     * nothing.
     */
    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            if( alarm == null )
            {
                DefaultSettingsPreferences.setDefaultMaxVolume(lastProgress + 1);
            }
            else
            {
                alarm.maxVolume = lastProgress + 1;
            }
            changed = true;
        }
        
        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }
        
        @Override
        public void onProgressChanged(SeekBar seekBar,
                                      int progress,
                                      boolean fromUser)
        {
            lastProgress = progress;
        }
    };


    
    //------------------------------------------------------------------------
    public AlarmSettings(Activity owner,
                         View rootView,
                         IAlarmSettingsListener listener)
    {
        // Only keeps references. No view is looked up until initViews, and every other instance
        // method relies on the fields that initViews assigns.
        this.owner = owner;
        this.rootView = rootView;
        this.listener = listener;
    }
    
    //------------------------------------------------------------------------
    public void setMode(int mode)
    {
        // Mode 0 hides the alarm name row and shows the advanced section. Mode 1 hides the
        // repeat/volume, snooze, dismiss and random app rows. Any other mode, such as 2, shows
        // everything except the advanced section. The section views must already have been looked
        // up by initViews.
        alarmNameView.setVisibility( (mode==0) ? View.GONE : View.VISIBLE );
        repeatVolumeSectionView.setVisibility( (mode==1) ? View.GONE : View.VISIBLE );
        snoozeSectionView.setVisibility( (mode==1) ? View.GONE : View.VISIBLE );
        dismissSectionView.setVisibility( (mode==1) ? View.GONE : View.VISIBLE );
        advancedSectionView.setVisibility( (mode==0) ? View.VISIBLE : View.GONE );
        randomAppView.setVisibility( (mode==1) ? View.GONE : View.VISIBLE );
        randomAppSwitchView.setVisibility( (mode==1) ? View.GONE : View.VISIBLE );
    }
    
    //------------------------------------------------------------------------
    public void setModeAnimated(int mode)
    {
        // Fades the three sections using mode == 1 as the flag, in line with setMode hiding them
        // in mode 1. The alarm name row and the advanced section are left as they are.
        int fadeTime = owner.getResources().getInteger(R.integer.anim_fade_time);
        SonrViewUtils.smoothFade(repeatVolumeSectionView, mode==1, fadeTime);
        SonrViewUtils.smoothFade(snoozeSectionView, mode==1, fadeTime);
        SonrViewUtils.smoothFade(dismissSectionView, mode==1, fadeTime);
        // In mode 2 the random app rows are made visible through post, which defers the change to
        // a later turn of the UI thread's message queue. Every other mode hides them immediately.
        if( mode == 2 )
        {
            randomAppView.post( new Runnable()
            {
                @Override
                public void run()
                {
                    randomAppView.setVisibility(View.VISIBLE);
                }
            } );
            randomAppSwitchView.post( new Runnable()
            {   
                @Override
                public void run()
                {
                    randomAppSwitchView.setVisibility(View.VISIBLE);
                }
            } );
            return;
        }
        randomAppView.setVisibility(View.GONE);
        randomAppSwitchView.setVisibility(View.GONE);
    }

    //------------------------------------------------------------------------
    public void initViews(int mode)
    {
        // Looks up all views from rootView and attaches this instance as their handler. It must
        // run before setMode, updateValues or deinitViews, because all of those use these fields
        // without null checks.
        soundTypeTV = (TextView) rootView.findViewById(R.id.soundTypeValue);
        soundDisabledWarningTV = (TextView)rootView.findViewById(R.id.soundDisabledWarning);
        rightArrowV = rootView.findViewById(R.id.rightArrow);
        soundTypeClickV = rootView.findViewById(R.id.soundTypeClick);
        
        soundType = (TextView) rootView.findViewById(R.id.soundType);
        soundTypeDisplay = rootView.findViewById(R.id.soundTypeDisplay);
        soundTypeName = (TextView) rootView.findViewById(R.id.soundTypeName);
        randomAppView = rootView.findViewById(R.id.randomAppView);
        appIcon = (ImageView) rootView.findViewById(R.id.appIcon);
        appName = (TextView) rootView.findViewById(R.id.appName);
        randomAppSwitchView = rootView.findViewById(R.id.randomAppSwitchView);
        alarmNameView = rootView.findViewById(R.id.alarmNameView);
        fadeInText = (TextView) rootView.findViewById(R.id.fadeIn);
        snoozeRepeats = (TextView) rootView.findViewById(R.id.snoozeRepeats);
        snoozeTimeText = (TextView) rootView.findViewById(R.id.snoozeInteval);
        snoozeTimeView = rootView.findViewById(R.id.snoozePeriod);
        snoozeRepeatView = rootView.findViewById(R.id.snoozeRepeat);
        snoozeDifficultyView = rootView.findViewById(R.id.snoozeDifficulty);
        snoozeMethodView = rootView.findViewById(R.id.snoozeMethod);
        snoozeMethodText = (TextView) rootView.findViewById(R.id.snoozeMethodTXT);
        snoozeDifficultyTv = (TextView) rootView.findViewById(R.id.snoozeDifficultyText);
        
        dismissMethodView = rootView.findViewById(R.id.dismissMethod);
        dismissMethodText = (TextView) rootView.findViewById(R.id.dismissMethodTXT);
        dismissDifficultyTv = (TextView) rootView.findViewById(R.id.dimissDifficultyText);
        dismissDifficultyView = rootView.findViewById(R.id.dismissDifficulty);

        actionSectionView = rootView.findViewById(R.id.actionSectionView);
        repeatVolumeSectionView = rootView.findViewById(R.id.repeatVolumeSectionView);
        snoozeSectionView = rootView.findViewById(R.id.SnoozeSectionView);
        dismissSectionView = rootView.findViewById(R.id.dismissSectionView);
        advancedSectionView = rootView.findViewById(R.id.advancedSectionView);

        brightnessView = rootView.findViewById(R.id.alarmBrightness);
        brightnessTV = (TextView) rootView.findViewById(R.id.alarmBrightnessTXT);

        // setMode uses alarmNameView, the section views and the random app views, so this call
        // must come after those lookups.
        setMode(mode);
                    
        mSeek = (SeekBar) rootView.findViewById(R.id.maxVolume);
        mSeek.setOnSeekBarChangeListener(seekListener);
        // The bar maximum is one below the STREAM_MUSIC maximum, because the stored volume is
        // progress + 1 and is never 0.
        AudioManager aManager = (AudioManager)owner.getSystemService(Context.AUDIO_SERVICE);
        int max = aManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mSeek.setMax(max-1);      
        
        // Assigns the day views, the weekly text views and their handlers. weeklyRepeatView itself
        // is looked up separately right after.
        initWeeklyRepeatView();
        weeklyRepeatView = rootView.findViewById(R.id.weeklyRepeat);
        
        mRepeatSwitch = (CheckBox)rootView.findViewById(R.id.repeatSwitch);
        mVibrateSwitch = (CheckBox)rootView.findViewById(R.id.vibrateSwitch);
        mRandomAppSwitch = (CompoundButton)rootView.findViewById(R.id.randomAppSwitch);
        mSkipV = rootView.findViewById(R.id.skipView);
        mSkipV.setOnClickListener(this);
        mSkipTv = (TextView)rootView.findViewById(R.id.skipCount);  
        
        // The fade-in and snooze +/- buttons get RepeatListener handlers, so holding a button for
        // HOLD_TIME starts repeating the step every REPEAT_TIME ms.
        rootView.findViewById(R.id.incFadeIn).setOnTouchListener( onTouchDecFadeIn );
        rootView.findViewById(R.id.decFadeIn).setOnTouchListener( onTouchIncFadeIn );
        rootView.findViewById(R.id.incSnoozeInterval).setOnTouchListener( onTouchDecSnoozeInterval );
        rootView.findViewById(R.id.decSnoozeInterval).setOnTouchListener( onTouchIncSnoozeInterval );
        rootView.findViewById(R.id.incSnoozeRepeat).setOnTouchListener( onTouchDecSnoozeRepeat );
        rootView.findViewById(R.id.decSnoozeRepeat).setOnTouchListener( onTouchIncSnoozeRepeat );
        
        alarmActionView = rootView.findViewById(R.id.alarmAction);
        alarmActionView.setOnClickListener(this);
        fadeVolumeView = rootView.findViewById(R.id.fadeVolume);
        fadeVolumeView.setOnClickListener(this);
        snoozeView = rootView.findViewById(R.id.snoozeView);
        snoozeView.setOnClickListener(this);
        // This switch gets its change listener here. The other switches get theirs in
        // updateValues, only after their initial state has been set.
        dynamicSnoozeSwitch = (CompoundButton)rootView.findViewById(R.id.dynamicSnoozeSwitch);
        dynamicSnoozeSwitch.setOnCheckedChangeListener(this);
        dynamicSnoozeV = rootView.findViewById(R.id.dynamicSnooze);
        dynamicSnoozeV.setOnClickListener(this);
        dismissView = rootView.findViewById(R.id.dismissView);
        dismissView.setOnClickListener(this);
        advancedView = rootView.findViewById(R.id.advancedView);
        advancedView.setOnClickListener(this);

        soundTypeView = rootView.findViewById(R.id.soundTypeView);
        soundTypeView.setOnClickListener(this);

        soundTypeDisplay.setOnClickListener(this);
        soundTypeClickV.setOnClickListener(this);

        randomAppSwitchView.setOnClickListener(this);
        randomAppView.setOnClickListener(this);

        tapFadeInView = rootView.findViewById(R.id.tapFadeIn);
        tapFadeInView.setOnClickListener(this);

        maxVolumeV = rootView.findViewById(R.id.maxVolumeImg);
        maxVolumeV.setOnClickListener(this);

        minVolumeV = rootView.findViewById(R.id.minVolumeImg);
        minVolumeV.setOnClickListener(this);

        snoozeMethodView.setOnClickListener(this);
        snoozeDifficultyView.setOnClickListener(this);
        snoozeRepeatView.setOnClickListener(this);
        snoozeTimeView.setOnClickListener(this);
        dismissMethodView.setOnClickListener(this);
        dismissDifficultyView.setOnClickListener(this);
        brightnessView.setOnClickListener(this);
        
        futureAlarmView = rootView.findViewById(R.id.futureAlarm);
        futureAlarmView.setOnClickListener(this);
        keepScreenOnView = rootView.findViewById(R.id.keepScreenOn);
        keepScreenOnView.setOnClickListener(this);
        chooseStartDateView = rootView.findViewById(R.id.chooseStartDate);
        chooseStartDateView.setOnClickListener(this);

        
        futureAlarmNotification = (TextView)rootView.findViewById(R.id.futureAlarmNotification);
        screenOnSwitch = (CompoundButton)rootView.findViewById(R.id.keepScreenOnSwitch);
        chooseStartDateSwitch = (CompoundButton)rootView.findViewById(R.id.chooseStartDateSwitch);
        
        // The two future alarm notification buttons use the hold-to-repeat handlers that step the
        // value by one hour.
        minusNotify = rootView.findViewById(R.id.incFutureAlarmNotification);
        plusNotify = rootView.findViewById(R.id.decFutureAlarmNotification);
        minusNotify.setOnTouchListener( onTouchDecFutureAlarmNotification );
        plusNotify.setOnTouchListener( onTouchIncFutureAlarmNotification );
    }

    //------------------------------------------------------------------------
    public void deinitViews()
    {
        // Detaches every handler attached in initViews and updateValues and drops the cached tone,
        // music, playlist and app data. It assumes initViews has run, because most view fields are
        // used without null checks. The RepeatListener and dialog listener fields are created only
        // with the instance, so after they are nulled here a later initViews on the same instance
        // would attach no handlers.
        deinitWeeklyRepeatView();
        if( mRepeatSwitch != null )
        {
            mRepeatSwitch.setOnCheckedChangeListener(null);
        }
        if( mVibrateSwitch != null )
        {
            mVibrateSwitch.setOnCheckedChangeListener(null);
        }
        if( mRandomAppSwitch != null )
        {
            mRandomAppSwitch.setOnCheckedChangeListener(null);
        }
        if( dynamicSnoozeSwitch != null )
        {
            dynamicSnoozeSwitch.setOnCheckedChangeListener(null);
        }
        if( screenOnSwitch != null )
        {
            screenOnSwitch.setOnCheckedChangeListener(null);
        }
        if( chooseStartDateSwitch != null )
        {
            chooseStartDateSwitch.setOnCheckedChangeListener(null);
        }
        
        // A picker opened after this point would be built with null callbacks.
        singleSelectItemListener = null;
        singleSelectListener = null;
        appSelectListener = null;
        
        if( mSeek != null )
        {
            mSeek.setOnSeekBarChangeListener(null);
            seekListener = null;
        }
        
        // The touch handlers are removed inside a try. If a lookup returns null, the rest of that
        // block is skipped instead of aborting deinitViews.
        try
        {
            rootView.findViewById(R.id.incFadeIn).setOnTouchListener( null );
            rootView.findViewById(R.id.decFadeIn).setOnTouchListener( null );
            rootView.findViewById(R.id.incSnoozeInterval).setOnTouchListener( null );
            rootView.findViewById(R.id.decSnoozeInterval).setOnTouchListener( null );
            rootView.findViewById(R.id.incSnoozeRepeat).setOnTouchListener( null );
            rootView.findViewById(R.id.decSnoozeRepeat).setOnTouchListener( null );
        }
        catch( Exception ignored) {}

        onTouchIncFadeIn = null;
        onTouchDecFadeIn = null;
        onTouchIncSnoozeInterval = null;
        onTouchDecSnoozeInterval = null;
        onTouchIncSnoozeRepeat = null;
        onTouchDecSnoozeRepeat = null;
        hdAlarmTone = null;
        musicStore = null;
        hdPlaylistAll = null;
        apps = null;
        // These views are used without null checks and must have been assigned by initViews.
        mSkipV.setOnClickListener(null);
        alarmActionView.setOnClickListener(null);
        fadeVolumeView.setOnClickListener(null);
        snoozeView.setOnClickListener(null);
        dismissView.setOnClickListener(null);
        advancedView.setOnClickListener(null);
        soundTypeView.setOnClickListener(null);
        soundTypeDisplay.setOnClickListener(null);
        soundTypeClickV.setOnClickListener(null);
        randomAppSwitchView.setOnClickListener(null);
        randomAppView.setOnClickListener(null);
        tapFadeInView.setOnClickListener(null);
        maxVolumeV.setOnClickListener(null);
        minVolumeV.setOnClickListener(null);
        snoozeMethodView.setOnClickListener(null);
        snoozeDifficultyView.setOnClickListener(null);
        snoozeRepeatView.setOnClickListener(null);
        snoozeTimeView.setOnClickListener(null);
        dismissMethodView.setOnClickListener(null);
        dismissDifficultyView.setOnClickListener(null);
        dynamicSnoozeV.setOnClickListener(null);
        brightnessView.setOnClickListener(null);
        futureAlarmView.setOnClickListener(null);
        keepScreenOnView.setOnClickListener(null);
        chooseStartDateView.setOnClickListener(null);
        minusNotify.setOnTouchListener(null);
        plusNotify.setOnTouchListener(null);
        onTouchIncFutureAlarmNotification = null;
        onTouchDecFutureAlarmNotification = null;
        screenOnSwitch = null;
        chooseStartDateSwitch = null;
    }
    
    //------------------------------------------------------------------------
    private void tapFutureAlarmNotification(View v)
    {
        // A single tap advances the lead time through -1, 0, 4, 8, 12, 16, 20, 24, 25, 26 and back
        // to -1, which is off, always, four-hour steps, then one, two and three days. The value is
        // saved to AlarmsPreferences for all alarms, followed by HdAlarm.scanAlarm.
        int hours = AlarmsPreferences.getFutureAlarmNotification();
        if( ( hours < 0 ) || ( hours >= 24 && hours < 26 ) )
        {
            hours++;
        }
        else if( hours == 26 )
        {
            hours = -1;
        }
        else if( hours < 24 )
        {
            // Integer division rounds down to a multiple of four before adding four, so 9 becomes
            // 8 + 4 = 12, 5 becomes 8 and 20 becomes 24.
            hours = ( ( hours / 4 ) * 4 ) + 4;
        }
        if( hours > MAX_FUTURE_ALARM_NOTIFICATION_HOURS )
        {
            hours = MAX_FUTURE_ALARM_NOTIFICATION_HOURS;
        }
        futureAlarmNotification.setText(getFutureAlarmNotificationText(hours));
        AlarmsPreferences.setFutureAlarmNotification( hours );
        HdAlarm.scanAlarm();
    }
    
    //------------------------------------------------------------------------
    private void tapScreenOn(View v)
    {
        // Flipping the switch calls onCheckedChanged, which stores the setting. This method writes
        // nothing itself.
        screenOnSwitch.setChecked(!screenOnSwitch.isChecked());
    }
    
    //------------------------------------------------------------------------
    private void tapChooseStartDate(View v)
    {
        chooseStartDateSwitch.setChecked(!chooseStartDateSwitch.isChecked());
    }

    //------------------------------------------------------------------------
    public void updateValues(HdAlarm.Alarm alarm)
    {
        // Loads every value of the alarm, or of the defaults when alarm is null, into the
        // candidate fields and the views. It is also the only place that sets the prev snapshots
        // used by the picker revert. The display helpers called further down read the names
        // assigned here, so this order matters.
        this.alarm = alarm;

        hdAlarmTone = new SonrAlarmTone(owner);
        if( alarm == null )
        {
            // The chained assignment sets the current id and its revert snapshot in one step.
            prevRingtoneId = ringtoneId = DefaultSettingsPreferences.getDefaultMelody();
        }
        else
        {
            prevRingtoneId = ringtoneId = alarm.toneId;
        }
        ringtone = hdAlarmTone.getName(ringtoneId);
        if( alarm == null )
        {
            prevMusicId = musicId = DefaultSettingsPreferences.getDefaultMusic();
        }
        else
        {
            prevMusicId = musicId = alarm.musicId;
        }
        // A music id without a title falls back to the placeholder text so the row never shows
        // null.
        music = SonrMusicStore.getTitleById(owner, musicId);
        if( music == null )
        {
            music = owner.getString(R.string.please_select_one);
        }
        
        if( alarm == null )
        {
            prevArtistId = artistId = DefaultSettingsPreferences.getDefaultArtist();
        }
        else
        {
            prevArtistId = artistId = alarm.artistId;
        }
        artist = SonrMusicStore.getArtistById(owner,artistId);
        if( artist == null )
        {
            artist = owner.getString(R.string.please_select_one);
        }

        if( alarm == null )
        {
            voice = DefaultSettingsPreferences.getDefaultVoice();
        }
        else
        {
            voice = alarm.voice;
        }
        
        // An empty voice is replaced by the placeholder for display only. The stored voice keeps
        // its empty or null value.
        if(voice == null || voice.length() < 1)
            voice = owner.getString(R.string.please_select_one);
        
        if( alarm == null )
        {
            prevPlaylistId = playlistId = DefaultSettingsPreferences.getDefaultPlaylist();
        }
        else
        {
            prevPlaylistId = playlistId = alarm.playlistId;
        }
        // The playlist name is resolved through SonrPlaylist. A null name shows the placeholder,
        // while the id stays as stored.
        SonrPlaylist playlist2 = new SonrPlaylist(owner,playlistId);
        playlist = playlist2.getName();
        if( playlist == null )
        {
            playlist = owner.getString(R.string.please_select_one);
        }

        int soundType;
        if( alarm == null )
        {
            soundType = DefaultSettingsPreferences.getSoundType();
        }
        else
        {
            soundType = alarm.soundType;
        }

        // Drawn without animation because this is the initial state, not a user change.
        updateSoundTypeDisplay(soundType,false);

        updateAppDisplay(false);
        if( alarm == null )
        {
            fadeInText.setText(getFadeInIntervalText(DefaultSettingsPreferences.getDefaultFadeInInterval()));
            updateSnoozeDisplay(
                    DefaultSettingsPreferences.getSnoozeRepeats(),
                    DefaultSettingsPreferences.getSnoozeInterval(),
                    DefaultSettingsPreferences.getSnoozeMethod(),
                    DefaultSettingsPreferences.getSnoozeDifficulty(),
                    false);
        }
        else
        {
            fadeInText.setText(getFadeInIntervalText((int) alarm.fadeInInterval));
            updateSnoozeDisplay(
                    alarm.snoozeTimes,
                    alarm.snoozeInterval,
                    alarm.snoozeMethod,
                    alarm.snoozeDifficulty,
                    false);
        }
        
        if( alarm == null )
        {
            dismissDifficultyTv.setText(getDifficultLevelText(DefaultSettingsPreferences.getDismissDifficulty()));
            updateDismissMethodDisplay(DefaultSettingsPreferences.getDismissMethod(), false);
        }
        else
        {
            dismissDifficultyTv.setText(getDifficultLevelText(alarm.dismissDifficulty));
            updateDismissMethodDisplay(alarm.dismissMethod, false);
        }    
        
        // Loads the day map, interval and total and marks the day views before the repeat switch
        // decides whether the weekly area is enabled.
        weeklyRepeatUpdateValues(alarm);
        
        boolean repeat;
        if( alarm == null )
        {
            repeat = DefaultSettingsPreferences.getDefaultRepeatMode() != AlarmSettings.REPEAT_NONE;
        }
        else
        {
            repeat = alarm.repeat != AlarmSettings.REPEAT_NONE;
        }
        
        // The state is set before the listener is attached, so loading a freshly initialised
        // screen does not call onCheckedChanged. That callback would write the value back and set
        // changed.
        mRepeatSwitch.setChecked(repeat);
        // With repeat off, the weekly area is dimmed to 0.3 alpha and its controls are disabled
        // but kept visible.
        if( repeat )
        {
            SonrViewUtils.setAlphaTransient(weeklyRepeatView, 1f);
            SonrViewUtils.disableEnableControls(true, (ViewGroup)weeklyRepeatView);
        }
        else
        {
            SonrViewUtils.setAlphaTransient(weeklyRepeatView, 0.3f);
            SonrViewUtils.disableEnableControls(false, (ViewGroup)weeklyRepeatView);
        }
        mRepeatSwitch.setOnCheckedChangeListener(this);
        
        if( alarm == null )
        {
            mVibrateSwitch.setChecked(DefaultSettingsPreferences.getDefaultVibrateState());
        }
        else
        {
            mVibrateSwitch.setChecked(alarm.bVibrate);
        }
        mVibrateSwitch.setOnCheckedChangeListener(this);
        
        if( alarm == null )
        {
            mRandomAppSwitch.setChecked(AlarmsPreferences.getLaunchApp());
        }
        else
        {
            // flag bit 1: launch random app
            mRandomAppSwitch.setChecked((alarm.flags & HdAlarm.ALARM_FLAGS_LAUNCH_APP) != 0);
        }
        mRandomAppSwitch.setOnCheckedChangeListener(this);
        // The future notification, screen-on, start date and brightness settings come from
        // AlarmsPreferences whether or not an alarm is being edited.
        futureAlarmNotification.setText(getFutureAlarmNotificationText(AlarmsPreferences.getFutureAlarmNotification()));
        screenOnSwitch.setChecked(AlarmsPreferences.getScreenOnAfterAlarm());
        screenOnSwitch.setOnCheckedChangeListener(this);
        chooseStartDateSwitch.setChecked(AlarmsPreferences.getChooseStartDate());
        chooseStartDateSwitch.setOnCheckedChangeListener(this);
        brightnessTV.setText(getBrightnessText(AlarmsPreferences.getBrightnessOnAlarm()));
        if( alarm == null )
        {
            // Progress is the stored volume minus one, so a volume of 1 shows as progress 0.
            mSeek.setProgress(DefaultSettingsPreferences.getDefaultMaxVolume()-1);
        }
        else
        {
            mSeek.setProgress(alarm.maxVolume-1);
        }
        // This switch's listener was already attached by initViews, so a state change here goes
        // through onCheckedChanged.
        if( alarm == null )
        {
            dynamicSnoozeSwitch.setChecked(DefaultSettingsPreferences.getDefaultDynamicSnooze());
        }
        else
        {
            // flag bit 2: dynamic snooze
            dynamicSnoozeSwitch.setChecked((alarm.flags & HdAlarm.ALARM_FLAGS_DYNAMIC_SNOOZE) != 0);
        }
        updateSkipCountDisplay();
    }
    
    //------------------------------------------------------------------------
    private void onClickDynamicSnooze(View v)
    {
        dynamicSnoozeSwitch.setChecked(!dynamicSnoozeSwitch.isChecked());
    }
    //------------------------------------------------------------------------
    @Override
    public void onCheckedChanged(CompoundButton v, boolean isChecked)
    {
        // Dispatches by switch id and stores the new state in the defaults, the alarm or
        // AlarmsPreferences. Every path, including an unknown id, ends by setting changed.
        switch(v.getId())
        {
            case R.id.repeatSwitch:
                // On maps to REPEAT_WEEKLY and off to REPEAT_NONE. Turning repeat off on an alarm
                // also clears its skip count, so a pending skip does not remain. The weekly
                // options fade, are disabled and collapse. The listener is told about both the
                // edit and the repeat mode change.
                if( alarm == null )
                {
                    DefaultSettingsPreferences.setDefaultRepeatMode( isChecked ? 
                            AlarmSettings.REPEAT_WEEKLY : AlarmSettings.REPEAT_NONE );
                }
                else
                {
                    alarm.repeat = isChecked ? AlarmSettings.REPEAT_WEEKLY : AlarmSettings.REPEAT_NONE;
                    if( alarm.repeat == AlarmSettings.REPEAT_NONE )
                    {
                        alarm.skipCount = 0;
                    }
                    updateSkipCountDisplay();
                }
                
                if( isChecked )
                {
                    SonrViewUtils.smoothSetAlpha(weeklyRepeatView, 0.3f, 1f);
                    SonrViewUtils.disableEnableControls(true, (ViewGroup)weeklyRepeatView);
                }
                else
                {
                    SonrViewUtils.smoothSetAlpha(weeklyRepeatView, 1f, 0.3f);
                    SonrViewUtils.disableEnableControls(false, (ViewGroup)weeklyRepeatView);
                    expandWeeklyRepeat(false);
                }
                listener.onAlarmEdit();
                listener.alarmRepeatModeChanged();
                break;
            case R.id.vibrateSwitch:
                if( alarm == null )
                {
                    DefaultSettingsPreferences.setDefaultVibrateState( isChecked );
                }
                else
                {
                    alarm.bVibrate = isChecked;
                }
                listener.onAlarmEdit();
                break;
            case R.id.randomAppSwitch:
                // For defaults, the random app choice is the global AlarmsPreferences launch flag,
                // not a DefaultSettingsPreferences value.
                if( alarm == null )
                {
                    AlarmsPreferences.setLaunchApp(isChecked);
                }
                else
                {
                    // For an alarm, only the ALARM_FLAGS_LAUNCH_APP bit of flags changes; the
                    // other flag bits are preserved.
                    if( isChecked )
                    {
                        alarm.flags |= HdAlarm.ALARM_FLAGS_LAUNCH_APP;
                    }
                    else
                    {
                        alarm.flags &= ~HdAlarm.ALARM_FLAGS_LAUNCH_APP;
                    }
                }
                // Redraws with animation, so the app row fades between 0.3 and full alpha to
                // follow the switch.
                updateAppDisplay(true);
                break;
                
            case R.id.dynamicSnoozeSwitch:
                if( alarm == null )
                {
                    DefaultSettingsPreferences.setDefaultDynamicSnooze(isChecked);
                }
                else 
                {
                    if( isChecked )
                    {
                        alarm.flags |= HdAlarm.ALARM_FLAGS_DYNAMIC_SNOOZE;
                    }
                    else
                    {
                        alarm.flags &= ~HdAlarm.ALARM_FLAGS_DYNAMIC_SNOOZE;
                    }
                }
                break;

            // Both settings are global and are stored in AlarmsPreferences even while one alarm is
            // being edited.
            case R.id.keepScreenOnSwitch:
                AlarmsPreferences.setScreenOnAfterAlarm(isChecked);
                break;
            case R.id.chooseStartDateSwitch:
                AlarmsPreferences.setChooseStartDate(isChecked);
                break;
            default:
                break;
        }
        changed = true;
    }
    
    /**
     * Only the skip count row depends on the alarm's enabled state, so it is the only thing
     * refreshed.
     */
    public void updateValuesUponEnableDisable()
    {
        updateSkipCountDisplay();
    }

    //------------------------------------------------------------------------
    private void updateAppDisplay(boolean animated)
    {
        // Resolves the stored package name to a label and an icon, and dims the row when random
        // app launch is off. The installed app list is loaded on first need and then cached in
        // apps, which randomApp and appSelectListener also use.
        boolean yes = true;
        String value;
        boolean bRandom;
        if( alarm == null )
        {
            value = AlarmsPreferences.getApp();
            bRandom = AlarmsPreferences.getLaunchApp();
        }
        else
        {
            value = alarm.launchApp;
            bRandom = (alarm.flags & HdAlarm.ALARM_FLAGS_LAUNCH_APP) != 0;
        }
        
        if( SonrAppUtils.isInstalled(owner, value) )
        {
            if( apps == null )
            {
                apps = SonrAppUtils.getAll(owner);
            }

            ApplicationInfo info = SonrAppUtils.getAppInfoByPackageName(apps,value);
            if( info != null )
            {
                PackageManager pm = owner.getPackageManager();
                // Labels longer than 25 characters are cut to their first 20 plus "...". A
                // 30-character label therefore shows as 23 characters, while labels of 21 to 25
                // characters are shown whole.
                String name = info.loadLabel(pm).toString();
                if( name == null )
                {
                    name = owner.getString(R.string.unknown);
                }
                else
                    if( name.length() > 25 )
                    {
                        name = name.substring(0,20) + "...";
                    }
                
                appName.setText(name);
                appIcon.setImageDrawable(info.loadIcon(pm));
                appIcon.setVisibility(View.VISIBLE);
                yes = true;
            }
            else
            {
                yes = false;
            }
        }
        else
        {
            yes = false;
        }
        
        // A package that is not installed or not in the list shows the unknown text with no icon.
        if( !yes )
        {
            appName.setText(owner.getString(R.string.unknown));
            appIcon.setVisibility(View.GONE);
        }
        
        // With random launch off, the name is still updated but the row is dimmed to 0.3 and its
        // controls are disabled.
        if( bRandom )
        {
            if( animated )
            {
                SonrViewUtils.smoothSetAlpha(randomAppView, 0.3f, 1f);
            }
            else
            {
                SonrViewUtils.setAlphaTransient(randomAppView, 1f);
            }
            
            SonrViewUtils.disableEnableControls(true, (ViewGroup)randomAppView);
        }
        else
        {
            if( animated )
            {
                SonrViewUtils.smoothSetAlpha(randomAppView, 1f, 0.3f);
            }
            else
            {
                SonrViewUtils.setAlphaTransient(randomAppView, 0.3f);
            }
            SonrViewUtils.disableEnableControls(false, (ViewGroup)randomAppView);
        }

    }
    
    //------------------------------------------------------------------------
    private void updateSoundTypeDisplay(int type,boolean animated)
    {
        // Sound types are 1 disabled, 2 alarm tone, 3 music track, 4 playlist, 5 artist and 6
        // voice. Type 1 and below dims and disables the picker row, hides its name, value and
        // arrow, and shows the warning text.
        if( type <= 1 )
        {
            if( animated )
            {
                SonrViewUtils.smoothSetAlpha(soundTypeDisplay, 1f, 0.3f);
            }
            else
            {
                SonrViewUtils.setAlphaTransient(soundTypeDisplay, 0.3f);
            }
            SonrViewUtils.disableEnableControls(false, (ViewGroup)soundTypeDisplay);
            soundTypeName.setVisibility(View.GONE);
            soundTypeTV.setVisibility(View.GONE);
            rightArrowV.setVisibility(View.GONE);
            soundDisabledWarningTV.setVisibility(View.VISIBLE);
            soundDisabledWarningTV.setSelected(true);
            
        }
        else
        {
            // Only type 2 fades in, because the soundType cycle goes from 1 to 2 and that is the
            // only step out of the disabled state. Other types are already at full alpha and are
            // set directly.
            if( animated && type == 2 )
            {
                SonrViewUtils.smoothSetAlpha(soundTypeDisplay, 0.3f, 1f);
            }
            else
            {
                SonrViewUtils.setAlphaTransient(soundTypeDisplay, 1f);
            }
            SonrViewUtils.disableEnableControls(true, (ViewGroup)soundTypeDisplay);
            soundTypeName.setVisibility(View.VISIBLE);
            soundTypeTV.setVisibility(View.VISIBLE);
            rightArrowV.setVisibility(View.VISIBLE);
            soundTypeTV.setSelected(true);
            soundDisabledWarningTV.setVisibility(View.GONE);
        }
        
        switch(type)
        {
            // -1 and 0 are logged. The row was already dimmed by the type 1 and below branch, and
            // no text is changed.
            case -1:
            case 0:
                SonrLog.e(TAG,"unexpected value.");
                break;
            case 1: // disabled
                soundType.setText(owner.getString(R.string.disabled));
                soundDisabledWarningTV.setText(owner.getString(R.string.alarm_sound_disabled_warning));
                break;
            case 2: // alarm tone
                soundType.setText(owner.getString(R.string.alarm_tone));
                soundTypeName.setText(owner.getString(R.string.tone_name));
                soundTypeTV.setText(ringtone);
                break;
            case 3: // music track
                soundType.setText(owner.getString(R.string.alarm_track));
                soundTypeName.setText(owner.getString(R.string.song_title));
                soundTypeTV.setText(music);
                break;
            case 4: // playlist tracks
                soundType.setText(owner.getString(R.string.alarm_playlist_tracks));
                soundTypeName.setText(owner.getString(R.string.playlist_name));
                soundTypeTV.setText(playlist);
                break;
            case 5: // artist tracks
                soundType.setText(owner.getString(R.string.alarm_artist_tracks));
                soundTypeName.setText(owner.getString(R.string.artist_name));
                soundTypeTV.setText(artist);
                break;
            case 6: // my voice
                soundType.setText(owner.getString(R.string.alarm_my_voice));
                soundTypeName.setText(owner.getString(R.string.voice_name));
                // Drops everything from the last dot onward, so "wake.mp3" shows "wake", "a.b.ogg"
                // shows "a.b", and a name without a dot is shown unchanged.
                int lastPeriodPos = voice.lastIndexOf('.');
                // show the voice name without its extension
                soundTypeTV.setText(lastPeriodPos == -1 ? voice : voice.substring(0,lastPeriodPos));
                break;
            default:
                break;
        }
    }
    
    //------------------------------------------------------------------------
    private void managePlaylist(View v)
    {
        // A tap on the playlist area opens the same picker as a tap on the sound row.
        showToneMusicPicker();
    }
    
    //------------------------------------------------------------------------
    private void showToneMusicPicker()
    {
        // Opens the picker that matches the current sound type, with the current choice as the
        // initial row. Voice instead starts VoiceSelectionActivity and returns early. Type 1
        // creates no dialog. Any exception while building is logged and no dialog is shown.
        try
        {
            int soundType;
            if( alarm == null )
            {
                soundType  = DefaultSettingsPreferences.getSoundType();
            }
            else
            {
                soundType  = alarm.soundType;
            }
            
            // Layout, view and string ids passed by position to SingleSelectionDialog. Position 11
            // holds the title string and is replaced below for music, playlist and artist pickers,
            // so entries must keep their order.
            int[] values = new int[]
                    {
                        R.layout.single_selection_dialog,
                        R.layout.single_selection_item, // layout for item
                        -1,
                        R.id.save,
                        R.id.cancel,
                        R.id.selectnone,
                        R.id.radioButton1,
                        R.id.trackTitle,
                        R.id.trackDuration,
                        R.id.list,
                        R.id.title,
                        R.string.select_alarm_tone,
                        R.id.customDivider
                    };
            
            // Cursor column indexes for the row title and a second per-row value. Each cursor
            // branch fills both.
            int[] columns = new int[2];
            // Cleared first so that an earlier picker is not shown again if this branch builds
            // none.
            dialog = null;
            
            if( soundType == 3 )
            {
                // A new SonrMusicStore is made on each open. Its cursor is the same one the item
                // listener moves through when rows are tapped.
                musicStore = new SonrMusicStore(owner);
                Cursor cursor = musicStore.openCursor();
                columns[0] = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                columns[1] = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                values[11] = R.string.select_music;
                dialog = new SingleSelectionDialog(owner,
                                                   0,
                                                   cursor,
                                                   singleSelectListener,
                                                   singleSelectItemListener,
                                                   values,
                                                   columns,
                                                   musicStore.getIndexById(musicId));
            }
            else if( soundType == 2 )
            {
                // Tones come as a list plus the index from getHaleToneIndex. ringtoneId is used
                // directly as the initial row, matching its role as a row position.
                dialog = new SingleSelectionDialog(owner,
                                                   0,
                                                   hdAlarmTone.getAllAlarmTones(),
                                                   hdAlarmTone.getHaleToneIndex(),
                                                   singleSelectListener,
                                                   singleSelectItemListener,
                                                   values,
                                                   columns,
                                                   ringtoneId);
            }
            else if( soundType == 4 )
            {
                // Playlists use a cursor from a new SonrPlaylistAll, and the item listener reads
                // ids and names from the same object by row position.
                hdPlaylistAll = new SonrPlaylistAll(owner);
                Cursor cursor = hdPlaylistAll.getCursor();
                columns[0] = cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
                columns[1] = -2;
                values[11] = R.string.select_playlist;
                dialog = new SingleSelectionDialog(owner,
                                                   0,
                                                   cursor,
                                                   singleSelectListener,
                                                   singleSelectItemListener,
                                                   values,
                                                   columns,
                                                   hdPlaylistAll.getIndexById((int) playlistId));

                // post defers this until after dialog.show() at the end of this method. It then
                // reveals the playlist icon and routes its taps to onClick, where the playlistIcon
                // case opens PlaylistActivity. Failures are ignored.
                rootView.post( new Runnable(){
                    @Override
                    public void run()
                    {
                        try
                        {
                            dialog.findViewById(R.id.playlistIcon).setVisibility(View.VISIBLE);
                            dialog.findViewById(R.id.playlistIcon).setOnClickListener(AlarmSettings.this);
                        }
                        catch(Exception ignored) {}
                    }
                });
            }
            else if( soundType == 5 )
            {
                // Artists reuse SonrMusicStore with its artist cursor. The number of tracks is the
                // second column.
                musicStore = new SonrMusicStore(owner);
                Cursor cursor = musicStore.openArtistCursor();
                columns[0] = cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
                columns[1] = cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
                values[11] = R.string.select_artist;
                dialog = new SingleSelectionDialog(owner,
                                                   0,
                                                   cursor,
                                                   singleSelectListener,
                                                   singleSelectItemListener,
                                                   values,
                                                   columns,
                                                   musicStore.getArtistIndexById(artistId),1);
            }
            else if( soundType == 6 )
            {
                // The current voice is passed as the "voice" extra. The chosen one comes back
                // through onActivityResult under VOICE_REQUEST.
                Intent intent = new Intent(owner, VoiceSelectionActivity.class);
                intent.putExtra("voice", voice);
                owner.startActivityForResult(intent, VOICE_REQUEST);
                return;
            }

            if( dialog != null ) dialog.show();
        }
        catch( Exception e )
        {
            SonrLog.e(TAG,"unexpected error: " + e.getMessage() );
        }
    }
    
    //------------------------------------------------------------------------
    private void onClickRandomAppSwitch(View v)
    {
        mRandomAppSwitch.setChecked(!mRandomAppSwitch.isChecked());
    }
    
    //------------------------------------------------------------------------
    private void maxVolume(View v)
    {
        // Jumps to the loudest setting: getMax() + 1 equals the STREAM_MUSIC maximum. It stores
        // the value right away because setProgress alone would only update lastProgress.
        if( alarm == null )
        {
            DefaultSettingsPreferences.setDefaultMaxVolume(mSeek.getMax()+1);
        }
        else
        {
            alarm.maxVolume = mSeek.getMax()+1;
        }
        
        mSeek.setProgress(mSeek.getMax());
        changed = true;
    }
    
    //------------------------------------------------------------------------
    private void minVolume(View v)
    {
        // Jumps to the quietest stored volume, 1, which is progress 0.
        if( alarm == null )
        {
            DefaultSettingsPreferences.setDefaultMaxVolume(1);
        }
        else
        {
            alarm.maxVolume = 1;
        }
        
        mSeek.setProgress(0);
        changed = true;
    }

    //------------------------------------------------------------------------
    private void tapFadeIn(View v)
    {
        // Each tap advances the fade-in through 0, 1 to 5, then 10, 20, and so on up to 60, after
        // which it wraps to 0 (off). A value from 6 to 9 jumps to 10, 15 goes to 20, and anything
        // above 60 falls through every branch and is clamped to 60.
        int fadeInInt;
        if( alarm == null )
        {
            fadeInInt = DefaultSettingsPreferences.getDefaultFadeInInterval();
        }
        else
        {
            fadeInInt = (int) alarm.fadeInInterval;
        }
        
        if( fadeInInt < 5 )
        {
            fadeInInt++;
        }
        else if( fadeInInt >= 5 && fadeInInt < 10 )
        {
            fadeInInt = 10;
        }
        else if( fadeInInt < MAX_FADEIN_INTERVAL )
        {
            // Rounds up to the next multiple of ten: 10 becomes 20, 15 becomes 20 and 59 becomes
            // 60.
            fadeInInt = ((fadeInInt + 10) / 10) * 10;
        }
        else if( fadeInInt == MAX_FADEIN_INTERVAL )
        {
            fadeInInt = 0;
        }
        
        if( fadeInInt > MAX_FADEIN_INTERVAL )
        {
            fadeInInt = MAX_FADEIN_INTERVAL;
        }
        fadeInText.setText(getFadeInIntervalText(fadeInInt));
        if( alarm == null )
        {
            DefaultSettingsPreferences.setDefaultFadeInInterval(fadeInInt);
        }
        else
        {
            alarm.fadeInInterval = fadeInInt;
        }
        changed = true;
    }

    /**
     * 0 or a negative value shows the "off" text. The static helpers use AlarmApplication.ctx so
     * that other classes can call them without an instance.
     */
    public static String getFadeInIntervalText(int min)
    {
        return min > 0 ? min + " min." : AlarmApplication.ctx.getString(R.string.off_with_spacing);
    }

    /**
     * A period of 0 or less gives an empty string, which the minus handler avoids by stopping at
     * 1.
     */
    public static String getSnoozePeriodText(int snoozeTime)
    {
        return snoozeTime > 0 ? snoozeTime + " min." : "";
    }

    /**
     * -1 means snooze is disabled, 0 means pressing the snooze bar and 1 means solving a puzzle.
     * Any other value is logged and shown as the snooze bar text.
     */
    public static String getSnoozeMethodText(int method)
    {
        String methodText;

        switch( method )
        {
            case -1:
                methodText = AlarmApplication.ctx.getString(R.string.disabled);
                break;
            case 0:
                methodText = AlarmApplication.ctx.getString(R.string.press_snooze_bar);
                break;
            case 1:
                methodText = AlarmApplication.ctx.getString(R.string.solve_puzzle);
                break;
            default:
                SonrLog.w(TAG, "unknown snooze method");
                methodText = AlarmApplication.ctx.getString(R.string.press_snooze_bar);
                break;
        }

        return methodText;
    }

    public static String getSnoozeRepeatsText( int repeat )
    {
        // 1 gives "1 time", 7 gives "7 times", and 0 or less gives the unlimited text.
        return repeat == 1 ? "1 time" : (repeat > 1 ? repeat + " times" : AlarmApplication.ctx.getString(R.string.unlimited));
    }

    /**
     * Negative or zero arguments skip their text update, which lets snoozeMethod pass -1 for
     * everything except the method. The method then decides which snooze rows are enabled: none
     * when disabled, no difficulty for the snooze bar, and all rows for the puzzle.
     */
    private void updateSnoozeDisplay(
            int repeat,
            int period,
            int snoozeMethod,
            int level,
            boolean animated)
    {
        snoozeMethodText.setText(getSnoozeMethodText(snoozeMethod));
        if( repeat >= 0 ) snoozeRepeats.setText(getSnoozeRepeatsText(repeat));
        if( period > 0 ) snoozeTimeText.setText(getSnoozePeriodText(period));
        if( level >= 0 ) snoozeDifficultyTv.setText(getDifficultLevelText(level));

        if( snoozeMethod == -1 ) // snooze disabled
        {
            if( animated )
            {
                SonrViewUtils.smoothSetAlpha(snoozeTimeView, 1f, 0.3f);
                SonrViewUtils.smoothSetAlpha(snoozeRepeatView, 1f, 0.3f);
                SonrViewUtils.smoothSetAlpha(snoozeDifficultyView, 1f, 0.3f);
                SonrViewUtils.smoothSetAlpha(dynamicSnoozeV, 1f, 0.3f);
            }
            else
            {
                SonrViewUtils.setAlphaTransient(snoozeTimeView, 0.3f);
                SonrViewUtils.setAlphaTransient(snoozeRepeatView, 0.3f);
                SonrViewUtils.setAlphaTransient(snoozeDifficultyView, 0.3f);
                SonrViewUtils.setAlphaTransient(dynamicSnoozeV, 0.3f);
            }
            SonrViewUtils.disableEnableControls(false, (ViewGroup)snoozeTimeView);
            SonrViewUtils.disableEnableControls(false, (ViewGroup)snoozeRepeatView);
            SonrViewUtils.disableEnableControls(false, (ViewGroup)snoozeDifficultyView);
            SonrViewUtils.disableEnableControls(false, (ViewGroup)dynamicSnoozeV);
        }
        else if( snoozeMethod == 0 ) // press snooze bar
        {
            // The snooze bar needs no difficulty, so that row is dimmed without animation
            // whichever way the screen arrived here.
            if( animated )
            {
                SonrViewUtils.smoothSetAlpha(snoozeTimeView, 0.3f, 1f);
                SonrViewUtils.smoothSetAlpha(snoozeRepeatView, 0.3f, 1f);
                SonrViewUtils.smoothSetAlpha(dynamicSnoozeV, 0.3f, 1f);
            }
            else
            {
                SonrViewUtils.setAlphaTransient(snoozeTimeView, 1f);
                SonrViewUtils.setAlphaTransient(snoozeRepeatView, 1f);
                SonrViewUtils.setAlphaTransient(dynamicSnoozeV, 1f);
            }

            SonrViewUtils.setAlphaTransient(snoozeDifficultyView, 0.3f);
            SonrViewUtils.disableEnableControls(true, (ViewGroup)snoozeTimeView);
            SonrViewUtils.disableEnableControls(true, (ViewGroup)snoozeRepeatView);
            SonrViewUtils.disableEnableControls(true, (ViewGroup)dynamicSnoozeV);
            SonrViewUtils.disableEnableControls(false, (ViewGroup)snoozeDifficultyView);
        }
        else
        {
            // Only the difficulty row animates in, because the method cycle reaches the puzzle
            // from 0, where the other rows were already enabled.
            if( animated )
            {
                SonrViewUtils.smoothSetAlpha(snoozeDifficultyView, 0.3f, 1f);
            }
            else
            {
                SonrViewUtils.setAlphaTransient(snoozeDifficultyView, 1f);
            }

            SonrViewUtils.setAlphaTransient(snoozeTimeView, 1f);
            SonrViewUtils.setAlphaTransient(snoozeRepeatView, 1f);
            SonrViewUtils.setAlphaTransient(dynamicSnoozeV, 1f);
            SonrViewUtils.disableEnableControls(true, (ViewGroup)snoozeTimeView);
            SonrViewUtils.disableEnableControls(true, (ViewGroup)snoozeRepeatView);
            SonrViewUtils.disableEnableControls(true, (ViewGroup)snoozeDifficultyView);
            SonrViewUtils.disableEnableControls(true, (ViewGroup)dynamicSnoozeV);
        }
    }

    /**
     * Maps 0 to 4 from easiest to hardest. Any other value shows medium. The difficulty taps keep
     * values in range with % 5.
     */
    public static String getDifficultLevelText(int level)
    {
        String difficulty;

        switch(level)
        {
            case 0:
                difficulty = AlarmApplication.ctx.getString(R.string.easiest);
                break;
            case 1:
                difficulty = AlarmApplication.ctx.getString(R.string.easy);
                break;
            case 2:
                difficulty = AlarmApplication.ctx.getString(R.string.medium);
                break;
            case 3:
                difficulty = AlarmApplication.ctx.getString(R.string.hard);
                break;
            case 4:
                difficulty = AlarmApplication.ctx.getString(R.string.hardest);
                break;
            default:
                difficulty = AlarmApplication.ctx.getString(R.string.medium);
        }

        return difficulty;
    }

    /**
     * 0 is holding the snooze bar, 1 is a puzzle and 2 is a math task. Unknown values are logged
     * and shown as the first.
     */
    public static String getDismissMethodText(int method)
    {
        String methodText;

        switch( method )
        {
            case 0:
                methodText = AlarmApplication.ctx.getString(R.string.hold_snooze_bar);
                break;
            case 1:
                methodText = AlarmApplication.ctx.getString(R.string.solve_puzzle);
                break;
            case 2:
                methodText = AlarmApplication.ctx.getString(R.string.solve_math);
                break;
            default:
                SonrLog.w(TAG, "unknown dismiss method");
                methodText = AlarmApplication.ctx.getString(R.string.hold_snooze_bar);
                break;
        }

        return methodText;
    }

    /**
     * For example, -1 gives the off text, 0 gives the always text, 5 gives "5 hours", 24 gives "1
     * day" and 26 gives "3 days".
     */
    public static String getFutureAlarmNotificationText(int hours)
    {
        String notificationText;

        if( hours < 0 )
        {
            notificationText = AlarmApplication.ctx.getString(R.string.off_with_spacing);
        }
        else if( hours == 0 )
        {
            notificationText = AlarmApplication.ctx.getString(R.string.always);
        }
        else if( hours == 1 )
        {
            notificationText = "1 hour";
        }
        else if( hours < 24 )
        {
            notificationText = hours + " hours";
        }
        else if( hours == 24 )
        {
            notificationText = "1 day";
        }
        else
        {
            notificationText = (hours - 23) + " days";
        }

        return notificationText;
    }

    /**
     * Converts the stored setting to milliseconds, returning 0 for both off (-1) and always (0).
     * For example, 6 gives 6 * 3,600,000 = 21,600,000. Day values subtract 23, so 25 gives 2 * 24
     * * 3,600,000 = 172,800,000. The 3600L literal keeps the product in long arithmetic.
     */
    public static long getFutureAlarmNotificationTime()
    {
        long time = 0;
        int hours = AlarmsPreferences.getFutureAlarmNotification();

        if( hours > 0 )
        {
            if( hours < 25 )
            {
                time = hours * 3600L * 1000;
            }
            else
            {
                time = (hours - 23) * 24 * 3600L * 1000;
            }
        }

        return time;
    }
    //------------------------------------------------------------------------
    private void snoozeMethod(View v)
    {
        // Each tap moves the method through -1, 0, 1 and back to -1; any value of 1 or more wraps
        // to -1. Only the method is redrawn, because the -1 arguments skip the other texts.
        int method;
        if( alarm == null )
        {
            method = DefaultSettingsPreferences.getSnoozeMethod();
        }
        else
        {
            method = alarm.snoozeMethod;
        }
        method++;
        if( method >= 2 )
        {
            method = -1;
        }
        
        if( alarm == null )
        {
            DefaultSettingsPreferences.setSnoozeMethod(method);
        }
        else
        {
            alarm.snoozeMethod = method;
        }
        updateSnoozeDisplay(-1, -1, method, -1, true);
        changed = true;
    }
    
    //------------------------------------------------------------------------
    private void updateDismissMethodDisplay(int dismissMethod,boolean animated)
    {
        // With the snooze bar hold method, difficulty does not apply, so its row is dimmed and
        // disabled.
        dismissMethodText.setText(getDismissMethodText(dismissMethod));
        
        if( dismissMethod == 0 ) // hold snooze bar
        {
            if( animated )
            {
                SonrViewUtils.smoothSetAlpha(dismissDifficultyView, 1f, 0.3f);
            }
            else
            {
                SonrViewUtils.setAlphaTransient(dismissDifficultyView, 0.3f);
            }
            SonrViewUtils.disableEnableControls(false, (ViewGroup)dismissDifficultyView);
        }
        else
        {
            // Only method 1 fades in, because the cycle goes from 0 to 1. Method 2 follows 1 and
            // its row is already visible.
            if( animated && dismissMethod == 1 )
            {
                SonrViewUtils.smoothSetAlpha(dismissDifficultyView, 0.3f, 1f);
            }
            else
            {
                SonrViewUtils.setAlphaTransient(dismissDifficultyView, 1f);
            }
            SonrViewUtils.disableEnableControls(true, (ViewGroup)dismissDifficultyView);
        }
    }
    
    //------------------------------------------------------------------------
    private void dismissMethod(View v)
    {
        // (method + 1) % 3 cycles 0, 1, 2, 0. A stored -1 would also land on 0.
        int method;
        if( alarm == null )
        {
            method = DefaultSettingsPreferences.getDismissMethod();
        }
        else
        {
            method = alarm.dismissMethod;
        }
        
        method++;
        method %= 3;
        if( alarm == null )
        {
            DefaultSettingsPreferences.setDismissMethod(method);
        }
        else
        {
            alarm.dismissMethod = method;
        }
        changed = true;
        
        updateDismissMethodDisplay(method,true);
    }

    /**
     * 0 means no change, then 1 to 5 give 100%, 75%, 50%, 25% and 10%. 2 and any unknown value
     * show 75%.
     */
    private static String getBrightnessText(int brightness)
    {
        String brightness2;

        switch( brightness )
        {
        case 0:
            brightness2 = AlarmApplication.ctx.getString(R.string.no_change);
            break;
        case 1:
            brightness2 = "100%";
            break;
        case 3:
            brightness2 = "50%";
            break;
        case 4:
            brightness2 = "25%";
            break;
        case 5:
            brightness2 = "10%";
            break;
        case 2:
        default:
            brightness2 = "75%";
            break;
        }

        return brightness2;
    }

    //------------------------------------------------------------------------
    private void brightnessLevel(View v)
    {
        // Cycles 0 to 5 and wraps. This global setting is stored in AlarmsPreferences and does not
        // set changed.
        int brightness = AlarmsPreferences.getBrightnessOnAlarm();
        brightness = (brightness + 1) % 6;
        AlarmsPreferences.setBrightnessOnAlarm(brightness);
        brightnessTV.setText( getBrightnessText(brightness) );
    }

    /**
     * Weekly maps list the set days starting from Sunday, and the leading space is dropped. For
     * example, map 69 (1+4+64) builds " Su Mo We" and returns "Su Mo We". At least one day bit is
     * expected; the day toggles never clear the last one.
     */
    public static String getRepeatModeText(int repeat, int map)
    {
        String repeatText;

        switch(repeat)
        {
            case AlarmSettings.REPEAT_NONE:
                repeatText = AlarmApplication.ctx.getString(R.string.no_repeat);
                break;
            case AlarmSettings.REPEAT_WEEKLY:
                if( (map & AlarmSettings.REPEAT_EVERY_DAY) == AlarmSettings.REPEAT_EVERY_DAY )
                {
                    repeatText = "Every day";
                }
                else
                {
                    String mapString = "";
                    if( (map & (AlarmSettings.REPEAT_WEEKLY_SUN)) != 0 ) mapString += " Su";
                    if( (map & (AlarmSettings.REPEAT_WEEKLY_MON)) != 0 ) mapString += " Mo";
                    if( (map & (AlarmSettings.REPEAT_WEEKLY_TUE)) != 0 ) mapString += " Tu";
                    if( (map & (AlarmSettings.REPEAT_WEEKLY_WED)) != 0 ) mapString += " We";
                    if( (map & (AlarmSettings.REPEAT_WEEKLY_THU)) != 0 ) mapString += " Th";
                    if( (map & (AlarmSettings.REPEAT_WEEKLY_FRI)) != 0 ) mapString += " Fr";
                    if( (map & (AlarmSettings.REPEAT_WEEKLY_SAT)) != 0 ) mapString += " Sa";
                    repeatText = mapString.substring(1);
                }
                break;
            default:
                SonrLog.w(TAG, "unknown repeat mode");
                repeatText = "";
                break;
        }

        return repeatText;
    }

    /**
     * 0 or less shows the unlimited text, 1 uses the singular week string and larger values use
     * the plural.
     */
    private String getRepeatWeeklyTotalText( int total )
    {
        return total > 0 ? total > 1 ? (total + " " + AlarmApplication.ctx.getString(R.string.week_s)) :
                (total + " " + AlarmApplication.ctx.getString(R.string.week)) : AlarmApplication.ctx.getString(R.string.unlimited);
    }

    /**
     * Only used for the interval, which never drops below 1, so "1 week" and "N weeks" cover its
     * range.
     */
    private String getWeeksText( int weeks )
    {
        return weeks > 1 ? weeks + " weeks" : weeks + " week";
    }

    //------------------------------------------------------------------------
    /** +/- handler that raises the fade in interval, repeating while held */
    SonrViewUtils.RepeatListener onTouchIncFadeIn = new SonrViewUtils.RepeatListener( HOLD_TIME, REPEAT_TIME, new View.OnClickListener()
    {
        // Adds one minute per tick, up to MAX_FADEIN_INTERVAL. changed is set even when the value
        // is already at the cap.
        public void onClick( View v )
        {
            int progress;
            if( alarm == null )
            {
                progress = DefaultSettingsPreferences.getDefaultFadeInInterval();
            }
            else
            {
                progress = (int) alarm.fadeInInterval;
            }
            
            if( progress < MAX_FADEIN_INTERVAL )
            {
                progress++;
                fadeInText.setText(getFadeInIntervalText(progress));
                if( alarm == null ) DefaultSettingsPreferences.setDefaultFadeInInterval(progress);
                else alarm.fadeInInterval = progress;
            }
            changed = true;
        }
    });

    /** +/- handler that lowers the fade in interval, repeating while held */
    SonrViewUtils.RepeatListener onTouchDecFadeIn = new SonrViewUtils.RepeatListener( HOLD_TIME, REPEAT_TIME, new View.OnClickListener()
    {
        // Removes one minute per tick and stops at 0, which displays as off.
        public void onClick( View v )
        {
            int progress;
            if( alarm == null )
            {
                progress = DefaultSettingsPreferences.getDefaultFadeInInterval();
            }
            else
            {
                progress = (int) alarm.fadeInInterval;
            }
            
            if( progress > 0 )
            {
                progress--;

                fadeInText.setText(getFadeInIntervalText(progress));
                if( alarm == null ) DefaultSettingsPreferences.setDefaultFadeInInterval(progress);
                else alarm.fadeInInterval = progress;
                changed = true;
            }
        }
    });
    
    /** +/- handler that raises the snooze repeat count, repeating while held */
    SonrViewUtils.RepeatListener onTouchIncSnoozeRepeat = new SonrViewUtils.RepeatListener( HOLD_TIME, REPEAT_TIME, new View.OnClickListener()
    {
        // Adds one repeat per tick, up to MAX_SNOOZE_REPEATS.
        public void onClick( View v )
        {
            int progress;
            if( alarm == null )
            {
                progress = DefaultSettingsPreferences.getSnoozeRepeats();
            }
            else
            {
                progress = alarm.snoozeTimes;
            }
            
            if( progress < MAX_SNOOZE_REPEATS )
            {
                progress++;

                if( alarm == null ) DefaultSettingsPreferences.setSnoozeRepeats(progress);
                else alarm.snoozeTimes = progress;
                snoozeRepeats.setText(getSnoozeRepeatsText(progress));
                changed = true;
            }
        }
    });
    
    /** +/- handler that lowers the snooze repeat count, repeating while held */
    SonrViewUtils.RepeatListener onTouchDecSnoozeRepeat = new SonrViewUtils.RepeatListener( HOLD_TIME, REPEAT_TIME, new View.OnClickListener()
    {
        // Stops at 0, which getSnoozeRepeatsText shows as unlimited.
        public void onClick( View v )
        {
            int progress;
            if( alarm == null )
            {
                progress = DefaultSettingsPreferences.getSnoozeRepeats();
            }
            else
            {
                progress = alarm.snoozeTimes;
            }
            
            if( progress > 0 )
            {
                progress--;

                if( alarm == null ) DefaultSettingsPreferences.setSnoozeRepeats(progress);
                else alarm.snoozeTimes = progress;
                snoozeRepeats.setText(getSnoozeRepeatsText(progress));
                changed = true;
            }
        }
    });
    
    /** +/- handler that raises the snooze interval, repeating while held */
    SonrViewUtils.RepeatListener onTouchIncSnoozeInterval = new SonrViewUtils.RepeatListener( HOLD_TIME, REPEAT_TIME, new View.OnClickListener()
    {
        // Adds one minute per tick, up to MAX_SNOOZE_INTERVAL.
        public void onClick( View v )
        {
            int progress;
            if( alarm == null )
            {
                progress = DefaultSettingsPreferences.getSnoozeInterval();
            }
            else
            {
                progress = alarm.snoozeInterval;
            }
            
            if( progress < MAX_SNOOZE_INTERVAL )
            {
                progress++;
                snoozeTimeText.setText(getSnoozePeriodText(progress));
                if( alarm == null ) DefaultSettingsPreferences.setSnoozeInterval(progress);
                else alarm.snoozeInterval = progress;
                changed = true;
            }
        }
    });
    
    /** +/- handler that lowers the snooze interval, repeating while held */
    SonrViewUtils.RepeatListener onTouchDecSnoozeInterval = new SonrViewUtils.RepeatListener( HOLD_TIME, REPEAT_TIME, new View.OnClickListener()
    {
        // Stops at 1 minute, so the snooze interval never reaches 0.
        public void onClick( View v )
        {
            int progress;
            if( alarm == null )
            {
                progress = DefaultSettingsPreferences.getSnoozeInterval();
            }
            else
            {
                progress = alarm.snoozeInterval;
            }
            
            if( progress > 1 )
            {
                progress--;
                snoozeTimeText.setText(getSnoozePeriodText(progress));
                if( alarm == null ) DefaultSettingsPreferences.setSnoozeInterval(progress);
                else alarm.snoozeInterval = progress;
                changed = true;
            }
        }
    });
    
    /** tap on snooze period */
    private void tapSnoozePeriod(View v)
    {
        // Each tap moves the interval through 1 to 5, 10, 20 and so on up to 60, then wraps to 1,
        // never to 0. Values from 6 to 9 jump to 10, and values above 60 are clamped.
        int period;
        if( alarm == null )
        {
            period = DefaultSettingsPreferences.getSnoozeInterval();
        }
        else
        {
            period = alarm.snoozeInterval;
        }
        
        if( period < 5 )
        {
            period++;
        }
        else if( period >= 5 && period < 10 )
        {
            period = 10;
        }
        else if( period < MAX_SNOOZE_INTERVAL )
        {
            period = ((period + 10) / 10) * 10;
        }
        else if( period == MAX_SNOOZE_INTERVAL )
        {
            period = 1;
        }
        
        if( period > MAX_SNOOZE_INTERVAL )
        {
            period = MAX_SNOOZE_INTERVAL;
        }
        
        if( alarm == null ) DefaultSettingsPreferences.setSnoozeInterval(period);
        else alarm.snoozeInterval = period;
        snoozeTimeText.setText(getSnoozePeriodText(period));
        changed = true;
    }
    
    /** tap on snooze repeat times */
    private void tapSnoozeRepeat(View v)
    {
        // Each tap moves the count through 0 to 5, 10, 20, 30, then back to 0 (unlimited). 25
        // rounds up to 30, and values above 30 are clamped.
        int repeat;
        if( alarm == null )
        {
            repeat = DefaultSettingsPreferences.getSnoozeRepeats();
        }
        else
        {
            repeat = alarm.snoozeTimes;
        }
        
        if( repeat < 5 )
        {
            repeat++;
        }
        else if( repeat >= 5 && repeat < 10 )
        {
            repeat = 10;
        }
        else if( repeat < MAX_SNOOZE_REPEATS )
        {
            repeat = ((repeat + 10) / 10) * 10;
        }
        else if( repeat == MAX_SNOOZE_REPEATS )
        {
            repeat = 0;
        }
        
        if( repeat > MAX_SNOOZE_REPEATS )
        {
            repeat = MAX_SNOOZE_REPEATS;
        }
        
        if( alarm == null ) DefaultSettingsPreferences.setSnoozeRepeats(repeat);
        else alarm.snoozeTimes = repeat;
        snoozeRepeats.setText(getSnoozeRepeatsText(repeat));
        changed = true;
    }
    
//------------------------------------------------------------------------
    private void snoozeDifficulty(View v)
    {
        // (difficulty + 1) % 5 cycles from easiest to hardest and back to 0.
        int difficulty;
        if( alarm == null )
        {
            difficulty = DefaultSettingsPreferences.getSnoozeDifficulty();
        }
        else
        {
            difficulty = alarm.snoozeDifficulty;
        }
        
        difficulty++;
        difficulty %= 5;
        snoozeDifficultyTv.setText(getDifficultLevelText(difficulty));
        if( alarm == null )
        {
            DefaultSettingsPreferences.setSnoozeDifficulty(difficulty);
        }
        else
        {
            alarm.snoozeDifficulty = difficulty;
        }
        changed = true;
    }
    
    //------------------------------------------------------------------------
    private void dismissDifficulty(View v)
    {
        // Uses the same cycle of five levels as the snooze difficulty.
        int difficulty;
        if( alarm == null )
        {
            difficulty = DefaultSettingsPreferences.getDismissDifficulty();
        }
        else
        {
            difficulty = alarm.dismissDifficulty;
        }
        
        difficulty++;
        difficulty %= 5;
        dismissDifficultyTv.setText(getDifficultLevelText(difficulty));
        if( alarm == null )
        {
            DefaultSettingsPreferences.setDismissDifficulty(difficulty);
        }
        else
        {
            alarm.dismissDifficulty = difficulty;
        }
        changed = true;
    }
    
    //------------------------------------------------------------------------
    private void soundType(View v)
    {
        // Each tap steps the type from 1 to 6 and wraps to 1. A stored 0 becomes 1, while -1
        // becomes 0, which updateSoundTypeDisplay logs. The redraw is animated.
        int type;
        if( alarm == null )
        {
            type = DefaultSettingsPreferences.getSoundType();
        }
        else
        {
            type = alarm.soundType;
        }
        
        type++;
        if( type > 6 )
        {
            type = 1;
        }
        
        if( alarm == null ) DefaultSettingsPreferences.setSoundType(type);
        else alarm.soundType = type;
        updateSoundTypeDisplay(type,true);
        changed = true;
    }

    //------------------------------------------------------------------------
    private ISonrDialog.OnClickListener appSelectListener = new ISonrDialog.OnClickListener()
    {
        // Parses the BitSet the same way as singleSelectListener. The first set bit is a position
        // in apps, the list that randomApp built the dialog from. With no selection nothing is
        // stored.
        @Override
        public void onClick(Context context, int dialogId, int buttonId,List<?> arguments)
        {
            BitSet bs = null;
            if( !arguments.isEmpty() )
            {
                try
                {
                    bs = (BitSet) arguments.get(0);
                    if( bs.cardinality() == 0 )
                    {
                        bs = null;
                    }
                }
                catch( Exception e )
                {
                    SonrLog.e(TAG,"unexpected error: " + e.getMessage() );
                }
            }
            
            if( bs != null )
            {
                int index = bs.nextSetBit(0);
                changed = true;

                if( alarm == null ) AlarmsPreferences.setApp(
                        apps.get(index).packageName);
                else alarm.launchApp = apps.get(index).packageName;
                updateAppDisplay(false);
            }   
            appDialog = null;
        }
    };
    
    //------------------------------------------------------------------------
    private void randomApp(View v)
    {
        // The app list is loaded on first use and kept in apps, so the dialog rows and the
        // positions in appSelectListener refer to the same list. The ids array repeats the sound
        // picker layout with R.id.icon added at the end.
        try
        {
            if( apps == null )
            {
                apps = SonrAppUtils.getAll(owner);
            }
            
            int[] values = new int[]
            {
                R.layout.single_selection_dialog,
                R.layout.single_selection_item, // layout for item
                -1,
                R.id.save,
                R.id.cancel,
                R.id.selectnone,
                R.id.radioButton1,
                R.id.trackTitle,
                R.id.trackDuration,
                R.id.list,
                R.id.title,
                R.string.select_app,
                R.id.customDivider,
                R.id.icon
            };
            
            appDialog = null;
            int index;
            if( alarm == null )
            {
                index = SonrAppUtils.getAppIndexByPackageName(apps, AlarmsPreferences.getApp());
            }
            else
            {
                index = SonrAppUtils.getAppIndexByPackageName(apps, alarm.launchApp);
            }
            appDialog = new SingleSelectionDialog(owner,
                                               0,
                                               apps,
                                               appSelectListener,
                                               values,
                                               index);
            appDialog.show();
        }
        catch( Exception e )
        {
            SonrLog.e(TAG,"unexpected error: " + e.getMessage() );
        }
    }
    
    //------------------------------------------------------------------------
    private void doCollapse(int viewId, View v, boolean collapse,boolean animated)
    {
        // Without animation, the body view is shown or hidden at once. With animation, a drop-down
        // animation expands it when collapse is false, and on completion the listener receives the
        // section view and its collapsed flag. The header icon is switched in both cases.
        if( !animated )
        {
            rootView.findViewById(viewId).setVisibility(collapse?View.GONE:View.VISIBLE);
        }
        else
        {
            // A shared field is read when the animation ends, so the end callback reports the
            // section of the most recent animated doCollapse call.
            animatedView = v;

            View dispV = rootView.findViewById(viewId);

            SonrDropDownAnimation anim = new SonrDropDownAnimation(
                    dispV,
                    owner.getResources().getInteger(R.integer.anim_dropdown_time),
                    !collapse
            );

            anim.setAnimationListener(
                    new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            // The alarm action header is matched by alarmActionView, but
                            // actionSectionView is passed on. Any view that matches none of the
                            // first four falls through to the advanced callback.
                            if( animatedView == alarmActionView )
                            {
                                listener.alarmActionExpand( actionSectionView,alarmActionCollapsed );
                            }
                            else if( animatedView == repeatVolumeSectionView )
                            {
                                listener.fadeVolumeExpand( repeatVolumeSectionView, fadeVolumeCollapsed );
                            }
                            else if( animatedView == snoozeSectionView )
                            {
                                listener.snoozeExpand( snoozeSectionView, snoozeCollapsed );
                            }
                            else if( animatedView == dismissSectionView )
                            {
                                listener.dismissExpand( dismissSectionView, dismissCollapsed );
                            }
                            else
                            {
                                listener.advancedExpand( advancedSectionView, advancedCollapsed );
                            }
                        }
                    }
            );
            dispV.startAnimation(anim);
        }
        ((ImageView)v.findViewById(R.id.icon)).setImageResource(
                collapse ? R.drawable.ic_action_expand : R.drawable.ic_action_collapse
        );
    }

    /**
     * Receives edit, repeat mode and section expand notifications. It is used without a null
     * check, so the constructor argument has to be non-null.
     */
    private IAlarmSettingsListener listener;

    //------------------------------------------------------------------------
    /** collapse alarm actions region */
    private void collapseAlarmAction(View v)
    {
        // The private tap handlers flip the section's flag and always animate. The public
        // overloads below set an explicit state, either at once or animated.
        alarmActionCollapsed = !alarmActionCollapsed;
        doCollapse(R.id.alarmActionDisplay,alarmActionView,alarmActionCollapsed,true);
    }
    
    /** collapse alarm actions region */
    public void collapseAlarmAction(boolean bCollapse)
    {
        // Applies the state without animation, so no listener callback fires. The animated variant
        // reports back when it finishes.
        alarmActionCollapsed = bCollapse;
        doCollapse(R.id.alarmActionDisplay,alarmActionView,bCollapse,false);
    }
    
    //------------------------------------------------------------------------
    /** collapse alarm actions region with animation */
    public void collapseAlarmActionAnimated(boolean bCollapse)
    {
        alarmActionCollapsed = bCollapse;
        doCollapse(R.id.alarmActionDisplay,alarmActionView,bCollapse,true);
    }

    //------------------------------------------------------------------------
    /** collapse repeat/volume region */
    private void collapseFadeVolume(View v)
    {
        fadeVolumeCollapsed = !fadeVolumeCollapsed;
        doCollapse(R.id.repeatVolumeDisplay,repeatVolumeSectionView,fadeVolumeCollapsed,true);
    }
    
    //------------------------------------------------------------------------
    /** collapse repeat/volume region */
    public void collapseFadeVolume(boolean bCollapse)
    {
        fadeVolumeCollapsed = bCollapse;
        doCollapse(R.id.repeatVolumeDisplay,repeatVolumeSectionView,bCollapse,false);
    }

    //------------------------------------------------------------------------
    /** collapse repeat/volume region with animation */
    public void collapseFadeVolumeAnimated(boolean bCollapse)
    {
        fadeVolumeCollapsed = bCollapse;
        doCollapse(R.id.repeatVolumeDisplay,repeatVolumeSectionView,bCollapse,true);
    }

    //------------------------------------------------------------------------
    /** collapse snooze region */
    private void collapseSnooze(View v)
    {
        snoozeCollapsed = !snoozeCollapsed;
        doCollapse(R.id.snoozeSettingsDisplay,snoozeSectionView,snoozeCollapsed,true);
    }
    
    //------------------------------------------------------------------------
    /** collapse snooze region */
    public void collapseSnoozeSettings(boolean bCollapse)
    {
        snoozeCollapsed = bCollapse;
        doCollapse(R.id.snoozeSettingsDisplay,snoozeSectionView,bCollapse,false);
    }

    //------------------------------------------------------------------------
    /** collapse snooze region with animation */
    public void collapseSnoozeSettingsAnimated(boolean bCollapse)
    {
        snoozeCollapsed = bCollapse;
        doCollapse(R.id.snoozeSettingsDisplay,snoozeSectionView,bCollapse,true);
    }

    //------------------------------------------------------------------------
    /** collapse dismiss region */
    private void collapseDismiss(View v)
    {
        dismissCollapsed = !dismissCollapsed;
        doCollapse(R.id.dismissSettingsDisplay,dismissSectionView,dismissCollapsed,true);
    }
    
    //------------------------------------------------------------------------
    /** collapse dismiss region */
    public void collapseDismissSettings(boolean bCollapse)
    {
        dismissCollapsed = bCollapse;
        doCollapse(R.id.dismissSettingsDisplay,dismissSectionView,bCollapse,false);
    }

    //------------------------------------------------------------------------
    /** collapse dismiss region with animation */
    public void collapseDismissSettingsAnimated(boolean bCollapse)
    {
        dismissCollapsed = bCollapse;
        doCollapse(R.id.dismissSettingsDisplay,dismissSectionView,bCollapse,true);
    }

    //------------------------------------------------------------------------
    /** collapse advanced region */
    private void collapseAdvanced(View v)
    {
        advancedCollapsed = !advancedCollapsed;
        doCollapse(R.id.advancedSettingsDisplay,advancedSectionView,advancedCollapsed,true);
    }
    
    //------------------------------------------------------------------------
    /** collapse advanced region */
    public void collapseAdvancedSettings(boolean bCollapse)
    {
        advancedCollapsed = bCollapse;
        doCollapse(R.id.advancedSettingsDisplay,advancedSectionView,bCollapse,false);
    }

    //------------------------------------------------------------------------
    /** collapse advanced region with animation */
    public void collapseAdvancedSettingsAnimated(boolean bCollapse)
    {
        advancedCollapsed = bCollapse;
        doCollapse(R.id.advancedSettingsDisplay,advancedSectionView,bCollapse,true);
    }

    //------------------------------------------------------------------------
    /** update display in skip field */
    private void updateSkipCountDisplay()
    {
        // The skip row is hidden while defaults are edited. For an alarm it is dimmed to 0.4 when
        // the alarm does not repeat or no skip is set, and the count shows "--" for 0 or less.
        if( alarm == null )
        {
            mSkipV.setVisibility(View.GONE);
        }
        else 
        {
            mSkipV.setVisibility(View.VISIBLE);
            if( alarm.repeat == AlarmSettings.REPEAT_NONE || alarm.skipCount == 0 )
            {
                SonrViewUtils.setAlpha(mSkipV, 0.4f);
            }
            else 
            {
                SonrViewUtils.setAlpha(mSkipV, 1f);
            }
            int skip = alarm.skipCount;
            if( skip > 0 )
            {
                mSkipTv.setText(""+skip);
            }
            else
            {
                mSkipTv.setText("--");
            }
        }
    }

    //------------------------------------------------------------------------
    /** called when user taps the skip count view
     */
    private void tapSkipCount(View v)
    {
        // The skip row is hidden when alarm is null, so alarm is set here. Taps do nothing unless
        // the alarm is active and repeating. A count of 9 or more, or below 0, is set to -1 before
        // HdAlarm.skipAlarm is called.
        if( alarm.bActive && alarm.repeat != AlarmSettings.REPEAT_NONE )
        {
            if( alarm.skipCount >= 9 || alarm.skipCount < 0 )
            {
                alarm.skipCount = -1;
            }
            HdAlarm.skipAlarm(alarm);
            listener.alarmRepeatModeChanged();
            updateSkipCountDisplay();
            changed = true;
        }
    }
    
    //------------------------------------------------------------------------
    @Override
    public void onClick(View v)
    {
        // Every tap is reported as an edit first, including taps that only expand or collapse a
        // section. Ids without a case do nothing more.
        listener.onAlarmEdit();
        switch(v.getId())
        {
            case R.id.snoozeView:
                collapseSnooze(v);
                break;
            case R.id.snoozeMethod:
                snoozeMethod(v);
                break;
            case R.id.dismissView:
                collapseDismiss(v);
                break;
            case R.id.dismissMethod:
                dismissMethod(v);
                break;
            case R.id.dynamicSnooze:
                onClickDynamicSnooze(v);
                break;
            case R.id.keepScreenOn:
                tapScreenOn(v);
                break;
            case R.id.soundTypeView:
                soundType(v);
                break;
            case R.id.snoozeDifficulty:
                snoozeDifficulty(v);
                break;
            case R.id.dismissDifficulty:
                dismissDifficulty(v);
                break;
            case R.id.skipView:
                tapSkipCount(v);
                break;
            // Day toggles also report a repeat mode change, because the set of days changes when
            // the alarm repeats.
            case R.id.sunday:
                sunday(v);
                listener.alarmRepeatModeChanged();
                break;
            case R.id.monday:
                monday(v);
                listener.alarmRepeatModeChanged();
                break;
            case R.id.tusday:
                tuesday(v);
                listener.alarmRepeatModeChanged();
                break;
            case R.id.wednsday:
                wednesday(v);
                listener.alarmRepeatModeChanged();
                break;
            case R.id.thursday:
                thursday(v);
                listener.alarmRepeatModeChanged();
                break;
            case R.id.friday:
                friday(v);
                listener.alarmRepeatModeChanged();
                break;
            case R.id.saturday:
                saturday(v);
                listener.alarmRepeatModeChanged();
                break;
            case R.id.weeklyRepeatCollapseIcon:
                weeklyRepeatExpand(v);
                break;
            case R.id.weeklyInterval:
                tapWeeklyInterval(v); 
                break;
            case R.id.weeklyDuration:
                tapWeeklyDuration(v);
                break;
            case R.id.alarmAction:
                collapseAlarmAction(v);
                break;
            case R.id.soundTypeDisplay:
                showToneMusicPicker();
                break;
            case R.id.soundTypeClick:
                managePlaylist(v);
                break;
            case R.id.randomAppSwitchView:
                onClickRandomAppSwitch(v);
                break;
            case R.id.randomAppView:
                randomApp(v);
                break;
            case R.id.fadeVolume:
                collapseFadeVolume(v);
                break;
            case R.id.tapFadeIn:
                tapFadeIn(v);
                break;
            case R.id.minVolumeImg:
                minVolume(v);
                break;
            case R.id.maxVolumeImg:
                maxVolume(v);
                break;
            case R.id.snoozeRepeat:
                tapSnoozeRepeat(v);
                break;
            case R.id.snoozePeriod:
                tapSnoozePeriod(v);
                break;
            case R.id.advancedView:
                collapseAdvanced(v);
                break;
            case R.id.chooseStartDate:
                tapChooseStartDate(v);
                break;
            case R.id.futureAlarm:
                tapFutureAlarmNotification(v);
                break;
            case R.id.alarmBrightness:
                brightnessLevel(v);
                break;
            case R.id.playlistIcon:
                // The icon is only wired while a picker is open. After PlaylistActivity returns
                // OK, onActivityResult rebuilds the picker.
                if( dialog != null )
                {
                    Intent intent = new Intent(owner, PlaylistActivity.class);
                    owner.startActivityForResult(intent, PLAYLIST_REQUEST);
                }
                break;
        }
    }
    
    //------------------------------------------------------------------------
    private void setBackground(int day,int resourceId)
    {
        // day is a Calendar weekday constant from SUNDAY to SATURDAY. Any other value changes
        // nothing.
        switch(day)
        {
        case Calendar.SUNDAY:
            sundayTV.setBackgroundResource(resourceId);
            break;
        case Calendar.MONDAY:
            mondayTV.setBackgroundResource(resourceId);
            break;
        case Calendar.TUESDAY:
            tuesdayTV.setBackgroundResource(resourceId);
            break;
        case Calendar.WEDNESDAY:
            wednsdayTV.setBackgroundResource(resourceId);
            break;
        case Calendar.THURSDAY:
            thursdayTV.setBackgroundResource(resourceId);
            break;
        case Calendar.FRIDAY:
            fridayTV.setBackgroundResource(resourceId);
            break;
        case Calendar.SATURDAY:
            saturdayTV.setBackgroundResource(resourceId);
            break;
        }        
    }
    
    
    public void setNextAlarmWeekday( int day )
    {
        // previousSelectedWeekday starts at 0, so the first call has no highlight to restore.
        // Later calls return the earlier day to its normal selector before highlighting the new
        // one.
        if( previousSelectedWeekday > 0 )
        {
            setBackground(previousSelectedWeekday, R.drawable.weekly_btn_selector);
        }
        setBackground(day, R.drawable.weekly_btn_highlighted);
        previousSelectedWeekday = day;
    }

    
    /** show/hide weekly repeat options */
    public void expandWeeklyRepeat( boolean yes )
    {
        // Stores the flag, swaps the icon and animates the extra options open or closed. The
        // animation runs even when the state is unchanged.
        weeklyRepeatExpanded = yes;
        if( yes )
        {
            weeklyRepeatCollapseIcon.setImageResource(R.drawable.ic_action_collapse);
        }
        else
        {
            weeklyRepeatCollapseIcon.setImageResource(R.drawable.ic_action_expand);
        }
        SonrDropDownAnimation anim = new SonrDropDownAnimation( moreRepeatView, 
                owner.getResources().getInteger(R.integer.anim_dropdown_time), yes );
        moreRepeatView.startAnimation( anim );
    }
    
    private void weeklyRepeatExpand(View v)
    {
        // The tap handler flips the stored state.
        expandWeeklyRepeat(!weeklyRepeatExpanded);
    }
    
    //------------------------------------------------------------------------
    private void initWeeklyRepeatView()
    {
        // Looks up the seven day views, the interval and total rows and their texts, and registers
        // this instance for their taps.
        mondayTV = (TextView)rootView.findViewById(R.id.monday);
        tuesdayTV = (TextView)rootView.findViewById(R.id.tusday);
        fridayTV = (TextView)rootView.findViewById(R.id.friday);
        wednsdayTV = (TextView)rootView.findViewById(R.id.wednsday);
        thursdayTV = (TextView)rootView.findViewById(R.id.thursday);
        saturdayTV = (TextView)rootView.findViewById(R.id.saturday);
        sundayTV = (TextView)rootView.findViewById(R.id.sunday);
        
        weeklyIntervalView = rootView.findViewById(R.id.weeklyInterval);
        weeklyDurationView = rootView.findViewById(R.id.weeklyDuration);
        
        weeksrepeat = (TextView) rootView.findViewById(R.id.weekSchedulle); // repeat for weeks
        weektotal = (TextView) rootView.findViewById(R.id.weekTotal); // repeat total week

        // The week interval and total buttons use hold-to-repeat handlers, the same as the fade-in
        // and snooze buttons.
        rootView.findViewById(R.id.increaseWeeks).setOnTouchListener( onTouchDecWeekInterval );
        rootView.findViewById(R.id.decreaseWeeks).setOnTouchListener( onTouchIncWeekInterval );
        rootView.findViewById(R.id.increaseWeekTotal).setOnTouchListener( onTouchDecWeeks );
        rootView.findViewById(R.id.decreaseWeekTotal).setOnTouchListener( onTouchIncWeeks );

        // the layout is needed to collapse the weekly repeat view
        moreRepeatView = rootView.findViewById(R.id.moreRepeatView);
        weeklyRepeatCollapseIcon = (ImageView)rootView.findViewById(R.id.weeklyRepeatCollapseIcon);

        sundayTV.setOnClickListener(this);
        mondayTV.setOnClickListener(this);
        tuesdayTV.setOnClickListener(this);
        wednsdayTV.setOnClickListener(this);
        thursdayTV.setOnClickListener(this);
        fridayTV.setOnClickListener(this);
        saturdayTV.setOnClickListener(this);
        weeklyRepeatCollapseIcon.setOnClickListener(this);
        weeklyIntervalView.setOnClickListener(this);
        weeklyDurationView.setOnClickListener(this);
    }
    
    private void deinitWeeklyRepeatView()
    {
        // Mirrors initWeeklyRepeatView. The four weekly RepeatListener fields are nulled
        // afterwards and are not recreated.
        sundayTV.setOnClickListener(null);
        mondayTV.setOnClickListener(null);
        tuesdayTV.setOnClickListener(null);
        wednsdayTV.setOnClickListener(null);
        thursdayTV.setOnClickListener(null);
        fridayTV.setOnClickListener(null);
        saturdayTV.setOnClickListener(null);
        weeklyRepeatCollapseIcon.setOnClickListener(null);
        weeklyIntervalView.setOnClickListener(null);
        weeklyDurationView.setOnClickListener(null);

        try
        {
            rootView.findViewById(R.id.increaseWeeks).setOnTouchListener( null );
            rootView.findViewById(R.id.decreaseWeeks).setOnTouchListener( null );
            rootView.findViewById(R.id.increaseWeekTotal).setOnTouchListener( null );
            rootView.findViewById(R.id.decreaseWeekTotal).setOnTouchListener( null );
        }
        catch( Exception ignored ) {}

        onTouchIncWeekInterval = null;
        onTouchDecWeekInterval = null;
        onTouchIncWeeks = null;
        onTouchDecWeeks = null;

    }
    
    //------------------------------------------------------------------------
    /** updates ui values of weekly repeat */
    private void weeklyRepeatUpdateValues(HdAlarm.Alarm alarm)
    {
        // Reloads the map, interval and total, then rebuilds the seven day flags and the selected
        // count from the map bits. selectedCount has to match the map here, because the day
        // toggles rely on it to keep one day selected.
        if( alarm == null )
        {
            mapEntry = DefaultSettingsPreferences.getDefaultRepeatMap();
            everyWeeks = DefaultSettingsPreferences.getDefaultRepeatWeeklyInterval(); // repeat week interval
            weekTotal = DefaultSettingsPreferences.getDefaultRepeatWeeklyTotal(); // repeat for total weeks
        }
        else
        {
            mapEntry = alarm.repeatMap;
            everyWeeks = alarm.weeklyInterval;
            weekTotal = alarm.weeklyTotal;
        }

        weeksrepeat.setText(getWeeksText(everyWeeks));
        weektotal.setText(getRepeatWeeklyTotalText(weekTotal));

        // Clears all days first so that bits which are off in the new map do not stay selected
        // from an earlier alarm.
        selectedCount = 0;
        monday = tuesday = wednsday = thursday = friday = saturday = sunday = false;
        mondayTV.setSelected(false);
        tuesdayTV.setSelected(false);
        wednsdayTV.setSelected(false);
        thursdayTV.setSelected(false);
        fridayTV.setSelected(false);
        saturdayTV.setSelected(false);
        sundayTV.setSelected(false);
        
        if( ( mapEntry & AlarmSettings.REPEAT_WEEKLY_MON ) != 0 ) // monday
        {
            monday = true;
            mondayTV.setSelected(true);
            selectedCount++;
        }
        if( ( mapEntry & AlarmSettings.REPEAT_WEEKLY_TUE ) != 0 ) // tuesday
        {
            tuesday = true;
            tuesdayTV.setSelected(true);
            selectedCount++;
        }
        if( ( mapEntry & AlarmSettings.REPEAT_WEEKLY_WED ) != 0 ) // wednesday
        {
            wednsday = true;
            wednsdayTV.setSelected(true);
            selectedCount++;
        }
        if( ( mapEntry & AlarmSettings.REPEAT_WEEKLY_THU ) != 0 ) // thursday
        {
            thursday = true;
            thursdayTV.setSelected(true);
            selectedCount++;
        }
        if( ( mapEntry & AlarmSettings.REPEAT_WEEKLY_FRI ) != 0 ) // friday
        {
            friday = true;
            fridayTV.setSelected(true);
            selectedCount++;
        }
        if( ( mapEntry & AlarmSettings.REPEAT_WEEKLY_SAT ) != 0 ) // saturday
        {
            saturday = true;
            saturdayTV.setSelected(true);
            selectedCount++;
        }
        if( ( mapEntry & AlarmSettings.REPEAT_WEEKLY_SUN ) != 0 ) // sunday
        {
            sunday = true;
            sundayTV.setSelected(true);
            selectedCount++;
        }
    }
    
    //------------------------------------------------------------------------
    private void weeklyRepeatSave()
    {
        // Rebuilds the map from the seven day flags rather than toggling one bit. It then stores
        // the map, interval and total together, so all three always reach the same target.
        mapEntry = 0;
        if( monday ) mapEntry |= AlarmSettings.REPEAT_WEEKLY_MON; // monday
        if( tuesday ) mapEntry |= AlarmSettings.REPEAT_WEEKLY_TUE; // tuesday
        if( wednsday ) mapEntry |= AlarmSettings.REPEAT_WEEKLY_WED; // wednsday
        if( thursday ) mapEntry |= AlarmSettings.REPEAT_WEEKLY_THU; // thursday
        if( friday ) mapEntry |= AlarmSettings.REPEAT_WEEKLY_FRI; // friday
        if( saturday ) mapEntry |= AlarmSettings.REPEAT_WEEKLY_SAT; // saturday
        if( sunday ) mapEntry |= AlarmSettings.REPEAT_WEEKLY_SUN; // sunday
        if( alarm == null )
        {
            DefaultSettingsPreferences.setDefaultRepeatMap(mapEntry);
            DefaultSettingsPreferences.setDefaultRepeatWeeklyInterval(everyWeeks);
            DefaultSettingsPreferences.setDefaultRepeatWeeklyTotal(weekTotal);
        }
        else
        {
            alarm.repeatMap = mapEntry;
            alarm.weeklyInterval = everyWeeks;
            alarm.weeklyTotal = weekTotal;
        }
    }
    
    /** called when user taps on monday  
     * one day must be always selected 
     */
    public void monday( View v )
    {
        // Tapping the only selected day is ignored, so the map always keeps at least one day bit.
        // Otherwise the count and flag flip together, the view follows, and the map is saved at
        // once. The other six day methods follow the same rule with their own bits.
        if( selectedCount == 1 && monday )
            return;
        if( monday )
        {
            selectedCount--;
        }
        else 
        {
            selectedCount++;
        }
        changed = true;
        monday = !monday;
        mondayTV.setSelected(monday);
        weeklyRepeatSave();
    }
    
    /** called when user taps on tuesday
     * one day must be always selected 
     */
    public void tuesday( View v )
    {
        if( selectedCount == 1 && tuesday )
            return;
        if( tuesday )
        {
            selectedCount--;
        }
        else 
        {
            selectedCount++;
        }
        changed = true;
        tuesday = !tuesday;
        tuesdayTV.setSelected(tuesday);
        weeklyRepeatSave();
    }

    /** called when user taps on wednesday 
     * one day must be always selected 
     */
    public void wednesday( View v )
    {
        if( selectedCount == 1 && wednsday )
            return;
        if( wednsday )
        {
            selectedCount--;
        }
        else 
        {
            selectedCount++;
        }
        changed = true;
        wednsday = !wednsday;
        wednsdayTV.setSelected(wednsday);
        weeklyRepeatSave();
    }

    /** called when user taps on thursday 
     * one day must be always selected 
     */
    public void thursday( View v )
    {
        if( selectedCount == 1 && thursday )
            return;
        if( thursday )
        {
            selectedCount--;
        }
        else 
        {
            selectedCount++;
        }
        changed = true;
        thursday = !thursday;
        thursdayTV.setSelected(thursday);
        weeklyRepeatSave();
    }

    /** called when user taps on friday 
     * one day must be always selected 
     */
    public void friday( View v )
    {
        if( selectedCount == 1 && friday )
            return;
        if( friday )
        {
            selectedCount--;
        }
        else 
        {
            selectedCount++;
        }
        changed = true;
        friday = !friday;
        fridayTV.setSelected(friday);
        weeklyRepeatSave();
    }

    /** called when user taps on saturday 
     * one day must be always selected 
     */
    public void saturday( View v )
    {
        if( selectedCount == 1 && saturday )
            return;
        if( saturday )
        {
            selectedCount--;
        }
        else 
        {
            selectedCount++;
        }
        changed = true;
        saturday = !saturday;
        saturdayTV.setSelected(saturday);
        weeklyRepeatSave();
    }

    /** called when user taps on sunday 
     * one day must be always selected 
     */
    public void sunday( View v )
    {
        // The same one-day rule and immediate save apply to Sunday, which uses the highest bit.
        if( selectedCount == 1 && sunday )
            return;
        if( sunday )
        {
            selectedCount--;
        }
        else 
        {
            selectedCount++;
        }
        changed = true;
        sunday = !sunday;
        sundayTV.setSelected(sunday);
        weeklyRepeatSave();

    }
    
    /** when a weekly repeat value changed, validate their values */
    private void validateDataWeeklyInterval( boolean decrease )
    {
        // A total of 0 means unlimited and is left alone. Otherwise a total below the interval is
        // corrected: after a decrease it becomes 0, otherwise it is raised to the interval. For
        // example, with an interval of 4, lowering the total to 3 gives unlimited, while raising
        // the interval to 5 over a total of 3 sets the total to 5.
        if( ( weekTotal != 0 ) && ( weekTotal < everyWeeks ) )
        {
            weekTotal = decrease ? 0 : everyWeeks;
            if( alarm == null ) DefaultSettingsPreferences.setDefaultRepeatWeeklyTotal(weekTotal);
            else alarm.weeklyTotal = weekTotal;
            weektotal.setText( getRepeatWeeklyTotalText(weekTotal) );
        }
        listener.alarmRepeatModeChanged();
    }
    
    //------------------------------------------------------------------------
    public void tapWeeklyInterval( View v )
    {
        // Each tap adds one week up to MAX_REPEAT_WEEKS. There is no wrap, so taps at 10 do
        // nothing. The total is checked against the new interval afterwards.
        int weeks;
        if( alarm == null )
        {
            weeks = DefaultSettingsPreferences.getDefaultRepeatWeeklyInterval();
        }
        else
        {
            weeks = alarm.weeklyInterval;
        }

        if( weeks < AlarmSettings.MAX_REPEAT_WEEKS )
        {
            weeks++;

            weeksrepeat.setText(getWeeksText(weeks));
            if( alarm == null ) DefaultSettingsPreferences.setDefaultRepeatWeeklyInterval(weeks);
            else alarm.weeklyInterval = weeks;
            everyWeeks = weeks;
            validateDataWeeklyInterval(false);
            changed = true;
        }
    }

    //------------------------------------------------------------------------
    public void tapWeeklyDuration( View v )
    {
        // Each tap moves the total through 0 to 5, 10, 20 and so on, then 52, then back to 0
        // (unlimited). It reloads the value from storage first, so the everyWeeks check that
        // follows compares against the stored total.
        if( alarm == null )
        {
            weekTotal = DefaultSettingsPreferences.getDefaultRepeatWeeklyTotal();
        }
        else
        {
            weekTotal = alarm.weeklyTotal;
        }
        
        if( weekTotal < 5 )
        {
            weekTotal++;
        }
        else if( weekTotal >= 5 && weekTotal < 10 )
        {
            weekTotal = 10;
        }
        else if( weekTotal < MAX_REPEAT_WEEKS_TOTAL )
        {
            // Rounds up to the next ten and is then clamped: 40 becomes 50, while 50 becomes 60
            // and is cut to 52.
            weekTotal = ((weekTotal + 10) / 10) * 10;
        }
        else if( weekTotal == MAX_REPEAT_WEEKS_TOTAL )
        {
            weekTotal = 0;
        }
        
        if( weekTotal > MAX_REPEAT_WEEKS_TOTAL )
        {
            weekTotal = MAX_REPEAT_WEEKS_TOTAL;
        }
        weektotal.setText(getRepeatWeeklyTotalText(weekTotal));
        if( alarm == null ) DefaultSettingsPreferences.setDefaultRepeatWeeklyTotal(weekTotal);
        else alarm.weeklyTotal = weekTotal;
        validateDataWeeklyInterval(false);
        changed = true;
    }  

    /**
     * Adds one week per tick to the interval, up to MAX_REPEAT_WEEKS, and checks the total against
     * it.
     */
    SonrViewUtils.RepeatListener onTouchIncWeekInterval = new SonrViewUtils.RepeatListener( HOLD_TIME, REPEAT_TIME, new View.OnClickListener()
    {
        public void onClick( View v )
        {
            int weeks;
            if( alarm == null )
            {
                weeks = DefaultSettingsPreferences.getDefaultRepeatWeeklyInterval();
            }
            else
            {
                weeks = alarm.weeklyInterval;
            }
            
            if( weeks < AlarmSettings.MAX_REPEAT_WEEKS )
            {
                weeks++;
                weeksrepeat.setText(getWeeksText(weeks));
                if( alarm == null ) DefaultSettingsPreferences.setDefaultRepeatWeeklyInterval(weeks);
                else alarm.weeklyInterval = weeks;
                everyWeeks = weeks;
                validateDataWeeklyInterval(false);
                changed = true;
            }
        }
        
    });    
    
    /**
     * Removes one week per tick and stops at 1, so the interval never reaches 0.
     */
    SonrViewUtils.RepeatListener onTouchDecWeekInterval = new SonrViewUtils.RepeatListener( HOLD_TIME, REPEAT_TIME, new View.OnClickListener()
    {
        public void onClick( View v )
        {
            int weeks;
            if( alarm == null )
            {
                weeks = DefaultSettingsPreferences.getDefaultRepeatWeeklyInterval();
            }
            else
            {
                weeks = alarm.weeklyInterval;
            }
            
            if( weeks > 1 )
            {
                weeks--; 
                weeksrepeat.setText(getWeeksText(weeks));
                if( alarm == null ) DefaultSettingsPreferences.setDefaultRepeatWeeklyInterval(weeks);
                else alarm.weeklyInterval = weeks;
                everyWeeks = weeks;
                validateDataWeeklyInterval(false);
                changed = true;
            }            
        }
        
    });
    
    /**
     * Adds one week per tick to the total, up to MAX_REPEAT_WEEKS_TOTAL.
     */
    SonrViewUtils.RepeatListener onTouchIncWeeks = new SonrViewUtils.RepeatListener( HOLD_TIME, REPEAT_TIME, new View.OnClickListener()
    {
        public void onClick( View v )
        {
            int weeks;
            if( alarm == null )
            {
                weeks = DefaultSettingsPreferences.getDefaultRepeatWeeklyTotal();
            }
            else
            {
                weeks = alarm.weeklyTotal;
            }
            
            if( weeks < AlarmSettings.MAX_REPEAT_WEEKS_TOTAL )
            {
                weeks++;
                weektotal.setText(getRepeatWeeklyTotalText(weeks));
                if( alarm == null ) DefaultSettingsPreferences.setDefaultRepeatWeeklyTotal(weeks);
                else alarm.weeklyTotal = weeks;
                weekTotal = weeks;
                validateDataWeeklyInterval(false);
                changed = true;
            }
        }
        
    });    
    
    /**
     * Stops at 0 (unlimited). It passes decrease=true, so a total that drops below the interval
     * becomes unlimited instead of being raised back.
     */
    SonrViewUtils.RepeatListener onTouchDecWeeks = new SonrViewUtils.RepeatListener( HOLD_TIME, REPEAT_TIME, new View.OnClickListener()
    {
        public void onClick( View v )
        {
            int weeks;
            if( alarm == null )
            {
                weeks = DefaultSettingsPreferences.getDefaultRepeatWeeklyTotal();
            }
            else
            {
                weeks = alarm.weeklyTotal;
            }
            
            if( weeks > 0 )
            {
                weeks--;
                weektotal.setText(getRepeatWeeklyTotalText(weeks));
                if( alarm == null ) DefaultSettingsPreferences.setDefaultRepeatWeeklyTotal(weeks);
                else alarm.weeklyTotal = weeks;
                weekTotal = weeks;
                validateDataWeeklyInterval(true);
                changed = true;
            }
        }
        
    });        
    
    /** Describes the time remaining until the given moment
     * @param context context used for the unit strings
     * @param timeInMillis target time in milliseconds
     * @return a String with the rounded interval
     * */
    public static String describeTimeFromNow(Context context, long timeInMillis)
    {
        // Describes the time until timeInMillis in one rounded unit, using weeks from 14 days on,
        // days from 2 days on, and below that hours and minutes, minutes, or seconds. Times in the
        // past are clamped to 0.
        String statusText;

        long curTime = System.currentTimeMillis();
        long diffTime = timeInMillis - curTime;

        if( diffTime < 0 ) diffTime = 0;

        // Both counts are truncated. Each branch rounds up separately using the remainder below
        // its unit.
        long week = diffTime / (7L * 24 * 3600 * 1000);
        long day = diffTime / (24L * 3600 * 1000);

        // Reached from 14 days on. Three days over the whole weeks is kept and four or more rounds
        // up: 17 days gives "2 weeks" and 18 days gives "3 weeks".
        if( week > 1 )
        {
            long daysSinceWeek = day - 7L * week;

            if( daysSinceWeek > 3 ) week += 1;

            statusText = Long.toString(week) + " " + context.getString(R.string.week_s);
        }
        else if( day > 1 )
        {
            // Covers 2 to 13 days. More than 12 hours over rounds up, so 2 days 13 hours gives 3
            // days.
            long hour = diffTime / (3600L * 1000);
            long hoursSinceDay = hour - 24L * day;

            if( hoursSinceDay > 12 ) day += 1;

            statusText = Long.toString(day) + " " + context.getString(R.string.day_s);
        }
        else
        {
            // Under two days, the time is split into hours, minutes and seconds. For example, 5400
            // seconds gives hour 1 and minute 30, shown with both units.
            long sec = diffTime / 1000;
            int hour = (int)sec / 3600;
            sec %= 3600;

            int min = (int)sec / 60;
            sec %= 60;
            
            // From 24 to 47 hours, only the plural hour count is shown, without minutes.
            if( hour > 23 )
            {
                int minSinceHour = min - 60 * hour;
                if( minSinceHour > 30 ) hour += 1;
                statusText = hour + " " + context.getString(R.string.hour_s);
            }
            else if( hour > 0 )
            {
                statusText = hour + " " + context.getString(hour > 1 ? R.string.hour_s : R.string.hour);

                if( min > 0 )
                {
                    statusText += " " + min + " " + context.getString(min > 1 ? R.string.minute_s : R.string.minute);
                }
            }
            else if( min > 0 )
            {
                statusText = min + " " + context.getString(min > 1 ? R.string.minute_s  : R.string.minute);
            }
            else
            {
                // Under a minute, seconds are shown. A past time clamps to 0 and uses the singular
                // second string, because the plural needs more than 1.
                statusText = sec + " " + context.getString(sec > 1 ? R.string.second_s : R.string.second);
            }
        }

        return statusText;
    }
    
    //------------------------------------------------------------------------
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // The owning activity calls this with its results. After playlists are edited, the open
        // picker is closed and rebuilt so its cursor reflects the changes.
        if((requestCode == PLAYLIST_REQUEST) && (resultCode == Activity.RESULT_OK))
        {
            if(dialog != null)
            {
                dialog.dismiss();
            }
            
            showToneMusicPicker();
        }
        else if((requestCode == VOICE_REQUEST) && (resultCode == Activity.RESULT_OK))
        {
            int soundType;
            if( alarm == null )
            {
                soundType = DefaultSettingsPreferences.getSoundType();
            }
            else
            {
                soundType = alarm.soundType;
            }
            // The returned voice is stored as it arrives, even if null or empty. Only afterwards
            // is the field replaced by the placeholder for display, so the placeholder text is
            // never saved.
            voice = data.getStringExtra("voice");
            if( alarm == null )
            {
                DefaultSettingsPreferences.setDefaultVoice(voice);
            }
            else
            {
                alarm.voice = voice;
            }
            changed = true;
            
            if(voice == null || voice.length() < 1)
                voice = owner.getString(R.string.please_select_one);
            
            updateSoundTypeDisplay(soundType,false);
        }
    }
}
