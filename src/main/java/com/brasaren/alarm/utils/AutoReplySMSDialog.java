/*
 * onCreate builds the editor and attaches a TextWatcher that caps the text and restores or inserts
 * the required suffix. The watcher also updates the remaining-characters counter and greys the
 * suffix. Setting msgText at the end of onCreate runs that watcher once. Reset loads defaultMsg
 * and hides the keyboard. Confirm and cancel both hide the keyboard and dismiss. Every key, touch
 * and generic motion event is reported to the owning activity's onUserInteraction, so the context
 * must be an Activity.
 */
package com.brasaren.alarm.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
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
 * Editor for the auto-reply SMS. It keeps a fixed suffix in the text, shows it grey, and on
 * confirm passes the trimmed text to the listener with BUTTON_POSITIVE.
 */
public class AutoReplySMSDialog extends Dialog implements View.OnClickListener{
	private static final String TAG = AutoReplySMSDialog.class.getSimpleName();
	
	private Button confirmButton;
	private Button cancelButton;
	private EditText text;
	private String msgText;
	private Context context;
	private String groupName;
	private ISonrDialog.OnClickListener clickListener;
	private int id;
	private TextView countText;
	private TextView resetText;
	private String defaultMsg;
	
	/**
	 * Limit enforced by the watcher; the counter shows this minus the current length.
	 */
	private static final int MAX_MSG_LENGTH = 144;
	
	public AutoReplySMSDialog(Activity context, int id, ISonrDialog.OnClickListener onClicker, String msgText, String defaultMsg, String groupName) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		
		this.context = context;
		this.clickListener = onClicker;
		this.msgText = msgText;
		this.defaultMsg = defaultMsg;
		this.groupName = groupName;
		this.id = id;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.auto_reply_dialog);
		
		TextView group = (TextView) findViewById(R.id.group);
		group.setText(groupName);
		
		cancelButton = (Button) findViewById(R.id.cancelDialog);
		cancelButton.setOnClickListener(this);
		 
		confirmButton = (Button) findViewById(R.id.confirmDialog);
		confirmButton.setOnClickListener(this);
		
		resetText = (TextView) findViewById(R.id.reset);
		resetText.setOnClickListener(this);
		
		countText = (TextView) findViewById(R.id.count);
		
		text = (EditText) findViewById(R.id.autoReplyText);
		text.addTextChangedListener(new TextWatcher() {
			// Last text seen that contained the suffix; it stays null until the first such text
			// and is used to undo edits that break the suffix.
			String lastText = null;
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String str = text.getText().toString();
				
				// Text over the limit is cut back and set again, which re-enters this watcher with
				// the shorter text; for example, 150 characters become the first 144.
				if (str.length() > MAX_MSG_LENGTH) {
					str = str.substring(0, MAX_MSG_LENGTH);
					
					text.setText(str);
					text.setSelection(text.length());
				}
                else {
                    // The check against lastText ends the recursion that the setText calls below
                    // start: each pass ends once the text being set equals lastText.
                    if (lastText == null || (lastText != null && !str.contentEquals(lastText))) {
                        // fixed suffix that must stay in the message and is shown greyed out
                        String sub = " to reach me in an emergency please reply with 'e'";
                        int start = str.indexOf(sub);

                        // If an edit broke the suffix, the built-in default message is used the
                        // first time and the last valid text after that; for example, deleting one
                        // character inside the suffix brings back the previous text.
                        if (start < 0) {
                            if (lastText == null) {
                                str = "I'm not available right now, to reach me in an emergency please reply with 'e'";
                            }
                            else {
                                str = lastText;
                            }

                            // Recomputed because str was replaced.
                            start = str.indexOf(sub);
                        }
                        else {
                            lastText = str;
                        }

                        countText.setText("" + (MAX_MSG_LENGTH - str.length()));

                        // The selection is clamped because the restored text can be shorter than
                        // the edited one.
                        int startPosition = Math.min(text.getSelectionStart(), str.length());
                        int endPosition = Math.min(text.getSelectionEnd(), str.length());

                        // A cursor or selection end strictly inside the suffix is moved to the
                        // start of the text, so typing cannot land in the fixed part.
                        if (startPosition > start && startPosition < (start + sub.length())) {
                            startPosition = 0;
                        }
                        if (endPosition > start && endPosition < (start + sub.length())) {
                            endPosition = 0;
                        }

                        Spannable spannableString = new SpannableString(str);
                        ForegroundColorSpan spans[] = spannableString.getSpans(0, spannableString.length(), ForegroundColorSpan.class);

                        for (ForegroundColorSpan span : spans) {
                            spannableString.removeSpan(span);
                        }

                        // Greys exactly the suffix range; the exclusive flags keep text typed at
                        // its edges from taking the grey colour.
                        spannableString
                                .setSpan(new ForegroundColorSpan(Color.argb(255, 153, 153, 153)), start, (start + sub.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        text.setText(spannableString);
                        text.setSelection(startPosition, endPosition);
                    }
                }
			}
		});
		// This runs the watcher, so a msgText lacking the suffix is replaced by the built-in
		// default message.
		text.setText(msgText);
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		((Activity) context).onUserInteraction();
		
		// Generic motion dispatch exists only from HONEYCOMB_MR1 on; on older versions, or if
		// dispatch throws, the event is reported as not handled.
		try{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				return super.dispatchGenericMotionEvent(ev);
			}
		}catch(Exception ex){}

		return false;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		((Activity) context).onUserInteraction();
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		((Activity) context).onUserInteraction();
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * defaultMsg passes through the same watcher, so it is capped and must contain the suffix or
	 * the last valid text comes back.
	 */
	public void reset(View v) {
		text.setText(defaultMsg);
		
		try {
			InputMethodManager inputManager = (InputMethodManager)
	                context.getSystemService(Context.INPUT_METHOD_SERVICE); 
			
			inputManager.hideSoftInputFromWindow(text.getWindowToken(), 0);
		} catch (Exception e) {}
	}
	
	@Override
	public void onClick(View v) {
		if (v == resetText) {
			reset(v);
		}
		else {
			try {
				InputMethodManager inputManager = (InputMethodManager)
		                context.getSystemService(Context.INPUT_METHOD_SERVICE); 
				
				inputManager.hideSoftInputFromWindow(text.getWindowToken(), 0);
			} catch (Exception e) {}
			
			try{
				List<String> data = new ArrayList<String>();
				
				// Only confirm reports to the listener, with the constructor's id and a
				// one-element list holding the trimmed text; cancel just dismisses.
				if (v.getId() == R.id.confirmDialog) {
					String msg = text.getText().toString();
					msg = msg.trim();
					
					data.add(msg);
					clickListener.onClick(context, id, ISonrDialog.BUTTON_POSITIVE, data);
				}
			}catch(Exception ex){
				SonrLog.e(TAG, "unexpected error: " + ex.getMessage());
			}
			dismiss();
		}
	}
}
