/*
 * Forwards start, stop and listen requests to the binder service registered as "scanner", and
 * returns that service's result. Each method returns -1 and logs a warning when the service is
 * missing or the remote call throws a RemoteException.
 */
package android.hardware;

import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

public class Scanner {
    private static final String TAG = "Scanner";

    IScannerService mService;

    public Scanner() {
        // The service is looked up only once, here; if it is not registered yet, mService stays
        // null and every later call returns -1 with no retry.
        mService = IScannerService.Stub.asInterface(ServiceManager.getService("scanner"));
    }

    public int start() {
        // -1 is the failure result, kept unless the remote call returns.
        int ret = -1;

        if (mService == null) {

            Log.w(TAG, "Failed to start: no service.");
        } else {

            try {
                ret = mService.start();
            } catch(RemoteException e) {

                Log.w(TAG, "Failed to start.", e);
            }
        }

        return ret;
    }

    public int stop() {

        int ret = -1;

        if (mService == null) {

            Log.w(TAG, "Failed to stop: no service.");
        } else {

            try {
                ret = mService.stop();
            } catch(RemoteException e) {

                Log.w(TAG, "Failed to stop.", e);
            }
        }

        return ret;
    }

    public int listen(ScannerListener listener) {
    
        int ret = -1;

        if ((mService == null) || (listener == null)) {

            Log.w(TAG, "Failed to listen: no service or listener.");
        } else {

            try {
                // The listener's binder stub is registered, not the listener itself, so results
                // arrive through its handler.
                ret = mService.listen(listener.callback);
            } catch(RemoteException e) {

                Log.w(TAG, "Failed to listen.", e);
            }
        }

        return ret;
    }
}
