/*
 * Watches for ANRs. A daemon thread started by the first setCallback repeats a cycle: post a tick
 * to the main looper, sleep for TIMEOUT_MS, then check whether the tick ran. When a tick does not
 * run, the main thread's stack is built and passed to the callback, and no further report is made
 * until a tick runs again. A callback of null parks the thread until a new one is set.
 */
package com.alterel.base.crash.util.monitor;

import android.os.Handler;
import android.os.Looper;

/**
 * ANR watchdog. A daemon thread posts a tick to the main looper; when the tick has not run within
 * five seconds, the main thread's stack goes to the callback, once for each stall.
 */
public class CrashMonitor implements Runnable {
    public interface Callback {
        void onAnr(String log, long caughtTime);
    }

    private static final long TIMEOUT_MS = 5000;
    private static final CrashMonitor sInstance = new CrashMonitor();

    private volatile Callback mCallback;
    private volatile boolean mTicked;
    /**
     * Set after a report and cleared once a tick runs, so a main thread stalled for 12 s gives one
     * report, not two.
     */
    private volatile boolean mReported;
    private Thread mThread;
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mTicked = true;
        }
    };

    public static CrashMonitor getInstance() {
        return sInstance;
    }

    /**
     * The report flag is cleared so that a newly set callback hears about a stall already in
     * progress; notifyAll wakes the thread if it is waiting for a callback.
     */
    public synchronized void setCallback(Callback callback) {
        mCallback = callback;
        mReported = false;
        notifyAll();
        if (mThread == null) {
            mThread = new Thread(this, "CrashMonitor");
            mThread.setDaemon(true);
            mThread.start();
        }
    }

    @Override
    public void run() {
        while (true) {
            try {
                synchronized (this) {
                    // Nothing to watch for until a callback is set.
                    while (mCallback == null) {
                        wait();
                    }
                }
                Handler handler = new Handler(Looper.getMainLooper());
                // The flag is cleared before the post, so a tick from an earlier cycle cannot
                // count for this one.
                mTicked = false;
                handler.post(mTick);
                Thread.sleep(TIMEOUT_MS);
                // A tick still queued after the sleep is removed, so it cannot run late and mark
                // the next cycle as ticked.
                handler.removeCallbacks(mTick);
            } catch (InterruptedException e) {
                // Interrupting the thread ends the watchdog for good; mThread stays set, so
                // setCallback does not start a new one.
                return;
            }
            if (mTicked) {
                mReported = false;
            } else if (!mReported) {
                mReported = true;
                report(System.currentTimeMillis());
            }
        }
    }

    private void report(long caughtTime) {
        // The stack is read while the main thread is still blocked, which shows where it is stuck.
        Thread main = Looper.getMainLooper().getThread();
        StringBuilder sb = new StringBuilder(main.toString()).append('\n');
        for (StackTraceElement frame : main.getStackTrace()) {
            sb.append("\tat ").append(frame).append('\n');
        }
        // The callback is read once into a local, so a concurrent setCallback cannot swap it
        // between the null check and the call.
        Callback callback = mCallback;
        try {
            if (callback != null) {
                callback.onAnr(sb.toString(), caughtTime);
            }
        } catch (Throwable t) {
            // Any failure in the callback is logged, so the watchdog thread keeps running.
            MonitorLog.write("CrashMonitor", "callback failed: " + t);
        }
    }
}
