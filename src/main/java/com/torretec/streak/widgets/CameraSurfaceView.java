package com.torretec.streak.widgets;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The renderer must be set after construction, because GLSurfaceView requires the client version
 * before setRenderer.
 */
public class CameraSurfaceView extends GLSurfaceView {

    public CameraSurfaceView(Context context) {
        super(context);
        // StreakRenderer's shaders need an OpenGL ES 2.0 context
        setEGLContextClientVersion(2);
    }
}
