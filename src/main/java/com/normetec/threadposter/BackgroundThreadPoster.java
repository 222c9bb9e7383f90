package com.normetec.threadposter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs posted runnables on background threads of a shared cached pool.
 */
public class BackgroundThreadPoster {

    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public void post(Runnable runnable) {
        mExecutor.execute(runnable);
    }
}
