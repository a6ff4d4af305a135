/*
 * Host callbacks for the call log: an entry picked along with the listener to tell of its
 * deletion, an entry added, and the log refreshed.
 */
package com.belrito.android.common.listeners;

import com.belrito.android.xsilibrary.core.CallLogEntry;

public interface CallLogListener {
    void onCallLogEntrySelected(CallLogChangedListener listener, CallLogEntry entry);

    void onCallLogAdded(CallLogEntry entry);

    void onCallLogsUpdated();
}
