/*
 * Common type for arc animations, each exposing its underlying ValueAnimator.
 */
package ProgressCircle.ProgressArc.Animations;

import android.animation.ValueAnimator;

public interface ArcAnimation
{
    ValueAnimator getAnimator();
}
