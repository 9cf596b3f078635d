/*
 * Lets a RecyclerView or ViewPager2 show a list of items that describe themselves. Each
 * BaseAdapterData names a layout resource. The adapter reports that id as the item's view type,
 * inflates it in onCreateViewHolder and hands binding back to the item. Items are appended with
 * addItemData or removed all at once with clearData, and each call sends the matching change
 * notice.
 */
package com.talletia.livebudsapp.recyclerView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over items of several kinds: each item carries its layout id, which is
 * also its view type, and binds its own row.
 */
public class CommonAdapter extends RecyclerView.Adapter<CommonAdapter.BaseViewHolder> {
    protected final Context mContext;
    protected List<BaseAdapterData> mDataList = new ArrayList<>();

    public CommonAdapter(Context context) {
        mContext = context;
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is the layout id from getItemViewType, so it is inflated as is. Passing false
        // leaves attaching the view to the RecyclerView.
        View view = LayoutInflater.from(mContext).inflate(viewType, parent, false);
        return new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        // The whole item list is passed as payloads, not RecyclerView's partial-change payloads,
        // so an item can look at the other items.
        mDataList.get(position).onBindViewHolder(holder, position, mDataList);
    }

    @Override
    public int getItemViewType(int position) {
        // Items with the same layout share a view type and may reuse each other's holders. Each
        // item's bind must therefore set every view it relies on.
        return mDataList.get(position).getLayoutResId();
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    public void addItemData(BaseAdapterData data) {
        mDataList.add(data);
        // size-1 is the new item's position, so only that row is announced as inserted instead of
        // rebinding the whole list.
        notifyItemInserted(mDataList.size() - 1);
    }

    public void clearData() {
        mDataList.clear();
        // No positions remain after clearing, so a full data-set change is signalled instead of
        // per-item removals.
        notifyDataSetChanged();
    }

    /**
     * One item of the list: its layout and how it fills that layout.
     */
    public abstract static class BaseAdapterData {
        private final int mLayoutResId;

        public BaseAdapterData(int layoutResId) {
            mLayoutResId = layoutResId;
        }

        public int getLayoutResId() {
            return mLayoutResId;
        }

        public abstract void onBindViewHolder(@NonNull BaseViewHolder holder, int position,
                                              List<BaseAdapterData> payloads);
    }

    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        public View getView() {
            return itemView;
        }
    }
}
