package com.alterel.base.crash;

import android.content.Context;

/**
 * The app's side of the crash reporter, handed in with CrashHandler.setDependence before
 * getInstance.
 */
public interface CrashDependence {
    /** Directory that holds dump/, temp/ and anr/; it must end with a separator. */
    String getRootDir();

    String getVersionName(Context context);

    String getDeviceId(Context context);

    Context getContext();

    String getSqliteVersion();

    boolean isRooted();

    boolean hasSuAccess();

    int getActivityCount();

    String getForegroundActivity();

    /** Start time of the process in ms; the report shows the time run since. */
    long getStartTime();

    String getLauncherName(Context context);

    String getProcessName();

    int getMsVersion();

    String getProductId();

    String getModuleName(Context context);

    String getProductVersion();

    void setCrashTime(long time);

    long getLastReportTime();

    void setLastReportTime(long time);

    /** Sends one report; true when it was sent, and the handler then calls exitProcess. */
    boolean sendCrashReport(Context context, String report, String dumpKey);

    void onCrashHandled();

    void exitProcess();

    void onCrashCleanup();

    boolean isUncaughtLogEnabled();
}
