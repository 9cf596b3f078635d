/*
 * Thread pool that lets a submitted Callable implementing FutureTaskProvider build its own future,
 * so the Future returned by submit() carries that task's own cancel behaviour; any other Callable
 * gets the standard future.
 */
package com.talletia.zdm.download.task;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class DownloadExecutor extends ThreadPoolExecutor {

    public DownloadExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }
    
    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable){
        // submit(Callable) routes through this hook, so the unchecked cast keeps the caller's type
        // T.
        if(callable instanceof FutureTaskProvider){
            return ((FutureTaskProvider<T>)callable).newFutureTask();
        }else{
            return super.newTaskFor(callable);
        }
    }

}
