/*
 * Settings row whose only addition to Preference is a changeable background. onBindViewHolder
 * keeps a reference to the container layout of the bound row, and setBackground applies a drawable
 * resource to it.
 */
package com.talletia.livebudsapp.widget.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.talletia.livebudsapp.R;

public class CommonItemPreference extends Preference {

    @Nullable
    LinearLayout mCommonItemLayout;

    public CommonItemPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CommonItemPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CommonItemPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonItemPreference(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        final View itemView = holder.itemView;
        mCommonItemLayout = (LinearLayout) itemView.findViewById(R.id.common_item_preference_container);
    }

    /**
     * Before the first bind the container is null and the call does nothing. The resource id is
     * not stored, so a later bind onto a different row view does not carry the background over.
     */
    public void setBackground (@DrawableRes int id) {
        if (mCommonItemLayout != null) {
            mCommonItemLayout.setBackgroundResource(id);
        }
    }

}
