package android.hardware;

import android.hardware.IScannerListener;

/** The device's "scanner" system service, as android.hardware.Scanner calls it. */
interface IScannerService {
    int start();
    int stop();
    int listen(IScannerListener listener);
}
