/*
 * Shows a full-size error view in place of a content group when the network is down or an error is
 * forced, and swaps back once a connection is found. The static entry point looks for an existing
 * error view inside the main layout by id, inflating and attaching one only when first needed. It
 * then sets the error view and the content group to opposite visibilities. An error view created
 * this way remembers the main layout, content group and callback, so tapping it reruns the same
 * check with forcing off and then either notifies the callback or shows a toast.
 */
package com.talletia.livebudsapp.widget.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.LoginUtils;

public class NetErrorLayout extends LinearLayout {
    private ViewGroup mParent;
    private ViewGroup mContentGroup;
    private Callback mCallback;

    public NetErrorLayout(Context context) {
        this(context, null);
    }

    public NetErrorLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetErrorLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns true when connected and no error was forced, meaning the content is now shown; false
     * means the error view is now visible.
     */
    public static boolean initNetErrorLayoutIfNeed(Context context, boolean forceError,
                                                   ViewGroup mainLayout, ViewGroup contentGroup, @Nullable Callback callback) {
        NetErrorLayout errorLayout = mainLayout.findViewById(R.id.net_error_layout);
        return NetErrorLayout.refreshViewState(context, forceError, mainLayout, contentGroup,
            errorLayout, callback);
    }

    private static boolean refreshViewState(Context context, boolean forceError, ViewGroup mainLayout, ViewGroup contentGroup, NetErrorLayout errorLayout, @Nullable Callback callback) {
        // forceError short-circuits the connectivity check, so the error view is shown even while
        // online.
        boolean netEnable = !forceError && LoginUtils.isNetworkConnected(context);
        if (!netEnable) {
            if (errorLayout == null) {
                // The cast holds only if the layout's root is a NetErrorLayout; inflating with a
                // null parent drops the root's layout params, which is why MATCH_PARENT params are
                // set below.
                errorLayout = (NetErrorLayout) LayoutInflater.from(context).inflate(R.layout.webview_load_error_layout, null);
                errorLayout.setViews(mainLayout, contentGroup, callback);
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
                errorLayout.setLayoutParams(layoutParams);
                mainLayout.addView(errorLayout);
            }
            errorLayout.setVisibility(View.VISIBLE);
            contentGroup.setVisibility(View.GONE);
        } else {
            // If no error view was ever added there is nothing to hide, and only the content group
            // is made visible.
            if (errorLayout != null) {
                errorLayout.setVisibility(View.GONE);
            }
            contentGroup.setVisibility(View.VISIBLE);
        }
        return netEnable;
    }

    /**
     * Only views created in refreshViewState get these references, so a view found by id that was
     * not created there keeps null fields and its clicks do nothing.
     */
    private void setViews(ViewGroup mainLayout, ViewGroup contentGroup, Callback callback) {
        mParent = mainLayout;
        mContentGroup = contentGroup;
        mCallback = callback;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Registered after inflation finishes, so views built from XML get the listener too.
        setOnClickListener(view -> onClick(view));
    }

    private void onClick(View view) {
        // Guards views that never went through setViews.
        if (mParent == null || mContentGroup == null) {
            return;
        }
        boolean refreshResult = NetErrorLayout.refreshViewState(getContext(),
            false, mParent, mContentGroup, this, mCallback);
        // The views were already swapped by the refresh; the callback fires only when a connection
        // was found.
        if (refreshResult) {
            if (mCallback != null) {
                mCallback.onClickToRefresh();
            }
        } else {
            Toast.makeText(getContext(), R.string.net_connected_error, Toast.LENGTH_SHORT).show();
        }
    }

    public interface Callback {
        void onClickToRefresh();
    }
}
