// Stand-in for a device vendor's barcode scanner SDK (com.android.barcodescandemo, iData
// terminals), which no registry serves. Written from this app's caller
// (kma/tellikma/controls/KaubadFragment.java): only the members it uses. It drives no hardware and
// cannot scan; scans reach the app as the "android.intent.action.SCANRESULT" broadcasts (extra
// "value") that the app registers for, so a test sends that broadcast instead.
package com.android.barcodescandemo;

import android.content.Context;

public class ScannerInerface {
    private final Context context;
    private boolean open;
    private int outputMode;

    public ScannerInerface(Context context) {
        this.context = context;
    }

    /** Opens the (absent) scanner; nothing device-specific happens here. */
    public void open() {
        open = true;
    }

    /** 1 = results as broadcasts, the only mode this app uses; kept, not acted on. */
    public void setOutputMode(int mode) {
        outputMode = mode;
    }

    public void close() {
        open = false;
    }
}
