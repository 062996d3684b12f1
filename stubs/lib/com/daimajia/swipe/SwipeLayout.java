/*
 * Stand-in for the AndroidSwipeLayout library (com.daimajia.swipe), which no registry serves:
 * only the members the app calls, written from its call sites. The first child is the bottom view
 * (the buttons), the last child the surface. Dragging the surface to the left moves it by up to
 * the bottom view's width and reveals the bottom view, which is kept against the right edge; on
 * release the surface snaps open or closed. close(smooth, notify) puts the surface back.
 */
package com.daimajia.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    private static final long SNAP_DURATION_MS = 200;

    private final int touchSlop;
    private final int minFlingVelocity;

    private float downX;
    private float downY;
    private float startOffset;
    private boolean dragging;
    private VelocityTracker velocityTracker;
    private ValueAnimator animator;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        // Only FrameLayout reads attrs. The library's own attributes, such as the drag edge and
        // the show mode, are ignored here, while SwipeLayout honors them.
        super(context, attrs, defStyleAttr);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    /**
     * Puts the surface back over the bottom view. With smooth false it happens at once. There are
     * no swipe listeners in this stand-in, so notify has nothing to tell.
     */
    public void close(boolean smooth, boolean notify) {
        if (smooth) {
            animateTo(0f);
        } else {
            cancelAnimation();
            setOffset(0f);
        }
    }

    private View getSurfaceView() {
        int count = getChildCount();
        return count == 0 ? null : getChildAt(count - 1);
    }

    private View getBottomView() {
        return getChildCount() < 2 ? null : getChildAt(0);
    }

    /** How far the surface may move to the left: the bottom view's width. */
    private float getMaxOffset() {
        View bottom = getBottomView();
        return bottom == null ? 0f : bottom.getWidth();
    }

    /** The surface's offset to the left, from 0 (closed) to getMaxOffset() (open). */
    private float getOffset() {
        View surface = getSurfaceView();
        return surface == null ? 0f : -surface.getTranslationX();
    }

    private void setOffset(float offset) {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        float clamped = Math.max(0f, Math.min(offset, getMaxOffset()));
        surface.setTranslationX(-clamped);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The bottom view sits against the right edge, where the surface uncovers it.
        View bottomView = getBottomView();
        if (bottomView != null && bottomView.getVisibility() != GONE) {
            int childRight = getWidth() - getPaddingRight();
            int childLeft = childRight - bottomView.getMeasuredWidth();
            bottomView.layout(childLeft, bottomView.getTop(), childRight, bottomView.getBottom());
        }
        // Keep an open surface within the (possibly new) bottom view's width.
        setOffset(getOffset());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (getBottomView() == null || !isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(event);
                if (!dragging) {
                    dragging = shouldStartDrag(event);
                    if (dragging) {
                        startDrag(event);
                    }
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endGesture();
                return false;
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getBottomView() == null || !isEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(event);
                super.onTouchEvent(event);
                // Take the rest of the gesture, which may become a drag.
                return true;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(event);
                if (!dragging && shouldStartDrag(event)) {
                    dragging = true;
                    startDrag(event);
                    cancelOwnPress(event);
                }
                if (dragging) {
                    setOffset(startOffset + (downX - event.getX()));
                    return true;
                }
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                trackVelocity(event);
                boolean wasDragging = dragging;
                if (wasDragging) {
                    settle();
                }
                endGesture();
                return wasDragging || super.onTouchEvent(event);
            default:
                return dragging || super.onTouchEvent(event);
        }
    }

    /** A drag is no tap: cancel this layout's own pressed state and pending long press. */
    private void cancelOwnPress(MotionEvent event) {
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    private void startGesture(MotionEvent event) {
        cancelAnimation();
        downX = event.getX();
        downY = event.getY();
        startOffset = getOffset();
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
    }

    private void trackVelocity(MotionEvent event) {
        if (velocityTracker != null) {
            velocityTracker.addMovement(event);
        }
    }

    /** A drag is a mostly horizontal move past the touch slop that can move the surface. */
    private boolean shouldStartDrag(MotionEvent event) {
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }
        // Left opens; right only makes sense while the surface is (partly) open.
        return dx < 0 || startOffset > 0;
    }

    private void startDrag(MotionEvent event) {
        // Start the drag from here so the surface does not jump by the slop.
        downX = event.getX();
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        View surface = getSurfaceView();
        if (surface != null) {
            surface.setPressed(false);
            surface.cancelLongPress();
        }
    }

    /** Snaps open or closed, following a fling or else the nearer end. */
    private void settle() {
        float velocity = 0f;
        if (velocityTracker != null) {
            velocityTracker.computeCurrentVelocity(1000);
            velocity = velocityTracker.getXVelocity();
        }
        float max = getMaxOffset();
        boolean open;
        if (velocity <= -minFlingVelocity) {
            open = true;
        } else if (velocity >= minFlingVelocity) {
            open = false;
        } else {
            open = getOffset() > max / 2f;
        }
        animateTo(open ? max : 0f);
    }

    private void endGesture() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void animateTo(float target) {
        cancelAnimation();
        float from = getOffset();
        if (from == target) {
            return;
        }
        final ValueAnimator anim = ValueAnimator.ofFloat(from, target);
        anim.setDuration(SNAP_DURATION_MS);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animator == anim) {
                    animator = null;
                }
            }
        });
        animator = anim;
        anim.start();
    }

    private void cancelAnimation() {
        if (animator != null) {
            ValueAnimator running = animator;
            animator = null;
            running.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // An unfinished snap ends where it was heading.
        if (animator != null) {
            ValueAnimator running = animator;
            animator = null;
            running.end();
        }
        super.onDetachedFromWindow();
    }
}
