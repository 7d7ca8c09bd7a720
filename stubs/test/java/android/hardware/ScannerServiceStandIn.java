/*
 * Stand-in for the device's "scanner" system service (a device): keeps the listener, turns the
 * reader on and off with start() and stop() and, while it is on, hands the listener each code
 * that a run presents to the reader. Runs and tests put it under the name "scanner" with
 * ShadowServiceManager.addBinderService("scanner", IScannerService.class, new ScannerServiceStandIn()).
 */
package android.hardware;

import android.os.RemoteException;

public class ScannerServiceStandIn extends IScannerService.Stub {
    private IScannerListener listener;
    private boolean on;

    @Override
    public synchronized int start() {
        on = true;
        return 0;
    }

    @Override
    public synchronized int stop() {
        on = false;
        return 0;
    }

    @Override
    public synchronized int listen(IScannerListener listener) {
        this.listener = listener;
        return 0;
    }

    public synchronized boolean isOn() {
        return on;
    }

    /** Points the reader at a code: a reader that is on reads it to the listener; returns whether it did. */
    public synchronized boolean present(String code) throws RemoteException {
        if (!on || listener == null) {
            return false;
        }
        listener.onScan(code);
        return true;
    }
}
