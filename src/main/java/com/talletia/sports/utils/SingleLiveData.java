package com.talletia.sports.utils;

/**
 * Single-delivery LiveData used by the buds repository; the work is done by SingleLiveEventCommon.
 */
public class SingleLiveData<T> extends SingleLiveEventCommon<T> {
}
