/*
 * Static wrappers over android.util.Log, each mapping to one Log level with a tag from getTag.
 */
package com.belrito.android.util;

import android.util.Log;

/**
 * The app's one logger. Tags are class names.
 */
public final class Logger {

    private Logger() {
    }

    public static String getTag(Class<?> clazz) {
        // Simple name only, so same-named classes in different packages share a tag.
        return clazz.getSimpleName();
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * Logs at info level, like info.
     */
    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * enter and exit log at verbose level, suffixing the method name.
     */
    public static void enter(String tag, String method) {
        Log.v(tag, method + " entered");
    }

    public static void exit(String tag, String method) {
        Log.v(tag, method + " left");
    }

    public static void error(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
