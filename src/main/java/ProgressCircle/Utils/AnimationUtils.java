/*
 * Recomputes a ValueAnimator's eased progress from its play time, duration and interpolator, and
 * holds a 150 delay constant for scale animations.
 */
package ProgressCircle.Utils;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;

public class AnimationUtils {

    public static final int SHOW_SCALE_ANIM_DELAY = 150;

    public static float getAnimatedFraction(ValueAnimator anim) {
        long animDuration = anim.getDuration();
        long currentTime = anim.getCurrentPlayTime();
        // Play time over duration, capped at 1: 150 ms of 300 ms gives 0.5, and 400 ms gives 1.
        float animFraction = Math.min((float) currentTime / animDuration, 1);
        TimeInterpolator interpolator = anim.getInterpolator();
        float interpolatorFraction = interpolator.getInterpolation(animFraction);
        return interpolatorFraction;
    }

}
