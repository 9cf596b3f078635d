/*
 * Shows the headset's listening mode as a preference card with three buttons (denoise,
 * pass-through, normal) over a three-page ViewPager, and sends the chosen mode to the connected
 * device through WatchManager's denoise operator, recording a "headset_denoise_mode_event" through
 * ReyunUtils for each tap. mCurrentClick holds the selected page index. It is written by button
 * taps, by page swipes (the inner ModeAdapter doubles as the page-change listener) and by
 * setDenoiseMode, which takes a status code reported from outside; onRefreashBtnFocus repaints the
 * buttons from it. ModeAdapter builds the pages and keeps a second piece of state, the denoise
 * scene (traffic, outdoor, indoor), shown as selectable labels on page 0. The view fields are only
 * filled in onBindViewHolder, so the repaint and click paths depend on a bind having happened
 * first.
 */
package com.talletia.livebudsapp.widget.preference;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;
import androidx.viewpager.widget.PagerAdapter;

import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.LogUtils;
import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.livebudsapp.statistic.ReyunUtils;
import com.talletia.mifavor.androidx.widget.ViewPager;
import com.talletia.mifavor.widget.ButtonZTE;
import com.talletia.mifavor.widget.TextViewZTE;
import com.talletia.sports.watch.WatchManager;

public class HeadsetDetailPreference extends Preference implements View.OnClickListener {
    static final String TAG = "HeadsetDetailPreference";

    /**
     * Two-character status codes, sent to the device through setDenoiseControl and matched against
     * a reported status in setDenoiseMode; the last three are scenes within denoise mode, so "02",
     * "03" and "04" all select page 0.
     */
    private static String DENOISE_MODE_NORMAL = "00";
    private static String DENOISE_MODE_THROUGH = "01";
    private static String DENOISE_MODE_TRAFFIC = "02";
    private static String DENOISE_MODE_OUTHOME = "03";
    private static String DENOISE_MODE_INHOME = "04";

    /**
     * Page indexes of mModeViewPager and the values mCurrentClick takes; they line up with the
     * order of mPageBackground, so page 0 is denoise and page 2 is normal.
     */
    private static final int MODE_DENOISE = 0;
    private static final int MODE_THROUGH = 1;
    private static final int MODE_NORMAL = 2;

    /**
     * Denoise scenes, held only in ModeAdapter.mCurrentNoiseMode and kept apart from the page
     * indexes 0 to 2.
     */
    private static final int MODE_DENOISE_TAFFIC = 100;
    private static final int MODE_DENOISE_OUTHOME = 101;
    private static final int MODE_DENOISE_INHOME = 102;

    /**
     * Created once in init and reused on every bind; it serves as both the pager's adapter and its
     * page-change listener.
     */
    private ModeAdapter mModeAdapter;
    private ViewPager mModeViewPager;

    /**
     * Looked up again on every bind, so these point into whichever holder was bound most recently.
     */
    private ButtonZTE mBtnDenoise;
    private ButtonZTE mBtnThrough;
    private ButtonZTE mBtnNormal;
    private ImageView mWaterDenoise;
    private ImageView mWaterThrough;
    private ImageView mWaterNormal;

    private View mLockScreen;
    private TextViewZTE mLockTitle;

    /**
     * Kept for ModeAdapter, which inflates the page layouts with it.
     */
    private Context mContext;

    /**
     * Starts on the normal page, so the first bind shows normal until a tap, swipe or reported
     * status changes it.
     */
    private int mCurrentClick = MODE_NORMAL;

    public HeadsetDetailPreference(Context context) {
        super(context);
        init(context);
    }

    public HeadsetDetailPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HeadsetDetailPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Shared by all three constructors: fixes the card layout and makes the single adapter
     * instance.
     */
    private void init(Context context) {
        mContext = context;
        setLayoutResource(R.layout.headset_detail);
        mModeAdapter = new ModeAdapter();
        Logs.d(TAG, "init -----");
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        Logs.d(TAG, "onBindViewHolder -----");
        mModeViewPager = (ViewPager)holder.itemView.findViewById(R.id.mode_view_pager);
        // Removing before adding keeps a single registration when the same pager view is bound
        // again; otherwise each rebind would add another onPageSelected call per page change.
        mModeViewPager.removeOnPageChangeListener(mModeAdapter);
        mModeViewPager.addOnPageChangeListener(mModeAdapter);
        mModeViewPager.setAdapter(mModeAdapter);

        // The listener is set only when the button exists in the inflated layout.
        mBtnDenoise = holder.itemView.findViewById(R.id.btn_denoise);
        if (mBtnDenoise != null) {
            mBtnDenoise.setOnClickListener(this);
        }
        mWaterDenoise = holder.itemView.findViewById(R.id.water_denoise);

        mBtnThrough = holder.itemView.findViewById(R.id.btn_through);
        if (mBtnThrough != null) {
            mBtnThrough.setOnClickListener(this);
        }
        mWaterThrough = holder.itemView.findViewById(R.id.water_through);

        mBtnNormal = holder.itemView.findViewById(R.id.btn_normal);
        if (mBtnNormal != null) {
            mBtnNormal.setOnClickListener(this);
        }
        mWaterNormal = holder.itemView.findViewById(R.id.water_normal);

        // A bind (a new holder, or any row's change rebinding the list) keeps the mode the card
        // was showing, the last one tapped or reported.
        mModeViewPager.setCurrentItem(mCurrentClick);
        // Paints the buttons for the kept mode right after the fields above are assigned, which
        // onRefreashBtnFocus needs.
        onRefreashBtnFocus();
    }

    /**
     * Each branch moves the pager and mCurrentClick to the tapped mode, sends that mode's code to
     * the device and records the event; a view with any other id changes nothing but still
     * triggers a repaint.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            if (R.id.btn_denoise == view.getId()) {
                // The denoise button picks no scene itself: it resends the scene the adapter last
                // held, traffic by default. Example: after the indoor label was chosen,
                // mCurrentNoiseMode is 102, so this tap sends "04" and records "denoise_indoor".
                mCurrentClick = MODE_DENOISE;
                mModeViewPager.setCurrentItem(MODE_DENOISE);

                if(mModeAdapter != null){
                    if(mModeAdapter.mCurrentNoiseMode == MODE_DENOISE_TAFFIC){
                        WatchManager.get().getDenoiseAndSettingsOperator().setDenoiseControl(DENOISE_MODE_TRAFFIC);
                        ReyunUtils.getInstance().pushData("headset_denoise_mode_event",
                                new Pair<>("denoise_mode", "denoise"),
                                new Pair<>("scene_of_denoise", "denoise_traffic"));
                    }else if(mModeAdapter.mCurrentNoiseMode == MODE_DENOISE_OUTHOME){
                        WatchManager.get().getCurWatch().getDenoiseAndSettingsOperator().setDenoiseControl(DENOISE_MODE_OUTHOME);
                        ReyunUtils.getInstance().pushData("headset_denoise_mode_event",
                                new Pair<>("denoise_mode", "denoise"),
                                new Pair<>("scene_of_denoise", "denoise_outdoor"));
                    }else if(mModeAdapter.mCurrentNoiseMode == MODE_DENOISE_INHOME){
                        WatchManager.get().getCurWatch().getDenoiseAndSettingsOperator().setDenoiseControl(DENOISE_MODE_INHOME);
                        ReyunUtils.getInstance().pushData("headset_denoise_mode_event",
                                new Pair<>("denoise_mode", "denoise"),
                                new Pair<>("scene_of_denoise", "denoise_indoor"));
                    }
                }

            } else if (R.id.btn_through == view.getId()) {
                mCurrentClick = MODE_THROUGH;
                mModeViewPager.setCurrentItem(MODE_THROUGH);

                // Pass-through has no scene, so the code "01" goes out alone with a single event
                // pair.
                WatchManager.get().getDenoiseAndSettingsOperator().setDenoiseControl(DENOISE_MODE_THROUGH);
                ReyunUtils.getInstance().pushData("headset_denoise_mode_event",
                        new Pair<>("denoise_mode", "transit"));
            } else if (R.id.btn_normal == view.getId()) {
                mCurrentClick = MODE_NORMAL;
                mModeViewPager.setCurrentItem(MODE_NORMAL);

                // Normal sends "00"; the adapter's stored scene is left as it is and is reused on
                // the next denoise tap.
                WatchManager.get().getDenoiseAndSettingsOperator().setDenoiseControl(DENOISE_MODE_NORMAL);
                ReyunUtils.getInstance().pushData("headset_denoise_mode_event",
                        new Pair<>("denoise_mode", "normal"));
            }
            onRefreashBtnFocus();
        }
    }

    /**
     * Highlights exactly one button: the selected one gets its focus drawable, white text and its
     * water image, and the other two get their unfocus drawable, their own text colour and no
     * background (resource 0 clears it). It dereferences the button and image fields without
     * checks, so it must follow onBindViewHolder.
     */
    private void onRefreashBtnFocus() {
        boolean isDenoise = false;
        boolean isThrough = false;
        boolean isNormal = false;
        switch (mCurrentClick) {
            case MODE_THROUGH:
                isThrough = true;
                break;
            case MODE_NORMAL:
                isNormal = true;
                break;
            case MODE_DENOISE:
            // Any value other than 1 or 2 is painted as denoise, so an unexpected mCurrentClick
            // still leaves one button highlighted.
            default:
                isDenoise = true;
                break;
        }

        if (isDenoise) {
            mBtnDenoise.setBackgroundResource(R.drawable.denoise_focus);
            mBtnDenoise.setTextColor(getContext().getColor(R.color.white_color));

            mWaterDenoise.setBackgroundResource(R.drawable.water_denoise);
        } else {
            mBtnDenoise.setBackgroundResource(R.drawable.denoise_unfocus);
            mBtnDenoise.setTextColor(getContext().getColor(R.color.denoise_text_color));

            mWaterDenoise.setBackgroundResource(0);
        }

        if (isThrough) {
            mBtnThrough.setBackgroundResource(R.drawable.through_focus);
            mBtnThrough.setTextColor(getContext().getColor(R.color.white_color));

            mWaterThrough.setBackgroundResource(R.drawable.water_through);
        } else {
            mBtnThrough.setBackgroundResource(R.drawable.through_unfocus);
            mBtnThrough.setTextColor(getContext().getColor(R.color.through_text_color));

            mWaterThrough.setBackgroundResource(0);
        }

        if (isNormal) {
            mBtnNormal.setBackgroundResource(R.drawable.nomal_focus);
            mBtnNormal.setTextColor(getContext().getColor(R.color.white_color));

            mWaterNormal.setBackgroundResource(R.drawable.water_normal);
        } else {
            mBtnNormal.setBackgroundResource(R.drawable.nomal_unfocus);
            mBtnNormal.setTextColor(getContext().getColor(R.color.normal_text_color));

            mWaterNormal.setBackgroundResource(0);
        }
    }

    /**
     * Applies a mode reported from outside: it updates the page, mCurrentClick and, for the
     * denoise codes, the adapter's scene, then repaints, but sends nothing back to the device.
     * Example: "03" sets mCurrentClick to 0, shows page 0 and marks the outdoor label.
     */
    public void setDenoiseMode(String status) {
        LogUtils.d(TAG, "setNoiseStatus = " + status);
        // A null or empty status is ignored without repainting.
        if (TextUtils.isEmpty(status)) {
            return;
        }
        // Before the first bind there is no pager; the status is then dropped, not stored, so the
        // next bind shows the earlier mCurrentClick.
        if(mModeViewPager == null){
            return;
        }
        if (DENOISE_MODE_NORMAL.equals(status)) {
            mCurrentClick = MODE_NORMAL;
            // The literal page numbers 2, 1 and 0 used here equal MODE_NORMAL, MODE_THROUGH and
            // MODE_DENOISE.
            mModeViewPager.setCurrentItem(2);
        } else if (DENOISE_MODE_THROUGH.equals(status)) {
            mCurrentClick = MODE_THROUGH;
            mModeViewPager.setCurrentItem(1);
        } else if (DENOISE_MODE_TRAFFIC.equals(status)) {
            mCurrentClick = MODE_DENOISE;
            mModeViewPager.setCurrentItem(0);
            if(mModeAdapter != null){
                mModeAdapter.setAdapterMode(status);
            }
        } else if (DENOISE_MODE_OUTHOME.equals(status)) {
            mCurrentClick = MODE_DENOISE;
            mModeViewPager.setCurrentItem(0);
            if(mModeAdapter != null){
                mModeAdapter.setAdapterMode(status);
            }
        } else if (DENOISE_MODE_INHOME.equals(status)) {
            mCurrentClick = MODE_DENOISE;
            mModeViewPager.setCurrentItem(0);
            if(mModeAdapter != null){
                mModeAdapter.setAdapterMode(status);
            }
        }
       // Also runs for an unrecognised code, which repaints from the unchanged mCurrentClick.
       onRefreashBtnFocus();
    }

    /**
     * Supplies three pages: page 0 is the denoise page with three tappable scene labels, and pages
     * 1 and 2 show a fixed image from mPageBackground. The label and image fields refer to the
     * most recently inflated page 0 and are not cleared in destroyItem.
     */
    private class ModeAdapter extends PagerAdapter implements androidx.viewpager.widget.ViewPager.OnPageChangeListener{
        /**
         * Current denoise scene, traffic until a label tap or setAdapterMode changes it; read by
         * the outer onClick when the denoise button is tapped.
         */
        private int mCurrentNoiseMode = MODE_DENOISE_TAFFIC;

        private View itemImage;
        private TextView txt_taffic;
        private TextView txt_outhome;
        private TextView txt_inhome;

        /**
         * Only its length and entries 1 and 2 are read; page 0's image is set by showDenoiseMode
         * from the scene instead.
         */
        private final int[] mPageBackground = new int[]{R.drawable.mode_denoise_taffic, R.drawable.mode_thorough, R.drawable.mode_normal};

        @Override
        public int getCount() {
            return mPageBackground.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Logs.d(TAG, "instantiateItem  ----- position = "+ position);
            ViewGroup layout = null;
            if(position == 0){
                layout = (ViewGroup)LayoutInflater.from(mContext).inflate(R.layout.connected_mode_denoise, container, false);

                itemImage = layout.findViewById(R.id.item_image);
                txt_taffic = layout.findViewById(R.id.headset_denoise_traffic);
                // Each label tap stores its scene, sends its code to the current device, records
                // the event and repaints the labels; mCurrentClick is untouched because the label
                // lives on page 0, the page already shown.
                txt_taffic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCurrentNoiseMode = MODE_DENOISE_TAFFIC;

                        WatchManager.get().getCurWatch().getDenoiseAndSettingsOperator().setDenoiseControl(DENOISE_MODE_TRAFFIC);
                        ReyunUtils.getInstance().pushData("headset_denoise_mode_event",
                                new Pair<>("denoise_mode", "denoise"),
                                new Pair<>("scene_of_denoise", "denoise_traffic"));

                        showDenoiseMode();
                    }
                });
                txt_outhome = layout.findViewById(R.id.headset_denoise_outhome);
                txt_outhome.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCurrentNoiseMode = MODE_DENOISE_OUTHOME;

                        WatchManager.get().getCurWatch().getDenoiseAndSettingsOperator().setDenoiseControl(DENOISE_MODE_OUTHOME);
                        ReyunUtils.getInstance().pushData("headset_denoise_mode_event",
                                new Pair<>("denoise_mode", "denoise"),
                                new Pair<>("scene_of_denoise", "denoise_outdoor"));

                        showDenoiseMode();
                    }
                });
                txt_inhome = layout.findViewById(R.id.headset_denoise_inhome);
                txt_inhome.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCurrentNoiseMode = MODE_DENOISE_INHOME;

                        WatchManager.get().getCurWatch().getDenoiseAndSettingsOperator().setDenoiseControl(DENOISE_MODE_INHOME);
                        ReyunUtils.getInstance().pushData("headset_denoise_mode_event",
                                new Pair<>("denoise_mode", "denoise"),
                                new Pair<>("scene_of_denoise", "denoise_indoor"));

                        showDenoiseMode();
                    }
                });

                // Paints the stored scene on a freshly inflated page 0, so a page rebuilt after
                // being destroyed still shows the selection.
                showDenoiseMode();
            }else {
                layout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.connected_mode, container, false);

                // The position indexes mPageBackground, giving the pass-through image for 1 and
                // the normal image for 2.
                layout.findViewById(R.id.item_image).setBackground(mContext.getResources().getDrawable(mPageBackground[position]));
            }

            // The same view is added and returned as the key, which isViewFromObject's identity
            // test and destroyItem's cast to View rely on.
            container.addView(layout);
            return layout;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        /**
         * A swipe only changes which button is highlighted; no code is sent to the device. The
         * position maps directly onto the MODE_ page constants.
         */
        @Override
        public void onPageSelected(int position) {
            Logs.d(TAG, "onPageSelected  ----- position = "+ position);
            mCurrentClick = position;
            onRefreashBtnFocus();
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Only the three denoise scene codes change the scene; "00", "01" or anything else is
         * ignored with no repaint.
         */
        public void setAdapterMode(String status){
            Logs.d(TAG, "setAdapterMode  ----- status = "+ status);
            if(DENOISE_MODE_TRAFFIC.equals(status)){
                mCurrentNoiseMode = MODE_DENOISE_TAFFIC;
                showDenoiseMode();
            }else if(DENOISE_MODE_OUTHOME.equals(status)){
                mCurrentNoiseMode = MODE_DENOISE_OUTHOME;
                showDenoiseMode();
            }else if(DENOISE_MODE_INHOME.equals(status)){
                mCurrentNoiseMode = MODE_DENOISE_INHOME;
                showDenoiseMode();
            }
        }

        /**
         * Selects one scene label, dims the other two and swaps the page-0 image to that scene's
         * drawable. Every view is null-checked because page 0 may not be inflated yet;
         * mCurrentNoiseMode then holds the choice until instantiateItem paints it.
         */
        public void showDenoiseMode(){
            boolean isTraffic = false;
            boolean isOutHome = false;
            boolean isInHome = false;

            switch (mCurrentNoiseMode){
                case MODE_DENOISE_OUTHOME:
                    isOutHome = true;
                    break;

                case MODE_DENOISE_INHOME:
                    isInHome = true;
                    break;

                // Any unknown value falls back to traffic.
                case MODE_DENOISE_TAFFIC:
                default:
                    isTraffic = true;
                    break;
            }

            if(isTraffic){
                if(txt_taffic != null){
                    txt_taffic.setBackgroundResource(R.drawable.denoise_mode_select);
                    txt_taffic.setTextColor(getContext().getColor(R.color.denoise_mode_item_select));
                }

                if(itemImage != null){
                    itemImage.setBackgroundResource(R.drawable.mode_denoise_taffic);
                }
            }else{
                if(txt_taffic != null){
                    txt_taffic.setBackgroundResource(0);
                    txt_taffic.setTextColor(getContext().getColor(R.color.denoise_mode_item_unselect));
                }
            }

            if(isOutHome){
                if(txt_outhome != null){
                    txt_outhome.setBackgroundResource(R.drawable.denoise_mode_select);
                    txt_outhome.setTextColor(getContext().getColor(R.color.denoise_mode_item_select));
                }

                if(itemImage != null){
                    itemImage.setBackgroundResource(R.drawable.mode_denoise_outhome);
                }
            }else{
                if(txt_outhome != null){
                    txt_outhome.setBackgroundResource(0);
                    txt_outhome.setTextColor(getContext().getColor(R.color.denoise_mode_item_unselect));
                }
            }

            if(isInHome){
                if(txt_inhome != null){
                    txt_inhome.setBackgroundResource(R.drawable.denoise_mode_select);
                    txt_inhome.setTextColor(getContext().getColor(R.color.denoise_mode_item_select));
                }

                if(itemImage != null){
                    itemImage.setBackgroundResource(R.drawable.mode_denoise_inhome);
                }
            }else{
                if(txt_inhome != null){
                    txt_inhome.setBackgroundResource(0);
                    txt_inhome.setTextColor(getContext().getColor(R.color.denoise_mode_item_unselect));
                }
            }
        }
    }
}
