// Stand-in for the cocos2d-x engine's helper (org.cocos2dx.lib), which can't be had here.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {
    public static Activity getActivity() {
        return (Activity) Cocos2dxActivity.getContext();
    }
}
