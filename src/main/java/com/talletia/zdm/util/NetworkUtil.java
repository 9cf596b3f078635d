/*
 * Reports whether an active network exists and is connected; a missing ConnectivityManager or no
 * active network gives false.
 */
package com.talletia.zdm.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络工具类
 */
public class NetworkUtil {

    /**
     * 获取网络状态
     * @param context
     * @return 是否有网络：true-有网络；false-无网络
     */
    public static boolean isNetworkConnected(Context context){
        LogUtil.logDebug("AndroidNetwork.isNetworkConnected()");
        boolean isNetworkConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager != null){
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if(networkInfo != null){
                // An active network that is only connecting counts as not connected.
                isNetworkConnected = networkInfo.isConnected();
            }
        }
        LogUtil.logDebug("isNetworkConnected="+isNetworkConnected);
        return isNetworkConnected;
    }

}
