// Stand-in for the cocos2d-x engine's Java side (org.cocos2dx.lib), which can't be had here: an Activity that
// makes the engine's GL view through onCreateView() and shows it. No engine runs behind it.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Context sContext;
    protected static Cocos2dxGLSurfaceView mGLSurfaceView;

    public static Context getContext() {
        return sContext;
    }

    /**
     * Unlike cocos2d-x's onCreate, this one loads no native library and gives the view no renderer
     * or wrapping layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        mGLSurfaceView = onCreateView();
        setContentView(mGLSurfaceView);
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }
}
