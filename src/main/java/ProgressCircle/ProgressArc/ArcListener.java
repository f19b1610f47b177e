/*
 * Declares one void, no-argument callback for the end of an arc animation.
 */
package ProgressCircle.ProgressArc;

public interface ArcListener
{
    void onArcAnimationComplete();
}
