/*
 * Builds an over-scroll bounce decorator for one view and supplies the spring and velocity tracker
 * it uses. The constructor obtains a single VelocityTracker and a single SpringAnimation whose
 * final position is 0. The spring drives TRANSLATION_X for a RecyclerView whose layout manager
 * scrolls only horizontally, and TRANSLATION_Y for any other view. setUpOverScroll and
 * setUpStaticOverScroll hand that same spring and tracker to every decorator they create. The
 * stiffness and damping setters change that shared spring in place, so decorators already built
 * see the new values.
 */
package com.talletia.mifavor.utils.overscroll;

import android.util.Log;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.HorizontalScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FloatPropertyCompat;
import androidx.dynamicanimation.animation.SpringAnimation;

import com.talletia.mifavor.androidx.widget.RecyclerView;
import com.talletia.mifavor.androidx.widget.ViewPager;
import com.talletia.mifavor.utils.overscroll.adapters.AbsListViewOverScrollDecorAdapter;
import com.talletia.mifavor.utils.overscroll.adapters.HorizontalScrollViewOverScrollDecorAdapter;
import com.talletia.mifavor.utils.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;
import com.talletia.mifavor.utils.overscroll.adapters.ScrollViewOverScrollDecorAdapter;
import com.talletia.mifavor.utils.overscroll.adapters.StaticOverScrollDecorAdapter;
import com.talletia.mifavor.utils.overscroll.adapters.ViewPagerOverScrollDecorAdapter;
import com.talletia.mifavor.widget.GridView;
import com.talletia.mifavor.widget.ListView;
import com.talletia.mifavor.widget.ScrollView;

public class OverScrollDecoratorHelper {

    private static final String TAG = "QW-QScroll-DecoHelper";
    private final View mView;
    /**
     * Obtained once in the constructor and shared by every decorator this object returns.
     */
    @NonNull
    private VelocityTracker mVelocityTracker;
    /**
     * Built in the constructor, so it is non-null from then on; every decorator returned here
     * animates through this one instance.
     */
    @NonNull
    private SpringAnimation mSpringAnimation;

    public static final int ORIENTATION_VERTICAL = 0;

    public static final int ORIENTATION_HORIZONTAL = 1;

    private boolean mIsUseSpring = true;

    /**
     * Values applied when the spring is created; a damping ratio of 1 is critical damping, so the
     * view returns to rest without overshooting.
     */
    private float mStiffness = 200f;
    private float mDampingRatio = 1f;

    private float mSlipAmplitude = 1.5f;

    public OverScrollDecoratorHelper(View view) {
        mView = view;
        mVelocityTracker = VelocityTracker.obtain();

        // Y is the default; a null layout manager, or one that can scroll vertically, keeps it.
        DynamicAnimation.ViewProperty property = SpringAnimation.TRANSLATION_Y;
        // The layout manager is read now, at construction, so one attached later does not change
        // the spring's property.
        if (mView instanceof RecyclerView) {
            androidx.recyclerview.widget.RecyclerView.LayoutManager lm = ((RecyclerView) mView).getLayoutManager();
            if (lm != null && lm.canScrollHorizontally() && !lm.canScrollVertically()) {
                property = SpringAnimation.TRANSLATION_X;
            }
        }
        setSpringAnimationProperty(mView, property);
    }

    private void setSpringAnimationProperty(View view, FloatPropertyCompat<View> property) {
        // Final position 0 means the spring always brings the view back to zero translation on the
        // chosen axis.
        mSpringAnimation = new SpringAnimation(view, property, 0f);
        mSpringAnimation.getSpring().setStiffness(mStiffness);
        mSpringAnimation.getSpring().setDampingRatio(mDampingRatio);
    }

    /**
     * Picks the decorator and adapter by the view's runtime type, in the order checked, and
     * returns null after logging for any other type. For a RecyclerView the layout manager is read
     * again here, at call time.
     */
    @Nullable
    public IOverScrollDecor setUpOverScroll() {
        if (mView instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) mView;
            androidx.recyclerview.widget.RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
            if (lm != null && lm.canScrollHorizontally() && !lm.canScrollVertically()) {
                return new HorizontalOverScrollBounceEffectDecorator(new RecyclerViewOverScrollDecorAdapter(recyclerView), mSpringAnimation, mVelocityTracker);
            } else {
                return new VerticalOverScrollBounceEffectDecorator(new RecyclerViewOverScrollDecorAdapter(recyclerView), mSpringAnimation, mVelocityTracker);
            }
        } else if (mView instanceof ListView) {
            ListView listView = (ListView) mView;
            // ListView and GridView share the AbsListView adapter and always bounce vertically.
            return new VerticalOverScrollBounceEffectDecorator(new AbsListViewOverScrollDecorAdapter(listView), mSpringAnimation, mVelocityTracker);
        } else if (mView instanceof GridView) {
            GridView listView = (GridView) mView;
            return new VerticalOverScrollBounceEffectDecorator(new AbsListViewOverScrollDecorAdapter(listView), mSpringAnimation, mVelocityTracker);
        } else if (mView instanceof ScrollView) {
            ScrollView scrollView = (ScrollView) mView;
            return new VerticalOverScrollBounceEffectDecorator(new ScrollViewOverScrollDecorAdapter(scrollView), mSpringAnimation, mVelocityTracker);
        } else if (mView instanceof HorizontalScrollView) {
            HorizontalScrollView scrollView = (HorizontalScrollView) mView;
            return new HorizontalOverScrollBounceEffectDecorator(new HorizontalScrollViewOverScrollDecorAdapter(scrollView), mSpringAnimation, mVelocityTracker);
        } else if (mView instanceof ViewPager) {
            ViewPager viewPager = (ViewPager) mView;
            return new HorizontalOverScrollBounceEffectDecorator(new ViewPagerOverScrollDecorAdapter(viewPager), mSpringAnimation, mVelocityTracker);
        }
        Log.e(TAG, "setUpOverScroll error. mView = " + mView);
        return null;
    }

    /**
     * Wraps rootView in a static adapter; an orientation other than 0 or 1 is logged and falls
     * through to the vertical decorator, so 2 gives vertical.
     */
    public IOverScrollDecor setUpStaticOverScroll(View rootView, int orientation) {
        switch (orientation) {
            case ORIENTATION_VERTICAL:
                return new VerticalOverScrollBounceEffectDecorator(new StaticOverScrollDecorAdapter(rootView), mSpringAnimation, mVelocityTracker);
            case ORIENTATION_HORIZONTAL:
                return new HorizontalOverScrollBounceEffectDecorator(new StaticOverScrollDecorAdapter(rootView), mSpringAnimation, mVelocityTracker);
            default:
                Log.e(TAG, "setUpOverScroll error.");
        }
        return new VerticalOverScrollBounceEffectDecorator(new StaticOverScrollDecorAdapter(rootView), mSpringAnimation, mVelocityTracker);
    }

    public void setDampingRatio(float dampingRatio) {
        mDampingRatio = dampingRatio;
        // Updating the live spring is what reaches decorators already created; the field on its
        // own is read only when a spring is built.
        if (mSpringAnimation != null && mSpringAnimation.getSpring() != null) {
            mSpringAnimation.getSpring().setDampingRatio(mDampingRatio);
            Log.d(TAG, "setDampingRatio dampingRatio = " + dampingRatio);
        }
    }

    public void setStiffness(float stiffness) {
        mStiffness = stiffness;
        if (mSpringAnimation != null && mSpringAnimation.getSpring() != null) {
            mSpringAnimation.getSpring().setStiffness(mStiffness);
            Log.d(TAG, "setStiffness mStiffness = " + mStiffness);
        }
    }

    public void setIsUseSpring(boolean mIsUseSpring) {
        this.mIsUseSpring = mIsUseSpring;
    }

    public void setSlipAmplitude(float slipAmplitude) {
        mSlipAmplitude = slipAmplitude;
        Log.d(TAG, "setSlipAmplitude slipAmplitude = " + slipAmplitude);
    }
}
