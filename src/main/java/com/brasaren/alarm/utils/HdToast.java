/*
 * Shows a custom-layout toast near the top of the screen. The most recently shown toast is kept in
 * a static field so that each new show, and each cancel call, first removes the previous one.
 */
package com.brasaren.alarm.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brasaren.alarmdock.R;

public class HdToast {

    /**
     * Toast from the last show call; cancel resets it to null.
     */
    private static Toast lastToast;

    static public void show(Context context, View parentView, View viewForYShift, int marginY, int duration, String msg) {
        if (lastToast != null) {
            lastToast.cancel();
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.hd_toast, (ViewGroup) parentView.findViewById(R.id.toast_layout_root));
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(msg);

        // A marginY of -1 asks for a derived offset. With viewForYShift, e.g. a view whose top
        // sits at 420 px on screen, the toast goes 420 px from the top; without a view it falls
        // back to 150.
        if (marginY == -1) {
            if (viewForYShift != null) {
                int[] location = new int[] { 0, 0 };
                viewForYShift.getLocationOnScreen(location);
                marginY = location[1];
            } else {
                marginY = 150;
            }
        }

        Toast toast = new Toast(context.getApplicationContext());
        toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, marginY);
        // A negative duration becomes LENGTH_LONG; any other value is passed through unchanged.
        toast.setDuration(duration < 0 ? Toast.LENGTH_LONG : duration);
        toast.setView(layout);
        lastToast = toast;
        toast.show();
    }

    static public void cancel() {
        if (lastToast != null) {
            lastToast.cancel();
        }
        lastToast = null;
    }
}
