package com.belrito.android.util;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * A worker thread with a looper.
 */
public class LooperThread extends HandlerThread {

    public LooperThread(String name) {
        super(name);
    }

    /**
     * Waits until the thread has started its looper.
     */
    public Looper getThreadLooper() {
        return getLooper();
    }
}
