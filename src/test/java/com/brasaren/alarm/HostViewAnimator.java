package com.brasaren.alarm;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * ViewAnimator (and so ViewFlipper) as Android runs it: Robolectric's own shadow switches the
 * shown child without starting its in-animation; this one leaves Android's code in place, so the
 * animation runs and its listener is called.
 */
@Implements(ViewAnimator.class)
public class HostViewAnimator extends ShadowViewGroup {
}
