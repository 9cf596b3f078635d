/*
 * Routes outgoing messages to the BLE link through StateRepository, and matches incoming replies
 * to callbacks registered by key. A caller that wants an answer passes an IReply. The IReply is
 * stored in a map before the message goes out, and it schedules its own removal five seconds
 * later. receiveReplyData walks the map and hands the reply string to the first entry whose key
 * contains the reply's first two characters. The map is only touched inside blocks synchronized on
 * the single instance.
 */
package com.talletia.sports.watch.adapter;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.sports.utils.taskscheduler.TaskScheduler;
import com.talletia.sports.watch.source.StateRepository;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WatchAdapter {
    /**
     * volatile so that the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile WatchAdapter sWatchAdapter;
    /**
     * Each key holds one callback, so registering again under the same key replaces the older one.
     */
    private HashMap<String, IReply> mReplyMap = new HashMap();//按key保存等待手表回复的回调

    private WatchAdapter() {
    }

    public static WatchAdapter getInstance() {
        if (sWatchAdapter == null) {
            synchronized (WatchAdapter.class) {
                if (sWatchAdapter == null) {
                    sWatchAdapter = new WatchAdapter();
                }
            }
        }

        return sWatchAdapter;
    }

    /*发送数据通过这个接口，reply不为空时先登记回调
     * */
    public boolean sendMessageToBLEDevice(String msg, @Nullable IReply reply) {
        if (reply != null) {
            // The callback is registered before sending, so a reply that arrives quickly already
            // finds it.
            addCallBack(reply.getKey(), reply);
        }

        return StateRepository.getInstance().sendMessageToBLEDevice(msg);
    }

    public void addCallBack(String key, IReply p) {

            synchronized(sWatchAdapter) {
                this.mReplyMap.put(key, p);
                //这个只是设置五秒之后移除这个监听函数
                p.startSelfDestruction(() -> {
                    Logs.i("LivebudsApp", "startSelfDestruction key = " + key);
                    synchronized(sWatchAdapter) {
                        if (this.mReplyMap.get(key) == p) {
                            this.removeCallBack(key);
                        }
                    }
                }, 5000);
                Logs.i("LivebudsApp", "addCallBack = " + key);

            }

    }

    public void removeCallBack(String key) {
        synchronized(sWatchAdapter) {
            this.mReplyMap.remove(key);
            Logs.i("LivebudsApp", "removed pack key = " + key);
        }

    }

    public boolean sendMessageToBLEDevice(String msg){
        return StateRepository.getInstance().sendMessageToBLEDevice(msg);
    }

    /*最后会由WatchAdaptor接收对应的cmd
    * 其实就是将他回调回去
    * */
    public void receiveReplyData(String str) {
        if (!TextUtils.isEmpty(str)) {
            synchronized(sWatchAdapter) {
                Iterator<Map.Entry<String, IReply>> iterator = this.mReplyMap.entrySet().iterator();

                while(iterator.hasNext()) {
                    Map.Entry<String, WatchAdapter.IReply> ite = iterator.next();
                    String key = ite.getKey();
                    WatchAdapter.IReply p = ite.getValue();
                    // The reply's first two characters are matched as a substring of the key, e.g.
                    // reply "0B01..." matches any key containing "0B". HashMap iteration order is
                    // unspecified, so when several keys match, which one is called is not fixed.
                    if (key.contains(str.substring(0, 2))) {
                        // The callback is not removed here; it stays until its self-destruction
                        // timer runs.
                        p.reply(str);
                        break;
                    }
                }

            }

        }
    }

    private void endSyncHealthDataReply(String str) {
    }

    public interface IReply {
        void reply(String reply);

        String getKey();

        void startSelfDestruction(Runnable runnable, int delay);
    }

    public abstract static class Reply implements IReply {
        String key;

        public Reply(String key) {
            this.key = key;
        }

        public String getKey() {
            return this.key;
        }

        /**
         * By default the removal runnable runs on the UI thread after delay ms.
         */
        public void startSelfDestruction(Runnable r, int delay) {
            TaskScheduler.runOnUIThread(r, delay);
        }

    }

    public interface IEndSyncCurrentTimeSportRecord {
        void onFinished();
    }

    public interface IEndSyncCurrentDayHeartRateEvent {
        void onFinished();
    }
}
