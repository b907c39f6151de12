/*
 * Connects CrashMonitor to the crash handler: each stalled main-thread stack, with its caught
 * time, is handed to saveAnrLog.
 */
package com.alterel.base.crash;

import com.alterel.base.crash.util.monitor.CrashMonitor;

class MonitorCallback implements CrashMonitor.Callback {
    private final CrashHandler mHandler;

    MonitorCallback(CrashHandler handler) {
        mHandler = handler;
    }

    @Override
    public void onAnr(String log, long caughtTime) {
        mHandler.saveAnrLog(log, caughtTime);
    }
}
