/*
 * Lets callers add and remove child views by forwarding each call to the inherited mContainer.
 */
package com.cmcm.gl.view;

import android.content.Context;

public class GLViewActions extends GLViewBase {

    GLViewActions(Context c, GLView owner) {
        super(c, owner);
    }

    public void addView(GLView child) {
        mContainer.addChild(child);
    }

    public void removeView(GLView child) {
        mContainer.removeChild(child);
    }

}
