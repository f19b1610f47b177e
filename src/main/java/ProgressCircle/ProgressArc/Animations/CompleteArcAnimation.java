/*
 * Wraps one ValueAnimator that falls from 300 to 20 over 2000 ms, slowing toward the end. It sends
 * each frame and its lifecycle events to the listeners given to the package-private constructor.
 * getAnimator returns that same instance every time.
 */
package ProgressCircle.ProgressArc.Animations;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;

public class CompleteArcAnimation implements ArcAnimation
{
    private ValueAnimator completeAnim = ValueAnimator.ofFloat(300f, 20f);

    CompleteArcAnimation(ValueAnimator.AnimatorUpdateListener animatorUpdateListener,
                         Animator.AnimatorListener animatorListener)
    {
        completeAnim.setInterpolator(new DecelerateInterpolator());
        completeAnim.setDuration(2000);
        completeAnim.addUpdateListener(animatorUpdateListener);
        completeAnim.addListener(animatorListener);
    }

    @Override
    public ValueAnimator getAnimator()
    {
        return completeAnim;
    }
}
