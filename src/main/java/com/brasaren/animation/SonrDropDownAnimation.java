/*
 * Grows a view's layout height from zero to its measured height, or shrinks it from its measured
 * height to zero, by rewriting the height and requesting layout on every frame with
 * accelerate-decelerate easing.
 */
package com.brasaren.animation;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class SonrDropDownAnimation extends Animation
{
	private final boolean down;
	private final View	view;
	private int			targetHeight;
	private boolean		measured;

	public SonrDropDownAnimation(final View view, int duration, final boolean expand)
	{
		this.view = view;
		down = expand;
		this.view.clearAnimation();
		setDuration(duration);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	@Override
	protected void applyTransformation(float interpolatedTime, final Transformation t)
	{
		// Measures once on the first frame, so the target height stays fixed for the whole run.
		if (!measured)
		{
			view.setVisibility(View.VISIBLE);
			// Only expansion remeasures with unspecified bounds to get the full content height;
			// collapse uses the height from the last layout pass.
			if (down)
				view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			targetHeight = view.getMeasuredHeight();
			measured = true;
		}

		// With targetHeight 200 and interpolatedTime 0.25, expanding sets 50 and collapsing sets
		// 150.
		final int newHeight = down ? (int) (targetHeight * interpolatedTime) : (int) (targetHeight * (1 - interpolatedTime));
		view.getLayoutParams().height = newHeight;
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds()
	{
		return true;
	}
}
