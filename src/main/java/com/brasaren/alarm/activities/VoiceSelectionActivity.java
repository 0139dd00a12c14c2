/*
 * Lets the user pick a recorded voice clip from a list, record a new clip of up to five minutes,
 * and rename or delete clips with an undo bar, then returns the chosen clip's file name to the
 * caller as the activity result. One integer, recordingState, drives the screen: 0 shows the list,
 * 1 shows the record panel and 2 means a recording is running, and setRecordingDisplay must run
 * after each change to it. startPosition is the highlighted list index, where -1 means no clip is
 * highlighted; the adapter, the click handlers and the result builder all read it. The voices list
 * backs the adapter, so it is changed in place and then followed by notifyDataSetChanged. Mode,
 * selection and recording start time are kept in the saved-instance bundle, and onResume rebuilds
 * the countdown from the saved start time.
 */
package com.brasaren.alarm.activities;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brasaren.alarm.HdFragmentActivity;
import com.brasaren.alarm.utils.HdUndoBar;
import com.brasaren.alarm.utils.HdUndoBar.UndoListener;
import com.brasaren.alarm.utils.RenameDialog;
import com.brasaren.alarmdock.R;
import com.brasaren.dock.SonrDock;
import com.brasaren.dock.SonrLog;
import com.brasaren.media.HdMedia;
import com.brasaren.media.HdRecorder;
import com.brasaren.media.IHdMedia;
import com.brasaren.utils.CountDownTimer;
import com.brasaren.widget.interfaces.ISonrDialog;

import java.io.File;
import java.util.List;

public class VoiceSelectionActivity extends HdFragmentActivity implements 
OnItemClickListener, OnClickListener, UndoListener
{
			
	private static final String TAG = VoiceSelectionActivity.class.getSimpleName();
	
	/**
	 * Bundle keys for state that must survive recreation of the activity.
	 */
	private static final String KEY_startPosition="startPosition";
	private static final String KEY_recordingState="recordingState";
	private static final String KEY_mForceSetVoice="mForceSetVoice";
	private static final String KEY_recordTime="recordTime";
	private static final String KEY_currentVoice="currentVoice";
			
	/**
	 * Keys of the undo token bundle; KEY_voice is also the intent extra read at launch and the
	 * extra written into the result.
	 */
	private static final String KEY_pos="position";
	private static final String KEY_lastPos = "lastPosition";
	private static final String KEY_voice = "voice";
	
	/**
	 * Voice file names, with their extensions, taken from HdRecorder; this same instance backs
	 * mAdapter, so it is mutated in place and never reassigned.
	 */
	private List<String> voices;
	
	/**
	 * Index in voices of the highlighted clip, or -1 for none; getView checks the radio button
	 * only on this row.
	 */
	private int startPosition;
	
	/**
	 * 0 = list mode, 1 = record panel, 2 = recording in progress.
	 */
	private int recordingState;
	
	private View recordIcon;
	private View listIcon;
	private View recordingV;
	private Button btnOk;
	private TextView tickTV;
		
	private MyArrayAdapter mAdapter;
	
	/**
	 * True when currentVoice was not found in voices; cancel then still sets a result, so the
	 * caller gets a clip that exists.
	 */
	private boolean mForceSetVoice;
	
    private ListView mList;
    
    private CountDownTimer timer;
    /**
     * Wall-clock start of the current recording in milliseconds; elapsed time is computed from it
     * rather than counted from ticks, so it stays right after a pause.
     */
    private long recordTime;
    
    /**
     * Voice name passed in by the launching intent, or restored from saved state.
     */
    private String currentVoice;
    
    private HdUndoBar undoBar;
    
	/**
	 * The timer itself is not saved; onResume recreates it from recordTime whenever recordingState
	 * is 2.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		
		outState.putInt(KEY_startPosition, startPosition);
		outState.putInt(KEY_recordingState, recordingState);
		outState.putBoolean(KEY_mForceSetVoice, mForceSetVoice);
		outState.putLong(KEY_recordTime, recordTime);
		outState.putString(KEY_currentVoice, currentVoice);
        
		if (undoBar != null)
		{
        	undoBar.onSaveInstanceState(outState);
		}
		SonrLog.d(TAG, "saved position: " + startPosition);
	}
	
	/**
	 * Shows either the list or the recording panel and labels the OK button for the mode: ok,
	 * start or stop. The record icon is hidden in list mode while a dock is connected, and the
	 * list icon appears on the record panel only when there are clips to go back to. tickTV's
	 * selected state marks an active recording; states other than 0 to 2 change nothing.
	 */
	private void setRecordingDisplay()
	{
		switch (recordingState)
		{
		case 0:	//list
			if (SonrDock.isConnected())
			{
				recordIcon.setVisibility(View.GONE);
			}
			else
			{
				recordIcon.setVisibility(View.VISIBLE);
			}
			listIcon.setVisibility(View.GONE);
			recordingV.setVisibility(View.GONE);
			btnOk.setText(getString(R.string.ok));
			mList.setVisibility(View.VISIBLE);
			
			tickTV.setSelected(false);
			break;
		case 1: //record
			recordIcon.setVisibility(View.GONE);
			if (voices.size() > 0)
			{
				listIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				listIcon.setVisibility(View.GONE);
			}
			recordingV.setVisibility(View.VISIBLE);
			btnOk.setText(getString(R.string.start));
			mList.setVisibility(View.GONE);
			
			tickTV.setSelected(false);
			break;
		case 2:	//recording
			recordIcon.setVisibility(View.GONE);
			listIcon.setVisibility(View.GONE);
			recordingV.setVisibility(View.VISIBLE);
			btnOk.setText(getString(R.string.stop));
			mList.setVisibility(View.GONE);
			
			tickTV.setSelected(true);
			break;
		}
	}
	
	
	/**
	 * Scans voices for an exact match of currentVoice. For example, currentVoice "b" with voices
	 * [a, b] gives startPosition 1 and mForceSetVoice false; a null or missing name gives
	 * startPosition 0 and mForceSetVoice true. With no clips the result is 0, which setResultOk
	 * bounds-checks.
	 */
	private void resetStartPosition()
	{
		// check which track needs to be highlighted
		mForceSetVoice = true;
		startPosition = -1;
		if (currentVoice != null)
		{
			int i=0;
			for (String v : voices)
			{
				if (v.contentEquals(currentVoice))
				{
					startPosition = i;
					mForceSetVoice = false;
					break;
				}
				i++;
			}
		}
		
		// default to the very first item when the current voice is not in the list
		if (startPosition == -1)
		{
			startPosition = 0;
		}
	}

    /**
     * Views are bound and voices loaded before the saved-state branch, because resetStartPosition
     * scans voices. On recreation the selection comes from the bundle and is not recomputed from
     * the intent.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.voice_selection_dialog);
		
		undoBar = new HdUndoBar(findViewById(R.id.undoView), this);
		
		recordIcon = findViewById(R.id.recordIcon);
		listIcon = findViewById(R.id.listIcon);
		recordingV = findViewById(R.id.recording);
		btnOk = (Button)findViewById(R.id.save);
		tickTV = (TextView)findViewById(R.id.tick);
		tickTV.setText("0:00");
		findViewById(R.id.cancel).setOnClickListener(this);
		recordingV.setOnClickListener(this);
		recordIcon.setOnClickListener(this);
		listIcon.setOnClickListener(this);
		btnOk.setOnClickListener(this);
		
		recordingState = 0;
		
		voices = HdRecorder.getAllVoices();
		
		startPosition = -1;
		
		if (savedInstanceState != null)
		{
			startPosition = savedInstanceState.getInt(KEY_startPosition);
			recordingState = savedInstanceState.getInt(KEY_recordingState);
			mForceSetVoice = savedInstanceState.getBoolean(KEY_mForceSetVoice);
			recordTime = savedInstanceState.getLong(KEY_recordTime);
			currentVoice = savedInstanceState.getString(KEY_currentVoice);
			
	        undoBar.onRestoreInstanceState(savedInstanceState);
			SonrLog.d(TAG, "restored position: " + startPosition);
		}
		else
		{
			// check if an intent has been passed during the activity launch, in which case,
			// get the current voice.
			Intent intent = getIntent();
			if (intent != null)
			{
				currentVoice = intent.getStringExtra(KEY_voice);
				SonrLog.d(TAG, "intent found: " + currentVoice);
				resetStartPosition();
			}
		}
		
		try
		{
			mList = (ListView)findViewById(R.id.list);
			mList.setOnItemClickListener(this);
			
			mAdapter = new MyArrayAdapter(getApplicationContext(), voices);
            mList.setAdapter(mAdapter);
            // Scrolls the list so the highlighted clip is visible.
            if (startPosition != -1)
            {
            	mList.setSelection(startPosition);
            }
            
            // Row animations are enabled one second after creation, and only on API 11 and later
            // where LayoutTransition exists.
            mList.postDelayed(new Runnable()
            {
            	@SuppressLint("NewApi")
				@Override
				public void run()
            	{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					{
						mList.setLayoutTransition(new LayoutTransition());
					}
            	}
            }, 1000);
		}
		catch(Exception e)
		{
			SonrLog.e(TAG, "unexpected error: " + e.getMessage());
		}
		
		// With no clips there is nothing to choose, so the screen opens directly on the record
		// panel.
		if (recordingState == 0 && voices.isEmpty())
		{
			recordingState = 1;
		}
		
        setRecordingDisplay();
        
		if (!undoBar.isVisible())
		{
	        //clean up previous recording
	        HdRecorder.cleanUp();		
		}
	}
	
	/**
	 * Stops the tick timer so no callbacks touch views while paused; the recorder is not stopped
	 * here and the timer is rebuilt in onResume.
	 */
	@Override
	protected void onPause() 
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
		
		super.onPause();
	}
	
	 @SuppressLint("NewApi")
	@Override
	protected void onResume() 
	{
		// Rebuilds the countdown from the real elapsed time. For example, resuming 90 seconds
		// after recording began gives lTime 90, shows "1:30", and counts down the remaining 300000
		// - 90000 = 210000 ms before endRecording runs.
		if (recordingState == 2)
		{
			if (timer != null)
			{
				timer.cancel();
				timer = null;
			}
			
			// show the time elapsed
			long lTime = (System.currentTimeMillis() - recordTime) /1000;
			
			// Minutes and zero-padded seconds: 75 seconds shows as "1:15".
			tickTV.setText(String.format("%d:%02d", lTime/60, lTime%60));

			// count down what is left of the 5 minutes
			timer = new CountDownTimer(5*60*1000 - lTime*1000, 500)
			{
				@Override
				public void onTick(long millisUntilFinished) 
				{
					long lTime = (System.currentTimeMillis() - recordTime) /1000;
					
					tickTV.setText(String.format("%d:%02d", lTime/60, lTime%60));
				}
				
				@Override
				public void onFinish() 
				{
					endRecording();
				}
			}.start();	
		}
		 
		
		super.onResume();
	}
	  
	  
	/**
	 * While recording, this only discards the recording and stays on the screen. Otherwise
	 * startPosition is recomputed from currentVoice, which drops any row the user tapped, and a
	 * result is set only when there are no clips or currentVoice was missing, before the screen
	 * closes.
	 */
	private void cancel()
	{
		if (recordingState == 2)	//recording
		{
			cancelRecording();
		}
		else
		{			
			resetStartPosition();
	        if (voices.size() < 1 || mForceSetVoice)
	        {
	        	setResultOk();
	        }
	        
			leave();
		}		
	}
   	   	  
   	/**
	 * Hardware key press
	 */
	  @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	  {
		  // Back runs cancel first; the key event is still passed on to the superclass afterwards.
		  switch(keyCode)
		  {
		  case KeyEvent.KEYCODE_BACK:
			  cancel();
			  break;
		  }
		  
		  return super.onKeyDown(keyCode, event);
	  }
	 
	  /**
	   * Returns the highlighted clip if startPosition is in range, otherwise the first clip,
	   * otherwise an empty name. For example, startPosition -1 after the user unchecks a row, with
	   * voices [a, b], returns "a".
	   */
	  private void setResultOk()
	  {
		  Intent intent = new Intent();

		  if (startPosition >= 0 && startPosition < voices.size())
		  {
			  intent.putExtra(KEY_voice, voices.get(startPosition));
		  }
		  else if (voices.size() > 0)
		  {
			  intent.putExtra(KEY_voice, voices.get(0));
		  }
		  else
		  {
			  intent.putExtra(KEY_voice, "");
		  }
		  
		  setResult(RESULT_OK, intent);  
	  }
	  
	  /**
	   * The save button has several roles: in list mode it returns the selection and closes; in
	   * modes 1 and 2 it starts or stops recording.
	   */
	  @Override
	public void onClick(View v) 
	  {
		  switch(v.getId())
		  {
			  case R.id.save:		    //save, ok, start or stop (depending on mode)
				  if (recordingState == 0)
				  {
					  setResultOk();
					  leave();
					  break;
				  }

				  startStopRecording();
				  break;
				  
			  case R.id.cancel:		// cancel dialog
				  cancel();
		  		  break;
				  
			  // Any showing undo bar is dismissed before switching to the record panel.
			  case R.id.recordIcon:		// switch to recording mode
		    		if (undoBar != null && undoBar.isVisible())
		    		{
		    			undoBar.hideUndoBar(true);
		    		}
		    		
					if (recordingState == 0)
					{
						recordingState = 1;
						setRecordingDisplay();
					}
				    break;
				    
			  case R.id.listIcon:	// switch to list mode
					if (recordingState == 1)
					{
						recordingState = 0;
						setRecordingDisplay();
					}
				    break;
				    
			  case R.id.recording:    // start or stop recording
				  startStopRecording();	
				  break;
	
		  }
		
	  }
	    
	  /**
	   * Toggles the tapped row's radio button. A checked row becomes the selection and plays a
	   * preview of the file from the voice storage directory; an unchecked row clears the
	   * selection. Any earlier preview is stopped first so only one plays, and invalidateViews
	   * schedules every row to redraw from startPosition, unchecking the previous row.
	   */
	  @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	  {
		    if (undoBar != null && undoBar.isVisible()) 
		    {
		        undoBar.hideUndoBar(true);
		    }
		    
		    HdMedia.stop(HdMedia.PLAY_ID_PEEK);
			RadioButton rb = (RadioButton)view.findViewById(R.id.radioButton1);
			
			rb.setChecked(!rb.isChecked());
			mList.invalidateViews();
			
			if (rb.isChecked())
			{
				startPosition = position;
				
				{
					IHdMedia.PlayControls controls = new IHdMedia.PlayControls(this, HdRecorder.getVoiceStorageDir() + File.separator + voices.get(position));
					SonrLog.d(TAG, "playing: " + controls.uri);
					HdMedia.play(controls);	
				}
			}
			else
			{
				startPosition = -1;
			}
	  }
	  
	  /**
	   * Stops preview playback before finishing so it does not continue after the screen closes.
	   */
	  private void leave()
	  {
		  HdMedia.stop(HdMedia.PLAY_ID_PEEK);
		  finish();
	  }
	  
		
	  /**
	   * Cancel recording
	   */
	  private void cancelRecording()
	  {
		  HdRecorder.cancelRecord();
		  
		  if (timer != null)
		  {
			  timer.cancel();
			  timer = null;
		  }
		  
		  recordingState = voices.size() > 0 ? 0 : 1;
		  setRecordingDisplay();
		  tickTV.setText("0:00");
	  }
	  
	  /**
	   * Reached from the stop button or when the five-minute timer finishes. voices is reloaded in
	   * place so the adapter shows the new clip, and resetStartPosition highlights currentVoice
	   * again, not the new recording.
	   */
	  private void endRecording()
	  {
		  HdRecorder.stopRecord();
		  if (timer != null)
		  {
			  timer.cancel();
			  timer = null;
		  }
		  
	      voices.clear();
	      voices.addAll(HdRecorder.getAllVoices());
	      resetStartPosition();
	      mAdapter.reset();
	      
		  recordingState = 0;
		  setRecordingDisplay();
		  tickTV.setText("0:00");
	  }
	  
	  /**
	   * From the record panel, recording begins only if HdRecorder.startRecord returns true;
	   * otherwise the state stays 1. The cap is 5*60*1000 = 300000 ms, with the display refreshed
	   * every 500 ms.
	   */
	  private void startStopRecording()
	  {
		  if (recordingState == 1)
		  {
			  // stop any playback
			  HdMedia.stop(HdMedia.PLAY_ID_PEEK);
			  
			  if (HdRecorder.startRecord())
			  {
				  tickTV.setText("0:00");
				  recordTime = System.currentTimeMillis();
				  
				  recordingState = 2;
				  setRecordingDisplay();
				  
				  // start a timer with max recording length
				  timer = new CountDownTimer(5*60*1000, 500)
				  {
					@Override
					public void onTick(long millisUntilFinished) 
					{
						long lTime = (System.currentTimeMillis() - recordTime) /1000;
						
						tickTV.setText(String.format("%d:%02d", lTime/60, lTime%60));
					}
					
					@Override
					public void onFinish() 
					{
						endRecording();
					}
				}.start();
			  }
		  }
		  else if (recordingState == 2)	//recording
		  {
			  endRecording();
		  }
	  }
	  
		/**
		 * The token is the bundle built by the delete handler. This restores the file, reinserts
		 * the name at its old index and restores the old selection. For example, deleting row 1
		 * while row 3 is selected moves the selection to 2, and undo sets it back to 3. Failures,
		 * such as an index out of range, are only logged.
		 */
		@Override
		public void onUndo(Parcelable token) 
		{
			try
			{
				Bundle bundle = (Bundle) token;
				String name = bundle.getString(KEY_voice);
				int pos = bundle.getInt(KEY_pos);
				
				startPosition = bundle.getInt(KEY_lastPos);
								
				HdRecorder.undeleteVoice(name);
				voices.add(pos, name);
				mAdapter.reset();
				setRecordingDisplay();

			}
			catch (Exception e)
			{
				SonrLog.w(TAG, "unable to undo: " + e.getMessage());
			}
		}

		/**
		 * Once a deletion is final and no clips remain, the screen switches to the record panel.
		 */
		@Override
		public void onConfirm(Parcelable token) 
		{
			if (voices.size() < 1)
			{
				recordingState = 1;
				setRecordingDisplay();
			}
		}
	    
	 	
	 	/**
	     * Adapter to display the track list.
	     */
	    private class MyArrayAdapter extends ArrayAdapter 
	    {
	        private LayoutInflater inflater;

	        public MyArrayAdapter(Context context, List<String> objects) 
	        {
	            super(context, R.layout.voice_item, R.id.trackTitle, objects);
	            inflater = LayoutInflater.from(context);
	        }
	        
	        public void reset()
	        {
	        	notifyDataSetChanged();
	        }

			/**
			 * Recycled rows are reused, but each bind attaches a new listener with the current
			 * position, so a recycled row never acts on its old index. The shown name drops the
			 * extension: "morning.m4a" shows as "morning", and a name with no dot is shown whole.
			 */
			@Override
	        public View getView(int position, View convertView, ViewGroup parent) 
	        {
	            if (convertView == null) 
	            {
	                convertView = inflater.inflate(R.layout.voice_item, null);
	            }
	            
	            TextView txtView = (TextView)convertView.findViewById(R.id.trackTitle);    
	            
	            View deleteV = convertView.findViewById(R.id.iconDelete);
	            deleteV.setVisibility(View.VISIBLE);
	            
	            MyClickListener mcl = new MyClickListener(position);
	            deleteV.setOnClickListener(mcl);
	            
	            View optionV = convertView.findViewById(R.id.options);
	            optionV.setOnClickListener(mcl);
	            
	            String fname = voices.get(position);
				int lastPeriodPos = fname.lastIndexOf('.');
				if (lastPeriodPos != -1)
				{
					fname = fname.substring(0, lastPeriodPos);
				}
				
	            txtView.setText(fname);     
	            
	            txtView.setSelected(startPosition == position);
	            
				RadioButton rb = (RadioButton)convertView.findViewById(R.id.radioButton1);
				rb.setChecked(startPosition == position);
	    
	            return convertView;
	        }
	        
	        /**
	         * Handles both the rename and the delete icon of one row; pos is the row index
	         * captured when the row was bound.
	         */
	        private class MyClickListener implements OnClickListener
	        {
	        	private int pos;
	        	
	        	public MyClickListener(int pos)
	        	{
	        		this.pos = pos;
	        	}
	        	
				@Override
				public void onClick(View v) 
				{
					switch (v.getId())
					{
					case R.id.options:
					{
					    HdMedia.stop(HdMedia.PLAY_ID_PEEK);                        
					    
					    if (undoBar != null && undoBar.isVisible())
					    {
					    	undoBar.hideUndoBar(true);
					    }
					                        
						String fname = voices.get(pos);
						
						int lastPeriodPos = fname.lastIndexOf('.');
						
	                    RenameDialog dialog = new RenameDialog(VoiceSelectionActivity.this, pos, renameDlgListener, 
	                            							   getString(R.string.voice_rename), lastPeriodPos == -1 ? fname : fname.substring(0, lastPeriodPos), null);
	                                            
	                    dialog.show(); 
						break;
					}
					
					// Shifts the selection so it still points at the same clip: deleting the
					// selected row clears it, and deleting a row above it moves it down by one.
					// The token, holding the old index, the old selection and the name, is built
					// before the entry is removed, because it reads voices.get(pos).
					case R.id.iconDelete:
						int lastPos = startPosition;
		        		if (startPosition == pos)
		        		{
		        			startPosition = -1;
		        		}
		        		else if (startPosition > pos)
		        		{
		        			startPosition--;
		        		}
		        		
	                    HdMedia.stop(HdMedia.PLAY_ID_PEEK);                        
	                    
		        		Bundle token = new Bundle();
		        		token.putInt(KEY_pos, pos);
		        		token.putInt(KEY_lastPos, lastPos);
		        		
		        		token.putString(KEY_voice, voices.get(pos));
		        		if (undoBar != null)
		        		{
		        			undoBar.showUndoBar(false, getString(R.string.voice_deleted), token, 0);
		        		}
		        		
			            HdRecorder.deleteVoice(voices.get(pos));
			            voices.remove(pos);
			            notifyDataSetChanged();
			            
			            break;
			            
					default:
						break;
					}
				}
	        	
				//
				// rename
				//
				
				private ISonrDialog.OnClickListener renameDlgListener = new ISonrDialog.OnClickListener() 
				{	
					@Override
					public void onClick(Context context, int id, int which, List<?> message) 
					{
						try
						{
							if (which == ISonrDialog.BUTTON_POSITIVE && !message.isEmpty())
							{
								String from = voices.get(id);
								int lastPeriodPos = from.lastIndexOf('.');
								String s;
								if (lastPeriodPos == -1)
								{
									s = "";
								}
								else
								{
									s = from.substring(lastPeriodPos);
								}
								
								String to = (String)message.get(0);
								HdRecorder.renameVoice(voices.get(id), to + s);
								
								voices.remove(id);
								voices.add(id, to + s);	
								notifyDataSetChanged();
							}
						}
						catch (Exception e)
						{
							SonrLog.e(TAG, "unexpected error: " + e.getMessage());
						}
					}
				};
	    	      
	        }
	    }
	   
 }
