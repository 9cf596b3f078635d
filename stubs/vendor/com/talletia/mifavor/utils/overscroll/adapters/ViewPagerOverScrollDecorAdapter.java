/*
 * Replacement for the phone maker's UI kit (outside code): edge test for a ViewPager (first / last page).
 */
package com.talletia.mifavor.utils.overscroll.adapters;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ViewPagerOverScrollDecorAdapter implements IOverScrollDecoratorAdapter {
    private final ViewPager mView;

    public ViewPagerOverScrollDecorAdapter(ViewPager view) {
        mView = view;
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public boolean isInAbsoluteStart() {
        return !mView.canScrollHorizontally(-1);
    }

    @Override
    public boolean isInAbsoluteEnd() {
        return !mView.canScrollHorizontally(1);
    }
}
