/*
 * Performs a card-style flip by squeezing the transformation matrix horizontally to zero and back,
 * while swapping which of two views is shown at the midpoint. The constructor and reset() put the
 * first view on screen and hide the second. reverse() only swaps the references, so reversing
 * after a finished flip makes the currently visible view the starting one.
 */
package com.brasaren.animation;

import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Flips between two Views by scaling horizontally around the center; the views are
 * swapped halfway through the animation.
 */

public class SonrFlipAnimation extends Animation
{
	// views are non-final so this animation instance can be reused via reset()/reverse()
	private View	fromView;
	private View	toView;
	private float	centerX;
	private float	centerY;

	/**
	 * Creates a new flip animation from one View to another.
	 * 
	 * @param fromView
	 *            The View shown in the first half of the flip
	 * @param toView
	 *            The View shown in the second half of the flip
	 * @param durationMillis
	 *            The duration of the flip in milliseconds
	 */
	public SonrFlipAnimation(final View fromView, final View toView, final int durationMillis)
	{
		this.fromView = fromView;
		this.toView = toView;
		this.fromView.setVisibility(View.VISIBLE);
		this.toView.setVisibility(View.GONE);
		setDuration(durationMillis);
		setFillAfter(false);
		setInterpolator(new AccelerateDecelerateInterpolator());

	}

	public void reset(final View fromView, final View toView)
	{
		this.fromView = fromView;
		this.toView = toView;
		this.fromView.setVisibility(View.VISIBLE);
		this.toView.setVisibility(View.GONE);
	}

	/**
	 * Swaps references without touching visibility; call it before restarting so the flip runs
	 * back toward the original view.
	 */
	public void reverse()
	{
		//swap views
		final View switchView = toView;
		toView = fromView;
		fromView = switchView;
	}

	@Override
	public void initialize(final int width, final int height, final int parentWidth, final int parentHeight)
	{
		super.initialize(width, height, parentWidth, parentHeight);
		// Integer division happens before the float conversion, so a width of 101 gives a center
		// of 50.
		centerX = (width / 2);
		centerY = (height / 2);
	}

	@Override
	protected void applyTransformation(final float interpolatedTime, final Transformation t)
	{
		final double dTransformationAngle = interpolatedTime * Math.PI;

		// split animation into two halves
		if (interpolatedTime >= .5f)
		{
			fromView.setVisibility(View.GONE);
			toView.setVisibility(View.VISIBLE);
		}

		final Matrix matrix = t.getMatrix();

		// The scale is (cos(2πt)+1)/2: t = 0 gives 1, t = 0.25 gives 0.5, t = 0.5 gives 0 exactly
		// when the views swap, and t = 1 returns to 1.
		matrix.postScale((float) (Math.cos(2 * dTransformationAngle) + 1) / 2.0f, 1.0f, centerX, centerY);
	}
}
