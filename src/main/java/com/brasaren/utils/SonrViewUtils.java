/*
 * Helpers that act directly on the views passed in and keep no state except the one static click
 * time that isDoubleClick shares across every view, and each RepeatListener's press state. The
 * fades go through the view's ViewPropertyAnimator and its alpha property, the transient alphas
 * through a view animation, and RepeatListener drives repeated clicks from a main-looper handler
 * that the touch events start and stop.
 */
package com.brasaren.utils;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ScrollView;

/**
 * View helpers shared by the screens.
 * Two kinds of alpha are used: setAlpha sets the view's own alpha property, while
 * setAlphaTransient and smoothSetAlpha hold the alpha in a filled-after AlphaAnimation, so each of
 * those two replaces what the other left behind.
 */
public class SonrViewUtils {
    /** Taps closer together than this count as a double click. */
    private static final long DOUBLE_CLICK_TIME = 500;

    /** Set one window back, so that the first click after start is never a double click. */
    private static long lastClickTime = -DOUBLE_CLICK_TIME;

    public static void setAlpha(View v, float alpha) {
        // An alpha left by setAlphaTransient or smoothSetAlpha still applies on top of this value,
        // multiplied with it.
        v.setAlpha(alpha);
    }

    /**
     * Applies the alpha at once as a zero-length animation that stays applied.
     */
    public static void setAlphaTransient(View v, float alpha) {
        AlphaAnimation anim = new AlphaAnimation(alpha, alpha);
        // Zero duration with fillAfter holds the value from the first frame until another
        // animation replaces it or the view's animation is cleared.
        anim.setDuration(0);
        anim.setFillAfter(true);
        v.startAnimation(anim);
    }

    /**
     * Animates from one alpha to the other; the end value stays applied.
     */
    public static void smoothSetAlpha(View v, float from, float to) {
        AlphaAnimation anim = new AlphaAnimation(from, to);
        // config_shortAnimTime is the platform's short animation length in ms.
        anim.setDuration(v.getResources().getInteger(android.R.integer.config_shortAnimTime));
        anim.setFillAfter(true);
        v.startAnimation(anim);
    }

    /**
     * hide fades the view out and then makes it GONE; otherwise it is made VISIBLE and faded in.
     * A view already in the requested state is left alone.
     */
    public static void smoothFade(final View v, boolean hide, int durationMs) {
        // Cancelling skips the end action of a running fade-out, so a view shown now is not made
        // GONE afterward.
        v.animate().cancel();
        if (hide) {
            if (v.getVisibility() != View.VISIBLE) {
                // Alpha is reset even though nothing fades, in case a cancelled fade-in left the
                // view partly transparent.
                v.setAlpha(1f);
                return;
            }
            v.animate().alpha(0f).setDuration(durationMs).withEndAction(new Runnable() {
                @Override
                public void run() {
                    v.setVisibility(View.GONE);
                    // Full alpha again, so a later plain setVisibility shows the view.
                    v.setAlpha(1f);
                }
            });
        } else {
            // A view already VISIBLE keeps its current alpha and fades from there, so fading in
            // after a cancelled fade-out resumes without a jump.
            if (v.getVisibility() != View.VISIBLE) {
                v.setAlpha(0f);
                v.setVisibility(View.VISIBLE);
            }
            v.animate().alpha(1f).setDuration(durationMs);
        }
    }

    public static void smoothScrollY(ScrollView scrollView, int y) {
        // Keeps the horizontal scroll and animates only the vertical one.
        scrollView.smoothScrollTo(scrollView.getScrollX(), y);
    }

    /**
     * Enables or disables every descendant of vg; vg itself is left as it is.
     */
    public static void disableEnableControls(boolean enable, ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            // Disabling a group does not disable its children, hence the walk over every
            // descendant.
            child.setEnabled(enable);
            if (child instanceof ViewGroup) {
                disableEnableControls(enable, (ViewGroup) child);
            }
        }
    }

    /**
     * True when called again within DOUBLE_CLICK_TIME of the last accepted click, on any view.
     * Only accepted clicks restart the window, so steady fast tapping still gets through.
     */
    public static boolean isDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        // Clicks at 1000 and 1300 ms: the second is a double click; a third at 1600 ms is 600 ms
        // after the accepted one, so it passes.
        if (now - lastClickTime < DOUBLE_CLICK_TIME) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /**
     * Called from onDestroy: drops the drawable callbacks of the activity's views, so drawables
     * that outlive the activity do not keep its views and context.
     */
    public static void releaseActivityContext(Activity activity) {
        // The decor view is the root of the window, so every view of the activity is reached.
        releaseDrawables(activity.getWindow().getDecorView());
    }

    private static void releaseDrawables(View v) {
        Drawable d = v.getBackground();
        if (d != null) {
            // A drawable holds its view as its callback; clearing it breaks that link.
            d.setCallback(null);
        }
        if (v instanceof ImageView) {
            d = ((ImageView) v).getDrawable();
            if (d != null) {
                d.setCallback(null);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                releaseDrawables(vg.getChildAt(i));
            }
        }
    }

    /**
     * Touch listener for +/- buttons: clicks once on press, then after initialInterval clicks
     * every normalInterval while held. setFastInterval switches to a faster repeat once the
     * button has been held for a longer time, counted from the press.
     */
    public static class RepeatListener implements View.OnTouchListener {
        /**
         * The delayed first repeat and all repeats after it run on the main looper.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final int initialInterval;
        private final int normalInterval;
        private final View.OnClickListener clickListener;
        /**
         * -1 means no fast phase; setFastInterval turns one on.
         */
        private int fastHoldTime = -1;
        private int fastInterval;
        private long downTime;
        private View downView;

        private final Runnable handlerRunnable = new Runnable() {
            @Override
            public void run() {
                int interval = normalInterval;
                // Measured with uptimeMillis, the same clock as downTime; a hold time of 2000
                // switches to fastInterval on the first repeat 2000 ms or more after the press.
                if (fastHoldTime >= 0 && SystemClock.uptimeMillis() - downTime >= fastHoldTime) {
                    interval = fastInterval;
                }
                // Reposted before the click, so the time the listener takes does not push the next
                // repeat back.
                handler.postDelayed(this, interval);
                clickListener.onClick(downView);
            }
        };

        public RepeatListener(int initialInterval, int normalInterval, View.OnClickListener clickListener) {
            this.initialInterval = initialInterval;
            this.normalInterval = normalInterval;
            this.clickListener = clickListener;
        }

        public void setFastInterval(int holdTime, int interval) {
            fastHoldTime = holdTime;
            fastInterval = interval;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Drops repeats still queued from an earlier press.
                    handler.removeCallbacks(handlerRunnable);
                    downTime = SystemClock.uptimeMillis();
                    downView = view;
                    view.setPressed(true);
                    handler.postDelayed(handlerRunnable, initialInterval);
                    // The first click is immediate; repeats start only after initialInterval.
                    clickListener.onClick(view);
                    // Consuming every event keeps the gesture with this listener, so the view's
                    // own click handling never runs.
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Moving the finger off the view does not stop the repeats; only up or cancel
                    // do.
                    handler.removeCallbacks(handlerRunnable);
                    if (downView != null) {
                        downView.setPressed(false);
                    }
                    downView = null;
                    return true;
                default:
                    return true;
            }
        }
    }
}
