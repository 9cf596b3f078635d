/*
 * Renders a device battery row in an AndroidX preference list: a device name, a status line, a
 * reconnect button and three battery readouts (box, right, left). Each readout has a percent
 * number, a percent label, an icon and a circular progress ring. Callers push state through
 * setText, setVisibility and the three battery setters, which store values in fields and request a
 * rebind. onBindViewHolder then looks up the views in the bound row and copies the stored values
 * into them. State therefore survives view recycling, and changes made before the row is first
 * shown are applied when it binds.
 */
package com.talletia.livebudsapp.widget.preference;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.livebudsapp.widget.CircleProgressBar;

import javax.annotation.Nullable;

public class BatteryItemPreference extends Preference {
    private static final String TAG = "CheckUpdateItemPreference";
    /**
     * The view references below are refreshed on every bind and point at the most recently bound
     * row. Each may be null when the row layout lacks that id, so every use in onBindViewHolder is
     * null-checked.
     */
    @Nullable
    LinearLayout mCommonItemLayout;
    @Nullable
    private CircleProgressBar mBoxBatteryProgress,mRightEarpodsBatteryProgress,mLeftEarpodsBatteryProgress;
    @Nullable
    private TextView mDeviceNameTv;
    @Nullable
    private TextView mDeviceStatusTv;
    @Nullable
    private RelativeLayout mLeftBatteryLayout;
    @Nullable
    private RelativeLayout mRightBatteryLayout;
    @Nullable
    private TextView mBoxBatteryPercentTv;
    @Nullable
    private TextView mRightBatteryPercentTv;
    @Nullable
    private TextView mLeftBatteryPercentTv;
    @Nullable
    private TextView mPercentBoxTv;
    @Nullable
    private TextView mPercentRightTv;
    @Nullable
    private TextView mPercentLeftTv;
    @Nullable
    private ImageView mBoxBatteryIcon;
    @Nullable
    private ImageView mRightBatteryIcon;
    @Nullable
    private ImageView mLeftBatteryIcon;
    @Nullable
    private TextView mReconnectBtn;

    /**
     * Stored display state, independent of any view. The defaults give empty texts, all three
     * battery readouts hidden and the reconnect button shown.
     */
    private CharSequence mDeviceNameText="";
    private CharSequence mDeviceStatusText="";
    private CharSequence mReconnectText="";
    private int mBoxBatteryVisibility=View.GONE;
    private int mRightBatteryVisibility=View.GONE;
    private int mLeftBatteryVisibility=View.GONE;
    private int mReconnectBtnVisibility=View.VISIBLE;
    /**
     * Battery levels as parsed integers, 0 until a setter receives a non-empty string. The same
     * number feeds both the percent text and the progress ring, with no clamping here.
     */
    private int mBoxBatteryValue,mRightBatteryValue,mLeftBatteryValue;
    private int mColorId;
    @Nullable
    private View.OnClickListener mOnClickListener;

    public BatteryItemPreference(Context context) {
        super(context);
    }

    public BatteryItemPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BatteryItemPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BatteryItemPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    /**
     * Records a colour value only when the id is the reconnect button; any other id is ignored.
     * Unlike the other setters, it does not request a rebind.
     */
    public void setTextColor(@IdRes int viewId,int id) {
        if (viewId==R.id.reconnect_btn){
            mColorId=id;
        }
    }
    /**
     * The progress ring ids act as keys for a whole battery group. For example,
     * setVisibility(R.id.left_earpods_battery_progress, View.VISIBLE) later shows the left layout,
     * percent number, percent label, icon and ring together. Unknown ids change nothing but still
     * trigger a rebind.
     */
    public void setVisibility(@IdRes int viewId,int visible) {
        switch (viewId) {
            case R.id.box_battery_progress:
                mBoxBatteryVisibility=visible;
                break;
            case R.id.right_earpods_battery_progress:
                mRightBatteryVisibility=visible;
                break;
            case R.id.left_earpods_battery_progress:
                mLeftBatteryVisibility=visible;
                break;
            case R.id.reconnect_btn:
                mReconnectBtnVisibility=visible;
                break;
            default:
                break;
        }
        // Asks the list to re-bind this item so onBindViewHolder applies the newly stored value.
        notifyHierarchyChanged();
    }

    /**
     * Same keyed pattern as setVisibility: the device name, status and reconnect button ids select
     * which stored text is replaced. The text is kept exactly as given, including null.
     */
    public void setText(@IdRes int viewId,final CharSequence text){
        switch (viewId) {
            case R.id.device_name:
                mDeviceNameText= text;
                break;
            case R.id.device_status:
                mDeviceStatusText= text;
                break;
            case R.id.reconnect_btn:
                mReconnectText= text;
                break;
            default:
                break;
        }
        notifyHierarchyChanged();
    }
    /**
     * An empty or null string leaves the previous value and skips the rebind. Otherwise the string
     * is parsed as a decimal integer, so "85" stores 85, while a non-numeric string such as "85%"
     * throws NumberFormatException before anything is stored.
     */
    public void setBoxBatteryValue(@Nullable String value) {
        if (TextUtils.isEmpty(value)){
            return;
        }
        mBoxBatteryValue=Integer.parseInt(value);
        notifyHierarchyChanged();
    }
    /**
     * Same rules as setBoxBatteryValue, for the right reading.
     */
    public void setRightBatteryValue(@Nullable String value) {
        if (TextUtils.isEmpty(value)){
            return;
        }
        mRightBatteryValue=Integer.parseInt(value);
        notifyHierarchyChanged();
    }
    /**
     * Same rules as setBoxBatteryValue, for the left reading.
     */
    public void setLeftBatteryValue(@Nullable String value) {
        if (TextUtils.isEmpty(value)){
            return;
        }
        mLeftBatteryValue=Integer.parseInt(value);
        notifyHierarchyChanged();
    }
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        Logs.d(TAG, "BatteyItemPreference onBindViewHolder ************");
        final View itemView = holder.itemView;
        mCommonItemLayout = (LinearLayout) itemView.findViewById(R.id.common_item_preference_container);
        mDeviceNameTv= (TextView) itemView.findViewById(R.id.device_name);
        mDeviceStatusTv=(TextView) itemView.findViewById(R.id.device_status);
        mLeftBatteryLayout=(RelativeLayout) itemView.findViewById(R.id.left_battery_layout);
        mRightBatteryLayout=(RelativeLayout) itemView.findViewById(R.id.right_battery_layout);
        mBoxBatteryPercentTv=(TextView) itemView.findViewById(R.id.box_battery_percent);
        mRightBatteryPercentTv=(TextView) itemView.findViewById(R.id.right_battery_percent);
        mLeftBatteryPercentTv=(TextView) itemView.findViewById(R.id.left_battery_percent);
        mPercentBoxTv=(TextView) itemView.findViewById(R.id.percent_box_tv);
        mPercentRightTv=(TextView) itemView.findViewById(R.id.percent_right_tv);
        mPercentLeftTv=(TextView) itemView.findViewById(R.id.percent_left_tv);
        mBoxBatteryIcon=(ImageView) itemView.findViewById(R.id.box_battery_icon);
        mRightBatteryIcon=(ImageView) itemView.findViewById(R.id.right_battery_icon);
        mLeftBatteryIcon=(ImageView) itemView.findViewById(R.id.left_battery_icon);
        mReconnectBtn=(TextView) itemView.findViewById(R.id.reconnect_btn);
        mBoxBatteryProgress=(CircleProgressBar) itemView.findViewById(R.id.box_battery_progress);
        mRightEarpodsBatteryProgress=(CircleProgressBar) itemView.findViewById(R.id.right_earpods_battery_progress);
        mLeftEarpodsBatteryProgress=(CircleProgressBar) itemView.findViewById(R.id.left_earpods_battery_progress);

        // The listener is attached only here, so a listener set after the row is bound takes
        // effect at the next bind.
        if (mReconnectBtn != null && mOnClickListener != null){
            mReconnectBtn.setOnClickListener(mOnClickListener);
        }
        if (mDeviceNameTv!=null){
            mDeviceNameTv.setText(mDeviceNameText);
        }
        if (mDeviceStatusTv!=null){
            mDeviceStatusTv.setText(mDeviceStatusText);
        }
        // Each side's outer layout follows that side's visibility. The box group has no outer
        // layout here, so its parts are toggled individually below.
        if (mLeftBatteryLayout!=null){
            mLeftBatteryLayout.setVisibility(mLeftBatteryVisibility);
        }
        if (mRightBatteryLayout!=null){
            mRightBatteryLayout.setVisibility(mRightBatteryVisibility);
        }
        // The percent number and the ring show the same integer: a stored 42 appears as the text
        // "42" and as progress 42.
        if (mBoxBatteryPercentTv!=null){
            mBoxBatteryPercentTv.setVisibility(mBoxBatteryVisibility);
            mBoxBatteryPercentTv.setText(String.valueOf(mBoxBatteryValue));
        }
        if (mRightBatteryPercentTv!=null){
            mRightBatteryPercentTv.setVisibility(mRightBatteryVisibility);
            mRightBatteryPercentTv.setText(String.valueOf(mRightBatteryValue));
        }
        if (mLeftBatteryPercentTv!=null){
            mLeftBatteryPercentTv.setVisibility(mLeftBatteryVisibility);
            mLeftBatteryPercentTv.setText(String.valueOf(mLeftBatteryValue));
        }

        // These percent labels follow their group's visibility but receive no text of their own.
        if (mPercentBoxTv!=null){
            mPercentBoxTv.setVisibility(mBoxBatteryVisibility);
        }

        if (mPercentRightTv!=null){
            mPercentRightTv.setVisibility(mRightBatteryVisibility);
        }

        if (mPercentLeftTv!=null){
            mPercentLeftTv.setVisibility(mLeftBatteryVisibility);
        }

        if (mBoxBatteryIcon!=null){
            mBoxBatteryIcon.setVisibility(mBoxBatteryVisibility);
        }
        if (mRightBatteryIcon!=null){
            mRightBatteryIcon.setVisibility(mRightBatteryVisibility);
        }
        if (mLeftBatteryIcon!=null){
            mLeftBatteryIcon.setVisibility(mLeftBatteryVisibility);
        }
        if (mReconnectBtn!=null){
            mReconnectBtn.setText(mReconnectText);
            mReconnectBtn.setVisibility(mReconnectBtnVisibility);
        }
        // setProgress receives the raw stored level; how that maps onto the ring is decided by
        // CircleProgressBar.
        if (mBoxBatteryProgress!=null){
            mBoxBatteryProgress.setVisibility(mBoxBatteryVisibility);
            mBoxBatteryProgress.setProgress(mBoxBatteryValue);
        }
        if (mRightEarpodsBatteryProgress!=null){
            mRightEarpodsBatteryProgress.setVisibility(mRightBatteryVisibility);
            mRightEarpodsBatteryProgress.setProgress(mRightBatteryValue);
        }
        if (mLeftEarpodsBatteryProgress!=null){
            mLeftEarpodsBatteryProgress.setVisibility(mLeftBatteryVisibility);
            mLeftEarpodsBatteryProgress.setProgress(mLeftBatteryValue);
        }
    }

    /**
     * Stores the listener for the reconnect button without requesting a rebind; it is attached in
     * onBindViewHolder.
     */
    public void  setOnClickListener (@Nullable View.OnClickListener clickListener) {
        mOnClickListener = clickListener;
    }


}
