/*
 * Shows a small dialog with the given icon and title plus two buttons. A tap on either button is
 * reported to the caller's ISonrDialog.OnItemClickListener, and the dialog then closes.
 */
package com.brasaren.alarm.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasaren.alarmdock.R;
import com.brasaren.widget.interfaces.ISonrDialog;

public class MusicOptionsDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private CharSequence mTitle;
    private ISonrDialog.OnItemClickListener listener;
    private Drawable mIcon;

    public MusicOptionsDialog(Context context, ISonrDialog.OnItemClickListener listener, Drawable icon, CharSequence title) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.context = context;
        this.listener = listener;
        this.mTitle = title;
        this.mIcon = icon;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.music_options_dialog);
        ((ImageView) findViewById(R.id.icon)).setImageDrawable(mIcon);
        ((TextView) findViewById(R.id.title)).setText(mTitle);
        findViewById(R.id.removeApp).setOnClickListener(this);
        findViewById(R.id.addApp).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The checked flag is always false; the listener tells the two buttons apart only by the
        // view id passed as which.
        final boolean selected = false;
        switch (v.getId()) {
        case R.id.removeApp:
        case R.id.addApp:
            listener.onClick(context, 0, v.getId(), selected);
            break;
        }
        // Every click that reaches here dismisses the dialog, after the listener has run for
        // either button.
        dismiss();
    }

}
