/*
 * Receives scan strings from the service over binder and hands them back to onScan on the thread
 * that built the listener; subclasses override onScan to get results.
 */
package android.hardware;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class ScannerListener {

    private static final String TAG = "Scanner";

    public void onScan(String str) {
    }

    public static final int LISTEN_SCAN      = 0;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so that thread needs one,
     * and onScan runs there.
     */
    Handler mHandler = new Handler() {
           
        public void handleMessage(Message msg) {

            Log.i(TAG, "handle msg " + msg.what);
            switch(msg.what) {

            default:
                Log.w(TAG, "unexpected msg.");
                break;
            case LISTEN_SCAN:
                onScan((String) msg.obj);
                break;
            }
        }
    };

    IScannerListener callback = new IScannerListener.Stub() {
           
        public void onScan(String str) {

            // This runs on a binder thread; the string rides in obj, and the two unused int
            // arguments are zero.
            Message.obtain(mHandler, LISTEN_SCAN, 0, 0, str).sendToTarget();
        }
    };
}
