/*
 * Tests screenshot capture under Robolectric, with GLES20.glReadPixels shadowed to fill the buffer
 * from a fixed pixel array. It checks the listener's callbacks for a one-frame capture, the saving
 * of a file whose size comes from ScreenSize and whose format follows the extension, and the
 * red/blue swap and row flip that are applied to the pixels read.
 */
package com.cmcm.gl.screenshot;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.cmcm.gl.engine.c3dengine.display.ScreenSize;
import com.cmcm.gl.engine.render.RenderPipeline;
import com.cmcm.gl.view.GLView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenshotTest.ShadowPixels.class)
public class ScreenshotTest {

    /** Known pixels for glReadPixels; the buffer's position stays, as under GL. */
    @Implements(GLES20.class)
    public static class ShadowPixels {
        /**
         * When null, the buffer is left as it came; setUp resets it so no test sees another's
         * pixels.
         */
        static int[] sPixels;

        @Implementation
        protected static void glReadPixels(int x, int y, int w, int h, int format, int type,
                Buffer pixels) {
            // Writing through a duplicate fills from index 0 and leaves the caller's position
            // where it was.
            if (sPixels != null) {
                ((IntBuffer) pixels).duplicate().put(sPixels);
            }
        }
    }

    @Rule
    public TemporaryFolder mDir = new TemporaryFolder();

    @Before
    public void setUp() {
        ShadowPixels.sPixels = null;
    }

    @Test
    public void takeScreenshotCapturesOneFrame() {
        final List<String> events = new ArrayList<String>();
        GLView root = new GLView();
        // The pipeline's surface size, 8 by 6, becomes the captured bitmap's size.
        new RenderPipeline(root).setSurfaceSize(8, 6);
        Screenshot.takeScreenshot(root, new GLView.ScreenshotListener() {
            public void onStart() {
                events.add("start");
            }

            public Bitmap.Config getBitmapConfig() {
                return Bitmap.Config.RGB_565;
            }

            public void onCaptured(Bitmap b) {
                events.add(b.getWidth() + "x" + b.getHeight() + " " + b.getConfig());
            }

            public void onFinish() {
                events.add("finish");
            }
        });
        // The capture happens on this invalidate: start, one bitmap in the config the listener
        // asked for, then finish.
        root.invalidate();
        assertEquals(Arrays.asList("start", "8x6 RGB_565", "finish"), events);
    }

    @Test
    public void saveScreenshotWritesScreenSizedPngOrJpeg() throws Exception {
        // Saved images take this size, 5 by 4, not the pipeline's.
        ScreenSize.width = 5;
        ScreenSize.height = 4;
        // A name not ending in png, here with an upper-case extension, must come out as JPEG.
        for (String name : new String[] {"s.png", "s.JPG"}) {
            String path = new File(mDir.getRoot(), name).getPath();
            Screenshot.saveScreenshot(path);
            Bitmap saved = BitmapFactory.decodeFile(path);
            assertEquals("5x4", saved.getWidth() + "x" + saved.getHeight());
            // the second byte: 'P' of the PNG signature, 0xD8 of the JPEG start marker
            assertEquals(name.endsWith("png") ? 'P' : 0xD8, Files.readAllBytes(Paths.get(path))[1] & 0xFF);
        }
    }

    @Test
    public void readPixelsSwapsRedAndBlueAndFlippedReversesRows() {
        // GL rows, bottom first, 2 wide and 3 high
        ShadowPixels.sPixels = new int[] {0xFF010203, 0xFF040506, 0xFF070809, 0xFF0A0B0C,
                0xFF0D0E0F, 0xFF101112};
        int[] out = new int[6];
        // Plain keeps GL row order and only swaps red and blue: 0xFF010203 becomes 0xFF030201.
        Bitmap plain = Screenshot.readPixels(0, 0, 2, 3);
        plain.getPixels(out, 0, 2, 0, 0, 2, 3);
        assertArrayEquals(new int[] {0xFF030201, 0xFF060504, 0xFF090807, 0xFF0C0B0A,
                0xFF0F0E0D, 0xFF121110}, out);
        // Flipped also puts the last GL row first: the 0x0D0E0F row, swapped to 0x0F0E0D, opens
        // the output.
        Bitmap flipped = Screenshot.readPixelsFlipped(0, 0, 2, 3, Bitmap.Config.ARGB_8888);
        flipped.getPixels(out, 0, 2, 0, 0, 2, 3);
        assertArrayEquals(new int[] {0xFF0F0E0D, 0xFF121110, 0xFF090807, 0xFF0C0B0A,
                0xFF030201, 0xFF060504}, out);
    }
}
