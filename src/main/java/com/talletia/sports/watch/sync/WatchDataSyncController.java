/*
 * Runs a fixed sequence of data-sync steps for the current watch as a linked chain of SyncHandler
 * nodes, each wrapping an operator taken from WatchManager. syncWatchData rebuilds the middle of
 * the chain between a reusable header and tail, checks Bluetooth, then starts the header; every
 * step moves on to the next only when its proxy calls back. A failed step is retried once before
 * the chain continues, and the tail runs the post-sync device checks. isSyncing and cancelSync
 * walk the same list through mNext, and the controller itself is a lazily created singleton.
 */
package com.talletia.sports.watch.sync;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talletia.livebudsapp.LivebudsApplication;
import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.sports.ble.CmdTransmissionController;
import com.talletia.sports.watch.WatchManager;
import com.talletia.zdm.application.service.ZdmServiceCaller;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class WatchDataSyncController {
    private static final String TAG_DEBUG = "WatchDataSyncController";
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * controller.
     */
    private static volatile WatchDataSyncController sWatchDataSyncController;

    private WatchManager mWatchManager;
    private SyncHandler mSyncHandlerHeader;
    private SyncHandler mSyncHandlerTail;
    private SyncHandler mSyncTrigger;

    /**
     * mWatchManager must be set before the sentinels are built, because initSyncTrigger later
     * reads operators from it.
     */
    private WatchDataSyncController() {
        mWatchManager = WatchManager.get();
        intSyncController();
    }

    /**
     * Double-checked locking: the outer check avoids taking the lock once the instance exists, and
     * the inner check stops two racing threads from each creating one.
     */
    public static WatchDataSyncController getInstance() {
        if (sWatchDataSyncController == null) {
            synchronized (WatchDataSyncController.class) {
                if (sWatchDataSyncController == null) {
                    sWatchDataSyncController = new WatchDataSyncController();
                }
            }
        }
        return sWatchDataSyncController;
    }

    // Builds the chain: header -> status -> function settings -> denoise settings -> info -> tail
    private void initSyncTrigger() {
        // The header and tail objects are reused, but new handlers are created for the four
        // operators on every call, and setNext returns its argument, so each call links header to
        // status and so on down to the tail.
        mSyncTrigger = mSyncHandlerHeader;
        mSyncTrigger
                .setNext(new SyncHandler(mWatchManager.getStatusReadOperator()))
                .setNext(new SyncHandler(mWatchManager.getFunctionSettingsOperator()))
                .setNext(new SyncHandler(mWatchManager.getDenoiseAndSettingsOperator()))
                .setNext(new SyncHandler(mWatchManager.getInfoReadOperator()))
                .setNext(mSyncHandlerTail);
        Logs.d(TAG_DEBUG, "initSyncTrigger triggerList = " + getSyncTriggerListStr(mSyncTrigger));
    }

    /**
     * Joins the mTAG of each node from the given one to the end, one per line; proxy nodes take
     * their proxy's class simple name and the two sentinels get fixed names.
     */
    private String getSyncTriggerListStr(SyncHandler trigger) {
        String triggerListStr = "";
        SyncHandler tmpTrigger = trigger;
        while (tmpTrigger != null) {
            triggerListStr = triggerListStr + tmpTrigger.mTAG + "\n";
            tmpTrigger = tmpTrigger.mNext;
        }
        return triggerListStr;
    }

    /**
     * Both sentinels have no proxy, so their super.syncStart goes straight to syncNext; the header
     * therefore starts the first real step before onSyncStarted runs, and the tail, having no next
     * node, only clears its flag before onSyncDone runs.
     */
    private void intSyncController() {
        mSyncHandlerHeader = new SyncHandler(null) {
            @Override
            protected void syncStart() {
                super.syncStart();
                onSyncStarted();
            }
        };
        mSyncHandlerHeader.mTAG = "mSyncHandlerHeader";

        mSyncHandlerTail = new SyncHandler(null) {
            @Override
            protected void syncStart() {
                super.syncStart();
                onSyncDone();
            }
        };
        mSyncHandlerTail.mTAG = "mSyncHandlerTail";
    }

    private void onSyncDone() {
        Log.e(TAG_DEBUG, "onSyncDone: sync device data done!");
        // When the device state is not normal, a tws_status of "01" resets BES OTA and requests
        // device binding, any other status rechecks the watch state, and a null map does nothing;
        // a normal device just requests binding.
        if (mWatchManager.getCurWatch().isDeviceStateNotNormal()) {
            HashMap<String, String> versionAndOtaAddressMap = mWatchManager.getCurWatch().getVersionAndOtaAddressMap();
            if (versionAndOtaAddressMap != null) {
                String TWS_STATUS = versionAndOtaAddressMap.get("tws_status");
                Log.d(TAG_DEBUG, "onSyncDone: TWS_STATUS = " + TWS_STATUS);
                if ("01".equals(TWS_STATUS)) {
                    mWatchManager.getCurWatch().resetBesOta();
                    if (!CmdTransmissionController.isFotaRunning()) {
                        ZdmServiceCaller.getInstance(LivebudsApplication.sAppContext).startServiceFor("com.talletia.zdm.REQUEST_DEVICE_BOUND");
                    }
                } else {
                    mWatchManager.checkWatchState();
                }
            }
        } else {
            if (!CmdTransmissionController.isFotaRunning()) {
                ZdmServiceCaller.getInstance(LivebudsApplication.sAppContext).startServiceFor("com.talletia.zdm.REQUEST_DEVICE_BOUND");
            }
        }
    }

    public void syncWatchData(boolean force) {
        Logs.d(TAG_DEBUG, "syncWatchData -> force = " + force + "  canSendCmd = " + CmdTransmissionController.canSendCmd());
        // When commands cannot be sent nothing else happens: the chain is not rebuilt and no step
        // starts.
        if (CmdTransmissionController.canSendCmd()) {
            // The chain is rebuilt before the Bluetooth check, so mSyncTrigger points at the fresh
            // chain even when the call returns early.
            initSyncTrigger();
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A null adapter does not stop the sync; only an adapter that exists and is disabled
            // does.
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                Log.i(TAG_DEBUG, "bluetooth off");
                WatchManager.get().onBluetoothOff();
                return;
            }
            mSyncTrigger.syncStart();
        }
    }

    /**
     * Before the first syncWatchData mSyncTrigger is null, so this returns false; the sentinels
     * never set their flag, so only proxy steps can make it true.
     */
    public boolean isSyncing() {
        SyncHandler tmpTrigger = mSyncTrigger;
        while (tmpTrigger != null) {
            if (tmpTrigger.isSyncing.get()) {
                Log.d(TAG_DEBUG, tmpTrigger + " is syncing ");
                return true;
            }
            tmpTrigger = tmpTrigger.mNext;
        }
        return false;
    }

    /**
     * Every node is told to cancel, but a node whose flag is clear ignores the call, so only the
     * step in flight reaches its proxy.
     */
    public void cancelSync(boolean force) {
        boolean syncing = isSyncing();
        if (syncing) {
            SyncHandler tmpTrigger = mSyncTrigger;
            while (tmpTrigger != null) {
                tmpTrigger.cancelSync();
                tmpTrigger = tmpTrigger.mNext;
            }
        }
    }

    /**
     * 同步开启时的操作
     */
    private void onSyncStarted() {
    }


    /**
     * One step of the chain; with a null proxy it is a pass-through that forwards straight to its
     * next node.
     */
    private static class SyncHandler {
        private WatchDataSyncProxy mWatchDataSyncProxy;
        private String mTAG = "";
        /**
         * Set true on each start and cleared after the single retry, so a step is attempted at
         * most twice per run.
         */
        private boolean mCanTryAgain;
        /**
         * True while the proxy's sync is in flight; syncNext advances only while it is set, so a
         * callback arriving after cancelSync does not continue the chain.
         */
        private AtomicBoolean isSyncing = new AtomicBoolean(false);

        @Nullable
        private SyncHandler mNext;

        SyncHandler(@Nullable WatchDataSyncProxy watchDataSyncProxy) {
            mWatchDataSyncProxy = watchDataSyncProxy;
            if (mWatchDataSyncProxy != null) {
                mTAG = mWatchDataSyncProxy.getClass().getSimpleName();
                mWatchDataSyncProxy.setSyncListener(new WatchDataSyncListener() {
                    @Override
                    public void onSyncSuccess() {
                        Log.d(TAG_DEBUG, mTAG + " onSyncSuccess");
                        syncNext();
                    }

                    @Override
                    public void onSyncFail() {
                        Log.d(TAG_DEBUG, mTAG + " onSyncFail mCanTryAgain = " + mCanTryAgain);
                        // A failed step is retried once before the chain moves on
                        if (mCanTryAgain) {
                            mCanTryAgain = false;
                            // If the step was cancelled before failing, it is not retried;
                            // syncNext then only clears the flag, since the cleared flag blocks
                            // advancing.
                            if (isSyncing.get()) {
                                Logs.d(TAG_DEBUG, mTAG + " mCanTryAgain syncStart");
                                mWatchDataSyncProxy.startSync();
                            } else {
                                syncNext();
                            }
                        } else {
                            syncNext();
                        }

                    }
                });
            }
        }

        /**
         * Returns the new next node rather than this, which lets the calls in initSyncTrigger be
         * chained link by link.
         */
        SyncHandler setNext(SyncHandler next) {
            mNext = next;
            return mNext;
        }

        @CallSuper
        protected void syncStart() {
            Logs.d(TAG_DEBUG, mTAG + " syncStart");
            if (mWatchDataSyncProxy != null) {
                // A second start while the proxy is already running is ignored.
                if (!isSyncing.get()) {
                    isSyncing.set(true);
                    mCanTryAgain = true;
                    mWatchDataSyncProxy.startSync();
                }
            } else {
                syncNext();
            }
        }

        /**
         * The next step is started before this flag is cleared, so when proxies answer
         * synchronously the rest of the chain runs inside this call.
         */
        private void syncNext() {
            if ((isSyncing.get() || mWatchDataSyncProxy == null)
                    && mNext != null) {
                mNext.syncStart();
            }
            isSyncing.set(false);
        }

        @NonNull
        @Override
        public String toString() {
            // Used by the log line in isSyncing to name the busy step.
            return mWatchDataSyncProxy != null ? mWatchDataSyncProxy.toString() : super.toString();
        }

        /**
         * The flag is cleared before the proxy is cancelled, so any late callback from that proxy
         * finds it clear and stops the chain there.
         */
        @CallSuper
        public void cancelSync() {
            if (isSyncing.get()) {
                isSyncing.set(false);
                if (mWatchDataSyncProxy != null) {
                    mWatchDataSyncProxy.cancelSync();
                }
            }
        }
    }

    /**
     * The chain moves on only when, after startSync, the proxy calls back the listener passed
     * through setSyncListener.
     */
    public interface WatchDataSyncProxy {
        void startSync();

        void setSyncListener(WatchDataSyncListener syncListener);

        void cancelSync();
    }

    public interface WatchDataSyncListener {
        void onSyncSuccess();

        void onSyncFail();
    }

}
