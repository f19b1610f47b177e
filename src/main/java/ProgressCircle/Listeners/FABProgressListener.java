/*
 * Declares one void, no-argument callback for the end of the FAB progress animation.
 */
package ProgressCircle.Listeners;

public interface FABProgressListener
{
    void onFABProgressAnimationEnd();
}
