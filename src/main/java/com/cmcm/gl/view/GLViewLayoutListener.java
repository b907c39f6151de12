/*
 * Callback contract for adding, detaching and updating the layout of GLView instances with
 * GLViewGroup layout params.
 */
package com.cmcm.gl.view;

public interface GLViewLayoutListener {
    
    public void addViewWithParams(GLView view, GLViewGroup.LayoutParams params);
    
    public void detachView(GLView view);
    
    public void updateViewLayout(GLView view, GLViewGroup.LayoutParams params);
}
