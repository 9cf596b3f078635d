/*
 * Measures its children normally, then compares the measured width-to-height ratio with the target
 * ratio. If they differ by more than the threshold, it measures again with exact specs whose width
 * comes from the measured height. The target defaults to 1 and can come from XML or
 * setAspectRatio.
 */
package com.talletia.livebudsapp.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.VisibleForTesting;

import com.talletia.livebudsapp.R;

/**
 * A FrameLayout that resizes itself to match a specified aspect ratio.
 */

public final class AspectRatioFrameLayout extends FrameLayout {

    /**
     * Tolerance in ratio units. For example, a target of 1.5 against 300x201 gives 1.4925, a
     * difference of 0.0075, so no second pass.
     */
    private static final float ASPECT_RATIO_CHANGE_THREASHOLD = 0.01f;


    @VisibleForTesting
    float mAspectRatio;

    public AspectRatioFrameLayout(Context context) {
        this(context, null);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        mAspectRatio = 1;
        if (attributeSet != null) {
            TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioFrameLayout);
            // Index 0 is the first attribute of the styleable. When that attribute is absent, the
            // ratio stays 1.
            mAspectRatio = a.getFloat(0, 1);
            a.recycle();
        }
    }

    /**
     * No layout is requested here, so the new ratio takes effect at the next measure pass.
     */
    public void setAspectRatio(float mAspectRatio) {
        this.mAspectRatio = mAspectRatio;
    }

    @Override
    protected void onMeasure(int width, int height) {
        super.onMeasure(width, height);

        int measureWidth = getMeasuredWidth();
        final int measureHeight = getMeasuredHeight();

        // A zero side would make the ratio below divide by zero or be meaningless, so the first
        // measurement stands.
        if ((measureWidth == 0) || (measureHeight == 0)) {
            return;
        }

        float viewAspectRatio = (float) measureWidth / measureHeight;

        if (Math.abs(mAspectRatio - viewAspectRatio) <= ASPECT_RATIO_CHANGE_THREASHOLD) {
            return;
        }
        // Keep the measured height and derive the width from the aspect ratio
        measureWidth = (int) (measureHeight * mAspectRatio);
        // Example: height 200 and ratio 1.5 give an exact width of 300. The parent's original
        // width spec is discarded, so the result can exceed the width it offered.
        width = MeasureSpec.makeMeasureSpec(measureWidth, MeasureSpec.EXACTLY);
        height = MeasureSpec.makeMeasureSpec(measureHeight, MeasureSpec.EXACTLY);
        super.onMeasure(width, height);
    }
}
