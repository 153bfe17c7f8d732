package app.scanner;

import android.os.Handler;

import com.journeyapps.barcodescanner.CaptureActivity;
import app.capture.ScanListener;

public final class CaptureReceiverManager {
    public final ScanListener scanListener;
    public final CaptureActivity activity;
    public final CaptureReceiver receiver;
    public final Handler handler;
    public boolean registered = false;
    public boolean active;

    public CaptureReceiverManager(CaptureActivity captureActivity, ScanListener scanListener) {
        this.activity = captureActivity;
        this.scanListener = scanListener;
        this.receiver = new CaptureReceiver(this);
        this.handler = new Handler();
    }

    public final void a() {
        this.handler.removeCallbacksAndMessages(null);
        if (this.registered) {
            this.activity.unregisterReceiver(this.receiver);
            this.registered = false;
        }
    }
}
