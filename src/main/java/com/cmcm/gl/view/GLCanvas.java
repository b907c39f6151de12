/*
 * Implements Android Canvas drawing calls on a GL render pipeline by forwarding each call, with
 * this canvas as context, to static drawer classes such as ColorDrawer, BitmapDrawer and
 * TextDrawer. Instances are pooled: obtain takes one from a shared pool or creates it, binds it to
 * a GLNode and that node's GLLayer, and resets its matrix stack, while recycle drops those
 * bindings and returns the canvas to the pool. Save, restore and transform calls act only on the
 * per-instance MatrixStack, whose y axis and rotation sense are flipped relative to Canvas. Layer
 * preparation through LayerDrawer.prepare runs lazily, at most once per binding, from flushInit or
 * applyNode.
 */
package com.cmcm.gl.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.cmcm.gl.engine.graphics.paint.GLPaint;
import com.cmcm.gl.engine.matrix.MatrixStack;
import com.cmcm.gl.engine.matrix.MatrixUtils;
import com.cmcm.gl.engine.render.RenderOp;
import com.cmcm.gl.engine.render.RenderParams;
import com.cmcm.gl.engine.render.drawer.ArcDrawer;
import com.cmcm.gl.engine.render.drawer.BitmapDrawer;
import com.cmcm.gl.engine.render.drawer.ClipDrawer;
import com.cmcm.gl.engine.render.drawer.ColorDrawer;
import com.cmcm.gl.engine.render.drawer.LayerDrawer;
import com.cmcm.gl.engine.render.drawer.LineDrawer;
import com.cmcm.gl.engine.render.drawer.NinePatchDrawer;
import com.cmcm.gl.engine.render.drawer.OvalDrawer;
import com.cmcm.gl.engine.render.drawer.PathDrawer;
import com.cmcm.gl.engine.render.drawer.RectDrawer;
import com.cmcm.gl.engine.render.drawer.RoundRectDrawer;
import com.cmcm.gl.engine.render.drawer.TextDrawer;
import com.cmcm.gl.engine.render.effect.DrawEffect;
import com.cmcm.gl.engine.shape.Shapes;
import com.cmcm.gl.engine.texture.GLTexture;
import com.cmcm.gl.engine.util.pool.ObjectPool;
import com.cmcm.gl.engine.view.GLLayer;
import com.cmcm.gl.engine.view.GLNode;
import com.cmcm.gl.path.GLPath;

/**
 * A canvas that mimics the set of 2D drawing operations that Canvas
 * supports.
 */
public class GLCanvas extends GLCanvasBase {

    private static final int MAX_DEPTH = 0x7FFE;
    private static final int POOL_SIZE = 25;

    /**
     * Shared scratch buffer for converting an android Matrix in concat; every instance writes into
     * this one array.
     */
    private static float[] sMatrixBuffer = new float[16];
    /**
     * Shared scratch rectangle that quickReject overwrites on every call, across all instances.
     */
    private static RectF sTempRect = new RectF();
    // The rendering base
    private GLNode mNode;
    /**
     * Holds released canvases for reuse by obtain, sized by POOL_SIZE.
     */
    private static final ObjectPool<GLCanvas> sPool = new ObjectPool<GLCanvas>(POOL_SIZE);
    private GLLayer mLayer;
    protected MatrixStack mMatrixStack = new MatrixStack();
    /**
     * True until LayerDrawer.prepare has run for the current binding; bindNode and recycle set it
     * again so each new binding prepares its own layer.
     */
    private boolean mNeedsInit = true;

    private GLCanvas() {

    }
    
    /**
     * Rejects a null node with IllegalArgumentException. A pooled instance keeps its old
     * MatrixStack object, so the reset and restoreToCount(1), which pops to depth 0, clear any
     * transforms left by its previous user before the new layer is bound.
     */
    public static AbstractGLCanvas obtain(GLNode node) {
        if(null == node) {
            throw new IllegalArgumentException("node cannot be null");
        }
        
        GLCanvas cvs = sPool.acquire();
        if(null == cvs) {
            cvs = new GLCanvas();
        }
        cvs.mNode = node;
        cvs.getMatrixStack().reset();
        cvs.restoreToCount(1);
        cvs.bindNode(node);
        return cvs;
    }

    /**
     * Stores the size and passes it to the bound layer; mLayer is null outside the span between
     * obtain and recycle, so this needs a bound canvas.
     */
    @Override
    public void setSize(int w, int h) {
        mWidth = w;
        mHeight = h;
        mLayer.setSize(w, h);
    }

    private void bindNode(GLNode node) {
        mLayer = GLLayer.obtain(node);
        mNeedsInit = true;
    }
    
    public GLLayer getLayer() {
        return mLayer;
    }

    public void applyEffect(DrawEffect effect) {
        mLayer.setEffect(effect);
    }

    /**
     * Clears the node and layer so the pool holds no references to them; the canvas must not be
     * drawn on again until obtain rebinds it.
     */
    @Override
    public void recycle() {
        mNode = null;
        mLayer = null;
        mNeedsInit = true;
        sPool.release(this);
    }
    
    public GLLayer getRootLayer() {
        return mLayer;
    }
    
    /**
     * Compares by reference, not with equals.
     */
    public boolean isBoundTo(Object node) {
        return node == mNode;
    }
    
    public GLNode getNode() {
        return mNode;
    }
    
    public MatrixStack getMatrixStack() {
        return mMatrixStack;
    }
    
    /**
     * Returns the depth after the push. Because getSaveCount is depth plus one and restoreToCount
     * pops to count minus one, handing this value back to restoreToCount returns to the pre-push
     * depth when push raises depth by one: from depth 0, save returns 1 and restoreToCount(1) pops
     * to 0.
     */
    @Override
    public int save() {
        mMatrixStack.push();
        return mMatrixStack.depth;
    }

    @Override
    public int getSaveCount() {
        return mMatrixStack.depth+1;
    }

    @Override
    public void restoreToCount(int saveCount) {
        mMatrixStack.popTo(saveCount-1);
    }

    @Override
    public void restore() {
        mMatrixStack.pop();
    }

    /**
     * saveFlags is ignored, so this behaves exactly like save().
     */
    @Override
    public int save(int saveFlags) {
        mMatrixStack.push();
        return mMatrixStack.depth;
    }

    /**
     * Converts the matrix into the shared 16-float buffer and multiplies it onto the top of the
     * stack; a null matrix leaves the stack unchanged.
     */
    @Override
    public void concat(Matrix matrix) {
        if (matrix != null) {
            float[] values = MatrixUtils.toGLMatrix(matrix, sMatrixBuffer);
            mMatrixStack.multiply(values);
        }
    }

    /**
     * Each channel is masked to 8 bits and packed as ARGB, so (255, 16, 32, 48) becomes
     * 0xFF102030.
     */
    @Override
    public void drawARGB(int a, int r, int g, int b) {
        drawColor((a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8
                | (b & 0xFF));
    }

    @Override
    public void drawColor(int color) {
        ColorDrawer.drawColor(this, color);
    }

    /**
     * Alpha is forced to 0xFF, so drawRGB(16, 32, 48) draws 0xFF102030.
     */
    @Override
    public void drawRGB(int r, int g, int b) {
        drawColor((r & 0xFF) << 16 | (0xFF000000) | (g & 0xFF) << 8
                | (b & 0xFF));
    }

    @Override
    public void drawRect(float left, float top, float right, float bottom, Paint paint) {
        ColorDrawer.drawRect(this, left, top, right, bottom, paint);
    }

    @Override
    public void drawRect(RectF rect, Paint paint) {
        ColorDrawer.drawRect(this, rect.left, rect.top, rect.right, rect.bottom, paint);
    }

    @Override
    public void drawRect(Rect rect, Paint paint) {
        ColorDrawer.drawRect(this, rect.left, rect.top, rect.right, rect.bottom, paint);
    }

    public void drawShape(Shapes.Shape shape, float left, float top, float right, float bottom) {
        ArcDrawer.draw(this, shape, left, top, right, bottom);
    }

    @Override
    public void drawPatch(NinePatch patch, Rect dst, Paint paint) {
        NinePatchDrawer.draw(this, patch.getBitmap(), patch.getBitmap().getNinePatchChunk(), dst, paint);
    }

    @Override
    public void drawPatch(NinePatch patch, RectF dst, Paint paint) {
        NinePatchDrawer.draw(this, patch.getBitmap(), patch.getBitmap().getNinePatchChunk(), dst,
                        paint);
    }

    /**
     * Unlike drawPatch, this takes the nine-patch chunk from the caller rather than from the
     * bitmap, and it checks the bitmap first.
     */
    public void drawPatchChunk(Bitmap bitmap, byte[] chunk, RectF dst, Paint paint) {
        checkBitmap(bitmap);
        NinePatchDrawer.draw(this, bitmap, chunk, dst, paint);
    }

    // drawing texure
    public void drawTexture(GLTexture texture, float x, float y, Paint paint) {
        // Draws the whole texture at its own size with its top-left corner at (x, y); a 64x32
        // texture at (10, 5) lands in (10, 5, 74, 37).
        BitmapDrawer.drawTexture(this, texture,
                0, 0, texture.getWidth(), texture.getHeight(),
                x, y,
                texture.getWidth() + x, texture.getHeight() + y, paint);
    }

    public void drawTextureFlipped(GLTexture texture, float x, float y, Paint paint) {
        BitmapDrawer.drawTextureFlipped(this, texture, 0, 0, texture.getWidth(), texture.getHeight(),
                x, y, texture.getWidth() + x, texture.getHeight() + y, paint);
    }

    /**
     * Both region overloads go through the flipped texture path, unlike drawTexture.
     */
    public void drawTextureRegion(GLTexture texture, RectF src, RectF dst, Paint paint) {
        BitmapDrawer.drawTextureFlipped(this, texture, src.left, src.top, src.right, src.bottom,
                dst.left, dst.top, dst.right, dst.bottom, paint);
    }

    public void drawTextureRegion(GLTexture texture, Rect src, Rect dst, Paint paint) {
        BitmapDrawer.drawTextureFlipped(this, texture, src.left, src.top, src.right, src.bottom,
                dst.left, dst.top, dst.right, dst.bottom, paint);
    }

    public void drawTextureOnTexture(GLTexture one, GLTexture two, Rect src, Rect dst, Paint paint) {
        BitmapDrawer.drawTextureOnTexture(this, one, two, src.left, src.top, src.right, src.bottom,
                dst.left, dst.top, dst.right, dst.bottom, paint);
    }

    public void drawTextureOnTexture(GLTexture one, GLTexture two, RectF src, RectF dst, Paint paint) {
        BitmapDrawer.drawTextureOnTexture(this, one, two, src.left, src.top, src.right, src.bottom,
                dst.left, dst.top, dst.right, dst.bottom, paint);
    }

    public void drawTextureOnTexture(GLTexture one, GLTexture two, float x, float y, Paint paint) {
        // The destination size comes from the first texture, not the second.
        BitmapDrawer.drawTextureOnTexture(this, one, two, 0, 0, one.getWidth(), one.getHeight(),
                x, y, one.getWidth() + x, one.getHeight() + y,
                paint);
    }

    public void drawTextureWithGLPaint(GLTexture t, GLPaint gp) {
        BitmapDrawer.drawTextureWithPaint(this, t, gp);
    }

    public void drawTextureWithGLPaint(GLTexture t, GLPaint gp, int yFlip) {
        BitmapDrawer.drawTextureWithPaint(this, t, gp, yFlip);
    }

    // drawing bitmap

    @Override
    public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
        // The destination keeps the bitmap's own size, offset by left and top.
        checkBitmap(bitmap);
        BitmapDrawer.drawBitmap(this, bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                left, top, bitmap.getWidth() + left, bitmap.getHeight() + top, paint);
    }

    public void drawBitmapOnBitmap(Bitmap src, Bitmap dst, float x, float y, Paint paint) {
        checkBitmap(src);
        BitmapDrawer.drawBitmapOnBitmap(this, src, dst, 0, 0, src.getWidth(), src.getHeight(),
                x, y, src.getWidth() + x, src.getHeight() + y, paint);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
        checkBitmap(bitmap);
        int left, top, right, bottom;
        // A null src selects the whole bitmap as the source; dst is read directly, so it must not
        // be null.
        if (src == null) {
            left = 0;
            top = 0;
            right = bitmap.getWidth();
            bottom = bitmap.getHeight();
        } else {
            left = src.left;
            top = src.top;
            right = src.right;
            bottom = src.bottom;
        }
        BitmapDrawer.drawBitmap(this, bitmap, left, top, right, bottom,
                dst.left, dst.top, dst.right, dst.bottom, paint);
    }

    public void drawBitmapOnBitmap(Bitmap src, Bitmap dst, Rect srect, Rect drect, Paint paint) {
        checkBitmap(src);
        int left, top, right, bottom;
        // A null srect selects the whole source bitmap, as in drawBitmap.
        if (srect == null) {
            left = 0;
            top = 0;
            right = src.getWidth();
            bottom = src.getHeight();
        } else {
            left = srect.left;
            top = srect.top;
            right = srect.right;
            bottom = srect.bottom;
        }
        BitmapDrawer.drawBitmapOnBitmap(this, src, dst, left, top, right, bottom,
                drect.left, drect.top, drect.right, drect.bottom, paint);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
        checkBitmap(bitmap);
        float left, top, right, bottom;
        // Same whole-bitmap default as the Rect overload, widened to float for a RectF
        // destination.
        if (src == null) {
            left = 0;
            top = 0;
            right = bitmap.getWidth();
            bottom = bitmap.getHeight();
        } else {
            left = src.left;
            top = src.top;
            right = src.right;
            bottom = src.bottom;
        }
        BitmapDrawer.drawBitmap(this, bitmap, left, top, right, bottom,
                dst.left, dst.top, dst.right, dst.bottom, paint);
    }

    public void drawBitmapOnBitmap(Bitmap src, Bitmap dst, Rect srect, RectF drect, Paint paint) {
        checkBitmap(src);
        float left, top, right, bottom;
        if (srect == null) {
            left = 0;
            top = 0;
            right = src.getWidth();
            bottom = src.getHeight();
        } else {
            left = srect.left;
            top = srect.top;
            right = srect.right;
            bottom = srect.bottom;
        }
        BitmapDrawer.drawBitmapOnBitmap(this, src, dst, left, top, right, bottom,
                drect.left, drect.top, drect.right, drect.bottom, paint);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
        checkBitmap(bitmap);
        BitmapDrawer.drawBitmap(this, bitmap, matrix, paint);
    }

    /**
     * Throws RuntimeException before any drawer sees a null or recycled bitmap.
     */
    protected void checkBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            throw new RuntimeException("Canvas: trying to use a recycled or null bitmap " + bitmap);
        }
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        TextDrawer.drawText(this, text, x, y, paint);
    }

    @Override
    public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
        // Each text overload reduces its input to a String slice before calling TextDrawer; the
        // substring overloads treat end as exclusive and throw StringIndexOutOfBoundsException for
        // out-of-range bounds.
        TextDrawer.drawText(this, String.valueOf(text, index, count), x, y, paint);
    }

    @Override
    public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
        TextDrawer.drawText(this, text.toString().substring(start, end), x, y, paint);
    }

    @Override
    public void drawText(String text, int start, int end, float x, float y, Paint paint) {
        TextDrawer.drawText(this, text.substring(start, end), x, y, paint);
    }

    @Override
    public void drawTextLayout(char[] text, int start, int count, int spanStart, int spanCount,
            float x, float y,
            int dir, Paint paint) {
        // Only the slice from start of length count is drawn; the span context and the direction
        // are not passed on.
        TextDrawer.drawText(this, String.valueOf(text, start, count), x, y, paint);
    }

    @Override
    public void drawTextRun(char[] text, int start, int count, int spanStart, int spanCount,
            float x, float y,
            boolean isRtl, Paint paint) {
        // The span context and isRtl are not passed on; only the plain character slice is drawn.
        TextDrawer.drawText(this, String.valueOf(text, start, count), x, y, paint);
    }

    @Override
    public void drawTextRun(CharSequence text, int start, int end, int spanStart, int spanCount,
            float x, float y,
            boolean isRtl, Paint paint) {
        TextDrawer.drawText(this, text.toString().substring(start, end), x, y, paint);
    }

    @Override
    public void drawPosText(char[] text, int index, int count, float[] pos, Paint paint) {
        TextDrawer.drawPosText(this, text, index, count, pos, paint);
    }

    @Override
    @Deprecated
    public void drawPosText(String text, float[] pos, Paint paint) {
        // Converts the string to chars and passes its full length as count.
        drawPosText(text.toCharArray(), 0, text.length(), pos, paint);
    }

    @Override
    public boolean getClipBounds(Rect rect) {
        // Always reports the full canvas from (0, 0) to getWidth and getHeight and returns true,
        // whatever clipRect calls were made.
        rect.set(0, 0, getWidth(), getHeight());
        return true;
    }

    /**
     * Runs LayerDrawer.prepare if the current binding has not been prepared, so callers can force
     * preparation before drawing.
     */
    public void flushInit() {
        if (mNeedsInit) {
            mNeedsInit = false;
            LayerDrawer.prepare(this);
        }
    }
    
    @Override
    public void applyNodeDefault(GLNode node) {
        // Draws the node with no region and flag 1.
        applyNode(node, null, 1);
    }

    @Override
    public int applyNode(GLNode node, Rect region, int flag) {
        // Prepare the layer once, unless the node brings its own display list
        if (mNeedsInit && !node.hasDisplayList()) {
            mNeedsInit = false;
            LayerDrawer.prepare(this);
        }
        LayerDrawer.drawNode(this, node, region, flag);
        // Always returns 0, whatever the drawer did.
        return 0;
    }

    @Override
    public void translate(float x, float y) {
        // y is negated because the stack's y axis points the opposite way from Canvas;
        // translate(10, 20) applies (10, -20, 0).
        mMatrixStack.translate(x, -y, 0);
    }

    @Override
    public void scale(float sx, float sy) {
        mMatrixStack.scale(sx, sy, 1);
    }

    public void translateXyz(float x, float y, float z) {
        // Values pass straight through, without the y negation that translate applies.
        mMatrixStack.translate(x, y, z);
    }

    @Override
    public void rotate(float degrees) {
        // The angle is negated to match the flipped y axis used by translate.
        mMatrixStack.rotate(-degrees, 0, 0, 1);
    }

    @Override
    public boolean quickReject(float left, float top, float right, float bottom, Canvas.EdgeType type) {
        if (bottom <= top || right <= left) {
            // don't bother drawing empty rectangle
            return true;
        }

        // Entries 12 and 13 of the top 4x4 matrix, in the column-major layout GL uses, hold the x
        // and y translation.
        float dx = mMatrixStack.matrices[mMatrixStack.topOffset + 12];
        float dy = mMatrixStack.matrices[mMatrixStack.topOffset + 13];

        // Builds the visible area in local coordinates by undoing the translation, adding dy
        // because y is stored negated. After only translate(10, 20) on an identity top, dx is 10,
        // dy is -20, and the area is (-10, -20, w-10, h-20). Scale and rotation are not taken into
        // account.
        sTempRect.set(-dx, dy, mWidth - dx, mHeight + dy);
        // RectF.intersect returns false when there is no overlap, so a rect is rejected only when
        // it lies wholly outside the area; the EdgeType argument is not used.
        return !sTempRect.intersect(left, top, right, bottom);
    }

    @Override
    public boolean clipRect(float left, float top, float right, float bottom) {
        // Every clipRect overload funnels into the float version with INTERSECT unless an op is
        // given, and reports true whatever the clip result.
        clipRect(left, top, right, bottom, Region.Op.INTERSECT);
        return true;
    }

    @Override
    public boolean clipRect(float left, float top, float right, float bottom, Region.Op op) {
        // ClipDrawer applies the clip; this method always returns true.
        ClipDrawer.clipRect(this, left, top, right, bottom, op);
        return true;
    }

    @Override
    public boolean clipRect(int left, int top, int right, int bottom) {
        clipRect(left, top, right, bottom, Region.Op.INTERSECT);
        return true;
    }

    @Override
    public boolean clipRect(Rect rect) {
        clipRect(rect.left, rect.top, rect.right, rect.bottom, Region.Op.INTERSECT);
        return true;
    }

    @Override
    public boolean clipRect(Rect rect, Region.Op op) {
        clipRect(rect.left, rect.top, rect.right, rect.bottom, op);
        return true;
    }

    @Override
    public boolean clipRect(RectF rect) {
        clipRect(rect.left, rect.top, rect.right, rect.bottom, Region.Op.INTERSECT);
        return true;
    }

    @Override
    public boolean clipRect(RectF rect, Region.Op op) {
        clipRect(rect.left, rect.top, rect.right, rect.bottom, op);
        return true;
    }

    @Override
    public void drawCircle(float cx, float cy, float radius, Paint paint) {
        // Converts the circle to its bounding box; cx=50, cy=40, radius=10 gives (40, 30, 60, 50).
        OvalDrawer.drawOval(this, cx - radius, cy - radius, cx + radius, cy + radius, paint);
    }

    @Override
    public void drawOval(float left, float top, float right, float bottom, Paint paint) {
        OvalDrawer.drawOval(this, left, top, right, bottom, paint);
    }

    @Override
    public void drawOval(RectF oval, Paint paint) {
        // Throws the NullPointerException explicitly, before any field of oval is read.
        if (oval == null) {
            throw new NullPointerException();
        }
        drawOval(oval.left, oval.top, oval.right, oval.bottom, paint);
    }

    @Override
    public void drawArc(float left, float top, float right, float bottom, float startAngle,
            float sweepAngle, boolean useCenter, Paint paint) {
    }

    @Override
    public void drawPath(Path path, Paint paint) {
    }

    @Override
    public void drawPaint(Paint paint) {
    }
    
    @Override
    public int clipCount(Rect rect) {
        // Always returns 0.
        return 0;
    }

    @Override
    public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {

        LineDrawer.drawLine(this, startX, startY, stopX, stopY, paint);
    }
    
    public void drawGLPath(GLPath path) {
        PathDrawer.drawPath(this, path);
    }

    public void drawOp(RenderOp op) {
        RectDrawer.draw(this, op);
    }

    public void drawOpWithParams(RenderOp op, RenderParams params) {
        RectDrawer.draw(this, op, params);
    }
    
    @Override
    public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
        // Forwards the rect edges to the float overload.
        drawRoundRect(rect.left, rect.top, rect.right, rect.bottom, rx, ry, paint);
    }

    @Override
    public void drawRoundRect(float left, float top, float right, float bottom, float rx, float ry,
            Paint paint) {
        RoundRectDrawer.drawRoundRect(this, left, top, right, bottom, rx, ry, paint);
    }

    @Override
    public void drawTextOnPath(String text, Path path, float hOffset, float vOffset, Paint paint) {
    }

    @Override
    public void drawTextOnPath(char[] text, int index, int count, Path path, float hOffset,
            float vOffset,
            Paint paint) {
    }

    @Override
    public void drawPoint(float x, float y, Paint paint) {
    }

    @Override
    public void drawPoints(float[] pts, int offset, int count, Paint paint) {
    }

    @Override
    public void drawPoints(float[] pts, Paint paint) {
        // Passes the array length as count, which is a number of floats, not of points.
        drawPoints(pts, 0, pts.length, paint);
    }

    @Override
    public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter,
            Paint paint) {
        // Forwards the oval edges to the four-float overload.
        drawArc(oval.left, oval.top, oval.right, oval.bottom, startAngle, sweepAngle, useCenter,
                paint);
    }
}
