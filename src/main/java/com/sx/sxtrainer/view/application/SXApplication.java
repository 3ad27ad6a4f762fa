package com.sx.sxtrainer.view.application;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Holds the one Handler through which BluetoothService reports to the activities. Each message is
 * passed to the callback set last, so the activity that came up latest gets it.
 */
public class SXApplication extends Application {

    /**
     * Set in onCreate. Volatile because Logger reads it from worker threads.
     */
    private static volatile SXApplication instance = null;

    private Handler handler;

    private volatile Handler.Callback callback = null;

    public static SXApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Without a callback the message is dropped.
                Handler.Callback current = callback;
                return current != null && current.handleMessage(msg);
            }
        });
    }

    public Handler getHandler() {
        return handler;
    }

    public void setCallback(Handler.Callback callback) {
        this.callback = callback;
    }
}
