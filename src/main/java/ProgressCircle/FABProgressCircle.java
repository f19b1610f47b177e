/*
 * Draws a stroked arc inside the frame and drives it with four animators built by
 * ArcAnimationFactory. show() cancels everything, then runs the rotation and starts the grow
 * animation; grow and shrink restart each other from their end listeners while spinning is true,
 * and both write the shared sweep field. beginFinalAnimation() stops that loop and runs the
 * complete animation; if that run ends without being cancelled, the attached FABProgressListener
 * is called after a delay. hide() cancels everything and sets sweep to zero so no arc is drawn.
 */
package ProgressCircle;

import ProgressCircle.CompleteFab.CompleteFABListener;
import ProgressCircle.Listeners.FABProgressListener;
import ProgressCircle.ProgressArc.ArcListener;
import ProgressCircle.ProgressArc.Animations.ArcAnimation;
import ProgressCircle.ProgressArc.Animations.ArcAnimationFactory;
import ProgressCircle.Utils.AnimationUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ixberix.insta_download.R;

/**
 * Frame around a FAB that spins a progress arc in its padding: show() spins it while it grows and
 * shrinks in turn, beginFinalAnimation() closes it into a ring, and the attached listener hears
 * when that ends.
 */
public class FABProgressCircle extends FrameLayout implements ArcListener, CompleteFABListener
{
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final ArcAnimation rotateAnim;
    private final ArcAnimation growAnim;
    private final ArcAnimation shrinkAnim;
    private final ArcAnimation completeAnim;
    private FABProgressListener listener;
    private boolean spinning;
    private boolean completeCancelled;
    private float rotation;
    private float sweep;

    public FABProgressCircle(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // A FrameLayout skips onDraw unless this flag is cleared, so without it the arc would
        // never appear.
        setWillNotDraw(false);
        arcPaint.setStyle(Paint.Style.STROKE);
        // Four density-independent pixels turned into pixels, e.g. 8 px at density 2.
        arcPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        arcPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));

        ArcAnimationFactory factory = new ArcAnimationFactory();
        // The rotate animation gets no lifecycle listener; it only moves the start angle that
        // onDraw uses.
        rotateAnim = factory.buildAnimation(ArcAnimationFactory.Type.ROTATE, animation ->
        {
            rotation = (float) animation.getAnimatedValue();
            invalidate();
        }, null);
        ValueAnimator.AnimatorUpdateListener sweepUpdate = animation ->
        {
            sweep = (float) animation.getAnimatedValue();
            invalidate();
        };
        // grow and shrink take turns while the circle spins
        growAnim = factory.buildAnimation(ArcAnimationFactory.Type.GROW, sweepUpdate, new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // ValueAnimator.cancel() also calls onAnimationEnd, so spinning must be false
                // before grow or shrink is cancelled, or the cancelled one would start the other.
                if (spinning) shrinkAnim.getAnimator().start();
            }
        });
        shrinkAnim = factory.buildAnimation(ArcAnimationFactory.Type.SHRINK, sweepUpdate, new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (spinning) growAnim.getAnimator().start();
            }
        });
        // the ring closes as the gap runs from 300 down to 20 degrees
        completeAnim = factory.buildAnimation(ArcAnimationFactory.Type.COMPLETE, animation ->
        {
            sweep = 360f - (float) animation.getAnimatedValue();
            invalidate();
        }, new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                // Reset on every start so an earlier cancel does not block a later run that
                // finishes.
                completeCancelled = false;
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
                // A cancel is followed by onAnimationEnd, so this flag keeps a close cut short by
                // show() or hide() from reporting completion.
                completeCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (!completeCancelled) onArcAnimationComplete();
            }
        });
    }

    public void attachListener(FABProgressListener listener)
    {
        this.listener = listener;
    }

    public void show()
    {
        // Cancelling first lets show() be called again mid-animation without two grow/shrink loops
        // running.
        stopAnimations();
        spinning = true;
        rotateAnim.getAnimator().start();
        growAnim.getAnimator().start();
    }

    public void hide()
    {
        stopAnimations();
        // With sweep at zero, onDraw skips the arc.
        sweep = 0;
        invalidate();
    }

    public void beginFinalAnimation()
    {
        // rotateAnim is not cancelled here, so any rotation already running keeps turning the ring
        // while it closes.
        spinning = false;
        growAnim.getAnimator().cancel();
        shrinkAnim.getAnimator().cancel();
        completeAnim.getAnimator().start();
    }

    private void stopAnimations()
    {
        spinning = false;
        rotateAnim.getAnimator().cancel();
        growAnim.getAnimator().cancel();
        shrinkAnim.getAnimator().cancel();
        completeAnim.getAnimator().cancel();
    }

    @Override
    public void onArcAnimationComplete()
    {
        // the closed ring stays a moment before the completion is reported
        postDelayed(this::onCompleteFABAnimationEnd, AnimationUtils.SHOW_SCALE_ANIM_DELAY);
    }

    @Override
    public void onCompleteFABAnimationEnd()
    {
        // With no listener attached, the completion is dropped.
        if (listener != null) listener.onFABProgressAnimationEnd();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // The stroke is centred on the bounds, so insetting by half its width keeps it inside the
        // view: at density 2 the stroke is 8 px, so a 112 px square gets bounds from 4 to 108.
        float inset = arcPaint.getStrokeWidth() / 2;
        arcBounds.set(inset, inset, w - inset, h - inset);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Subtracting 90 moves angle zero from three o'clock to twelve o'clock; useCenter false
        // draws only the stroke, and a sweep of zero or less draws nothing.
        if (sweep > 0) canvas.drawArc(arcBounds, rotation - 90, sweep, false, arcPaint);
    }
}
