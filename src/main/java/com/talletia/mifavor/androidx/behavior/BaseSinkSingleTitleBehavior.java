package com.talletia.mifavor.androidx.behavior;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.talletia.extres.R;
import com.talletia.mifavor.utils.SinkUtils;

/**
 * This class contains common behaviors for the title view of the app bar.
 *
 */
public class BaseSinkSingleTitleBehavior extends BaseSinkTitleBehavior {
    private static final String TAG = "BSSingleTitleBehavior";
    private static final boolean DEBUG = true;
    private int mPrimaryTitleTextColor;
    private int mPrimaryTitleSinkTextColor;

    private int mAppBarTotalScrollRange = -1; //total extra height off the Expanded App Bar

    private int mToolbarHeight = 0; // height of the original app bar
    private int mStatusBarHeight = 0; // height of status bar on top
    private int mAppBarHeight = 0; // height of the Expanded App Bar
    private int mMinPrimaryTitleFontSize = 0; // min primary title font size in pixels, at the toolbar
    private int mMaxPrimaryTitleFontSize = 0;  // max primary title font size in pixels, at app bar top
    private int mMinPrimaryTitleHeight = 0; // min primary title font height in pixels, at the toolbar
    private int mMaxPrimaryTitleHeight = 0; // max primary title font height in pixels, at app bar top

    private float mTitleTotalTranslationRangeY = 0; // primary title total translation range by Y axis
    private float mTitleTotalTranslationRangeX = 0; // primary title total translation range by X axis
    private float mMinPrimaryTitleTranslationY = 0; // min translation y among whole range, at the toolbar

    private int mMaxAppBarLayoutBottom = -1; //dependency bottom at top

    private String mPrimaryTitleText = "";
    private boolean mShowPrimaryTitleCollapsed = false; // whether the primary title stays visible when collapsed
    private boolean mIsSearchPage = false; // whether this is a search page
    private int mPrimaryTitleWidth = 0; // primary title width

    /**
     * Instantiates a new scroll title behavior.
     *
     * @param context         the context
     * @param isInEditingMode {@code true} if started in editing mode
     * @param showPrimaryTitleCollapsed {@code true} if the title stays visible when collapsed
     * @param isSearchPage {@code true} if in search page
     * @param primaryTitleText primary title text string
     */
    public BaseSinkSingleTitleBehavior(@NonNull Context context, boolean isInEditingMode,
        boolean showPrimaryTitleCollapsed, boolean isSearchPage, @NonNull String primaryTitleText) {
        // Starts with no collapsed width decrement; setCollapsedTitleWidthDecrement can change it
        // later.
        super(0);
        mPrimaryTitleText = primaryTitleText;
        mShowPrimaryTitleCollapsed = showPrimaryTitleCollapsed;
        mIsSearchPage = isSearchPage;
        getCommonParameters(context, isInEditingMode);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View view, View dependency) {
        // The Y range stays 0 if getCommonParameters returned early, so the title is then left
        // untouched.
        if (mTitleTotalTranslationRangeY <= COMPARE_THRESHOLD) {
            Log.w(TAG, "onDependentViewChanged, Invalid scroll Range of page title !!!");
            return false;
        }

        AppBarLayout appBarLayout = (AppBarLayout) dependency;
        // The scroll range is read once, on the first callback, and cached. For example, range 300
        // and toolbar 168 give a max bottom of 468.
        if ((mAppBarTotalScrollRange < 0)) {
            // Here we already know AppBarLayout's full layout size
            mAppBarTotalScrollRange = appBarLayout.getTotalScrollRange();
            if (mMaxAppBarLayoutBottom < 0) {
                mMaxAppBarLayoutBottom = mAppBarTotalScrollRange + mToolbarHeight;
            }
        }

        boolean isTitleScrollList = mAppBarTotalScrollRange > 0; // if there are scroll list assigned

        // Warn if all children of the app bar can not scroll
        if (!isTitleScrollList) {
            Log.w(TAG, "onDependentViewChanged, all children of the app bar can not scroll !!!");
        }

        int currentOffset = appBarLayout.getTop();
        // The app bar top runs from 0 (expanded) to -range (collapsed), so this is 1 when expanded
        // and 0 when collapsed. For example, range 300 and top -150 give 0.5. It is 0 when nothing
        // scrolls.
        float offsetPercentage = isTitleScrollList ? (float) (mAppBarTotalScrollRange + currentOffset)/ (float) mAppBarTotalScrollRange : 0;

        TextView primaryTitle = (TextView)(view);
        int primaryTitleWidth = mPrimaryTitleWidth;
        // Full collapse needs an exact match with the range. Any smaller offset, including 0,
        // counts as partly collapsed.
        boolean isAppbarFullCollapsed =  (Math.abs(currentOffset) == mAppBarTotalScrollRange);
        boolean isAppbarPartCollapsed = (Math.abs(currentOffset)< mAppBarTotalScrollRange);
        if (isAppbarFullCollapsed) {
            primaryTitle.setSingleLine();
            primaryTitle.setEllipsize(TextUtils.TruncateAt.END);
            // The decrement applies only while fully collapsed and is clamped at 0.
            primaryTitleWidth = Math.max((mPrimaryTitleWidth - mCollapsedTitleWidthDecrement), 0);
        } else if (isAppbarPartCollapsed) {
            // allow up to two lines while the app bar is not fully collapsed
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // isSingleLine() exists only from API 29. Older versions reapply the multi-line
                // settings on every call.
                if (primaryTitle.isSingleLine()) {
                    primaryTitle.setSingleLine(false);
                    primaryTitle.setMaxLines(MAX_LINE_NUM);
                    primaryTitle.setEllipsize(TextUtils.TruncateAt.END);
                }
            } else {
                primaryTitle.setSingleLine(false);
                primaryTitle.setMaxLines(MAX_LINE_NUM);
                primaryTitle.setEllipsize(TextUtils.TruncateAt.END);
            }
        }

        // The text style changes only at the two ends of the scroll. In between, the last style
        // applied stays.
        if (isAppbarFullCollapsed) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                primaryTitle.setTextAppearance(R.style.mfvc_appbar_primary_font);
            } else {
                primaryTitle.setTextColor(mPrimaryTitleTextColor);
            }
        } else if (currentOffset == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                primaryTitle.setTextAppearance(R.style.mfvc_appbar_sink_primary_font);
                // make sure the title text stays anti-aliased
                TextPaint textPaint = primaryTitle.getPaint();
                // Anti-aliasing is switched back on if it is off after the sink style is applied.
                if (textPaint != null && !textPaint.isAntiAlias()) {
                    textPaint.setAntiAlias(true);
                }
            } else {
                primaryTitle.setTextColor(mPrimaryTitleSinkTextColor);
            }
        }

        // calculate font size, translation x & y
        float primaryTitleFontSize = mMinPrimaryTitleFontSize
            + (mMaxPrimaryTitleFontSize - mMinPrimaryTitleFontSize) * offsetPercentage;
        primaryTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTitleFontSize);

        int primaryTitleHeight = SinkUtils.calculateTextHeight(primaryTitleFontSize);
        int desiredTitleWidth = SinkUtils.calculateDesiredTextWidth(mPrimaryTitleText, primaryTitleFontSize);
        // This is compared with the full title width, not the collapsed reduced width. Two lines
        // plus 6 px are reserved, so height 60 becomes 126.
        if ((desiredTitleWidth) > mPrimaryTitleWidth){
            primaryTitleHeight = (primaryTitleHeight * MAX_LINE_NUM + PADDING_MAGIC);
        }
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) primaryTitle.getLayoutParams();
        boolean isLayoutHeightChanged = false;
        boolean isLayoutWidthChanged = false;
        if ((layoutParams.height) != (primaryTitleHeight)) {
            layoutParams.height = primaryTitleHeight;
            isLayoutHeightChanged = true;
        }
        if ((layoutParams.width) != (primaryTitleWidth)) {
            layoutParams.width = primaryTitleWidth;
            isLayoutWidthChanged = true;
        }
        // setLayoutParams requests a new layout, so it is called only when a dimension actually
        // changed.
        if (isLayoutHeightChanged || isLayoutWidthChanged) {
            primaryTitle.setLayoutParams(layoutParams);
        }
        boolean isRtl = (ViewCompat.getLayoutDirection(primaryTitle) == ViewCompat.LAYOUT_DIRECTION_RTL);
        // X is 0 when collapsed and the full range when expanded. The sign flips for RTL so the
        // title always moves toward the start edge.
        float primaryTitleTranslationX = mTitleTotalTranslationRangeX * offsetPercentage;
        primaryTitle.setTranslationX(isRtl ? primaryTitleTranslationX : -primaryTitleTranslationX);
        // Y goes from the collapsed centring offset up to that offset plus the full range.
        float primaryTitleTranslationY = mMinPrimaryTitleTranslationY
            + mTitleTotalTranslationRangeY * offsetPercentage;

        // add a spring offset when the app bar is pulled beyond its max bottom
        int currentAppBarLayoutBottom = appBarLayout.getBottom();
        // Overscroll past the max bottom adds 0.2 of the excess. For example, 50 px of excess
        // moves the title another 10 px.
        if ((currentOffset == 0) && (currentAppBarLayoutBottom > mMaxAppBarLayoutBottom)) {
            primaryTitle.setTranslationY(primaryTitleTranslationY +
                    (currentAppBarLayoutBottom - mMaxAppBarLayoutBottom) * TITLE_SPRING_FACTOR);
        } else {
            primaryTitle.setTranslationY(primaryTitleTranslationY);
        }

        // dynamically change the transparency of the title in the search interface.
        if (mIsSearchPage) {
            // Below 0.2 the title is fully transparent; above that, alpha equals the expansion
            // fraction.
            primaryTitle.setAlpha((offsetPercentage < SEARCH_TITLE_ALPHA_THRESHOLD) ? 0 : offsetPercentage);
        } else {
            // hide the title when the app bar is fully collapsed
            if (!mShowPrimaryTitleCollapsed) {
                if (isAppbarFullCollapsed) {
                    primaryTitle.setVisibility(View.INVISIBLE);
                } else {
                    primaryTitle.setVisibility(View.VISIBLE);
                }
            }
        }
        ViewCompat.postInvalidateOnAnimation(primaryTitle);
        return true;
    }


    /**
     * Every early return leaves mTitleTotalTranslationRangeY at 0, which disables
     * onDependentViewChanged.
     */
    private void getCommonParameters(Context context, boolean isInSearchingMode) {
        Resources resources = context.getResources();
        int statusBarID = resources.getIdentifier("status_bar_height",
                "dimen", "android");
        if (statusBarID <= 0) {
            Log.w(TAG, "getCommonParameters, status_bar_height not found !!!");
            return;
        }

        mStatusBarHeight = resources.getDimensionPixelSize(statusBarID);

        mToolbarHeight = resources.getDimensionPixelSize(R.dimen.mfvc_appbar_height);

        mAppBarHeight = resources.getDimensionPixelSize(R.dimen.mfvc_appbar_sink_expanded_height);

        // The expanded height must exceed the toolbar plus the status bar, or there is no room to
        // move the title.
        if (mAppBarHeight <= (mToolbarHeight + mStatusBarHeight)) {
            Log.w(TAG, "getCommonParameters, Invalid Height of App Bar !!!");
            return;
        }

        mMinPrimaryTitleFontSize = resources.getDimensionPixelSize(R.dimen.mfvc_appbar_primary_font_size_dp);
        mMaxPrimaryTitleFontSize = resources.getDimensionPixelSize(R.dimen.mfvc_appbar_sink_primary_font_size_dp);
        // Both sizes must be positive and the max must not be below the min, so the font size
        // interpolation never shrinks as the app bar expands.
        if ((mMinPrimaryTitleFontSize <= 0) || (mMaxPrimaryTitleFontSize <= 0)
            || (mMaxPrimaryTitleFontSize < mMinPrimaryTitleFontSize)) {
            Log.w(TAG, "getCommonParameters, Invalid font size of title !!!");
            return;
        }

        mMinPrimaryTitleHeight = SinkUtils.calculateTextHeight(mMinPrimaryTitleFontSize);
        mMaxPrimaryTitleHeight = SinkUtils.calculateTextHeight(mMaxPrimaryTitleFontSize);

        final int desiredTitleWidth = SinkUtils.calculateDesiredTextWidth(mPrimaryTitleText, mMaxPrimaryTitleFontSize);
        mPrimaryTitleWidth = SinkUtils.calculateTitleViewWidth(context);
        // When the text is too wide at the max size, the expanded height is reserved for two
        // lines.
        if (desiredTitleWidth > mPrimaryTitleWidth) {
            mMaxPrimaryTitleHeight = mMaxPrimaryTitleHeight * MAX_LINE_NUM + PADDING_MAGIC;
        }

        // ready to calculate paddings and translations
        int collapsedPaddingX = mIsSearchPage ? resources.getDimensionPixelSize(R.dimen.mfvc_xlarge_padding) :
            (isInSearchingMode ? resources.getDimensionPixelSize(R.dimen.mfvc_list_ic_txt_left_padding)
                 : resources.getDimensionPixelSize(R.dimen.mfvc_xlarge_padding));
        int expandedPaddingX = resources.getDimensionPixelSize(R.dimen.mfvc_sink_expanded_title_padding);
        // This is the horizontal distance between the collapsed and expanded start paddings.
        mTitleTotalTranslationRangeX = collapsedPaddingX - expandedPaddingX;

        // This centres the collapsed title in the toolbar. For example, toolbar 168 and title 60
        // give 54.
        mMinPrimaryTitleTranslationY = ((float) mToolbarHeight - mMinPrimaryTitleHeight) / 2f;
        // The expanded title is centred in the app bar below the status bar, measured from the
        // collapsed offset. For example, (500 - 70 - 100) / 2 - 54 = 111.
        mTitleTotalTranslationRangeY = ((float) mAppBarHeight - mStatusBarHeight - mMaxPrimaryTitleHeight) / 2f - mMinPrimaryTitleTranslationY;
        mPrimaryTitleTextColor = resources.getColor(R.color.mfv_common_acb_txt);
        mPrimaryTitleSinkTextColor = resources.getColor(R.color.mfv_common_acb_sink_txt);

        if (DEBUG) {
            Log.d(TAG, "getCommonParameters, context=" + context
                + ", mToolbarHeight=" + mToolbarHeight
                + ", mAppBarHeight=" + mAppBarHeight
                + ", mStatusBarHeight=" + mStatusBarHeight
                + ", mMinPrimaryTitleFontSize=" + mMinPrimaryTitleFontSize
                + ", mMaxPrimaryTitleFontSize=" + mMaxPrimaryTitleFontSize
                + ", mMinPrimaryTitleHeight=" + mMinPrimaryTitleHeight
                + ", mMaxPrimaryTitleHeight=" + mMaxPrimaryTitleHeight
                + ", collapsedPaddingX=" + collapsedPaddingX
                + ", expandedPaddingX=" + expandedPaddingX
                + ", mMinPrimaryTitleTranslationY=" + mMinPrimaryTitleTranslationY
                + ", mTitleTotalTranslationRangeY=" + mTitleTotalTranslationRangeY
                + ", mPrimaryTitleTextColor=0x" + Integer.toHexString(mPrimaryTitleTextColor)
                + ", mPrimaryTitleSinkTextColor=0x" + Integer.toHexString(mPrimaryTitleSinkTextColor)
                + ", mPrimaryTitleWidth=" + mPrimaryTitleWidth
                + ", desiredWidth=" + desiredTitleWidth);
        }
    }
}
