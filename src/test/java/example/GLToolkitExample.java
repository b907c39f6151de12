/*
 * Wires a GL view tree to a render pipeline and exercises it. A GLViewGroup root is filled from
 * R.layout.stub_host and given a 320x240 pipeline, and a screenshot is taken with a listener that
 * prints each callback. The pipeline's last recorded frame is printed before and after the view
 * stub is made visible and the root invalidated. Last, a view laid out at 0,0,60,30 is wrapped in
 * a TouchSlopFilter over the rect 100,100,160,130 and fed a down and an up event.
 */
package example;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.cmcm.gl.engine.render.RenderPipeline;
import com.cmcm.gl.screenshot.Screenshot;
import com.cmcm.gl.view.GLView;
import com.cmcm.gl.view.GLViewGroup;
import com.cmcm.gl.view.GLViewStub;
import com.cmcm.gl.view.LayoutInflater;
import com.cmcm.gl.view.TouchSlopFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import example.app.R;

/**
 * The host's part for the GL toolkit: a root view under a render pipeline, a stub that inflates,
 * a screenshot and a tap through a TouchSlopFilter. Run: mvn -q test -Dtest=example.GLToolkitExample
 */
@RunWith(RobolectricTestRunner.class)
public class GLToolkitExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        GLViewGroup root = new GLViewGroup(context);
        LayoutInflater.from(context).inflate(R.layout.stub_host, root, true);
        RenderPipeline pipeline = new RenderPipeline(root);
        pipeline.setSurfaceSize(320, 240);

        Screenshot.takeScreenshot(root, new GLView.ScreenshotListener() {
            public void onStart() {
                System.out.println("screenshot: start");
            }

            public Bitmap.Config getBitmapConfig() {
                return Bitmap.Config.ARGB_8888;
            }

            public void onCaptured(Bitmap bitmap) {
                System.out.println("screenshot: captured " + bitmap.getWidth() + "x" + bitmap.getHeight() + " " + bitmap.getConfig());
            }

            public void onFinish() {
                System.out.println("screenshot: finish");
            }
        });
        System.out.println("frame with the stub waiting: " + pipeline.getLastLayer().getEntries());

        // Relies on the layout's shape: the root's first child is a GLViewGroup whose first child
        // is the stub. Any other shape fails here with ClassCastException.
        GLViewGroup host = (GLViewGroup) root.getChildAt(0);
        GLViewStub stub = (GLViewStub) host.getChildAt(0);
        // Registered before setVisibility so it is already in place if making the stub visible
        // inflates it.
        stub.setOnInflateListener((s, view) -> System.out.println("stub inflated: id " + Integer.toHexString(view.getId())
                + ", " + view.getLayoutParams().width + "x" + view.getLayoutParams().height));
        stub.setVisibility(GLView.VISIBLE);
        root.invalidate();
        System.out.println("frame after inflating: " + pipeline.getLastLayer().getEntries());

        GLView button = new GLView(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                System.out.println("tap reached the view at " + event.getX() + "," + event.getY() + " (action " + event.getAction() + ")");
                return true;
            }
        };
        button.layout(0, 0, 60, 30);
        TouchSlopFilter filter = new TouchSlopFilter(new Rect(100, 100, 160, 130), button);
        // Both points lie inside the filter's rect. The down at 110,105 is 10,5 from its top-left
        // corner, and the up 10 ms later at 112,106 has moved only 2,1 pixels.
        filter.filterTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 110, 105, 0));
        filter.filterTouch(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 112, 106, 0));
    }
}
