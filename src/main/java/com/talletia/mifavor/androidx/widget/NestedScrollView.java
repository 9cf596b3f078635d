/*
 * Adds a spring translation on the Y axis to the androidx NestedScrollView by routing its touch,
 * fling and overscroll callbacks to a SpringAnimationCommon helper. The constructor builds the
 * helper and enables spring only when both the local flag and the display motion effect allow it,
 * and every later switch keeps that rule. Each ACTION_DOWN resets the offset that onOverScrolled
 * then accumulates and pushes to the helper during the gesture.
 */
package com.talletia.mifavor.androidx.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.dynamicanimation.animation.SpringAnimation;

import com.talletia.mifavor.utils.SpringAnimationCommon;
import com.talletia.mifavor.widget.Util;

public class NestedScrollView extends androidx.core.widget.NestedScrollView{

    private static final String TAG = "-QW-View-SpringNSV";
    /**
     * Created in the constructor, before any event can arrive, and read by every override.
     */
    SpringAnimationCommon mSpringAnimationCommon;
    /**
     * Running spring offset for the current gesture: onOverScrolled subtracts scrollY / 20 from
     * it, and dispatchTouchEvent sets it back to 0 on each ACTION_DOWN.
     */
    private int mTotalyDy = 0;
    /**
     * Effective spring switch, always stored ANDed with mIsDispalyMotion, so it can be true only
     * while the display motion effect is on.
     */
    private boolean mIsUseSpring = true;
    /**
     * Edge flags recomputed on every onOverScrolled call; at most one of the two is true after
     * each call.
     */
    private boolean isScrolledToTop = true;
    private boolean isScrolledToBottom = false;
    private boolean mIsDispalyMotion = true;

    public NestedScrollView(@NonNull Context context) {
        this(context,null);
    }
    public NestedScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public NestedScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Log.d(TAG, "NestedScrollView in, context = " + context);
        mSpringAnimationCommon = new SpringAnimationCommon();
        mSpringAnimationCommon.initSpringAnimation(this , SpringAnimation.TRANSLATION_Y, 0);
        mSpringAnimationCommon.getActivityByContext(getContext());

        mIsDispalyMotion = Util.getDispalyMotionEffect(context);
        // A false motion setting overrides the default true, and the helper receives the combined
        // value so its own switch matches this one.
        mIsUseSpring = mIsUseSpring && mIsDispalyMotion;
        mSpringAnimationCommon.setIsUseSpring(mIsUseSpring);

        Log.d(TAG, "NestedScrollView out. mIsDispalyMotion = " + mIsDispalyMotion
                + ", mIsUseSpring = " + mIsUseSpring);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean ret = false;
        final int action = ev.getAction();
        Log.d(TAG, "++++++++onInterceptTouchEvent in, action = " + action
                + ", mIsUseSpring = " + mIsUseSpring);

        // The helper gets the first chance to intercept; because of the short-circuit OR,
        // super.onInterceptTouchEvent runs only when the helper declines.
        if(mIsUseSpring && (mSpringAnimationCommon != null)) {
            ret = mSpringAnimationCommon.onInterceptTouchEvent(ev) || super.onInterceptTouchEvent(ev);

            Log.d(TAG, "++++++++onInterceptTouchEvent out, return ret=" + ret + ",action=" + action);
            return ret;
        }

        Log.w(TAG, "onInterceptTouchEvent, mIsUseSpring = " + mIsUseSpring);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();

        // Super handles the event first, so the canScrollVertically checks below see the scroll
        // position after this event.
        boolean result = super.onTouchEvent(ev);
        final boolean canScollUp = canScrollVertically(-1);
        final boolean canScollDown = canScrollVertically(1);

        Log.d(TAG, "++++++++++++++++++++++++onTouchEvent in. action=" + action
                +", canScrollUp=" + canScollUp + ", canScollDown=" + canScollDown);

        if( (mSpringAnimationCommon != null) && (mIsUseSpring) ) {
            // During a move, spring stays on only when the AppBar is collapsed and is either not
            // expanded or expanded with the view at an edge; for example collapsed and expanded
            // both true while the view can scroll up and down gives false, so spring is off for
            // that move, and any other action restores mIsUseSpring.
            if (MotionEvent.ACTION_MOVE == action) {
                /** 甩动过程中，在手指滑动操作，可以停止Spring动画，设置不使用Spring**/
                if (mSpringAnimationCommon.isAppBarCollapsed() && (!mSpringAnimationCommon.isAppBarExpanded()
                        || mSpringAnimationCommon.isAppBarExpanded() && (!canScollUp || !canScollDown))) {
                    mSpringAnimationCommon.setIsUseSpring(mIsUseSpring);
                }else {
                    mSpringAnimationCommon.setIsUseSpring(false);
                }
            }else{
                mSpringAnimationCommon.setIsUseSpring(mIsUseSpring);
            }

            mSpringAnimationCommon.onTouchEvent(ev);
        }else{
            Log.e(TAG, "onTouchEvent, not call Spring Animation. mIsUseSpring = " + mIsUseSpring);
        }

        Log.d(TAG, "++++++++++++++++++++++++onTouchEvent out. return result=" + result + ", action=" + action);
        return result;
    }

    @Override
    public void fling(int velocityY) {
        Log.e(TAG, "fling+++++++++++++++++++++" + ", velocityY = " + velocityY
                + ", canScrollUp = " + canScrollVertically(-1)
                + ", canScollDown = " + canScrollVertically(1)
                + ", IsBeingDragged = " + mSpringAnimationCommon.getIsBeingDragged());

        // While the helper reports a drag the fling is dropped entirely, so neither the spring nor
        // the normal scroller moves.
        if(!mSpringAnimationCommon.getIsBeingDragged()) {
            if (mIsUseSpring && (mSpringAnimationCommon != null)) {
                mSpringAnimationCommon.fling(velocityY);
            }

            super.fling(velocityY);
        }else{
            Log.w(TAG, "fling+++++++++++++++++++++, ignore fling" +", velocityY = " + velocityY);
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // Only a scrollY of 0 can count as the top edge, and then only when clamped; any other
        // value can count only as the bottom edge.
        if (scrollY == 0) {
            isScrolledToTop = clampedY;
            isScrolledToBottom = false;
        } else {
            isScrolledToTop = false;
            isScrolledToBottom = clampedY;
        }

        // Integer division truncates toward zero: scrollY 250 gives dy 12, so each such callback
        // lowers mTotalyDy by 12, scrollY -25 raises it by 1, and 0 to 19 changes nothing.
        int dy = scrollY / 20;
        Log.w(TAG, "onOverScrolled ++ scrollX=" + scrollX + ", scrollY=" + scrollY + ", dy=" + dy
                        + ", clampedX=" + clampedX + ", clampedY=" + clampedY
                +", isScrolledToTop=" + isScrolledToTop +", isScrolledToBottom=" + isScrolledToBottom);

        mTotalyDy -= dy;
        /** NSV上下边界情况下，更新setScrollOffsetY**/
        mSpringAnimationCommon.setScrollOffsetY(mTotalyDy);

        /** 到达上下边界且AppBar收起时，通知第一个子View滚动状态变化**/
        if( (isScrolledToBottom || isScrolledToTop) && mSpringAnimationCommon.isAppBarCollapsed()){
            // Reached only at an edge while the AppBar is collapsed; the first child is passed
            // with state code 1003, and without children only a warning is logged.
            View childView = getChildAt(0);
            if( childView!=null ){
                mSpringAnimationCommon.onScrollStateChanged(childView, 1003 );
            }else{
                Log.w(TAG, "onOverScrolled============= childView is null.");
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {


        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mSpringAnimationCommon.dispatchTouchEvent();
            mTotalyDy = 0;
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * A malformed string throws NumberFormatException, which is caught and leaves the helper
     * unchanged, while a null string makes Float.parseFloat throw NullPointerException, which is
     * not caught here.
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
     * Passing true has no effect while the display motion effect is off; the helper is updated
     * with the combined value.
     */
    public void setUseSpring(boolean isUseSpring){
        mIsUseSpring = isUseSpring && mIsDispalyMotion;
        if(mSpringAnimationCommon != null) {
            mSpringAnimationCommon.setIsUseSpring(mIsUseSpring);
        }
        Log.d(TAG, "setUseSpring mIsUseSpring = " + mIsUseSpring);
    }

    public void setDragAmplitude(String dragAmplitudeStr){
        try{
            Log.d(TAG, "setDragAmplitude dragAmplitude = " + dragAmplitudeStr);
            // Integer.valueOf accepts only whole decimal numbers, so a value such as 1.5 is
            // rejected, and a null string also ends in a caught NumberFormatException.
            int dragAmplitude = Integer.valueOf(dragAmplitudeStr);
            mSpringAnimationCommon.setDragAmplitude(dragAmplitude);
        }catch (NumberFormatException e){
            e.printStackTrace();
        }
    }
}
