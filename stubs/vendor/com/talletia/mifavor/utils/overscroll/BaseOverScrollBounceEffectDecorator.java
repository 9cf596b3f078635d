/*
 * Replacement for the phone maker's UI kit (outside code): the touch-driven bounce of a view
 * pulled past the edge of its content. Subclasses give the axis (motion and animation attributes,
 * how the view is moved).
 *
 * While the content sits at an edge, a drag away from that edge moves the whole view instead of
 * scrolling it: the translation grows by the finger's move divided by the touch drag, and ever
 * less the nearer it gets to the view's own size (drag decay is the power of that slow-down). On
 * release the shared spring (final position 0) takes the view back, started with the finger's
 * velocity times the fling multiplier when that points back to rest. A drag that goes back over
 * the edge hands the gesture to the content again. Touching the view during the bounce stops the
 * spring, and the next move drags on from where the view is.
 */
package com.talletia.mifavor.utils.overscroll;

import android.util.Log;
import android.util.Property;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import androidx.dynamicanimation.animation.SpringAnimation;

import com.talletia.mifavor.utils.overscroll.adapters.IOverScrollDecoratorAdapter;

public abstract class BaseOverScrollBounceEffectDecorator implements IOverScrollDecor, View.OnTouchListener {
    private static final String TAG = "QW-QScroll-BounceDec";

    protected final IOverScrollDecoratorAdapter mViewAdapter;
    protected final float mFlingMultiplier;
    protected final float mTouchDrag;
    protected final float mDragDecay;
    protected final SpringAnimation mSpringAnimation;
    protected final VelocityTracker mVelocityTracker;
    protected final BaseMotionAttributes mMotionAttributes;
    protected final BaseAnimationAttributes mAnimationAttributes;

    private boolean mIsBeingDragged = false;
    // Side of the current drag: true = positive translation (pulled away from the start edge).
    private boolean mDragFromStart = false;

    public BaseOverScrollBounceEffectDecorator(IOverScrollDecoratorAdapter viewAdapter, float flingMultiplier,
            float touchDrag, float dragDecay, SpringAnimation springAnimation, VelocityTracker velocityTracker) {
        mViewAdapter = viewAdapter;
        mFlingMultiplier = flingMultiplier;
        mTouchDrag = touchDrag;
        mDragDecay = dragDecay;
        mSpringAnimation = springAnimation;
        mVelocityTracker = velocityTracker;
        mMotionAttributes = createMotionAttributes();
        mAnimationAttributes = createAnimationAttributes();

        View view = getView();
        view.setOnTouchListener(this);
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    protected abstract BaseMotionAttributes createMotionAttributes();

    protected abstract BaseAnimationAttributes createAnimationAttributes();

    /** Moves the view to the given offset on the subclass's axis. */
    protected abstract void translateView(View view, float offset);

    /** Moves the view to the given offset and adjusts the event that is handed on to the view. */
    protected abstract void translateViewAndEvent(View view, float offset, MotionEvent event);

    @Override
    public View getView() {
        return mViewAdapter.getView();
    }

    @Override
    public void detach() {
        View view = getView();
        view.setOnTouchListener(null);
        view.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        mIsBeingDragged = false;
    }

    @Override
    public boolean getIsBeingDragged() {
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mVelocityTracker.clear();
                trackVelocity(event);
                if (mSpringAnimation.isRunning()) {
                    mSpringAnimation.cancel();
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(event);
                return onMove(event);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                trackVelocity(event);
                return onRelease(v, event);
            default:
                return mIsBeingDragged;
        }
    }

    private boolean onMove(MotionEvent event) {
        View view = getView();
        if (!mMotionAttributes.init(view, event)) {
            return mIsBeingDragged;
        }

        if (!mIsBeingDragged) {
            float offset = mMotionAttributes.mAbsOffset;
            boolean fromStart;
            if (offset != 0) {
                // A bounce is under way: drag on from where the view is.
                fromStart = offset > 0;
            } else if (mMotionAttributes.mDir && mViewAdapter.isInAbsoluteStart()) {
                fromStart = true;
            } else if (!mMotionAttributes.mDir && mViewAdapter.isInAbsoluteEnd()) {
                fromStart = false;
            } else {
                return false;
            }
            if (mSpringAnimation.isRunning()) {
                mSpringAnimation.cancel();
            }
            mAnimationAttributes.init(view);
            mDragFromStart = fromStart;
            mIsBeingDragged = true;
            Log.d(TAG, "drag starts. fromStart = " + fromStart + ", offset = " + offset);
        }

        float offset = mMotionAttributes.mAbsOffset;
        float delta = mMotionAttributes.mDeltaOffset / mTouchDrag;
        if ((delta > 0) == (offset > 0) || offset == 0) {
            delta *= resistance(offset);
        }
        float newOffset = offset + delta;
        if (mDragFromStart ? newOffset <= 0 : newOffset >= 0) {
            // Back over the edge: the content scrolls again.
            translateViewAndEvent(view, 0, event);
            mIsBeingDragged = false;
            return false;
        }
        translateView(view, newOffset);
        return true;
    }

    // 1 at rest, falling to 0 as the offset reaches the view's size.
    private float resistance(float offset) {
        float max = mAnimationAttributes.mMaxOffset;
        if (max <= 0) {
            return 1f;
        }
        float room = 1f - Math.min(Math.abs(offset) / max, 1f);
        return (float) Math.pow(room, mDragDecay);
    }

    private boolean onRelease(View v, MotionEvent event) {
        if (!mIsBeingDragged) {
            return false;
        }
        mIsBeingDragged = false;

        View view = getView();
        mAnimationAttributes.init(view);
        float offset = mAnimationAttributes.mAbsOffset;
        mVelocityTracker.computeCurrentVelocity(1000);
        float velocity = (mAnimationAttributes.mProperty == View.TRANSLATION_X)
                ? mVelocityTracker.getXVelocity() : mVelocityTracker.getYVelocity();
        float startVelocity = velocity * mFlingMultiplier;
        // The push may only speed the way back to rest, never carry the view further out.
        if (startVelocity * offset > 0) {
            startVelocity = 0;
        }
        Log.d(TAG, "release. offset = " + offset + ", velocity = " + velocity + ", startVelocity = " + startVelocity);

        // The view itself saw no part of the pull: end its gesture without a fling.
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        v.onTouchEvent(cancel);
        cancel.recycle();

        if (offset != 0) {
            mSpringAnimation.cancel();
            mSpringAnimation.setStartValue(offset);
            mSpringAnimation.setStartVelocity(startVelocity);
            mSpringAnimation.start();
        }
        return true;
    }

    // Screen coordinates, so the moving view does not disturb the velocity.
    private void trackVelocity(MotionEvent event) {
        MotionEvent copy = MotionEvent.obtain(event);
        copy.setLocation(event.getRawX(), event.getRawY());
        mVelocityTracker.addMovement(copy);
        copy.recycle();
    }

    /** The drag read from one move event. */
    protected abstract static class BaseMotionAttributes {
        // View translation when the move came in.
        protected float mAbsOffset;
        // Finger move on the axis since the event's oldest sample.
        protected float mDeltaOffset;
        // True when the finger moves towards the end (down or right).
        protected boolean mDir;

        /** @return false when the event tells no drag on this axis */
        protected abstract boolean init(View view, MotionEvent event);
    }

    /** What the bounce back animates. */
    protected abstract static class BaseAnimationAttributes {
        protected Property<View, Float> mProperty;
        protected float mAbsOffset;
        protected float mMaxOffset;

        protected abstract void init(View view);
    }
}
