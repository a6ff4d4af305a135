/*
 * Stand-in for the SIP/media framework (see VoIPFactory): delivers events on the delegate's looper.
 */
package com.belrito.voipclient;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

final class Delegate implements IVoIPDelegate {
    private final Handler handler;
    private final List<Object> handlers = new CopyOnWriteArrayList<>();

    Delegate(Looper looper) {
        handler = new Handler(looper);
    }

    @Override
    public void registerHandler(Object eventHandler) {
        handlers.add(eventHandler);
    }

    void post(Runnable work) {
        handler.post(work);
    }

    <T> void dispatch(final Class<T> type, final Consumer<T> event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Object eventHandler : handlers) {
                    if (type.isInstance(eventHandler)) {
                        event.accept(type.cast(eventHandler));
                    }
                }
            }
        });
    }
}
