/*
 * Gives a scrolling view an elastic edge effect: when its content is already at an edge, finger
 * drags translate the whole view by a scaled-down distance, and a SpringAnimation pulls it back to
 * its final position on release. Callers must first run the three-argument initSpringAnimation,
 * since every touch and fling path does nothing or fails until mSpringAnimation and mSpingView
 * exist. Touches flow through onInterceptTouchEvent, which only records a baseline, then
 * onTouchEvent, which feeds the velocity tracker and decides when an edge drag starts, then
 * animationRestored on up or cancel. Flings use a separate path: fling() records direction and
 * velocity, setScrollOffsetY records the distance already scrolled, and onScrollStateChanged
 * estimates the leftover distance at an edge and passes it to doFlingAnim. App bar state from a
 * BaseSinkActivity, found by getActivityByContext, further gates when a vertical drag may begin.
 */
package com.talletia.mifavor.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.Nullable;
import androidx.dynamicanimation.animation.FloatPropertyCompat;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.talletia.mifavor.androidx.widget.NestedScrollView;
import com.talletia.mifavor.androidx.widget.RecyclerView;
import com.talletia.mifavor.androidx.widget.sink.BaseSinkActivity;

/**
 * One instance serves one view; the drag flags, fling flags and velocity tracker are instance
 * fields shared by the touch callbacks and the scroll callbacks, so both must be fed from the same
 * view.
 */
public class SpringAnimationCommon {
    private static final String TAG = "QW-QScroll-SpringAnim";

    /**
     * Set only by initSpringAnimation(View); almost every other method dereferences it without a
     * null check.
     */
    private View mSpingView;
    private SpringAnimation mSpringAnimation;
    private FloatPropertyCompat<View> mViewProperty;

    /**
     * Sentinel returned by getMotionEventXY when the active pointer is not in the event; callers
     * compare against it with a 0.001 tolerance instead of ==.
     */
    private final float mInvalidValue = -1;
    /**
     * Maximum drag distance in dp, mapped over the whole screen
     */
    private int EDGE_DRAG_MAX_DISTANCE = 300;
    /**
     * Upper and lower bounds of the fling translation
     */
    private float EDGE_PLUS_FLING_MAX_DISTANCE = 1000;
    /**
     * Fling bounds are in pixels of translation: doFlingAnim clamps anything beyond plus or minus
     * 1000 and ignores anything strictly between minus 50 and 50.
     */
    private float EDGE_MINUS_FLING_MAX_DISTANCE = -1000;
    private float EDGE_PLUS_FLING_MIN_DISTANCE = 50;
    private float EDGE_MINUS_FLING_MIN_DISTANCE = -50;
    /** Provide some elastic expectations */
    private float mStiffness = 200;
    /**
     * A damping ratio of 1 is critical damping, so the view returns to rest without overshooting;
     * it must stay above 0 because animationRestored calls skipToEnd.
     */
    private float mDampingRatio = 1f;
    /**
     * Multiplier on the leftover fling distance in onScrollStateChanged; larger values give a
     * larger rebound translation.
     */
    private float mSlipAmplitude = 1.5f;

    private int mActivePointerId;
    private boolean mIsBeingDragged = false;
    /**
     * Derived in setSpringAnimationProperty from the animated property; it selects the X or Y axis
     * for coordinates, scroll checks and velocity.
     */
    private boolean mIsVertical = true;
    /**
     * View-local coordinate along the active axis where the current drag is measured from; reset
     * on DOWN and moved forward on every MOVE that is not at an edge.
     */
    private float mInitialMotionXY = 0;
    /**
     * Raw screen coordinates where the translation starts; 0 means not captured yet, so the drag
     * methods capture them on first use, and animationRestored resets them to 0.
     */
    private float mStartDragX = 0;
    private float mStartDragY;
    private float mDensity;
    private DisplayMetrics mDm;

    /**
     * Set by fling() and cleared by doFlingAnim, dispatchTouchEvent, onScrollStateChanged when no
     * edge is reached, and animationRestored after a spring starts.
     */
    private boolean mIsToTopFling = false;
    private boolean mIsToBottomFling = false;
    private int mFlingVelocity;
    private boolean mIsUseSpring = true;

    @Nullable
    private VelocityTracker mVelocityTracker;
    /**
     * Always stored as a non-negative value; it is subtracted from the predicted fling distance as
     * the part already consumed by scrolling.
     */
    private int mScrollOffsetY;
    /**
     * Compared with BaseSinkActivity.getAppBarExpandState() in the sink query methods below.
     */
    public static final int STATE_NOT_SUPPORT = 0;
    public static final int STATE_EXPANDED = 1;
    public static final int STATE_COLLAPSED = 2;
    public static final int STATE_IDLE = 3;
    /**
     * Passed to onScrollStateChanged in its scrollState parameter to choose how the rebound
     * distance is scaled.
     */
    public static final int VIEW_TYPE_RECYCLERVIEW = 1000;
    public static final int VIEW_TYPE_LISTVIEW = 1001;
    public static final int VIEW_TYPE_GRIDVIEW = 1002;
    public static final int VIEW_TYPE_SCROLLVIEW = 1003;
    public static final int VIEW_TYPE_NESTEDSCROLLVIEW = 1004;

    /**
     * Filled by getActivityByContext; while it is null, the sink queries fall back to fixed
     * defaults.
     */
    @Nullable
    public BaseSinkActivity mBaseSinkActivity = null;

    /**
     * init the framework, prepare SpringAnim, must init the Common,
     * this is used for the view can drag interactive
     * @param view need to drag view
     */
    public void initSpringAnimation(View view) {
        // The view is stored first because setSpringAnimationProperty builds the SpringAnimation
        // on this field, not on its own view argument.
        this.mSpingView = view;
        // Turns off the platform edge effect on the view; setIsUseSpring does the same whenever
        // the spring is re-enabled.
        this.mSpingView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Obtained here, recycled and nulled by animationRestored, then obtained again lazily by
        // onTouchEvent on the next event.
        mVelocityTracker = VelocityTracker.obtain();

        // Screen width and height from these metrics are the divisors that map a full-screen drag
        // onto EDGE_DRAG_MAX_DISTANCE dp.
        mDm = this.mSpingView.getResources().getDisplayMetrics();
        mDensity = this.mSpingView.getResources().getDisplayMetrics().density;
    }

    public SpringAnimation getSpringAnimation(){
        return mSpringAnimation;
    }

    /**
     * set the property, support TRANSLATION_X and TRANSLATION_Y,
     * TRANSLATION_Y defaut.
     */
    public void initSpringAnimation(View view, FloatPropertyCompat<View> property,
                                    float finalPosition) {
        // Runs the single-argument setup first so that mSpingView is set before the animation is
        // built on it.
        initSpringAnimation(view);

        setSpringAnimationProperty(view, property, finalPosition);
    }


    /**
     * set stiffness and dampperRatio for the spring, extend the elasticity
     */
     public void setSpringAnimationProperty(View view, FloatPropertyCompat<View> property,
                                               float finalPosition) {
        this.mViewProperty = property;
        // Only TRANSLATION_X switches to horizontal mode; any other property, including
        // TRANSLATION_Y or a custom one, is treated as vertical.
        if (SpringAnimation.TRANSLATION_X.equals(this.mViewProperty)) {
            mIsVertical = false;
        } else {
            mIsVertical = true;
        }

        //Set the final position of the spring
        mSpringAnimation = new SpringAnimation(mSpingView, property, finalPosition);
        // Stiffness and damping are copied from the fields, so setStiffness or setDampingRatio
        // called before this point still take effect, and later calls update the live spring.
        mSpringAnimation.getSpring().setStiffness(mStiffness);
        mSpringAnimation.getSpring().setDampingRatio(mDampingRatio);
     }

    /**
     * Records the initial touch position; never intercepts
     */
     public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While the platform reports a monkey test run, no touch is recorded.
        if (ActivityManager.isUserAMonkey()) {
            return false;
        }
        if (!mIsUseSpring) {
            Log.w(TAG, "onInterceptTouchEvent. mIsUseSpring = " + mIsUseSpring);
            return false;
        }
        if (null == mSpringAnimation) {
            Log.w(TAG, "onInterceptTouchEvent. mSpringAnimation is null.");
            return false;
        }

        // Masking strips the pointer-index bits so that secondary pointer actions match their
        // constants.
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        if (!mSpingView.isEnabled()) {
            return false;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mActivePointerId = ev.getPointerId(0);
                mIsBeingDragged = false;

                // If the active pointer cannot be found, the method returns before storing a
                // baseline, which leaves the previous mInitialMotionXY in place.
                float distance = getMotionEventXY(ev);
                if (Math.abs(distance - mInvalidValue) < 0.001f) {
                    return false;
                }
                mInitialMotionXY = distance;
                Log.d(TAG, "onInterceptTouchEvent. mInitialMotionXY = " + mInitialMotionXY);
                break;

            case MotionEvent.ACTION_POINTER_UP:
                break;
        }
        // Always returns false, so the gesture is never taken from children; this method only
        // records the pointer and the start coordinate that onTouchEvent's MOVE branch measures
        // against.
        return false;
    }

    /**
     * Handle the actions
     * ACTION_DOWN, POINTER_DOWN, POINTER_UP, CANCEL, UP, MOVE
     */
     public void onTouchEvent(MotionEvent ev) {
        // The raw action still holds pointer-index bits; it is masked at the switch, while the
        // unmasked value is what gets logged.
        final int action = ev.getAction();
        if (ActivityManager.isUserAMonkey()) {
            return;
        }
        if (!mIsUseSpring) {
            Log.w(TAG, "onTouchEvent abort. mIsUseSpring = " + mIsUseSpring);
            return;
        }
        if (null == mSpringAnimation) {
            Log.w(TAG, "onTouchEvent abort. mSpringAnimation is null.");
            return;
        }
        // The tracker is null after animationRestored recycled it, so a new gesture gets a fresh
        // tracker from its first event.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
            Log.d(TAG, "onTouchEvent. obtain mVelocityTracker and addMovement.");
        }
        // Every event, including DOWN and UP, is added before the switch, so the velocity computed
        // on release includes the final UP sample.
        mVelocityTracker.addMovement(ev);

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                /* Emulate initializeTouchEvent */
                mActivePointerId = ev.getPointerId(0);
                mIsBeingDragged = false;

                float touchXY = getMotionEventXY(ev);
                if (Math.abs(touchXY - mInvalidValue) < 0.001f) {
                    Log.w(TAG, "onTouchEvent action down error.");
                    return;
                }
                mInitialMotionXY = touchXY;
                Log.d(TAG, "onTouchEvent action down, mInitialMotionXY = " + mInitialMotionXY);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // A running rebound is stopped first so that it does not overwrite the translation
                // the finger is now setting.
                if (mSpringAnimation != null) {
                    mSpringAnimation.cancel();
                }
                final float touchXY = getMotionEventXY(ev);
                final boolean isScrollToTOrL = isScrollToTopOrLeft(ev);
                final boolean isScrollToBOrR = isScrollToBottomOrRight(ev);
                // Besides reporting direction, this call captures mStartDragY on first use, which
                // fixes where the translation starts.
                final boolean isDragToB = getIsDragToBottom(ev);
                final boolean isCollapsed = isAppBarCollapsed();
                final boolean isExpanded = isAppBarExpanded();
                // Returns true when there is no BaseSinkActivity, so without one the app bar terms
                // below never block a drag.
                final boolean isDisableSink = isDisableSink();//filter IDLE.
                Log.d(TAG, "onTouchEvent, action move, isScrollTL = " + isScrollToTOrL
                        + ", isScrollBR = " +isScrollToBOrR + ", isBeingDragged = " + mIsBeingDragged
                        + ", isDragToB = " + isDragToB + ", isCollapsed = " + isCollapsed
                        + ", isExpanded = " + isExpanded+ ", isDisableSink = " + isDisableSink);
                // Once a drag is active, each move simply recomputes the translation from the
                // captured raw start with direction 0, so no sign filter applies.
                if (mIsBeingDragged) {
                    Log.w(TAG, "onTouchEvent, tag 4");
                    dragToTopBottomOrLeftRight(ev, 0);//Directly stretch, no slide
                } else if (!isScrollToTOrL && isScrollToBOrR
                        && (!isDragToB && isCollapsed || isDisableSink)) {
                    // Reached when the content cannot scroll further toward its end but can toward
                    // its start, and the app bar is collapsed with an upward drag or sinking is
                    // disabled. A positive value means the finger moved up or left; for example,
                    // an initial 800 and a current 700 give 100, so the drag starts with direction
                    // -1.
                    final float bottomRightDistance = mInitialMotionXY - touchXY;
                    if (bottomRightDistance > 0) {//to bottom or right
                        mIsBeingDragged = true;
                        Log.d(TAG, "onTouchEvent, tag 1, bottomRightDistance = " + bottomRightDistance
                                + ", mInitialMotionXY = " + mInitialMotionXY
                                + ", touchXY = " + touchXY);
                        dragToTopBottomOrLeftRight(ev, -1);
                    } else {
                        Log.w(TAG, "onTouchEvent move abort, bottomRightDistance < 0. bottomRightDistance = "
                                + bottomRightDistance);
                    }
                } else if (isScrollToTOrL && !isScrollToBOrR
                        && (isDragToB && isExpanded || isDisableSink)) {//top
                    // Mirror case at the top or left edge: an initial 400 and a current 500 give
                    // 100 > 0, so the drag starts with direction +1; a zero or negative value
                    // starts nothing.
                    final float topLeftDistance = touchXY - mInitialMotionXY;//xy
                    if (topLeftDistance > 0) {//to top or left
                        mIsBeingDragged = true;
                        Log.d(TAG, "onTouchEvent, tag 2, topLeftDistance = " + topLeftDistance
                                + ", mInitialMotionXY = " + mInitialMotionXY
                                + ", touchXY = " + touchXY);
                        dragToTopBottomOrLeftRight(ev, 1);
                    } else {
                        Log.w(TAG, "onTouchEvent move abort, topLeftDistance < 0. topLeftDistance = "
                                + topLeftDistance);
                    }
                } else if (isLessOneScreen() && !mSpingView.canScrollVertically(-1)
                        && !mSpingView.canScrollVertically(1)
                        && (isCollapsed && !isDragToB
                        || (isCollapsed && isExpanded && isDragToB)
                        || isDisableSink)) {
                    // Content that fits on one screen and cannot scroll either way may be
                    // stretched in either direction, so the call passes direction 0.
                    Log.d(TAG, "onTouchEvent, tag 3");
                    mIsBeingDragged = true;
                    dragToTopBottomOrLeftRight(ev, 0);
                } else {
                    // When not at a usable edge, the tracker is cleared so that release velocity
                    // only reflects motion after an edge is reached. The baseline and raw start
                    // also move to the current point, so a later drag measures from here.
                    if (null != mVelocityTracker) {
                        mVelocityTracker.clear();
                    }
                    //update.
                    mInitialMotionXY = touchXY;
                    mStartDragX = ev.getRawX();
                    mStartDragY = ev.getRawY();

                    Log.w(TAG, "onTouchEvent, action move abort, please check isScrollTL and isScrollBR. mInitialMotionXY = "
                            + mInitialMotionXY + ", mStartDragX = " + mStartDragX +", mStartDragY = "
                            + mStartDragY + ", mIsBeingDragged = " + mIsBeingDragged);
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                Log.d(TAG, "+++++++++++++++++++ onTouchEvent action up or cancel.+++++++++++++++++++++++++++++ action = "
                        + action);
                /*Use giving velocity*/
                animationRestored();
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                // The pointer that just went down becomes the one tracked for coordinates.
                final int index = ev.getActionIndex();
                mActivePointerId = ev.getPointerId(index);
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
                // Keeps a valid active pointer when the tracked finger is lifted while another is
                // still down.
                onSecondaryPointerUp(ev);
                break;
        }
    }

    /**
    Restores the dragged view with the spring.
    1.If the velocity points against the translation, the translation is used as start velocity
    2.The velocity is capped at 8000; otherwise, the spring is too elastic
    Then clears and recycles mVelocityTracker and resets the drag state.*/
     public void animationRestored() {
        Log.d(TAG, "animation Restored in.");
        if (null != mSpringAnimation) {
            // skipToEnd jumps any running spring to its final position; it requires a damping
            // ratio above 0 and a call from the main thread.
            mSpringAnimation.skipToEnd();//to the previous values
            mSpringAnimation.cancel();
        }
        // A null tracker means it was already recycled by an earlier restore with no new event
        // since, so there is nothing to measure.
        if (null == mVelocityTracker) {
            Log.w(TAG, "animation Restored abort, mVelocityTracker is null.");
            return;
        }
        // A fling without an edge drag is left to onScrollStateChanged to rebound; the tracker is
        // only cleared here, not recycled, and the drag state is not reset.
        if ((mIsToTopFling || mIsToBottomFling) && !mIsBeingDragged) {
            Log.w(TAG, "animation Restored abort, mIsToTopFling = " + mIsToTopFling
                    + ", mIsToBottomFling = " + mIsToBottomFling
                    + ", isBeingDragged = " + mIsBeingDragged);
            mVelocityTracker.clear();
            return;
        }

        boolean isCanScrollUp = mSpingView.canScrollVertically(-1);
        boolean isCanScrollDown = mSpingView.canScrollVertically(1);
        if ((isCanScrollDown && !isCanScrollUp) || (!isCanScrollDown && isCanScrollUp)) {
            Log.w(TAG, "animationRestored warning. isCanScrollUp = " + isCanScrollDown
                    + ", isCanScrollDown = " + isCanScrollUp);
        }

        // Only the translation on the active axis decides whether there is anything to restore.
        float translationX = mSpingView.getTranslationX();
        float translationY = mSpingView.getTranslationY();
        boolean isTranslationXY = (!mIsVertical && 0 != translationX)
                || (mIsVertical && 0 != translationY);
        Log.d(TAG, "animation Restored. isTranslationXY = " + isTranslationXY
                + ", translationY = " + translationY + ", mIsVertical = " + mIsVertical
                +", isBeingDragged = " + mIsBeingDragged);

        if (isTranslationXY && mIsBeingDragged) {
            float velocity;

            // With units of 1000, the tracker reports velocity in pixels per second.
            mVelocityTracker.computeCurrentVelocity(1000);
            if (!mIsVertical) {
                velocity = mVelocityTracker.getXVelocity();
            } else {
                velocity = mVelocityTracker.getYVelocity();
            }
            Log.d(TAG, "animation Restored. setStartVelocity velocity = " + velocity
                    + ", translationX = " + translationX + ", translationY = " + translationY);

            // XOR of two truncated ints is negative exactly when their signs differ; this check
            // requires both the X and the Y translation to differ in sign from the velocity, and
            // then uses the translation value itself as the start velocity.
            if (((int)translationY ^ (int)velocity) < 0 && ((int)translationX ^ (int)velocity) < 0) {
                Log.w(TAG, "animation Restored+++++++++++++++++++ warning, use the translationY or translationX"
                        + ", velocity = " + velocity
                        + ", mIsVertical = " + mIsVertical);
                if (!mIsVertical) {
                    mSpringAnimation.setStartVelocity(translationX);
                } else {
                    mSpringAnimation.setStartVelocity(translationY);
                }
                mVelocityTracker.clear();
            } else {
                // Velocities are capped at 8000 in either direction.
                if (velocity > 8000) {
                    Log.w(TAG, "animation Restored. adjust velocity = " + velocity
                            + " to 8000. ");
                    velocity = 8000;
                } else if (velocity < -8000) {
                    Log.w(TAG, "animation Restored. adjust velocity = " + velocity
                            + " to -8000. ");
                    velocity = -8000;
                }
                // The velocity is clamped to plus or minus 8000 first; for example, -12000 becomes
                // -8000 and 5000 stays as it is.
                mSpringAnimation.setStartVelocity(velocity);
            }
            // The spring starts from the current translation and runs toward the final position
            // given at setup.
            mSpringAnimation.start();

            mIsToBottomFling = false;
            mIsToTopFling = false;
        } else {
            Log.w(TAG, "animation Restored. ++++++ don't setStartVelocity and do nothing and clear.");
        }

        mVelocityTracker.clear();
        // Recycling returns the tracker to the platform pool; the field is nulled just below so
        // that onTouchEvent obtains a fresh one.
        mVelocityTracker.recycle();
        Log.d(TAG, "animation Restored. clear and recycle mVelocityTracker. "
                + "getYVelocity = " + mVelocityTracker.getYVelocity()
                );

        //reset the mVelocityTracker
        mVelocityTracker = null;
        // Zeroed raw starts make the next drag capture new start coordinates on its first move.
        mStartDragX = 0;
        mStartDragY = 0;
        //should init to 0.
        mIsBeingDragged = false;
        // Both axes are zeroed whatever the active axis is.
        mSpingView.setTranslationY(0);
        mSpingView.setTranslationX(0);

        Log.d(TAG, "animation Restored out. +++++++++ isBeingDragged = " + mIsBeingDragged
                + ", mIsToTopFling = " + mIsToTopFling + ", mIsToBottomFling = " + mIsToBottomFling);
    }

    /**
     * In horizontal mode a ViewPager counts as at its left edge only on its first page with the
     * finger moved right; other views ask whether they can scroll toward the start on the active
     * axis.
     */
    private boolean isScrollToTopOrLeft(MotionEvent ev) {
        if (!mIsVertical) {
            int invalidaDir = -1;
            if (mSpingView instanceof ViewPager) {
                return isViewPagerScrollToLeft(getMotionEventXY(ev));
            }
            return !mSpingView.canScrollHorizontally(invalidaDir);
        }
        return !mSpingView.canScrollVertically(-1);
    }

    /**
     * Same test toward the end: for a ViewPager this means the last page with the finger moved
     * left; otherwise the view must be unable to scroll further by +1.
     */
    private boolean isScrollToBottomOrRight(MotionEvent ev) {
        if (!mIsVertical) {
            if (mSpingView instanceof ViewPager) {
                return isViewPagerScrollToRight(getMotionEventXY(ev));
            }
            return !mSpingView.canScrollHorizontally(+1);
        }
        return !mSpingView.canScrollVertically(+1);
    }

    /**
     * @param xy current motion event X or Y
     * @return ture, Have scrolled to the leftmost, otherwise false
     */
    private boolean isViewPagerScrollToLeft(float xy) {
        if (!(mSpingView instanceof ViewPager)) {
            return false;
        }
        final int index = ((ViewPager)mSpingView).getCurrentItem();
        float xyDistance = xy - mInitialMotionXY;
        // Example: page 0 with a baseline of 200 and a current 260 gives 60 > 0, so it returns
        // true; any later page returns false.
        if (index == 0 && xyDistance > 0) {
            return true;
        }
        return false;
    }

    /***
     * To determine if it is scrolled to the rightmost page
     *
     * @param xy current motion event xy
     * @return ture, Have scrolled to the rightmost, otherwise false
     */
    private boolean isViewPagerScrollToRight(float xy) {
        if (!(mSpingView instanceof ViewPager)) {
            return false;
        }
        final int index = ((ViewPager)mSpingView).getCurrentItem();
        float xyDistance = mInitialMotionXY - xy;
        // Example: with 5 pages, page 4, a baseline of 300 and a current 270, the distance is 30 >
        // 0, so it returns true.
        if (index == ((ViewPager)mSpingView).getAdapter().getCount() - 1 && xyDistance > 0) {
            return true;
        }
        return false;
    }

    /***
     * @param ev current motion event
     * @param isDragToRight direction state for horizontal drag; vertical drag is not restricted
     */
    private void dragToTopBottomOrLeftRight(MotionEvent ev, int isDragToRight) {
        Log.d(TAG, "dragToTopBottomOrLeftRight in. mIsVertical = " + mIsVertical);
        // The horizontal path passes the direction on, while the vertical path always passes 0, so
        // vertical translation is never filtered by sign.
        if (!mIsVertical) {
            dragToLeftOrRight(ev, isDragToRight);
        } else {
            dragToTopOrBottom(ev, 0);
        }
    }

    /**
     * judge the current drag direction is to top or to bottom,
     * @param ev is MotionEvent
     * @return is true, is drag to bottom; false,  is drag to top
     */
    public boolean getIsDragToBottom(MotionEvent ev){
        // This is a side effect: the first call in a drag captures the raw start used by
        // dragToTopOrBottom too.
        if (mStartDragY == 0){
            mStartDragY = ev.getRawY();
        }

        float curDragY = ev.getRawY();
        final float realDragY = (curDragY - mStartDragY);//the real rolling value from screential real coordinate
        final float maxDragY = EDGE_DRAG_MAX_DISTANCE*mDensity;//no more than the 300dp, match the designer
        // Example: density 3 and height 2400 give maxDragY 900 and a scale of 0.375, so a finger
        // moved 400 px down maps to 150 px.
        float desY = realDragY*(maxDragY/mDm.heightPixels);//all screen to more smaller value to map to the dragging value
        // Because the scale is positive, the sign follows the raw movement, and no movement (0)
        // counts as toward the bottom.
        if (desY >= 0) {
            Log.d(TAG, "+++++++++++++++++++++ need to drag To Bottom. desY = " + desY
                    + ", mStartDragY = " + mStartDragY);
            return true;//to bottom
        }
        Log.d(TAG, "+++++++++++++++++++++ need to drag To Top.... desY = " + desY);
        return false;//to top
    }

    /**
     * Drag to top or bottom
     * @param ev is MotionEvent
     * @param isDragToBottom state
     */
    private void dragToTopOrBottom(MotionEvent ev, int isDragToBottom) {

        // Uses the same raw start and screen mapping as getIsDragToBottom, so both agree on
        // direction.
        if (mStartDragY == 0) {
            mStartDragY = ev.getRawY();
        }
        float curDragY = ev.getRawY();
        final float realDragY = (curDragY - mStartDragY);//the rolling value from the screen coordinate
        final float maxDragY = EDGE_DRAG_MAX_DISTANCE*mDensity;//300DP UI match
        float desY = realDragY*(maxDragY/mDm.heightPixels);//all screen map to the real value
        Log.d(TAG, "++++++++++++drag To Top Or Bottom. setTranslationY  desY = " + desY
                + ", isBeingDragged = " + mIsBeingDragged
                +", isDragToBottom = " + isDragToBottom +", mStartDragY = " + mStartDragY);
        // Nothing happens unless a drag is active; direction +1 accepts only downward values, -1
        // only upward ones, and 0 accepts any.
        if (!mIsBeingDragged || !((isDragToBottom > 0 && desY > 0)
                || (isDragToBottom < 0 && desY < 0)
                || (isDragToBottom == 0))) {
            Log.w(TAG, "++++++++++++drag To Top Or Bottom warning. ");
            return;
        }
        // The translation is set absolutely, not added, so each move reflects the total distance
        // from the captured start.
        mSpingView.setTranslationY(desY);
    }

    //reserve for HORIZONTAL | land scape ui
    private void dragToLeftOrRight(MotionEvent ev, int isDragToRight) {
        if (mStartDragX == 0) {
            mStartDragX = ev.getRawX();
        }

        float curDragX = ev.getRawX();
        final float realDragX = (curDragX - mStartDragX);//the rolling value from the screen coordinate
        final float maxDragX = EDGE_DRAG_MAX_DISTANCE*mDensity;//300DP UI match
        // Example: density 3 and width 1080 give 900/1080 ≈ 0.833, so a finger moved 120 px right
        // translates 100 px.
        float desX = realDragX*(maxDragX/mDm.widthPixels);//all screen map to the real value

        // Unlike the vertical path, this marks the drag as active itself before the direction
        // filter runs.
        mIsBeingDragged = true;
        Log.d(TAG, "+++++++++++++++++++++"
                + "drag To Left Or Right. desX = " + desX + ", isBeingDragged = " + mIsBeingDragged
                + ", isDragToRight = " + isDragToRight + ", mStartDragX = " + mStartDragX);
        if (!((isDragToRight > 0 && desX > 0) // right
                || (isDragToRight < 0 && desX < 0)//left
                || (isDragToRight == 0))) {
            Log.w(TAG, "++++++++++++drag To Left Or Right warning. ");
            return;
        }
        mSpingView.setTranslationX(desX);
    }


    /**
     * Coordinates are view-local and belong to the tracked pointer; if that pointer is absent,
     * mInvalidValue is returned.
     */
    private float getMotionEventXY(MotionEvent ev) {
        final int activePointerIndex = ev.findPointerIndex(mActivePointerId);
        if (!mIsVertical) {
            return (activePointerIndex >= 0) ? ev.getX(activePointerIndex) : mInvalidValue;
        } else {
            return (activePointerIndex >= 0) ? ev.getY(activePointerIndex) : mInvalidValue;
        }
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = ev.getActionIndex();
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == mActivePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mActivePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    /**
     * Damping ratio of the spring
     * @param dampingRatio default is 1f
     */
    public void setDampingRatio(float dampingRatio) {

        // The value is kept even before setup, because setSpringAnimationProperty applies the
        // stored field when it builds the spring.
        this.mDampingRatio = dampingRatio;
        if (null != mSpringAnimation && null != mSpringAnimation.getSpring()) {
            mSpringAnimation.getSpring().setDampingRatio(mDampingRatio);
            Log.d(TAG, "setDampingRatio dampingRatio = " + dampingRatio);
        }
    }

    /**
     * Stiffness of the spring;<br/>
     *  mStiffness default 200f
     */
    public void setStiffness(float stiffness) {
        // Like the damping ratio, it is stored for a later setup and applied at once to an
        // existing spring.
        mStiffness = stiffness;
        if (null != mSpringAnimation && null != mSpringAnimation.getSpring()) {
            mSpringAnimation.getSpring().setStiffness(mStiffness);
            Log.d(TAG, "setStiffness mStiffness = " + mStiffness);
        }
    }

    /**
     *
     * <p>
     *     USE this for drag and fling<br>
     * @param isUseSpring decide factor, such as listview and pull scrollview
     */
    public void setIsUseSpring(boolean isUseSpring){
        // Disabling only stops the touch and fling handling; the over-scroll mode is forced to
        // NEVER only when the spring is enabled.
        this.mIsUseSpring = isUseSpring;
        if (null != mSpingView && isUseSpring) {
            mSpingView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        Log.d(TAG, "setmIsUseSpring mIsUseSpring = " + mIsUseSpring);
    }

    /**
     * The fling slip amplitude, the defaut value is 1.5
     * @param  slipAmplitude the higher, the longer the fling distance
     */
    public void setSlipAmplitude(float slipAmplitude) {
        // Read only by onScrollStateChanged when it scales the leftover fling distance.
        mSlipAmplitude = slipAmplitude;
        Log.d(TAG, "setSlipAmplitude slipAmplitude = " + slipAmplitude);
    }

    /**
     * @param dragAmplitude default is 300
     */
    public void setDragAmplitude(int dragAmplitude) {
        // The value is in dp and is read on every drag; for example, 150 halves every drag
        // translation compared with the default of 300.
        EDGE_DRAG_MAX_DISTANCE = dragAmplitude;
        Log.d(TAG, "setDragAmplitude EDGE_DRAG_MAX_DISTANCE = " + EDGE_DRAG_MAX_DISTANCE);
    }

    /**
     * These fields are static, so all instances share them, including mPhysicalCoeff, which each
     * call overwrites.
     */
    private static float mFlingFriction = ViewConfiguration.getScrollFriction();
    private static final float INFLEXION = 0.35f;
    private static float mPhysicalCoeff;
    /**
     * Evaluates to about 2.358; the fling exponent D/(D-1) is therefore about 1.736.
     */
    private static float DECELERATION_RATE = (float) (Math.log(0.78) / Math.log(0.9));
    /**
     * Divisor that shrinks the RecyclerView rebound distance in onScrollStateChanged.
     */
    private static int CORRECTION_VALUE_FOR_FLING_Y = 20;
    /**
     * Returns the log of the spline deceleration for the fling velocity
     * @param velocity getYvelocity
     * */
    private double getSplineDeceleration(int velocity) {
        // Recomputed from this view's density on every call and stored in the static field that
        // getSplineFlingDistance reads right after, so that call order matters.
        mPhysicalCoeff = mSpingView.getResources().getDisplayMetrics().density * 160.0f
                * 386.0878f * 0.84f;
        // A velocity of 0 gives log(0) = -infinity, which later makes the fling distance 0.
        return Math.log(INFLEXION * Math.abs(velocity) / (mFlingFriction * mPhysicalCoeff));
    }

    private double getSplineFlingDistance(int velocity) {
        double splineDeceleration = getSplineDeceleration(velocity);
        final double decelMinusOne = DECELERATION_RATE - 1.0;
        // The distance equals friction·coeff·(0.35|v|/(friction·coeff))^1.736. Example at density
        // 3 with the default friction of 0.015: friction·coeff ≈ 2335, so v = 5000 gives
        // 0.749^1.736 ≈ 0.606, which is about 1415 px.
        return mFlingFriction * mPhysicalCoeff
                * Math.exp(DECELERATION_RATE / decelMinusOne * splineDeceleration);
    }

    /**
     * Stretches the view by the clamped distance, then the spring rebounds it to its final value.
     * Distances between the min bounds are ignored.
     * @param dis distance, can be negative
     */
    public void doFlingAnim(float dis) {
        // Example: -1200 is clamped to -1000, 30 is ignored, and exactly 50 or -50 is applied.
        float adjustDis = dis;
        if(dis > EDGE_PLUS_FLING_MAX_DISTANCE) {
            adjustDis = EDGE_PLUS_FLING_MAX_DISTANCE;
        }
        if (dis < EDGE_MINUS_FLING_MAX_DISTANCE){
            adjustDis = EDGE_MINUS_FLING_MAX_DISTANCE;
        }

        // The ignore test uses the unclamped input; since anything clamped is beyond the bounds,
        // the result is the same.
        if (!(dis < EDGE_PLUS_FLING_MIN_DISTANCE && dis > EDGE_MINUS_FLING_MIN_DISTANCE)) {
            Log.d(TAG, "doFlingAnim setTranslationY +++++ adjustDis_TranslationY="+adjustDis
                    + ", dis=" + dis+", translationY="+mSpingView.getTranslationY()
                    +", set mIsToBottomFling and mIsToTopFling to false.");
            // The spring needs the three-argument initSpringAnimation to have run, because it
            // starts from this translation and pulls the view back.
            mSpingView.setTranslationY(adjustDis);
            getSpringAnimation().start();
        } else {
            Log.w(TAG, "ignore doFlingAnim, set mIsToBottomFling and mIsToTopFling to false. dis = " + dis);
        }

        // The fling flags clear whether or not a rebound ran, so one fling can trigger at most one
        // doFlingAnim.
        mIsToBottomFling = false;
        mIsToTopFling = false;
    }

    public void fling(int velocityY) {
        //reserve for land scape, and lock X.
        if (!mIsUseSpring) {
            Log.w(TAG, "fling. mIsUseSpring = " + mIsUseSpring);
            return;
        }

        // A velocity of 0 leaves both flags as they were, but it is still stored, which makes any
        // later predicted distance 0.
        if (velocityY > 0) { //to bottom
            mIsToBottomFling = true;
            mIsToTopFling = false;
        } else if (velocityY < 0) {//to top
            mIsToTopFling = true;
            mIsToBottomFling = false;
        }

        mFlingVelocity = velocityY;
        Log.d(TAG, "fling+++++++++ mIsToBottomFling = " + mIsToBottomFling
                + ", mIsToTopFling = " + mIsToTopFling + ", mFlingVelocity = " + mFlingVelocity);
    }

    public void setScrollOffsetY(int offsetY) {
        // Example: -350 and 350 are both stored as 350.
        mScrollOffsetY = Math.abs(offsetY);
    }

    public void onScrollStateChanged(View childView, int scrollState) {
        if (!mIsUseSpring) {
            Log.w(TAG, "onScrollStateChanged abort, mIsUseSpring = " + mIsUseSpring);
            return;
        }

        // Only runs when a fling is flagged and no edge drag is active; otherwise the stored
        // velocity is reset to 0.
        if ((!mIsToBottomFling && !mIsToTopFling) || mIsBeingDragged) {
            Log.w(TAG, "onScrollStateChanged abort, drag and the fling is not available. mIsToBottomFling = " + mIsToBottomFling
                    + ", mIsToTopFling = " + mIsToTopFling +  ", mIsBeingDragged = " + mIsBeingDragged);
            mFlingVelocity = 0;
            return;
        }

        boolean isCanScrollToEnd = mSpingView.canScrollVertically(1);
        boolean isCanScrollToStart = mSpingView.canScrollVertically(-1);
        // Exactly one scrollable direction means one edge is reached; a view that can scroll
        // neither way or both ways aborts and clears the fling flags.
        if (!(isCanScrollToStart || isCanScrollToEnd)
            || (isCanScrollToStart && isCanScrollToEnd)) {
            Log.w(TAG, "onScrollStateChanged abort, didn't slide to the end. canToTop = "
                    + isCanScrollToStart + ", canToBottom = " + isCanScrollToEnd);
            mIsToBottomFling = false;
            mIsToTopFling = false;
            return;
        }

        Log.d(TAG, "onScrollStateChanged"+" ++++"+", translationY = " + mSpingView.getTranslationY());
        Log.d(TAG, "onScrollStateChanged"+" ++++"+","+"canToBottom="+isCanScrollToEnd+",canToTop="+isCanScrollToStart+"," +
                "mIsToBottomFling="+mIsToBottomFling+",mIsToTopFling="+mIsToTopFling+",mFlingVelocity="+mFlingVelocity);

        // The fling direction must match the edge reached, for example a downward fling on a view
        // that can no longer scroll down.
        if (childView != null && ((!isCanScrollToEnd && mIsToBottomFling) || (!isCanScrollToStart && mIsToTopFling))) {
            //over scroll
            double dis = getSplineFlingDistance(mFlingVelocity);
            Log.i(TAG, "onScrollStateChanged++++++++++++++++ dis = " + dis
                    + ", mScrollOffsetY = " + mScrollOffsetY);
            // scrollState carries one of the VIEW_TYPE_* constants, not a scroll state, and picks
            // the scaling below.
            if (VIEW_TYPE_RECYCLERVIEW == scrollState) {
                // The cast requires the view to be this package's RecyclerView whenever the
                // RecyclerView type is passed.
                if (((RecyclerView)mSpingView).getIsBeingDragged()) {
                    Log.w(TAG, "onScrollStateChanged+++++ RecyclerView is Dragged, and do nothing.");
                    return;
                }
                if (dis > mScrollOffsetY) {
                    // Example: dis 1415 and offset 415 give 1000 × 1.5 = 1500, then /20 = 75, so a
                    // downward fling calls doFlingAnim(-75).
                    float remainingDis = (float) Math.max(0.0, dis - mScrollOffsetY) * mSlipAmplitude;
                    Log.d(TAG, "onScrollStateChanged+++++ RecyclerView ++++++++++++++++++++++++++ remainingDis = "
                            + remainingDis);

                    if (mIsToBottomFling) {
                        doFlingAnim(-remainingDis/CORRECTION_VALUE_FOR_FLING_Y);
                    } else {
                        doFlingAnim(remainingDis/CORRECTION_VALUE_FOR_FLING_Y);
                    }
                }
            } else if (VIEW_TYPE_LISTVIEW == scrollState
                    || VIEW_TYPE_GRIDVIEW == scrollState) {
                // Calculate the remaining distance
                float disEx = (float) (dis - mScrollOffsetY);
                // The absolute value makes a predicted distance shorter than the offset still
                // produce a positive rebound.
                float remainingDis = Math.abs(disEx) * mSlipAmplitude;
                Log.d(TAG, "onScrollStateChanged+++++ ListView ++++++++++++++++++++++++++ remainingDis = "
                        + remainingDis + ", disEx = " + disEx);

                if (mIsToBottomFling) {
                    // Example: a remainingDis of 1800 divided by 30 gives 60, so an upward fling
                    // translates +60.
                    doFlingAnim(-remainingDis/30f);
                } else {
                    doFlingAnim(remainingDis/30f);
                }
            } else if (VIEW_TYPE_SCROLLVIEW == scrollState
                    || VIEW_TYPE_NESTEDSCROLLVIEW == scrollState) {
                // Calculate the remaining distance.
                float disEx = (float) (dis - mScrollOffsetY);
                float remainingDis = Math.abs(disEx) * mSlipAmplitude;
                Log.d(TAG, "onScrollStateChanged+++++ ScrollView or NestedScrollView ++++++++++++++++++++++++++ remainingDis = "
                        + remainingDis + ", disEx = " + disEx);

                // Example: 3000 becomes 100 and 150 becomes 300, while 600 is used as it is; the
                // result is then clamped by doFlingAnim.
                if (remainingDis > EDGE_PLUS_FLING_MAX_DISTANCE) {
                    if (mIsToBottomFling) {
                        doFlingAnim(-remainingDis/30f);
                    } else {
                        doFlingAnim(remainingDis/30f);
                    }
                } else if (remainingDis < 200) {
                    if (mIsToBottomFling) {
                        doFlingAnim(-remainingDis*2f);
                    } else {
                        doFlingAnim(remainingDis*2f);
                    }
                } else {
                    if (mIsToBottomFling) {
                        doFlingAnim(-remainingDis);
                    } else {
                        doFlingAnim(remainingDis);
                    }
                }
            }

        } else {
            Log.w(TAG, "onScrollStateChanged+++++ error. childView = "+ childView);
        }

        if (null != mVelocityTracker) {
            // The tracker is only cleared here; it stays allocated for the current gesture.
            mVelocityTracker.clear();
        }

        Log.d(TAG, " ++ onScrollStateChanged out. ++");
    }

    public void dispatchTouchEvent() {
        Log.d(TAG, "dispatchTouchEvent++++++++++ mIsToBottomFling is false, mIsToTopFling is false.");
        // Clears the fling flags and the offset, so onScrollStateChanged aborts until fling() is
        // called again.
        mIsToBottomFling = false;//reset the fling flags
        mIsToTopFling = false;
        mScrollOffsetY = 0;
    }

    public boolean getIsBeingDragged() {
        return mIsBeingDragged;
    }

    public void setIsBeingDragged(Boolean isBeingDragged) {
        // The boxed argument is unboxed, so passing null throws a NullPointerException.
        mIsBeingDragged = isBeingDragged;
    }

    @Nullable
    public void getActivityByContext(Context context) {
        // Unwraps nested ContextWrappers until an Activity is found or the chain ends.
        while (context instanceof ContextWrapper){
            if(context instanceof Activity){
                Log.d(TAG, "getActivityByContext, context=" + context
                        + ", isBaseSinkActivity=" + (context instanceof BaseSinkActivity));
                break;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }

        // Any other result, including a plain Activity, leaves the field null, so the sink queries
        // fall back to their defaults.
        if (context instanceof BaseSinkActivity) {
            Log.d(TAG, "getActivityByContext is BaseSinkActivity. ");
            mBaseSinkActivity = (BaseSinkActivity) context;
        } else {
            Log.d(TAG, "getActivityByContext isn't BaseSinkActivity. context = " + context);
            mBaseSinkActivity = null;
        }
    }

    /**
     * @return false when there is no BaseSinkActivity or its app bar state is STATE_NOT_SUPPORT, otherwise true.
     */
    public boolean isSupportSink () {
        if (null == mBaseSinkActivity) {
            return false;
        }
        // Example: an activity reporting STATE_IDLE or STATE_EXPANDED counts as supported; only
        // STATE_NOT_SUPPORT does not.
        return (mBaseSinkActivity.getAppBarExpandState() != STATE_NOT_SUPPORT);
    }

    public boolean isDisableSink() {
        if (null == mBaseSinkActivity) {
            // With no activity this returns true, which lets onTouchEvent's edge branches depend
            // only on the scroll checks.
            return true;
        }
        return mBaseSinkActivity.getDisableSinkingStatus();
    }

    public boolean isAppBarExpanded() {
        if (null == mBaseSinkActivity) {
            // With no activity both this and isAppBarCollapsed return true, so neither app bar
            // state blocks a drag.
            return true;
        }
        return (STATE_EXPANDED == mBaseSinkActivity.getAppBarExpandState());
    }

    public boolean isAppBarCollapsed() {
        if (null == mBaseSinkActivity) {
            return true;
        }
        return (STATE_COLLAPSED == mBaseSinkActivity.getAppBarExpandState());
    }

    public boolean isAppBarIdle() {
        if (null == mBaseSinkActivity) {
            // With no activity the bar is never reported idle.
            return false;
        }
        return (STATE_IDLE == mBaseSinkActivity.getAppBarExpandState());
    }

    /**
     * A RecyclerView passes only in vertical mode with a LinearLayoutManager showing every item,
     * and a NestedScrollView passes whenever sinking is supported; all other cases return false.
     */
    private boolean isLessOneScreen() {
        if (mSpingView instanceof RecyclerView) {
            if (!mIsVertical) {
                Log.d(TAG, "isLessOneScreen layoutManager mIsVertical is false, return false.");
                return false;
            }
            RecyclerView rv = (RecyclerView)mSpingView;
            if (rv.getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager ll = (LinearLayoutManager)rv.getLayoutManager();
                int lastVisibleItemPosition = ll.findLastVisibleItemPosition();
                int visibleItemCount = ll.getChildCount();
                int totalItemCount = ll.getItemCount();
                Log.d(TAG, "isLessOneScreen, visibleItemCount = " +visibleItemCount
                        + ", lastVisibleItemPosition = " + lastVisibleItemPosition
                        + ", totalItemCount = " + totalItemCount);
                // Example: 5 items, 5 attached children and a last visible position of 4 give
                // true; an empty list fails the first check.
                if (visibleItemCount > 0
                        && lastVisibleItemPosition == totalItemCount - 1
                        && (visibleItemCount == totalItemCount)) {
                    Log.d(TAG, "isLessOneScreen RecyclerView, true.");
                    return true;
                }
                Log.d(TAG, "isLessOneScreen RecyclerView, false.");
                return false;
            } else if (rv.getLayoutManager() instanceof GridLayoutManager) {
                if (!mIsVertical) {
                    Log.d(TAG, "isLessOneScreen GridLayoutManager mIsVertical is false, return false.");
                    return false;
                }
                GridLayoutManager gm = (GridLayoutManager)rv.getLayoutManager();
                int lastVisibleItemPosition = gm.findLastVisibleItemPosition();
                int visibleItemCount = gm.getChildCount();
                int totalItemCount = gm.getItemCount();
                Log.d(TAG, "isLessOneScreen, visibleItemCount = " +visibleItemCount
                        + ", lastVisibleItemPosition = " + lastVisibleItemPosition
                        + ", totalItemCount = " + totalItemCount);
                if (visibleItemCount > 0
                        && lastVisibleItemPosition == totalItemCount - 1
                        && (visibleItemCount == totalItemCount)) {
                    Log.d(TAG, "isLessOneScreen RecyclerView GridLayoutManager, true.");
                    return true;
                }
                Log.d(TAG, "isLessOneScreen RecyclerView GridLayoutManager, false.");
                return false;
            } else {
                Log.w(TAG, "isLessOneScreen RecyclerView layoutManager is "
                        + rv.getLayoutManager());
            }
        } else if (mSpingView instanceof NestedScrollView) {
            if (isSupportSink()) {
                Log.d(TAG, "isLessOneScreen NestedScrollView return true.");
                return true;
            }
        } else {
            Log.d(TAG, "isLessOneScreen mSpingView = " + mSpingView);
        }
        return false;
    }
}
