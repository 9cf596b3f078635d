/*
 * Gives code in this package static access to the application Context held by LivebudsApplication.
 */
package com.talletia.zdm.application;

import android.content.Context;

import com.talletia.livebudsapp.LivebudsApplication;

// 用来访问全局上下文
public class AppContextHolder {
    public static Context getContext() {
        return LivebudsApplication.sAppContext;
    }
}
