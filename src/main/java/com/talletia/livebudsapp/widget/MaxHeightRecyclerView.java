/*
 * A RecyclerView with an optional height cap. When the cap is positive, measuring replaces the
 * parent's height spec with an AT_MOST spec of the cap. When it is zero or less, the parent's spec
 * passes through unchanged.
 */
package com.talletia.livebudsapp.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talletia.mifavor.androidx.widget.RecyclerView;

public class MaxHeightRecyclerView extends RecyclerView {
    private int mMaxHeight = 0;

    public MaxHeightRecyclerView(@NonNull Context context) {
        super(context);
    }

    public MaxHeightRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMaxHeight(int max) {
        this.mMaxHeight = max;
        // invalidate only redraws; the new cap applies at the next measure pass.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The parent's height limit is dropped, not combined. For example, a cap of 600 under a
        // parent's EXACTLY 400 still measures with AT_MOST 600.
        int maxMeasureSpec = mMaxHeight > 0 ? MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST) : heightSpec;
        super.onMeasure(widthSpec, maxMeasureSpec);
    }

}
