package Helpers;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for pages that zoom: a pinch that lifts a finger while the pager intercepts no longer
 * throws, and the page keeps the gesture.
 */
public class PinchToZoomViewPager extends ViewPager
{
    public PinchToZoomViewPager(Context context)
    {
        super(context);
    }

    public PinchToZoomViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        try
        {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ex)
        {
            // pointer index out of range while zooming
            return false;
        }
    }
}
