/*
 * Process-wide holder of LiveData streams that link scanning code to its observers. The streams
 * carry classic scan results, OTA scan results, a refresh signal raised when discovery times out,
 * and a user-cancelled-connecting flag. Producers such as ClassicSearchUtils read the current map,
 * add to it and post it back, while screens subscribe through the getters.
 */
package com.talletia.livebudsapp.budsdevice.source;

import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import com.talletia.sports.devices.Data.DeviceInfo;
import com.talletia.sports.utils.SingleLiveData;

import java.util.HashMap;

public class BudsDataRepository {
    private static final String TAG = "BudsDataRepository";
    @Nullable
    private static volatile BudsDataRepository sInstance = null;

    /**
     * Keyed by device address; ClassicSearchUtils.onDeviceFound puts entries into the map it reads
     * from here and posts that same map instance back.
     */
    private SingleLiveData<HashMap<String, DeviceInfo>> mScanResultList = new SingleLiveData<>();
    private MutableLiveData<HashMap<String, DeviceInfo> > mScanOtaResultMap = new MutableLiveData<>();
    private SingleLiveData<Boolean> mIsTimeOutToRefresh = new SingleLiveData<>();
    private SingleLiveData<Boolean> mIsUserCancelConnecting = new SingleLiveData<>();

    /**
     * 获取单例对象
     */
    public static BudsDataRepository getInstance() {
        // Double-checked locking: the volatile field lets later calls skip the lock once the
        // instance exists, and the second null check inside the lock stops two threads that both
        // saw null from creating two repositories.
        if (null == sInstance) {
            synchronized (BudsDataRepository.class) {
                if (null == sInstance) {
                    sInstance = new BudsDataRepository();
                }
            }
        }
        return sInstance;
    }

    public SingleLiveData<HashMap<String, DeviceInfo>> getmScanResultList() {
        return mScanResultList;
    }


    public MutableLiveData<HashMap<String, DeviceInfo>> getScanOtaResultMap() {
        return mScanOtaResultMap;
    }

    /**
     * Typed as MutableLiveData so callers can post to it; ClassicSearchUtils posts true here when
     * a classic discovery run times out.
     */
    public MutableLiveData<Boolean> getTimeOutToRefreshLiveData() {
        return mIsTimeOutToRefresh;
    }

    public MutableLiveData<Boolean> getIsUserCancelConnectingLiveData() {
        return mIsUserCancelConnecting;
    }


}
