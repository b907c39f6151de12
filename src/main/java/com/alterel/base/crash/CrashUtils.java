/*
 * Helpers for the crash path. The needs* tests look at a throwable and each of its causes to
 * decide which extra sections a report gets: dex facts, a thread dump or logcat. readFile loads a
 * saved log as text, and init copies the product id into ProductInfo.
 */
package com.alterel.base.crash;

import android.content.Context;

import com.alterel.base.crash.util.product.ProductInfo;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.function.Predicate;
import java.util.regex.Pattern;

class CrashUtils {
    /** "dex" at the start of a word: "classes2.dex", "DexPathList", not "index". */
    private static final Pattern DEX_WORD = Pattern.compile("(?i)\\bdex");

    static void init(Context context) {
        ProductInfo.productId = CrashHandler.getDependence().getProductId();
    }

    /**
     * True for a class that failed to load, or for any message with a word starting "dex", in any
     * case.
     */
    static boolean needsDexInfo(Throwable ex) {
        return anyCause(ex, t -> t instanceof ClassNotFoundException || t instanceof NoClassDefFoundError
                || (t.getMessage() != null && DEX_WORD.matcher(t.getMessage()).find()));
    }

    static boolean needsThreadDump(Throwable ex) {
        return anyCause(ex, t -> t instanceof OutOfMemoryError);
    }

    static boolean needsLogcat(Throwable ex) {
        // Matches by the class name's package prefix, so both
        // android.view.WindowManager$BadTokenException and android.os.DeadObjectException qualify.
        return anyCause(ex, t -> t.getClass().getName().startsWith("android."));
    }

    /** Whether ex or any of its causes passes the test. */
    private static boolean anyCause(Throwable ex, Predicate<Throwable> test) {
        // The walk starts at ex itself and follows getCause until it reaches null.
        for (Throwable t = ex; t != null; t = t.getCause()) {
            if (test.test(t)) {
                return true;
            }
        }
        return false;
    }

    /** The file's text, or null when it can't be read. */
    static String readFile(File file) {
        StringBuilder sb = new StringBuilder();
        try (Reader reader = new FileReader(file)) {
            char[] buf = new char[4096];
            // read returns -1 at end of file, which ends the loop.
            for (int n; (n = reader.read(buf)) > 0; ) {
                sb.append(buf, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        return sb.toString();
    }
}
