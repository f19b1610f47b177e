/*
 * Draws a white fill that grows as a circle from a given screen point until it covers the whole
 * view, then paints the view solid. StartFromLocation converts the point into view coordinates,
 * animates CurrentRadius from zero to the distance of the farthest corner and redraws on each
 * frame. onDraw draws that circle until State becomes finished, after which it fills the whole
 * rectangle. Every state change goes through ChangeState, which tells the listener only when the
 * state really changes.
 */
package Helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

/**
 * Background that fills itself with a circle growing from a screen point, reporting each state:
 * 0 not started, 1 filling, 2 finished.
 */
public class RevealBackgroundView extends View
{
    public static final int StateNotStarted = 0;
    public static final int StateFillStarted = 1;
    public static final int StateFinished = 2;
    /**
     * Duration of the fill animation in milliseconds.
     */
    private static final int FillTime = 400;

    public interface OnStateChangeListener
    {
        void OnStateChange(int State);
    }

    /**
     * Only ChangeState writes this; the view starts as not started, and the first fill moves it to
     * filling.
     */
    private int State = StateNotStarted;
    private Paint FillPaint;
    private int CurrentRadius;
    /**
     * Start point in the view's own coordinates, set by StartFromLocation and zero until then.
     */
    private int StartLocationX;
    private int StartLocationY;
    private OnStateChangeListener OnStateChangeListener;

    public RevealBackgroundView(Context context)
    {
        super(context);
        Init();
    }

    public RevealBackgroundView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        Init();
    }

    private void Init()
    {
        FillPaint = new Paint();
        FillPaint.setStyle(Paint.Style.FILL);
        FillPaint.setColor(Color.WHITE);
    }

    public void SetOnStateChangeListener(OnStateChangeListener Listener)
    {
        OnStateChangeListener = Listener;
    }

    /**
     * StartLocation is a point on the screen; the circle grows from it until it covers the view.
     */
    public void StartFromLocation(int[] StartLocation)
    {
        ChangeState(StateFillStarted);
        int[] ViewLocation = new int[2];
        getLocationOnScreen(ViewLocation);
        // Screen coordinates minus the view's own screen position give view coordinates, e.g. a
        // point at (300, 500) on a view placed at (0, 200) becomes (300, 300).
        StartLocationX = StartLocation[0] - ViewLocation[0];
        StartLocationY = StartLocation[1] - ViewLocation[1];
        // The radius reaches the farthest corner: for a 1080×1920 view and a start of (200, 300),
        // max(200, 880)=880 and max(300, 1620)=1620, so hypot gives about 1843.6, truncated to
        // 1843.
        int Radius = (int) Math.hypot(Math.max(StartLocationX, getWidth() - StartLocationX), Math.max(StartLocationY, getHeight() - StartLocationY));
        ValueAnimator RevealAnimator = ValueAnimator.ofInt(0, Radius).setDuration(FillTime);
        RevealAnimator.setInterpolator(new AccelerateInterpolator());
        RevealAnimator.addUpdateListener(Animation ->
        {
            CurrentRadius = (int) Animation.getAnimatedValue();
            invalidate();
        });
        RevealAnimator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator Animation)
            {
                // Switching to finished makes onDraw paint the full rectangle instead of the
                // circle.
                ChangeState(StateFinished);
            }
        });
        RevealAnimator.start();
    }

    /**
     * Jumps straight to the filled frame without animating; the listener hears finished unless the
     * view was already finished.
     */
    public void SetToFinishedFrame()
    {
        ChangeState(StateFinished);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (State == StateFinished)
            canvas.drawRect(0, 0, getWidth(), getHeight(), FillPaint);
        else
            canvas.drawCircle(StartLocationX, StartLocationY, CurrentRadius, FillPaint);
    }

    private void ChangeState(int NewState)
    {
        // Repeating the current state does nothing, so the listener never hears the same state
        // twice in a row.
        if (State == NewState) return;
        State = NewState;
        if (OnStateChangeListener != null) OnStateChangeListener.OnStateChange(State);
    }
}
