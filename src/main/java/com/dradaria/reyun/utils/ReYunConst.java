package com.dradaria.reyun.utils;

/** Constants shared by the ReYun analytics SDK. */
public class ReYunConst {
    public static final String TAG = "ReYunSDK";
}
