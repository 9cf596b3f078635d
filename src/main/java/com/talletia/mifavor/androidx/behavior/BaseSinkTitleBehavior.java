package com.talletia.mifavor.androidx.behavior;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * This class contains common fields and methods for the title view of the app bar.
 *
 */
public abstract class BaseSinkTitleBehavior extends CoordinatorLayout.Behavior<View> {
    /**
     * This is the smallest usable Y translation range in px. PADDING_MAGIC is the extra px added
     * to a two-line title height.
     */
    protected static final float COMPARE_THRESHOLD = 1.0f;
    protected static final int MAX_LINE_NUM = 2;
    protected static final int PADDING_MAGIC = 6;
    protected static final float SEARCH_TITLE_ALPHA_THRESHOLD = 0.2f;
    protected static final float TITLE_SPRING_FACTOR = 0.2f;

    /**
     * This many px are subtracted from the title width only while the app bar is fully collapsed.
     */
    protected int mCollapsedTitleWidthDecrement = 0; // primary title width in Toolbar which need decrease

    /**
     * Creates the behavior.
     *
     * @param collapsedTitleWidthDecrement title width with need decrease
     */
    public BaseSinkTitleBehavior(int collapsedTitleWidthDecrement) {
        mCollapsedTitleWidthDecrement = collapsedTitleWidthDecrement;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // Only AppBarLayout dependencies reach onDependentViewChanged, which casts the dependency
        // to that type.
        return dependency instanceof AppBarLayout;
    }

    /**
     * set the width to subtract from the primary title when the app bar is collapsed
     *
     * @param decrement primary title width decrement
     */
    public void setCollapsedTitleWidthDecrement(int decrement) {
        // The new value is used on the next callback in which the app bar is fully collapsed.
        mCollapsedTitleWidthDecrement = decrement;
    }
}
