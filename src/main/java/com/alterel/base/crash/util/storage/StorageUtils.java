/*
 * Reads the free and total bytes of the external storage through StatFs and returns them in a new
 * StorageInfo.
 */
package com.alterel.base.crash.util.storage;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtils {
    /** The external storage's space, or null when it is missing or StatFs fails. */
    public static StorageInfo getStorageInfo() {
        File dir = Environment.getExternalStorageDirectory();
        if (dir == null || !dir.exists()) {
            return null;
        }
        try {
            // StatFs throws for a path it cannot stat, and the catch below turns that into null.
            StatFs statFs = new StatFs(dir.getPath());
            StorageInfo info = new StorageInfo();
            info.available = statFs.getAvailableBytes();
            info.total = statFs.getTotalBytes();
            return info;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
