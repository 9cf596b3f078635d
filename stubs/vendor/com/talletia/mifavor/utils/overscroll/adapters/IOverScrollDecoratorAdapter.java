/*
 * Replacement for the phone maker's UI kit (outside code): tells a bounce decorator whether the
 * wrapped view sits at either end of its content.
 */
package com.talletia.mifavor.utils.overscroll.adapters;

import android.view.View;

public interface IOverScrollDecoratorAdapter {
    View getView();

    /** True when the content cannot scroll further towards its start (top or left). */
    boolean isInAbsoluteStart();

    /** True when the content cannot scroll further towards its end (bottom or right). */
    boolean isInAbsoluteEnd();
}
