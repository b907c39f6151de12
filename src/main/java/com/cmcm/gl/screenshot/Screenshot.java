/*
 * Copies GL framebuffer pixels into Android Bitmaps. takeScreenshot installs a listener on the
 * view's render pipeline and invalidates, so the next frame calls onStart, captures after drawing,
 * then removes the listener and calls onFinish. Both readers swap red and blue; readPixelsFlipped
 * also reverses the bottom-up GL row order.
 */
package com.cmcm.gl.screenshot;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.cmcm.gl.engine.c3dengine.display.ScreenSize;
import com.cmcm.gl.engine.render.RenderPipeline;
import com.cmcm.gl.engine.view.GLLayer;
import com.cmcm.gl.io.ImageFileWriter;
import com.cmcm.gl.view.GLView;

import java.nio.IntBuffer;

public class Screenshot {

	public static void takeScreenshot(final GLView view, final GLView.ScreenshotListener listener) {

		final RenderPipeline pipeline = view.getRenderPipeline();
		pipeline.setSurfaceListener(new GLLayer.RenderSurfaceListener() {

			@Override
			public void onBeforeDraw(int width, int height) {
				listener.onStart();
			}

			@Override
			public void onAfterDraw(int width, int height) {
				// Reading inside onAfterDraw captures the frame just rendered, at the surface size
				// the pipeline passes in.
				Bitmap bitmap = readPixelsFlipped(0, 0, width, height, listener.getBitmapConfig());
				listener.onCaptured(bitmap);
			}

			@Override
			public void onDrawFinished(int surfaceWidth, int surfaceHeight) {
				// Removing the listener here limits the capture to one frame.
				pipeline.clearSurfaceListener();
				listener.onFinish();
			}

		});
		// Forces a redraw so the callbacks above run.
		view.invalidate();

	}

	public static Bitmap readPixels(int x, int y, int w, int h) {
		IntBuffer pixelBuffer = IntBuffer.allocate(w * h);
		pixelBuffer.position(0);
		GLES20.glReadPixels(x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
		pixelBuffer.position(0);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < h; i++) {
			for (int j = 0; j < w; j++) {
				// Rows keep GL's bottom-up order, so this bitmap comes out upside down compared
				// with readPixelsFlipped.
				int pix = pixelBuffer.get(i * w + j);
				// swap the red and blue channels of the GL pixel
				int pb = (pix >> 16) & 0xff;
				int pr = (pix << 16) & 0x00ff0000;
				int swapped = (pix & 0xff00ff00) | pr | pb;
				bitmap.setPixel(j, i, swapped);
			}
		}
		return bitmap;
	}

	public static void saveScreenshot(String path) {
		Bitmap bitmap = readPixelsFlipped(0, 0, ScreenSize.width, ScreenSize.height, Bitmap.Config.RGB_565);
		if (bitmap == null) {
			return;
		}
		ImageFileWriter.save(bitmap, path);
		// Frees the pixel memory once the file is written.
		bitmap.recycle();
	}

	public static Bitmap readPixelsFlipped(int x, int y, int width, int height, Bitmap.Config config) {
		try {
			int count = width * height;
			IntBuffer pixelBuffer = IntBuffer.allocate(count);
			pixelBuffer.position(0);
			GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
			int[] tmp = new int[count];
			pixelBuffer.get(tmp);
			// Rounding up makes an odd middle row get its colour swap. For height 5, half is 3,
			// and row 2 mirrors itself and is swapped exactly once.
			int half = (int) Math.ceil(height / 2f);
			// flip the rows vertically while swapping the red and blue channels
			for (int i = 0; i < half; i++) {
				for (int j = 0; j < width; j++) {
					int index = i * width + j;
					int topPixel = (tmp[index] & 0xff00ff00) | ((tmp[index] & 0x00ff0000) >> 16) | ((tmp[index] & 0x000000ff) << 16);
					index = (height - i - 1) * width + j;
					tmp[i * width + j] = ((tmp[index] & 0xff00ff00) | ((tmp[index] & 0x00ff0000) >> 16) | ((tmp[index] & 0x000000ff) << 16));
					tmp[index] = topPixel;
				}
			}
			return Bitmap.createBitmap(tmp, width, height, config);
		} catch (OutOfMemoryError e) {
			// Null tells the caller memory ran out; saveScreenshot then writes nothing.
			return null;
		}
	}

}
