/*
 * Shows a title and a text field capped at a given length, then hands the result to the caller's
 * listener with dialog id 0 and closes. A text watcher keeps the field within the cap while
 * typing, and one click handler serves both buttons, hiding the keyboard before building the
 * result.
 */
package com.brasaren.alarm.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
 * Prompt for a new name of at most mMax characters. Confirm reports BUTTON_POSITIVE with the
 * name; cancel reports BUTTON_NEGATIVE with an empty list.
 */
public class NewNameDialog extends Dialog implements View.OnClickListener {
	
	private Context context;
	private ISonrDialog.OnClickListener clickListener;
	private EditText text;
	
	private String mTitle;
	private String mHint;
	/**
	 * Length cap, enforced by truncation in afterTextChanged.
	 */
	private int mMax;
	
	private static final String TAG = NewNameDialog.class.getSimpleName();

	public NewNameDialog(Context context, ISonrDialog.OnClickListener onClick, String title, String hint, int max) {
		// Create custom dialog
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.context = context;
		clickListener = onClick;
		mTitle = title;
		mHint = hint;
		mMax = max;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.new_name_dialog);
		
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(mTitle);
		
		Button btn = (Button) findViewById(R.id.cancelDialog);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.confirmDialog);
		btn.setOnClickListener(this);
		
		text = (EditText) findViewById(R.id.newname);
		text.setHint(mHint);
		
		text.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			// Truncates over-long input: pasting 14 characters with mMax 10 keeps the first 10.
			// setText re-enters this watcher, which then finds the length within bounds and stops,
			// and setSelection puts the cursor back at the end.
			public void afterTextChanged(Editable s) {
				String msg = text.getText().toString();
				if (msg.length() > mMax) {
					msg = msg.substring(0, mMax);
					text.setText(msg);
					text.setSelection(msg.length());
				}
			}
		});
	
	}

	@Override
	public void onClick(View v) {
		try {
			// Hiding the keyboard is best effort; any exception is ignored so the result is still
			// delivered.
			InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(text.getWindowToken(), 0);
		} catch (Exception ex) {}

		try {
			List<String> msg = new ArrayList<String>();
			
			if (v.getId() == R.id.confirmDialog) {
				String name = text.getText().toString();
				
				// A blank or whitespace-only name falls back to the hint, so confirm reports the
				// hint text rather than an empty name.
				name = name.trim();
				if (name.length() <= 0)
					name = mHint;
				
				msg.add(name);
				
				clickListener.onClick(context, 0, ISonrDialog.BUTTON_POSITIVE, msg);
			} else {
				clickListener.onClick(context, 0, ISonrDialog.BUTTON_NEGATIVE, msg);
			}
		} catch (Exception e) {
			SonrLog.e(TAG, "unexpected error: " + e.getMessage());
		}
		
		dismiss();		
	}
}
