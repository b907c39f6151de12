package com.cmcm.gl.engine.render;

import android.view.View.MeasureSpec;

import com.cmcm.gl.engine.c3dengine.display.ScreenSize;
import com.cmcm.gl.engine.view.GLLayer;
import com.cmcm.gl.engine.view.GLNode;
import com.cmcm.gl.view.GLCanvas;
import com.cmcm.gl.view.GLView;

/**
 * Stand-in for the GL renderer's pipeline: no GL thread or surface. A requested frame runs at
 * once on the calling thread and records the root's drawing into a GLLayer (getLastLayer).
 */
public class RenderPipeline {

    private final GLView mRoot;
    private final GLNode mNode = new GLNode();
    private GLLayer.RenderSurfaceListener mListener;
    private GLLayer mLastLayer;
    private int mWidth;
    private int mHeight;
    private boolean mRendering;

    public RenderPipeline(GLView root) {
        mRoot = root;
        root.setRenderPipeline(this);
    }

    public void setSurfaceSize(int width, int height) {
        mWidth = ScreenSize.width = width;
        mHeight = ScreenSize.height = height;
    }

    public void setSurfaceListener(GLLayer.RenderSurfaceListener listener) {
        mListener = listener;
    }

    public void clearSurfaceListener() {
        mListener = null;
    }

    /** The recording of the last frame, or null before the first. */
    public GLLayer getLastLayer() {
        return mLastLayer;
    }

    /** Draws one frame now; a request made while a frame is drawing is dropped. */
    public void requestRender() {
        if (mRendering) {
            return;
        }
        mRendering = true;
        GLLayer.RenderSurfaceListener listener = mListener;
        try {
            if (listener != null) {
                listener.onBeforeDraw(mWidth, mHeight);
            }
            mRoot.measure(MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY));
            mRoot.layout(0, 0, mWidth, mHeight);
            GLCanvas canvas = (GLCanvas) GLCanvas.obtain(mNode);
            canvas.setSize(mWidth, mHeight);
            canvas.flushInit();
            mRoot.draw(canvas);
            mLastLayer = canvas.getLayer();
            if (listener != null) {
                listener.onAfterDraw(mWidth, mHeight);
            }
            canvas.recycle();
            if (listener != null) {
                listener.onDrawFinished(mWidth, mHeight);
            }
        } finally {
            mRendering = false;
        }
    }
}
