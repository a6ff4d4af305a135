package com.belrito.xmpp.android.data;

import org.jivesoftware.smack.util.StringUtils;

import java.text.ParseException;

/**
 * Converts the XMPP date-time stamps (XEP-0082) the app stores.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /** Milliseconds since 1970 of a stamp; 0 for none. */
    public static long toMillis(String stamp) throws ParseException {
        return stamp == null || stamp.isEmpty() ? 0 : StringUtils.parseXEP0082Date(stamp).getTime();
    }
}
