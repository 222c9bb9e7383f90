package com.normetec.threadposter;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts runnables to the main (UI) thread.
 */
public class UiThreadPoster {

    private final Handler mUiHandler;

    public UiThreadPoster() {
        mUiHandler = getMainHandler();
    }

    public void post(Runnable runnable) {
        mUiHandler.post(runnable);
    }

    protected Handler getMainHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
