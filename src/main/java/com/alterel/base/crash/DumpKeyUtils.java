package com.alterel.base.crash;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

class DumpKeyUtils {
    /**
     * CRC32, in decimal, of the root cause's class name and its frames' class and method names.
     * Line numbers and messages are left out, so one fault keeps one key.
     */
    static String getDumpKey(Throwable ex) {
        Throwable root = ex;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        StringBuilder sb = new StringBuilder(root.getClass().getName());
        for (StackTraceElement frame : root.getStackTrace()) {
            sb.append('\n').append(frame.getClassName()).append('.').append(frame.getMethodName());
        }
        CRC32 crc = new CRC32();
        crc.update(sb.toString().getBytes(StandardCharsets.UTF_8));
        return Long.toString(crc.getValue());
    }
}
