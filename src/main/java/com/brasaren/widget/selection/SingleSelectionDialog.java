/*
 * Shows a full-screen translucent dialog with a list in which one row is marked by a radio button,
 * and reports the choice back through ISonrDialog listeners. The rows come from one of three
 * sources: a Cursor, a list of strings with an optional divider row, or a list of installed
 * applications (metaType 9). All layout and view ids arrive in the ids array. The dialog and its
 * inner adapters share one BitSet of checked positions: clicks update it, the adapters read it to
 * draw rows, and leave passes it to the click listener before dismissing. Key, touch and generic
 * motion events are all forwarded to the owning Activity's onUserInteraction, so context must be
 * an Activity.
 */
package com.brasaren.widget.selection;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.brasaren.dock.SonrLog;
import com.brasaren.utils.SonrHelpers;
import com.brasaren.utils.SonrPlaylistAll;
import com.brasaren.widget.interfaces.ISonrDialog;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class SingleSelectionDialog extends Dialog implements AdapterView.OnItemClickListener,View.OnClickListener {

	private static final String TAG = SingleSelectionDialog.class.getSimpleName();
	private ISonrDialog.OnClickListener clickListener;
	private ISonrDialog.OnItemClickListener itemClickListener;
	private Context context;
	/**
	 * Checked positions, indexed by list row. onItemClick clears it before setting a bit, so after
	 * a click at most one bit is set. leave hands this same instance to the listener.
	 */
	private BitSet bitSet;
	private List<String> list;
	private List<ApplicationInfo> apps;
	/**
	 * A value of -1 means no row is preselected in onCreate.
	 */
	private int startPosition;
	/**
	 * Row that shows the divider view in MyArrayAdapter. The default -1 matches no row, so no
	 * divider appears.
	 */
	private int dividerIndex;
	private Cursor mCursor;
	/**
	 * 9 selects the application-list adapter. 1 makes the cursor adapter print column2 as a raw
	 * number instead of a formatted duration.
	 */
	private int metaType;
	private int[] ids;
	private int dlgId;
	private int[] columns;
	private ListView mList;

	/**
	 * Shared by every constructor. It resets list and metaType, so each constructor assigns its
	 * own data source after calling it.
	 */
	private void init(Context context, int dlgId, ISonrDialog.OnClickListener listener,ISonrDialog.OnItemClickListener itemListener,int[]ids,int[]columns,int startPosition) {
		this.context = context;
		this.clickListener = listener;
		this.itemClickListener = itemListener;
		this.bitSet = new BitSet();
		this.ids = ids;
		this.columns = columns;
		this.list = null;
		this.startPosition = startPosition;
		this.metaType = 0; /* Extra meta information need in some dialogs */
		this.dividerIndex = -1;
		this.dlgId = dlgId;
		
	}
	
	public SingleSelectionDialog(Context context, int dlgId, Cursor cursor, ISonrDialog.OnClickListener listener,ISonrDialog.OnItemClickListener itemListener,int[]ids,int[]columns,int startPosition,int metaType) {
		super(context,android.R.style.Theme_Translucent_NoTitleBar);
		init(context,dlgId,listener,itemListener,ids,columns,startPosition);
		this.mCursor =  cursor;
		this.metaType = metaType;
	}	
	
	public SingleSelectionDialog(Context context, int dlgId, Cursor cursor, ISonrDialog.OnClickListener listener,ISonrDialog.OnItemClickListener itemListener,int[]ids,int[]columns,int startPosition) {
		super(context,android.R.style.Theme_Translucent_NoTitleBar);
		init(context,dlgId,listener,itemListener,ids,columns,startPosition);
		this.mCursor = cursor;
	}


	public SingleSelectionDialog(Context context, int dlgId, Cursor cursor, ISonrDialog.OnClickListener listener,int[]ids,int[]columns,int startPosition) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		init(context,dlgId,listener,null,ids,columns,startPosition);
		this.mCursor = cursor;
	}
	
	public SingleSelectionDialog(Context context, int dlgId, List<String> list,int dividerIndex, ISonrDialog.OnClickListener listener,ISonrDialog.OnItemClickListener itemListener,int[]ids,int[]columns,int startPosition) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		init(context,dlgId,listener,itemListener,ids,columns,startPosition);
		this.list = list;
		this.dividerIndex = dividerIndex;
	}
	
	public SingleSelectionDialog(Context context, int dlgId, List<ApplicationInfo> apps, ISonrDialog.OnClickListener listener,int[]ids,int startPosition) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		// columns is still null here because no field has been set yet. Only the cursor branch in
		// onCreate reads columns, and that branch is not taken when metaType is 9.
		init(context,dlgId,listener,null,ids,columns,startPosition);
		this.apps = apps;
		this.metaType = 9;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The content view must be set before any of the findViewById calls below can find their
		// views.
		this.setContentView(ids[0]);

		((LinearLayout)findViewById(ids[5])).setOnClickListener(this);
		((TextView)findViewById(ids[3])).setOnClickListener(this);
		((TextView)findViewById(ids[4])).setOnClickListener(this);

		// Cleared so the dialog starts with nothing checked before startPosition is applied.
		this.bitSet.clear();

		// A missing view, a wrong cast or a null cursor is only logged, which leaves the dialog
		// partly built instead of crashing.
		try {
			mList = (ListView) findViewById(ids[9]);
			mList.setOnItemClickListener(this);

			// The source is chosen in this order: a non-null string list wins, then the
			// application list when metaType is 9, and otherwise the cursor.
			if (list != null)
				mList.setAdapter(new MyArrayAdapter(context.getApplicationContext(), ids[1],ids[7], ids[6], ids[12],list,dividerIndex));
			else if (metaType == 9)
				mList.setAdapter(new MyArrayAdapter(context.getApplicationContext(), ids[1],ids[7], ids[6], ids[12],ids[13],apps));
			else{
				// Fast scroll takes its section labels from MyCursorAdapter's SectionIndexer.
				mList.setFastScrollEnabled(true);
				mList.setAdapter(new MyCursorAdapter(context.getApplicationContext(), mCursor,ids[1],columns[0],columns[1],ids[7],ids[8],ids[6]));
			}

			TextView tp = (TextView) findViewById(ids[10]);
			tp.setText(this.context.getString(ids[11]));

			// Example: with startPosition 4, bit 4 is set and the list scrolls to row 4, so the
			// adapter draws that row checked.
			if (startPosition != -1) {
				bitSet.set(startPosition, true);
				mList.setSelection(startPosition);
			}
		} catch (Exception e) {
			SonrLog.e(TAG, "unexpected error: " + e.getMessage());
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back reports the current selection and dismisses the dialog through leave, and only then
		// is the default key handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			leave();
		}

		return super.onKeyDown(keyCode, event);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		((Activity) this.context).onUserInteraction();
		try {
			// Generic motion dispatch is passed to super only from API level 12. On older levels,
			// or if super throws, the method returns false.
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
		// Clicks on ids[5] are taken and ignored. ids[3] reports the selection as it stands, while
		// ids[4] clears it first, so the listener gets an empty BitSet.
		if (id != ids[5]) {
			if (id == ids[3]) {
				leave();
			} else if (id == ids[4]) {
				bitSet.clear();
				leave();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Toggles the clicked row and unchecks all others. Example: if row 2 is checked, a click
		// on row 2 leaves nothing set, and a later click on row 5 sets only bit 5.
		boolean checked = bitSet.get(position);
		bitSet.clear();
		bitSet.set(position, !checked);
		// Only the clicked row's radio button is updated directly. invalidateViews then redraws
		// the other rows so that the earlier choice unchecks.
		RadioButton rb = (RadioButton) view.findViewById(ids[6]); /* Find RadioButton */
		rb.setChecked(bitSet.get(position));
		mList.invalidateViews();

		// The item listener is optional and receives the row's new checked state.
		if (itemClickListener != null)
			itemClickListener.onClick(context,dlgId,position,bitSet.get(position));
	}

	/**
	 * Must be called after onCreate, since mList is null before then and the resulting exception
	 * is only logged. Earlier bits are not cleared, so this adds to the selection rather than
	 * replacing it.
	 */
	public void setSelection(int position){
		try {
			this.mList.setSelection(position); 
			bitSet.set(position, true);
			mList.invalidateViews();
		} catch (Exception e) {
			SonrLog.e(TAG, "unexpected error: " + e.getMessage());
		}
	}
	
	/********************************************** private part ************************************************/

	private void leave() {
		// The listener gets the dialog's live BitSet inside a one-element list, together with
		// BUTTON_NEUTRAL.
		List<BitSet> lb = new ArrayList<BitSet>();
		lb.add(bitSet);
		clickListener.onClick(this.context,dlgId,ISonrDialog.BUTTON_NEUTRAL,lb);
		this.dismiss();
	}


	/**
	 * Binds column1 and column2 of each cursor row into two text views and checks the radio button
	 * from the shared bitSet. The AlphabetIndexer over column1 drives fast scrolling.
	 */
	private class MyCursorAdapter extends CursorAdapter implements SectionIndexer {

		private AlphabetIndexer mAlphabetIndexer;
		private final int layoutId, column1, column2, textId1, textId2,	radioButtonId;
		private LayoutInflater inflater;
		private List<PlaylistDurationCache> cache;

		/* cursor, layout id, item text 1, item text 2, id of inner text field 1, id of inner text field2, RadioButton id  */
		public MyCursorAdapter(Context context, Cursor cursor, int layoutId, int column1, int column2, int textId1, int textId2,int radioButtonId) {
			super(context, cursor, false);
			inflater = LayoutInflater.from(context);
			this.cache = new ArrayList<PlaylistDurationCache>();
			this.layoutId = layoutId;
			this.column1 = column1;
			this.column2 = column2;
			this.textId1 = textId1;
			this.textId2 = textId2;
			this.radioButtonId = radioButtonId;
			// The sections are a space followed by A to Z. AlphabetIndexer expects the cursor to
			// be sorted by column1 for the positions to be right.
			mAlphabetIndexer = new AlphabetIndexer(cursor, column1," ABCDEFGHIJKLMNOPQRSTUVWXYZ");
			mAlphabetIndexer.setCursor(cursor);
		}
		
		/* Returns the cached duration for the position, computing it on first use */
		private long getPlaylistDuration(Context context, int position){
			PlaylistDurationCache pdc = null;
			for (PlaylistDurationCache item : cache){
				if (item.position == position)
					return item.durationMs;
			}
			
			pdc = new PlaylistDurationCache(context, position); 
			cache.add(pdc);
			return pdc.durationMs;
		}
		
		private class PlaylistDurationCache {
			long durationMs;
			int position;
			
			public PlaylistDurationCache(Context context, int position) {
				// Uses the dialog's context rather than the constructor's context parameter.
				SonrPlaylistAll spa = new SonrPlaylistAll(SingleSelectionDialog.this.context);
				this.durationMs = spa.getDuration(position);
				this.position = position;
			}
		}
		
		@Override
		public int getPositionForSection(int sectionIndex) {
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
			TextView txtView = (TextView) view.findViewById(textId1);
			txtView.setText(cursor.getString(column1));
			// The text of the checked row is put in the selected state, so state-dependent styling
			// follows the selection.
			txtView.setSelected(bitSet.get(cursor.getPosition()));
			
			TextView txtView1 = (TextView) view.findViewById(textId2);
			// The value of column2 chooses what the second text shows: -1 hides it, -2 shows a
			// playlist duration looked up by row position, metaType 1 shows the raw long, and
			// anything else is formatted by durationToHMS.
			if (column2 == -1) 
				txtView1.setVisibility(View.GONE);
			else if (column2 == -2) 
				txtView1.setText(SonrHelpers.durationToHMS(getPlaylistDuration(context,cursor.getPosition())));
			else if (metaType == 1)
				txtView1.setText(""+cursor.getLong(column2));
			else
				txtView1.setText(SonrHelpers.durationToHMS(cursor.getLong(column2)));

			RadioButton rb = (RadioButton) view.findViewById(radioButtonId);
			rb.setChecked(bitSet.get(cursor.getPosition()));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The row is inflated without being attached to the parent, and bindView fills it in
			// later.
			return inflater.inflate(layoutId, parent, false);
		}
	}

	/**
	 * Serves either the string list or, when metaType is 9, the application list, whose rows show
	 * each app's label and icon. The same shared bitSet drives the radio buttons.
	 */
	private class MyArrayAdapter extends ArrayAdapter{
		private LayoutInflater inflater;
		private List<String> list;
		private List<ApplicationInfo> apps;
		private PackageManager pm;
		private int itemLayout, textId, radioButtonId,dividerId,iconViewId;

		public MyArrayAdapter(Context context, int resource, int textViewResourceId,int radioButtonId, int dividerViewId,List<String> objects,int dividerIndex) {
			super(context, resource, textViewResourceId, objects);
			this.itemLayout = resource;
			this.textId = textViewResourceId;
			this.radioButtonId = radioButtonId;
			this.dividerId = dividerViewId;
			this.list = objects;
			this.inflater = LayoutInflater.from(context);
		}
		
		public MyArrayAdapter(Context context, int resource, int textViewResourceId,int radioButtonId, int dividerViewId,int iconViewId,List<ApplicationInfo> objects) {
			super(context, resource, textViewResourceId, objects);
			this.itemLayout = resource;
			this.textId = textViewResourceId;
			this.radioButtonId = radioButtonId;
			this.dividerId = dividerViewId;
			this.iconViewId = iconViewId;
			this.apps = objects;
			this.pm = context.getPackageManager();
			this.inflater = LayoutInflater.from(context);
		}


		@Override public View getView(int position,View convertView, ViewGroup parent) {

			// Recycled rows are reused. Divider visibility and checked state are set again on
			// every call, so they never carry over from an earlier row.
			if (convertView == null)
				convertView = this.inflater.inflate(this.itemLayout, null);

			// Example: with dividerIndex 3, only row 3 shows the divider. The application
			// constructor keeps -1, so no row shows one there.
			if (position==dividerIndex) /* Divider line is shown at the divider index */
				((View)convertView.findViewById(this.dividerId)).setVisibility(View.VISIBLE);
			else
				((View)convertView.findViewById(this.dividerId)).setVisibility(View.GONE);


			TextView txtView = (TextView) convertView.findViewById(this.textId);
			if (metaType == 9){
				ImageView imgView = (ImageView) convertView.findViewById(iconViewId);
				imgView.setVisibility(View.VISIBLE);
				// The label and the icon are loaded through the PackageManager every time a row is
				// drawn.
				txtView.setText(apps.get(position).loadLabel(this.pm));
				imgView.setImageDrawable(apps.get(position).loadIcon(this.pm));
			}else
				txtView.setText(list.get(position));
			
			txtView.setSelected(bitSet.get(position));

			RadioButton rb = (RadioButton) convertView.findViewById(this.radioButtonId);
			rb.setChecked(bitSet.get(position));
			return convertView;
		}
	}
}
