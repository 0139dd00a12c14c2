/*
 * Shows a searchable, checkable list of cursor rows in a translucent dialog and reports the chosen
 * _ids through ISonrDialog.OnClickListener. onCreate wires the buttons and loads the unfiltered
 * cursor. Row clicks and select-all edit one set of ids that bindView reads, so a row's check
 * follows its _id, not its list position. Save, cancel and back all end in leave, which calls the
 * listener and dismisses; cancel and back empty the set first. Every input event is also reported
 * as user interaction to the owning Activity.
 */
package com.brasaren.widget.multiselection;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.brasaren.dock.SonrLog;
import com.brasaren.utils.SonrHelpers;
import com.brasaren.widget.interfaces.ISonrDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Multi-choice list dialog whose layouts and view ids all come from the ids array. Rows come from
 * the cursor that OnGetCursor returns for the current search text, and the chosen rows are kept
 * by their _id, so a choice survives a new search. The listener receives the set of _ids when the
 * dialog closes.
 */
public class MultiSelectionDialog extends Dialog implements AdapterView.OnItemClickListener,View.OnClickListener {

	private static final String TAG = MultiSelectionDialog.class.getSimpleName();
	private ISonrDialog.OnClickListener clickListener;
	private ISonrDialog.OnGetCursor onGetCursor;
	private Context context;
	/**
	 * The only selection state: bindView, onItemClick, selectAll and the count all read it.
	 */
	private HashSet<Integer> selected;
	private int[] ids;
	private String[] columns;
	/* Contact rows also show a photo, and their second column is a phone number */
	private boolean contacts;
	private Cursor mCursor;
	private ListView mList;
	private MyCursorAdapter mAdapter;
	private TextView countView;
	private EditText searchText;

	public MultiSelectionDialog(Context context, ISonrDialog.OnClickListener listener, ISonrDialog.OnGetCursor onGetCursor, int[] ids, String[] columns, boolean contacts) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.context = context;
		this.clickListener = listener;
		this.onGetCursor = onGetCursor;
		this.selected = new HashSet<Integer>();
		this.ids = ids;
		this.columns = columns;
		this.contacts = contacts;
	}

	/**
	 * Without contacts, the second column is shown as a duration through
	 * SonrHelpers.durationToHMS.
	 */
	public MultiSelectionDialog(Context context, ISonrDialog.OnClickListener listener, ISonrDialog.OnGetCursor onGetCursor, int[] ids, String[] columns) {
		this(context, listener, onGetCursor, ids, columns, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, which otherwise makes the window
		// throw.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Index map for ids: 0 dialog layout, 1 row layout, 2 title view, 3 save, 4 cancel,
		// 5 select-all CheckBox, 6 row CheckBox, 7 count view, 8 and 9 row texts, 10 ListView,
		// 11 row photo view and 12 its default drawable (contacts only, else -1), 13 search
		// field, 14 search button, 15 title string. columns: 0 and 1 the row texts, 2 the photo
		// id (contacts only).
		this.setContentView(ids[0]);

		// These views are looked up before the try below, so a missing save, cancel, select-all or
		// search view throws out of onCreate instead of being logged.
		findViewById(ids[3]).setOnClickListener(this);
		findViewById(ids[4]).setOnClickListener(this);
		findViewById(ids[5]).setOnClickListener(this);
		findViewById(ids[14]).setOnClickListener(this);

		this.selected.clear();

		// Any failure while building the views is only logged, and the dialog still shows with
		// whatever was set up.
		try {
			countView = (TextView) findViewById(ids[7]);
			searchText = (EditText) findViewById(ids[13]);

			mList = (ListView) findViewById(ids[10]);
			mList.setOnItemClickListener(this);
			// The fast scroller takes its letter sections from the adapter's SectionIndexer.
			mList.setFastScrollEnabled(true);

			// An empty search returns every row.
			mCursor = onGetCursor.getCurrentCursor("");
			// Rows are inflated from the application context, not the dialog's.
			mAdapter = new MyCursorAdapter(context.getApplicationContext(), mCursor, ids[1]);
			mList.setAdapter(mAdapter);

			TextView tp = (TextView) findViewById(ids[2]);
			// ids[15] is a string resource id, not a view id.
			tp.setText(this.context.getString(ids[15]));

			// Shows 0, because the set was just cleared.
			updateCount();
		} catch (Exception e) {
			SonrLog.e(TAG, "unexpected error: " + e.getMessage());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back works like cancel: the listener gets an empty set.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			selected.clear();
			leave(ISonrDialog.BUTTON_NEGATIVE);
		}

		return super.onKeyDown(keyCode, event);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		((Activity) this.context).onUserInteraction();
		try {
			// The superclass method exists only from API 12; older devices get false.
			if (android.os.Build.VERSION.SDK_INT >= 12)
				return super.dispatchGenericMotionEvent(ev); /* Android 3.1 */
		} catch (Exception e) {}
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		((Activity) this.context).onUserInteraction();
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		((Activity) this.context).onUserInteraction();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Each wired button has this dialog as listener, so the view id picks the action.
		if (id == ids[3]) {
			leave(ISonrDialog.BUTTON_POSITIVE);
		} else if (id == ids[4]) {
			// Cancel clears the choice first, so the listener gets an empty set.
			selected.clear();
			leave(ISonrDialog.BUTTON_NEGATIVE);
		} else if (id == ids[5]) {
			// The select-all view must be a CompoundButton; its checked state after the click
			// chooses between adding all rows and clearing.
			selectAll(((CompoundButton) v).isChecked());
		} else if (id == ids[14]) {
			// The search runs only on the search button, with the field's full text.
			search(searchText.getText().toString());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The CursorAdapter item id is the row's _id.
		int rowId = (int) id;
		if (selected.contains(rowId))
			selected.remove(rowId);
		else
			selected.add(rowId);

		// Updates the tapped row at once; other rows pick up changes when rebound.
		CompoundButton cb = (CompoundButton) view.findViewById(ids[6]); /* Find CheckBox */
		cb.setChecked(selected.contains(rowId));
		updateCount();
	}

	/********************************************** private part ************************************************/

	private void leave(int which) {
		// The listener takes a list of sets; this dialog always passes exactly one.
		List<HashSet<Integer>> lh = new ArrayList<HashSet<Integer>>();
		lh.add(selected);
		// The list wraps the dialog's own set, not a copy.
		clickListener.onClick(this.context, 0, which, lh);
		// The listener runs before the dialog is dismissed.
		this.dismiss();
	}

	private void updateCount() {
		// Counts chosen ids across all searches, not only the rows listed now.
		countView.setText(Integer.toString(selected.size()));
	}

	/**
	 * Checked adds every row of the current cursor, which may be a search result. Unchecked clears
	 * the whole choice.
	 */
	private void selectAll(boolean all) {
		if (all) {
			if (mCursor != null) {
				// Rows are added by _id: a search returning ids 4 and 9 adds those two to whatever
				// was already chosen.
				int idColumn = mCursor.getColumnIndex(BaseColumns._ID);
				// Rewinds first, because the adapter moves this same cursor while binding rows.
				mCursor.moveToPosition(-1);
				while (mCursor.moveToNext()) {
					selected.add(mCursor.getInt(idColumn));
				}
			}
		} else {
			selected.clear();
		}
		// Visible rows read the set when rebound.
		mList.invalidateViews();
		updateCount();
	}

	/**
	 * The caller owns the cursors and closes the previous one itself, so the adapter only swaps.
	 */
	private void search(String text) {
		try {
			// If getCurrentCursor throws, mCursor and the list keep the previous cursor and the
			// error is only logged.
			mCursor = onGetCursor.getCurrentCursor(text);
			// The set is not touched, so rows chosen before the search stay chosen though no
			// longer listed.
			mAdapter.setCursor(mCursor);
		} catch (Exception e) {
			SonrLog.e(TAG, "unexpected error: " + e.getMessage());
		}
	}

	/**
	 * Reads the photo row with this id from the contacts provider; null when there is none.
	 */
	private Bitmap loadPhoto(int photoId) {
		// Called from bindView for every contact row each time it is bound; nothing is cached.
		if (photoId <= 0)
			return null;
		Bitmap bm = null;
		try {
			// Selects the PHOTO blob of the Data row whose _ID equals photoId; only the first row
			// is read.
			Cursor cur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
					ContactsContract.Data._ID + "=?", new String[] { Integer.toString(photoId) }, null);
			if (cur != null) {
				if (cur.moveToFirst()) {
					byte[] data = cur.getBlob(0);
					if (data != null)
						bm = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
				cur.close();
			}
		} catch (Exception e) {
			SonrLog.w(TAG, "unable to load photo: " + e.getMessage());
		}
		return bm;
	}

	private class MyCursorAdapter extends CursorAdapter implements SectionIndexer {

		private AlphabetIndexer mAlphabetIndexer;
		private final int layoutId;
		private LayoutInflater inflater;

		/**
		 * cursor must be non-null and hold columns[0], which the indexer reads; otherwise this
		 * throws inside onCreate's try and is only logged.
		 */
		public MyCursorAdapter(Context context, Cursor cursor, int layoutId) {
			// autoRequery false: the adapter does not requery on content changes; new rows come
			// only through setCursor.
			super(context, cursor, false);
			inflater = LayoutInflater.from(context);
			this.layoutId = layoutId;
			// Sections are a space followed by A to Z, taken from the first letter of columns[0].
			// These feed the fast scroller.
			mAlphabetIndexer = new AlphabetIndexer(cursor, cursor.getColumnIndex(columns[0]), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
			mAlphabetIndexer.setCursor(cursor);
		}

		public void setCursor(Cursor cursor) {
			// swapCursor, unlike changeCursor, leaves the old cursor open.
			swapCursor(cursor);
			// The indexer follows the new cursor too, or its sections would point at the old rows.
			mAlphabetIndexer.setCursor(cursor);
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// Section 3 is "C" in the alphabet string, giving the first row whose columns[0]
			// starts with C; the indexer assumes rows are sorted by that column.
			return mAlphabetIndexer.getPositionForSection(sectionIndex);
		}

		@Override
		public int getSectionForPosition(int position) {
			return mAlphabetIndexer.getSectionForPosition(position);
		}

		@Override
		public Object[] getSections() {
			return mAlphabetIndexer.getSections();
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The check comes from the set by _id, so a recycled row view does not keep the state
			// of the row it showed before.
			boolean checked = selected.contains(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));

			TextView txtView = (TextView) view.findViewById(ids[8]);
			txtView.setText(cursor.getString(cursor.getColumnIndex(columns[0])));
			// The text gets the selected state too, so the row layout can style chosen rows.
			txtView.setSelected(checked);

			TextView txtView1 = (TextView) view.findViewById(ids[9]);
			if (contacts) {
				// Formats the stored number for display only; the set and the cursor are
				// unchanged.
				txtView1.setText(PhoneNumberUtils.formatNumber(cursor.getString(cursor.getColumnIndex(columns[1]))));

				ImageView photo = (ImageView) view.findViewById(ids[11]);
				Bitmap bm = loadPhoto(cursor.getInt(cursor.getColumnIndex(columns[2])));
				if (bm == null)
					photo.setImageResource(ids[12]);
				else
					photo.setImageBitmap(bm);
			} else {
				// columns[1] is read as a long and shown as hours, minutes and seconds.
				txtView1.setText(SonrHelpers.durationToHMS(cursor.getLong(cursor.getColumnIndex(columns[1]))));
			}

			CompoundButton cb = (CompoundButton) view.findViewById(ids[6]);
			cb.setChecked(checked);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// attachToRoot is false because the ListView attaches the row itself; the parent is
			// passed so the row's layout params apply.
			return inflater.inflate(layoutId, parent, false);
		}
	}
}
