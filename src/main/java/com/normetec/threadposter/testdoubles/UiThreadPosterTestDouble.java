/*
 * Runs posted runnables on background threads in posting order, for tests. post starts one new
 * thread per runnable, and each new thread first waits for the threads posted before it. join lets
 * a test block until every thread queued so far has finished. MONITOR guards the shared queue of
 * threads.
 */
package com.normetec.threadposter.testdoubles;

import android.os.Handler;

import com.normetec.threadposter.UiThreadPoster;

import java.util.LinkedList;
import java.util.Queue;

class UiThreadPosterTestDouble extends UiThreadPoster {
    private final Object MONITOR = new Object();
    private final Queue<Thread> mThreads = new LinkedList<>();

    @Override
    public void post(final Runnable runnable) {
        // A thread is queued before it starts, so the snapshot its own join takes always contains
        // it.
        synchronized (MONITOR) {
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    join();
                    runnable.run();
                }
            });
            mThreads.add(thread);
            thread.start();
        }
    }

    public void join() {
        Queue<Thread> threads;
        synchronized (MONITOR) {
            threads = new LinkedList<>(mThreads);
        }
        while (true) {
            final Thread thread = threads.poll();
            try {
                // The loop stops at the calling thread itself, so a posted thread waits only for
                // the threads queued ahead of it. If join is interrupted, the stack trace is
                // printed and the loop goes on with the next thread.
                if (thread != null && thread.getId() != Thread.currentThread().getId()) {
                    thread.join();
                } else {
                    return;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected Handler getMainHandler() {
        return null;
    }
}
