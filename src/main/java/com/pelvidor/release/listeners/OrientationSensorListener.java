/*
 * Turns accelerometer readings into requests for landscape or reverse landscape and posts each one
 * to a ChangeOrientationHandler, which applies it on the main thread. A reading changes nothing
 * unless gravity acts mostly along the x axis; a tie in magnitude also counts as not mostly along
 * x.
 */
package com.pelvidor.release.listeners;

import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.pelvidor.release.handler.ChangeOrientationHandler;

// works out from the accelerometer which way up the landscape device is held
public class OrientationSensorListener implements SensorEventListener {
    private final ChangeOrientationHandler handler;

    public OrientationSensorListener(ChangeOrientationHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // upright or lying flat: the game stays as it is
        if (Math.abs(x) <= Math.abs(y) || Math.abs(x) <= Math.abs(z)) {
            return;
        }
        // x = 9.8 gives LANDSCAPE and x = -9.8 gives REVERSE_LANDSCAPE. A message is sent for
        // every reading that qualifies, even one that repeats the current orientation.
        int orientation = x > 0
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        handler.obtainMessage(ChangeOrientationHandler.MSG_CHANGE_ORIENTATION, orientation, 0).sendToTarget();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
