/*
 * Base for operators that talk to the device and report sync results. A single timeout runnable
 * posted on the main handler serves as the "waiting for a reply" state. Sending starts or restarts
 * it, isWaitingReply checks whether it is still queued, and parse completion, success, failure or
 * cancel remove it. When it fires, onTimeout runs, and subclasses extend it to report failure. A
 * cancel flag, set by cancelSync and cleared by startSync, blocks new timers and suppresses
 * listener callbacks.
 */
package com.talletia.sports.watch.operator;

import android.util.Log;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;

import com.talletia.sports.ble.Util;
import com.talletia.sports.utils.taskscheduler.TaskScheduler;
import com.talletia.sports.watch.adapter.WatchAdapter;
import com.talletia.sports.watch.sync.WatchDataSyncController;

import java.time.Month;
import java.util.concurrent.atomic.AtomicBoolean;

abstract public class BaseOperator implements WatchDataSyncController.WatchDataSyncProxy {//定时器相关
    public static final int NO_SYNC = 0;//同步状态
    public static final int SYNC_START = 1;
    public static final int SYNCING = 2;
    public static final int SYNC_DONE = 3;
    public static final int HISTORY_SYNC_START = 4;
    public static final int HISTORY_SYNCING = 5;
    public static final int HISTORY_SYNC_DONE = 6;
    public static final int KEY_TODAY = 1;
    public static final int KEY_HISTORY = 2;
    private static final int DELAY_TIME_MS = 2000;//超时时间
    /**
     * Delay in ms used by startTimeout. It defaults to 2000 and subclasses may change it, e.g.
     * ConnectOperator uses 60000.
     */
    private int mTimeoutNum = 2000;
    /**
     * Atomic because posted runnables read it as well as the caller's thread.
     */
    private AtomicBoolean mSyncCanceled = new AtomicBoolean(false);
    protected WatchAdapter mWatchAdapter = WatchAdapter.getInstance();
    private WatchDataSyncController.WatchDataSyncListener mSyncListener;//同步数据监听器
    private Runnable mTimeoutRunnable = new Runnable() {
        public void run() {
            BaseOperator.this.onTimeout();
        }
    };//运行超时任务
    private String mTAG = this.getClass().getSimpleName();//不同类名

    public BaseOperator() {
    }
    //设置超时时间，不大于0不修改
    protected void setTimeoutNum(int timeoutNum) {
        if (timeoutNum > 0) {
            this.mTimeoutNum = timeoutNum;
        }

    }
    @CallSuper
    protected void onTimeout() {//派生类覆盖时必须调用super，表示这个方法在超时的时候一定会做的
        Log.d(this.mTAG, "may timeout");
        this.removeTimeout();//删除超时
    }

    @CallSuper
    protected void onParseDone() {
        this.removeTimeout();//解析完成指令之后，删除超时
    }
    /*等待回复时重新计时并返回true*/
    @CallSuper
    public boolean parseReply(String cmd) {
        // Each accepted reply restarts the full mTimeoutNum window. A reply in several parts
        // therefore only times out after a gap longer than that.
        if (this.isWaitingReply()) {//如果在等待回复
            this.startTimeout(); //设置超时
            Log.d(this.mTAG, "is waiting");
            return true;
        } else {
            return false;
        }
    }

    //发送字节数据
    public void sendMessageToBLEDevice(byte[] data) {
        this.sendMessageToBLEDevice(this.bytesToHexString(data));
    }

    public boolean sendMessageToBLEDevice(String str, boolean keepTimeout) {
        // The overload below starts a timeout first. With keepTimeout false it is removed straight
        // away, so the call leaves no timer pending.
        boolean result = this.sendMessageToBLEDevice(str, (WatchAdapter.IReply)null);
        if (!keepTimeout) {//如果不需要继续保持设备超时
            this.removeTimeout();//移除超时任务
        }

        return result;
    }
    //发送指令，回调为空
    public boolean sendMessageToBLEDevice(String str) {
        return this.sendMessageToBLEDevice(str, (WatchAdapter.IReply)null);
    }

    /*启动超时任务，发送消息给设备，reply不为空时添加回调
    * */
    public boolean sendMessageToBLEDevice(String str, @Nullable WatchAdapter.IReply reply) {
        this.startTimeout();//启动超时任务
        return this.mWatchAdapter.sendMessageToBLEDevice(str, reply);
    }

    protected String bytesToHexString(byte[] data) {//转成16进制字符串
        return Util.bytesToHexString(data);
    }

    protected boolean isWaitingReply() {
        // After cancelSync this reports false even if the runnable were still queued.
        return this.mSyncCanceled.get() ? false : TaskScheduler.mainHandler().hasCallbacks(this.mTimeoutRunnable);//同步未取消的时候，检测超时任务
    }

    protected void startTimeout() {
        // Removing first keeps at most one queued copy of the shared runnable, so repeated calls
        // restart the timer rather than stacking it.
        this.removeTimeout();//删除超时任务
        if (!this.mSyncCanceled.get()) {//同步未取消
            TaskScheduler.mainHandler().postDelayed(this.mTimeoutRunnable, (long)this.mTimeoutNum);//mTimeoutNum毫秒之后执行超时任务
        }

    }

    protected void removeTimeout() {
        TaskScheduler.mainHandler().removeCallbacks(this.mTimeoutRunnable);
    }

    protected boolean verifyDate(int year, int month, int date) {
        // The year bounds match the java.time Year range of plus or minus 999,999,999. The month
        // must be 1 to 12 and the day 1 to 31, with no per-month check, so month 2 with day 31
        // passes.
        return year < -999999999 || year > 999999999 ? false : month >= Month.JANUARY.getValue() && month <= Month.DECEMBER.getValue() ? date >= 1 && date <= 31 : false;
    }

    public void setSyncListener(WatchDataSyncController.WatchDataSyncListener l) {//设置同步监听器
        this.mSyncListener = l;
    }

    @CallSuper
    protected void syncFail() {//同步失败
        this.removeTimeout();//移除超时任务
        if (!this.mSyncCanceled.get()) {//同步未取消时通知监听器
            TaskScheduler.mainHandler().post(new Runnable() {
                public void run() {
                    // Checked again inside the posted task because cancelSync may run between
                    // posting and execution, and then the listener is not told.
                    if (!BaseOperator.this.mSyncCanceled.get() && BaseOperator.this.mSyncListener != null) {//同步未取消，并且同步监听器不为空
                        BaseOperator.this.mSyncListener.onSyncFail();//同步监听器数据同步失败
                    }

                }
            });
        }

    }

    @CallSuper
    protected void syncSuccess() {//同步成功
        this.removeTimeout();//移除超时任务
        if (!this.mSyncCanceled.get()) {
            TaskScheduler.mainHandler().post(new Runnable() {
                public void run() {
                    if (!BaseOperator.this.mSyncCanceled.get() && BaseOperator.this.mSyncListener != null) {
                        BaseOperator.this.mSyncListener.onSyncSuccess();//同步监听器数据同步成功
                    }

                }
            });
        }

    }

    @CallSuper
    public void startSync() {
        // Overrides call this before starting a timer, because startTimeout does nothing while the
        // flag is set.
        this.mSyncCanceled.set(false);//清除取消标志
    }

    @CallSuper
    public void cancelSync() {
        this.mSyncCanceled.set(true);//设置取消标志
        this.removeTimeout();//移除超时任务
        Log.d(this.mTAG, "cancelSync");
    }

    public interface ReplyCallback<T> {
        void onFinished(T t);
    }
}
