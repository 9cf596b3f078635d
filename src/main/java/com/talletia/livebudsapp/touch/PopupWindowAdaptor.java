/*
 * Backs a popup list of radio-button options for one headset touch gesture and pushes the chosen
 * option to the connected device. setDataList turns the option labels into PopupItemBean rows,
 * with exactly one row checked when the given position is in range. The RecyclerView then renders
 * those rows through onCreateViewHolder and onBindViewHolder. A click checks only the tapped row,
 * stores its position under the key given to setTypeKey, refreshes the restore menu and redraws
 * the list. sendFunctionChangeToEarpods then turns that key and position into one or two
 * setFunctionSettingsControl calls plus a statistics event, and the popup is dismissed. setTypeKey
 * and setDataList must both have run before a row can be clicked, because the click handler reads
 * mTypeKey and mDataList at click time.
 */
package com.talletia.livebudsapp.touch;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.GlobalConfigSpUtil;
import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.livebudsapp.statistic.ReyunUtils;
import com.talletia.mifavor.widget.RadioButtonZTE;
import com.talletia.mifavor.widget.ZTEPopupWindow;
import com.talletia.sports.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter state is the row list and the gesture key; the popup reference is used only to close the
 * popup after a choice.
 */
public class PopupWindowAdaptor extends RecyclerView.Adapter<PopupWindowAdaptor.ItemViewHolder> {

    /**
     * Not null-checked anywhere, so a null popup passed to the constructor fails only when a row
     * is clicked and dismiss is reached.
     */
    private ZTEPopupWindow mPopupWindow;


    /**
     * Rows as currently shown. setDataList rebuilds this list from scratch, and the click handler
     * edits its flags in place without changing order. Outside those edits at most one bean has
     * mChecked set.
     */
    private List<PopupItemBean> mDataList = new ArrayList<>();
    /**
     * Does two jobs: it names the stored preference for the chosen position, and it selects the
     * outer branch in sendFunctionChangeToEarpods. It must equal one of that method's eight case
     * labels for a click to reach the device.
     */
    private String mTypeKey = "";

    /**
     * Tag for the debug line written at the start of each send.
     */
    private static final String TAG = "PopupWindowAdaptor";

    /**
     * The popup is kept for the adapter's whole lifetime; the same instance is dismissed after
     * every completed click.
     */
    public PopupWindowAdaptor(ZTEPopupWindow popupWindow) {
        mPopupWindow = popupWindow;
    }

    /**
     * Does not notify the adapter, so call it before the adapter is attached or call
     * notifyDataSetChanged afterwards. position marks the initially checked row. For labels [A, B,
     * C] and position 1 the beans are (A,false), (B,true), (C,false). A position outside
     * 0..size-1, such as -1, leaves every row unchecked.
     */
    public void setDataList(List<String> list, int position) {
        // Clearing first makes each call a replacement rather than an append, so repeated calls
        // never duplicate rows. Because it runs before list.size(), a null list still empties the
        // current rows before the NullPointerException.
        mDataList.clear();

        for (int i = 0; i < list.size(); i++) {
            PopupItemBean bean;
            // Selection follows the index, not the text, so duplicate labels still give only one
            // checked row.
            if (i != position) {
                bean = new PopupItemBean(list.get(i), false);
            } else {
                bean = new PopupItemBean(list.get(i), true);
            }
            mDataList.add(bean);
        }
    }

    /**
     * Only stored here. It takes effect on the next click, where it becomes the preference name
     * and picks the gesture branch of sendFunctionChangeToEarpods.
     */
    public void setTypeKey(String key) {
        this.mTypeKey = key;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with no parent, so the layout_ attributes on the item root are not turned into
        // layout params here. RecyclerView gives the view its layout manager's default params when
        // it is attached.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.headset_touch_popup_window_item, null);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, final int position) {
        // All bound state comes from the bean, so a recycled holder never keeps the previous row's
        // label or check mark.
        final PopupItemBean itemBean = mDataList.get(position);
        holder.itemRadioButton.setText(itemBean.mValue);
        holder.itemRadioButton.setChecked(itemBean.mChecked);
        // The lambda captures the bind-time position. That stays valid because the handler only
        // flips flags and never reorders mDataList, and the notifyDataSetChanged below rebinds
        // each visible row with a fresh listener.
        holder.itemRadioButton.setOnClickListener(v -> {
            //点击后更新被选中的Item
            for (int i = 0; i < mDataList.size(); i++) {
                // Clearing every flag before setting one keeps exactly one checked row, even when
                // setDataList started with none checked.
                mDataList.get(i).mChecked = false;
            }
            // For example, tapping the third of six rows leaves only mDataList.get(2).mChecked
            // true.
            mDataList.get(position).mChecked = true;
            //保存到SharedPreferences中
            GlobalConfigSpUtil.putInt(mTypeKey, position);
            // The position for this gesture was just stored under mTypeKey, so tapping row 4
            // stores 4 there. This second write is a single flag that is set whatever the gesture
            // key is.
            GlobalConfigSpUtil.putBoolean("is_set_headset_touch_operation", true);
            // A static call, so the adapter needs no reference to the activity. It runs after both
            // values above are written.
            AdvancedHeadsetTouchActivity.updateRestoreMenu();
            // A full rebind is needed because setChecked is applied only in onBindViewHolder.
            // Without it, the previously checked radio button would keep its state on screen.
            notifyDataSetChanged();
            // Runs after the preference writes and the redraw. If it throws, the choice is already
            // saved and the popup stays open, because dismiss is not reached.
            sendFunctionChangeToEarpods(mTypeKey, position);
            mPopupWindow.dismiss();
        });


    }

    /**
     * Counts the rows built by the latest setDataList. The field starts as an empty list, so the
     * count is 0 until setDataList fills it.
     */
    @Override
    public int getItemCount() {
        if (mDataList != null) {
            return mDataList.size();
        }
        return 0;
    }

    /**
     * Holds just the radio button, so the view lookup runs once per created item view rather than
     * on every bind.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        private RadioButtonZTE itemRadioButton;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            // The item layout must contain a view with id item_radio_button that can be cast to
            // RadioButtonZTE. A missing id leaves null and fails at setText during binding; a
            // different view type fails the cast here.
            itemRadioButton = itemView.findViewById(R.id.item_radio_button);

        }
    }

    /**
     * Turns a gesture key and an option position into device commands and a statistics event. Each
     * gesture has a first code, which receives index in every case, and for most options also a
     * second code with its own value. Every command goes through the current watch's
     * function-settings operator, looked up again for each call. Example: key
     * single_click_left_ear at position 3 sends ("01","01"), then ("09","08"), then reports
     * left_single_click_function as play_pause_answer_end. An unmatched key or position sends
     * nothing, and a null key throws from the string switch.
     */
    private void sendFunctionChangeToEarpods(String key, int position) {
        // Carries the value for the first code only; it is neither returned nor stored. The second
        // code uses its own literal, which differs from index at positions 3 to 5 of single and
        // double click and at position 1 of triple click and long press.
        String index = "";
        // Logged once per call, before the key is checked, so it appears even when nothing is
        // sent.
        Logs.d(TAG, "sendFunctionChangeToEarPods ***********");
        // In every branch the second code reads as the first code plus 8 in hex, for example "01"
        // with "09" and "08" with "10". Every statistics event uses the same event name, with a
        // gesture label and an option label as its pair.
        switch (key) {
            // First code "01", second code "09". There are six options, positions 0 to 5.
            case "single_click_left_ear":
                switch (position) {
                    case 0:
                        index = "00";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("01", index);
                        // Position 0 sends "00" on both codes.
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("09", "00");
                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("left_single_click_function", "no_response"));
                        break;
                    case 1:
                        index = "06";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("01", index);
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("09", "06");

                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("left_single_click_function", "volume_reduction"));
                        break;
                    case 2:
                        index = "05";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("01", index);
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("09", "05");

                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("left_single_click_function", "volume_increase"));
                        break;
                    case 3:
                        index = "01";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("01", index);
                        // Position 3 is where the two values split: "01" goes on the first code
                        // but "08" on the second.
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("09", "08");

                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("left_single_click_function", "play_pause_answer_end"));
                        break;
                    case 4:
                        index = "02";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("01", index);
                        // Positions 4 and 5 put "00" on the second code, the same value position 0
                        // uses there, while the first code gets "02" or "03".
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("09", "00");

                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("left_single_click_function", "last_song"));
                        break;
                    case 5:
                        index = "03";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("01", index);
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("09", "00");

                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("left_single_click_function", "next_song"));
                        break;
                }
                // This outer break stops control from falling into the right-ear case and sending
                // its commands as well.
                break;
            // First code "04", second code "0C". The position-to-value table and option labels are
            // the same as for the left single click; only the codes and the right_ label prefix
            // change.
            case "single_click_right_ear":
                switch (position) {
                    case 0:
                        index = "00";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("04", index);
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("0C", "00");
                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("right_single_click_function", "no_response"));
                        break;
                    case 1:
                        index = "06";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("04", index);
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("0C", "06");

                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("right_single_click_function", "volume_reduction"));
                        break;
                    case 2:
                        index = "05";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("04", index);
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("0C", "05");

                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("right_single_click_function", "volume_increase"));
                        break;
                    case 3:
                        index = "01";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("04", index);
                        // As on the left, position 3 sends "01" on the first code and "08" on the
                        // second.
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("0C", "08");

                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("right_single_click_function", "play_pause_answer_end"));
                        break;
                    case 4:
                        index = "02";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("04", index);
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("0C", "00");

                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("right_single_click_function", "last_song"));
                        break;
                    case 5:
                        index = "03";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("04", index);
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("0C", "00");
                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("right_single_click_function", "next_song"));
                        break;
                }
                // A position of 6 or more matches no inner case here, so only this break runs and
                // nothing is sent or reported, though the click handler has already stored the
                // position.
                break;
            // First code "02", second code "0A", using the same six-value table as single click.
            case "double_click_left_ear":
                switch (position) {
                    case 0:
                        index = "00";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("02", index);
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("0A", "00");
                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("left_double_click_function", "no_response"));
                        break;
                    case 1:
                        index = "06";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("02", index);
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("0A", "06");

                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("left_double_click_function", "volume_reduction"));
                        break;
                    case 2:
                        index = "05";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("02", index);
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("0A", "05");

                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("left_double_click_function", "volume_increase"));
                        break;
                    case 3:
                        index = "01";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("02", index);
                        // Position 3 again pairs "01" on the first code with "08" on the second.
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("0A", "08");

                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("left_double_click_function", "play_pause_answer_end"));
                        break;
                    case 4:
                        index = "02";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("02", index);
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("0A", "00");

                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("left_double_click_function", "last_song"));
                        break;
                    case 5:
                        index = "03";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("02", index);
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("0A", "00");
                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("left_double_click_function", "next_song"));
                        break;
                }
                break;
            // First code "05", second code "0D". Positions 1 and 2 send the same value on both codes.
            case "double_click_right_ear":
                switch (position) {
                    case 0:
                        index = "00";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("05", index);
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("0D", "00");
                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("right_double_click_function", "no_response"));
                        break;
                    case 1:
                        index = "06";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("05", index);
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("0D", "06");

                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("right_double_click_function", "volume_reduction"));
                        break;
                    case 2:
                        index = "05";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("05", index);
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("0D", "05");

                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("right_double_click_function", "volume_increase"));
                        break;
                    case 3:
                        index = "01";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("05", index);
                        // Positions 3 to 5 follow the same split as the other click gestures:
                        // "08", "00" and "00" on the second code.
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("0D", "08");

                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("right_double_click_function", "play_pause_answer_end"));
                        break;
                    case 4:
                        index = "02";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("05", index);
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("0D", "00");

                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("right_double_click_function", "last_song"));
                        break;
                    case 5:
                        index = "03";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("05", index);
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("0D", "00");
                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("right_double_click_function", "next_song"));
                        break;
                }
                break;
            // First code "03", second code "0B". There are only four options, and the values
            // differ from the click gestures: position 1 sends "0C" on the first code and "09" on
            // the second.
            case "triple_click_left_ear":
                switch (position) {
                    case 0:
                        index = "00";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("03", index);
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("0B", "00");
                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("left_triple_click_function", "no_response"));
                        break;
                    case 1:
                        index = "0C";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("03", index);
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("0B", "09");

                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("left_triple_click_function", "mode_switch_reject_call"));
                        break;
                    case 2:
                        // Positions 2 and 3 make a single setFunctionSettingsControl call. Nothing
                        // is written to "0B" for them.
                        index = "07";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("03", index);

                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("left_triple_click_function", "game_mode"));
                        // Positions 4 and 5 have no case here, so a six-row list under this key
                        // would store the choice but send nothing and report nothing.
                        break;
                    case 3:
                        index = "04";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("03", index);

                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("left_triple_click_function", "wake_up_voice_assistant"));
                        break;
                }
                break;
            // First code "06", second code "0E", with the same four-option table as the left
            // triple click.
            case "triple_click_right_ear":
                switch (position) {
                    case 0:
                        index = "00";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("06", index);
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("0E", "00");
                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("right_triple_click_function", "no_response"));
                        break;
                    case 1:
                        index = "0C";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("06", index);
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("0E", "09");

                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("right_triple_click_function", "mode_switch_reject_call"));
                        break;
                    case 2:
                        // Positions 2 and 3 again make one call only, on "06".
                        index = "07";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("06", index);

                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("right_triple_click_function", "game_mode"));
                        break;
                    case 3:
                        index = "04";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("06", index);

                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("right_triple_click_function", "wake_up_voice_assistant"));
                        break;
                }
                break;
            // Uses the four-option table of triple click with first code "07" and second code
            // "0F". Its statistics labels read long_click, while the key reads long_press.
            case "long_press_left_ear":
                switch (position) {
                    case 0:
                        index = "00";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("07", index);
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("0F", "00");
                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("left_long_click_function", "no_response"));
                        break;
                    case 1:
                        index = "0C";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("07", index);
                        // As with triple click, position 1 pairs "0C" on the first code with "09"
                        // on the second.
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("0F", "09");

                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("left_long_click_function", "mode_switch_reject_call"));
                        break;
                    case 2:
                        // Only "07" goes to the first code; there is no second command for this
                        // option.
                        index = "07";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("07", index);
                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("left_long_click_function", "game_mode"));
                        break;
                    case 3:
                        index = "04";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("07", index);

                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("left_long_click_function", "wake_up_voice_assistant"));
                        break;
                }
                break;
            // First code "08", second code "10", the last pair of codes.
            case "long_press_right_ear":
                switch (position) {
                    case 0:
                        index = "00";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("08", index);
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("10", "00");
                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("right_long_click_function", "no_response"));
                        break;
                    case 1:
                        index = "0C";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("08", index);
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("10", "09");

                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("right_long_click_function", "mode_switch_reject_call"));
                        break;
                    case 2:
                        index = "07";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("08", index);
                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("right_long_click_function", "game_mode"));
                        break;
                    case 3:
                        // Position 3 sends "04" on "08" only.
                        index = "04";
                        //1、向耳机侧发送控制命令
                        WatchManager.get().getCurWatch().getFunctionSettingsOperator().setFunctionSettingsControl("08", index);
                        //2、上报统计事件
                        ReyunUtils.getInstance().pushData("headset_function_settings_event",
                                new Pair<>("right_long_click_function", "wake_up_voice_assistant"));
                        break;
                }
                // Last outer break. A key matching none of the eight cases skips the whole switch,
                // so the method returns after the log line.
                break;
        }
    }
}
