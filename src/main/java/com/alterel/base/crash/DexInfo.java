/*
 * Gathers dex facts for a report about a class that failed to load. It counts the classes*.dex
 * entries in the APK, the .dex and .zip files in the code cache's secondary-dexes directory, and
 * how many of those paths appear in the class loader's text. The counts are kept in the static
 * fields, so the most recent call sets them, and they are also returned as a short text.
 */
package com.alterel.base.crash;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Dex facts for reports of a class that could not be loaded. */
class DexInfo {
    /** Secondary dex files on disk, those of them the class loader names, dex entries in the APK. */
    static int installedCount, loadedCount, dexCount;

    static String getDexInfo(Context context) {
        StringBuilder sb = new StringBuilder();
        String apk = context.getApplicationInfo().sourceDir;
        // The counts are reset at the start of each call, so a failed read leaves 0 rather than a
        // stale value.
        dexCount = 0;
        if (apk == null || !new File(apk).isFile()) {
            sb.append("apk missing: ").append(apk).append('\n');
        } else {
            try (ZipFile zip = new ZipFile(apk)) {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                    String name = e.nextElement().getName();
                    // An APK holding classes.dex, classes2.dex and classes3.dex gives dexCount 3.
                    if (name.startsWith("classes") && name.endsWith(".dex")) {
                        dexCount++;
                    }
                }
            } catch (IOException e) {
                sb.append("apk unreadable: ").append(e).append('\n');
            }
        }
        File dir = new File(context.getCodeCacheDir(), "secondary-dexes");
        File[] files = dir.listFiles((d, name) -> name.endsWith(".dex") || name.endsWith(".zip"));
        installedCount = 0;
        loadedCount = 0;
        // listFiles returns null when the directory is missing or cannot be read, and both counts
        // then stay 0.
        if (files == null) {
            sb.append("secondary dex dir missing: ").append(dir).append('\n');
        } else {
            String loaderPath = String.valueOf(context.getClassLoader());
            installedCount = files.length;
            for (File file : files) {
                // A file counts as loaded when its absolute path is a substring of the loader's
                // toString text.
                if (loaderPath.contains(file.getAbsolutePath())) {
                    loadedCount++;
                }
            }
        }
        // The last two lines are always present, even after a "missing" or "unreadable" line, e.g.
        // "apk=… dex=3" then "secondary=2 loaded=2".
        sb.append("apk=").append(apk).append(" dex=").append(dexCount).append('\n')
                .append("secondary=").append(installedCount).append(" loaded=").append(loadedCount);
        return sb.toString();
    }
}
