/*
 * Shows a product detail page for this earbud model in a ViewPager2. The page comes from one
 * CommonAdapter item that writes the default touch-gesture assignments into its rows, and a dot
 * indicator follows the current page through a page-change callback. The action bar has no
 * background, the model name as title and an up arrow that finishes the screen, and the status bar
 * is transparent. A button opens BannerWebViewActivity on a mall page. The callback registered in
 * onCreate is removed in onDestroy.
 */
package com.talletia.livebudsapp.productDetail;

import android.annotation.SuppressLint;
import android.app.ActionBar;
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

import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.livebudsapp.recyclerView.CommonAdapter;
import com.talletia.livebudsapp.widget.SelectIndicatorViewZTE;
import com.talletia.mifavor.widget.FragmentActivityZTE;

import java.util.List;

/**
 * Product detail screen of the EB64G (model 4096), the counterpart of
 * AdvancedHeadsetDetailActivity: a ViewPager2 with the touch-gesture defaults of this model (as
 * LowHeadsetTouchActivity shows them) and a dot indicator, plus the link to the mall page.
 */
public class LowHeadsetDetailActivity extends FragmentActivityZTE implements View.OnClickListener {
    private static final String TAG = "LowHeadsetDetailActivity";

    private ViewPager2 mViewPager2;
    /**
     * Kept in a field so that onDestroy can unregister the same instance that onCreate registered.
     */
    private ViewPager2.OnPageChangeCallback mOnPageChangeCallback;
    private CommonAdapter mProductDetailAdapter;
    private SelectIndicatorViewZTE mSelectIndicator;

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 26 no orientation is requested, so there the screen follows whatever the manifest
        // declares. Every other level is locked to portrait.
        if (Build.VERSION.SDK_INT != 26) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The layout must contain go_to_zte_mall, select_indicator and product_detail_view_pager2.
        // Otherwise the lookups below return null and the calls made on them throw.
        setContentView(R.layout.activity_advanced_headset_product_detail);
        // The device-type extra is only logged; 4096 is printed when the caller passed none.
        Logs.d(TAG, "the click btType = " + getIntent().getIntExtra("bt-device-type", 4096));
        findViewById(R.id.go_to_zte_mall).setOnClickListener(this);
        mSelectIndicator = findViewById(R.id.select_indicator);
        mViewPager2 = findViewById(R.id.product_detail_view_pager2);
        mProductDetailAdapter = new CommonAdapter(this);
        // The item's layout id is also its view type, so CommonAdapter inflates
        // product_detail_low_headset directly. Binding ignores position and payloads and writes
        // the same gesture text every time.
        mProductDetailAdapter.addItemData(new CommonAdapter.BaseAdapterData(R.layout.product_detail_low_headset) {
            @Override
            public void onBindViewHolder(@NonNull CommonAdapter.BaseViewHolder holder, int position,
                    List<CommonAdapter.BaseAdapterData> payloads) {
                bindGestureDefaults(holder.getView());
            }
        });
        // The count is read once, after the item is added. The indicator therefore has a single
        // dot and does not follow items added later.
        mSelectIndicator.setIndicatorNum(mProductDetailAdapter.getItemCount());
        // ViewPager2 calls onPageSelected for each newly selected page, and the dot at that same
        // index is marked.
        mOnPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                mSelectIndicator.setSelected(position);
            }
        };
        mViewPager2.setAdapter(mProductDetailAdapter);
        mViewPager2.registerOnPageChangeCallback(mOnPageChangeCallback);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.arrow_back);
            // A null drawable leaves the action bar without a background, so together with the
            // transparent status bar below, the page content shows behind both.
            actionBar.setBackgroundDrawable(null);
            actionBar.setTitle(getResources().getString(R.string.EB64G));
        }
        if (getWindow() != null) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the callback registered in onCreate, so the pager no longer holds a listener that
        // refers to this activity's indicator.
        mViewPager2.unregisterOnPageChangeCallback(mOnPageChangeCallback);
    }

    /** Single click and long press act per ear; double and triple click act the same on both. */
    private void bindGestureDefaults(View page) {
        // Single click and long press give each ear its own string, for example volume_reduction
        // on the left and volume_increase on the right. Double and triple click pass 0 as right,
        // which selects the centred label.
        setRow(page, R.id.headset_touch_single_click, R.string.single_click,
                R.string.volume_reduction, R.string.volume_increase);
        setRow(page, R.id.headset_touch_double_click, R.string.double_click, R.string.play_pause_answer_end, 0);
        setRow(page, R.id.headset_touch_triple_click, R.string.triple_click, R.string.wake_up_voice_assistant, 0);
        setRow(page, R.id.headset_touch_long_press, R.string.long_press,
                R.string.last_song_reject_call, R.string.next_song_reject_call);
    }

    /** Sets a row's label and its ears: left and right when right != 0, else the centre one. */
    private void setRow(View page, int rowId, int label, int leftOrCenter, int right) {
        // Each row must hold headset_touch_label plus either the centre label or the left and
        // right labels, whichever the branch below uses.
        View row = page.findViewById(rowId);
        ((TextView) row.findViewById(R.id.headset_touch_label)).setText(label);
        // Android never issues 0 as a resource id, so 0 marks a row that applies to both ears. The
        // double-click row, for example, fills only headset_touch_label_center and leaves the left
        // and right labels untouched.
        if (right == 0) {
            ((TextView) row.findViewById(R.id.headset_touch_label_center)).setText(leftOrCenter);
            return;
        }
        TextView left = row.findViewById(R.id.headset_touch_label_left);
        TextView rightView = row.findViewById(R.id.headset_touch_label_right);
        // Both ear labels get the unselected background, since this screen only shows the defaults
        // and marks neither ear.
        left.setBackgroundResource(R.drawable.low_headset_touch_operation_bg_unselected);
        rightView.setBackgroundResource(R.drawable.low_headset_touch_operation_bg_unselected);
        left.setText(leftOrCenter);
        rightView.setText(right);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Only the mall button is given this listener here; the id check keeps any other view's
        // click from opening the page.
        if (view.getId() == R.id.go_to_zte_mall) {
            Intent intent = new Intent(this, BannerWebViewActivity.class);
            // The page address travels to BannerWebViewActivity in the WEBVIEW_URL extra.
            intent.putExtra("WEBVIEW_URL", "https://mall.example/headset/detail.html");
            startActivity(intent);
        }
    }
}
