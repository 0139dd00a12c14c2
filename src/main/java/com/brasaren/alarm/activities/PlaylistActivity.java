/*
 * Lists the device's MediaStore audio playlists as rows and lets the user create, rename, open and
 * delete them. populateTable queries the playlists sorted case-insensitively, fills one inflated
 * row per playlist with its track count and total duration, and appends a dummy item. The static
 * bListRefresh flag gates every rebuild, so callers set it before calling. Deletion is deferred:
 * onDelete removes the row and remembers its id, commitDelete later deletes it from the store, and
 * onUndo re-inserts only that row.
 */
package com.brasaren.alarm.activities;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasaren.alarm.HdFragmentActivity;
import com.brasaren.alarm.utils.HdUndoBar;
import com.brasaren.alarm.utils.NewNameDialog;
import com.brasaren.alarm.utils.RenameDialog;
import com.brasaren.alarmdock.R;
import com.brasaren.dock.SonrLog;
import com.brasaren.utils.SonrHelpers;
import com.brasaren.utils.SonrViewUtils;
import com.brasaren.widget.interfaces.ISonrDialog;

import java.util.List;

public class PlaylistActivity extends HdFragmentActivity implements HdUndoBar.UndoListener {
    private static final String TAG = PlaylistActivity.class.getSimpleName();
	/**
	 * Suffix at which newPlaylistName starts its search; the create listener resets it to 1 and
	 * newPlaylistName moves it to the suffix it returns.
	 */
	private int newNameSeed;
	/**
	 * Upper bound on generated name suffixes, which also caps the insert retries.
	 */
	private static final int MAX_PLAYLIST_NUM = 1000;
	
	private HdUndoBar undoBar;
	private View bottomBarView;
	
	/**
	 * Playlist id waiting to be deleted, or -1 when none is pending; only one can be pending at a
	 * time.
	 */
	private int idToDelete;
	
	private View addNewBtn;
	private View addFirstV;
	
	/**
	 * Static, so it is shared by all instances and can be set through refreshPlaylist;
	 * populateTable does nothing unless it is true, then clears it.
	 */
	private static boolean bListRefresh;
    
	private LinearLayout playlistTable;

	private Handler mHandler;
	/**
	 * Removes the layout transition one second after an animated add or remove.
	 */
	private Runnable disableAnimationRunnable;

	/**
	 * Creates a playlist from the name typed in the dialog, then opens it in
	 * PlaylistDetailsActivity.
	 */
	private ISonrDialog.OnClickListener newPlaylistDlgListener = new ISonrDialog.OnClickListener() {
		@Override
		public void onClick(Context context, int id, int which, List<?> message) {
			// Only BUTTON_POSITIVE applies the entry; any other value is ignored.
			if (which == ISonrDialog.BUTTON_POSITIVE) {
				try {
					Uri uri = null;
					if (message.isEmpty()) return;
					String name = (String) message.get(0);
					
					String nameSelected = name;
					
					try {
						newNameSeed = 1;
						
						// Each pass inserts the current name and then computes the next free
						// generated name; the loop repeats only while the insert returned null,
						// with newNameSeed moving past the suffix just produced.
						do {
							ContentValues mInserts = new ContentValues();
							mInserts.put(MediaStore.Audio.Playlists.NAME, name);
							mInserts.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis());
							mInserts.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis());
							uri = getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, mInserts);
							
							// The name that was actually inserted is kept here, because name is
							// overwritten with the next candidate before the loop test.
							nameSelected = name;
							
							name = newPlaylistName();
							
							// An empty result means no suffix below MAX_PLAYLIST_NUM is free.
							if (name.length() == 0) {
								SonrLog.e(TAG, "too many entries: unable to generate playlist name");
								return;
							}
							
						} while (uri == null && ++newNameSeed < MAX_PLAYLIST_NUM) ;
						
						// Creating the first playlist swaps the empty-list prompt for the add
						// button.
						if (addFirstV.getVisibility() == View.VISIBLE) {
							addFirstV.setVisibility(View.GONE);
							addNewBtn.setVisibility(View.VISIBLE);
						}
						bListRefresh = true;
					} catch(Exception e) {
						SonrLog.e(TAG, "unexpected error: " + e.getMessage());
					}
				
					if (bListRefresh) {
						populateTable(-1);
						Intent it = new Intent(PlaylistActivity.this, PlaylistDetailsActivity.class);
						// The new playlist's id is parsed from the Uri that the insert returned.
						it.putExtra("PLAYLIST_ID", (int)ContentUris.parseId(uri));
						it.putExtra("PLAYLIST_NAME", nameSelected);
						PlaylistActivity.this.startActivity(it);
					}
					
				} catch(Exception e) {
					SonrLog.e(TAG, "unexpected error: " + e.getMessage());
				}
			}
		}
	};
	
	private int currentPlaylistId;
	
	/**
	 * Writes the dialog's new name to the playlist whose id onOptions stored in currentPlaylistId,
	 * then rebuilds the list.
	 */
	private ISonrDialog.OnClickListener renameDlgListener = new ISonrDialog.OnClickListener() {
		@Override
		public void onClick(Context context, int id, int which, List<?> message) {
			try {
				if (which == ISonrDialog.BUTTON_POSITIVE) {	  
					if (message.isEmpty()) return;
					
					ContentResolver resolver = getContentResolver();
					String where = MediaStore.Audio.Playlists._ID + "=?";
					String[] whereVal = { Integer.toString(currentPlaylistId) };
					
					ContentValues mUpdates = new ContentValues();
					mUpdates.put(MediaStore.Audio.Playlists.NAME, (String) message.get(0));
					resolver.update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, mUpdates, where, whereVal);
			         
					bListRefresh = true;
					populateTable(-1);
				}
			} catch(Exception e) {
				SonrLog.e(TAG, "unexpected error: " + e.getMessage());
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        try {
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
		       
		    setContentView(R.layout.activity_playlist);
		    
		    idToDelete = -1;
		    // The undo bar reports back to onUndo and onConfirm on this activity.
		    undoBar = new HdUndoBar(findViewById(R.id.undoView), this);
		    
		    bottomBarView = findViewById(R.id.bottomBar);
		    // Setting a listener makes the bar clickable, so taps on it are consumed by the bar.
		    bottomBarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

		    playlistTable = (LinearLayout) findViewById(R.id.playlistList);
		    addNewBtn = findViewById(R.id.addNew);
		    addFirstV = findViewById(R.id.addFirst);
		    
			mHandler = new Handler();
			disableAnimationRunnable = new Runnable() {
				@SuppressLint("NewApi")
				@Override
				public void run() {
					playlistTable.setLayoutTransition(null);
				}
			};

	        // Set so that this first populateTable call actually builds the list.
	        bListRefresh = true;
	        populateTable(-1);
        } catch (Exception e) {
        	SonrLog.e(TAG, "unexpected error: " + e.getMessage());
		}
	}
	
	@Override
	public void onUndo(Parcelable token) {
		// The playlist is still in the store because commitDelete has not run, so populateTable
		// can find it and re-insert only its row; clearing idToDelete afterwards cancels the
		// delete.
		bListRefresh = true;
		populateTable(idToDelete);
		idToDelete = -1;
	}
	
	@Override
	public void onConfirm(Parcelable token) {
		commitDelete();
	}
	
	@Override
	protected void onDestroy() {
		// Cancels any pending animation-disable callback before the handler is dropped.
		if (mHandler != null) {
			mHandler.removeCallbacks(disableAnimationRunnable);
			mHandler = null;
		}
		disableAnimationRunnable = null;
		
		if (undoBar != null && undoBar.isVisible()) {
			undoBar.hideUndoBar(true);
		}
		undoBar = null;

		bottomBarView.setOnClickListener(null);
		bottomBarView = null;
		
		// Any delete still pending becomes permanent when the activity is destroyed.
		commitDelete();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds only if bListRefresh was set meanwhile, for example through refreshPlaylist.
		populateTable(-1);
	}
	
	/**
	 * Deletes the pending playlist by _ID. idToDelete is cleared even if the delete throws, so a
	 * failed delete is not retried.
	 */
	private void commitDelete() {
		try {
			if (idToDelete != -1) {
				ContentResolver resolver = getContentResolver();
				String where = MediaStore.Audio.Playlists._ID + "=?";
				String[] whereVal = { Integer.toString(idToDelete) };
				
				resolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, where, whereVal);
			}
		} catch (Exception e) {
			SonrLog.e(TAG, "unexpected error: " + e.getMessage());
		}
		idToDelete = -1;
	}
	
	public void onDelete(View v) {
		// Only one id can be pending, so an earlier pending delete is made permanent before this
		// one replaces it.
		commitDelete();
		
		LinearLayout row = (LinearLayout) v.getParent();
		
		enableAnimation(true);
		playlistTable.removeView(row);
		enableAnimation(false);
		
		// Row ids are the playlist ids set in populateTable.
		idToDelete = row.getId();
		
		if (undoBar != null) {
			undoBar.showUndoBar(false, getString(R.string.playlist_deleted), null, 0);
		}
		
		if (playlistTable.getChildCount() <= 1) {  //the dummy item is always there, so at least 1
			addFirstV.setVisibility(View.VISIBLE);
			addNewBtn.setVisibility(View.GONE);
		} else {
			addFirstV.setVisibility(View.GONE);
			addNewBtn.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Tries the names "New Playlist N" from newNameSeed upward and returns the first one with no
	 * exact match in the store. For example, with seed 1 and playlists "New Playlist 1" and "New
	 * Playlist 2" already present, it returns "New Playlist 3" and sets the seed to 3. It returns
	 * "" when every suffix below 1000 is taken.
	 */
	private String newPlaylistName() {
		int ii;
		String namebase = "New Playlist ";
		String where = MediaStore.Audio.Playlists.NAME + "=?";
		
		for (ii = newNameSeed; ii < MAX_PLAYLIST_NUM; ii++) {
			//look for a name that is not used yet
			Cursor cursor = getContentResolver().query(
				   MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				   new String[] { MediaStore.Audio.Playlists.NAME },
				   where,
				   new String[] { namebase + ii } ,
				   null);
			
			int count = cursor.getCount();
			cursor.close();
			
			if (count < 1) break;
		}
		
		if (ii >= MAX_PLAYLIST_NUM) {
			return "";
		}
		newNameSeed = ii;
		return namebase + ii;
	}

	public void onAddNew(View v) {
		// Ignores a second tap that counts as a double click, so only one dialog opens.
		if (!SonrViewUtils.isDoubleClick()) {
			if (undoBar != null && undoBar.isVisible()) {
				undoBar.hideUndoBar(true);
			}
			new NewNameDialog(this, newPlaylistDlgListener, getString(R.string.create_playlist), getString(R.string.new_playlist), 30).show();
		}
	}    
		
	public void onOptions(View v) {
		if (undoBar != null && undoBar.isVisible()) {
			undoBar.hideUndoBar(true);
		}
		
		LinearLayout row = (LinearLayout) v.getParent();
		TextView nv = (TextView) row.findViewById(R.id.playlistName);
//todo - disable additional rename until current is resolved
		currentPlaylistId = row.getId(); 
		RenameDialog dialog = new RenameDialog(this, 0, renameDlgListener, getString(R.string.playlist_rename), nv.getText().toString(), null);
	    dialog.show();
	}

	@Override
	public void back(View v) {
		if (undoBar != null && undoBar.isVisible()) {
			undoBar.hideUndoBar(true);
		}
		
		// Makes any pending delete permanent before the activity closes with RESULT_OK.
		commitDelete();
		setResult(Activity.RESULT_OK, new Intent());
		super.back(v);		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// While the undo bar is showing, the first back press makes the delete permanent and
	    	// stays on the screen; the next press leaves.
	    	if (undoBar != null && undoBar.isVisible()) {
	    		undoBar.hideUndoBar(true);
	    		commitDelete();
	    		bListRefresh = true;
	    		populateTable(-1);
	    		return true;
	    	} else {
	    		setResult(Activity.RESULT_OK, new Intent());	        
	    	}
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@SuppressLint("NewApi")
	private void enableAnimation(boolean enable) {
		// LayoutTransition exists only from Honeycomb on, so older devices change the list without
		// animation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			SonrLog.d(TAG, "enable layout transition: " + enable + " version: " + Build.VERSION.SDK_INT);
			// Cancels an earlier pending disable, which could otherwise remove a transition just
			// enabled for a new change.
			mHandler.removeCallbacks(disableAnimationRunnable);
			if (enable) {
				playlistTable.setLayoutTransition(new LayoutTransition());
			} else {
				// Disabling is delayed by 1000 ms so the running transition can finish.
				mHandler.postDelayed(disableAnimationRunnable, 1000);
			}
		}
	}

	//rebuilds the list, or only re-inserts the row with thisIdOnly when it is not -1
	private void populateTable(int thisIdOnly) {
		// In full mode (thisIdOnly == -1) the table is cleared and every row is appended. In
		// single mode pos counts the sorted rows before the target. For example, with rows A, B, C
		// and B re-inserted, A raises pos to 1 and B is added at index 1.
		if (bListRefresh) {
			boolean addDummy = true;
			try {
				if (thisIdOnly == -1) playlistTable.removeAllViews();
				
				Cursor mCursor = getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
						new String[] {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME },
						null, null, "LOWER(" + MediaStore.Audio.Playlists.NAME + ")" + " ASC");
				
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				int pos = 0;
				while (mCursor.moveToNext()) {
					
					LinearLayout row = (LinearLayout) inflater.inflate(R.layout.playlist_item, playlistTable, false);
					
					//name
					TextView playlistName = (TextView) row.findViewById(R.id.playlistName);
					playlistName.setText(mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Playlists.NAME)));			
					
					// Column 0 is _ID in the projection above.
					long playlistId = mCursor.getLong(0);
					
					// A separate member query for each playlist supplies both its track count and
					// its total duration.
					Cursor listCursor = getContentResolver().query(
					               MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
					               new String [] {BaseColumns._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION},
					               null,
					               null,
					               null);
					
					//count
					TextView playlistTrackCount = (TextView) row.findViewById(R.id.playlistTrackCount);
					playlistTrackCount.setText(Integer.toString(listCursor.getCount()));
					
					//duration
					TextView playlistDuration = (TextView) row.findViewById(R.id.playlistDuration);
					playlistDuration.setText(playlistDuration(listCursor));
					
					listCursor.close();

					// The row id carries the playlist id, which click, delete and rename read
					// back.
					row.setId(mCursor.getInt(0));
					row.setOnClickListener(onItemClick);
					
					SonrViewUtils.setAlpha(row.findViewById(R.id.options), 0.5f);
					SonrViewUtils.setAlpha(row.findViewById(R.id.delete), 0.5f);
					
					if (thisIdOnly != -1) {
						if (mCursor.getInt(0) == thisIdOnly) {
							enableAnimation(true);
							playlistTable.addView(row, pos);
							enableAnimation(false);
							// In single mode the dummy item already exists, so it is added again
							// only when the target id was not found.
							addDummy = false;
						} else {
							pos++;
						}
					} else {
						playlistTable.addView(row);
					}
				}
		
				mCursor.close();
				
				if (addDummy) {
			        playlistTable.addView(inflater.inflate(R.layout.dummy_list_item, playlistTable, false));
				}
				
				// The dummy item is always there, so a count of 1 or less means no playlists.
				if (playlistTable.getChildCount() <= 1) {  //the dummy item is always there, so at least 1
					addFirstV.setVisibility(View.VISIBLE);
					addNewBtn.setVisibility(View.GONE);
				} else {
					addFirstV.setVisibility(View.GONE);
					addNewBtn.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				SonrLog.e(TAG, "unexpected error: " + e.getMessage());
			}
			
			bListRefresh = false;
		}
	}
	
	/**
	 * Adds up the DURATION column, which MediaStore gives in milliseconds, over all member rows.
	 * An empty playlist gives 0.
	 */
	private String playlistDuration(Cursor list) {
		long duration = 0L;
		
		if (list.moveToFirst()) {
	        do {
	        	duration += list.getLong(list.getColumnIndex(MediaStore.Audio.Media.DURATION));
	        } while (list.moveToNext());
		}
			        
		return SonrHelpers.durationToHMS(duration);
	}
	
	/**
	 * Opens the tapped playlist's details, passing the id and name stored on the row.
	 */
	private View.OnClickListener onItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (undoBar != null && undoBar.isVisible()) {
				undoBar.hideUndoBar(true);
			}
			
			Intent it = new Intent(view.getContext(), PlaylistDetailsActivity.class);
			it.putExtra("PLAYLIST_ID", view.getId());
			it.putExtra("PLAYLIST_NAME", 
					((TextView) view.findViewById(R.id.playlistName)).getText());
			PlaylistActivity.this.startActivity(it);
		}
    };

    /**
     * Marks the list as stale so that the next populateTable, such as the one in onResume,
     * rebuilds it.
     */
    public static final void refreshPlaylist() {
    	bListRefresh = true;
    }
    
    public static final String ACTION_EDIT_ALARM = "EditAlarm";

    @Override
	protected boolean gotoSleep(int mode) {
    	if (mode == SCREEN_TIMEOUT) {
    		finish();
    	}
		return false;
	}
}
