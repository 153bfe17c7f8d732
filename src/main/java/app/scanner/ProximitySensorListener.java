package app.scanner;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;

import app.camera.ProximityAction;
import app.camera.ProximityController;

public final class ProximitySensorListener implements SensorEventListener {
    public ProximityController controller;
    public Handler handler;

    @Override // android.hardware.SensorEventListener
    public final void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override // android.hardware.SensorEventListener
    public final void onSensorChanged(SensorEvent sensorEvent) {
        Handler handler;
        Runnable proximityAction;
        handler = this.handler;
        float proximity = sensorEvent.values[0];
        if (proximity <= 45.0f) {
            proximityAction = new ProximityAction(this, true, 1);
        } else if (!(proximity >= 450.0f)) {
            return;
        } else {
            proximityAction = new ProximityAction(this, false, 1);
        }
        handler.post(proximityAction);
    }
}
