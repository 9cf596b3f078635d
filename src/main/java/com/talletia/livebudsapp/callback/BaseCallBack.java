/*
 * Callers receive either onError with a numeric code and message, or onSuccess with the typed
 * result.
 */
package com.talletia.livebudsapp.callback;

/**
 * 定义一个基础的接口回调接口，用于结果的通用回调
 */
public interface BaseCallBack<T>{
    void onError(int code, String message);
    void onSuccess(T data);
}
