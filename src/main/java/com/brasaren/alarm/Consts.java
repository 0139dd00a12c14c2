/*
 * Holds the program's shared string constants: mostly short identifier-like strings, plus two
 * lines of reply text, with no methods or other state. Each field is a compile-time constant, so
 * Java copies its value into every class that reads it, and a changed value reaches those classes
 * only when they are recompiled. String matching in Java is exact and case-sensitive, so code that
 * writes a string and code that reads it must both use the same constant rather than a retyped
 * literal. Several values differ from their constant names, as the notes below show.
 */
package com.brasaren.alarm;

public class Consts {
    /**
     * The value 'Alarm_ID' has an underscore, unlike the plain camel case of the other values, so
     * a retyped literal that follows the common pattern would not match.
     */
    public static final String ALARM_ID = "Alarm_ID";
    public static final String ALARM_NAME = "AlarmName";
    public static final String ALARM_HOLIDAY_MODE = "AlarmHolidayMode";
    public static final String ALARM_TIMEZONE_OFFSET = "AlarmTimeZoneOffset";
    public static final String CHOOSE_START_DATE = "ChooseStartDate";
    public static final String REPEAT_MODE = "RepeatMode";
    public static final String REPEAT_WEEKLY_TOTAL = "RepeatWeeklyTotal";
    public static final String REPEAT_WEEKLY_INTERVAL = "RepeatWeeklyInterval";
    public static final String REPEAT_MAP = "RepeatMap";
    public static final String ALARM_SAVED_SNOOZE_INTERVAL = "AlarmSavedSnoozeInterval";
    public static final String FUTURE_ALARM_NOTIFICATION = "FutureAlarmNotification";

    public static final String DEFAULT_MELODY = "DefaultMelody";
    public static final String DEFAULT_ALARM_KEEP_SCREEN_ON = "DefaultAlarmKeepScreenOn";
    public static final String DEFAULT_ACTION = "DefaultAction";

    public static final String SMART_SILENCE_STATE = "SmartSilenceState";
    public static final String SS_NEW_LOG = "SsNewLog";
    /**
     * The name says SMART_SILENCE but the string uses 'Ss', like the other values in this group;
     * at run time only the string is compared.
     */
    public static final String DEFAULT_SMART_SILENCE_KEEP_ON_TIME = "DefaultSsKeepOnTime";
    public static final String SS_GROUP_NAME = "SsGroupName";
    public static final String SS_GROUP_SMS = "SsGroupSms";
    public static final String SS_GROUP_MAP = "SsGroupMap";
    /**
     * The value reads 'SsTrackAndReplySms', without the 'Auto' that the name carries.
     */
    public static final String SS_TRACK_AND_AUTOREPLY_SMS = "SsTrackAndReplySms";
    public static final String AUTO_REPLY_MESSAGE = "I'm not available right now, to reach me in an emergency please reply with 'e'";
    /**
     * The leading space matters: the full message above reads as its first clause plus this text,
     * and appending this text to another clause without the space would run two words together.
     */
    public static final String AUTO_REPLY_MESSAGE_FIXED = " to reach me in an emergency please reply with 'e'";
    public static final String DEFAULT_SS_FOLLOW_VOLUME = "DefaultSsFollowVolume";
    public static final String DEFAULT_SS_VIBRATE = "DefaultSsVibrate";
    public static final String DEFAULT_AUTO_REPLY_MESSAGE = "DefaultAutoReplyMessage";
    public static final String DEFAULT_NOTIFICATIONS_VOLUME = "DefaultNotificationsVolume";
    public static final String DEFAULT_MEDIA_VOLUME = "DefaultMediaVolume";
    public static final String DEFAULT_SYSTEM_VOLUME = "DefaultSystemVolume";
    public static final String DEFAULT_RINGTONE_VOLUME = "DefaultRingtoneVolume";
    /**
     * Unlike its neighbours, the string lacks the 'Default' prefix of the constant name; it is
     * 'DisableEmDetectForNeverRing'.
     */
    public static final String DEFAULT_DISABLE_EM_DETECT_NEVER_RING = "DisableEmDetectForNeverRing";
    public static final String DEFAULT_RINGER_MODE = "DefaultRingerMode";
    public static final String DEFAULT_USE_MUSIC = "DefaultUseMusic";
    public static final String DEFAULT_MUSIC = "DefaultMusic";
    public static final String DEFAULT_APP_NAME = "DefaultAppName";
    public static final String DEFAULT_ARTIST = "DefaultArtist";
    public static final String ALARM_DYNAMIC_SNOOZE_INPROGRESS = "AlarmDynamicSnoozeInProgress";
    public static final String ALARM_SNOOZE_INPROGRESS = "AlarmSnoozeInProgress";
    public static final String ALARM_DISMISS_INPROGRESS = "AlarmDismissInProgress";

    public static final String DEV_OPTIONS_ENABLE = "DevOptionsEnable";
    public static final String DEV_FAKE_AUTO_REPLY = "DevFakeReply";
    public static final String DEV_AUTO_REPLY_BLOCKING = "DevAutoReplyBlocking";
    public static final String DEV_KEEP_SCREEN_ON = "DevKeepScreenOn";
    public static final String DEV_BATTERY_TEST = "DevBatteryTest";

    public static final String EMERGENCY_MODE = "EmergencyMode";
    public static final String EMERGENCY_TONE = "EmergencyTone";
    public static final String EMERGENCY_TIME = "EmergencyTime";
    public static final String EMERGENCY_NO_OF_CALLS = "EmergencyNoOfCalls";
    /**
     * The constant name is spelled EMREGENCY while its value reads 'EmergencyDetection'; callers
     * must use the name as it is spelled.
     */
    public static final String EMREGENCY_DETECTION = "EmergencyDetection";

    public static final String DEFAULT_ASK_FOR_BATTERY_SAVE_MODE = "DefaultAskForBatterySaveMode";
    public static final String DEFAULT_BATTERY_SAVE_MODE = "DefaultBatterySaveMode";
    public static final String DREAM_NIGHT_MODE = "DreamNightMode";

    public static final String DEFAULT_PLAYLIST = "DefaultPlaylist";
    public static final String DEFAULT_VOICE = "DefaultVoice";
    public static final String DEFAULT_SOUND_TYPE = "DefaultSoundType";
    public static final String DEFAULT_LAUNCH_APP = "DefaultLaunchApp";
    /**
     * The name says BY_TIME but the value is 'AlarmSortByName', so whatever consumes this constant
     * sees the by-name string.
     */
    public static final String ALARM_SORT_BY_TIME = "AlarmSortByName";

    public static final String HD_TONE_VERSION = "HdToneVersion";
    public static final String HD_VERSION_POSTED = "HdVersionPosted";
    public static final String HD_INFO_POSTED = "HdInfoPosted";

    public static final String HD_ADS_TIME = "HdAdsTime";

    public static final String DEFAULT_DISPLAY_DATE = "DefaultDisplayDate";

    public static final String DEFAULT_DOCK_BRIGHTNESS = "DefaultDockBrightness";
    public static final String DEFAULT_SAVE_DOCK_BRIGHTNESS = "DefaultSaveDockBrightness";

    public static final String ALARM_BRIGHTNESS = "AlarmBrightness";

    public static final String DEFAULT_AUTO_APP_UPGRADE = "DefaultAutoAppUpgrade";
    public static final String DEFAULT_AUTO_APP_UPGRADE_STEP = "DefaultAutoAppUpgradeStep";
    public static final String DEFAULT_AUTO_APP_UPGRADE_NEXT_TIME = "DefaultAutoAppUpgradeNextTime";
    public static final String DEFAULT_BATTERY_MONITOR = "DefaultBatteryMonitor";

    public static final String DEFAULT_CLOCK_ANIM = "DefaultClockAnim";
    public static final String DEFAULT_BACKGROUND_ANIM = "DefaultBackgroundAnim";
    public static final String DEFAULT_CLOCK_FONT = "DefaultClockFont";
    public static final String DEFAULT_CLOCK_24FORMAT = "DefaultClock24Format";
    public static final String DEFAULT_CLOCK_SHOW_SECOND = "DefaultClockShowSecond";

    public static final String ALARM_PREVIEW = "AlarmPreview";
    public static final String ALARM_GRID_LIST = "AlarmGridList";

    public static final String DEFAULT_MAX_VOLUME = "DefaultMaxVolume";
    /**
     * The value 'DefaultFadeIn' omits the 'Interval' in the name, unlike TIMER_FADE_IN_INTERVAL,
     * whose value keeps it.
     */
    public static final String DEFAULT_FADE_IN_INTERVAL = "DefaultFadeIn";
    public static final String DEFAULT_VIBRATE = "DefaultVibrate";
    public static final String DEFAULT_OPEN_APP_ON_CONNECTION = "DefaultOpenAppOnConnection";
    /**
     * The name and value differ: the string is 'LullabyAppJustDone'.
     */
    public static final String LULLABY_EXTERNAL_APP_DONE = "LullabyAppJustDone";
    public static final String APP_ONLY_MODE = "AppOnlyMode";

    public static final String TIMER_ACTIVE = "TimerActive";

    /**
     * From here on, the TIMER_ values share the 'Timer' prefix, which keeps them distinct from the
     * matching DEFAULT_ and LULLABY_ values, for example 'DefaultMelody', 'TimerMelody' and
     * 'LullabyMelody'.
     */
    public static final String TIMER_RUNNING = "TimerRunning";
    public static final String TIMER_PLAYID = "TimerPlayId";
    public static final String TIMER_END_TIME = "TimerEndTime";
    public static final String TIMER_TIME = "TimerTime";

    public static final String DEFAULT_SNOOZE_TIME = "DefaultSnoozeTime";
    public static final String DEFAULT_SNOOZE_REPEATS = "DefaultSnoozeRepeats";
    public static final String DEFAULT_SNOOZE_DYNAMIC = "DefaultSnoozeDynamic";
    public static final String DEFAULT_SNOOZE_DIFFICULTY = "DefaultSnoozeDifficulty";
    public static final String DEFAULT_SNOOZE_METHOD = "DefaultSnoozeMethod";
    public static final String DEFAULT_DISMISS_DIFFICULTY = "DefaultDismissDifficulty";
    public static final String DEFAULT_DISMISS_METHOD = "DefaultDismissMethod";

    public static final String TIMER_LEFT_TIME = "TimerLeftTime";
    public static final String TIMER_DISMISS_TIME = "TimerDismissTime";
    public static final String TIMER_MELODY = "TimerMelody";
    public static final String TIMER_USE_MUSIC = "TimerUseMusic";
    public static final String TIMER_MUSIC = "TimerMusic";
    public static final String TIMER_MAX_VOLUME = "TimerMaxVolume";
    public static final String TIMER_FADE_IN_INTERVAL = "TimerFadeInInterval";
    public static final String TIMER_LULLABY = "TimerLullaby";

    /**
     * The value has a lower-case 'v' ('Timervibrate'), unlike 'DefaultVibrate'; because matching
     * is case-sensitive, 'TimerVibrate' would be a different string.
     */
    public static final String TIMER_VIBRATE = "Timervibrate";

    public static final String LULLABY_TIME = "LullabyTime";
    public static final String LULLABY_SOUND_TYPE = "LullabySoundType";
    public static final String LULLABY_APP_NAME = "LullabyAppName";
    public static final String LULLABY_MELODY = "LullabyMelody";
    public static final String LULLABY_PLAYLIST = "LullabyPlaylist";
    public static final String LULLABY_PLAYLIST_PLAYMODE = "LullabyPlaylistPlaymode";
    public static final String LULLABY_FADE_OUT_INTERVAL = "LullabyFadeOutInterval";
    public static final String LULLABY_END_TIME = "LullabyEndTime";
    public static final String LULLABY_LEFT_TIME = "LullabyLeftTime";
    public static final String LULLABY_PLAYID = "LullabyPlayId";
    /**
     * The value 'LullabyStartOnClock' drops the 'Menu' in the constant name.
     */
    public static final String LULLABY_START_ON_CLOCK_MENU = "LullabyStartOnClock";
}
