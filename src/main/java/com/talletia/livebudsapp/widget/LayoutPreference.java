package com.talletia.livebudsapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.talletia.livebudsapp.R;

/**
 * A preference showing a fixed layout (its android:layout). The layout is inflated once, in the
 * constructor, so its views can be looked up before the list binds it; each bind re-attaches it.
 */
public class LayoutPreference extends Preference {
    private final View mRootView;

    public LayoutPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRootView = LayoutInflater.from(context).inflate(getLayoutResource(), null, false);
        setLayoutResource(R.layout.layout_preference_frame);
        setSelectable(false);
    }

    @Override
    public void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        FrameLayout frame = (FrameLayout) holder.itemView;
        frame.removeAllViews();
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        frame.addView(mRootView);
    }

    public <T extends View> T findViewById(int id) {
        return mRootView.findViewById(id);
    }
}
