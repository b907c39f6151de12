package com.cmcm.gl.view;

import com.cmcm.gl.engine.render.RenderPipeline;

/**
 * What a GLView needs from its parent.
 */
public interface ViewParent {

    RenderPipeline getRenderPipeline();
}
