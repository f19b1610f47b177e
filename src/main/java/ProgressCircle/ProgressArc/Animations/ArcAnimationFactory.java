/*
 * Maps each Type to its arc animation and passes both listeners through, except ROTATE, which
 * takes only the update listener, so any lifecycle listener given with it is dropped.
 */
package ProgressCircle.ProgressArc.Animations;

import android.animation.Animator;
import android.animation.ValueAnimator;

/**
 * Builds the arc animations, whose constructors are package-private.
 */
public final class ArcAnimationFactory
{
    public enum Type
    {
        GROW, SHRINK, ROTATE, COMPLETE
    }

    public ArcAnimation buildAnimation(Type type, ValueAnimator.AnimatorUpdateListener updateListener,
                                       Animator.AnimatorListener listener)
    {
        switch (type)
        {
            case GROW:
                return new GrowArcAnimation(updateListener, listener);
            case SHRINK:
                return new ShrinkArcAnimation(updateListener, listener);
            case ROTATE:
                return new RotateArcAnimation(updateListener);
            // The default branch covers COMPLETE, the only Type not handled above.
            default:
                return new CompleteArcAnimation(updateListener, listener);
        }
    }
}
