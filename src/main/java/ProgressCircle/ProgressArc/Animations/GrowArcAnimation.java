/*
 * Wraps one ValueAnimator that rises from 20 to 300 over 1000 ms, slowing toward the end. It sends
 * frames and lifecycle events to the listeners passed in. Every getAnimator call returns this one
 * instance.
 */
package ProgressCircle.ProgressArc.Animations;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;

public class GrowArcAnimation implements ArcAnimation
{

    private ValueAnimator growAnim = ValueAnimator.ofFloat(20f, 300f);

    GrowArcAnimation(ValueAnimator.AnimatorUpdateListener animatorUpdateListener,
                     Animator.AnimatorListener animatorListener)
    {
        growAnim.setInterpolator(new DecelerateInterpolator());
        growAnim.setDuration(1000);
        growAnim.addUpdateListener(animatorUpdateListener);
        growAnim.addListener(animatorListener);
    }

    @Override
    public ValueAnimator getAnimator()
    {
        return growAnim;
    }

}
