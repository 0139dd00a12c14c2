/*
 * Shows one playlist's tracks in a drag-and-drop list where the user can add tracks through a
 * multi-selection dialog, delete a track with undo, clear everything after a warning, or reorder
 * rows by dragging. The adapter helper reads rows on demand from the shared SonrPlaylist cursor
 * and appends one extra row that is drawn invisible. Most changes flush the playlist, invalidate
 * the list views and switch between the empty-state view and the list with its add and clear
 * buttons. Adding runs in an AsyncTask that locks orientation, appends matching tracks after the
 * last play order and reports through the shared progressDialog field, which onPostExecute also
 * checks before refreshing. The undo bar is hidden before most other actions start.
 */
package com.brasaren.alarm.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasaren.alarm.HdFragmentActivity;
import com.brasaren.alarm.utils.HdUndoBar;
import com.brasaren.alarm.utils.WarningDialog;
import com.brasaren.alarmdock.R;
import com.brasaren.dock.SonrLog;
import com.brasaren.utils.SonrHelpers;
import com.brasaren.utils.SonrMusicStore;
import com.brasaren.utils.SonrPlaylist;
import com.brasaren.utils.SonrViewUtils;
import com.brasaren.widget.dragdroplist.DragDropListAdapter;
import com.brasaren.widget.dragdroplist.DragDropListAdapterHelper;
import com.brasaren.widget.dragdroplist.DragDropListListener;
import com.brasaren.widget.dragdroplist.DragDropListView;
import com.brasaren.widget.interfaces.ISonrDialog;
import com.brasaren.widget.multiselection.MultiSelectionDialog;

import java.util.HashSet;
import java.util.List;

/**
 * Implements the undo bar callbacks so that onUndo can re-insert the last deleted track.
 */
public class PlaylistDetailsActivity extends HdFragmentActivity implements HdUndoBar.UndoListener {
	private static final String TAG = PlaylistDetailsActivity.class.getSimpleName();
	private MultiSelectionDialog mSelectionDialog;

	private SonrPlaylist playlist;
	private SonrMusicStore musicStore;
	private long playlistId;

	private DragDropListView playlistTable;
	private View addNewBtn;
	private View addFirstV;
	private View clearV;
	private View bottomBarView;
	private Drawable customProgress;

	/**
	 * Holds only the most recently deleted track; a second delete overwrites it, so undo restores
	 * just the latest one.
	 */
	private PlaylistTrack tracksDeleted;

	private HdUndoBar undoBar;
	private WarningDialog warnDialog;
	private ProgressDialog progressDialog;

	private DragDropListAdapterHelper helper = new DragDropListAdapterHelper() {
		@Override
		public int getCount() {
			// One extra position beyond the real tracks gives the list a blank trailing row.
			return playlist.getCount() + 1;
		}

		@Override
		public Object getItem(int position) {
			PlaylistTrack track = null;
			// The trailing position returns null; with 3 tracks, positions 0 to 2 get tracks and
			// position 3 gets null.
			if (position != playlist.getCount()) {
				track = new PlaylistTrack();
				// Moves the shared playlist cursor, so any later read of the current row must move
				// it again first.
				playlist.moveTo(position);
				track.title = playlist.getTitle();
				track.duration = SonrHelpers.durationToHMS(playlist.getDuration());
				track.audioId = playlist.getAudioId();
				track.playOrder = playlist.getPlayOrder();
				track.id = playlist.getId();
			}

			return track;
		}

		@Override
		public void updateView(View itemView, Object content, boolean addEmpty) {
			ViewHolder viewHolder = null;
			// addEmpty marks a newly inflated row: its holder is built and cached in the tag and
			// the delete icon is dimmed once; reused rows read the cached holder.
			if (addEmpty) {
				viewHolder = new ViewHolder();
				viewHolder.title = (TextView) itemView.findViewById(R.id.trackTitle);
				viewHolder.duration = (TextView) itemView.findViewById(R.id.trackDuration);
				SonrViewUtils.setAlpha(itemView.findViewById(R.id.delete), 0.5f);
				itemView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) itemView.getTag();
			}

			// The holder keeps the track, including null for the trailing row, because onDelete
			// reads it back from the row tag.
			viewHolder.track = (PlaylistTrack) content;
			if (content != null) {
				SonrViewUtils.setAlpha(itemView, 1.0f);
				viewHolder.title.setText(((PlaylistTrack) content).title);
				viewHolder.duration.setText(((PlaylistTrack) content).duration);
			}
			else {
				// The trailing row stays in the layout but is fully transparent.
				SonrViewUtils.setAlpha(itemView, 0.0f);
			}
		}
	};

	/**
	 * Passed to MultiSelectionDialog by position, so the order of layouts, view ids and string
	 * must stay as is.
	 */
	private final int ids[] = { 
			R.layout.multi_selection_dialog, R.layout.multi_selection_item, R.id.title, R.id.save,
			R.id.cancel, R.id.selectall, R.id.checkBox1, R.id.count, R.id.trackTitle, R.id.trackDuration,  
			R.id.list, -1, -1, R.id.searchText, R.id.searchButton, R.string.select_tracks
	};

	/**
	 * Cursor column names handed to the dialog together with ids.
	 */
	private final String columns [] = { 
			"title", "duration"
	};

	private ISonrDialog.OnClickListener multiSelectListener = new ISonrDialog.OnClickListener() {
		@Override
		public void onClick(Context context, int id, int which, List<?> message) {
			if (!message.isEmpty()) {
				try {
					// The first element must be a HashSet of audio ids boxed as Integer, because
					// AddToList matches them with an int; anything else is caught and logged.
					HashSet set = (HashSet) message.get(0);
					if (set.size() > 0) {
						// The dialog is only configured here; onProgressUpdate shows it once the
						// first track is reported, and its max equals the number of selected ids.
						progressDialog = new ProgressDialog(PlaylistDetailsActivity.this);
						progressDialog.setProgressStyle (ProgressDialog.STYLE_HORIZONTAL);
						progressDialog.setProgress(0);
						progressDialog.setMax(set.size());	
						progressDialog.setCancelable(false);
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.setProgressDrawable(customProgress);
						AddToList service = new AddToList();
						service.execute(set);
					}
				}
				catch (Exception e) { SonrLog.e(TAG, "unexpected error: " + e.getMessage());}
			}
		}
	};

	private ISonrDialog.OnGetCursor onGetCursor = new ISonrDialog.OnGetCursor() {
		@Override
		public Cursor getCurrentCursor(String filter) {
			// The dialog asks for a fresh cursor for each filter string the user searches with.
			return musicStore.openCursor(filter);
		}
	};

	private ISonrDialog.OnClickListener clearDlgListener = new ISonrDialog.OnClickListener() {

		@Override
		public void onClick(Context context, int id, int which, List<?> message) {
			if (which == ISonrDialog.BUTTON_POSITIVE) {
				try {
					// Runs only for BUTTON_POSITIVE; any other value leaves the playlist
					// untouched.
					playlist.deleteAllTracks();
					// Flushed before the views are invalidated so the list reads the emptied
					// playlist.
					playlist.flush();
					playlistTable.invalidateViews();
					addFirstV.setVisibility(View.VISIBLE);
					playlistTable.setVisibility(View.GONE);
					addNewBtn.setVisibility(View.GONE);
					clearV.setVisibility(View.GONE);
					// Lets the playlist overview refresh its entries after the change.
					PlaylistActivity.refreshPlaylist();
				}
				catch (Exception e) { SonrLog.e(TAG, "unexpected error: " + e.getMessage());}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();

		// Without extras the activity finishes without building its views.
		if (bundle == null) {
			finish();
		}
		else {
			// The id is read as an int and widened into the long field.
			playlistId = bundle.getInt("PLAYLIST_ID");
			playlist = new SonrPlaylist(this, playlistId);
			musicStore = new SonrMusicStore(this);
			tracksDeleted = null;
			// Window features must be requested before setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			try {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				setContentView(R.layout.activity_playlist_details);
				clearV = findViewById(R.id.clear);
				SonrViewUtils.setAlpha(clearV, 0.5f);
				bottomBarView = findViewById(R.id.bottomBar);
				// An empty listener makes the bar clickable so taps on it are consumed.
				bottomBarView.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {} });
				TextView title = (TextView) findViewById(R.id.title);
				title.setText(bundle.getString("PLAYLIST_NAME"));
				playlistTable = (DragDropListView) findViewById(R.id.playlistDetailsList);
				playlistTable.setAdapter(new DragDropListAdapter(this, R.layout.playlist_details_item, helper));
				playlistTable.setListener(dragDropListListener);
				addNewBtn= findViewById(R.id.addNew);
				addFirstV = findViewById(R.id.addFirst);
				undoBar = new HdUndoBar(findViewById(R.id.undoView), this);
				// Kept for the progress dialog built later in multiSelectListener.
				customProgress = getResources().getDrawable(R.drawable.custom_progress);
			}
			catch (Exception e) { SonrLog.e(TAG, "unexpected error: " + e.getMessage());}
		}
	}

	@Override
	public void onUndo(Parcelable token) {
		if (tracksDeleted != null) {
			// Re-adds the track with its original audio id and play order, which puts it back in
			// its old position.
			playlist.add(tracksDeleted.audioId, tracksDeleted.playOrder);
		}
		// Cleared so a second undo adds nothing.
		tracksDeleted = null;
		playlist.flush();
		// Only restores the list views; an empty playlist keeps the empty-state view.
		if (playlist.getCount() > 0) {
			addFirstV.setVisibility(View.GONE);
			playlistTable.setVisibility(View.VISIBLE);
			addNewBtn.setVisibility(View.VISIBLE);
			clearV.setVisibility(View.VISIBLE);			
		}
		playlistTable.invalidateViews();
	}

	/**
	 * Nothing to do on confirm, because onDelete already removed and flushed the track.
	 */
	@Override
	public void onConfirm(Parcelable token) {
	}


	@Override
	protected void onDestroy() {
		// Open dialogs are dismissed here so their windows do not outlive the activity.
		if  (mSelectionDialog != null) {
			mSelectionDialog.dismiss();
			mSelectionDialog = null;
		}
		if  (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		if  (warnDialog != null) {
			warnDialog.dismiss();
			warnDialog = null;
		}

		if (bottomBarView != null) {
			bottomBarView.setOnClickListener(null);
		}
		bottomBarView = null;

		if (undoBar != null && undoBar.isVisible()) {
			undoBar.hideUndoBar(true);
		}

		undoBar = null;
		if (playlist != null) {
			// Flushes both stores so they are not left open after the activity goes.
			playlist.flush();
		}
		if (musicStore != null) {
			musicStore.flush();
		}
		onGetCursor = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Chooses between the empty-state view and the list from the current track count.
		if (playlist.getCount() <= 0) {
			addFirstV.setVisibility(View.VISIBLE);
			addNewBtn.setVisibility(View.GONE);
			playlistTable.setVisibility(View.GONE);
			clearV.setVisibility(View.GONE);
		}
		else {
			addFirstV.setVisibility(View.GONE);
			addNewBtn.setVisibility(View.VISIBLE);
			playlistTable.setVisibility(View.VISIBLE);
			clearV.setVisibility(View.VISIBLE);
		}
	}

	public void onAddTrack(View v) {
		if (undoBar != null && undoBar.isVisible()) {
			undoBar.hideUndoBar(true);
		}

		// A new dialog is built on each tap; the field keeps the latest so onDestroy can dismiss
		// it.
		mSelectionDialog = new MultiSelectionDialog(this, multiSelectListener, onGetCursor, ids, columns);
		mSelectionDialog.show();
	}

	@SuppressLint("InlinedApi")
	private int preserveOrientation() {
		int savedOrientation = getRequestedOrientation();
		WindowManager windowManager =  (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		int rotation = display.getRotation();
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (landscape && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else if (landscape) {
			if (Build.VERSION.SDK_INT >= 9) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
			else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
		else if ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) && Build.VERSION.SDK_INT >= 9) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		return savedOrientation;
	}

	public void onDelete(View v) {
		try {
			// The delete button must be a direct child of a LinearLayout row whose tag holds a
			// ViewHolder.
			LinearLayout row = (LinearLayout) v.getParent();
			ViewHolder viewHolder = (ViewHolder) row.getTag();
			// Saved before deleting so onUndo can restore it.
			tracksDeleted = viewHolder.track;
			playlist.deleteTrackById(viewHolder.track.id);
			playlist.flush();
			playlistTable.invalidateViews();
			if (playlist.getCount() <= 0) {
				addFirstV.setVisibility(View.VISIBLE);
				playlistTable.setVisibility(View.GONE);
				addNewBtn.setVisibility(View.GONE);
				clearV.setVisibility(View.GONE);
			}

			PlaylistActivity.refreshPlaylist();
			if (undoBar != null) {
				// Shows the undo bar; its result comes back through onUndo or onConfirm.
				undoBar.showUndoBar(false, getString(R.string.track_deleted), null, 0);
			}
		}
		catch (Exception e) { SonrLog.e(TAG, "unexpected error: " + e.getMessage());}
	}

	public void onClear(View v) {
		if (undoBar != null && undoBar.isVisible()) {
			undoBar.hideUndoBar(true);
		}

		// The clear only happens in clearDlgListener after the user confirms.
		warnDialog = new WarningDialog(this, 0, clearDlgListener, getString(R.string.clear_all_entry_warning));
		warnDialog.show();
	}	
	
	@Override
	public void back(View v) {
		if (undoBar != null && undoBar.isVisible()) {
			undoBar.hideUndoBar(true);
		}
		super.back(v);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// With the undo bar visible, Back only hides the bar and returns true, so the activity
		// stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK && undoBar != null && undoBar.isVisible()) {
			undoBar.hideUndoBar(true);
		}
		else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * Swaps two rows by reading both, deleting both and re-adding each audio id with the other's
	 * play order. Example: row 0 is audio A at order 1 and row 2 is audio B at order 3; afterwards
	 * A has order 3 and B has order 1.
	 */
	private void switchPlayOrder(int from, int to) {
		try {
			// Both indices must be below the track count, so the blank trailing row is never
			// swapped.
			if (from < playlist.getCount() && to < playlist.getCount()) {
				playlist.moveTo(from);
				long audio1 = playlist.getAudioId();
				long order1 = playlist.getPlayOrder();
				int id1 = playlist.getId();

				playlist.moveTo(to);
				long audio2 = playlist.getAudioId();
				long order2 = playlist.getPlayOrder();
				int id2 = playlist.getId();

				// Flushed only after both rows' values have been captured, before the deletes and
				// re-adds.
				playlist.flush();

				// A play order of -1 on either row cancels the swap.
				if (order1 != -1L && order2 != -1L) {
					playlist.deleteTrackById(id1);
					playlist.deleteTrackById(id2);
					playlist.add(audio1, order2);
					playlist.add(audio2, order1);
					playlistTable.invalidateViews();
				}
			}
		}
		catch (Exception e) { SonrLog.e(TAG, "unexpected error: " + e.getMessage());}
	}

	@Override
	protected boolean gotoSleep(int reason) {
		// A screen timeout closes this screen; false is returned for every reason.
		if (reason == SCREEN_TIMEOUT) {
			finish();
		}
		return false;
	}

	private DragDropListListener dragDropListListener = new DragDropListListener() {
		@Override
		public boolean onDragStart(int position, View itemView) {
			if (undoBar != null && undoBar.isVisible()) {
				undoBar.hideUndoBar(true);
			}

			return true;
		}
		@Override
		public void onDragging(int sourcePosition, int destPosition, View sourceView, View destView) {
			// Swaps the rows each time the drag passes over a new position.
			switchPlayOrder(sourcePosition, destPosition);
		}
		@Override
		public void onDragStop(int sourcePosition, int destPosition, View sourceView, View destView) {	
			// When the drag ends on a different position, the two rows are swapped once more.
			if ( sourcePosition != destPosition ) {
				switchPlayOrder(sourcePosition, destPosition);
			}
		}
	};

	private static class ViewHolder {
		PlaylistTrack track;
		TextView title;
		TextView duration;
	};

	private static class PlaylistTrack {
		int id;
		String title;
		String duration;
		long audioId;
		long playOrder;
	}
	
	/**
	 * Adds the selected tracks off the UI thread; the orientation lock set at the start is
	 * released in onPostExecute.
	 */
	private class AddToList extends AsyncTask<HashSet, Integer, Void> {		
		private int savedOrientation;
		
		@Override
		protected Void doInBackground(HashSet ... sets) {
			savedOrientation = preserveOrientation();
			HashSet set = sets[0];
			int count = 0;
			int i = 0;
			// Uses a separate store instance so the dialog's store cursor is not moved.
			SonrMusicStore musicStore = new SonrMusicStore(PlaylistDetailsActivity.this);
			musicStore.openCursor(""); //select all
			// New tracks continue after the current last order; if it is 7, three matches get 8, 9
			// and 10.
			long playOrder = playlist.getLastPlayOrder();
			
			// Walks the store until moveTo fails, so tracks are added in store order, not in
			// selection order.
			while (musicStore.moveTo(i)) {
				// Cast to int so the autoboxed Integer can match the set's elements.
				int audioId = (int) musicStore.getAudioId();
				
				if (set.contains(audioId)) {		
					playOrder++;
					
					playlist.add(audioId, playOrder);
					count++;
					
					// Progress is published only for selections of 15 or more, so smaller
					// additions never show the dialog.
					if (set.size() >= 15) {
						publishProgress(count);
					}
				}
				
				i++;
			}
		
			musicStore.flush();
			return null;
		}
		
		@Override
		protected void onProgressUpdate (Integer ... values) {
			super.onProgressUpdate(values);
			// The dialog is shown when the first track is reported and updated after that.
			if (values[0] == 1) {
				progressDialog.show();
			}
			progressDialog.setProgress(values[0]);
		}
			
		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			// progressDialog is null after onDestroy, and in that case the list views are not
			// touched.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
				playlist.flush();
				playlistTable.invalidateViews();
				if (playlist.getCount() > 0) {
					addFirstV.setVisibility(View.GONE);
					playlistTable.setVisibility(View.VISIBLE);
					addNewBtn.setVisibility(View.VISIBLE);
					clearV.setVisibility(View.VISIBLE);
					// Scrolls to the last track so the new additions are visible.
					playlistTable.setSelection(playlist.getCount() - 1);
				}
			}
			PlaylistActivity.refreshPlaylist();
			// Restores the orientation request saved in doInBackground.
			setRequestedOrientation(savedOrientation);
		}		
	}
}
