package com.belrito.android.base;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A handler that can be paused: while paused, the messages the subclass wants kept are held and
 * delivered on resume, in order; the others are dropped.
 */
public abstract class PausableHandler extends Handler {
    private final List<Message> held = new ArrayList<>();
    private boolean paused;

    /** Whether a message arriving while paused is kept for resume. */
    protected abstract boolean storeMessage(Message msg);

    protected abstract void processMessage(Message msg);

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
        while (!held.isEmpty()) {
            sendMessage(held.remove(0));
        }
    }

    @Override
    public final void handleMessage(Message msg) {
        if (!paused) {
            processMessage(msg);
        } else if (storeMessage(msg)) {
            Message copy = new Message();
            copy.copyFrom(msg);
            held.add(copy);
        }
    }
}
