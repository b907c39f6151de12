package com.cmcm.gl.engine.view;

import android.graphics.Bitmap;

import com.cmcm.gl.engine.matrix.MatrixStack;
import com.cmcm.gl.engine.render.effect.DrawEffect;
import com.cmcm.gl.engine.texture.GLTexture;
import com.cmcm.gl.view.GLCanvas;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the GL renderer's layer: instead of GPU commands it keeps one text entry per draw
 * call, "name args @tx,ty" with the top matrix's translation as the stack holds it.
 */
public class GLLayer {

    public interface RenderSurfaceListener {
        void onBeforeDraw(int width, int height);

        void onAfterDraw(int width, int height);

        void onDrawFinished(int surfaceWidth, int surfaceHeight);
    }

    private final List<String> mEntries = new ArrayList<String>();
    private int mWidth;
    private int mHeight;
    private DrawEffect mEffect;

    /** A fresh recording, kept by node as its display list. */
    public static GLLayer obtain(GLNode node) {
        GLLayer layer = new GLLayer();
        node.mDisplayList = layer;
        return layer;
    }

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void setEffect(DrawEffect effect) {
        mEffect = effect;
    }

    public List<String> getEntries() {
        return mEntries;
    }

    /** Appends an entry to the canvas's layer; bitmaps and textures show as their size. */
    public static void record(GLCanvas canvas, String name, Object... args) {
        StringBuilder sb = new StringBuilder(name);
        for (Object a : args) {
            sb.append(' ');
            if (a instanceof Bitmap) {
                Bitmap b = (Bitmap) a;
                sb.append("bitmap ").append(b.getWidth()).append('x').append(b.getHeight());
            } else if (a instanceof GLTexture) {
                GLTexture t = (GLTexture) a;
                sb.append("texture ").append(t.getWidth()).append('x').append(t.getHeight());
            } else {
                sb.append(num(a));
            }
        }
        MatrixStack m = canvas.getMatrixStack();
        sb.append(" @").append(num(m.matrices[m.topOffset + 12])).append(',')
                .append(num(m.matrices[m.topOffset + 13]));
        canvas.getLayer().mEntries.add(sb.toString());
    }

    /** Whole floats without their ".0". */
    private static Object num(Object a) {
        if (a instanceof Float && (Float) a == ((Float) a).intValue()) {
            return ((Float) a).intValue();
        }
        return a;
    }
}
