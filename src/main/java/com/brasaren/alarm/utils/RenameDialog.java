package com.brasaren.alarm.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brasaren.alarmdock.R;
import com.brasaren.dock.SonrLog;
import com.brasaren.widget.interfaces.ISonrDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Rename prompt. Results go back tagged with the id passed in: BUTTON_POSITIVE with the new name,
 * or BUTTON_NEGATIVE with an empty list.
 */
public class RenameDialog extends Dialog implements View.OnClickListener {
	
	private Context context;
	private ISonrDialog.OnClickListener clickListener;
	private EditText text;
	
	private String title;
	private String message;
	private String newName;
	private int id;
	
	private static final String TAG = RenameDialog.class.getSimpleName();
	
	public RenameDialog(Context context, int id, ISonrDialog.OnClickListener onClick, String title, String message, String newName) {
		// Create custom dialog
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		
		this.context = context;
		clickListener = onClick;
		
		this.title = title;
		this.message = message;
		this.newName = newName;
		this.id = id;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.rename_dialog);
		
		Button btn = (Button) findViewById(R.id.cancelDialog);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.confirmDialog);
		btn.setOnClickListener(this);
		
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(this.title);
		TextView from = (TextView) findViewById(R.id.oldname);
		from.setText(" " + message);
		
		text = (EditText) findViewById(R.id.newname);
		text.setHint(newName != null ? newName : "");
	}

	@Override
	public void onClick(View v) {
		try {
			InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(text.getWindowToken(), 0);
		} catch (Exception ex) {}

		try {
			List<String> msg = new ArrayList<String>();
			
			if (v.getId() == R.id.confirmDialog) {
				String name = text.getText().toString();
				
				// Empty input takes newName. If the trimmed name is still empty, it is reported as
				// BUTTON_NEGATIVE, the same as cancel. With newName null and an empty field, the empty input
				// is kept and reported as BUTTON_NEGATIVE.
				if (name.length() == 0 && newName != null)
					name = newName;
				name = name.trim();
				if (name.length() > 0) {
					msg.add(name);
					clickListener.onClick(context, id, ISonrDialog.BUTTON_POSITIVE, msg);
				} else
					clickListener.onClick(context, id, ISonrDialog.BUTTON_NEGATIVE, msg);
			} else
				clickListener.onClick(context, id, ISonrDialog.BUTTON_NEGATIVE, msg);
		} catch (Exception e) {
			SonrLog.e(TAG, "unexpected error: " + e.getMessage());
		}
		
		// Runs even if the listener throws, so the dialog always closes.
		dismiss();		
	}
}
