/*
 * Tests GLViewStub. A stub from a layout measures to zero, and on becoming visible it replaces
 * itself in its parent with the inflated layout, which takes the stub's params and inflated id;
 * its listener is told. A stub built in code keeps its index, and a stub lacking a parent or a
 * layout is refused.
 */
package com.cmcm.gl.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import example.app.R;

@RunWith(RobolectricTestRunner.class)
public class GLViewStubTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private GLViewGroup inflateHost() {
        // A null parent and no attach make inflate return the top view itself.
        return (GLViewGroup) LayoutInflater.from(context).inflate(R.layout.stub_host, null, false);
    }

    @Test
    public void layoutStubInflatesInItsPlaceWithItsParamsAndInflatedId() {
        GLViewGroup root = inflateHost();
        GLViewStub stub = (GLViewStub) root.getChildAt(0);
        assertEquals(R.id.stub, stub.getId());
        stub.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        // Zero by zero even under an exact 300 measure.
        assertEquals(0, stub.getMeasuredWidth() + stub.getMeasuredHeight());
        GLView[] inflated = new GLView[1];
        stub.setOnInflateListener((s, view) -> inflated[0] = view);

        // Becoming visible inflates the layout and puts it in the stub's place.
        stub.setVisibility(GLView.VISIBLE);

        // Still one child: the stub is gone and the panel holds its index.
        assertEquals(1, root.getChildCount());
        GLView panel = root.getChildAt(0);
        assertSame(panel, inflated[0]);
        assertEquals(R.id.inflated, panel.getId());
        // The panel has the stub's layout params, 100 by 50.
        assertEquals(100, panel.getLayoutParams().width);
        assertEquals(50, panel.getLayoutParams().height);
        assertSame(root, panel.getParent());
        stub.setVisibility(GLView.GONE);
        // After inflating, visibility set on the stub reaches the inflated view.
        assertEquals(GLView.GONE, panel.getVisibility());
    }

    @Test
    public void codeStubKeepsTheLayoutsIdAndIndex() {
        GLViewGroup root = new GLViewGroup(context);
        root.addView(new GLView(context), -1);
        GLViewStub stub = new GLViewStub(context, R.layout.panel);
        // The stub sits at index 0, before a view added earlier.
        root.addView(stub, 0);
        root.addView(new GLView(context), -1);

        GLView panel = stub.inflate();

        assertSame(panel, root.getChildAt(0));
        assertEquals(3, root.getChildCount());
        // With no inflated id set, the layout's own id stays.
        assertEquals(R.id.panel, panel.getId());
    }

    @Test
    public void stubWithoutParentOrLayoutIsRefused() {
        try {
            // Without a parent there is nothing to replace.
            new GLViewStub(context, R.layout.panel).inflate();
            fail();
        } catch (IllegalStateException expected) {
        }
        GLViewGroup root = new GLViewGroup(context);
        GLViewStub stub = new GLViewStub(context);
        root.addView(stub, -1);
        try {
            // Without a layout, even INVISIBLE triggers the inflate and fails; the stub stays at
            // index 0.
            stub.setVisibility(GLView.INVISIBLE);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertTrue(root.indexOfChild(stub) == 0);
    }
}
