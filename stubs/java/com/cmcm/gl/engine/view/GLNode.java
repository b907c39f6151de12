package com.cmcm.gl.engine.view;

/**
 * Stand-in for the GL renderer's node: it only knows the recording last bound to it.
 */
public class GLNode {

    GLLayer mDisplayList;

    public boolean hasDisplayList() {
        return mDisplayList != null && !mDisplayList.getEntries().isEmpty();
    }
}
