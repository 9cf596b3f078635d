/*
 * Vertical bounce decorator: it gives the base class vertical motion and animation attributes and
 * moves the view along Y. The short constructor uses a touch drag of 1.5, a drag decay of 1 and a
 * fling multiplier of -2. MotionAttributesVertical compares the newest touch sample with the
 * oldest one batched in the event to decide whether a move counts as a vertical drag.
 * AnimationAttributesVertical bounds the animation by the view's height.
 */
package com.talletia.mifavor.utils.overscroll;

import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import androidx.dynamicanimation.animation.SpringAnimation;

import com.talletia.mifavor.utils.overscroll.adapters.IOverScrollDecoratorAdapter;

public class VerticalOverScrollBounceEffectDecorator extends BaseOverScrollBounceEffectDecorator {
    private static final String TAG = "QW-QScroll-VBounceDec";

    public VerticalOverScrollBounceEffectDecorator(IOverScrollDecoratorAdapter viewAdapter, SpringAnimation springAnimation, VelocityTracker velocityTracker) {
        // This constructor takes touchDrag, dragDecay, then flingMultiplier, while the base class
        // takes flingMultiplier first, so the order is changed when passing them on.
        this(viewAdapter, 1.5f, 1f, -2, springAnimation, velocityTracker);
    }

    public VerticalOverScrollBounceEffectDecorator(IOverScrollDecoratorAdapter viewAdapter, float touchDrag, float dragDecay, float flingMultiplier, SpringAnimation springAnimation, VelocityTracker velocityTracker) {
        super(viewAdapter, flingMultiplier, touchDrag, dragDecay, springAnimation, velocityTracker);
    }

    @Override
    protected BaseMotionAttributes createMotionAttributes() {
        return new MotionAttributesVertical();
    }

    @Override
    protected BaseAnimationAttributes createAnimationAttributes() {
        return new AnimationAttributesVertical();
    }

    @Override
    protected void translateView(View view, float offset) {
        view.setTranslationY(offset);
        Log.d(TAG, "setTranslationY View out. offset = " + offset);
    }

    @Override
    protected void translateViewAndEvent(View view, float offset, MotionEvent event) {
        view.setTranslationY(offset);
        float dy = event.getY(0);
        float deltaX = offset - dy;
        Log.d(TAG, "setTranslationY View And Event out. offset = " + offset + ", dy = " + dy + ", deltaX = " + deltaX);
        event.offsetLocation(deltaX, 0);
    }

    protected static class MotionAttributesVertical extends BaseMotionAttributes {
        @Override
        public boolean init(View view, MotionEvent event) {
            if (event.getHistorySize() == 0) {
                // not enough data to determine the direction
                return false;
            }

            // Current Y minus the oldest batched Y of the first pointer; moving from 100 to 120
            // gives 20, and mDir becomes true.
            float dragOffset = event.getY(0) - event.getHistoricalY(0, 0);

            // We don't want to over drag when swipping diagonally...
            if (Math.abs(event.getX(0) - event.getHistoricalX(0, 0)) > Math.abs(dragOffset)) {
                return false;
            }

            // Starts from the view's current translation, so a drag begun mid-bounce keeps that
            // offset.
            mAbsOffset = view.getTranslationY();
            mDeltaOffset = dragOffset;
            mDir = mDeltaOffset > 0;
            return true;
        }
    }

    protected static class AnimationAttributesVertical extends BaseAnimationAttributes {
        public AnimationAttributesVertical() {
            mProperty = View.TRANSLATION_Y;
        }
        @Override
        protected void init(View view) {
            mAbsOffset = view.getTranslationY();
            // The view's height is the largest offset the animation works with.
            mMaxOffset = view.getHeight();
        }
    }
}
