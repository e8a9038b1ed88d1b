/*
 * Runs a caller's job on a new thread and posts the resulting list through a Handler on the main
 * looper. onFind therefore always runs on the main thread and the job never does.
 */
package com.jb.smartkit.smartdatabase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Runs a query's job off the calling thread and hands its rows to a callback on the main thread.
 */
public class SmartQuery {
    public interface FindInBackgroundJob<T> {
        List<T> backgroundJob();
    }

    public interface CallbackFind<T> {
        void onFind(List<T> list);
    }

    public static <T> void findInBackground(final FindInBackgroundJob<T> job, final CallbackFind<T> callbackFind) {
        // The handler is bound to the main looper, so the calling thread does not need a looper of
        // its own.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each call starts its own thread; if the job throws, that thread ends and onFind
                // is not called.
                final List<T> list = job.backgroundJob();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callbackFind.onFind(list);
                    }
                });
            }
        }).start();
    }
}
