/*
 * Wraps the androidx RecyclerView with the same SpringAnimationCommon spring as the scroll view,
 * choosing the animated axis from the layout manager. Spring is enabled only when both the local
 * flag and the display motion effect allow it. A scroll listener added in onFinishInflate
 * accumulates scroll deltas into an offset that the helper reads, and each ACTION_DOWN resets it.
 * Every setAdapter also attaches an overscroll decorator, whose drag state getIsBeingDragged
 * reports, while isExpanded and isCollapsed report AppBar state from the helper.
 */
package com.talletia.mifavor.androidx.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;

import com.talletia.mifavor.utils.SpringAnimationCommon;
import com.talletia.mifavor.utils.overscroll.IOverScrollDecor;
import com.talletia.mifavor.utils.overscroll.OverScrollDecoratorHelper;
import com.talletia.mifavor.widget.Util;

public class RecyclerView extends androidx.recyclerview.widget.RecyclerView{
    private static final String TAG = "QW-QScroll-ViewSpringRV";
    SpringAnimationCommon mSpringAnimationCommon;
    /**
     * Replaced together with iOverScrollDecor on every setAdapter call; both stay null until the
     * first one.
     */
    private OverScrollDecoratorHelper mOverScrollDecoratorHelper;
    @Nullable
    private IOverScrollDecor iOverScrollDecor;

    /**
     * Sum of the negated dy values from onScrolled during the current gesture; reset to 0 on each
     * ACTION_DOWN.
     */
    private int mTotalyDy = 0;
    private boolean mIsUseSpring = true;
    private boolean mIsDispalyMotion = true;

    public RecyclerView(@NonNull Context context) {
        this(context,null);
    }
    public RecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public RecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Log.d(TAG, "RecyclerView in, context = " + context);
        mSpringAnimationCommon = new SpringAnimationCommon();
        mSpringAnimationCommon.initSpringAnimation(this , SpringAnimation.TRANSLATION_Y, 3);
        mSpringAnimationCommon.getActivityByContext(getContext());

        mIsDispalyMotion = Util.getDispalyMotionEffect(context);
        mIsUseSpring = mIsUseSpring && mIsDispalyMotion;
        mSpringAnimationCommon.setIsUseSpring(mIsUseSpring);
        Log.d(TAG, "RecyclerView out. mIsDispalyMotion = " + mIsDispalyMotion
                + ", mIsUseSpring = " + mIsUseSpring);
    }

    @Override
    public void setLayoutManager(@Nullable LayoutManager layout) {
        super.setLayoutManager(layout);
        // Fields are assigned only after super(...) returns, so a call that arrives during the
        // superclass constructor finds the helper null and skips the axis update.
        if (mSpringAnimationCommon == null) {
            return;
        }

        /**如果设置的布局管理器支持水平滚动，但同时不支持垂直方向滚动，调整为X轴方向动画，否则为Y轴方向动画**/
        if (layout != null) {
            DynamicAnimation.ViewProperty viewProperty;
            // A horizontal-only manager animates X; one that scrolls vertically, both ways or
            // neither keeps Y.
            if (layout.canScrollHorizontally() && !layout.canScrollVertically()) {
                viewProperty = SpringAnimation.TRANSLATION_X;
            } else {
                viewProperty = SpringAnimation.TRANSLATION_Y;
            }
            mSpringAnimationCommon.setSpringAnimationProperty(this, viewProperty, 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touch events are not routed to the spring helper here, unlike the scroll view.
        boolean result = super.onTouchEvent(ev);
        return result;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        boolean result = false;
        Log.d(TAG, "fling+++++++++++++++++++++" + ", velocityY = " + velocityY
                + ", canScrollUp = " + canScrollVertically(-1)
                + ", canScollDown = " + canScrollVertically(1)
                + ", IsBeingDragged = " + mSpringAnimationCommon.getIsBeingDragged());

        // While the helper reports a drag the fling is skipped and false is returned, so callers
        // see it as unhandled.
        if(!mSpringAnimationCommon.getIsBeingDragged()) {
            if (mIsUseSpring && (mSpringAnimationCommon != null)) {
                mSpringAnimationCommon.fling(velocityY);
            }
            result = super.fling(velocityX, velocityY);
        }else{
            Log.i(TAG, "fling+++++++++++++++++++++, ignore fling" +", velocityY = " + velocityY);
        }

        return result;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        Log.d(TAG, "onScrollStateChanged in, state = " + state);
        if(mIsUseSpring && (mSpringAnimationCommon != null)) {
            // Only a settle to idle with the AppBar collapsed reports the first attached child to
            // the helper, with state code 1000.
            if (state == RecyclerView.SCROLL_STATE_IDLE && mSpringAnimationCommon.isAppBarCollapsed()) {
                Log.d(TAG, "onScrollStateChanged, state = " + state
                        + ", canScrollUp = " + canScrollVertically(-1)
                        + ", canScollDown = " + canScrollVertically(1));

                View firstChild = getChildAt(0);
                mSpringAnimationCommon.onScrollStateChanged(firstChild, 1000);
            }
            Log.d(TAG, "onScrollStateChanged out, state = " + state );
        }else{
            Log.w(TAG, "onScrollStateChanged don't use animation, mIsUseSpring = " + mIsUseSpring );
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        Log.d(TAG, "onFinishInflate in. +++++ add On Scroll Listener onScrolled. mIsUseSpring = " + mIsUseSpring);

        // onFinishInflate runs only for views inflated from XML, and the flag is read once here,
        // so the offset listener exists only when spring was on at inflation; later setUseSpring
        // calls neither add nor remove it.
        if (mIsUseSpring) {
        this.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull androidx.recyclerview.widget.RecyclerView recyclerView, int dx, int dy) {
                // dy is positive when content scrolls toward the end, so scrolling 30 then 20
                // pixels that way gives an offset of -50.
                mTotalyDy -= dy;
                mSpringAnimationCommon.setScrollOffsetY(mTotalyDy);
            }
        });
        }

    }

    /**
     * A new decorator helper and decor are created on every call, even with a null adapter,
     * replacing the previous ones.
     */
    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        super.setAdapter(adapter);
        /** 添加OverScroller控制 **/
        mOverScrollDecoratorHelper = new OverScrollDecoratorHelper(this);
        iOverScrollDecor = mOverScrollDecoratorHelper.setUpOverScroll();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Reset before super dispatches the down event, so each gesture's offset starts at 0.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mSpringAnimationCommon.dispatchTouchEvent();
            mTotalyDy = 0;
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * A malformed string throws NumberFormatException, which is caught and leaves the helper
     * unchanged; a null string makes Float.parseFloat throw NullPointerException, which
     * propagates.
     */
    public void setDampingRatio(String dampingRatioStr) {
        try{
            Log.d(TAG, "setDampingRatio dampingRatio = " + dampingRatioStr);
            float DampingRatio = Float.parseFloat(dampingRatioStr);
            mSpringAnimationCommon.setDampingRatio(DampingRatio);
        }catch (NumberFormatException e){
            e.printStackTrace();
        }
    }

    public void setStiffness(String StiffnessStr){
        try{
            Log.d(TAG, "setStiffness stiffness = " + StiffnessStr);
            float stiffness = Float.parseFloat(StiffnessStr);
            mSpringAnimationCommon.setStiffness(stiffness);
        }catch (NumberFormatException e){
            e.printStackTrace();
        }
    }

    public void setSlipAmplitude(String slipAmplitudeStr){
        try{
            Log.d(TAG, "setSlipAmplitude slipAmplitude = " + slipAmplitudeStr);
            float slipAmplitude = Float.parseFloat(slipAmplitudeStr);
            mSpringAnimationCommon.setSlipAmplitude(slipAmplitude);
        }catch (NumberFormatException e){
            e.printStackTrace();
        }
    }

    /**
     * The stored value stays false while the display motion effect is off, whatever is passed.
     */
    public void setUseSpring(boolean isUseSpring){
        mIsUseSpring = isUseSpring && mIsDispalyMotion;
        if(mSpringAnimationCommon != null) {
            mSpringAnimationCommon.setIsUseSpring(mIsUseSpring);
        }
        Log.d(TAG, "setUseSpring mIsUseSpring = " + mIsUseSpring);
    }

    public boolean getUseSpring(){
        return mIsUseSpring;
    }

    public void setDragAmplitude(String dragAmplitudeStr){
        try{
            Log.d(TAG, "setDragAmplitude dragAmplitude = " + dragAmplitudeStr);
            // Only whole decimal numbers parse, so 1.5 is rejected; null also ends in a caught
            // NumberFormatException.
            int dragAmplitude = Integer.valueOf(dragAmplitudeStr);
            mSpringAnimationCommon.setDragAmplitude(dragAmplitude);
        }catch (NumberFormatException e){
            e.printStackTrace();
        }
    }

    public boolean isSupportSink() {
        return mSpringAnimationCommon != null ? mSpringAnimationCommon.isSupportSink() : false;
    }

    /**
     * Without sink support both isExpanded and isCollapsed return true; otherwise expanded
     * requires the helper to report expanded and not collapsed.
     */
    public boolean isExpanded() {
        boolean isExpanded;
        if (!isSupportSink()) {
            Log.d(TAG, "isExpanded don't support sink. return true.");
            return true;
        }

        isExpanded = (mSpringAnimationCommon != null)
                && !mSpringAnimationCommon.isAppBarCollapsed() && mSpringAnimationCommon.isAppBarExpanded();

        Log.d(TAG, "isExpanded out. isExpanded = " + isExpanded);
        return isExpanded;
    }

    /**
     * The mirror of isExpanded: collapsed and not expanded, so both can be false when the helper
     * reports both states or neither.
     */
    public boolean isCollapsed() {
        boolean isCollapsed;
        if (!isSupportSink()) {
            Log.d(TAG, "isCollapsed don't support sink. return true.");
            return true;
        }

        isCollapsed = (mSpringAnimationCommon != null)
                && mSpringAnimationCommon.isAppBarCollapsed() && !mSpringAnimationCommon.isAppBarExpanded();

        return isCollapsed;
    }

    /**
     * Reads the drag state from the overscroll decor, not from the spring helper that fling
     * checks; false until the first setAdapter.
     */
    public boolean getIsBeingDragged() {
        boolean isBeingDragged = false;
        if (iOverScrollDecor != null) {
            isBeingDragged = iOverScrollDecor.getIsBeingDragged();
        }
        return isBeingDragged;
    }

}
