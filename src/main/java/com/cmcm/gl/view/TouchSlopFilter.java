/*
 * Forwards touch events to one GLView only for gestures that start inside a given rectangle,
 * rewriting the location of each event it forwards. A DOWN inside the bounds starts a press. While
 * the press lasts, MOVE and UP reach the view at its centre if they fall within the bounds widened
 * by the system touch slop, and at a negative point otherwise. UP or CANCEL ends the press, and
 * events that do not belong to a press are dropped.
 */
package com.cmcm.gl.view;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class TouchSlopFilter {
    
    public static final int ACTION_DOWN_FLAG = 0x1;
    public static final int ACTION_UP_FLAG = 0x2;
    public static final int ACTION_MOVE_FLAG = 0x4;
    public static final int ACTION_CANCEL_FLAG = 0x8;
    
    private Rect mBounds;
    private Rect mSlopBounds;
    private int mSlop;
    private GLView mView;
    private boolean mPressed;
    
    public TouchSlopFilter(Rect bounds, GLView view) {
        mBounds = bounds;
        mSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        // The slop rectangle is a copy made once here, so it does not follow later changes to the
        // bounds Rect, which is kept by reference. With bounds (0, 0, 100, 50) and a slop of 8 it
        // is (-8, -8, 108, 58).
        mSlopBounds = new Rect(bounds);
        mSlopBounds.inset(-mSlop, -mSlop);
        mView = view;
    }
    
    public boolean filterTouch(MotionEvent event) {
        
        int x = (int) event.getX();
        int y = (int) event.getY();
        boolean inside = true;
        boolean sendToView = false;
        boolean ret = false;
        
        // getAction is not masked, so multi-touch pointer actions fall to the default branch and
        // are not forwarded.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (mBounds.contains(x, y)) {
                mPressed = true;
                sendToView = true;
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            // A cancel is forwarded only while a press is active.
            sendToView = mPressed;
            mPressed = false;
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_MOVE:
            sendToView = mPressed;
            if (sendToView) {
                inside = mSlopBounds.contains(x, y);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                mPressed = false;
            }
            break;
        default:
            break;
        }
        
        if (sendToView) {
            if (inside) {
                // setLocation changes the caller's event in place; with a slop of 8, an event
                // outside the slop area is moved to (-16, -16).
                event.setLocation(mView.getWidth() / 2, mView.getHeight() / 2);
            } else {
                // outside the slop area: move the event out of the view
                event.setLocation(-2 * mSlop, -2 * mSlop);
            }
            // Returns the view's result, and false whenever the event was not forwarded.
            ret = mView.dispatchTouchEvent(event);
        }
        return ret;
    }
}
