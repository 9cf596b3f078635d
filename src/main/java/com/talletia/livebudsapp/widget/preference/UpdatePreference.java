/*
 * Shows or hides the red update marker (check_update_red_icon) on a preference row from Boolean
 * values delivered to an Observer. The observer, handed out by getUpdateIconVisibleObserver,
 * stores each value and calls notifyChanged so the row is rebound, and onBindViewHolder then
 * applies the stored flag; the marker starts hidden.
 */
package com.talletia.livebudsapp.widget.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.talletia.livebudsapp.R;

public class UpdatePreference extends Preference {
    private boolean mUpdateIconVisible;

    public UpdatePreference(Context context) {
        super(context);
    }

    public UpdatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UpdatePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public UpdatePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Rows whose layout lacks the marker view are left untouched.
        if (holder.findViewById(R.id.check_update_red_icon) != null) {
            holder.findViewById(R.id.check_update_red_icon).setVisibility(mUpdateIconVisible ? View.VISIBLE : View.GONE);
        }
    }

    private Observer<Boolean> mUpdateIconVisibleObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(@Nullable Boolean updateIconVisible) {
            // A null value counts as hidden.
            mUpdateIconVisible = updateIconVisible == null ? false : updateIconVisible;
            notifyChanged();
        }
    };

    public Observer getUpdateIconVisibleObserver() {
        return mUpdateIconVisibleObserver;
    }
}
