/*
 * Settings row that displays one text, the app version string, in the view with id app_version_tv.
 * setText stores the string and requests a rebind, and onBindViewHolder writes the stored string
 * into that view. The text therefore survives row recycling and can be set before the row is
 * shown.
 */
package com.talletia.livebudsapp.widget.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.Logs;

import javax.annotation.Nullable;

public class CommonTextPreference extends Preference {
    private static final String TAG = "CommonTextPreference";

    @Nullable
    private TextView mAppversionCodeTv;
    /**
     * Empty until setText is called with the app version id.
     */
    private CharSequence mAppversionStr="";
    public CommonTextPreference(Context context) {
        super(context);
    }

    public CommonTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CommonTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    /**
     * Only the app version id is recognised; any other id leaves the text unchanged but still
     * requests a rebind.
     */
    public void setText(@IdRes int viewId,CharSequence str) {
        switch (viewId) {
            case R.id.app_version_tv:
                mAppversionStr= str;
                break;
            default:
                break;
        }
        notifyHierarchyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        Logs.d(TAG, "CommonTextPreference onBindViewHolder ************");
        final View itemView = holder.itemView;
        // A layout without that id binds without error, and the stored text is simply not shown.
        mAppversionCodeTv= (TextView) itemView.findViewById(R.id.app_version_tv);
        if (mAppversionCodeTv!=null){
            mAppversionCodeTv.setText(mAppversionStr);
        }
    }
}
