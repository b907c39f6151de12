/*
 * Runs network work for the crash reporter on the IntentService worker thread, so the crashing or
 * main thread never waits on it. Callers use startQuery with a URL or startUpload; both build an
 * explicit intent that onHandleIntent routes by action. A query only opens the URL and logs the
 * response code. An upload sends each saved ANR file through the dependence and deletes only the
 * files that were sent.
 */
package com.alterel.base.crash;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Sends the dump-key queries and the saved ANR reports off the crashing thread. */
public class CrashReportService extends IntentService {
    static final String ACTION_QUERY = "com.alterel.base.crash.action.QUERY";
    static final String ACTION_UPLOAD = "com.alterel.base.crash.action.UPLOAD";
    static final String EXTRA_URL = "url";
    private static final String TAG = "crash_sdk";
    private static final int TIMEOUT_MS = 10 * 1000;

    public CrashReportService() {
        super("CrashReportService");
    }

    public static void startQuery(String url) {
        start(new Intent().setAction(ACTION_QUERY).putExtra(EXTRA_URL, url));
    }

    public static void startUpload() {
        start(new Intent().setAction(ACTION_UPLOAD));
    }

    /**
     * The service is always started with the dependence's context, so this works before any
     * component of the app has a context of its own to hand over.
     */
    private static void start(Intent intent) {
        Context context = CrashHandler.getDependence().getContext();
        try {
            context.startService(intent.setClass(context, CrashReportService.class));
        } catch (RuntimeException e) {
            // A background app may not start services (API 26+); the crash path goes on.
            Log.w(TAG, "start " + intent.getAction(), e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A restarted IntentService may be handed a null intent, which carries no work.
        if (intent == null) {
            return;
        }
        if (ACTION_QUERY.equals(intent.getAction())) {
            query(intent.getStringExtra(EXTRA_URL));
        } else if (ACTION_UPLOAD.equals(intent.getAction())) {
            upload();
        }
    }

    /**
     * The request is fire-and-forget: the body is never read, and a failed request is only logged,
     * not retried.
     */
    private void query(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // getResponseCode sends the request and waits for the answer, within the connect and
            // read timeouts of 10 s each.
            Log.v(TAG, "query " + conn.getResponseCode() + " " + url);
        } catch (IOException e) {
            Log.w(TAG, "query failed: " + url, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Each anr_<app>_<time>_<caughtTime>.txt goes with its caught time as key. */
    private void upload() {
        File[] files = CrashHandler.getInstance().listFilesMatching(CrashHandler.getAnrDir(), "anr_");
        // A null list means the ANR directory could not be listed, so there is nothing to upload.
        if (files == null) {
            return;
        }
        CrashDependence dependence = CrashHandler.getDependence();
        for (File file : files) {
            String name = file.getName();
            // The key is the text after the last underscore, without .txt; for
            // "anr_app_1000_2000.txt" it is "2000".
            String key = name.substring(name.lastIndexOf('_') + 1).replace(".txt", "");
            String text = CrashUtils.readFile(file);
            // A file that cannot be read, or whose send fails, stays on disk and is tried again on
            // the next upload.
            if (text != null && dependence.sendCrashReport(getApplicationContext(), text, key)) {
                file.delete();
            }
        }
    }
}
