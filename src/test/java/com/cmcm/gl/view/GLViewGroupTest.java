/*
 * Tests GLViewGroup's child handling and LayoutInflater: view actions add and remove a child and
 * set its parent, an attached inflate returns the parent holding the inflated tree with the
 * layout's ids and params, and an unknown tag fails with an error that names it.
 */
package com.cmcm.gl.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.InflateException;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import example.SwatchView;
import example.app.R;

@RunWith(RobolectricTestRunner.class)
public class GLViewGroupTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void viewActionsAddAndRemoveChildren() {
        GLViewGroup group = new GLViewGroup(context);
        GLView child = new GLView(context);
        // Adding through view actions sets the child's parent.
        group.getViewActions().addView(child);
        assertSame(group, child.getParent());
        assertEquals(0, group.indexOfChild(child));
        group.getViewActions().removeView(child);
        assertEquals(0, group.getChildCount());
        assertNull(child.getParent());
    }

    @Test
    public void layoutInflatesIntoTheTreeItDescribes() {
        GLViewGroup parent = new GLViewGroup(context);
        // With attach set, inflate adds the top view to parent at the end and returns parent
        // rather than the view.
        GLView returned = LayoutInflater.from(context).inflate(R.layout.panel, parent, true);
        assertSame(parent, returned);
        GLViewGroup panel = (GLViewGroup) parent.getChildAt(0);
        assertEquals(R.id.panel, panel.getId());
        assertEquals(GLViewGroup.LayoutParams.MATCH_PARENT, panel.getLayoutParams().width);
        assertEquals(GLViewGroup.LayoutParams.WRAP_CONTENT, panel.getLayoutParams().height);
        SwatchView swatch = (SwatchView) panel.getChildAt(0);
        assertEquals(R.id.swatch, swatch.getId());

        // An exact 200 by 80 measure; the panel's MATCH_PARENT width makes it 200 wide.
        parent.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(80, MeasureSpec.EXACTLY));
        parent.layout(0, 0, 200, 80);
        assertEquals(200, panel.getWidth());
        assertEquals(40, swatch.getWidth());
        assertEquals(80, swatch.getHeight());
    }

    @Test
    public void unknownTagThrowsNamingIt() {
        try {
            LayoutInflater.from(context).inflate(R.layout.unknown_tag, null, false);
            fail();
        } catch (InflateException e) {
            // The tag has no dot, so createView looks it up in this package, fails, and puts the
            // tag name in the message.
            assertTrue(e.getMessage(), e.getMessage().contains("NoSuchView"));
        }
    }
}
