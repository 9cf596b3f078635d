/*
 * Shows a guide to the headset's touch gestures. Four rows (single, double and triple click, long
 * press) show fixed action labels, and tapping a label highlights it and plays a matching
 * animation on the left, right or both earbud images. onCreate builds the screen in a set order:
 * views are looked up, default strings are loaded and written into the views, and then click
 * listeners are attached. Each tap stops any running animation through updateAnimated, swaps in
 * the gesture's drawable and restarts it, and updateCurrentClickItem then marks the tapped label
 * as selected. Animations loop through an end callback that posts a new start one second later.
 */
package com.talletia.livebudsapp.touch;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talletia.livebudsapp.R;
import com.talletia.mifavor.widget.FragmentActivityZTE;

public class LowHeadsetTouchActivity extends FragmentActivityZTE {
    private static final String TAG = "LowHeadsetTouchActivity";
    /**
     * Earbud images whose drawables are swapped per gesture; each view also carries its side's
     * restart Runnable, so removeCallbacks on the same view can cancel it.
     */
    private ImageView mHeadsetTouchAnimateLeftView;
    private ImageView mHeadsetTouchAnimateRightView;
    /**
     * Refreshed from the image view on every updateAnimated call; null when the view has no
     * drawable, which the restart Runnable checks before starting.
     */
    @Nullable
    private AnimatedVectorDrawable mAnimatedVectorDrawableLeft;
    @Nullable
    private AnimatedVectorDrawable mAnimatedVectorDrawableRight;
    /**
     * Tapping this view clears both animations and every highlight.
     */
    private View mHeadsetTouchContainerView;
    private TextView mSingleClickLabelView;
    private TextView mSingleClickLeftEarView;
    private TextView mSingleClickRightEarView;
    private TextView mDoubleClickLabelView;
    private TextView mDoubleClickEarView;
    private TextView mTripleClickLabelView;
    private TextView mTripleClickEarView;
    private TextView mLongPressLabelView;
    private TextView mLongPressLeftEarView;
    private TextView mLongPressRightEarView;
    /**
     * Action texts shown under each gesture, loaded once from resources by initDefaultValue and
     * only read by initInterface.
     */
    private String mSingleClickLeftEarDefault;
    private String mSingleClickRightEarDefault;
    private String mDoubleClickEarDefault;
    private String mTripleClickEarDefault;
    private String mLongPressLeftEarDefault;
    private String mLongPressRightEarDefault;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is requested on every SDK level except Android 8.0 (API 26).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            //屏幕旋转时优先竖屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_low_headset_touch);
        // Order matters: initViewById must fill the view fields before the label, background, text
        // and listener steps use them, and initDefaultValue must run before initInterface reads
        // the default strings.
        initViewById();
        initDefaultValue();
        initHeadsetTouchLabel();
        initHeadsetTouchBg();
        initInterface();
        initOnClickListener();
        setActionBar();

        // The window is checked for null before the status bar is made transparent.
        if (getWindow() != null) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    //使用自定义的toolbar和左箭头
    private void setActionBar() {
        // Shows the title with a back arrow as the up button instead of the home icon, and clears
        // the bar's background.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.arrow_back);
            actionBar.setBackgroundDrawable(null);

        }
    }

    /**
     * ActionBar 点击事件 设置返回按钮
     *
     * @param item item
     * @return 点击事件
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow set in setActionBar arrives as android.R.id.home; it closes the screen and
        // consumes the event, while other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * 初始化默认值
     */
    private void initDefaultValue() {
        // Texts come only from string resources; nothing in this class reads HeadsetTouchConst, so
        // these labels never change at run time.
        mSingleClickLeftEarDefault = getResources().getString(R.string.volume_reduction);
        mSingleClickRightEarDefault = getResources().getString(R.string.volume_increase);
        mDoubleClickEarDefault = getResources().getString(R.string.play_pause_answer_end);
        mTripleClickEarDefault = getResources().getString(R.string.wake_up_voice_assistant);
        mLongPressLeftEarDefault = getResources().getString(R.string.last_song_reject_call);
        mLongPressRightEarDefault = getResources().getString(R.string.next_song_reject_call);
    }

    private void initViewById() {
        mHeadsetTouchAnimateLeftView = findViewById(R.id.headset_touch_animate_left);
        mHeadsetTouchAnimateRightView = findViewById(R.id.headset_touch_animate_right);
        mHeadsetTouchContainerView = findViewById(R.id.headset_touch_container);
        // Each gesture row reuses the same child ids, so lookups are scoped to the row's
        // container; a search from the activity would return only the first match. The double and
        // triple click rows use a single center label, the others a left and right pair.
        View singleClickView = findViewById(R.id.headset_touch_single_click);
        mSingleClickLabelView = singleClickView.findViewById(R.id.headset_touch_label);
        mSingleClickLeftEarView = singleClickView.findViewById(R.id.headset_touch_label_left);
        mSingleClickRightEarView = singleClickView.findViewById(R.id.headset_touch_label_right);
        View doubleClickView = findViewById(R.id.headset_touch_double_click);
        mDoubleClickLabelView = doubleClickView.findViewById(R.id.headset_touch_label);
        mDoubleClickEarView = doubleClickView.findViewById(R.id.headset_touch_label_center);
        View tripleClickView = findViewById(R.id.headset_touch_triple_click);
        mTripleClickLabelView = tripleClickView.findViewById(R.id.headset_touch_label);
        mTripleClickEarView = tripleClickView.findViewById(R.id.headset_touch_label_center);
        View longPressView = findViewById(R.id.headset_touch_long_press);
        mLongPressLabelView = longPressView.findViewById(R.id.headset_touch_label);
        mLongPressLeftEarView = longPressView.findViewById(R.id.headset_touch_label_left);
        mLongPressRightEarView = longPressView.findViewById(R.id.headset_touch_label_right);
    }

    private void initHeadsetTouchLabel() {
        mSingleClickLabelView.setText(R.string.single_click);
        mDoubleClickLabelView.setText(R.string.double_click);
        mTripleClickLabelView.setText(R.string.triple_click);
        mLongPressLabelView.setText(R.string.long_press);
    }

    private void initHeadsetTouchBg() {
        // Only the four side labels get the unselected background here; the two center labels keep
        // their layout background until updateCurrentClickItem first runs.
        mSingleClickLeftEarView.setBackgroundResource(R.drawable.low_headset_touch_operation_bg_unselected);
        mSingleClickRightEarView.setBackgroundResource(R.drawable.low_headset_touch_operation_bg_unselected);
        mLongPressLeftEarView.setBackgroundResource(R.drawable.low_headset_touch_operation_bg_unselected);
        mLongPressRightEarView.setBackgroundResource(R.drawable.low_headset_touch_operation_bg_unselected);
    }

    private void initInterface() {
        mSingleClickLeftEarView.setText(mSingleClickLeftEarDefault);
        mSingleClickRightEarView.setText(mSingleClickRightEarDefault);
        mDoubleClickEarView.setText(mDoubleClickEarDefault);
        mTripleClickEarView.setText(mTripleClickEarDefault);
        mLongPressLeftEarView.setText(mLongPressLeftEarDefault);
        mLongPressRightEarView.setText(mLongPressRightEarDefault);
    }

    /**
     * Gives each of the six action labels the selected or unselected background according to its
     * flag. Every caller passes at most one true, so at most one label is highlighted, and all
     * false clears every highlight.
     */
    private void updateCurrentClickItem(boolean singleClickLeft, boolean singleClickRight,
                                        boolean doubleClick, boolean tripleClick, boolean longPressLeft, boolean longPressRight) {
        if (singleClickLeft) {
            mSingleClickLeftEarView.setBackgroundResource(R.drawable.low_headset_touch_operation_bg_selected);
        } else {
            mSingleClickLeftEarView.setBackgroundResource(R.drawable.low_headset_touch_operation_bg_unselected);
        }
        if (singleClickRight) {
            mSingleClickRightEarView.setBackgroundResource(R.drawable.low_headset_touch_operation_bg_selected);
        } else {
            mSingleClickRightEarView.setBackgroundResource(R.drawable.low_headset_touch_operation_bg_unselected);
        }
        if (doubleClick) {
            mDoubleClickEarView.setBackgroundResource(R.drawable.low_headset_touch_operation_bg_selected);
        } else {
            mDoubleClickEarView.setBackgroundResource(R.drawable.low_headset_touch_operation_bg_unselected);
        }
        if (tripleClick) {
            mTripleClickEarView.setBackgroundResource(R.drawable.low_headset_touch_operation_bg_selected);
        } else {
            mTripleClickEarView.setBackgroundResource(R.drawable.low_headset_touch_operation_bg_unselected);
        }
        if (longPressLeft) {
            mLongPressLeftEarView.setBackgroundResource(R.drawable.low_headset_touch_operation_bg_selected);
        } else {
            mLongPressLeftEarView.setBackgroundResource(R.drawable.low_headset_touch_operation_bg_unselected);
        }
        if (longPressRight) {
            mLongPressRightEarView.setBackgroundResource(R.drawable.low_headset_touch_operation_bg_selected);
        } else {
            mLongPressRightEarView.setBackgroundResource(R.drawable.low_headset_touch_operation_bg_unselected);
        }
    }

    /**
     * Restarts the left animation after the end callback's delay; it reads the field when it runs,
     * so it starts whatever drawable updateAnimated stored last.
     */
    Runnable mDelayedCallbackLeft = new Runnable() {
        @Override
        public void run() {
            if ((mAnimatedVectorDrawableLeft != null)) {
                mAnimatedVectorDrawableLeft.start();
            }
        }
    };

    /**
     * Right-side counterpart of the left restart Runnable.
     */
    Runnable mDelayedCallbackRight = new Runnable() {
        @Override
        public void run() {
            if ((mAnimatedVectorDrawableRight != null)) {
                mAnimatedVectorDrawableRight.start();
            }
        }
    };


    /**
     * When the left animation ends, a restart is posted 1000 ms later, so a registered drawable
     * loops: play, wait one second, play again, until updateAnimated with false for this side
     * removes the pending post and unregisters this callback. onAnimationStart adds nothing beyond
     * the superclass.
     */
    Animatable2.AnimationCallback mAnimationCallbackLeft = new Animatable2.AnimationCallback() {
        @Override
        public void onAnimationStart(Drawable drawable) {
            super.onAnimationStart(drawable);
        }

        @Override
        public void onAnimationEnd(Drawable drawable) {
            super.onAnimationEnd(drawable);
            mHeadsetTouchAnimateLeftView.postDelayed(mDelayedCallbackLeft, 1000);
        }
    };

    /**
     * Same loop for the right image, through its own view and Runnable.
     */
    Animatable2.AnimationCallback mAnimationCallbackRight = new Animatable2.AnimationCallback() {
        @Override
        public void onAnimationStart(Drawable drawable) {
            super.onAnimationStart(drawable);
        }

        @Override
        public void onAnimationEnd(Drawable drawable) {
            super.onAnimationEnd(drawable);
            mHeadsetTouchAnimateRightView.postDelayed(mDelayedCallbackRight, 1000);
        }
    };

    /**
     * Re-reads both drawables from the image views on each call, so it acts on whatever is shown
     * at that moment; the cast requires each image to hold an AnimatedVectorDrawable or nothing.
     * For each side, true registers the loop callback and starts; false cancels the pending
     * restart, unregisters and stops.
     */
    private void updateAnimated(boolean animateLeft, boolean animateRight) {
        mAnimatedVectorDrawableLeft = (AnimatedVectorDrawable) mHeadsetTouchAnimateLeftView.getDrawable();
        mAnimatedVectorDrawableRight = (AnimatedVectorDrawable) mHeadsetTouchAnimateRightView.getDrawable();
        if (animateLeft) {
            if (mAnimatedVectorDrawableLeft != null) {
                mAnimatedVectorDrawableLeft.registerAnimationCallback(mAnimationCallbackLeft);
                mAnimatedVectorDrawableLeft.start();
            }
        } else {
            if (mAnimatedVectorDrawableLeft != null) {
                // The pending restart is cancelled before stopping; otherwise a post queued by the
                // end callback could start the drawable again up to a second later.
                mHeadsetTouchAnimateLeftView.removeCallbacks(mDelayedCallbackLeft);
                mAnimatedVectorDrawableLeft.unregisterAnimationCallback(mAnimationCallbackLeft);
                mAnimatedVectorDrawableLeft.stop();
            }
        }
        if (animateRight) {
            if (mAnimatedVectorDrawableRight != null) {
                mAnimatedVectorDrawableRight.registerAnimationCallback(mAnimationCallbackRight);
                mAnimatedVectorDrawableRight.start();
            }
        } else {
            if (mAnimatedVectorDrawableRight != null) {
                mHeadsetTouchAnimateRightView.removeCallbacks(mDelayedCallbackRight);
                mAnimatedVectorDrawableRight.unregisterAnimationCallback(mAnimationCallbackRight);
                mAnimatedVectorDrawableRight.stop();
            }
        }
    }

    private void initOnClickListener() {
        // Each handler follows the same order: updateAnimated(false, false) first stops the
        // drawables still shown, then the new drawable is set, then updateAnimated starts the side
        // or sides for the gesture. Swapping the first two steps would leave the old drawable's
        // callback and restart post running. Example: a left single click stops both sides, shows
        // single_click_animate on the left, starts only the left and highlights only the left
        // single click label.
        mSingleClickLeftEarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateAnimated(false, false);
                mHeadsetTouchAnimateLeftView.setImageDrawable(getDrawable(R.drawable.single_click_animate));
                updateAnimated(true, false);
                updateCurrentClickItem(true, false, false, false, false, false);
            }
        });
        mSingleClickRightEarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateAnimated(false, false);
                mHeadsetTouchAnimateRightView.setImageDrawable(getDrawable(R.drawable.single_click_animate));
                updateAnimated(false, true);
                updateCurrentClickItem(false, true, false, false, false, false);
            }
        });
        // Double and triple click animate both images at once, each given the same drawable
        // resource.
        mDoubleClickEarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateAnimated(false, false);
                mHeadsetTouchAnimateLeftView.setImageDrawable(getDrawable(R.drawable.double_click_animate));
                mHeadsetTouchAnimateRightView.setImageDrawable(getDrawable(R.drawable.double_click_animate));
                updateAnimated(true, true);
                updateCurrentClickItem(false, false, true, false, false, false);

            }
        });
        mTripleClickEarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateAnimated(false, false);
                mHeadsetTouchAnimateLeftView.setImageDrawable(getDrawable(R.drawable.triple_click_animate));
                mHeadsetTouchAnimateRightView.setImageDrawable(getDrawable(R.drawable.triple_click_animate));
                updateAnimated(true, true);
                updateCurrentClickItem(false, false, false, true, false, false);
            }
        });
        mLongPressLeftEarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateAnimated(false, false);
                mHeadsetTouchAnimateLeftView.setImageDrawable(getDrawable(R.drawable.long_press_animate));
                updateAnimated(true, false);
                updateCurrentClickItem(false, false, false, false, true, false);
            }
        });
        mLongPressRightEarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateAnimated(false, false);
                mHeadsetTouchAnimateRightView.setImageDrawable(getDrawable(R.drawable.long_press_animate));
                updateAnimated(false, true);
                updateCurrentClickItem(false, false, false, false, false, true);
            }
        });

        // Tapping the container view returns the screen to its idle state.
        mHeadsetTouchContainerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //取消动画和背景选中
                updateAnimated(false, false);
                updateCurrentClickItem(false, false, false, false, false, false);
            }
        });

    }

}
