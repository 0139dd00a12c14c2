/*
 * Draws an animated field of faint, blurred five-point stars over a background child view, inside
 * a ViewGroup that sizes both children to its own bounds. The inner Stars view runs a state
 * machine in onDraw: stars fly in from a point on the bottom edge, drift slowly toward a random
 * pattern while one star at a time blinks, then fly off toward the top edge and start again. A
 * Handler runnable reposts itself every mAnimPeriod ms and invalidates only while mAnimating is
 * set. mEnabled, read from the preferences, decides whether anything is drawn at all. Callers use
 * pause/resume to halt the timer, or startAnimation/stopAnimation to halt just the redraws.
 */
package com.brasaren.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.dock.SonrLog;

import java.util.Random;

public class HdBackgroundAnim extends ViewGroup {
	private static final String TAG = HdBackgroundAnim.class.getSimpleName();

	private Stars mStars;
	private HdBackground mBgd;
	
	/**
	 * Gates only the invalidate in the star runnable; the runnable keeps reposting while this is
	 * false, so the stars freeze in place rather than the timer stopping.
	 */
	private boolean mAnimating = true;
	/**
	 * Copied from the background-animation preference in init and enable; when false, Stars.onDraw
	 * returns before drawing and startAnimation, stopAnimation and pause do nothing.
	 */
	private boolean mEnabled;
	/**
	 * Size of this group, set in onSizeChanged before the children are laid out; Stars uses these,
	 * not its own size, to pick random star positions.
	 */
	private int mW, mH;
	
	public HdBackgroundAnim(Context context) {
		super(context);
		
		init();
	}

	public HdBackgroundAnim(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	/**
	 * Children are positioned in onSizeChanged instead, each filling the whole group.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}


	public void stopAnimation() {	
		if (mEnabled) {
			mAnimating = false;
		} 
    }

    public void startAnimation() {
    	if (mEnabled) {
			mAnimating = true;
    	}
    }
    
    /**
     * Removes the pending frame callback, so the star timer stays stopped until resume or
     * enable(true) reposts it.
     */
    public void pause() {
		if (mStars != null) {
			if (mEnabled) {
				mStars.pause();
			} 
		}
    }

    public void resume() {
    	// check if background animation is turned on/off
    	enable(DefaultSettingsPreferences.getBackgroundAnim());
    }

    /**
     * Enabling reposts the frame runnable; disabling invalidates once so Stars.onDraw runs with
     * mEnabled false and leaves the star layer blank.
     */
    public void enable(boolean enable) {
    	mEnabled = enable;
    	
    	if (mEnabled) {
    		// resume animation
    		mAnimating = true;
    		if (mStars != null) mStars.resume();
    	} else {
    		// pause animation
    		mAnimating = false;
			if (mStars != null) {
				mStars.invalidate();
			}
    	}
    }
    
	public void cleanup() {

	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		SonrLog.d(TAG, "background w:h "+w+":"+h+"@"+oldw+":"+oldh);

		// Stored before the layout calls below, because laying out Stars at a new size runs its
		// onSizeChanged, which reads mW and mH through initStarsOffset.
		mW = w;
		mH = h;
	
		mBgd.layout(0, 0, w, h);
		
		mStars.layout(0, 0, w, h); 
	}

	
	/**
	 * Field initializers run after the super constructor and before init, so density is already
	 * available when init builds the star paths.
	 */
	private final float mScale = getResources().getDisplayMetrics().density;
	private final int dp2px(int dp) {
		// Adds 0.5 before truncating so the result rounds: 5 dp at density 1.5 is 7.5, plus 0.5
		// gives 8 px.
		return (int)(dp*mScale + 0.5f);
	}
	

	/**
	 * The v argument is used only for the edit-mode check; setLayerType is called on this
	 * enclosing group, and only on API 11 or later, where that method exists.
	 */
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

	@Override
	protected void onDetachedFromWindow() {
		// Once these are null, later pause and resume calls skip the star view through their null
		// checks.
		mBgd = null;
		mStars = null;
		
		super.onDetachedFromWindow();
	}
	
	/**
	 * The background is added first, so the stars draw on top of it.
	 */
	private void init() {
		mEnabled = DefaultSettingsPreferences.getBackgroundAnim();

		mBgd = new HdBackground(getContext());
		addView(mBgd);
		
		mStars = new Stars(getContext());
		addView(mStars);
	}
	
	
	/**
	 * Draws TOTAL_NUM stars, indexed small first (8), then medium (5), then large (3) across
	 * XX/YY/XX0/YY0, and advances the animation by one frame on each onDraw.
	 */
	private class Stars extends View {
		private int mState;
		private static final int STATE_INIT				= 10;
		private static final int STATE_IDLE				= 20;
		private static final int STATE_ANIMATE_STARTUP	= 30;
		private static final int STATE_ANIMATE_AWAY		= 40;

		private int mWidth, mHeight;

		private Handler mHandler;
		private int mAnimCount, mAnimPeriod;
		private Paint mStarPaint;

		private DecelerateInterpolator decInterp;
		private AccelerateInterpolator accInterp;
		private Random mRandom;

		/**
		 * STARTUP and AWAY each end after ANIM_COUNT frames; IDLE ends after SHUFFLE_ANIM_COUNT
		 * frames, but its drift is divided by IDLE_ANIM_COUNT, so a star covers only about a fifth
		 * of the way to its target.
		 */
		private static final int SHUFFLE_ANIM_COUNT = 800;
		private static final int ANIM_COUNT = 400;
		private static final int IDLE_ANIM_COUNT = 4000; 
		private static final int LARGE_NUM = 3;
		private static final int MEDIUM_NUM = 5;
		private static final int SMALL_NUM = 8;
		private static final int TOTAL_NUM = LARGE_NUM + MEDIUM_NUM + SMALL_NUM;

		private Path mPath;
		private Path mStar5large;
		private Path mStar5medium;
		private Path mStar5small;

		
		/**
		 * XX/YY hold each star's resting position, XX0/YY0 the target of the idle drift, and
		 * Xstart/Ystart the point the stars fly in from or out to.
		 */
		private int [] XX;
		private int [] YY;
		private int Xstart;
		private int Ystart;
		private int [] XX0;
		private int [] YY0;

		/**
		 * Index of the star currently blinking, or -1 for none; that star draws at mBlinkAlpha
		 * while the others draw at 16.
		 */
		private int mBlink;
		private int mBlinkAlpha;
		

		public Stars(Context context) {
			super(context);

			init();
		}

		public Stars(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);

			init();
		}

		public Stars(Context context, AttributeSet attrs) {
			super(context, attrs);
			
			init();
		}
		
		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			// mHandler is null only after a detach, because init creates it; the rebuild restarts
			// from STATE_INIT so the next draw reposts the timer.
			if (mHandler == null) {
				// rebuild references cleared by a previous detach
				createDrawObjects();
				animRunnable = newAnimRunnable();
				mBlink = -1;
				mState = STATE_INIT;
			}
		}

		@Override
		protected void onDetachedFromWindow() {
			// Removes the self-reposting runnable before mHandler is cleared; a pending callback
			// would otherwise run and call postDelayed through the null handler.
			mHandler.removeCallbacks(animRunnable);
			
			// clear references
			mHandler = null;
			animRunnable = null;
			mStarPaint = null;
			mRandom = null;
			decInterp = null;
			accInterp = null;
			mStar5large = null;
			mStar5medium = null;
			mStar5small = null;
			mPath = null;

			
			super.onDetachedFromWindow();
		}
		
		public void pause() {
			if (mHandler != null) {
				mHandler.removeCallbacks(animRunnable);
			}
		}

		public void resume() {
			if (mHandler != null) {
				mHandler.removeCallbacks(animRunnable);
				mHandler.post(animRunnable);
			}
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);

			SonrLog.d(TAG, "star w:h "+w+":"+h+"@"+oldw+":"+oldh);
			mWidth = w;
			mHeight = h;
			
			// Rechooses random positions for the new size and resets the state, so the next draw
			// restarts the fly-in.
			initStarsOffset();
			mState = STATE_INIT;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			if (!mEnabled) return;
			
			float scaler;

			switch (mState) {
			case STATE_INIT:
				// The fly-in starts from a random x on the bottom edge; this frame draws nothing
				// and only starts the 16 ms timer.
				setStarsOffset(mRandom.nextInt(mWidth), mHeight);
				mState = STATE_ANIMATE_STARTUP;
				mBlink = -1;

				mAnimCount = 1;
				mAnimPeriod = 16; 

				mHandler.removeCallbacks(animRunnable);
				mHandler.post(animRunnable);
				break;

			case STATE_IDLE:
				scaler = ((float)mAnimCount)/(float)IDLE_ANIM_COUNT;
				showStarsToNewPattern(canvas, scaler);
		
				// Post-increment: the state ends on the frame drawn with count 801, about 80 s at
				// 100 ms per frame, when the drift scaler is 801/4000, or about 0.2.
				if (mAnimCount++ > SHUFFLE_ANIM_COUNT) {
					mState = STATE_ANIMATE_AWAY;
					// count-1 undoes the increment, so the saved positions match the last drawn
					// frame exactly.
					saveStarsPattern(((float)(mAnimCount-1))/(float)IDLE_ANIM_COUNT);
					// The stars leave toward a random x on the top edge.
					setStarsOffset(mRandom.nextInt(mWidth), 0);

					mBlink = -1;
					mAnimCount = 0;
					mAnimPeriod = 16;
				} else {
					/*
					 * every 64 frames pick a new star to blink;
					 * in between, fade its alpha up and back down
					 */

					if (mAnimCount % 64 == 0) {
						mBlink = mRandom.nextInt(TOTAL_NUM);
					} else {
						// Alpha rises from 17 at count%64 = 1 to 48 at 32 and falls back to 17 at
						// 63; on a multiple of 64 a new star is picked and keeps the last value,
						// 17.
						mBlinkAlpha = 48-Math.abs(mAnimCount % 64 - 32);
					}
				}
				break;

			case STATE_ANIMATE_STARTUP:
				scaler = ((float)mAnimCount)/(float)ANIM_COUNT;
				showStarsFromOffset(canvas, scaler);
		
				if (mAnimCount++ > ANIM_COUNT) {
					// The frame period slows to 100 ms, and new drift targets are drawn while
					// XX/YY keep the resting positions just reached.
					mState = STATE_IDLE;
					mAnimCount = 0;
					mAnimPeriod = 100;
					newStarsPattern();
				}
				break;

			case STATE_ANIMATE_AWAY:
				scaler = ((float)mAnimCount)/(float)ANIM_COUNT;
				showStarsToOffset(canvas, scaler);
		
				if (mAnimCount++ > ANIM_COUNT) {
					mAnimCount = 1;
					// Later cycles fly in from the bottom centre to freshly random positions.
					setStarsOffset(mWidth/2, mHeight);
					initStarsOffset();
					mState = STATE_ANIMATE_STARTUP;
				}
				break;

			default:
				break;
			}

		}

		private void init() {
			setLayerToSW(this);

			mBlink = -1;
			mAnimPeriod = 16;

			XX  = new int[TOTAL_NUM];
			YY  = new int[TOTAL_NUM];
			XX0 = new int[TOTAL_NUM];
			YY0 = new int[TOTAL_NUM];

			mState = STATE_INIT;
			createDrawObjects();
		}

		/**
		 * The objects that onDetachedFromWindow clears.
		 */
		private void createDrawObjects() {
			mRandom = new Random();
			decInterp = new DecelerateInterpolator();
			accInterp = new AccelerateInterpolator();
			mHandler = new Handler();
			mStarPaint = new Paint(0);
			// ARGB colour with alpha 0x10, the same 16 that the draw methods restore with
			// setAlpha.
			mStarPaint.setColor(0x10ffff00);
			mStarPaint.setAntiAlias(true);
			mStarPaint.setStyle(Paint.Style.FILL);
			mStarPaint.setMaskFilter(new BlurMaskFilter(3.0f, BlurMaskFilter.Blur.NORMAL));

			mPath = new Path();
			createStars();
		}

		private void createStars() {
			// Above density 1 the dp radii are halved, so the pixel size stays the same: 8 dp at
			// 2.0 and 16 dp at 1.0 both give 16 px.
			if (mScale > 1.0f) {
				mStar5small  = starPath(5, 5, 2);
				mStar5medium = starPath(5, 7, 3);
				mStar5large  = starPath(5, 8, 4);

			} else {
				mStar5small  = starPath(5, 12, 6);
				mStar5medium = starPath(5, 14, 7);
				mStar5large  = starPath(5, 16, 8);
				
			}
		}

		
		private void initStarsOffset() {
			int ii;

			SonrLog.d(TAG, "w:h" + mW + ":" + mH);

			for (ii=0; ii<TOTAL_NUM; ii++) {
				// Random.nextInt rejects a bound of zero or less, so this needs the group to have
				// a positive size.
				XX[ii] = mRandom.nextInt(mW);
				YY[ii] = mRandom.nextInt(mH);
			}
		}

		private void showStarsFromOffset(Canvas canvas, float scaleFactor) {
			int ii;
			float deltaX, deltaY;

			mStarPaint.setAlpha(16);
			// Decelerating: stars leave the start point fast and ease into place, at start +
			// (target - start) * interp.
			float interp = decInterp.getInterpolation(scaleFactor);
			

			for (ii=0; ii<SMALL_NUM; ii++ ) {
				deltaX = Xstart + (XX[ii]-Xstart)*interp;
				deltaY = Ystart + (YY[ii]-Ystart)*interp;

				mStar5small.offset(deltaX, deltaY, mPath);
				canvas.drawPath(mPath,mStarPaint);
			}

			for (ii=SMALL_NUM; ii<(SMALL_NUM+MEDIUM_NUM); ii++ ) {
				deltaX = Xstart + (XX[ii]-Xstart)*interp;
				deltaY = Ystart + (YY[ii]-Ystart)*interp;

				mStar5medium.offset(deltaX, deltaY, mPath);
				canvas.drawPath(mPath,mStarPaint);
			}

			for (ii=(SMALL_NUM+MEDIUM_NUM); ii<(SMALL_NUM+MEDIUM_NUM+LARGE_NUM); ii++ ) {
				deltaX = Xstart + (XX[ii]-Xstart)*interp;
				deltaY = Ystart + (YY[ii]-Ystart)*interp;

				mStar5large.offset(deltaX, deltaY, mPath);
				canvas.drawPath(mPath,mStarPaint);
			}
		}

		private void showStarsToOffset(Canvas canvas, float scaleFactor) {
			int ii;
			float deltaX, deltaY;

			mStarPaint.setAlpha(16);
			// Accelerating: stars ease out of their places and speed up toward the exit point,
			// which they reach when interp is 1.
			float interp = accInterp.getInterpolation(scaleFactor);
			
			for (ii=0; ii<SMALL_NUM; ii++ ) {
				deltaX = XX[ii] - (XX[ii]-Xstart)*interp;
				deltaY = YY[ii] - (YY[ii]-Ystart)*interp;

				mStar5small.offset(deltaX, deltaY, mPath);
				canvas.drawPath(mPath,mStarPaint);
			}

			for (ii=SMALL_NUM; ii<(SMALL_NUM+MEDIUM_NUM); ii++ ) {
				deltaX = XX[ii] - (XX[ii]-Xstart)*interp;
				deltaY = YY[ii] - (YY[ii]-Ystart)*interp;

				mStar5medium.offset(deltaX, deltaY, mPath);
				canvas.drawPath(mPath,mStarPaint);
			}

			for (ii=(SMALL_NUM+MEDIUM_NUM); ii<(SMALL_NUM+MEDIUM_NUM+LARGE_NUM); ii++ ) {
				deltaX = XX[ii] - (XX[ii]-Xstart)*interp;
				deltaY = YY[ii] - (YY[ii]-Ystart)*interp;

				mStar5large.offset(deltaX, deltaY, mPath);
				canvas.drawPath(mPath,mStarPaint);
			}

		}

		private void newStarsPattern() {
			int ii;

			for (ii=0; ii<TOTAL_NUM; ii++) {
				XX0[ii] = mRandom.nextInt(mW);
				YY0[ii] = mRandom.nextInt(mH);
			}
		}

		private void showStarsToNewPattern(Canvas canvas, float scaleFactor) {
			int ii;
			float deltaX, deltaY;

			for (ii=0; ii<SMALL_NUM; ii++ ) {
				// Linear drift from XX toward XX0; with the 0.2 cap, a star at x = 100 heading for
				// 500 stops near 180.
				deltaX = XX[ii] - (XX[ii]-XX0[ii])*scaleFactor;
				deltaY = YY[ii] - (YY[ii]-YY0[ii])*scaleFactor;

				mStar5small.offset(deltaX, deltaY, mPath);
				mStarPaint.setAlpha((mBlink == ii) ? mBlinkAlpha : 16);
				canvas.drawPath(mPath,mStarPaint);
			}

			for (ii=SMALL_NUM; ii<(SMALL_NUM+MEDIUM_NUM); ii++ ) {
				deltaX = XX[ii] - (XX[ii]-XX0[ii])*scaleFactor;
				deltaY = YY[ii] - (YY[ii]-YY0[ii])*scaleFactor;

				mStar5medium.offset(deltaX, deltaY, mPath);
				mStarPaint.setAlpha((mBlink == ii) ? mBlinkAlpha : 16);
				canvas.drawPath(mPath,mStarPaint);
			}

			for (ii=(SMALL_NUM+MEDIUM_NUM); ii<(SMALL_NUM+MEDIUM_NUM+LARGE_NUM); ii++ ) {
				deltaX = XX[ii] - (XX[ii]-XX0[ii])*scaleFactor;
				deltaY = YY[ii] - (YY[ii]-YY0[ii])*scaleFactor;

				mStar5large.offset(deltaX, deltaY, mPath);
				mStarPaint.setAlpha((mBlink == ii) ? mBlinkAlpha : 16);
				canvas.drawPath(mPath,mStarPaint);
			}
		}

		private void saveStarsPattern(float scaleFactor) {
			int ii;

			for (ii=0; ii<TOTAL_NUM; ii++) {
				// The compound assignment truncates to int: 100 - (100 - 500) * 0.20025 = 180.1
				// stores 180, and these drifted positions become the rest positions that AWAY
				// flies out from.
				XX[ii] -= (XX[ii]-XX0[ii])*scaleFactor;
				YY[ii] -= (YY[ii]-YY0[ii])*scaleFactor;
			}
		}
		
		private void setStarsOffset(int x, int y) {
			Xstart = x;
			Ystart = y;
		}

		private Runnable animRunnable = newAnimRunnable();

		private Runnable newAnimRunnable() {
			return new Runnable() {
				@Override
				public void run() {
					if (mAnimating) {
						Stars.this.invalidate();
					}
					// Reposts every time, so the timer keeps ticking while mAnimating is false;
					// only pause or detach removes it.
					mHandler.postDelayed(animRunnable, mAnimPeriod);
				}
			};
		}


		private Path starPath(int numSpikes, int radOuter, int radInner)
		{
			int radOuterPx;
			int radInnerPx;
			
			SonrLog.d(TAG, "star radius: " + radOuter + "/" + radInner);
			radOuterPx = dp2px(radOuter);
			radInnerPx = dp2px(radInner);
			
			SonrLog.d(TAG, "star radius2: " + radOuterPx + "/" + radInnerPx);
			
			// rot is half the angle between spikes: for 5 spikes rot is 36 degrees and outerAngle
			// is -18, so the outer points fall at -18, 54, 126, 198 and 270 degrees, and the last
			// points straight up in screen coordinates.
			float rot = (float) (2 * Math.PI) / (2 * numSpikes);
			float outerAngle;
			if (numSpikes % 2 == 0) { // Even
				outerAngle = -rot;
			} else {
				outerAngle = -rot / 2.0f;
			}

			/*
			 * To generate our cutout, we are going to start extending out from
			 * the center along the outerAngle point by the radOuter
			 * length.
			 * 
			 * Next we are going to rotate 'rot' radians and extend radInner
			 * out rotate again and extend radOuter. We will continue this pattern until
			 * we get to the original outerAngle.
			 * 
			 * All points are relative to the center at x = 0, y = 0.
			 */
			int nowRad = radOuterPx;
			Path path = new Path();
			path.reset();
			float ptX = (float) (nowRad * Math.cos(outerAngle));
			float ptY = (float) (nowRad * Math.sin(outerAngle));
			path.moveTo(ptX, ptY);
			// Adds 2*numSpikes - 1 more vertices with alternating radii; close() then draws the
			// edge back to the first outer point.
			for (int s = 1; s < (2 * numSpikes); s++) {

				if (nowRad == radOuterPx) {
					nowRad = radInnerPx;
				} else {
					nowRad = radOuterPx;
				}
				ptX = (float) (nowRad * Math.cos(outerAngle + (s * rot)));
				ptY = (float) (nowRad * Math.sin(outerAngle + (s * rot)));
				path.lineTo(ptX, ptY);
			}
			path.close();
			return path;
		}

	}

}
