package com.brasaren.media;

import android.content.Context;

/** * *  ISonrMedia class for audio controls */

public interface ISonrMedia {
	public final static  int PLAY_ID_ALL=-1;
	public final static  int PLAY_ID_INVALID=0;
	public final static  int PLAY_ID_PEEK=-2;
	public final static  int PLAY_ID_TOP=-3;
	public final static int RESTORE_VOLUME=9;

	public static class PlayType
	{
		public static final int AUDIO_TRACK=10;
		public static final int PEEK_AUDIO=11;
		public static final int ALARM_TONE=20;
		public static final int PEEK_ALARM=21;
		public static final int PLAYLIST=30;
		public static final int ARTIST=35;
		public static final int PEEK_URI=40;
		public static final int EXTERNAL_APP=99; //requires use of URI

	}
	public static class PlayControls
	{
		public PlayControls(Context context) {
			init(context);
		}
		public PlayControls(Context context,String mediaUri)
		{
			init(context);
			type=PlayType.PEEK_URI;
			loop=false;
			uri=mediaUri;
		}
		/**
		 * The int overloads build alarm controls and the long overloads build audio controls, so
		 * the argument type picks the kind: passing 5 gives PEEK_ALARM, passing 5L gives
		 * PEEK_AUDIO.
		 */
		public PlayControls(Context context,int id)
		{
			init(context);
			type=PlayType.PEEK_ALARM;
			loop=true;
			soundId=id;

		}
		public PlayControls(Context context,long id)
		{
			init(context);
			type=PlayType.PEEK_AUDIO;
			loop=true;
			soundId=id;
		}

		/**
		 * Same int/long split as above: an int id gives ALARM_TONE, a long id gives AUDIO_TRACK.
		 */
		public PlayControls(Context context,int id, boolean loop)
		{
			init(context);
			type=PlayType.ALARM_TONE;
			this.loop=loop;
			soundId=id;

		}
		//constructor for tones when you want to set looping and durations
		//if fadeIn is true, set fadeIn duration, else set fadeout duration
		//give tottal playing time here and it will work for fadeIN and fadeOut
		public PlayControls(Context context,int id, boolean fade,long fadeDurationInMs,long totalPlayTimeInMs)
		{
			//defaults
			init(context);
			type=PlayType.ALARM_TONE;
			// Only one fade time is set; the other keeps -1 from init.
			if (fade)
				this.fadeInTimeInMs=fadeDurationInMs;
			else
				this.fadeOutTimeInMs=fadeDurationInMs;
			this.playDurationInMs=totalPlayTimeInMs;
			loop=true;
			soundId=id;

		}
		public PlayControls(Context context,long id, boolean loop)
		{
			init(context);
			type=PlayType.AUDIO_TRACK;
			this.loop=loop;
			soundId=id;
		}
		//constructor for audio when you want to set looping and durations
		//if fadeIn is true, set fadeIn duration, else set fadeout duration
		//give total playing time please here and it will work for fadeIN and fadeOut
		public PlayControls(Context context,long id, boolean fadeIn,long fadeDurationInMs,long totalPlayTimeInMs)
		{
			//defaults
			init(context);
			type=PlayType.AUDIO_TRACK;

			if (fadeIn)
				this.fadeInTimeInMs=fadeDurationInMs;
			else
				this.fadeOutTimeInMs=fadeDurationInMs;

			this.playDurationInMs=totalPlayTimeInMs;
			loop=true; // always loop this
			soundId=id;
		}


		//constructor  for playlist
		public PlayControls(Context context,long id, boolean randomize,boolean fadeIn,long fadeDurationInMs,long totalPlayTimeInMs)
		{
			//defaults
			init(context);
			type=PlayType.PLAYLIST;

			if (fadeIn)
				this.fadeInTimeInMs=fadeDurationInMs;
			else
				this.fadeOutTimeInMs=fadeDurationInMs;

			this.random=randomize;
			loop=true; // always loop this
			soundId=id;
			this.playDurationInMs=totalPlayTimeInMs;

		}


		//constructor  for external app
		public PlayControls(Context context,String uniquePackageName, boolean fadeIn,long fadeDurationInMs,int percentOfMaxVolume,long totalPlayTimeInMs)
		{
			//defaults
			init(context);
			// Unlike the other fade constructors, loop stays false from init here.
			type=PlayType.EXTERNAL_APP;

			if (fadeIn)
				this.fadeInTimeInMs=fadeDurationInMs;
			else
				this.fadeOutTimeInMs=fadeDurationInMs;

			uri=uniquePackageName;
			maxVolume=percentOfMaxVolume;
			this.playDurationInMs=totalPlayTimeInMs;

		}


		public int type;
		public long soundId;
		public String whoami;
		public String uri;

		public boolean random;
		public boolean loop;
		public boolean vibrate;
		public boolean forceSpeakerOn;
		public long fadeInTimeInMs;
		public long fadeOutTimeInMs;
		public long playDurationInMs;
		public int maxVolume;

		/**
		 * Every constructor calls this first so its own assignments win; -1 marks a field as unset
		 * and uri starts empty.
		 */
		private void init(Context context)
		{
			type=-1;
			// An unset soundId of -1 equals PLAY_ID_ALL.
			soundId=-1;
			random=false;
			loop=false;
			forceSpeakerOn=false;
			fadeInTimeInMs=-1;
			fadeOutTimeInMs=-1;
			playDurationInMs=-1;
			vibrate=false;
			maxVolume=-1;
			uri="";

			// The context must not be null, since its package name is read here.
			whoami=context.getPackageName();
		}
	}
	public static class MediaReponse
	{

		int rqst;
		Object retCode;
	}

	//requests
	public final static int PLAY=10;
	/**
	 * Request codes share values with PlayType constants (PLAY and AUDIO_TRACK are both 10, STOP
	 * and ALARM_TONE both 20), so the two sets cannot be told apart in one field.
	 */
	public final static int STOP=20;
	public final static int PAUSE=30;
	public final static int UNPAUSE=31;
	public final static int PLAYPAUSE=32;
	public final static int FAST_FORWARD=40;
	public final static int REWIND=50;
	public final static int NEXT_TRACK=60;
	public final static int PREV_TRACK=70;

	public final static int RESET_PLAYBACK=75;
	public final static int FLUSH_ALL=90;

	public final static int GET_TIME_LEFT_MS=85;

	//queries
	public final static int IS_PLAYING=100;
	public final static int IS_ACTIVE=101;
	public final static int IS_VALID=102;

	public final static int GET_DOCK_TYPE=197;

	public final static int IS_CONNECTED=199;
	public final static int IS_SERVICE_RUNNING=198;



}
