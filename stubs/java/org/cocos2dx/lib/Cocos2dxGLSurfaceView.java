// Stand-in for the cocos2d-x engine's GL view (org.cocos2dx.lib), which can't be had here. No renderer
// thread exists, so a queued event runs at once on the caller's thread.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    /**
     * Android's GLSurfaceView would instead pass the event to its GL thread to run later.
     */
    @Override
    public void queueEvent(Runnable event) {
        event.run();
    }
}
