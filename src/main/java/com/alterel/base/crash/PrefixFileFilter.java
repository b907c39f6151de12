/*
 * Accepts the file names that begin with the given prefix, matching case exactly; the directory
 * argument is ignored.
 */
package com.alterel.base.crash;

import java.io.File;
import java.io.FilenameFilter;

class PrefixFileFilter implements FilenameFilter {
    private final String mPrefix;

    PrefixFileFilter(String prefix) {
        mPrefix = prefix;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.startsWith(mPrefix);
    }
}
