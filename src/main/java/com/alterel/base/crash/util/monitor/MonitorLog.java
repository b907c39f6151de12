/*
 * Writes monitor messages to logcat at info level under the given tag.
 */
package com.alterel.base.crash.util.monitor;

import android.util.Log;

public class MonitorLog {
    public static void write(String tag, String msg) {
        Log.i(tag, msg);
    }
}
