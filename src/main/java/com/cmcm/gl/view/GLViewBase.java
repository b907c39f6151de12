package com.cmcm.gl.view;

import android.content.Context;

/**
 * Base of the helpers bound to an owner view; mContainer is that owner group.
 */
public class GLViewBase {
    protected final Context mContext;
    protected final GLViewGroup mContainer;

    public GLViewBase(Context context, GLView owner) {
        mContext = context;
        mContainer = (GLViewGroup) owner;
    }
}
