/*
 * Equal lastModified times compare as 0; LogActivity reverses this order to show the newest logs
 * first.
 */
package com.alterel.base.crash;

import java.io.File;
import java.util.Comparator;

/** Oldest lastModified first. */
class FileTimeComparator implements Comparator<File> {
    @Override
    public int compare(File a, File b) {
        return Long.compare(a.lastModified(), b.lastModified());
    }
}
