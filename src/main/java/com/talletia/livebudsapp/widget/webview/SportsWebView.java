/*
 * A WebView that turns on JavaScript, DOM storage, database and zoom settings, adds its own
 * progress bar as a child, and keeps an inflated error layout ready to swap in. Page state comes
 * from outside callers: onPageStarted clears the error flag when online, onLoadError sets it, and
 * onPageFinished reads it. On error, onPageFinished hides the web view and attaches the error
 * layout to the web view's parent; otherwise it shows the web view and detaches the layout.
 * Tapping the error layout calls onReloadClick. A static timestamp shared by all instances
 * throttles the network error toast.
 */
package com.talletia.livebudsapp.widget.webview;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.LoginUtils;
import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.sports.utils.Utils;

public class SportsWebView extends WebView {
    private static final String TAG = "SportsWebView";

    private Context mContext;
    private ProgressView mProgressView;
    private ViewGroup mErrorLayout;
    /**
     * Starts true, so a page that finishes before onPageStarted has seen a connection is treated
     * as failed.
     */
    private boolean mLoadError = true;
    /**
     * Set by onReloadClick and cleared in onPageFinished; it blocks stacked reloads and selects
     * the error layout's text.
     */
    private boolean mIsLoading = false;
    private static final String DATABASE_PATH_NAME = "database";
    private static final String APPCACHE_PATH_NAME = "app_cache";
    /**
     * Minimum gap in milliseconds between two network error toasts.
     */
    private static final int SHORT_DELAY = 2000;
    /**
     * Static, so the throttle applies across all instances.
     */
    private static long mToastShowTime;

    public SportsWebView(Context context) {
        this(context, null);
    }

    public SportsWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SportsWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // setForceDarkAllowed exists only from Android Q; turning it off stops the system from
        // auto-darkening this view while the app is in dark mode.
        if (Utils.isDarkMode(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setForceDarkAllowed(false);
        }
        mContext = context;
        // mContext must be set first because initProgressView reads it.
        init();
    }

    private void init() {
        initSettings();
        initProgressView();
        initErrorLayout();
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    private void initSettings() {
        WebSettings settings = getSettings();
        //开启javascript
        settings.setJavaScriptEnabled(true);
        //打开本地缓存提供JS调用,至关重要
        settings.setDomStorageEnabled(true);
        //开启数据库
        settings.setDatabaseEnabled(true);
        settings.setSupportMultipleWindows(false);
        //设置数据库缓存路径，并非文件访问路径
        settings.setDatabasePath(getContext().getDir(DATABASE_PATH_NAME, Context.MODE_PRIVATE).getPath());
        //启用内置缩放机制
        settings.setBuiltInZoomControls(true);
        //隐藏原生的缩放控件
        settings.setDisplayZoomControls(false);
        //让WebView支持可以调理的窗口
        settings.setUseWideViewPort(true);
        //缩放至屏幕的大小,这是针对无法自适应的网页
        settings.setLoadWithOverviewMode(true);
        //允许js弹出窗口
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
    }

    private void initProgressView() {
        mProgressView = new ProgressView(mContext);
        // The dimension is used as the bar's height, truncated from float to int pixels.
        int height = (int) (mContext.getResources().getDimension(R.dimen.favorite_loading_progress_width));
        mProgressView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        mProgressView.setColor(mContext.getResources().getColor(R.color.favorite_web_view_progress_color, /* theme= */ null));
        // Added as a child of the WebView, so the bar is drawn over the page content.
        addView(mProgressView);
    }

    private void initErrorLayout() {
        // Inflated without a parent and not attached here; onPageFinished attaches it to the web
        // view's parent only when a load fails.
        mErrorLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.webview_load_error_layout, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mErrorLayout.setLayoutParams(params);
        mErrorLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                onReloadClick();
            }
        });
    }

    public ProgressView getProgressView() {
        return mProgressView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Offline taps only show the throttled toast; a reload starts only when online and no reload
     * is already running.
     */
    public void onReloadClick() {
        boolean isNetOK = LoginUtils.isNetworkConnected(getContext());
        if (!isNetOK) {
            showNetErrorToast(getContext());
        }
        // For example, a second tap while online but with mIsLoading still true does nothing until
        // onPageFinished clears the flag.
        boolean needReload = isNetOK && !mIsLoading;
        Logs.d(TAG, "onReloadClick needReload= " + needReload + " isNetOK= " + isNetOK);
        if (needReload) {
            mIsLoading = true;
            // mIsLoading is set before this call so the error layout shows the loading string
            // during the reload.
            updateErrorLayoutText();
            reload();
        }
    }

    /**
     * Only records the failure; the switch to the error layout waits for onPageFinished.
     */
    public void onLoadError() {
        Logs.d(TAG, "onLoadError");
        mLoadError = true;
    }

    private void updateErrorLayoutText() {
        if (mErrorLayout == null) {
            return;
        }
        ((TextView) mErrorLayout.findViewById(R.id.error_text))
            .setText(mIsLoading ? R.string.fav_net_loading : R.string.web_error_text_reason);
    }

    public boolean isInErrorMode() {
        return mLoadError;
    }

    /**
     * Clears the error flag only when online; an offline start leaves the flag as it was.
     */
    public void onPageStarted(final String url) {
        boolean isNetOk = LoginUtils.isNetworkConnected(getContext());
        Logs.d(TAG, "onPageStarted isNetOk= " + isNetOk + " url=" + url);
        if (isNetOk) {
            mLoadError = false;
        }
    }

    public void onPageFinished(final String url) {
        Logs.d(TAG, "onPageFinished url=" + url);
        // Cleared before updateErrorLayoutText so the text goes back to the error reason.
        mIsLoading = false;
        if (mErrorLayout != null) {
            updateErrorLayoutText();
            if (mLoadError) {
                setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.VISIBLE);
                // Attached only once and only when the parent is a ViewGroup; addView puts it
                // last, above earlier siblings.
                if (mErrorLayout.getParent() == null && getParent() instanceof ViewGroup) {
                    ((ViewGroup) getParent()).addView(mErrorLayout);
                }
            } else {
                setVisibility(View.VISIBLE);
                mErrorLayout.setVisibility(View.GONE);
                // Detached on success so it no longer occupies the parent.
                if (mErrorLayout.getParent() != null && mErrorLayout.getParent() instanceof ViewGroup) {
                    ((ViewGroup) mErrorLayout.getParent()).removeView(mErrorLayout);
                }
            }
        }
    }

    /**
     * Re-inflates the error layout for the new configuration, but only while it is attached at an
     * index above 0; the fresh view is appended at the end of the same parent.
     */
    public void onConfigurationChanged() {
        ViewGroup mErrorViewParentView = (ViewGroup) mErrorLayout.getParent();
        if (mErrorViewParentView != null && mErrorViewParentView.indexOfChild(mErrorLayout) > 0) {
            mErrorViewParentView.removeView(mErrorLayout);
            initErrorLayout();
            mErrorViewParentView.addView(mErrorLayout);
        }
    }

    public static void showNetErrorToast(Context context) {
        long currentTime = System.currentTimeMillis();
        // The first call always shows a toast because the timestamp starts at 0; Math.abs also
        // lets a toast through after a clock jump backwards of more than two seconds.
        if (Math.abs(currentTime - mToastShowTime) > SHORT_DELAY) {
            Toast.makeText(context, R.string.net_connected_error, Toast.LENGTH_SHORT).show();
            mToastShowTime = currentTime;
        }
    }
}
