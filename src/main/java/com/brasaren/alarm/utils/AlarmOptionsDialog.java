/*
 * Shows a full-screen translucent menu of alarm actions under the given title. A tap on an action
 * item is forwarded to the listener with the tapped view's id, and then the dialog closes. The
 * sort item instead flips the stored sort-by-alarm-time preference, updates its switch and reports
 * the new value, leaving the dialog open.
 */
package com.brasaren.alarm.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brasaren.alarm.preferences.AlarmsPreferences;
import com.brasaren.alarmdock.R;
import com.brasaren.widget.interfaces.ISonrDialog;

public class AlarmOptionsDialog extends Dialog implements View.OnClickListener{
	private Context context;
	private ISonrDialog.OnItemClickListener listener;
	private String title;
	private CompoundButton sortView;
	
	/**
	 * Only stores the values; views are looked up later in onCreate, so the title shown is the one
	 * passed here.
	 */
	public AlarmOptionsDialog(Context context, ISonrDialog.OnItemClickListener listener, String title) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		
		this.context = context;
		this.listener = listener;
		this.title = title;
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarm_options_dialog);
		
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(title);
		
		findViewById(R.id.duplicate).setOnClickListener(this);
		findViewById(R.id.rename).setOnClickListener(this);
		findViewById(R.id.edit).setOnClickListener(this);
		findViewById(R.id.preview).setOnClickListener(this);
		findViewById(R.id.sort).setOnClickListener(this);
		findViewById(R.id.deleteAll).setOnClickListener(this);
		
		// The switch starts from the stored preference, not from any earlier state of this dialog.
		sortView = (CompoundButton)findViewById(R.id.sortSwitch);
		sortView.setChecked(AlarmsPreferences.getSortByAlarmTime());
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit:
		case R.id.preview:
		case R.id.duplicate:
		case R.id.rename:
		case R.id.deleteAll:
			// Every action reports position 0 with the view id as the item and false, so the
			// listener tells the actions apart only by the id.
			listener.onClick(context, 0, v.getId(), false);		
			break;
		case R.id.sort:
			// Reads the stored preference, not the switch, to get the new value: a stored false
			// becomes true, is saved, checks the switch and is passed to the listener.
			boolean sort = !AlarmsPreferences.getSortByAlarmTime();
			AlarmsPreferences.setSortByAlarmTime(sort);
			sortView.setChecked(sort);
			
			listener.onClick(context, 0, R.id.sort, sort);
			// toggling the sort keeps the dialog open
			return;
		}
		// Reached for the five action ids and for any id the switch does not list.
		dismiss();
	}
}
