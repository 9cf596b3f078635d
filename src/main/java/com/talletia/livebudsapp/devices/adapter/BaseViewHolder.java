/*
 * Defines what a device list row holder must do: bind one DeviceInfo into its views. It also
 * defines listener interfaces that pass the row view and its DeviceInfo on a click or a long
 * click.
 */
package com.talletia.livebudsapp.devices.adapter;

import android.view.View;

import com.talletia.sports.devices.Data.DeviceInfo;

public abstract class BaseViewHolder {

    public abstract void onBindView(DeviceInfo obj);

    public interface OnItemClickListener {
        public void onItemClicked(View view, DeviceInfo obj);
    }

    public interface OnItemLongClickListener {
        /**
         * Called when an item is long clicked
         */
        public void onItemLongClicked(View view, DeviceInfo obj);
    }
}
