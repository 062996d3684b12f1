/*
 * Stand-in for the ExpandableLayout library (net.cachapa.expandablelayout), which no registry
 * serves: only the members the app calls, written from its call sites. It shows its children at
 * a fraction of their full height: 0 when collapsed (the layout is then GONE and takes no space),
 * 1 when expanded. expand() and collapse() animate the fraction; collapse(false) sets it at once.
 * The listener hears every fraction with its state, ending with 1/EXPANDED or 0/COLLAPSED.
 * isExpanded() is true from the moment expand() is called until collapse() is called. It starts
 * collapsed and expands vertically only.
 */
package net.cachapa.expandablelayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * No instance state is saved, so the expansion resets when the view is recreated, unlike the
 * library, which saves its expansion in onSaveInstanceState.
 */
public class ExpandableLayout extends FrameLayout {

    /** The states reported to OnExpansionUpdateListener. */
    public static final class State {
        public static final int COLLAPSED = 0;
        public static final int COLLAPSING = 1;
        public static final int EXPANDING = 2;
        public static final int EXPANDED = 3;

        private State() {
        }
    }

    public interface OnExpansionUpdateListener {
        /**
         * @param expansionFraction from 0 (collapsed) to 1 (expanded)
         * @param state one of the State constants
         */
        void onExpansionUpdate(float expansionFraction, int state);
    }

    private static final long DURATION_MS = 300;

    private float fraction = 0f;
    private int state = State.COLLAPSED;
    private OnExpansionUpdateListener listener;
    private ValueAnimator animator;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Library attributes in attrs, such as el_expanded and el_duration, are ignored, so the layout
     * always starts collapsed and animates for 300 ms; the real ExpandableLayout reads them.
     */
    public ExpandableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setVisibility(GONE);
    }

    public void setOnExpansionUpdateListener(OnExpansionUpdateListener listener) {
        this.listener = listener;
    }

    /** True while expanding or expanded. */
    public boolean isExpanded() {
        return state == State.EXPANDING || state == State.EXPANDED;
    }

    public void expand() {
        setExpanded(true, true);
    }

    public void collapse() {
        setExpanded(false, true);
    }

    public void collapse(boolean animate) {
        setExpanded(false, animate);
    }

    private void setExpanded(boolean expand, boolean animate) {
        float target = expand ? 1f : 0f;
        int finalState = expand ? State.EXPANDED : State.COLLAPSED;
        if (animator == null && fraction == target && state == finalState) {
            return;
        }
        cancelAnimation();
        if (!animate) {
            update(target, finalState);
            return;
        }
        final int movingState = expand ? State.EXPANDING : State.COLLAPSING;
        final int endState = finalState;
        final float endFraction = target;
        final ValueAnimator anim = ValueAnimator.ofFloat(fraction, target);
        anim.setDuration(DURATION_MS);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (animator == anim) {
                    update((Float) animation.getAnimatedValue(), movingState);
                }
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A cancelled animation has already been replaced by its successor.
                if (animator == anim) {
                    animator = null;
                    update(endFraction, endState);
                }
            }
        });
        animator = anim;
        // The state changes at once, so isExpanded() answers the new way right after the call.
        update(fraction, movingState);
        anim.start();
    }

    private void cancelAnimation() {
        if (animator != null) {
            ValueAnimator running = animator;
            animator = null;
            running.cancel();
        }
    }

    private void update(float newFraction, int newState) {
        fraction = newFraction;
        state = newState;
        setVisibility(fraction == 0f && state == State.COLLAPSED ? GONE : VISIBLE);
        requestLayout();
        if (listener != null) {
            listener.onExpansionUpdate(fraction, state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Children keep their full size and are clipped to the visible part.
        int height = Math.round(getMeasuredHeight() * fraction);
        // Only the height is scaled; the library also scales the width in horizontal orientation
        // and can offset children for parallax.
        setMeasuredDimension(getMeasuredWidth(), height);
    }

    @Override
    protected void onDetachedFromWindow() {
        // An unfinished animation ends in the state it was heading for.
        if (animator != null) {
            animator.end();
        }
        super.onDetachedFromWindow();
    }
}
