/*
 * Holds one lazily created cached thread pool that callers share; shutting it down lets queued
 * tasks finish and clears it, so the next request builds a new pool.
 */
package com.mirelia.android.cutecut.aveditor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AssetLoadingThreadPool {
    private static ExecutorService executorService;

    public static ExecutorService sharedExecutorService() {
        if (executorService == null) {
            executorService = Executors.newCachedThreadPool();
        }
        return executorService;
    }

    public static void shutdownSharedExecutorService() {
        if (executorService != null) {
            executorService.shutdown();
            executorService = null;
        }
    }
}
