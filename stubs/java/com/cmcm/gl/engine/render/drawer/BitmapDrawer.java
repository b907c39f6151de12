/*
 * Each overload passes GLLayer.record its call name, any bitmaps or textures (shown by their size)
 * and the source and destination edges, matrix or flip flag; no Paint or GLPaint argument is ever
 * recorded.
 */
package com.cmcm.gl.engine.render.drawer;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.cmcm.gl.engine.graphics.paint.GLPaint;
import com.cmcm.gl.engine.texture.GLTexture;

import com.cmcm.gl.engine.view.GLLayer;
import com.cmcm.gl.view.GLCanvas;

/** Stand-in drawer: records each call in the canvas's layer instead of drawing. */
public class BitmapDrawer {

    public static void drawBitmap(GLCanvas canvas, Bitmap bitmap, float sl, float st, float sr,
            float sb, float dl, float dt, float dr, float db, Paint paint) {
        GLLayer.record(canvas, "drawBitmap", bitmap, sl, st, sr, sb, dl, dt, dr, db);
    }

    public static void drawBitmap(GLCanvas canvas, Bitmap bitmap, Matrix matrix, Paint paint) {
        GLLayer.record(canvas, "drawBitmap", bitmap, matrix);
    }

    public static void drawBitmapOnBitmap(GLCanvas canvas, Bitmap src, Bitmap dst, float sl,
            float st, float sr, float sb, float dl, float dt, float dr, float db, Paint paint) {
        GLLayer.record(canvas, "drawBitmapOnBitmap", src, dst, sl, st, sr, sb, dl, dt, dr, db);
    }

    public static void drawTexture(GLCanvas canvas, GLTexture t, float sl, float st, float sr,
            float sb, float dl, float dt, float dr, float db, Paint paint) {
        GLLayer.record(canvas, "drawTexture", t, sl, st, sr, sb, dl, dt, dr, db);
    }

    public static void drawTextureFlipped(GLCanvas canvas, GLTexture t, float sl, float st,
            float sr, float sb, float dl, float dt, float dr, float db, Paint paint) {
        GLLayer.record(canvas, "drawTextureFlipped", t, sl, st, sr, sb, dl, dt, dr, db);
    }

    public static void drawTextureOnTexture(GLCanvas canvas, GLTexture one, GLTexture two,
            float sl, float st, float sr, float sb, float dl, float dt, float dr, float db,
            Paint paint) {
        GLLayer.record(canvas, "drawTextureOnTexture", one, two, sl, st, sr, sb, dl, dt, dr, db);
    }

    public static void drawTextureWithPaint(GLCanvas canvas, GLTexture t, GLPaint paint) {
        GLLayer.record(canvas, "drawTextureWithPaint", t);
    }

    public static void drawTextureWithPaint(GLCanvas canvas, GLTexture t, GLPaint paint,
            int yFlip) {
        GLLayer.record(canvas, "drawTextureWithPaint", t, yFlip);
    }
}
