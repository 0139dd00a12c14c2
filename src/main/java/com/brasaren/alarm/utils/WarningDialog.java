/*
 * Shows a full-screen translucent dialog with a message, a confirm button and an optional cancel
 * button, and reports the outcome to an ISonrDialog.OnClickListener only when the dialog is
 * dismissed. The constructors just store settings, and onCreate reads them to build the views, so
 * changing a field after the dialog is created has no effect on the layout. Both buttons go to
 * onClick, which records whether confirm was pressed and then dismisses. The dismiss listener
 * turns that flag and the checkbox state into a positive or negative callback tagged with the
 * caller's id. Any other dismissal, such as a back press, is reported as negative.
 */
package com.brasaren.alarm.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brasaren.alarmdock.R;
import com.brasaren.dock.SonrLog;
import com.brasaren.widget.interfaces.ISonrDialog;

import java.util.ArrayList;
import java.util.List;

public class WarningDialog extends Dialog implements android.view.View.OnClickListener {
	private final static String TAG = WarningDialog.class.getSimpleName();
	private Context context;
	private ISonrDialog.OnClickListener clickListener;
	/**
	 * Set only by the confirm button and never cleared; the dismiss listener uses it to choose
	 * between BUTTON_POSITIVE and BUTTON_NEGATIVE.
	 */
	private boolean confirmed;
	private String message;
	private boolean noCancel;
	private boolean isReminder;	
	/**
	 * Caller-chosen value passed back unchanged in every callback, so one listener can tell
	 * several dialogs apart.
	 */
	private int id;
	private String customCancelTxt = null;
	private String customCheckBoxTxt = null;
	
	public WarningDialog(Context context, int id, ISonrDialog.OnClickListener onClick, String message) {	
		super(context,android.R.style.Theme_Translucent_NoTitleBar);	
		this.context = context; 
		this.clickListener = onClick;	
		this.message = message;
		this.noCancel = false;
		this.isReminder = false;
		this.id = id;	
	}
	
	/**
	 * Leaves isReminder at its default false, so this behaves like the first constructor except
	 * that noCancel can be chosen.
	 */
	public WarningDialog(Context context, int id, ISonrDialog.OnClickListener onClick, String message, boolean noCancel) {	
		super(context,android.R.style.Theme_Translucent_NoTitleBar);	
		this.context = context; 
		this.clickListener = onClick;	
		this.message = message;
		this.noCancel = noCancel;
		this.id = id;	
	}
	
	public WarningDialog(Context context, int id, ISonrDialog.OnClickListener onClick, String message, boolean noCancel,boolean isReminder) {	
		super(context,android.R.style.Theme_Translucent_NoTitleBar);	
		this.context = context; 
		this.clickListener = onClick;	
		this.message = message;
		this.noCancel = noCancel;
		this.isReminder = isReminder;
		this.id = id;	
	}

    public WarningDialog(Context context, int id, ISonrDialog.OnClickListener onClick, String message, boolean noCancel,
                         boolean isReminder, String customCancelTxt) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.context = context;
        this.clickListener = onClick;
        this.message = message;
        this.noCancel = noCancel;
        this.isReminder = isReminder;
        this.id = id;
        this.customCancelTxt = customCancelTxt;
    }

    public WarningDialog(Context context, int id, ISonrDialog.OnClickListener onClick, String message, boolean noCancel,
        boolean isReminder, String customCancelTxt, String customCheckBoxtTxt) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.context = context;
        this.clickListener = onClick;
        this.message = message;
        this.noCancel = noCancel;
        this.isReminder = isReminder;
        this.id = id;
        this.customCancelTxt = customCancelTxt;
        this.customCheckBoxTxt = customCheckBoxtTxt;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.warning_dialog);	

		// setup buttons:
		final Button cancel =(Button)findViewById(R.id.cancelDialog);
		// With noCancel the cancel button is removed and gets no listener, so the dialog can only
		// be left by confirming or by dismissing it some other way.
		if(noCancel)
			cancel.setVisibility(View.GONE);
		else{
            cancel.setOnClickListener(this);
            if (customCancelTxt != null) {
                cancel.setText(customCancelTxt);
            }
        }
        // The checkbox is made visible only when label text was supplied.
        if (customCheckBoxTxt != null) {
            CheckBox cbx = (CheckBox) findViewById(R.id.checkBox);
            cbx.setVisibility(View.VISIBLE);
            cbx.setText(customCheckBoxTxt);
        }

		Button ok =(Button)findViewById(R.id.confirmDialog);
		ok.setOnClickListener(this);
		
		final TextView text =(TextView)findViewById(R.id.text);
		text.setText(this.message);
		
		// if this is a reminder, update the widgets:
		if(this.isReminder){	
			TextView title = (TextView)findViewById(R.id.title);
			title.setText(context.getString(R.string.reminder));
			title.setBackgroundColor(Color.parseColor(context.getString(R.color.base_blue_color)));		
		}
		
		// Reporting from the dismiss listener rather than from onClick means the callback fires
		// once per dismissal, whatever closed the dialog.
		this.setOnDismissListener(new OnDismissListener() {	
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(clickListener != null){		
                    // The checkbox state reaches the listener only as null versus non-null: an
                    // empty list means checked, null means unchecked.
                    List<String> msg = null;

                    if (((CheckBox) findViewById(R.id.checkBox)).isChecked()) {
                        msg = new ArrayList<String>();
                    }
                    if (confirmed) {
                        clickListener.onClick(context, id, ISonrDialog.BUTTON_POSITIVE, msg);
                    } else {
                        clickListener.onClick(context, id, ISonrDialog.BUTTON_NEGATIVE, msg);
                    }
				}
			}
		});
	}
	
	
	@Override
	public void onClick(View v) {
		try{
			// Only the confirm button sets the flag; the cancel button falls through to dismiss
			// and is reported as negative.
			if(v.getId()== R.id.confirmDialog){				
				this.confirmed = true;		
			}
		}catch(Exception e){
			SonrLog.e(TAG, "unexpected error: " + e.getMessage());
		}
		this.dismiss();
	}	
}
