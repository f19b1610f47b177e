/*
 * Declares one void, no-argument callback for the end of the complete-FAB animation.
 */
package ProgressCircle.CompleteFab;

public interface CompleteFABListener
{
    void onCompleteFABAnimationEnd();
}
