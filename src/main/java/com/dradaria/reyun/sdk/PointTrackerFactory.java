/*
 * Queues analytics events in memory and sends them together as one JSON array in a single form
 * POST, run on the manager's HTTP handler. track() either schedules one of three control requests
 * (server time, report policy, white-list check) or adds the event and, when the urgent flag or
 * isTimeToSend calls for it, schedules upload(). Both paths go through post(), which counts a
 * reply as a success only when it has HTTP 200 and a JSON code of 0. The policy and switch bits
 * are static state in ReYunSDKManager, so a policy reply changes when later sends happen.
 */
package com.dradaria.reyun.sdk;

import android.os.SystemClock;

import com.dradaria.reyun.utils.CommonUtil;
import com.dradaria.reyun.utils.ReYunConst;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Builds the SDK's event tracker: it records events in a queue and uploads them to the
 * analytics server ({@code makeParams} body to {@code getUploadUrl}) as the report policy says,
 * retrying failed uploads; it also runs the time, policy and white-list requests.
 */
public class PointTrackerFactory {

    /** Report policy bits (server "policy"): send each event at once. */
    static final int POLICY_REALTIME = 2;
    /** Send the queue with the startup event. */
    static final int POLICY_AT_STARTUP = 4;
    /** Send the queue once getPostBatchInterval() seconds have passed since the last upload. */
    static final int POLICY_BY_INTERVAL = 8;
    /** Send the queue once it holds getPostBatchCount() events. */
    static final int POLICY_BY_COUNT = 16;
    /** Switch bit: the app is on the server's white list (sends itself). */
    static final int SWITCH_WHITE = 1;
    /**
     * Used for both the connect timeout and the read timeout, so each stage can wait up to 15 s.
     */
    private static final int TIMEOUT_MS = 15000;

    public static IPointTracker getDefaultPointTracker(ReYunSDKManager manager) {
        return new DefaultPointTracker(manager);
    }

    static class DefaultPointTracker implements IPointTracker {
        private final ReYunSDKManager mManager;
        /**
         * Pending events, oldest first. The list is guarded by its own monitor because track and
         * upload may run on different threads.
         */
        private final LinkedList<JSONObject> mQueue = new LinkedList<JSONObject>();
        /**
         * Starts at construction time. The interval policy therefore counts from when the tracker
         * was made, not from a first upload.
         */
        private volatile long mLastUpload = SystemClock.elapsedRealtime();
        /**
         * Time of the last upload whose attempts all failed. It is -1 after a success or before
         * any failure, and while it is set isTimeToSend holds back sends for getRryDelay() ms.
         */
        private volatile long mLastFailure = -1;
        /**
         * Once set, track ignores everything, the control requests included.
         */
        private volatile boolean mReleased;

        DefaultPointTracker(ReYunSDKManager manager) {
            mManager = manager;
        }

        @Override
        public void track(String eventName, JSONObject event) {
            track(eventName, event, false);
        }

        @Override
        public void track(final String eventName, JSONObject event, boolean urgent) {
            if (mReleased) {
                return;
            }
            // The three control events never enter the queue and are not subject to the upload
            // switch. Each one is fetched on its own on the handler.
            if (ReYunSDKManager.EventName.FETCH_TIME.equals(eventName)
                    || ReYunSDKManager.EventName.FETCH_POLICY.equals(eventName)
                    || ReYunSDKManager.EventName.CHECK_WHITE.equals(eventName)) {
                mManager.getHttpHandler().execute(new Runnable() {
                    @Override
                    public void run() {
                        fetch(eventName);
                    }
                });
                return;
            }
            // A null event, or an upload switch that is off, drops the event here, so nothing
            // builds up while sending is disabled.
            if (event == null || !mManager.isUpload()) {
                return;
            }
            boolean send;
            synchronized (mQueue) {
                mQueue.add(event);
                // Trims from the front, so when the limit is reached the oldest events go and the
                // newest one stays.
                while (mManager.isOutOfMaxCount(mQueue.size())) {
                    mQueue.removeFirst();
                }
                // This is decided inside the lock, so the size matches the queue that was just
                // trimmed. urgent skips isTimeToSend entirely, including its back-off after a
                // failure.
                send = urgent || isTimeToSend(eventName, mQueue.size());
            }
            if (send) {
                mManager.getHttpHandler().execute(new Runnable() {
                    @Override
                    public void run() {
                        upload();
                    }
                });
            }
        }

        private boolean isTimeToSend(String eventName, int queued) {
            long now = SystemClock.elapsedRealtime();
            // Back-off after a failure. For example, with getRryDelay() at 30000 and a failure 10
            // s ago, no policy send happens for another 20 s.
            if (mLastFailure >= 0 && now - mLastFailure < mManager.getRryDelay()) {
                return false;
            }
            // A match on any one policy bit is enough. With only POLICY_BY_COUNT set and a batch
            // count of 20, the 20th queued event triggers a send; a count of 0 or below is raised
            // to 1, so each event sends. The interval is given in seconds, so a value of 60 means
            // 60000 ms since the last good upload.
            return ReYunSDKManager.hasPolicy(POLICY_REALTIME)
                    || (ReYunSDKManager.hasPolicy(POLICY_AT_STARTUP)
                    && ReYunSDKManager.EventName.STARTUP.equals(eventName))
                    || (ReYunSDKManager.hasPolicy(POLICY_BY_COUNT) && queued >= Math.max(1, mManager.getPostBatchCount()))
                    || (ReYunSDKManager.hasPolicy(POLICY_BY_INTERVAL)
                    && now - mLastUpload >= mManager.getPostBatchInterval() * 1000L);
        }

        /** Sends the whole queue; on failure retries, then puts the events back for later. */
        private void upload() {
            List<JSONObject> batch;
            synchronized (mQueue) {
                if (mQueue.isEmpty()) {
                    return;
                }
                // The queue is copied and cleared under the lock, so events tracked during the
                // slow network call start a new queue instead of joining this batch.
                batch = new ArrayList<JSONObject>(mQueue);
                mQueue.clear();
            }
            // Checked after the queue has been emptied, so when upload is switched off or the app
            // is not on the white list, the batch is discarded rather than kept.
            if (!mManager.isUpload() || !checkWhite()) {
                CommonUtil.logi(ReYunConst.TAG, "upload skipped, " + batch.size() + " events dropped");
                return;
            }
            JSONArray data = new JSONArray();
            for (JSONObject event : batch) {
                data.put(event);
            }
            String url = mManager.getUploadUrl(ReYunSDKManager.EventName.BATCH);
            String body = mManager.makeParams(null, data.toString());
            // Attempts run back to back with no pause, getRetryCountLimit()+1 in total. A limit of
            // 2 gives three POSTs.
            for (int attempt = 0; attempt <= mManager.getRetryCountLimit(); attempt++) {
                if (post(url, body) != null) {
                    mLastUpload = SystemClock.elapsedRealtime();
                    mLastFailure = -1;
                    return;
                }
            }
            // The batch goes back in front of anything tracked in the meantime, which keeps the
            // original order. If the queue is now over the limit, the trim drops the oldest failed
            // events first.
            mLastFailure = SystemClock.elapsedRealtime();
            synchronized (mQueue) {
                mQueue.addAll(0, batch);
                while (mManager.isOutOfMaxCount(mQueue.size())) {
                    mQueue.removeFirst();
                }
            }
        }

        /**
         * When the vendor's system analytics delivers for this app, the SDK sends itself only
         * once the server puts the app on its white list.
         */
        private boolean checkWhite() {
            // When the manager reports that the SDK sends by itself, no white-list check is
            // needed.
            if (!mManager.getIsSendByNubia()) {
                return true;
            }
            // Runs synchronously on the handler thread, so the switch read next already reflects
            // this reply. If the request fails, the switch stored from an earlier check or policy
            // decides.
            fetch(ReYunSDKManager.EventName.CHECK_WHITE);
            return ReYunSDKManager.hasSwitch(SWITCH_WHITE);
        }

        private void fetch(String eventName) {
            // Control requests carry only the manager's common parameters, with no event data.
            JSONObject reply = post(mManager.getUploadUrl(eventName), mManager.makeParams(null, null));
            // A failed request leaves all stored time, policy and switch values unchanged.
            if (reply == null) {
                return;
            }
            if (ReYunSDKManager.EventName.FETCH_TIME.equals(eventName)) {
                // Only a positive time is accepted. It is stored together with the
                // elapsed-realtime clock read when the reply arrived.
                long time = reply.optLong("time", -1);
                if (time > 0) {
                    mManager.setServerTime(time);
                    mManager.setElapsedRealtime(SystemClock.elapsedRealtime());
                }
            } else if (ReYunSDKManager.EventName.FETCH_POLICY.equals(eventName)) {
                applyPolicy(reply);
            } else if (reply.optBoolean("white", false)) {
                ReYunSDKManager.addSwitch(SWITCH_WHITE);
                ReYunSDKManager.storePolicy(mManager.getContext());
            }
        }

        private void applyPolicy(JSONObject reply) {
            // Each key is applied only when it is present. Policy and switch bits are replaced,
            // not merged: a policy of 18 leaves exactly POLICY_REALTIME and POLICY_BY_COUNT.
            if (reply.has("policy")) {
                ReYunSDKManager.clearPolicy();
                ReYunSDKManager.addPolicy(reply.optInt("policy"));
            }
            if (reply.has("switch")) {
                ReYunSDKManager.clearSwitch();
                ReYunSDKManager.addSwitch(reply.optInt("switch"));
            }
            if (reply.has("p_count")) {
                mManager.setPostBatchCount(reply.optInt("p_count"));
            }
            if (reply.has("p_time")) {
                mManager.setPostBatchInterval(reply.optInt("p_time"));
            }
            if (reply.has("did_type")) {
                mManager.setmDeviceIdType(reply.optString("did_type"));
            }
            // When present, the array is passed on in full as the new list, even if it is empty.
            // When the key is missing, the setter is not called.
            JSONArray disabled = reply.optJSONArray("disable_events");
            if (disabled != null) {
                List<String> events = new ArrayList<String>();
                for (int i = 0; i < disabled.length(); i++) {
                    events.add(disabled.optString(i));
                }
                mManager.setDisableEvents(events);
            }
            // Persisted even when the reply held none of these keys.
            ReYunSDKManager.storePolicy(mManager.getContext());
        }

        /** POSTs the form body; returns the reply JSON when the server took it (code 0), else null. */
        private JSONObject post(String url, String body) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
                // Any non-200 status is a failure, and the body is not read.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    CommonUtil.logw(ReYunConst.TAG, url + " answered " + conn.getResponseCode());
                    return null;
                }
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) > 0; ) {
                    buf.write(chunk, 0, n);
                }
                in.close();
                JSONObject reply = new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
                // A 200 reply whose JSON has no code, or a non-zero code, still counts as a
                // failure, so upload retries it. Malformed JSON ends in the catch and also gives
                // null.
                return reply.optInt("code", -1) == 0 ? reply : null;
            } catch (Exception e) {
                CommonUtil.logw(ReYunConst.TAG, "request to " + url + " failed: " + e);
                return null;
            } finally {
                if (conn != null) {
                    // Runs on every path, including the early non-200 return.
                    conn.disconnect();
                }
            }
        }

        @Override
        public void release() {
            // The flag is set before the clear, so a concurrent track sees it and stops adding.
            // Events still in the queue are discarded, not sent.
            mReleased = true;
            synchronized (mQueue) {
                mQueue.clear();
            }
        }
    }
}
