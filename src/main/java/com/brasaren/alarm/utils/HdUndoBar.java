/*
 * Drives one undo bar view between shown and hidden: showUndoBar stores the token, sets the
 * message and schedules a timed confirm, and either the undo button or that timer ends the state
 * by hiding the bar and handing the token to the listener. Every hide cancels the pending timer,
 * so a token gets at most one callback, and showing a new message replaces the old token without
 * confirming it. Save and restore carry a showing bar across recreation.
 */
package com.brasaren.alarm.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.brasaren.alarmdock.R;

/**
 * Undo bar over the undo_bar layout the caller passes (R.id.msg holds the message, R.id.undo is
 * the undo button). Undo hides the bar and calls onUndo. When the bar times out it hides and calls
 * onConfirm, so the action becomes final. hideUndoBar only hides: a caller that hides the bar
 * itself commits whatever is pending on its own.
 */
public class HdUndoBar {
    public interface UndoListener {
        void onUndo(Parcelable token);

        void onConfirm(Parcelable token);
    }

    /**
     * In ms, so five seconds.
     */
    private static final int DEFAULT_HIDE_DELAY = 5000;
    private static final String KEY_MESSAGE = "HdUndoBar.message";
    private static final String KEY_TOKEN = "HdUndoBar.token";
    private static final String KEY_HIDE_DELAY = "HdUndoBar.hideDelay";

    private final View mBarView;
    private final TextView mMessageView;
    private final UndoListener mUndoListener;
    /**
     * Bound to the main looper, so the confirm always runs on the UI thread.
     */
    private final Handler mHideHandler = new Handler(Looper.getMainLooper());

    private CharSequence mUndoMessage;
    private Parcelable mUndoToken;
    private int mHideDelay;
    private boolean mVisible;

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            // The token is read first because hideUndoBar sets mUndoToken to null.
            Parcelable token = mUndoToken;
            hideUndoBar(false);
            mUndoListener.onConfirm(token);
        }
    };

    public HdUndoBar(View undoBarView, UndoListener undoListener) {
        mBarView = undoBarView;
        mUndoListener = undoListener;
        // The passed view must contain R.id.msg and R.id.undo; without R.id.undo the constructor
        // throws on the null view.
        mMessageView = (TextView) mBarView.findViewById(R.id.msg);
        mBarView.findViewById(R.id.undo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Parcelable token = mUndoToken;
                hideUndoBar(false);
                mUndoListener.onUndo(token);
            }
        });
        // Starts GONE with alpha 0, so the first animated show fades in from transparent.
        hideUndoBar(true);
    }

    /**
     * Shows the bar with the message; token comes back in onUndo or onConfirm. hideDelay is the
     * time in ms until the bar confirms by itself; 0 uses DEFAULT_HIDE_DELAY.
     */
    public void showUndoBar(boolean immediate, CharSequence message, Parcelable token, int hideDelay) {
        mUndoToken = token;
        mUndoMessage = message;
        // A hideDelay of 0 or -1 gives 5000 ms; 3000 gives 3000 ms.
        mHideDelay = hideDelay > 0 ? hideDelay : DEFAULT_HIDE_DELAY;
        mMessageView.setText(mUndoMessage);

        // Drops the timer of a bar already showing, so the new token gets its full delay and the
        // old token is never confirmed.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, mHideDelay);

        mVisible = true;
        // The running animation is cancelled before VISIBLE is set, so anything a cancelled
        // fade-out does on ending comes first and is overridden.
        mBarView.animate().cancel();
        mBarView.setVisibility(View.VISIBLE);
        if (immediate) {
            mBarView.setAlpha(1);
        } else {
            // setListener(null) clears the fade-out's GONE listener, which the view's animator
            // would otherwise keep for this fade-in.
            mBarView.animate()
                    .alpha(1)
                    .setDuration(mBarView.getResources().getInteger(android.R.integer.config_shortAnimTime))
                    .setListener(null);
        }
    }

    /**
     * Hides the bar without calling the listener.
     */
    public void hideUndoBar(boolean immediate) {
        // Cancelling the timer first means a hide by undo, timeout or the caller never leads to a
        // later onConfirm.
        mHideHandler.removeCallbacks(mHideRunnable);
        mVisible = false;
        mUndoToken = null;
        mUndoMessage = null;
        mBarView.animate().cancel();
        if (immediate) {
            mBarView.setVisibility(View.GONE);
            // Alpha 0 here matches the starting point of the next fade-in.
            mBarView.setAlpha(0);
        } else {
            mBarView.animate()
                    .alpha(0)
                    .setDuration(mBarView.getResources().getInteger(android.R.integer.config_shortAnimTime))
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mBarView.setVisibility(View.GONE);
                        }
                    });
        }
    }

    public boolean isVisible() {
        return mVisible;
    }

    /**
     * Saves the message and token of a showing bar into the caller's state.
     */
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved for a hidden bar, so restore finds no message and the bar stays hidden.
        if (mVisible) {
            outState.putCharSequence(KEY_MESSAGE, mUndoMessage);
            outState.putParcelable(KEY_TOKEN, mUndoToken);
            outState.putInt(KEY_HIDE_DELAY, mHideDelay);
        }
    }

    /**
     * Shows the bar again, with a fresh timeout, if it was showing when the state was saved.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            CharSequence message = savedInstanceState.getCharSequence(KEY_MESSAGE);
            // A missing or empty message means no bar was showing; a bar shown with an empty
            // message is therefore not restored.
            if (!TextUtils.isEmpty(message)) {
                // getInt gives 0 when no delay was saved, which showUndoBar turns into
                // DEFAULT_HIDE_DELAY.
                showUndoBar(true, message, savedInstanceState.getParcelable(KEY_TOKEN),
                        savedInstanceState.getInt(KEY_HIDE_DELAY));
            }
        }
    }
}
