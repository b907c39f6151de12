/*
 * Runs the crash reporter's start-up work on a background thread: it sets up the device id,
 * refreshes the dex counts and trims the saved crash dumps.
 */
package com.alterel.base.crash;

import android.os.AsyncTask;

/** Start-up work of CrashHandler.init, off the main thread. */
class CrashInitTask extends AsyncTask<Void, Void, Void> {
    private final CrashHandler mHandler;

    CrashInitTask(CrashHandler handler) {
        mHandler = handler;
    }

    @Override
    protected Void doInBackground(Void... params) {
        mHandler.initDeviceId();
        // The returned text is dropped; the call is made for the static counts it leaves in
        // DexInfo.
        DexInfo.getDexInfo(CrashHandler.getDependence().getContext().getApplicationContext());
        // Only files in the dump directory whose names start with "crash_" are passed to
        // trimFiles.
        mHandler.trimFiles(false, mHandler.listFilesMatching(mHandler.getDumpDir(), "crash_"));
        return null;
    }
}
