package com.belrito.android.common.listeners;

import com.belrito.android.xsilibrary.core.CallLogEntry;

/**
 * Told when a call-log entry was deleted.
 */
public interface CallLogChangedListener {
    void onCallLogRemoved(CallLogEntry entry);
}
