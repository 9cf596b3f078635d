/*
 * Lets the user view and pick which function each earbud runs for single, double and triple clicks
 * and long press, keeping each choice as an index into that gesture's option list in
 * GlobalConfigSpUtil. onCreate loads the four option lists and default indexes, builds one shared
 * popup and adapter, and wires the eight ear labels; onResume then draws every label from the
 * stored indexes. Tapping a label fills the popup with that gesture's list, highlights the label
 * and loops an earbud animation, and closing the popup redraws that one label from storage and
 * stops the animation. Restoring defaults goes through a confirmation dialog, a device sync and
 * the next function-value update, which resets all stored indexes and the labels.
 */
package com.talletia.livebudsapp.touch;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.GlobalConfigSpUtil;
import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.mifavor.widget.AlertDialog;
import com.talletia.mifavor.widget.FragmentActivityZTE;
import com.talletia.mifavor.widget.ZTEPopupWindow;
import com.talletia.sports.ble.Util;
import com.talletia.sports.ble.touchelx.data.ByteData;
import com.talletia.sports.utils.Utils;
import com.talletia.sports.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity owns all its state; the only static mutable member is mRestoreMenu, which lets
 * updateRestoreMenu run without an instance.
 */
public class AdvancedHeadsetTouchActivity extends FragmentActivityZTE {

    private static final String TAG = "AdvancedHeadsetTouchActivity";
    /**
     * The two earbud images whose drawables are swapped per gesture and looped by updateAnimated.
     */
    private ImageView mHeadsetTouchAnimateLeftView;
    private ImageView mHeadsetTouchAnimateRightView;
    /**
     * Cached from the left image each time updateAnimated runs, so it can be null when the image
     * has no drawable.
     */
    @Nullable
    private AnimatedVectorDrawable mAnimatedVectorDrawableLeft;
    @Nullable
    private AnimatedVectorDrawable mAnimatedVectorDrawableRight;
    ////////  单双击中间文字
    private TextView mSingleClickLabelView;
    private TextView mDoubleClickLabelView;
    private TextView mTripleClickLabelView;
    private TextView mLongPressLabelView;
    ////////   单机左右耳
    private TextView mSingleClickLeftEarView;
    private TextView mSingleClickRightEarView;
    ////////  双击左右耳
    private TextView mDoubleClickLeftEarView;
    private TextView mDoubleClickRightEarView;
    ///////   三击操作左右耳
    private TextView mTripleClickLeftEarView;
    private TextView mTripleClickRightEarView;
    ///////   长按操作左右耳
    private TextView mLongPressLeftEarView;
    private TextView mLongPressRightEarView;
    /**
     * Anchor view below which the option popup drops down.
     */
    private View mHeadsetTouchTitleView;
    /**
     * One popup instance is built once and reused for all eight labels; only its title, list data
     * and height change per tap.
     */
    private ZTEPopupWindow mPopupWindow;
    private TextView mPopupWindowTitle;
    private RecyclerView mRecyclerView;
    /**
     * A single adapter serves every gesture; each tap feeds it a new list, stored index and key
     * before the popup opens.
     */
    private PopupWindowAdaptor mPopupWindowAdaptor;
    /**
     * Placeholders until initPopupWindowAdaptorData replaces each with the list loaded from its
     * string array resource.
     */
    private List<String> mSingleClickList = new ArrayList<>();
    private List<String> mDoubleClickList = new ArrayList<>();
    private List<String> mTripleClickList = new ArrayList<>();
    private List<String> mLongPressList = new ArrayList<>();

    /**
     * Default option positions used when no index has been stored, and written back on restore;
     * the two single-click ones can be replaced by values read from the device.
     */
    private int mSingleClickLeftEarDefaultIndex;
    private int mSingleClickRightEarDefaultIndex;
    private int mDoubleClickLeftEarDefaultIndex;
    private int mDoubleClickRightEarDefaultIndex;
    private int mTripleClickLeftEarDefaultIndex;
    private int mTripleClickRightEarDefaultIndex;
    private int mLongPressLeftEarDefaultIndex;
    private int mLongPressRightEarDefaultIndex;

    /**
     * Key of the label whose popup was opened most recently, so refreshInterface knows which label
     * to redraw; the empty start value matches no case.
     */
    private String mCurrentClickItem = "";
    @Nullable
    private AlertDialog mAlertDialog;
    /**
     * Set only by the dialog's restore button and cleared after one applied update, so
     * function-value updates change nothing unless the user asked for a restore.
     */
    private boolean isUserRestoreFunction = false;




    /**
     * Storage keys; the value stored under each is an index into that gesture's option list, not
     * the option text.
     */
    public static final String SINGLE_CLICK_LEFT_EAR_KEY = "single_click_left_ear";
    public static final String SINGLE_CLICK_RIGHT_EAR_KEY = "single_click_right_ear";

    public static final String DOUBLE_CLICK_LEFT_EAR_KEY = "double_click_left_ear";
    public static final String DOUBLE_CLICK_RIGHT_EAR_KEY = "double_click_right_ear";

    public static final String TRIPLE_CLICK_LEFT_EAR_KEY = "triple_click_left_ear";
    public static final String TRIPLE_CLICK_RIGHT_EAR_KEY = "triple_click_right_ear";

    public static final String LONG_PRESS_LEFT_EAR_KEY = "long_press_left_ear";
    public static final String LONG_PRESS_RIGHT_EAR_KEY = "long_press_right_ear";

    /**
     * Stored flag that decides whether the restore menu item is visible; restoreDefaultInterface
     * writes it back to false.
     */
    public static final String IS_SET_HEADSET_TOUCH_OPERATION = "is_set_headset_touch_operation";
    public static final boolean IS_SET_HEADSET_TOUCH_OPERATION_DEFAULT = false;
    /**
     * Heights passed to the popup's setHeight: single and double click use the larger one, triple
     * click and long press the smaller one.
     */
    public static final int SINGLE_DOUBLE_CLICK_POPUP_HEIGHT = 1182;
    public static final int TRIPLE_CLICK_LONG_PRESS_POPUP_HEIGHT = 870;


    /**
     * Init order matters: views must be found before labels, popup and listeners use them, and the
     * option lists must be loaded before onResume reads indexes into them.
     */
    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Portrait is forced on every API level except 26, where the requested orientation is left
        // unchanged.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_advanced_headset_touch);
        initViewById();
        initPopupWindow();
        initPopupWindowAdaptorData();
        initHeadsetTouchLabel();
        initOnClickListener();
        setActionBar();
        // getWindow is checked for null before the status bar colour is set.
        if (getWindow() != null) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // Registered last, once the lists and default indexes it matches against already exist.
        observeFunctionValueList();
    }

    /**
     * Applies the device's reply to a user-requested restore; without the flag, every update is
     * ignored.
     */
    private void observeFunctionValueList() {
        // The activity is passed as the lifecycle owner, so delivery is tied to this activity's
        // lifecycle.
        WatchManager.get().getCurWatch().observeFunctionValueList(this, new Observer<List<ByteData>>() {
            @Override
            public void onChanged(List<ByteData> functionValueList) {
                // A null list returns here without clearing the flag, so the next non-null update
                // is still treated as the restore reply.
                if (functionValueList == null || !isUserRestoreFunction) {
                    return;
                }
                // At least eight entries are needed; only entries 0 and 3 are read, as
                // single-click left and right, and the other gestures keep their resource
                // defaults.
                if (functionValueList.size() >= 8) {
                    // The bytes are hex-encoded and mapped to a string resource; the resolved text
                    // is then looked up by exact match in the single-click list.
                    byte[] singleClickLeftByteArray = functionValueList.get(0).getByteArray();
                    Integer singleClickLeftRes = getFunctionResId(singleClickLeftByteArray);
                    if (singleClickLeftRes != null) {
                        String singleClickLeftString = getResources().getString(singleClickLeftRes);
                        // Example: if the resolved text is at position 2 of mSingleClickList,
                        // index is 2, so 2 is stored and becomes the left single-click default
                        // that restoreDefaultInterface writes again below.
                        int index = mSingleClickList.indexOf(singleClickLeftString);
                        Logs.d(TAG, SINGLE_CLICK_LEFT_EAR_KEY + ":  index = " + index);
                        // -1 means the text is not in the list; the stored value and default are
                        // then left unchanged, keeping list lookups in range.
                        if (index != -1) {
                            GlobalConfigSpUtil.putInt(SINGLE_CLICK_LEFT_EAR_KEY, index);
                            mSingleClickLeftEarDefaultIndex = index;
                        }
                    }

                    byte[] singleClickRightByteArray = functionValueList.get(3).getByteArray();
                    Integer singleClickRightRes = getFunctionResId(singleClickRightByteArray);
                    if (singleClickRightRes != null) {
                        String singleClickRightString = getResources().getString(singleClickRightRes);
                        int index = mSingleClickList.indexOf(singleClickRightString);
                        Logs.d(TAG, SINGLE_CLICK_RIGHT_EAR_KEY + ":  index = " + index);
                        if (index != -1) {
                            GlobalConfigSpUtil.putInt(SINGLE_CLICK_RIGHT_EAR_KEY, index);
                            mSingleClickRightEarDefaultIndex = index;
                        }
                    }

                }
                // This runs even when the list has fewer than eight entries, in which case only
                // the resource defaults are restored.
                Log.d(TAG, "onChanged: restore default UI show >--------> ");
                // Writes every default index and the cleared flag to storage and the labels, then
                // updateRestoreMenu reads that cleared flag and hides the restore item.
                restoreDefaultInterface();
                updateRestoreMenu();
                // Cleared last so one restore request is applied to exactly one update.
                isUserRestoreFunction = false;
            }
        });
    }

    /**
     * Sets up the platform action bar with an up arrow that onOptionsItemSelected handles through
     * android.R.id.home; it does nothing when there is no action bar.
     */
    private void setActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.arrow_back);
        // A null background leaves the bar without its own background.
        actionBar.setBackgroundDrawable(null);

    }


    /**
     * Builds the shared popup once; its content is filled per tap by the label click listeners.
     */
    private void initPopupWindow() {
        // Inflated without a parent because the popup, not an activity view, hosts this layout.
        View popupWindowView = LayoutInflater.from(this).inflate(R.layout.headset_touch_popup_window, null, false);
        mPopupWindow = new ZTEPopupWindow(this);
        mPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setContentView(popupWindowView);
        // Outside touches and focus let a tap outside or the back key close the popup, which fires
        // the dismiss listener.
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        // Every close path goes through here, so the tapped label always returns to its unselected
        // look and both animations stop.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Redraws only the label named by mCurrentClickItem, reading its index from
                // storage again.
                refreshInterface();
                updateAnimated(false, false);

            }
        });
        // The title and list come from the popup's own layout, not the activity's.
        mPopupWindowTitle = (TextView) popupWindowView.findViewById(R.id.popup_window_title);
        mRecyclerView = (RecyclerView) popupWindowView.findViewById(R.id.popup_window_recycler_view);
        Logs.d(TAG, "mRecyclerView = " + mRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        // The adapter gets the popup at construction; it is only attached to the list when a label
        // is tapped.
        mPopupWindowAdaptor = new PopupWindowAdaptor(mPopupWindow);

    }

    /**
     * Loads the four option lists and computes the default indexes by finding fixed resource
     * strings in them.
     */
    private void initPopupWindowAdaptorData() {

        Resources resources = getResources();
        mSingleClickList = Utils.loadStringArray(resources, R.array.single_click_popup_window_value);
        mDoubleClickList = Utils.loadStringArray(resources, R.array.double_click_popup_window_value);
        mTripleClickList = Utils.loadStringArray(resources, R.array.triple_click_popup_window_value);
        mLongPressList = Utils.loadStringArray(resources, R.array.long_press_popup_window_value);
        // Each default string must appear in its list; indexOf returns -1 otherwise, which is not
        // a valid position for the list lookups that use these defaults.
        mSingleClickLeftEarDefaultIndex = mSingleClickList.indexOf(getResources().getString(R.string.volume_reduction));
        mSingleClickRightEarDefaultIndex = mSingleClickList.indexOf(getResources().getString(R.string.volume_increase));
        // Both ears share the same double-click default and the same long-press default; triple
        // click uses different strings per ear.
        mDoubleClickLeftEarDefaultIndex = mDoubleClickList.indexOf(getResources().getString(R.string.play_pause_answer_end));
        mDoubleClickRightEarDefaultIndex = mDoubleClickList.indexOf(getResources().getString(R.string.play_pause_answer_end));
        mTripleClickLeftEarDefaultIndex = mTripleClickList.indexOf(getResources().getString(R.string.wake_up_voice_assistant));
        mTripleClickRightEarDefaultIndex = mTripleClickList.indexOf(getResources().getString(R.string.game_mode));
        mLongPressLeftEarDefaultIndex = mLongPressList.indexOf(getResources().getString(R.string.mode_switch_reject_call));
        mLongPressRightEarDefaultIndex = mLongPressList.indexOf(getResources().getString(R.string.mode_switch_reject_call));

    }


    /**
     * The four gesture rows reuse one row layout, so the same child ids are looked up inside each
     * row's container.
     */
    private void initViewById() {
        mHeadsetTouchAnimateLeftView = (ImageView) findViewById(R.id.headset_touch_animate_left);
        mHeadsetTouchAnimateRightView = (ImageView) findViewById(R.id.headset_touch_animate_right);
        mHeadsetTouchTitleView = findViewById(R.id.headset_touch_title);

        View singleClickView = findViewById(R.id.headset_touch_single_click);
        mSingleClickLabelView = (TextView) singleClickView.findViewById(R.id.headset_touch_label);
        mSingleClickLeftEarView = (TextView) singleClickView.findViewById(R.id.headset_touch_label_left);
        mSingleClickRightEarView = (TextView) singleClickView.findViewById(R.id.headset_touch_label_right);

        View doubleClickView = findViewById(R.id.headset_touch_double_click);
        mDoubleClickLabelView = (TextView) doubleClickView.findViewById(R.id.headset_touch_label);
        mDoubleClickLeftEarView = (TextView) doubleClickView.findViewById(R.id.headset_touch_label_left);
        mDoubleClickRightEarView = (TextView) doubleClickView.findViewById(R.id.headset_touch_label_right);

        View tripleClickView = findViewById(R.id.headset_touch_triple_click);
        mTripleClickLabelView = (TextView) tripleClickView.findViewById(R.id.headset_touch_label);
        mTripleClickLeftEarView = (TextView) tripleClickView.findViewById(R.id.headset_touch_label_left);
        mTripleClickRightEarView = (TextView) tripleClickView.findViewById(R.id.headset_touch_label_right);

        View longPressView = findViewById(R.id.headset_touch_long_press);
        mLongPressLabelView = (TextView) longPressView.findViewById(R.id.headset_touch_label);
        mLongPressLeftEarView = (TextView) longPressView.findViewById(R.id.headset_touch_label_left);
        mLongPressRightEarView = (TextView) longPressView.findViewById(R.id.headset_touch_label_right);
    }


    /**
     * Sets the centre title of each gesture row; the ear labels get their text in initInterface.
     */
    private void initHeadsetTouchLabel() {
        mSingleClickLabelView.setText(R.string.single_click);
        mDoubleClickLabelView.setText(R.string.double_click);
        mTripleClickLabelView.setText(R.string.triple_click);
        mLongPressLabelView.setText(R.string.long_press);
    }


    /**
     * Labels are redrawn on each resume, so stored indexes written while the activity was in the
     * background are shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initInterface();
    }

    /**
     * Shows the stored option for all eight labels, falling back to the default index where
     * nothing is stored.
     */
    private void initInterface() {
        // Example: with nothing stored under the left single-click key, getInt returns
        // mSingleClickLeftEarDefaultIndex and the label shows that option.
        int singleClickLeft = GlobalConfigSpUtil.getInt(SINGLE_CLICK_LEFT_EAR_KEY, mSingleClickLeftEarDefaultIndex);
        // The stored index is used directly as a list position, so it must lie within the current
        // list.
        mSingleClickLeftEarView.setText(mSingleClickList.get(singleClickLeft));

        int singleClickRight = GlobalConfigSpUtil.getInt(SINGLE_CLICK_RIGHT_EAR_KEY, mSingleClickRightEarDefaultIndex);
        mSingleClickRightEarView.setText(mSingleClickList.get(singleClickRight));

        int doubleClickLeft = GlobalConfigSpUtil.getInt(DOUBLE_CLICK_LEFT_EAR_KEY, mDoubleClickLeftEarDefaultIndex);
        mDoubleClickLeftEarView.setText(mDoubleClickList.get(doubleClickLeft));

        int doubleClickRight = GlobalConfigSpUtil.getInt(DOUBLE_CLICK_RIGHT_EAR_KEY, mDoubleClickRightEarDefaultIndex);
        mDoubleClickRightEarView.setText(mDoubleClickList.get(doubleClickRight));

        int tripleClickLeft = GlobalConfigSpUtil.getInt(TRIPLE_CLICK_LEFT_EAR_KEY, mTripleClickLeftEarDefaultIndex);
        mTripleClickLeftEarView.setText(mTripleClickList.get(tripleClickLeft));

        int tripleClickRight = GlobalConfigSpUtil.getInt(TRIPLE_CLICK_RIGHT_EAR_KEY, mTripleClickRightEarDefaultIndex);
        mTripleClickRightEarView.setText(mTripleClickList.get(tripleClickRight));

        int longPressLeft = GlobalConfigSpUtil.getInt(LONG_PRESS_LEFT_EAR_KEY, mLongPressLeftEarDefaultIndex);
        mLongPressLeftEarView.setText(mLongPressList.get(longPressLeft));

        int longPressRight = GlobalConfigSpUtil.getInt(LONG_PRESS_RIGHT_EAR_KEY, mLongPressRightEarDefaultIndex);
        mLongPressRightEarView.setText(mLongPressList.get(longPressRight));
    }

    /**
     * Redraws only the label whose popup just closed: its text comes from storage and its
     * background and text colour return to the unselected style set at tap time.
     */
    private void refreshInterface() {
        // Before the first tap mCurrentClickItem is empty and falls through to default, so nothing
        // changes.
        switch (mCurrentClickItem) {
            case SINGLE_CLICK_LEFT_EAR_KEY:
                // Reading storage again here picks up whatever index was stored while the popup
                // was open.
                int leftDefaultIndex = GlobalConfigSpUtil.getInt(SINGLE_CLICK_LEFT_EAR_KEY, mSingleClickLeftEarDefaultIndex);
                mSingleClickLeftEarView.setText(mSingleClickList.get(leftDefaultIndex));
                // Undoes the selected background and white text applied by the click listener.
                mSingleClickLeftEarView.setBackgroundResource(R.drawable.headset_touch_operation_bg_unselected);
                mSingleClickLeftEarView.setTextColor(getColor(R.color.mfvc_black_elements_color_transp_90));
                break;
            case SINGLE_CLICK_RIGHT_EAR_KEY:
                int rightDefaultIndex = GlobalConfigSpUtil.getInt(SINGLE_CLICK_RIGHT_EAR_KEY, mSingleClickRightEarDefaultIndex);
                mSingleClickRightEarView.setText(mSingleClickList.get(rightDefaultIndex));
                mSingleClickRightEarView.setBackgroundResource(R.drawable.headset_touch_operation_bg_unselected);
                mSingleClickRightEarView.setTextColor(getColor(R.color.mfvc_black_elements_color_transp_90));
                break;

            case DOUBLE_CLICK_LEFT_EAR_KEY:
                int doubleLeftDefaultIndex = GlobalConfigSpUtil.getInt(DOUBLE_CLICK_LEFT_EAR_KEY, mDoubleClickLeftEarDefaultIndex);
                mDoubleClickLeftEarView.setText(mDoubleClickList.get(doubleLeftDefaultIndex));
                mDoubleClickLeftEarView.setBackgroundResource(R.drawable.headset_touch_operation_bg_unselected);
                mDoubleClickLeftEarView.setTextColor(getColor(R.color.mfvc_black_elements_color_transp_90));
                break;

            case DOUBLE_CLICK_RIGHT_EAR_KEY:
                int doubleRightDefaultIndex = GlobalConfigSpUtil.getInt(DOUBLE_CLICK_RIGHT_EAR_KEY, mDoubleClickRightEarDefaultIndex);
                mDoubleClickRightEarView.setText(mDoubleClickList.get(doubleRightDefaultIndex));
                mDoubleClickRightEarView.setBackgroundResource(R.drawable.headset_touch_operation_bg_unselected);
                mDoubleClickRightEarView.setTextColor(getColor(R.color.mfvc_black_elements_color_transp_90));
                break;
            case TRIPLE_CLICK_LEFT_EAR_KEY:
                int tripleLeftDefaultIndex = GlobalConfigSpUtil.getInt(TRIPLE_CLICK_LEFT_EAR_KEY, mTripleClickLeftEarDefaultIndex);
                mTripleClickLeftEarView.setText(mTripleClickList.get(tripleLeftDefaultIndex));
                mTripleClickLeftEarView.setBackgroundResource(R.drawable.headset_touch_operation_bg_unselected);
                mTripleClickLeftEarView.setTextColor(getColor(R.color.mfvc_black_elements_color_transp_90));
                break;
            case TRIPLE_CLICK_RIGHT_EAR_KEY:
                int tripleRightDefaultIndex = GlobalConfigSpUtil.getInt(TRIPLE_CLICK_RIGHT_EAR_KEY, mTripleClickRightEarDefaultIndex);
                mTripleClickRightEarView.setText(mTripleClickList.get(tripleRightDefaultIndex));
                mTripleClickRightEarView.setBackgroundResource(R.drawable.headset_touch_operation_bg_unselected);
                mTripleClickRightEarView.setTextColor(getColor(R.color.mfvc_black_elements_color_transp_90));
                break;

            case LONG_PRESS_LEFT_EAR_KEY:
                int longPressLeftDefaultIndex = GlobalConfigSpUtil.getInt(LONG_PRESS_LEFT_EAR_KEY, mLongPressLeftEarDefaultIndex);
                mLongPressLeftEarView.setText(mLongPressList.get(longPressLeftDefaultIndex));
                mLongPressLeftEarView.setBackgroundResource(R.drawable.headset_touch_operation_bg_unselected);
                mLongPressLeftEarView.setTextColor(getColor(R.color.mfvc_black_elements_color_transp_90));
                break;
            case LONG_PRESS_RIGHT_EAR_KEY:
                int longPressRightDefaultIndex = GlobalConfigSpUtil.getInt(LONG_PRESS_RIGHT_EAR_KEY, mLongPressRightEarDefaultIndex);
                mLongPressRightEarView.setText(mLongPressList.get(longPressRightDefaultIndex));
                mLongPressRightEarView.setBackgroundResource(R.drawable.headset_touch_operation_bg_unselected);
                mLongPressRightEarView.setTextColor(getColor(R.color.mfvc_black_elements_color_transp_90));
                break;
            // No other values are assigned to mCurrentClickItem, so this branch is only reached
            // before the first tap.
            default:
                break;
        }
    }

    /**
     * Writes all eight default indexes to storage and the labels; it does not redraw backgrounds
     * or colours.
     */
    private void restoreDefaultInterface() {
        // At this point the single-click defaults may already hold indexes read from the device in
        // the observer.
        GlobalConfigSpUtil.putInt(SINGLE_CLICK_LEFT_EAR_KEY, mSingleClickLeftEarDefaultIndex);
        GlobalConfigSpUtil.putInt(SINGLE_CLICK_RIGHT_EAR_KEY, mSingleClickRightEarDefaultIndex);
        GlobalConfigSpUtil.putInt(DOUBLE_CLICK_LEFT_EAR_KEY, mDoubleClickLeftEarDefaultIndex);
        GlobalConfigSpUtil.putInt(DOUBLE_CLICK_RIGHT_EAR_KEY, mDoubleClickRightEarDefaultIndex);
        GlobalConfigSpUtil.putInt(TRIPLE_CLICK_LEFT_EAR_KEY, mTripleClickLeftEarDefaultIndex);
        GlobalConfigSpUtil.putInt(TRIPLE_CLICK_RIGHT_EAR_KEY, mTripleClickRightEarDefaultIndex);
        GlobalConfigSpUtil.putInt(LONG_PRESS_LEFT_EAR_KEY, mLongPressLeftEarDefaultIndex);
        GlobalConfigSpUtil.putInt(LONG_PRESS_RIGHT_EAR_KEY, mLongPressRightEarDefaultIndex);
        // Clearing the flag is what makes updateRestoreMenu hide the restore item afterwards.
        GlobalConfigSpUtil.putBoolean(IS_SET_HEADSET_TOUCH_OPERATION, IS_SET_HEADSET_TOUCH_OPERATION_DEFAULT);

        // Labels are set from the in-memory defaults, which equal what was just stored.
        mSingleClickLeftEarView.setText(mSingleClickList.get(mSingleClickLeftEarDefaultIndex));
        mSingleClickRightEarView.setText(mSingleClickList.get(mSingleClickRightEarDefaultIndex));
        mDoubleClickLeftEarView.setText(mDoubleClickList.get(mDoubleClickLeftEarDefaultIndex));
        mDoubleClickRightEarView.setText(mDoubleClickList.get(mDoubleClickRightEarDefaultIndex));
        mTripleClickLeftEarView.setText(mTripleClickList.get(mTripleClickLeftEarDefaultIndex));
        mTripleClickRightEarView.setText(mTripleClickList.get(mTripleClickRightEarDefaultIndex));
        mLongPressLeftEarView.setText(mLongPressList.get(mLongPressLeftEarDefaultIndex));
        mLongPressRightEarView.setText(mLongPressList.get(mLongPressRightEarDefaultIndex));
    }

    /**
     * The restore item is cached in the static field so updateRestoreMenu can toggle it later, and
     * its visibility is set straight away from the stored flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.headset_touch_menu, menu);
        mRestoreMenu=menu.findItem(R.id.action_restore);
        updateRestoreMenu();
        return true;
    }

    /**
     * Home closes the screen; the restore item only opens the confirmation dialog, and nothing is
     * reset until the device update arrives.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_restore:
                showDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Static, so it is shared by all instances; onDestroy clears it, which turns updateRestoreMenu
     * into a no-op.
     */
    @Nullable
    private static MenuItem mRestoreMenu;

    /**
     * Public and static so it can run without an instance; it returns when no menu has been
     * created yet or after onDestroy.
     */
    public static void updateRestoreMenu() {
        if (mRestoreMenu == null) {
            return;
        }
        // The item is shown only while the stored flag is true, with false assumed when nothing is
        // stored.
        boolean isSetHeadsetTouchOperation = GlobalConfigSpUtil.getBoolean(AdvancedHeadsetTouchActivity.IS_SET_HEADSET_TOUCH_OPERATION, IS_SET_HEADSET_TOUCH_OPERATION_DEFAULT);
        if (isSetHeadsetTouchOperation) {
            mRestoreMenu.setVisible(true);
        } else {
            mRestoreMenu.setVisible(false);
        }
    }

    /**
     * Builds the confirmation dialog on first use and reuses it until dismissDialog clears it; it
     * is never shown twice at once.
     */
    private void showDialog() {
        if (mAlertDialog == null) {
            mAlertDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.tips))
                    .setMessage(getString(R.string.headset_touch_restore_tips))
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissDialog();
                        }
                    })
                    .setPositiveButton(R.string.restore_default, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Requests a settings change and a device sync; the reset itself
                            // happens later in the function-value observer.
                            WatchManager.get().setSettingsChangeControl("01");
                            WatchManager.get().syncDeviceData();
                            // Set after the sync request so the next function-value update is
                            // treated as the restore reply.
                            isUserRestoreFunction=true;
                            Log.d(TAG, "onClick: reset button ----");

                        }
                    })
                    .create();
        }
        // Prevents a second show when the menu item is tapped while the dialog is already open.
        if (!mAlertDialog.isShowing()) {
            mAlertDialog.show();
        }
    }

    /**
     * Turns a device byte array into a string resource id by hex-encoding it and looking the text
     * up in HeadsetTouchConst.FUNCTION_TYPE; callers treat null as no match and skip the value.
     */
    @Nullable
    private Integer getFunctionResId(byte[] byteArray) {
        String value = Util.bytesToHexString(byteArray);
        return HeadsetTouchConst.FUNCTION_TYPE.get(value);
    }

    /**
     * Dismisses and drops the dialog so the next showDialog builds a new one; it is a no-op when
     * there is none.
     */
    public void dismissDialog() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    /**
     * Dismissing here keeps the dialog from outliving the activity, and clearing the static menu
     * stops it from holding this activity's menu item.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissDialog();
        mRestoreMenu = null;
    }





    /**
     * Restarts the left animation after the delay posted in onAnimationEnd; the null check covers
     * a drawable cleared in the meantime.
     */
    Runnable mDelayedCallbackLeft=new Runnable() {
        @Override
        public void run() {
            if (mAnimatedVectorDrawableLeft != null) {
                mAnimatedVectorDrawableLeft.start();
            }
        }
    };
    Runnable mDelayedCallbackRight=new Runnable() {
        @Override
        public void run() {
            if (mAnimatedVectorDrawableRight != null) {
                mAnimatedVectorDrawableRight.start();
            }
        }
    };
    /**
     * On each end of the left animation a restart is posted one second later, giving a loop with a
     * one-second pause until updateAnimated stops it.
     */
    Animatable2.AnimationCallback mAnimationCallbackLeft=new Animatable2.AnimationCallback() {
        @Override
        public void onAnimationStart(Drawable drawable) {
            super.onAnimationStart(drawable);
        }

        @Override
        public void onAnimationEnd(Drawable drawable) {
            super.onAnimationEnd(drawable);
            // Posted on the image view so updateAnimated can cancel it with removeCallbacks on the
            // same view.
            mHeadsetTouchAnimateLeftView.postDelayed(mDelayedCallbackLeft,1000);
        }
    };
    /**
     * Same loop as the left callback, driven through the right image view.
     */
    Animatable2.AnimationCallback mAnimationCallbackRight=new Animatable2.AnimationCallback() {
        @Override
        public void onAnimationStart(Drawable drawable) {
            super.onAnimationStart(drawable);
        }

        @Override
        public void onAnimationEnd(Drawable drawable) {
            super.onAnimationEnd(drawable);
            mHeadsetTouchAnimateRightView.postDelayed(mDelayedCallbackRight,1000);
        }
    };


    /**
     * Starts looping on the side passed true and stops the side passed false; each tap starts one
     * ear and stops the other, and dismissal stops both.
     */
    private void updateAnimated(boolean leftAnimated, boolean rightAnimated) {
        // Re-read each call because the tap listeners swap in a new drawable just before calling
        // this; a drawable that is not an AnimatedVectorDrawable fails this cast.
        mAnimatedVectorDrawableLeft = (AnimatedVectorDrawable) mHeadsetTouchAnimateLeftView.getDrawable();
         mAnimatedVectorDrawableRight = (AnimatedVectorDrawable) mHeadsetTouchAnimateRightView.getDrawable();

        // Registering the callback is what turns one run into a loop, through onAnimationEnd and
        // the delayed runnable.
        if (leftAnimated) {
            if (mAnimatedVectorDrawableLeft != null) {
                mAnimatedVectorDrawableLeft.registerAnimationCallback(mAnimationCallbackLeft);
                mAnimatedVectorDrawableLeft.start();
            }
        } else {
            // Order matters: removing the pending restart and unregistering the callback before
            // stop keeps the loop from starting again after the stop.
            if (mAnimatedVectorDrawableLeft != null) {
                mHeadsetTouchAnimateLeftView.removeCallbacks(mDelayedCallbackLeft);
                mAnimatedVectorDrawableLeft.unregisterAnimationCallback(mAnimationCallbackLeft);
                mAnimatedVectorDrawableLeft.stop();
            }
        }

        // Same start-and-loop path as the left side, using the right drawable, callback and view.
        if (rightAnimated) {
            if (mAnimatedVectorDrawableRight != null) {
                mAnimatedVectorDrawableRight.registerAnimationCallback(mAnimationCallbackRight);
                mAnimatedVectorDrawableRight.start();
            }
        } else {
            // Same stop order as the left side, for the right image.
            if (mAnimatedVectorDrawableRight != null) {
                mHeadsetTouchAnimateRightView.removeCallbacks(mDelayedCallbackRight);
                mAnimatedVectorDrawableRight.unregisterAnimationCallback(mAnimationCallbackRight);
                mAnimatedVectorDrawableRight.stop();
            }
        }

    }

    /**
     * Each of the eight listeners follows the same steps; they differ only in popup title,
     * animation drawable and side, storage key, option list and popup height.
     */
    private void initOnClickListener() {
        mSingleClickLeftEarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindowTitle.setText(R.string.single_click_left_ear);
                // The drawable is replaced before updateAnimated so that the newly set drawable is
                // the one cached and started.
                mHeadsetTouchAnimateLeftView.setImageDrawable(getDrawable(R.drawable.single_click_animate));
                updateAnimated(true, false);
                // Recorded so the dismiss listener's refreshInterface redraws this label.
                mCurrentClickItem = SINGLE_CLICK_LEFT_EAR_KEY;
                // The stored index, or the default when none is stored, is handed to the adapter
                // as the current option.
                int defaultIndex = GlobalConfigSpUtil.getInt(SINGLE_CLICK_LEFT_EAR_KEY, mSingleClickLeftEarDefaultIndex);
                // The adapter gets the list, the current index and, on the next line, the storage
                // key for this slot.
                mPopupWindowAdaptor.setDataList(mSingleClickList, defaultIndex);
                mPopupWindowAdaptor.setTypeKey(SINGLE_CLICK_LEFT_EAR_KEY);
                // Setting the adapter again makes the list rebind from the data just provided.
                mRecyclerView.setAdapter(mPopupWindowAdaptor);
                // Selected style shown while the popup is open; refreshInterface reverts it when
                // the popup closes.
                mSingleClickLeftEarView.setBackgroundResource(R.drawable.headset_touch_operation_bg_selected);
                mSingleClickLeftEarView.setTextColor(getColor(R.color.white_color));
                mPopupWindow.setHeight(SINGLE_DOUBLE_CLICK_POPUP_HEIGHT);
                // Opens below the title view; the dismiss listener handles every way it closes.
                mPopupWindow.showAsDropDown(mHeadsetTouchTitleView);

            }
        });

        // Right-ear single click: same steps as the left ear, with the right image and the
        // right-ear key and default.
        mSingleClickRightEarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindowTitle.setText(R.string.single_click_right_ear);
                mHeadsetTouchAnimateRightView.setImageDrawable(getDrawable(R.drawable.single_click_animate));
                updateAnimated(false, true);
                mCurrentClickItem = SINGLE_CLICK_RIGHT_EAR_KEY;
                int defaultIndex = GlobalConfigSpUtil.getInt(SINGLE_CLICK_RIGHT_EAR_KEY, mSingleClickRightEarDefaultIndex);
                mPopupWindowAdaptor.setDataList(mSingleClickList, defaultIndex);
                mPopupWindowAdaptor.setTypeKey(SINGLE_CLICK_RIGHT_EAR_KEY);
                mRecyclerView.setAdapter(mPopupWindowAdaptor);
                mSingleClickRightEarView.setBackgroundResource(R.drawable.headset_touch_operation_bg_selected);
                mSingleClickRightEarView.setTextColor(getColor(R.color.white_color));
                mPopupWindow.setHeight(SINGLE_DOUBLE_CLICK_POPUP_HEIGHT);
                mPopupWindow.showAsDropDown(mHeadsetTouchTitleView);

            }
        });

        // Left-ear double click: uses the double-click list and animation and the larger popup
        // height.
        mDoubleClickLeftEarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindowTitle.setText(R.string.double_click_left_ear);
                mHeadsetTouchAnimateLeftView.setImageDrawable(getDrawable(R.drawable.double_click_animate));
                updateAnimated(true, false);
                mCurrentClickItem = DOUBLE_CLICK_LEFT_EAR_KEY;
                int defaultIndex = GlobalConfigSpUtil.getInt(DOUBLE_CLICK_LEFT_EAR_KEY, mDoubleClickLeftEarDefaultIndex);
                mPopupWindowAdaptor.setDataList(mDoubleClickList, defaultIndex);
                mPopupWindowAdaptor.setTypeKey(DOUBLE_CLICK_LEFT_EAR_KEY);
                mRecyclerView.setAdapter(mPopupWindowAdaptor);
                mDoubleClickLeftEarView.setBackgroundResource(R.drawable.headset_touch_operation_bg_selected);
                mDoubleClickLeftEarView.setTextColor(getColor(R.color.white_color));
                mPopupWindow.setHeight(SINGLE_DOUBLE_CLICK_POPUP_HEIGHT);
                mPopupWindow.showAsDropDown(mHeadsetTouchTitleView);

            }
        });

        // Right-ear double click: same steps as the left-ear one, animating the right image.
        mDoubleClickRightEarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindowTitle.setText(R.string.double_click_right_ear);
                mHeadsetTouchAnimateRightView.setImageDrawable(getDrawable(R.drawable.double_click_animate));
                updateAnimated(false, true);
                mCurrentClickItem = DOUBLE_CLICK_RIGHT_EAR_KEY;
                int defaultIndex = GlobalConfigSpUtil.getInt(DOUBLE_CLICK_RIGHT_EAR_KEY, mDoubleClickRightEarDefaultIndex);
                mPopupWindowAdaptor.setDataList(mDoubleClickList, defaultIndex);
                mPopupWindowAdaptor.setTypeKey(DOUBLE_CLICK_RIGHT_EAR_KEY);
                mRecyclerView.setAdapter(mPopupWindowAdaptor);
                mDoubleClickRightEarView.setBackgroundResource(R.drawable.headset_touch_operation_bg_selected);
                mDoubleClickRightEarView.setTextColor(getColor(R.color.white_color));
                mPopupWindow.setHeight(SINGLE_DOUBLE_CLICK_POPUP_HEIGHT);
                mPopupWindow.showAsDropDown(mHeadsetTouchTitleView);

            }
        });

        // Left-ear triple click: uses the triple-click list and animation and switches to the
        // smaller popup height.
        mTripleClickLeftEarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindowTitle.setText(R.string.triple_click_left_ear);
                mHeadsetTouchAnimateLeftView.setImageDrawable(getDrawable(R.drawable.triple_click_animate));
                updateAnimated(true, false);
                mCurrentClickItem = TRIPLE_CLICK_LEFT_EAR_KEY;
                int defaultIndex = GlobalConfigSpUtil.getInt(TRIPLE_CLICK_LEFT_EAR_KEY, mTripleClickLeftEarDefaultIndex);
                mPopupWindowAdaptor.setDataList(mTripleClickList, defaultIndex);
                mPopupWindowAdaptor.setTypeKey(TRIPLE_CLICK_LEFT_EAR_KEY);
                mRecyclerView.setAdapter(mPopupWindowAdaptor);
                mTripleClickLeftEarView.setBackgroundResource(R.drawable.headset_touch_operation_bg_selected);
                mTripleClickLeftEarView.setTextColor(getColor(R.color.white_color));
                // Height is set on every tap because the shared popup keeps whatever height the
                // previous tap set.
                mPopupWindow.setHeight(TRIPLE_CLICK_LONG_PRESS_POPUP_HEIGHT);
                mPopupWindow.showAsDropDown(mHeadsetTouchTitleView);

            }
        });

        // Right-ear triple click: same steps as the left-ear one, animating the right image.
        mTripleClickRightEarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindowTitle.setText(R.string.triple_click_right_ear);
                mHeadsetTouchAnimateRightView.setImageDrawable(getDrawable(R.drawable.triple_click_animate));
                updateAnimated(false, true);
                mCurrentClickItem = TRIPLE_CLICK_RIGHT_EAR_KEY;
                int defaultIndex = GlobalConfigSpUtil.getInt(TRIPLE_CLICK_RIGHT_EAR_KEY, mTripleClickRightEarDefaultIndex);
                mPopupWindowAdaptor.setDataList(mTripleClickList, defaultIndex);
                mPopupWindowAdaptor.setTypeKey(TRIPLE_CLICK_RIGHT_EAR_KEY);
                mRecyclerView.setAdapter(mPopupWindowAdaptor);
                mTripleClickRightEarView.setBackgroundResource(R.drawable.headset_touch_operation_bg_selected);
                mTripleClickRightEarView.setTextColor(getColor(R.color.white_color));
                mPopupWindow.setHeight(TRIPLE_CLICK_LONG_PRESS_POPUP_HEIGHT);
                mPopupWindow.showAsDropDown(mHeadsetTouchTitleView);

            }
        });

        // Left-ear long press: uses the long-press list and animation with the smaller popup
        // height.
        mLongPressLeftEarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindowTitle.setText(R.string.long_press_left_ear);
                mHeadsetTouchAnimateLeftView.setImageDrawable(getDrawable(R.drawable.long_press_animate));
                updateAnimated(true, false);
                mCurrentClickItem = LONG_PRESS_LEFT_EAR_KEY;
                int defaultIndex = GlobalConfigSpUtil.getInt(LONG_PRESS_LEFT_EAR_KEY, mLongPressLeftEarDefaultIndex);
                mPopupWindowAdaptor.setDataList(mLongPressList, defaultIndex);
                mPopupWindowAdaptor.setTypeKey(LONG_PRESS_LEFT_EAR_KEY);
                mRecyclerView.setAdapter(mPopupWindowAdaptor);
                mLongPressLeftEarView.setBackgroundResource(R.drawable.headset_touch_operation_bg_selected);
                mLongPressLeftEarView.setTextColor(getColor(R.color.white_color));
                mPopupWindow.setHeight(TRIPLE_CLICK_LONG_PRESS_POPUP_HEIGHT);
                mPopupWindow.showAsDropDown(mHeadsetTouchTitleView);

            }
        });

        // Right-ear long press: same steps as the left-ear one, animating the right image.
        mLongPressRightEarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindowTitle.setText(R.string.long_press_right_ear);
                mHeadsetTouchAnimateRightView.setImageDrawable(getDrawable(R.drawable.long_press_animate));
                updateAnimated(false, true);
                mCurrentClickItem = LONG_PRESS_RIGHT_EAR_KEY;
                int defaultIndex = GlobalConfigSpUtil.getInt(LONG_PRESS_RIGHT_EAR_KEY, mLongPressRightEarDefaultIndex);
                mPopupWindowAdaptor.setDataList(mLongPressList, defaultIndex);
                mPopupWindowAdaptor.setTypeKey(LONG_PRESS_RIGHT_EAR_KEY);
                mRecyclerView.setAdapter(mPopupWindowAdaptor);
                mLongPressRightEarView.setBackgroundResource(R.drawable.headset_touch_operation_bg_selected);
                mLongPressRightEarView.setTextColor(getColor(R.color.white_color));
                // The smaller height is set again here, as in the other triple-click and
                // long-press listeners.
                mPopupWindow.setHeight(TRIPLE_CLICK_LONG_PRESS_POPUP_HEIGHT);
                mPopupWindow.showAsDropDown(mHeadsetTouchTitleView);

            }
        });
    }
}
