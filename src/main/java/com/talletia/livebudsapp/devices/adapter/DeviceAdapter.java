/*
 * Backs a list of found devices with a synchronized list of DeviceInfo. It inflates each row once
 * and reuses its holder through the view tag. Tapping a row's radio button selects that device,
 * clears every other selection and then calls the click listener. onStatusChanged and
 * onDisconnection apply connection state from outside and refresh the list. Subclasses can swap
 * the row layout and the holder through getItemLayout and createViewHolder.
 */
package com.talletia.livebudsapp.devices.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.mifavor.widget.RadioButtonZTE;
import com.talletia.sports.ble.DeviceStatusController;
import com.talletia.sports.devices.Data.DeviceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DeviceAdapter extends BaseAdapter {

    /**
     * The synchronized wrapper guards single calls such as add, remove and get. Compound steps
     * like iteration need a lock on the list itself, which onStatusChanged takes.
     */
    protected final List<DeviceInfo> mDeviceList = Collections.synchronizedList(new ArrayList<>());

    protected BaseViewHolder.OnItemClickListener mOnItemClickListener;
    protected BaseViewHolder.OnItemLongClickListener mOnItemLongClickListener;
    /**
     * The device whose radio was last tapped. The next tap clears its mSelected flag, and
     * onDisconnection reads its mIsConnecting flag.
     */
    @Nullable
    private DeviceInfo mLastClickedDevice;

    public DeviceAdapter(BaseViewHolder.OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public DeviceAdapter(BaseViewHolder.OnItemClickListener onItemClickListener,
                         BaseViewHolder.OnItemLongClickListener onItemLongClickListener) {
        this.mOnItemClickListener = onItemClickListener;
        this.mOnItemLongClickListener = onItemLongClickListener;
    }

    @Override
    public int getCount() {
        return mDeviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDeviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever a device is removed or moved to
        // the top.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseViewHolder holder;

        // A new row gets a holder stored in its tag, and a recycled row takes its holder back from
        // the tag. Every recycled view must therefore have been created by this method.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(getItemLayout(), null);
            holder = createViewHolder(convertView, position);
            convertView.setTag(holder);
        } else {
            holder = (BaseViewHolder) convertView.getTag();
        }

        // Binding runs for new and recycled rows alike, so each row shows the device now at its
        // position.
        holder.onBindView((DeviceInfo) getItem(position));
        return convertView;
    }

    protected BaseViewHolder createViewHolder(View view, int position) {
        return new DeviceViewHolder(view, position);
    }

    protected int getItemLayout() {
        return R.layout.searched_device_info_layout;
    }


    /**
     * A device is added only if the list does not already contain an equal entry and its address
     * is neither null nor empty. The list refreshes even when nothing was added.
     */
    public void addNewDevice(DeviceInfo info) {
        if (!mDeviceList.contains(info)) {
            if (!TextUtils.isEmpty(info.mDeviceAddress)) {
                mDeviceList.add(info);
            }
        }
        notifyDataSetChanged();
    }

    public void clear() {
        mDeviceList.clear();
        notifyDataSetChanged();
    }

    public void removeDevice(DeviceInfo device) {
        // The entry to drop is found through DeviceInfo.equals.
        mDeviceList.remove(device);
        notifyDataSetChanged();
    }


    /**
     * Keeps one row's icon, title and radio button, plus the DeviceInfo last bound to that row.
     * This way the radio's click handler acts on whatever device the reused row shows now.
     */
    private class DeviceViewHolder extends BaseViewHolder {
        public ImageView mDeviceIcon;
        public TextView mDeviceTitle;
        public RadioButtonZTE mDeviceItemSelectRadio;

        private DeviceInfo mInfo;

        public DeviceViewHolder(View convertView, int position) {
            mDeviceIcon = (ImageView) convertView.findViewById(R.id.device_item_icon);
            mDeviceTitle = (TextView) convertView.findViewById(R.id.device_item_name);
            mDeviceItemSelectRadio = (RadioButtonZTE) convertView.findViewById(R.id.device_select_radio);
            // Only the radio button below changes the selection; a click on the row body does
            // nothing.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            mDeviceItemSelectRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logs.d("DDYYXX", "convertview.onclick ********");
                    // Taps are ignored before the row is first bound and when its device is
                    // already selected. Tapping the checked radio again therefore neither
                    // reselects nor notifies the listener.
                    if (mInfo != null && !mInfo.mSelected) {
                        // Selection flags are updated before the listener runs, so the listener
                        // already sees the new state.
                        onItemClicked(mInfo);
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClicked(view, mInfo);
                        }
                    }
                }
            });
        }

        @Override
        public void onBindView(DeviceInfo obj) {
            Logs.d("DYX", "onBindView *********");
            mInfo = obj;
            // A device type of 4096 gets the eb64g icon; every other type gets the eb66g icon.
            if (obj.mDeviceType == 4096) {
                mDeviceIcon.setBackgroundResource(R.drawable.device_item_small_eb64g);
            } else {
                mDeviceIcon.setBackgroundResource(R.drawable.device_item_small_eb66g);
            }
            // A null name leaves the title text unchanged.
            if (obj.mName != null) {
                mDeviceTitle.setText(obj.mName);
            }
            mDeviceItemSelectRadio.setChecked(obj.mSelected);
        }
    }

    /**
     * Clears the previous pick, marks the tapped device, then clears every entry not equal to it.
     * This also covers entries selected elsewhere. For example, with A selected and B and C
     * unselected, tapping C sets A false and C true, sets A and B false in the loop, and skips C.
     */
    private void onItemClicked(DeviceInfo clickedDevice) {
        if (mLastClickedDevice != null) {
            mLastClickedDevice.mSelected = false;
        }
        clickedDevice.mSelected = true;
        for (DeviceInfo info : mDeviceList) {
            if (info.equals(clickedDevice)) {
                continue;
            }
            info.mSelected = false;
        }
        notifyDataSetChanged();
        // Stored after the refresh so the next tap can clear it and onDisconnection can check it.
        mLastClickedDevice = clickedDevice;
    }

    public void onDisconnection() {
        // Nothing changes and no refresh happens unless the last tapped device is still marked as
        // connecting.
        if (mLastClickedDevice == null || !mLastClickedDevice.mIsConnecting) {
            return;
        }
        mLastClickedDevice.mIsConnecting = false;
        notifyDataSetChanged();
    }

    /**
     * 当连接状态改变时调用
     *
     * @param deviceMap         有状态的设备map
     * @param restoreConnection 连接上的设备是否需要放到第一位
     */
    public void onStatusChanged(Map<String, DeviceStatusController.DeviceStatus> deviceMap, boolean restoreConnection) {
        // A null map returns at once, without a refresh.
        if (deviceMap == null) {
            return;
        }

        DeviceInfo inf = null;
        synchronized (mDeviceList) {
            for (DeviceInfo info : mDeviceList) {
                DeviceStatusController.DeviceStatus status = deviceMap.get(info.mDeviceAddress);
                // A status applies only when it is found under the device's address and also
                // reports that same address.
                if (status != null && TextUtils.equals(info.mDeviceAddress, status.getDeviceAddress())) {
                    info.mIsConnected = status.isBound();
                    info.mIsConnecting = status.isConnecting();
                    // With restoreConnection on, the last bound device in list order wins. For
                    // example, if B and D are both bound, only D moves to the top.
                    if (restoreConnection && info.mIsConnected) {
                        inf = info;
                    }
                }
            }
            // The remove and the insert at index 0 both run under the list lock. Other
            // synchronized callers therefore never see the device missing between the two steps.
            if (inf != null) {
                mDeviceList.remove(inf);
                mDeviceList.add(0, inf);
            }
        }
        // The list refreshes even when no status matched.
        notifyDataSetChanged();
    }
}
