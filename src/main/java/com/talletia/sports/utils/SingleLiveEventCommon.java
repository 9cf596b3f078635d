/*
 * Delivers each value at most once: setValue raises an atomic pending flag, and the wrapping
 * observer clears it with compareAndSet before forwarding. LiveData's re-delivery of a held value
 * to a re-activated observer is therefore dropped.
 */
package com.talletia.sports.utils;

import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.talletia.livebudsapp.Utils.Logs;

import java.util.concurrent.atomic.AtomicBoolean;

public class SingleLiveEventCommon<T> extends MutableLiveData<T> {
    private static final String TAG = "SingleLiveEvent";
    private final AtomicBoolean mPending = new AtomicBoolean(false);

    public void observer(LifecycleOwner owner, final Observer<T> observer) {
        if (hasActiveObservers()) {
            Logs.w(TAG, "Multiple observers registered but only one will be notified of changes.");
        }

        // Observe the internal MutableLiveData
        super.observe(owner, t -> {
            // With several observers, only the first to swap the flag is notified.
            if (mPending.compareAndSet(true, false)) {
                observer.onChanged(t);
            }
        });
    }

    @Override
    public void setValue(@Nullable T t) {
        mPending.set(true);
        super.setValue(t);
    }

    public void call() {
        setValue(null);
    }
}
