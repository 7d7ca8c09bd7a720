package android.hardware;

/** The scanner service's callback for each code read. */
interface IScannerListener {
    void onScan(String str);
}
