/*
 * Edits the nap timer's preferences in a full-screen dialog: fade-in interval, maximum volume,
 * dismiss time, vibration, and whether a built-in tone or a music track plays. loadValues
 * snapshots the stored values at creation. After that, most controls write to TimerPreferences as
 * soon as they change. OK therefore only dismisses, while Cancel first writes the snapshot back
 * through revertValues. Tone and track choice is handled differently: item clicks in the selection
 * dialog only preview and keep the pick in toneId or musicId, and singleSelectListener saves it or
 * rolls it back when that dialog closes.
 */
package com.brasaren.alarm.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brasaren.alarm.preferences.TimerPreferences;
import com.brasaren.alarmdock.R;
import com.brasaren.animation.SonrDropDownAnimation;
import com.brasaren.dock.SonrLog;
import com.brasaren.media.HdMedia;
import com.brasaren.media.IHdMedia;
import com.brasaren.utils.SonrAlarmTone;
import com.brasaren.utils.SonrMusicStore;
import com.brasaren.utils.SonrViewUtils;
import com.brasaren.widget.SonrSwitch;
import com.brasaren.widget.interfaces.ISonrDialog;
import com.brasaren.widget.selection.SingleSelectionDialog;

import java.util.BitSet;
import java.util.List;

public class NapTimerSettingsDialog extends Dialog implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener, DialogInterface.OnDismissListener {
	private Context context;

	private SeekBar mSeek;
	private CompoundButton mVibrateSwitch;
	private CompoundButton mMoreSettingsSwitch;
	private SonrSwitch mMusicTone;

	private TextView dismissTimeTV;
	private TextView fadeInText;
	private TextView melodyTV;

	private View minusFadeV;
	private View plusFadeV;

	private View moreSettingsView;
	private View toneMusicSwitch;
	private View melodyView;
	private View tapFadeInView;
	private View tapDismissView;
	private View tapMaxVolume;
	private View tapMinVolume;
	private View vibrateView;
	private View cancelView;
	private View okView;

	/**
	 * Snapshot taken by loadValues; revertValues writes these back when Cancel is pressed.
	 */
	private int prevFadeIn;
	private int prevVolume;
	private int prevDismissTime;
	
	/**
	 * Current mode, true for a music track and false for a built-in tone; starts from the stored
	 * value and flips with the tone/music switch.
	 */
	private boolean bUseMusic;
	private boolean prevVibrate;
	private boolean prevUseMusic;
	
	/**
	 * Working track and tone choices, changed by previews in the selection dialog and saved only
	 * when that dialog reports a selection.
	 */
	private long musicId;
	private long prevMusicId;
	
	private int toneId;
	private int prevToneId;
	
	/**
	 * Titles shown in melodyTV for the music and tone modes respectively.
	 */
	private String music = "";
	private String ringtone = "";
	
	private static final String TAG = NapTimerSettingsDialog.class.getSimpleName();
	private static final int REPEAT_TIME = 75;
	private static final int HOLD_TIME = 1000;

	/**
	 * Both are created on demand by toneMusic for the list being opened, so musicStore stays null
	 * until a music list has been shown.
	 */
	private SonrAlarmTone hdAlarmTone;
	private SonrMusicStore musicStore;


	public NapTimerSettingsDialog(Context context) {
		// Create custom dialog
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.context = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.nap_timer_settings_dialog);

		setOnDismissListener(this);
		
		// The snapshot must come first, because every initial control value below is read from the
		// prev* fields.
		loadValues();
		bUseMusic = prevUseMusic;
		
		View v = findViewById(R.id.root);

		fadeInText = (TextView) v.findViewById(R.id.fadeInteval);
		
		melodyTV = (TextView) v.findViewById(R.id.melody);
		melodyTV.setSelected(true);

		mVibrateSwitch = (CompoundButton) v.findViewById(R.id.vibrateSwitch);
		mMoreSettingsSwitch = (CompoundButton) v.findViewById(R.id.moreSettingsSwitch);
		
		
		mSeek = (SeekBar) v.findViewById(R.id.maxVolume);
		mSeek.setOnSeekBarChangeListener(seekListener);
		// The seek position is the volume minus one, so stored volumes span 1..max: with a stream
		// maximum of 15 the bar runs 0..14 and a stored volume of 7 sits at progress 6.
		// seekListener is already attached, so a stored value above the maximum is clamped by the
		// bar and saved as the maximum.
		int max = ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);		
		mSeek.setMax(max-1);
		mSeek.setProgress(prevVolume-1);

		mMusicTone = (SonrSwitch) v.findViewById(R.id.toneMusic);

		minusFadeV = v.findViewById(R.id.incFadeIn);
		minusFadeV.setOnTouchListener(onTouchLowerFadeIn);
		plusFadeV = v.findViewById(R.id.decFadeIn);
		plusFadeV.setOnTouchListener(onTouchRaiseFadeIn);

		moreSettingsView = v.findViewById(R.id.moreSettings);
		toneMusicSwitch = v.findViewById(R.id.toneMusicSwitch);
		toneMusicSwitch.setOnClickListener(this);
		
		melodyView = v.findViewById(R.id.melodyView);
		melodyView.setOnClickListener(this);
		
		tapFadeInView = v.findViewById(R.id.tapFadeIn);
		tapFadeInView.setOnClickListener(this);
		
		tapDismissView = v.findViewById(R.id.tapDismiss);
		tapDismissView.setOnClickListener(this);
		
		tapMaxVolume = v.findViewById(R.id.tapMaxVolume);
		tapMaxVolume.setOnClickListener(this);

		tapMinVolume = v.findViewById(R.id.tapMinVolume);
		tapMinVolume.setOnClickListener(this);
		
		dismissTimeTV = (TextView) v.findViewById(R.id.dismissTime);
		dismissTimeTV.setText(TimerSettings.getDismissTimeText(prevDismissTime));
		
		// Initial states are set before the change listeners are attached, so restoring them
		// neither writes preferences nor starts the drop-down animation.
		mVibrateSwitch.setChecked(prevVibrate);
		mVibrateSwitch.setOnCheckedChangeListener(this);
		
		mMoreSettingsSwitch.setChecked(AppPersistency.timerMoreSettingsExpanded);
		mMoreSettingsSwitch.setOnCheckedChangeListener(this);
		
		// Visibility is set directly here; the animated toggle in moreSettings is used only for
		// later changes.
		moreSettingsView.setVisibility(AppPersistency.timerMoreSettingsExpanded?View.VISIBLE:View.GONE);
				
		vibrateView = v.findViewById(R.id.vibrateView);
		vibrateView.setOnClickListener(this);
		
		fadeInText.setText(TimerSettings.getFadeInIntervalText(prevFadeIn));
		
		// Titles come from the snapshot ids; a track whose title lookup returns null shows the
		// please-select text instead.
		ringtone = new SonrAlarmTone(context).getName(prevToneId);
		music = SonrMusicStore.getTitleById(context, prevMusicId);
		if (music == null)
			music = context.getString(R.string.please_select_one);

		okView = v.findViewById(R.id.ok);
		okView.setOnClickListener(this);
		cancelView = v.findViewById(R.id.cancel);
		cancelView.setOnClickListener(this);

		updateToneMusicDisplay();
	}

	@Override
	public void onStop() {
		// Detaches each view listener registered in onCreate; the two repeat listeners are also
		// cleared from their fields, inside try blocks that ignore any exception.
		super.onStop();
		
		try {
			minusFadeV.setOnTouchListener(null);
			onTouchLowerFadeIn = null;
		} catch (Exception ex) {}
		try {
			plusFadeV.setOnTouchListener(null);
			onTouchRaiseFadeIn = null;
		} catch (Exception ex) {}
		
		mVibrateSwitch.setOnCheckedChangeListener(null);
		mMoreSettingsSwitch.setOnCheckedChangeListener(null);
		
		toneMusicSwitch.setOnClickListener(null);
		melodyView.setOnClickListener(null);
		tapFadeInView.setOnClickListener(null);
		tapDismissView.setOnClickListener(null);
		tapMaxVolume.setOnClickListener(null);
		tapMinVolume.setOnClickListener(null);
		vibrateView.setOnClickListener(null);
		
		mSeek.setOnSeekBarChangeListener(null);
		
		okView.setOnClickListener(null);
		cancelView.setOnClickListener(null);
	}
	
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs after OK and after Cancel's revert alike: music mode with no saved track (-1)
		// leaves nothing to play, so the stored mode falls back to tone.
		if (bUseMusic) {
			if (TimerPreferences.getMusic() == -1)
				TimerPreferences.setUseMusic(false);
		}

		setOnDismissListener(null);
	}

	/**
	 * Each tick reads the stored fade-in, adds one only while it is below MAX_FADEIN_INTERVAL, and
	 * saves it with the label, so this button never pushes the value past the maximum.
	 */
	SonrViewUtils.RepeatListener onTouchRaiseFadeIn = new SonrViewUtils.RepeatListener(HOLD_TIME, REPEAT_TIME, new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int fadeIn = TimerPreferences.getFadeIn();
			if (fadeIn < TimerSettings.MAX_FADEIN_INTERVAL) {
				fadeIn += 1;
				fadeInText.setText(TimerSettings.getFadeInIntervalText(fadeIn));
				TimerPreferences.setFadeIn(fadeIn);
			}
		}
	});

	/**
	 * Counterpart of the raise listener: decrements only while above zero, so the stored fade-in
	 * never goes negative from here.
	 */
	SonrViewUtils.RepeatListener onTouchLowerFadeIn = new SonrViewUtils.RepeatListener(HOLD_TIME, REPEAT_TIME, new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int fadeIn = TimerPreferences.getFadeIn();
			if (fadeIn > 0) {
				fadeIn -= 1;
				fadeInText.setText(TimerSettings.getFadeInIntervalText(fadeIn));
				TimerPreferences.setFadeIn(fadeIn);
			}
		}
	});

	
	/**
	 * Tap cycle: steps by one up to 5, then jumps to 10, then to the next multiple of ten, and
	 * wraps from MAX_FADEIN_INTERVAL to 0. For example 3 becomes 4, 7 becomes 10, and 23 becomes
	 * (33/10)*10 = 30 if that does not exceed the maximum.
	 */
	private void tapFadeIn(View v) {
		int fadeIn = TimerPreferences.getFadeIn();
		if (fadeIn < 5) {
			fadeIn += 1;
		} else if (fadeIn >= 5 && fadeIn < 10) {
			fadeIn = 10;
		} else if (fadeIn < TimerSettings.MAX_FADEIN_INTERVAL) {
			fadeIn = ((fadeIn+10)/10)*10;
		} else if (fadeIn == TimerSettings.MAX_FADEIN_INTERVAL) {
			fadeIn = 0;
		}
		
		// Caps a rounded-up value; a stored value already above the maximum matches no branch
		// above and is saved as the maximum here.
		if (fadeIn > TimerSettings.MAX_FADEIN_INTERVAL) fadeIn = TimerSettings.MAX_FADEIN_INTERVAL;
		
		fadeInText.setText(TimerSettings.getFadeInIntervalText(fadeIn));
		TimerPreferences.setFadeIn(fadeIn);
	}
	
	SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) {}
		
		public void onStartTrackingTouch(SeekBar seekBar){}
		
		// Fires for user drags and for the setProgress calls in onCreate, maxVolume and minVolume,
		// storing progress plus one.
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			TimerPreferences.setMaxVolume(progress + 1);
		}
	};

	/**
	 * Stores the top volume directly and moves the bar to its end; any resulting progress callback
	 * stores the same value again.
	 */
	private void maxVolume(View v) {
		TimerPreferences.setMaxVolume(mSeek.getMax() + 1);
		mSeek.setProgress(mSeek.getMax());
	}

	private void minVolume(View v) {
		TimerPreferences.setMaxVolume(1);
		mSeek.setProgress(0);
	}

	/**
	 * Called for taps in the selection list. When lastSelected is false the peek preview is
	 * stopped; otherwise the tapped row is previewed and kept as the working choice, but nothing
	 * is saved.
	 */
	private ISonrDialog.OnItemClickListener singleSelectItemListener = new ISonrDialog.OnItemClickListener() {
		@Override
		public void onClick(Context context, int dialogId, int which, boolean lastSelected) {
			if (lastSelected == false) {
				HdMedia.stop(HdMedia.PLAY_ID_PEEK);
			} else {
				try {
					if (bUseMusic) {
						// In music mode which is a row index into the store's cursor, so the store
						// is moved there to read the track id; in tone mode which is used as the
						// tone id itself.
						musicStore.moveTo(which);
						musicId = musicStore.getAudioId();
						music = SonrMusicStore.getTitleById(context, musicId);
						HdMedia.play(new IHdMedia.PlayControls(context, musicId));
					} else {
						toneId = which;
						ringtone = hdAlarmTone.getName(which);
						HdMedia.play(new IHdMedia.PlayControls(context, which));
					}
				} catch (Exception e) { 
					SonrLog.e(TAG, "unable to play track: " + music + " error: " + e.getMessage());
				}
			}
		}
	};
	
	/**
	 * Runs when the selection dialog closes. The first list element is expected to be a BitSet of
	 * chosen rows; an empty list, an empty set or an element that is not a BitSet all count as no
	 * selection.
	 */
	private ISonrDialog.OnClickListener singleSelectListener = new ISonrDialog.OnClickListener() {
		@Override
		public void onClick(Context context, int id, int messageType, List<?> message) {
			BitSet selection = null;
			if (!message.isEmpty()) {
				try {
					selection = (BitSet) message.get(0);
					if (selection.cardinality() == 0)
						selection = null;
				} catch (Exception e) {
					SonrLog.e(TAG, "unexpected error: " + e.getMessage());
				}
			}
			
			HdMedia.stop(HdMedia.PLAY_ID_PEEK);
			
			// With no selection, the working id and title go back to the snapshot, undoing preview
			// picks; otherwise the working id from the last item click is saved.
			if (selection == null) {
				if (bUseMusic) {
					musicId = prevMusicId;
					music = SonrMusicStore.getTitleById(context, musicId);
					if (music == null)
						music = context.getString(R.string.please_select_one);
				} else {
					toneId = prevToneId;
					ringtone = hdAlarmTone.getName(toneId);
				}
			} else {
				if (bUseMusic) {
					TimerPreferences.setMusic(musicId);
				} else {
					TimerPreferences.setMelody(toneId);
				}
			}

			updateToneMusicDisplay();
			
			if (musicStore != null)
				musicStore.flush();
		}
	};

	/**
	 * Builds the selection dialog for the current mode. ids is a positional table of layout, view
	 * and string ids; index 11 holds the title string and is swapped to select_music in music
	 * mode. Music mode passes a cursor, its title and duration column indexes and the current
	 * track's row index; tone mode passes the tone list and toneId, leaving columns as zeros. Any
	 * exception is logged and no dialog is shown.
	 */
	private void toneMusic(View v) {
		SingleSelectionDialog dlg = null;
		
		try {
			int []ids = {
					R.layout.single_selection_dialog,
					R.layout.single_selection_item,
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
					R.id.customDivider,
			};
	
			int []columns = new int[2];
			
			if (bUseMusic) {				
				musicStore = new SonrMusicStore(context);
	
				Cursor musicCursor = musicStore.openCursor();
				
				columns[0] = musicCursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
				columns[1] = musicCursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION);
				
				ids[11] = R.string.select_music;
				
				dlg = new SingleSelectionDialog(context, 0, musicCursor, singleSelectListener, singleSelectItemListener, ids, columns, musicStore.getIndexById(musicId));

			} else {
				hdAlarmTone = new SonrAlarmTone(context);
				
				dlg = new SingleSelectionDialog(context, 0, hdAlarmTone.getAllAlarmTones(), hdAlarmTone.getHaleToneIndex(), singleSelectListener, singleSelectItemListener, ids, columns, toneId);
			}
			
			dlg.show();
		} catch (Exception e) {
			SonrLog.e(TAG, "unexpected error: " + e.getMessage());
		}
	}

	/**
	 * The switch reads on for tone and off for music, so the new mode is the inverse of its state
	 * after toggling; it is saved at once and reverted by Cancel.
	 */
	private void onToneMusicClick(View v) {
		SonrSwitch ss = (SonrSwitch) v.findViewById(R.id.toneMusic);
		ss.onClick();
		bUseMusic = !ss.isOn();
		TimerPreferences.setUseMusic(bUseMusic);
		updateToneMusicDisplay();
	}
	
	/**
	 * Only the switch and label change here; music and ringtone must already hold the titles for
	 * the working ids.
	 */
	private void updateToneMusicDisplay() {
		if (bUseMusic) {
			mMusicTone.setState(false);
			melodyTV.setText(music);
		} else {
			mMusicTone.setState(true);
			melodyTV.setText(ringtone);
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			case R.id.vibrateSwitch:
				TimerPreferences.setVibrate(isChecked);
				break;
			case R.id.moreSettingsSwitch:
				AppPersistency.timerMoreSettingsExpanded = isChecked;
				moreSettings();
				break;
		}
	}
	
	/**
	 * Cycles 0, 1, 2, 3, 5, 10 and back to 0; any other stored value, such as 4 or 7, also resets
	 * to 0.
	 */
	private void tapDismiss(View v) {
		int dt = TimerPreferences.getDismissTime();
		if (dt < 3) {
			dt += 1;
		} else if (dt == 3) {
			dt = 5;
		} else if (dt == 5) {
			dt = 10;
		} else {
			dt = 0;
		}
		
		dismissTimeTV.setText(TimerSettings.getDismissTimeText(dt));
		TimerPreferences.setDismissTime(dt);
	}
	
	/**
	 * Animates toward the state held in AppPersistency, so that flag must be updated before this
	 * is called.
	 */
	private void moreSettings() {
		moreSettingsView.startAnimation(new SonrDropDownAnimation(moreSettingsView, context.getResources().getInteger(R.integer.anim_dropdown_time), AppPersistency.timerMoreSettingsExpanded));
	}
	
	private void loadValues() {
		prevUseMusic = TimerPreferences.getUseMusic();
		prevToneId = TimerPreferences.getMelody();
		toneId = prevToneId;
		prevMusicId = TimerPreferences.getMusic();
		musicId = prevMusicId;
		prevDismissTime = TimerPreferences.getDismissTime();
		prevVibrate = TimerPreferences.getVibrate();
		prevFadeIn = TimerPreferences.getFadeIn();
		prevVolume = TimerPreferences.getMaxVolume();
	}
	
	/**
	 * Restores every value loadValues read, including the mode and the tone and track ids saved by
	 * the selection dialog.
	 */
	private void revertValues() {
		TimerPreferences.setUseMusic(prevUseMusic);
		TimerPreferences.setMelody(prevToneId);
		TimerPreferences.setMusic(prevMusicId);
		TimerPreferences.setDismissTime(prevDismissTime);
		TimerPreferences.setVibrate(prevVibrate);
		TimerPreferences.setFadeIn(prevFadeIn);
		TimerPreferences.setMaxVolume(prevVolume);
	}
	
	/**
	 * Toggling the switch fires onCheckedChanged, which saves the vibrate setting.
	 */
	private void onClickVibrate(View v) {
		mVibrateSwitch.setChecked(!mVibrateSwitch.isChecked());
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.cancel:
				// Revert values, then fall through to dismiss
				revertValues();
			// OK writes nothing itself, because each control has already saved its value.
			case R.id.ok:
				dismiss();
				break;
			case R.id.vibrateView:
				onClickVibrate(v);
				break;
			case R.id.tapFadeIn:
				tapFadeIn(v);
				break;
			case R.id.toneMusicSwitch:
				onToneMusicClick(v);
				break;
			case R.id.melodyView:
				toneMusic(v);
				break;
			case R.id.tapMinVolume:
				minVolume(v);
				break;
			case R.id.tapMaxVolume:
				maxVolume(v);
				break;
			case R.id.tapDismiss:
				tapDismiss(v);
				break;
		}
	}
}
