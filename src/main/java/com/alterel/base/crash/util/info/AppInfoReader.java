/*
 * Looks up a package through the PackageManager of the dependence's context. It returns the
 * package name with its version and install times as newline-separated key=value lines. A name the
 * manager does not know gives null.
 */
package com.alterel.base.crash.util.info;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alterel.base.crash.CrashHandler;

public class AppInfoReader {
    /** {packageName, its version and install times as lines}, or null when the package is unknown. */
    public String[] read(String packageName) {
        try {
            PackageManager pm = CrashHandler.getDependence().getContext().getPackageManager();
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            // The install times are the PackageInfo millisecond values, written as plain numbers.
            return new String[] {packageName, "versionName=" + info.versionName + "\nversionCode=" + info.versionCode
                    + "\nfirstInstallTime=" + info.firstInstallTime + "\nlastUpdateTime=" + info.lastUpdateTime};
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
