/*
 * Paints a full-view background from three gradients. Two diagonal linear gradients each fill the
 * whole rectangle, and a radial gradient circle is drawn over them. The six colors are stored
 * first, then initGradient turns them and the current size into shaders. That happens on every
 * size change, in setColor, and on reattach once a size is known. The paints are dropped on detach
 * and rebuilt on attach, and drawing uses a software layer.
 */
package com.brasaren.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.brasaren.dock.SonrLog;

public class HdBackground extends View {
	
	private static final String TAG = HdBackground.class.getSimpleName();
	
	/**
	 * Color pairs give start and end colors: 11/12 run from the radial center outward, 21/22
	 * belong to the first linear gradient, and 31/32 to the second.
	 */
	private int mColor11;
	private int mColor12;
	private int mColor21;
	private int mColor22;
	private int mColor31;
	private int mColor32;	
	
	/**
	 * Derived from the size in initGradient. Before the first size change they are zero, and mRect
	 * is empty, so nothing visible is drawn.
	 */
	private float mCenterX;
	private float mCenterY;
	private float mRadius;
	private int mWidth;
	private int mHeight;

	// radial gradient paint
	private Paint mPaint;
	// first linear gradient paint
	private Paint mPaint2;
	// second linear gradient paint
	private Paint mPaint3;
	private Rect mRect;
	
	public HdBackground(Context context) {
		super(context);
		init();
	}

	public HdBackground(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public HdBackground(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draw order matters: both linear fills go down first, and the radial circle is painted on
		// top of them.
		SonrLog.d(TAG, "drawing background: " + mWidth + "x" + mHeight + "@" + this);
		canvas.drawRect(mRect, mPaint2);
		canvas.drawRect(mRect, mPaint3);
		canvas.drawCircle(mCenterX, mCenterY, mRadius, mPaint);
		super.onDraw(canvas);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		SonrLog.d(TAG, "star w:h "+w+":"+h+"@"+oldw+":"+oldh);
		mWidth = w;
		mHeight = h;
		initGradient();
	}
	
	/**
	 * Skipped in edit mode and below API 11, where setLayerType does not exist. The layer is set
	 * on this view, not on v.
	 */
	@SuppressLint("NewApi")	private void setLayerToSW(View v) {
	    if (!v.isInEditMode() && Build.VERSION.SDK_INT >= 11) {
	        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    }
	}
	
	@SuppressLint("NewApi")	private  void setLayerToHW(View v) {
	    if (!v.isInEditMode() && Build.VERSION.SDK_INT >= 11) {
	        setLayerType(View.LAYER_TYPE_HARDWARE, null);
	    }
	}

	@Override
	protected void onDetachedFromWindow() {
	    // Releases the paints and rect while detached; onAttachedToWindow recreates them.
	    mPaint  = null;
	    mPaint2 = null;
	    mPaint3 = null;
	    mRect 	= null;
	    super.onDetachedFromWindow();
	}
	
	@Override
	protected void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    // mPaint is null only after a detach, so the first attach keeps the paints built by the
	    // constructor.
	    if (mPaint == null) {
	        createPaints();
	        // The width and height survive a detach, so shaders are restored right away instead of
	        // waiting for a size change.
	        if (mWidth > 0 && mHeight > 0) {
	            initGradient();
	        }
	    }
	}
	
	private void initColor(int color11, int color12, int color21, int color22, int color31, int color32) {
	    mColor11 = color11; 
	    mColor12 = color12;
	    mColor21 = color21;
	    mColor22 = color22;
	    mColor31 = color31;
	    mColor32 = color32;
	}
	
	/**
	 * The stored colors reach the shaders when initGradient runs, which is now if the view is
	 * already sized, otherwise on the next size change.
	 */
	public void setColor(int color11, int color12, int color21, int color22, int color31, int color32) {
		initColor(color11, color12, color21, color22, color31, color32);
		// While detached the paints are null, so only the colors are stored here;
		// onAttachedToWindow applies them later.
		if (mPaint != null && mWidth > 0 && mHeight > 0) {
			initGradient();
		}
		invalidate();
	}

	/**
	 * Shared by all three constructors.
	 */
	private void init() {
		// Software rendering on API 11 and above
		setLayerToSW(this);
		// init colors 
		initColor(0x40300000, 0x00000000, 0xff040804, 0xff000000, 0x40101020, 0x00000000);
		createPaints();
	}

	/**
	 * The rect and paints that onDetachedFromWindow releases.
	 */
	private void createPaints() {
		mRect = new Rect();
	    mPaint = new Paint(0);
	    mPaint.setDither(true);
	    mPaint.setAntiAlias(true);
	    mPaint.setStyle(Paint.Style.FILL);
	    mPaint2 = new Paint(0);
	    mPaint2.setDither(true);
	    mPaint2.setAntiAlias(true);
	    mPaint2.setStyle(Paint.Style.FILL);
	    mPaint3 = new Paint(0);
	    mPaint3.setDither(true);
	    mPaint3.setAntiAlias(true);
	    mPaint3.setStyle(Paint.Style.FILL);
	}
	
	/**
	 * The first linear gradient runs from the top-right corner (color21) to the bottom-left, and
	 * the second from the bottom-right (color31) to the top-left. CLAMP extends the end colors
	 * beyond those points. The circle is centered at 45% of each dimension, with a radius of 0.55
	 * of the diagonal. That radius equals the distance to the farthest corner, so the circle
	 * covers the whole view. For example, 1000x600 gives center (450, 270) and radius sqrt(550² +
	 * 330²) ≈ 641.4.
	 */
	private void initGradient() {
	    // Create the rectangle (initial state)
	    mRect.top 		= 0;
	    mRect.bottom 	= mHeight;
	    mRect.left 		= 0;
	    mRect.right 	= mWidth;
	    LinearGradient mLinearGradient = new LinearGradient((float)mWidth, 0.0f, 0.0f, (float)mHeight, mColor21, mColor22, Shader.TileMode.CLAMP);
	    mPaint2.setShader(mLinearGradient);
	    LinearGradient mLinearGradient2 = new LinearGradient((float)mWidth, (float)mHeight, 0.0f, 0.0f, mColor31, mColor32, Shader.TileMode.CLAMP);
	    mPaint3.setShader(mLinearGradient2);
	    mRadius  = (float) Math.sqrt((float)mWidth * (float)mWidth * 0.55f * 0.55f + (float) mHeight * (float)mHeight * 0.55f * 0.55f);
	    mCenterX = (float)mWidth * 0.45f;
	    mCenterY = (float)mHeight * 0.45f;
	    RadialGradient mRadialGradient = new RadialGradient(mCenterX, mCenterY, mRadius, mColor11, mColor12, Shader.TileMode.CLAMP);
	    mPaint.setShader(mRadialGradient);
	}
}
