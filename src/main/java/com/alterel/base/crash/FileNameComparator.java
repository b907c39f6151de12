/*
 * Orders file names with String.compareTo, so by UTF-16 code unit and case-sensitive.
 */
package com.alterel.base.crash;

import java.util.Comparator;

class FileNameComparator implements Comparator<String> {
    @Override
    public int compare(String a, String b) {
        return a.compareTo(b);
    }
}
