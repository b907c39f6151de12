/*
 * Tests TouchSlopFilter, which forwards a gesture to a view only when its down lands inside a 100
 * by 100 rect. While forwarding, filterTouch returns true and the view receives events at its own
 * centre; once the pointer goes beyond the touch slop outside the rect, the view receives them at
 * minus twice the slop on both axes instead. An up or a cancel ends the gesture.
 */
package com.cmcm.gl.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TouchSlopFilterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> seen = new ArrayList<String>();
    private final GLView view = new GLView(context) {
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Actions show as their codes: 0 down, 1 up, 2 move.
            seen.add(event.getAction() + "@" + (int) event.getX() + "," + (int) event.getY());
            return true;
        }
    };
    private final TouchSlopFilter filter = new TouchSlopFilter(new Rect(0, 0, 100, 100), view);

    private boolean touch(int action, int x, int y) {
        // Down time and event time 0, meta state 0.
        return filter.filterTouch(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void gestureInsideReachesTheViewAtItsCentreThenOutsideOnceItLeaves() {
        // The view is 40 by 20, so its centre is (20, 10).
        view.layout(0, 0, 40, 20);
        int slop = ViewConfiguration.get(context).getScaledTouchSlop();
        assertTrue(touch(MotionEvent.ACTION_DOWN, 10, 10));
        // One pixel inside the slop past the right edge still counts as inside: the view gets (20,
        // 10).
        assertTrue(touch(MotionEvent.ACTION_MOVE, 100 + slop - 1, 10));
        // Two pixels further is beyond the slop, so the up arrives at (-2·slop, -2·slop).
        assertTrue(touch(MotionEvent.ACTION_UP, 100 + slop + 1, 10));
        assertEquals("[0@20,10, 2@20,10, 1@" + -2 * slop + "," + -2 * slop + "]", seen.toString());
        // The up ended that gesture: the next one starts outside and is not forwarded.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 150, 10));
        assertFalse(touch(MotionEvent.ACTION_MOVE, 10, 10));
        assertFalse(touch(MotionEvent.ACTION_UP, 10, 10));
        assertEquals(3, seen.size());
    }

    @Test
    public void gestureStartingOutsideIsNotForwardedAndCancelEndsOne() {
        assertFalse(touch(MotionEvent.ACTION_DOWN, 150, 10));
        // A gesture that started outside stays unforwarded, even when it moves back inside.
        assertFalse(touch(MotionEvent.ACTION_UP, 10, 10));
        assertTrue(touch(MotionEvent.ACTION_DOWN, 10, 10));
        assertTrue(touch(MotionEvent.ACTION_CANCEL, 10, 10));
        // The cancel ended the gesture, so a move with no new down is not forwarded.
        assertFalse(touch(MotionEvent.ACTION_MOVE, 10, 10));
        assertEquals(2, seen.size());
    }
}
