/*
 * A Handler bound to the main looper applies the orientation constant carried in a message's arg1
 * to its activity. A sensor callback running on any thread can therefore change the orientation on
 * the UI thread. Messages with any other what code are ignored.
 */
package com.pelvidor.release.handler;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// sets the activity's requested orientation that the sensor listener hands over (in arg1)
public class ChangeOrientationHandler extends Handler {
    public static final int MSG_CHANGE_ORIENTATION = 1;

    private final Activity activity;

    public ChangeOrientationHandler(Activity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MSG_CHANGE_ORIENTATION) {
            activity.setRequestedOrientation(msg.arg1);
        }
    }
}
