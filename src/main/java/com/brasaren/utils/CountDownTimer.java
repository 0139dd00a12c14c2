/*
 * Counts down on the main looper: start stamps the elapsed-realtime start and posts a first
 * message, and each message computes the time left, then either calls onFinish or calls onTick and
 * posts the next message. cancel sets a flag and drops pending messages; the flag is checked both
 * before and after onTick, so a cancel made inside onTick stops the chain. Both paths hold the
 * timer's lock.
 */
package com.brasaren.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * Shaped like android.os.CountDownTimer, but a duration of Long.MAX_VALUE runs with no end.
 * The platform class adds the duration to the current time and overflows, so it finishes at
 * once; here the time left is the duration less the time since start, which cannot overflow, so
 * callers that read the time since start as duration - millisUntilFinished (PlayMe's fade-in)
 * get it right. Callbacks run on the main looper.
 */
public abstract class CountDownTimer {
    private static final int MSG = 1;

    private final long mMillisInFuture;
    private final long mCountdownInterval;
    private long mStartTime;
    private boolean mCancelled = false;

    public CountDownTimer(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
    }

    public synchronized final void cancel() {
        mCancelled = true;
        mHandler.removeMessages(MSG);
    }

    public synchronized final CountDownTimer start() {
        mCancelled = false;
        // A zero or negative duration finishes synchronously inside start, on the caller's thread,
        // with no tick.
        if (mMillisInFuture <= 0) {
            onFinish();
            return this;
        }
        // elapsedRealtime keeps counting through deep sleep, so the countdown follows real time
        // while the device sleeps.
        mStartTime = SystemClock.elapsedRealtime();
        // The first message goes out at once, so onTick first sees nearly the full duration.
        mHandler.sendMessage(mHandler.obtainMessage(MSG));
        return this;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            synchronized (CountDownTimer.this) {
                if (mCancelled) {
                    return;
                }

                // Duration 10000 started 2500 ms ago gives 7500; with Long.MAX_VALUE this stays
                // positive for any realistic uptime.
                final long millisLeft = mMillisInFuture - (SystemClock.elapsedRealtime() - mStartTime);

                if (millisLeft <= 0) {
                    onFinish();
                } else {
                    long lastTickStart = SystemClock.elapsedRealtime();
                    onTick(millisLeft);

                    // The next tick is timed from this tick's start, so a slow onTick does not
                    // push later ticks back.
                    long lastTickDuration = SystemClock.elapsedRealtime() - lastTickStart;
                    long delay;

                    if (millisLeft < mCountdownInterval) {
                        // Less than one interval left: the next message finishes.
                        delay = millisLeft - lastTickDuration;
                        if (delay < 0) {
                            delay = 0;
                        }
                    } else {
                        delay = mCountdownInterval - lastTickDuration;
                        // An onTick longer than the interval skips the ticks it overran.
                        while (delay < 0) {
                            // Interval 1000 and an onTick of 2300 ms give -1300, then -300, then a
                            // delay of 700.
                            delay += mCountdownInterval;
                        }
                    }

                    if (!mCancelled) {
                        sendMessageDelayed(obtainMessage(MSG), delay);
                    }
                }
            }
        }
    };
}
