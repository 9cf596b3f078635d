/*
 * Shows a settings row with a red dot that marks an available update. The flag set through
 * isNewVersionFound is read each time the row binds and chooses VISIBLE or INVISIBLE for the dot.
 * setUpdateRedIconVisible instead changes the currently bound icon directly. setBackground also
 * acts on the bound row, so both direct calls only have an effect after the first bind.
 */
package com.talletia.livebudsapp.widget.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.Logs;

public class CheckUpdateItemPreference extends Preference {
    private static final String TAG = "CheckUpdateItemPreference";
    @Nullable
    LinearLayout mCommonItemLayout;
    @Nullable
    ImageView mUpdateRedIcon;

    /**
     * Starts false in every constructor, so the dot stays hidden until a caller sets the flag.
     */
    private Boolean mNewVersionFound;

    /**
     * Only stores the flag and requests no rebind, so the dot changes at the next bind.
     */
    public void isNewVersionFound(Boolean newVersionFound) {
        mNewVersionFound = newVersionFound;
    }

    public CheckUpdateItemPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mNewVersionFound=false;
    }

    public CheckUpdateItemPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mNewVersionFound=false;
    }

    public CheckUpdateItemPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mNewVersionFound=false;
    }

    public CheckUpdateItemPreference(Context context) {
        super(context);
        mNewVersionFound=false;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        final View itemView = holder.itemView;
        mCommonItemLayout = (LinearLayout) itemView.findViewById(R.id.common_item_preference_container);

        /*比如找到更新时的红点，判定是否显示等一系列状态*/
        mUpdateRedIcon=(ImageView) itemView.findViewById(R.id.check_update_red_icon);
        if (mNewVersionFound){
            mUpdateRedIcon.setVisibility(View.VISIBLE);
        }else {
            // INVISIBLE keeps the dot's space in the layout, so the row does not shift when the
            // dot appears.
            mUpdateRedIcon.setVisibility(View.INVISIBLE);
        }
    }

    public void setBackground (@DrawableRes int id) {
        if (mCommonItemLayout != null) {
            mCommonItemLayout.setBackgroundResource(id);
        }
    }

    //当有新版本更新时，显示UI上的红点提醒。
    public void setUpdateRedIconVisible() {
        if (mUpdateRedIcon==null){
            Logs.d(TAG,"mUpdateRedIcon == null");
        }
        // Does not update mNewVersionFound, so a later rebind with the flag still false hides the
        // dot again.
        if(mUpdateRedIcon!=null) mUpdateRedIcon.setVisibility(View.VISIBLE);
    }
}
