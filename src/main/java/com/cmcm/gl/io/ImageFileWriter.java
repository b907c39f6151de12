package com.cmcm.gl.io;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class ImageFileWriter {

    /**
     * Writes bitmap to path as PNG, or JPEG when the path ends .jpg or .jpeg. Returns false,
     * logging why, when the file cannot be written.
     */
    public static boolean save(Bitmap bitmap, String path) {
        String name = path.toLowerCase(Locale.ROOT);
        Bitmap.CompressFormat format = name.endsWith(".jpg") || name.endsWith(".jpeg")
                ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            Log.w("ImageFileWriter", "cannot write " + path, e);
            return false;
        }
    }
}
