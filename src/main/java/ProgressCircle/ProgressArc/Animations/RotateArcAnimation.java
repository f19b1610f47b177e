/*
 * Wraps one ValueAnimator that runs from 0 to 360 at constant speed every 2000 ms, restarting
 * without end. It takes only a frame listener, because it never finishes unless cancelled.
 * getAnimator returns the same instance.
 */
package ProgressCircle.ProgressArc.Animations;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

final class RotateArcAnimation implements ArcAnimation
{

    private ValueAnimator rotateAnim = ValueAnimator.ofFloat(0f, 360f);

    RotateArcAnimation(ValueAnimator.AnimatorUpdateListener animatorUpdateListener)
    {
        rotateAnim.setInterpolator(new LinearInterpolator());
        rotateAnim.setDuration(2000);
        rotateAnim.addUpdateListener(animatorUpdateListener);
        rotateAnim.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnim.setRepeatMode(ValueAnimator.RESTART);
    }

    @Override
    public ValueAnimator getAnimator()
    {
        return rotateAnim;
    }
}
