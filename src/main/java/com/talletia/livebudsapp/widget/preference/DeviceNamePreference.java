/*
 * Settings row drawn with the name_preference layout that holds a button with id btn_name_edit.
 * Every constructor funnels into init, which saves the context and sets the layout resource. Each
 * bind fetches the button and, through shareIconRefresh, makes it clickable with an opaque
 * background. It also gives the two_target view horizontal padding taken from a dimension
 * resource.
 */
package com.talletia.livebudsapp.widget.preference;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.DrawableRes;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.LogUtils;

public class DeviceNamePreference extends Preference {

    private static final String TAG = "DeviceNamePreference";
    private Context mContext;
    ImageButton mShareButton = null;

    public DeviceNamePreference(Context context) {
        super(context);
        init(context);
    }

    public DeviceNamePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DeviceNamePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public DeviceNamePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        // Runs after the super constructor, so this layout replaces any layout resource applied
        // from the attributes.
        setLayoutResource(R.layout.name_preference);
        LogUtils.d(TAG,"init = ");
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        LogUtils.d(TAG,"onBindViewHolder = ");

        // holder.findViewById returns null when the layout lacks this id; shareIconRefresh and
        // showShareIcon both check for that and skip the button.
        mShareButton = (ImageButton) holder.findViewById(R.id.btn_name_edit);
        shareIconRefresh();

        final View illustrationFrame = holder.findViewById(R.id.two_target);
        if (illustrationFrame != null) {
            // Only left and right padding come from the dimension; top and bottom are set to zero.
            final int padding = mContext.getResources().getDimensionPixelSize(
                    R.dimen.mfvc_large_padding);
            illustrationFrame.setPadding(padding, 0, padding, 0);
        }
    }

    /**
     * Logs and returns null when the resource id does not exist, instead of passing the exception
     * on.
     */
    private Drawable getDrawable(@DrawableRes int resId) {
        Drawable drawable = null;
        try {
            drawable = getContext().getDrawable(resId);
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "Resource does not exist: " + resId);
        }
        return drawable;
    }

    private void showShareIcon(boolean show) {
        if (mShareButton == null ) return;
        if (show) {
            mShareButton.setFocusable(true);
            mShareButton.setClickable(true);
            // mutate gives this button its own drawable state, so the alpha change does not reach
            // other views sharing the same background; 255 is fully opaque.
            mShareButton.getBackground().mutate().setAlpha(255);
        } else {
            // The hidden state also removes focus and click handling and sets alpha 0, so the
            // transparent button cannot be reached.
            mShareButton.setFocusable(false);
            mShareButton.setClickable(false);
            mShareButton.getBackground().mutate().setAlpha(0);
        }
    }

    public void shareIconRefresh() {
        if (mShareButton != null) {
            mShareButton.setOnClickListener(v -> {
            });
        }
        showShareIcon(true);
    }
}
