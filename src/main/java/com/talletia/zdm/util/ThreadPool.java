/*
 * Shares one cached thread pool, created when the class loads, that starts threads on demand and
 * reuses idle ones.
 */
package com.talletia.zdm.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {
    private static ExecutorService executor = Executors.newCachedThreadPool();
    public static ExecutorService getExecutor(){
        return executor;
    }

}
