package com.dradaria.reyun.sdk;

/** Test support: waits until the SDK's worker and network threads have run what is queued. */
public final class ReYunTestSupport {
    private ReYunTestSupport() {
    }

    public static void drain() throws Exception {
        ReYunSDKManager m = ReYunSDKManager.getInstance();
        for (int i = 0; i < 2; i++) {
            m.getWorkHandler().submit(() -> { }).get();
            m.getHttpHandler().submit(() -> { }).get();
            m.getHttpHandler().submit(() -> { }).get();
        }
    }
}
