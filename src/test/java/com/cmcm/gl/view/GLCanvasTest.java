/*
 * Tests GLCanvas, a pooled canvas bound to a GLNode that keeps its transform in a MatrixStack and
 * records draw calls as text entries in its layer. After translate(10, 20), entries end in
 * @10,-20, and before any translate they end in @0,0. The tests cover save and restore, draw
 * calls, reuse after recycle, quick rejection and layer preparation.
 */
package com.cmcm.gl.view;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.cmcm.gl.engine.matrix.MatrixStack;
import com.cmcm.gl.engine.view.GLNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GLCanvasTest {

    private static GLCanvas obtain(GLNode node) {
        // Taken from the pool; the 100 by 50 size is the area used for clip bounds and quick
        // rejection.
        GLCanvas canvas = (GLCanvas) GLCanvas.obtain(node);
        canvas.setSize(100, 50);
        return canvas;
    }

    private static float[] top(GLCanvas c) {
        MatrixStack m = c.getMatrixStack();
        // The current matrix is the 16 floats at topOffset; indexes 12 to 14 hold the translation,
        // as the translateXyz check shows.
        return Arrays.copyOfRange(m.matrices, m.topOffset, m.topOffset + 16);
    }

    @Test
    public void stateFollowsSaveRestoreAndTransforms() {
        GLCanvas a = obtain(new GLNode());
        // save returns the count from before saving.
        assertEquals(1, a.save());
        a.translate(10, 20);
        a.rotate(30);
        a.scale(2, 3);
        assertEquals(2, a.getSaveCount());
        GLCanvas b = obtain(new GLNode());
        Matrix m = new Matrix();
        m.setTranslate(10, 20);
        // pre-multiplying in this order composes the same matrix as translate, rotate, then scale
        // on the canvas.
        m.preRotate(30);
        m.preScale(2, 3);
        b.concat(m);
        assertArrayEquals(top(a), top(b), 1e-5f);
        a.restore();
        assertEquals(1, a.getSaveCount());
        // restore brings back the untranslated matrix.
        assertEquals(0, top(a)[12], 0);
        a.translateXyz(1, 2, 3);
        assertArrayEquals(new float[] {1, 2, 3}, Arrays.copyOfRange(top(a), 12, 15), 0);
        Rect bounds = new Rect();
        assertTrue(a.getClipBounds(bounds));
        assertEquals(new Rect(0, 0, 100, 50), bounds);
    }

    @Test
    public void drawCallsReachTheirDrawers() {
        GLCanvas c = obtain(new GLNode());
        // Only the low 8 bits of alpha are kept: 0x180 gives 0x80, and drawRGB is opaque, ff.
        c.drawARGB(0x180, 0x12, 0x34, 0x56);
        c.drawRGB(1, 2, 3);
        c.translate(10, 20);
        c.drawCircle(5, 6, 5, null);
        c.drawBitmap(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888), null, new Rect(1, 2, 5, 5), null);
        c.drawText("hello", 1, 3, 7, 8, null);
        c.clipRect(new Rect(1, 2, 3, 4));
        // Circle (5, 6, radius 5) becomes oval 0 1 10 11; a null source rect is the whole 4 by 3
        // bitmap; text from 1 to 3 of hello is el; clipRect defaults to INTERSECT.
        assertEquals(Arrays.asList("drawColor 80123456 @0,0", "drawColor ff010203 @0,0",
                "drawOval 0 1 10 11 @10,-20", "drawBitmap bitmap 4x3 0 0 4 3 1 2 5 5 @10,-20",
                "drawText el 7 8 @10,-20", "clipRect 1 2 3 4 INTERSECT @10,-20"),
                c.getLayer().getEntries());
    }

    @Test
    public void obtainReusesRecycledCanvasesAndRejectsNullNode() {
        GLCanvas a = obtain(new GLNode());
        GLCanvas b = obtain(new GLNode());
        assertNotSame(a, b);
        a.save();
        a.translate(5, 0);
        a.drawColor(0);
        a.recycle();
        GLCanvas c = obtain(new GLNode());
        // The recycled canvas comes back with its save count, matrix and entries reset.
        assertSame(a, c);
        assertEquals(1, c.getSaveCount());
        assertEquals(0, top(c)[12], 0);
        assertTrue(c.getLayer().getEntries().isEmpty());
        try {
            GLCanvas.obtain(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void saveCountsAndUnderflow() {
        GLCanvas c = obtain(new GLNode());
        // restore at count 1 does nothing.
        c.restore();
        assertEquals(1, c.getSaveCount());
        for (int i = 1; i <= 20; i++) {
            assertEquals(i, c.save(Canvas.ALL_SAVE_FLAG));
            c.translate(1, 0);
        }
        assertEquals(21, c.getSaveCount());
        // Leaves 10 saves, so 10 translations of 1 remain.
        c.restoreToCount(11);
        assertEquals(10, top(c)[12], 0);
        // A count above the current one changes nothing.
        c.restoreToCount(30);
        assertEquals(11, c.getSaveCount());
        c.restoreToCount(1);
        assertEquals(0, top(c)[12], 0);
    }

    @Test
    public void quickRejectSeesOnlyTheTranslatedVisibleArea() {
        GLCanvas c = obtain(new GLNode());
        // The left/right and top/bottom edges of a rect are compared against this visible area.
        c.translate(10, 20); // visible (-10, -20, 90, 30)
        Canvas.EdgeType bw = Canvas.EdgeType.BW;
        // Zero width, so rejected.
        assertTrue(c.quickReject(0, 0, 0, 5, bw));
        // Starts at the right edge, 90, so it is outside; 89 overlaps by one.
        assertTrue(c.quickReject(90, 0, 100, 10, bw));
        assertFalse(c.quickReject(89, 0, 100, 10, bw));
        assertTrue(c.quickReject(0, 30, 10, 40, bw));
        // Spans -25 to -19, which overlaps the top rows from -20.
        assertFalse(c.quickReject(0, -25, 10, -19, bw));
    }

    @Test
    public void layerIsPreparedOncePerBind() {
        GLNode drawn = new GLNode();
        GLCanvas first = obtain(drawn);
        first.drawColor(0);
        first.recycle();
        GLNode plain = new GLNode();
        GLCanvas c = obtain(new GLNode());
        c.applyNode(drawn, null, 2);
        c.applyNodeDefault(plain);
        c.flushInit();
        // Recorded order: the node with its alpha 2, one prepare for the 100 by 50 layer, then the
        // default node with 1.
        assertEquals(Arrays.asList("drawNode " + drawn + " null 2 @0,0", "prepare 100 50 @0,0",
                "drawNode " + plain + " null 1 @0,0"), c.getLayer().getEntries());
        c.recycle();
        c = obtain(plain);
        c.flushInit();
        // A second flushInit after the same bind adds no second prepare.
        c.flushInit();
        assertEquals(Arrays.asList("prepare 100 50 @0,0"), c.getLayer().getEntries());
    }

    @Test
    public void refusesNullAndRecycledBitmaps() {
        GLCanvas c = obtain(new GLNode());
        Bitmap recycled = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        recycled.recycle();
        // Both a null and a recycled bitmap make drawBitmap throw.
        for (Bitmap b : new Bitmap[] {null, recycled}) {
            try {
                c.drawBitmap(b, 0, 0, null);
                fail();
            } catch (RuntimeException expected) {
            }
        }
    }
}
