/*
 * Replacement for the phone maker's UI kit (outside code): a bounce decoration attached to a view.
 */
package com.talletia.mifavor.utils.overscroll;

import android.view.View;

public interface IOverScrollDecor {
    /** The decorated view. */
    View getView();

    /** Removes the decoration from the view. */
    void detach();

    /** True while the finger holds the view pulled past its edge. */
    boolean getIsBeingDragged();
}
