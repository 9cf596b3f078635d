/*
 * Shows a two-page, swipeable product detail screen for a headset. onCreate reads the device type
 * from the launching intent and fills a CommonAdapter with two page entries. It hands the adapter
 * to a ViewPager2 and keeps an indicator in step with the selected page through a callback that is
 * registered in onCreate and removed in onDestroy. The gesture page shows default strings that
 * initDefaultValue loads before any page is bound. The action bar title depends on the device
 * type, and a clickable text view opens a web page in BannerWebViewActivity.
 */
package com.talletia.livebudsapp.productDetail;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import com.talletia.livebudsapp.LivebudsApplication;
import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.livebudsapp.recyclerView.CommonAdapter;
import com.talletia.livebudsapp.widget.SelectIndicatorViewZTE;
import com.talletia.mifavor.widget.FragmentActivityZTE;

import java.util.List;

public class AdvancedHeadsetDetailActivity extends FragmentActivityZTE implements View.OnClickListener {
    private static final String TAG = "AdvancedHeadsetDetailActivity";

    /**
     * Comes from the intent extra "bt-device-type", which defaults to 4097 when absent. Only the
     * value 4096 changes the action bar title in setActionBar.
     */
    int mDeviceType;
    private TextView mGoToZteMall;
    private ViewPager2 mViewPager2;
    /**
     * Kept in a field so that onDestroy unregisters the same instance that onCreate registered.
     */
    ViewPager2.OnPageChangeCallback mOnPageChangeCallback;
    private CommonAdapter mProductDetailAdapter;
    private SelectIndicatorViewZTE mSelectIndicator;
    // 左右入耳单击默认
    private String mSingleClickLeftEarDefault;
    private String mSingleClickRightEarDefault;
    // 双击默认
    private String mDoubleClickEarDefault;
    // 三击左右入耳默认
    private String mTripleClickLeftEarDefault;
    private String mTripleClickRightEarDefault;
    // 长按默认
    private String mLongPressEarDefault;

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is locked on every SDK level except 26, where the orientation is left as it is.
        if (Build.VERSION.SDK_INT != 26) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_advanced_headset_product_detail);
        // Read before setActionBar runs, because the title depends on this value.
        mDeviceType = getIntent().getIntExtra("bt-device-type", 4097);
        Logs.d(TAG, "the click btType = "+mDeviceType);
        initDefaultValue();
        mGoToZteMall = findViewById(R.id.go_to_zte_mall);
        mGoToZteMall.setOnClickListener(this);
        mSelectIndicator = findViewById(R.id.select_indicator);
        mViewPager2 = findViewById(R.id.product_detail_view_pager2);
        mProductDetailAdapter = new CommonAdapter(this);
        initProductDetailAdapter(mProductDetailAdapter);
        // Must come after initProductDetailAdapter, because the indicator count is read from the
        // filled adapter. With the two pages added, the indicator gets two positions.
        mSelectIndicator.setIndicatorNum(mProductDetailAdapter.getItemCount());
        // Creates the callback before it is registered below. Registering first would pass a null
        // field.
        initOnPageChangeCallback();
        mViewPager2.setAdapter(mProductDetailAdapter);
        mViewPager2.registerOnPageChangeCallback(mOnPageChangeCallback);
        setActionBar();
        if (getWindow() != null) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the callback so the pager stops forwarding page changes to mSelectIndicator
        // after the activity is destroyed.
        mViewPager2.unregisterOnPageChangeCallback(mOnPageChangeCallback);
    }

    private void initOnPageChangeCallback() {
        mOnPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Mirrors the page position, from 0 to itemCount minus 1, onto the indicator.
                // Position 1 marks the mode switch page.
                mSelectIndicator.setSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        };
    }

    private void initDefaultValue() {
        // Resolved from resources once per onCreate. setAdvancedHeadsetViewById reuses these
        // values each time the first page binds.
        mSingleClickLeftEarDefault = getResources().getString(R.string.volume_reduction);
        mSingleClickRightEarDefault = getResources().getString(R.string.volume_increase);
        mDoubleClickEarDefault = getResources().getString(R.string.play_pause_answer_end);
        mTripleClickLeftEarDefault = getResources().getString(R.string.wake_up_voice_assistant);
        mTripleClickRightEarDefault = getResources().getString(R.string.game_mode);
        mLongPressEarDefault = getResources().getString(R.string.mode_switch_reject_call);
    }

    private void setActionBar() {
        // This is the framework action bar. When the theme provides none, it is null and none of
        // the settings below apply.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.arrow_back);
            actionBar.setBackgroundDrawable(null);
            // For example, 4096 gives the EB64G title, while the default 4097 or any other value
            // gives EB66G.
            if (mDeviceType == 4096) {
                actionBar.setTitle(getResources().getString(R.string.EB64G));
            } else {
                actionBar.setTitle(getResources().getString(R.string.EB66G));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow finishes the activity. Other menu items fall through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setAdvancedHeadsetViewById(View view) {
        // Each gesture row reuses the same label ids, so every label is looked up inside its own
        // row root. Looking an id up from view directly would return a label from whichever row
        // matched first.
        View headsetTouchSingleClick = view.findViewById(R.id.headset_touch_single_click);
        TextView singleClickCenterLabel = headsetTouchSingleClick.findViewById(R.id.headset_touch_label);
        TextView singleClickLeftLabel = headsetTouchSingleClick.findViewById(R.id.headset_touch_label_left);
        TextView singleClickRightLabel = headsetTouchSingleClick.findViewById(R.id.headset_touch_label_right);

        View headsetTouchDoubleClick = view.findViewById(R.id.headset_touch_double_click);
        TextView doubleClickCenterLabel = headsetTouchDoubleClick.findViewById(R.id.headset_touch_label);
        // The double click and long press rows use a single center label, while the single and
        // triple click rows have left and right labels.
        TextView doubleClickEar = headsetTouchDoubleClick.findViewById(R.id.headset_touch_label_center);

        View headsetTouchTripleClick = view.findViewById(R.id.headset_touch_triple_click);
        TextView tripleClickCenterLabel = headsetTouchTripleClick.findViewById(R.id.headset_touch_label);
        TextView tripleClickLeftLabel = headsetTouchTripleClick.findViewById(R.id.headset_touch_label_left);
        TextView tripleClickRightLabel = headsetTouchTripleClick.findViewById(R.id.headset_touch_label_right);

        View headsetTouchLongPress = view.findViewById(R.id.headset_touch_long_press);
        TextView longPressCenterLabel = headsetTouchLongPress.findViewById(R.id.headset_touch_label);
        TextView longPressEar = headsetTouchLongPress.findViewById(R.id.headset_touch_label_center);

        // Only the left and right labels get the unselected background; the center labels keep the
        // layout's own look.
        singleClickLeftLabel.setBackgroundResource(R.drawable.low_headset_touch_operation_bg_unselected);
        singleClickRightLabel.setBackgroundResource(R.drawable.low_headset_touch_operation_bg_unselected);
        tripleClickLeftLabel.setBackgroundResource(R.drawable.low_headset_touch_operation_bg_unselected);
        tripleClickRightLabel.setBackgroundResource(R.drawable.low_headset_touch_operation_bg_unselected);

        singleClickCenterLabel.setText(R.string.single_click);
        doubleClickCenterLabel.setText(R.string.double_click);
        tripleClickCenterLabel.setText(R.string.triple_click);
        longPressCenterLabel.setText(R.string.long_press);
        singleClickLeftLabel.setText(mSingleClickLeftEarDefault);
        singleClickRightLabel.setText(mSingleClickRightEarDefault);
        doubleClickEar.setText(mDoubleClickEarDefault);
        tripleClickLeftLabel.setText(mTripleClickLeftEarDefault);
        tripleClickRightLabel.setText(mTripleClickRightEarDefault);
        longPressEar.setText(mLongPressEarDefault);
    }

    private void initProductDetailAdapter(CommonAdapter adapter) {
        // Clearing first keeps the pages from doubling if this method runs again. The order of the
        // add calls sets the page order: page 0 holds the gestures and page 1 the mode switch.
        adapter.clearData();
        addAdvancedHeadsetView();
        addModeSwitchView();
    }

    private void addAdvancedHeadsetView() {
        mProductDetailAdapter.addItemData(new CommonAdapter.BaseAdapterData(R.layout.product_detail_advanced_headset) {
            @Override
            public void onBindViewHolder(@NonNull CommonAdapter.BaseViewHolder holder, int position, List<CommonAdapter.BaseAdapterData> payloads) {
                // Labels are set again on every bind, so a recycled holder always shows the
                // default texts.
                View view = holder.getView();
                setAdvancedHeadsetViewById(view);
            }
        });
    }

    private void addModeSwitchView() {
        // This page binds nothing, so it shows its layout exactly as inflated.
        mProductDetailAdapter.addItemData(new CommonAdapter.BaseAdapterData(R.layout.product_detail_mode_switch) {
            @Override
            public void onBindViewHolder(@NonNull CommonAdapter.BaseViewHolder holder, int position, List<CommonAdapter.BaseAdapterData> payloads) {
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Only the mall link is handled; clicks on any other view are ignored.
        if (view.getId() == R.id.go_to_zte_mall) {
            startWebActivity(this, "https://mall.example/headset/detail.html");
        }
    }

    private void startWebActivity(Context context, String url) {
        Intent intent = new Intent(context, BannerWebViewActivity.class);
        intent.putExtra("WEBVIEW_URL", url);
        // This activity passes itself, so these flags are skipped here. They apply only when the
        // application context is passed, because starting an activity from a non-activity context
        // requires FLAG_ACTIVITY_NEW_TASK. CLEAR_TASK then clears the target task first.
        if (context instanceof LivebudsApplication) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        context.startActivity(intent);
    }
}
