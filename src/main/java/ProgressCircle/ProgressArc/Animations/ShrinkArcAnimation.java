/*
 * Wraps one ValueAnimator that falls from 300 to 20 over 1000 ms, half the time of the completion
 * animator on that range. Frames and lifecycle events go to the listeners passed in, and
 * getAnimator returns that instance.
 */
package ProgressCircle.ProgressArc.Animations;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;

public class ShrinkArcAnimation implements ArcAnimation
{

    private ValueAnimator shrinkAnim = ValueAnimator.ofFloat(300f, 20f);

    ShrinkArcAnimation(ValueAnimator.AnimatorUpdateListener animatorUpdateListener,
                       Animator.AnimatorListener animatorListener)
    {
        shrinkAnim.setInterpolator(new DecelerateInterpolator());
        shrinkAnim.setDuration(1000);
        shrinkAnim.addUpdateListener(animatorUpdateListener);
        shrinkAnim.addListener(animatorListener);
    }

    @Override
    public ValueAnimator getAnimator()
    {
        return shrinkAnim;
    }

}
