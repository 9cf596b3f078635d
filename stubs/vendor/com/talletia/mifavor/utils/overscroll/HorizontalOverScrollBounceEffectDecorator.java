/*
 * Replacement for the phone maker's UI kit (outside code): the bounce decorator on the X axis,
 * the mirror of VerticalOverScrollBounceEffectDecorator.
 */
package com.talletia.mifavor.utils.overscroll;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import androidx.dynamicanimation.animation.SpringAnimation;

import com.talletia.mifavor.utils.overscroll.adapters.IOverScrollDecoratorAdapter;

public class HorizontalOverScrollBounceEffectDecorator extends BaseOverScrollBounceEffectDecorator {

    /** Same defaults as the vertical decorator: touch drag 1.5, drag decay 1, fling multiplier -2. */
    public HorizontalOverScrollBounceEffectDecorator(IOverScrollDecoratorAdapter viewAdapter,
            SpringAnimation springAnimation, VelocityTracker velocityTracker) {
        this(viewAdapter, 1.5f, 1f, -2, springAnimation, velocityTracker);
    }

    public HorizontalOverScrollBounceEffectDecorator(IOverScrollDecoratorAdapter viewAdapter, float touchDrag,
            float dragDecay, float flingMultiplier, SpringAnimation springAnimation, VelocityTracker velocityTracker) {
        super(viewAdapter, flingMultiplier, touchDrag, dragDecay, springAnimation, velocityTracker);
    }

    @Override
    protected BaseMotionAttributes createMotionAttributes() {
        return new MotionAttributesHorizontal();
    }

    @Override
    protected BaseAnimationAttributes createAnimationAttributes() {
        return new AnimationAttributesHorizontal();
    }

    @Override
    protected void translateView(View view, float offset) {
        view.setTranslationX(offset);
    }

    @Override
    protected void translateViewAndEvent(View view, float offset, MotionEvent event) {
        // The event is in the view's own coordinates, which shift with the translation.
        float shift = view.getTranslationX() - offset;
        view.setTranslationX(offset);
        event.offsetLocation(shift, 0);
    }

    protected static class MotionAttributesHorizontal extends BaseMotionAttributes {
        @Override
        protected boolean init(View view, MotionEvent event) {
            if (event.getHistorySize() == 0) {
                return false;
            }
            float dragOffset = event.getX(0) - event.getHistoricalX(0, 0);
            // A mostly vertical move is no horizontal drag.
            if (Math.abs(event.getY(0) - event.getHistoricalY(0, 0)) > Math.abs(dragOffset)) {
                return false;
            }
            mAbsOffset = view.getTranslationX();
            mDeltaOffset = dragOffset;
            mDir = mDeltaOffset > 0;
            return true;
        }
    }

    protected static class AnimationAttributesHorizontal extends BaseAnimationAttributes {
        public AnimationAttributesHorizontal() {
            mProperty = View.TRANSLATION_X;
        }

        @Override
        protected void init(View view) {
            mAbsOffset = view.getTranslationX();
            mMaxOffset = view.getWidth();
        }
    }
}
