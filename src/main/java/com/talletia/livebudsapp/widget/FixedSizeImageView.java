/*
 * Rescales a non-negative layout height passed through setLayoutParams by the ratio of the
 * device's stable density to the current density. The stable density is read once into a static on
 * the first construction. The current density comes from the context and is refreshed on
 * configuration changes, which affects only later setLayoutParams calls.
 */
package com.talletia.livebudsapp.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;

public class FixedSizeImageView extends ImageView {
    /**
     * Shared by all instances; 0 means it has not been captured yet.
     */
    private static float sDisplayDefaultDensityDpi = 0;
    /**
     * Densities within 1 dpi of each other count as equal, so no scaling happens.
     */
    private static final int DPI_ACCURACY = 1;
    private float mCurDensityDpi;

    public FixedSizeImageView(Context context) {
        this(context, null);
    }

    public FixedSizeImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mCurDensityDpi = context.getResources().getDisplayMetrics().densityDpi;
        if (sDisplayDefaultDensityDpi == 0) {
            sDisplayDefaultDensityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The height was fixed for the stable density when the params were set, so it stays.
        mCurDensityDpi = newConfig.densityDpi;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        if (params != null) {
            setFixedHeight(params);
        }
        super.setLayoutParams(params);
    }

    private void setFixedHeight(ViewGroup.LayoutParams params) {
        // Negative heights such as MATCH_PARENT and WRAP_CONTENT are left alone, as is any case
        // where either density is unknown.
        if (params == null || params.height < 0 || mCurDensityDpi == 0 || sDisplayDefaultDensityDpi == 0 || Math.abs(sDisplayDefaultDensityDpi - mCurDensityDpi) <= DPI_ACCURACY) {
            return;
        }
        // Example: stable 420 dpi, current 480 dpi and height 240 give 240 * 420 / 480 = 210. The
        // passed params object itself is modified.
        params.height = (int) (params.height * sDisplayDefaultDensityDpi / mCurDensityDpi);
    }

}
