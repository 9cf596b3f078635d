/*
 * Callable that supplies the RunnableFuture an executor should run it in.
 */
package com.talletia.zdm.download.task;

import java.util.concurrent.Callable;
import java.util.concurrent.RunnableFuture;

interface FutureTaskProvider<V> extends Callable<V> {
    RunnableFuture<V> newFutureTask();
}
