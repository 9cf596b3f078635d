/*
 * Replacement for the phone maker's UI kit (outside code): edge test for a RecyclerView. A layout
 * manager that scrolls only horizontally is tested on X, every other one on Y.
 */
package com.talletia.mifavor.utils.overscroll.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewOverScrollDecorAdapter implements IOverScrollDecoratorAdapter {
    private final RecyclerView mView;

    public RecyclerViewOverScrollDecorAdapter(RecyclerView view) {
        mView = view;
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public boolean isInAbsoluteStart() {
        return !canScroll(-1);
    }

    @Override
    public boolean isInAbsoluteEnd() {
        return !canScroll(1);
    }

    private boolean canScroll(int direction) {
        RecyclerView.LayoutManager lm = mView.getLayoutManager();
        if (lm != null && lm.canScrollHorizontally() && !lm.canScrollVertically()) {
            return mView.canScrollHorizontally(direction);
        }
        return mView.canScrollVertically(direction);
    }
}
