/*
 * Abstract base that gives subclasses a protected UpdateInfo field, which starts as null.
 */
package com.talletia.zdm.callback;

public abstract class UpdateHolder {
    protected UpdateInfo info = null;
}
