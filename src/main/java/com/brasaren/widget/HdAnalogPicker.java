/*
 * Draws a circular dial of tick marks with a draggable dot and turns the drag angle into a value.
 * On a 12-hour face the value is a time of day rounded to 15 minutes; in the ring modes it is a
 * timer duration set by an outer minute ring and an inner second ring; in date mode it is a month
 * and day. onTouchEvent turns the finger's screen position into an angle, updates mTime or
 * mMonth/mDay, notifies the PickerListener and invalidates, and onDraw renders from mAngle and
 * mAngleInner. setTime, setDate, prevDay and nextDay set the same state from code, while resetTime
 * and resetDate animate it back through a Handler that onDetachedFromWindow clears. onSizeChanged
 * computes the radii and gradients used by drawing and hit testing; until it runs they are zero.
 */
package com.brasaren.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.brasaren.dock.SonrLog;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class HdAnalogPicker extends View {
    
    private static final String TAG = HdAnalogPicker.class.getSimpleName();
    
    /**
     * Tick count of the 12-hour and date dials; showDial draws every fourth tick heavy, so the
     * 12-hour face has a tick every 15 minutes.
     */
    private static final int DIAL_POINTS = 48;
    /**
     * Tick count of the minute ring and of the inner ring: one tick per minute or per second.
     */
    private static final int DIAL2_POINTS = 60;
    /**
     * A count of floats, not ticks: four coordinates per line for 60 ticks. It sizes mDialPoints
     * and bounds the loop in showDial3, and showDial with 48 or 60 ticks never needs more.
     */
    private static final int DIAL3_POINTS = 4*DIAL2_POINTS;
    
    /**
     * Modes passed to setMode. MODE_PICKER and MODE_DATE draw the 48-tick dial, and any other
     * value draws the rings. MODE_LULLABY hides the second ring, and MODE_RUNNING hides the minute
     * ring and draws nothing while animation is off.
     */
    public final static int MODE_PICKER = 10;
    public final static int MODE_LULLABY = 20;
    public final static int MODE_TIMER = 30;
    public final static int MODE_RUNNING = 40;
    public final static int MODE_DATE = 50;
    
    /**
     * Display density, used by dp2px to turn dp sizes into pixels.
     */
    private final float mScale;

    private Paint mHandPaint;
    private Paint mCirclePaint;
    private Paint mCircle2Paint;
    private Paint mDialPaint;
    private Paint mDial2Paint;
    private Paint mDialPaintLight;
    private Paint mGradientPaint;

    /**
     * When false in MODE_RUNNING, onDraw draws nothing and setTime ignores new values; init turns
     * it on.
     */
    private boolean mAnim;
    /**
     * Outer hand angle in radians, counter-clockwise from the positive x axis with y up (the atan2
     * convention), so π/2 is the top; a time t maps to 5π/2 − 2π·t/period, which puts 0 at the top
     * and grows clockwise.
     */
    private float mAngle;
    /**
     * Milliseconds. In MODE_PICKER it is a time of day in [0, 24 h), whose half of the day is
     * switched by crossing the top; in the ring modes it is a duration clamped to [0, 100 h) while
     * dragging.
     */
    private  long mTime;
    private int mMode = MODE_PICKER;
    /**
     * Easing curve for both reset animations, recreated by each reset call.
     */
    private DecelerateInterpolator decInterp;
    /**
     * resetDate turns mAngle from mOrigAngle by mResetAngle in total.
     */
    private float mResetAngle;
    private float mOrigAngle;
    /**
     * Frame counter of the running reset animation; both animations run 20 steps.
     */
    private int mResetStepCount;
    private int mResetDays;
    /**
     * resetTime's starting values: mTime's part within the hour and its part within the minute.
     */
    private long mResetOrigTime;
    private long mResetOrigTimeSecond;

    /**
     * View-local center, set in onSizeChanged.
     */
    private int mCenterX;
    private int mCenterY;
    /**
     * The same center in screen coordinates, taken on ACTION_DOWN because the touch math uses
     * getRawX/getRawY.
     */
    private int mCenterXAbs;
    private int mCenterYAbs;
    /**
     * Scratch buffer of line endpoints, x1, y1, x2, y2 per tick, rewritten on every dial draw.
     */
    private float[] mDialPoints;
    /**
     * True from an in-bounds ACTION_DOWN until UP or CANCEL; while set, the dials brighten the
     * ticks near the hand.
     */
    private boolean mTouching;
    private PickerListener listener;
    /**
     * Event time of the last ACTION_DOWN; top-crossing checks only run for moves more than 100 ms
     * after it.
     */
    private long mLastTime;
    /**
     * Set during a drag to hide the ring not being dragged; cleared on UP and CANCEL.
     */
    private boolean mNoShowDial2;
    private boolean mNoShowDial3;
    /**
     * Gradients from a translucent color at the center to transparent at mRadius; rGrad1 shades
     * the outer dial and rGrad2 the inner one.
     */
    private RadialGradient rGrad1;
    private RadialGradient rGrad2;
    /**
     * Pending reset frame, kept so onDetachedFromWindow can remove it.
     */
    private Runnable resetTimeRunnable;
    /**
     * Created lazily by the reset methods with the calling thread's looper, and dropped on detach.
     */
    private Handler mHandler;

    /**
     * Day of month in date mode; angle2date only yields 1, 8, 15 or 22, while setDate, prevDay and
     * nextDay can set any day.
     */
    private int mDay;

    /**
     * Month 1 to 12 in date mode.
     */
    private int mMonth;
    
    public HdAnalogPicker(Context context) {
        super(context);
        mScale = getResources().getDisplayMetrics().density;
        init();
    }
    
    public HdAnalogPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScale = getResources().getDisplayMetrics().density;
        init();
    }

    public HdAnalogPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScale = getResources().getDisplayMetrics().density;
        init();
    }
    
    /**
     * Ticks start at mRadiusInner and end between mRadius and mRadiusOuter, which sit 12 dp either
     * side of mRadius.
     */
    private int mRadius;
    private int mRadiusInner;
    private int mRadiusOuter;
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        SonrLog.d(TAG, w+"x"+h+" "+oldw+"x"+oldh);
        // A 400 px square at density 2 gives 400·3/8 − 12 = 138 px, so an inner radius of 114 and
        // an outer radius of 162.
        mRadius = Math.min(w, h)*3/8 - dp2px(6);
        mCenterX = w/2;
        mCenterY = h/2;
        mRadiusInner = mRadius - dp2px(12);
        mRadiusOuter = mRadius + dp2px(12);
        rGrad1 =
                new RadialGradient(mCenterX, mCenterY, mRadius,
                                   0x40401010, 0,
                                   Shader.TileMode.CLAMP);
        rGrad2 =
                new RadialGradient(mCenterX, mCenterY, mRadius,
                                   0x40005010, 0,
                                   Shader.TileMode.CLAMP);
        // Running mode closes the gap between the rings and recolors the paints; this happens only
        // on a size change, so the mode must already be set then.
        if (MODE_RUNNING == mMode) {
            mRadiusInner = mRadiusOuter;
            mDialPaint.setColor(0x80b0a090);
            mDialPaintLight.setColor(0x80909090);
            mCirclePaint.setColor(0x90b0a090);
        }
    }
    


    @Override
    protected void onDetachedFromWindow() {
        // Removes a pending reset frame so it no longer runs against this view; a later reset call
        // creates a new Handler.
        if (mHandler != null) {
            if (resetTimeRunnable != null) {
                mHandler.removeCallbacks(resetTimeRunnable);
                resetTimeRunnable = null;
            }
            mHandler = null;
        }
        super.onDetachedFromWindow();
    }


    /**
     * Turns drawing back on for MODE_RUNNING and redraws.
     */
    public void startAnimation() {
        mAnim = true;
        invalidate();
    }
    
    /**
     * Only clears the flag; in MODE_RUNNING the next invalidate draws nothing.
     */
    public void stopAnimation() {
        mAnim = false;
    }
    
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With animation off, MODE_RUNNING skips all drawing; every other mode draws.
        if (mAnim || mMode != MODE_RUNNING) {
            if (mMode == MODE_PICKER) {
                showDial(canvas, mAngle, DIAL_POINTS);
                showHand(canvas, mAngle);
                mGradientPaint.setShader(rGrad1);
                canvas.drawCircle(mCenterX, mCenterY, mRadius, mGradientPaint);
            } else if (mMode == MODE_DATE) {
                showDial(canvas, mAngle, DIAL_POINTS);
                showHandDate(canvas, mAngle);
                mGradientPaint.setShader(rGrad1);
                canvas.drawCircle(mCenterX, mCenterY, mRadius, mGradientPaint);
            } else {
                if (!mNoShowDial2 && MODE_RUNNING != mMode) {
                    showDial(canvas, mAngle, DIAL2_POINTS);
                    showHand2(canvas, mAngle);
                    mGradientPaint.setShader(rGrad1);
                    canvas.drawCircle(mCenterX, mCenterY, mRadiusOuter, mGradientPaint);
                }
                // Parsed as (!mNoShowDial3 && not lullaby) || running. MODE_RUNNING always shows
                // the second ring and MODE_LULLABY never does; other ring modes hide it while the
                // minute hand is dragged.
                if (!mNoShowDial3 && mMode != MODE_LULLABY || MODE_RUNNING == mMode) {
                    showDial3(canvas, mAngleInner);
                    showHand3(canvas, mAngleInner);
                    mGradientPaint.setShader(rGrad2);
                    canvas.drawCircle(mCenterX, mCenterY, mRadiusInner, mGradientPaint);
                }
            }
        }
    }


    /**
     * Second-hand angle on the inner ring, in the same convention as mAngle.
     */
    private float mAngleInner;




    /**
     * Whether the gesture began on the dial. It gates moves and is returned from onTouchEvent, so
     * a DOWN outside the ring is not consumed and the rest of that gesture is not received.
     */
    private boolean mInBounds;

    /**
     * Set when a drag hits 0 or the 100-hour cap; further moves are ignored until the next DOWN.
     */
    private boolean mStop;

    /**
     * True when the drag moves the outer minute hand, false for the inner second hand.
     */
    private boolean mLongHand;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The listener sees every event, in bounds or not, before it is handled.
        if (listener != null) {
            listener.onPickerTouch(event);
        }
        switch(event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            int[] location = new int[2];
            // Raw coordinates are screen-based, so the center is moved into screen space; dy is
            // negated so y grows upward, matching atan2 and the drawing code.
            getLocationOnScreen(location);
            mCenterXAbs = mCenterX + location[0];
            mCenterYAbs = mCenterY + location[1];
            float dx = event.getRawX()-mCenterXAbs;
            float dy = mCenterYAbs-event.getRawY();
            float dd = (float)Math.sqrt(dx*dx+dy*dy);
            // Accepts distances from a third of the inner radius to 32 dp past the outer ring:
            // with inner 114 and outer 162 at density 2, that is 38 to 226 px.
            mInBounds = dd < mRadiusOuter+dp2px(32) && dd > mRadiusInner/3;
            SonrLog.d(TAG, "mInBounds: "+mInBounds);
            if (mInBounds) {
                mTouching = true;
                if (mMode == MODE_LULLABY) {
                    mLongHand = true;
                } else {
                    // Beyond the inner radius the touch grabs the minute hand and hides the second
                    // ring; inside it, it grabs the second hand and hides the minute ring.
                    mLongHand = (dd > mRadiusInner);
                    if (mLongHand) {
                        mNoShowDial3 = true;
                    } else {
                        mNoShowDial2 = true;
                    }
                }
                SonrLog.d(TAG, "long hand: "+mLongHand);
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                mLastTime = event.getEventTime();
                mStop = false;

            }
            // falls through so the touched point is applied right away
        }
        case MotionEvent.ACTION_MOVE: {
            if (mInBounds && !mStop) {
                // Finger angle around the center, in (−π, π].
                mAngle = (float)Math.atan2(mCenterYAbs-event.getRawY(), event.getRawX()-mCenterXAbs);
                // Without a listener only mAngle follows the finger and mTime stays unchanged, so
                // ACTION_UP snaps the hand back to it.
                if (listener != null) {
                    // Shifting by π gives an in [0, 2π]; the −6 h and −30 min terms below undo
                    // that half turn.
                    float an = mAngle+(float)Math.PI;
                    if (mMode == MODE_PICKER) {
                        // angle to a 12 hour dial position, rounded to 15 minutes
                        long time = (long) ((Math.PI*5/2-an)*(12*60*60*1000)/(Math.PI*2))-6*60*60*1000+15*60*1000/2;
                        // Trace: a finger at the right has mAngle 0 and an π, giving (3π/2)·12
                        // h/2π = 9 h, minus 6 h, plus 7.5 min = 3:07:30, which rounds down to
                        // 3:00. Just left of the top the sum goes negative and wraps by 12 h.
                        if (time < 0) time+=24*60*60*1000/2;
                        time = time/(15*60*1000)*(15*60*1000);
                        boolean clockWiseCross = false;
                        boolean counterClockWiseCross = false;
                        // A crossing is a jump between the last quarter (after 9 h) and the first
                        // quarter (before 3 h). It is not checked within 100 ms of the DOWN, so
                        // the first touched point never flips the half day.
                        if (event.getEventTime()-mLastTime > 100) {
                            long lastT = mTime%(12*60*60*1000);
                            if (time%(12*60*60*1000) < 3*60*60*1000 && lastT > 9*60*60*1000) {
                                clockWiseCross = true;
                            } else if ((time%(12*60*60*1000) > 9*60*60*1000) && lastT < 3*60*60*1000) {
                                counterClockWiseCross = true;
                            }
                        }
                        // A crossing flips mTime to the other half of the day within 24 h, and the
                        // dial value then replaces the position inside that half. Example: mTime
                        // 11:45 dragged clockwise to 0:15 becomes 23:45, then 12:15.
                        if (clockWiseCross) {
                            mTime += 12*60*60*1000;
                            if (mTime >= 24*60*60*1000) {
                                mTime -= 24*60*60*1000;
                            }
                        } else if (counterClockWiseCross) {
                            mTime -= 12*60*60*1000;
                            if (mTime < 0) {
                                mTime += 24*60*60*1000;
                            }
                        }
                        if (mTime >= 12*60*60*1000) {
                            mTime = time+12*60*60*1000;
                        } else {
                            mTime = time;
                        }
                    } else if (mMode == MODE_DATE) {
                        // Date mode sets mMonth and mDay from the angle; mTime is reported
                        // unchanged.
                        angle2date(mAngle);
                    } else {
                        // angle to a 60 minute dial position, rounded to a minute
                        long time = (long) ((Math.PI*5/2-an)*(60*60*1000)/(Math.PI*2))-30*60*1000+30*1000;
                        // At the top: (5π/2 − 3π/2)·1 h/2π = 30 min, minus 30 min, plus 30 s = 30
                        // s, which rounds down to 0. Left of the top the sum goes negative and
                        // wraps by an hour.
                        if (time < 0) time+=60*60*1000;
                        time = time/(60*1000)*(60*1000);
                        boolean clockWiseCross = false;
                        boolean counterClockWiseCross = false;
                        // The minute hand replaces the minutes and seconds below the whole hours
                        // with the dial minute, carrying one hour when the top is crossed between
                        // 45 and 15 minutes.
                        if (mLongHand) {
                            if (event.getEventTime()-mLastTime > 100) {
                                long lastT = mTime%(60*60*1000);
                                if (time%(60*60*1000) < 15*60*1000 && lastT > 3*60*60*1000/4) {
                                    clockWiseCross = true;
                                } else if ((time%(60*60*1000) > 3*60*60*1000/4) && lastT < 15*60*1000) {
                                    counterClockWiseCross = true;
                                }
                            }
                            mTime = (mTime/(60*60*1000))*(60*60*1000)+time;
                            if (clockWiseCross) {
                                mTime += 60*60*1000;
                            } else if (counterClockWiseCross) {
                                mTime -= 60*60*1000;
                            }
                        } else {
                            // For the second hand, the new dial minute (below 15 or above 45) is
                            // compared with mTime's seconds (above 45 s or below 15 s).
                            if (event.getEventTime()-mLastTime > 100) {
                                long lastT = mTime%(60*1000);
                                if (time%(60*60*1000) < 15*60*1000 && lastT > 3*60*1000/4) {
                                    clockWiseCross = true;
                                } else if ((time%(60*60*1000) > 3*60*60*1000/4) && lastT < 15*1000) {
                                    counterClockWiseCross = true;
                                }
                            }
                            // The dial was read on a 60-minute scale, so dividing by 60 turns
                            // minutes into seconds: the 15-minute position, 900000 ms, becomes
                            // 15000 ms, which is 15 s.
                            time = time/60;
                            // Keeps mTime's whole minutes and sets the seconds; a crossing carries
                            // one minute.
                            mTime = (mTime/(60*1000))*(60*1000)+time;
                            if (clockWiseCross) {
                                mTime += 60*1000;
                            } else if (counterClockWiseCross) {
                                mTime -= 60*1000;
                            }
                            mAngleInner = mAngle;
                        }
                        // Timer values stay between 0 and just under 100 hours; reaching either
                        // end freezes the drag until the next DOWN.
                        if (mTime < 0) {
                            mTime = 0;
                            mStop = true;
                        } else if (mTime >= 60*60*1000*100) {
                            mTime = 60*60*1000*100-1000;
                            mStop = true;
                        }
                    }
                    // Reported on every move, even when the value has not changed.
                    listener.onTimeChange(mTime);
                }
                invalidate();
            }
            break;
        }
        // Snaps the hands to the rounded mTime, so the dot jumps from the raw finger angle to the
        // chosen 15-minute, minute or second mark.
        case MotionEvent.ACTION_UP:
            if (mMode == MODE_PICKER) {
                mAngle = (float)(5*Math.PI/2)-(float)(2*Math.PI*mTime)/(12*60*60*1000);
            } else if (mMode == MODE_DATE) {
                mAngle = date2angle();
            } else {
                long tt = mTime%(60*60*1000);
                mAngle = (float)(5*Math.PI/2)-(float)(2*Math.PI*tt)/(60*60*1000);
                tt = mTime%(60*1000);
                mAngleInner = (float)(5*Math.PI/2)-(float)(2*Math.PI*tt)/(60*1000);
                SonrLog.d(TAG, "mAngle: "+mAngle+" mAngleInnter: "+mAngleInner);
            }
            mInBounds = false;
            mNoShowDial2 = false;
            mNoShowDial3 = false;
            mTouching = false;
            invalidate();
            break;
        // Clears the drag state but keeps the raw finger angle, and requests no redraw.
        case MotionEvent.ACTION_CANCEL:
            SonrLog.d(TAG, "cancel");
            mTouching = false;
            mInBounds = false;
            mNoShowDial2 = false;
            mNoShowDial3 = false;
            break;
        }
        // True keeps the gesture's later events coming here; UP and CANCEL end with false.
        return mInBounds;
    }


    @SuppressLint("NewApi")
    private void setLayerToSW(View v) {
        if (!v.isInEditMode() && Build.VERSION.SDK_INT >= 11) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }


    @SuppressLint("NewApi")
    private void setLayerToHW(View v) {
        if (!v.isInEditMode() && Build.VERSION.SDK_INT >= 11) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }


    /**
     * Draws the dot 9 dp outside the outer ring at the hand angle; y is subtracted because screen
     * y grows downward.
     */
    private void showHand(Canvas canvas, float angle) {
        int r1 = mRadiusOuter + dp2px(9);
        float circleX = mCenterX+(float)(r1*Math.cos(angle));
        float circleY = mCenterY-(float)(r1*Math.sin(angle));
        mCirclePaint.setColor(0xc0e0e0e0);
        canvas.drawCircle(circleX, circleY, dp2px(6), mCirclePaint);
    }
    
    /**
     * The same dot as showHand, in the date-mode color.
     */
    private void showHandDate(Canvas canvas, float angle) {
        int r1 = mRadiusOuter + dp2px(9);
        float circleX = mCenterX+(float)(r1*Math.cos(angle));
        float circleY = mCenterY-(float)(r1*Math.sin(angle));
        mCirclePaint.setColor(0xc0e06020);
        canvas.drawCircle(circleX, circleY, dp2px(6), mCirclePaint);
    }


    /**
     * Minute-hand dot, drawn like showHand.
     */
    private void showHand2(Canvas canvas, float angle) {
        int r1 = mRadiusOuter + dp2px(9);
        float circleX = mCenterX+(float)(r1*Math.cos(angle));
        float circleY = mCenterY-(float)(r1*Math.sin(angle));
        mCirclePaint.setColor(0xc0e0e0e0);
        canvas.drawCircle(circleX, circleY, dp2px(6), mCirclePaint);
    }


    /**
     * Second-hand marker 40 dp inside the inner radius: a 14 dp outline under a 12 dp filled disc,
     * switching mCircle2Paint's style per call.
     */
    private void showHand3(Canvas canvas, float angle) {
        int r1 = mRadiusInner - dp2px(40);
        float circleX = mCenterX+(float)(r1*Math.cos(angle));
        float circleY = mCenterY-(float)(r1*Math.sin(angle));
        mCircle2Paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(circleX, circleY, dp2px(14), mCircle2Paint);

        mCircle2Paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(circleX, circleY, dp2px(12), mCircle2Paint);
    }
    
    final float PI2 = (float) (Math.PI*2);
    /**
     * Adds or removes whole turns until the angle lies in [0, 2π), so −π/2 becomes 3π/2; the loop
     * count grows with the angle's size.
     */
    private float normalizeAngle(float an) {
        if (an < 0.0f) {
            for (;an < 0.0f; an+=PI2);
        } else {
            for (;an >= PI2; an-=PI2);
        }
        return an;
    }
    
    /**
     * Shortest angular distance between the two angles over threshold, capped at 1: 0 when they
     * coincide, 0.5 at π/12 apart with a π/6 threshold, and 1 at the threshold or beyond.
     */
    private float angleInterp(float angle1, float angle2, float threshold) {
        float dd;

        dd = normalizeAngle(angle2-angle1);
        if (dd > (float)Math.PI) {
            dd = PI2-dd;
        }
        return dd >= threshold ? 1.0f : dd/threshold;
    }

    /**
     * Draws points ticks from the top, stepping clockwise. Ticks within π/6 of the hand reach
     * toward mRadiusOuter, and far ones stop at mRadius. Every points/12-th tick uses the heavier
     * paint: every 4th of 48, every 5th of 60.
     */
    private void showDial(Canvas canvas, float angle, int points) {
        float an = (float)(Math.PI/2);
        float delta = -PI2/points;
        int coordNum = points*4;
        int stepTarget = points/12;
        // Starting at the target makes the top tick heavy.
        int stepCount = stepTarget;
        for (int ii = 0; ii < coordNum; ii += 4) {
            mDialPoints[ii] = mCenterX+(float)(mRadiusInner*Math.cos(an));
            mDialPoints[ii+1] = mCenterY-(float)(mRadiusInner*Math.sin(an));
            float interp = angleInterp(an, angle, (float)(Math.PI/6));
            int rr = mRadiusOuter-(int)((mRadiusOuter-mRadius)*interp);
            mDialPoints[ii+2] = mCenterX+(float)(rr*Math.cos(an));
            mDialPoints[ii+3] = mCenterY-(float)(rr*Math.sin(an));
            an += delta;
            // While touching, ticks near the hand gain up to 0x6F alpha, taking either paint from
            // 0x90 to 0xFF at the hand. The alpha is restored after each line because the paints
            // are shared.
            if (interp != 1.0f && mTouching) {
                if (stepCount == stepTarget) {
                    int alpha = mDialPaint.getAlpha();
                    mDialPaint.setAlpha((int)((1.0f-interp)*(0x6F))+alpha);
                    canvas.drawLine(
                            mDialPoints[ii],mDialPoints[ii+1],
                            mDialPoints[ii+2],mDialPoints[ii+3],
                            mDialPaint);
                    mDialPaint.setAlpha(alpha);
                    stepCount = 0;
                } else {
                    int alpha = mDialPaintLight.getAlpha();
                    mDialPaintLight.setAlpha((int)((1.0f-interp)*(0x6F))+alpha);
                    canvas.drawLine(
                            mDialPoints[ii],mDialPoints[ii+1],
                            mDialPoints[ii+2],mDialPoints[ii+3],
                            mDialPaintLight);
                    mDialPaintLight.setAlpha(alpha);
                }
            } else {
                if (stepCount == stepTarget) {
                    canvas.drawLine(
                            mDialPoints[ii],mDialPoints[ii+1],
                            mDialPoints[ii+2],mDialPoints[ii+3],
                            mDialPaint);
                    stepCount = 0;
                } else {
                    canvas.drawLine(
                            mDialPoints[ii],mDialPoints[ii+1],
                            mDialPoints[ii+2],mDialPoints[ii+3],
                            mDialPaintLight);
                }
            }
            stepCount++;
        }
    }
    
    /**
     * Draws 60 short ticks from 20 dp to 10 dp inside mRadiusInner; while touching, ticks near
     * angle gain up to 0x9F alpha, from 0x50 to 0xEF.
     */
    private void showDial3(Canvas canvas, float angle) {
        float an = (float)(Math.PI/2);
        final float delta = -PI2/DIAL2_POINTS;
        final int r1 = mRadiusInner-dp2px(20);
        final int r2 = mRadiusInner-dp2px(10);
        for (int ii = 0; ii < DIAL3_POINTS; ii += 4) {
            mDialPoints[ii] = mCenterX+(float)(r1*Math.cos(an));
            mDialPoints[ii+1] = mCenterY-(float)(r1*Math.sin(an));
            mDialPoints[ii+2] = mCenterX+(float)(r2*Math.cos(an));
            mDialPoints[ii+3] = mCenterY-(float)(r2*Math.sin(an));
            an += delta;
            float interp = angleInterp(an, angle, (float)(Math.PI/6));
            if (interp != 1.0f && mTouching) {
                int alpha = mDial2Paint.getAlpha();
                mDial2Paint.setAlpha(
                        (int)((1.0f-interp)*(0x9F))+alpha);
                canvas.drawLine(
                        mDialPoints[ii],mDialPoints[ii+1],
                        mDialPoints[ii+2],mDialPoints[ii+3],
                        mDial2Paint);
                mDial2Paint.setAlpha(alpha);
            } else {
                canvas.drawLine(
                        mDialPoints[ii],mDialPoints[ii+1],
                        mDialPoints[ii+2],mDialPoints[ii+3],
                        mDial2Paint);
            }
        }
    }
    
    /**
     * Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5 + 0.5, giving 5.
     */
    private final int dp2px(int dp) {
        return (int) (dp * mScale + 0.5f);
    }
    
    
    private void init() {
        // The software layer is requested before the blurred paints are built; every draw reuses
        // these paints.
        setLayerToSW(this);
        mAnim = true;
        mNoShowDial2 = false;
        mNoShowDial3 = false;
        // Sized once for the largest dial.
        mDialPoints = new float[DIAL3_POINTS];
        mHandPaint = new Paint(0);
        mHandPaint.setColor(0x80ffffff);
        mHandPaint.setAntiAlias(true);
        mHandPaint.setStyle(Paint.Style.FILL);
        mHandPaint.setMaskFilter(new BlurMaskFilter(dp2px(1), BlurMaskFilter.Blur.NORMAL));
        mDialPaint = new Paint(0);
        mDialPaint.setColor(0x90f8f8f8);
        mDialPaint.setAntiAlias(true);
        mDialPaint.setStyle(Paint.Style.STROKE);
        mDialPaint.setStrokeWidth(dp2px(2));
        mDial2Paint = new Paint(0);
        mDial2Paint.setColor(0x50d0d0d0);
        mDial2Paint.setAntiAlias(true);
        mDial2Paint.setStyle(Paint.Style.STROKE);
        mDial2Paint.setStrokeWidth(dp2px(1));
        mDialPaintLight = new Paint(0);
        mDialPaintLight.setColor(0x90c0c0c0);
        mDialPaintLight.setAntiAlias(true);
        mDialPaintLight.setStyle(Paint.Style.STROKE);
        mDialPaintLight.setStrokeWidth(dp2px(1));
        mCirclePaint = new Paint(0);
        mCirclePaint.setColor(0xc0e0e0e0);
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setStyle(Paint.Style.FILL);
        mCirclePaint.setMaskFilter(new BlurMaskFilter(dp2px(1), BlurMaskFilter.Blur.NORMAL));
        mCircle2Paint = new Paint(0);
        mCircle2Paint.setColor(0x60a0a0a0);
        mCircle2Paint.setAntiAlias(true);
        mCircle2Paint.setStrokeWidth(dp2px(1));
        mCircle2Paint.setStyle(Paint.Style.FILL);
        mCircle2Paint.setMaskFilter(new BlurMaskFilter(dp2px(1), BlurMaskFilter.Blur.NORMAL));
        mGradientPaint = new Paint(0);
        mGradientPaint.setAntiAlias(true);
        mGradientPaint.setDither(true);
        mGradientPaint.setStyle(Paint.Style.FILL);
    }


    /**
     * Animates mTime's minutes and seconds down to zero over 20 frames about 16 ms apart, with
     * decelerating easing. Only mTime modulo one hour is animated, so the hours vanish on the
     * first frame. The listener hears only the final 0.
     */
    public void resetTime() {
        decInterp = new DecelerateInterpolator();
        mResetOrigTime = mTime%(60*60*1000);
        mResetOrigTimeSecond = mTime%(60*1000);
        mResetStepCount = 0;
        resetTimeRunnable = new Runnable() {
            public void run() {
                mResetStepCount++;
                // At step 20 the easing reaches 1, so intp is 0 and mTime becomes 0, which ends
                // the loop.
                float intp = 1.0f-decInterp.getInterpolation(mResetStepCount/20.0f);
                mTime = (long) (mResetOrigTime*intp);
                mAngle = (float)(5*Math.PI/2)-(float)(2*Math.PI*mTime)/(60*60*1000);
                long t = (long) (mResetOrigTimeSecond*intp);
                mAngleInner = (float)(5*Math.PI/2)-(float)(2*Math.PI*t)/(60*1000);
                invalidate();
                // If mTime was a whole number of hours, the first frame already ends the
                // animation.
                if (mTime != 0) {
                    mHandler.postDelayed(resetTimeRunnable, 1000/60);
                } else {
                    if (listener != null) {
                        listener.onTimeChange(mTime);
                    }
                }
            }
        };
        if (mHandler == null) {
            mHandler = new Handler();
        }
        mHandler.postDelayed(resetTimeRunnable, 5);
    }


    /**
     * Ignored in MODE_RUNNING while animation is off, and it never notifies the listener. In
     * MODE_DATE it only stores mTime and does not redraw. Example in a ring mode: 1 h 15 min 30 s
     * puts the minute hand at the right and the second hand at the bottom.
     */
    public void setTime(long time) {
        if (mAnim || mMode != MODE_RUNNING) {
            this.mTime = time;
            if (mMode == MODE_DATE) {
            } else {
                if (mMode == MODE_PICKER) {
                    long t = mTime%(12*60*60*1000);
                    mAngle = (float)(5*Math.PI/2)-(float)(2*Math.PI*t)/(12*60*60*1000);
                } else {
                    long t = mTime%(60*60*1000);
                    mAngle = (float)(5*Math.PI/2)-(float)(2*Math.PI*t)/(60*60*1000);
                    t = mTime%(60*1000);
                    mAngleInner = (float)(5*Math.PI/2)-(float)(2*Math.PI*t)/(60*1000);
                }
                invalidate();
            }
        }
    }


    /**
     * Length of the 1-based month, from the current year, or from next year once the current month
     * is past February; asked in March about month 2, the coming February decides between 28 and
     * 29.
     */
    private int daysInMonth(int month) {
        Calendar now = Calendar.getInstance();
        int yy = now.get(Calendar.YEAR);
        int mm = now.get(Calendar.MONTH);
        if (mm > Calendar.FEBRUARY) {
            yy++;
        }
        return new GregorianCalendar(yy, month-1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);

    }


    /**
     * Month m starts at the m o'clock mark, and its days run clockwise toward the next mark, with
     * the first three weeks filling three quarters of the 30° span. After the shift by π, the code
     * finds the 30° sector between the two month marks. A point within π/48 of the later mark
     * gives that month's day 1; otherwise the distance past the earlier month's start is rounded
     * to a week, giving day 1, 8, 15 or 22.
     */
    private void angle2date(float angle) {
        angle += (float)Math.PI;
        // Sector k = floor(angle / 30°) runs from month mm's mark to month mm+1's mark, where mm =
        // 8 − k can be 0 or below before wrapping.
        int mm = 8-(int)(angle/(float)(Math.PI*2/12));
        mMonth = mm;
        if (mMonth < 1) {
            mMonth += 12;
        }

        float an = (8-mm)*(float)(Math.PI*2/12);
        float delta = angle-an;
        // At the top, angle is 3π/2, so k is 9 and mm is −1, which wraps to 11; delta is 0, which
        // selects month 12, day 1.
        if (delta > (float)(Math.PI*2/(12*8))) {
            // (30° − delta) is the distance past month mm's start, and dividing it by the 7.5°
            // week span gives weeks. Example: 1.5 weeks gives int(10.5) + 4 = 14, then 14/7·7 + 1
            // = 15.
            mDay = (int)(((float)(Math.PI*2/12)-delta)/(float)(Math.PI*2/(12*4))*7)+4;
            mDay = (mDay/7)*7+1;
            if (mDay > 22) {
                mDay = 22;
            }
        } else {
            mMonth += 1;
            if (mMonth > 12) {
                mMonth = 1;
            }
            mDay = 1;
        }
    }

    /**
     * Month start at 5π/2 − m·30°, then 1/28 of the span per day through day 22. Later days share
     * the last quarter by month length, stopping short of the next mark: day 31 of 31 sits 22.5° +
     * 9·7.5°/10 = 29.25° in.
     */
    private float date2angle() {
        float angle = (float)(5*Math.PI/2)-mMonth*PI2/12;
        if (mDay < 23) {
            angle -= (mDay-1)*PI2/(12*7*4);
        } else {
            int days = daysInMonth(mMonth);
            float a1 = (float) (Math.PI*2/16);
            angle = angle-a1-(mDay-22)*PI2/(12*(days-21)*4);
        }
        return angle;
    }


    /**
     * Steps back a day, wrapping from day 1 to the previous month's last day and from January to
     * December; no year is kept. The angle is refreshed only in MODE_DATE.
     */
    public void prevDay() {
        if (mDay > 1) {
            mDay--;
        } else {
            mMonth--;
            if (mMonth < 1) {
                mMonth = 12;
            }
            mDay = daysInMonth(mMonth);
        }
        if (mMode == MODE_DATE) {
            mAngle = date2angle();
            invalidate();
        }
    }


    /**
     * Steps forward a day, wrapping past the month's last day to day 1 and from December to
     * January.
     */
    public void nextDay() {
        int days = daysInMonth(mMonth);
        if (mDay < days) {
            mDay++;
        } else {
            mMonth++;
            if (mMonth > 12) {
                mMonth = 1;
            }
            mDay = 1;
        }
        if (mMode == MODE_DATE) {
            mAngle = date2angle();
            invalidate();
        }
    }


    /**
     * Stores month and day as given, with no range check.
     */
    public void setDate(int month, int day) {
        mMonth = month;
        mDay = day;
        if (mMode == MODE_DATE) {
            mAngle = date2angle();
            invalidate();
        }
    }


    /**
     * Turns the hand toward today. The signed day count from now to the chosen date in the current
     * year becomes a share of 365 days of a full turn, added over 20 frames; 10 days ahead adds
     * 10·2π/365 ≈ 0.17 rad, counter-clockwise. Only with a listener set does it snap to today and
     * report mTime.
     */
    public void resetDate() {
        decInterp = new DecelerateInterpolator();
        Calendar now = Calendar.getInstance();
        long nowMs = now.getTimeInMillis();
        now.set(Calendar.MONTH, mMonth-1);
        now.set(Calendar.DAY_OF_MONTH, mDay);
        // Both instants share the current time of day, and integer division truncates toward zero.
        mResetDays = (int) ((now.getTimeInMillis()-nowMs)/(24*3600*1000));
        mResetAngle = mResetDays*(float)(2*Math.PI)/365;
        mOrigAngle = mAngle;
        mResetStepCount = 0;
        resetTimeRunnable = new Runnable() {
            public void run() {
                // The counter is read before it is incremented, so the frames cover 0/20 to 19/20
                // of the easing before the snap to today.
                float intp = decInterp.getInterpolation(mResetStepCount/20.0f);
                mResetStepCount++;
                mAngle = mOrigAngle+mResetAngle*intp;
                invalidate();
                if (mResetStepCount < 20) {
                    mHandler.postDelayed(resetTimeRunnable, 1000/60);
                } else {
                    if (listener != null) {
                        Calendar now = Calendar.getInstance();
                        mMonth = now.get(Calendar.MONTH)+1;
                        mDay = now.get(Calendar.DAY_OF_MONTH);
                        mAngle = date2angle();
                        invalidate();
                        listener.onTimeChange(mTime);
                    }
                }
            }
        };
        if (mHandler == null) {
            mHandler = new Handler();
        }
        mHandler.postDelayed(resetTimeRunnable, 5);
    }


    /**
     * Month above the low 8 bits, day in them: month 3, day 15 gives 0x30F, which is 783.
     */
    public int getDate() {
        return (mMonth<<8)|mDay;
    }


    public long getTime() {
        return mTime;
    }


    public void setTimeListener(PickerListener listener) {
        this.listener = listener;
    }


    /**
     * Only stores the mode, without redrawing; the MODE_RUNNING radii and colors in onSizeChanged
     * apply only at the next size change.
     */
    public void setMode(int mode) {
        mMode = mode;
    }

    /**
     * onTimeChange gets mTime after each drag step and when a reset animation ends; onPickerTouch
     * gets every touch event first.
     */
    public interface PickerListener {
        public void onTimeChange(long time);
        public void onPickerTouch(MotionEvent e);
    }
}
