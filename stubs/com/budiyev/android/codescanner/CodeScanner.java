/*
 * Stand-in for the code scanner library (com.budiyev.android:code-scanner), which no registry
 * serves here. It opens no camera: a code is decoded only when a test or run hands one to the
 * scanner's view (CodeScannerView.decode). As in the library's single scan mode, a decode ends
 * the preview, and startPreview starts scanning again.
 */
package com.budiyev.android.codescanner;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

public class CodeScanner {
    private DecodeCallback decodeCallback;
    private ErrorCallback errorCallback;
    private boolean previewActive;

    /** cameraId: a camera index, or -1 for the first back camera, -2 for the first front one. */
    public CodeScanner(Context context, CodeScannerView view, int cameraId) {
        view.setCodeScanner(this);
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    public void setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    public void startPreview() {
        previewActive = true;
    }

    public void stopPreview() {
        previewActive = false;
    }

    public void releaseResources() {
        previewActive = false;
    }

    /** Hands text to the decode callback as a QR code, if the preview is on. */
    boolean decode(String text) {
        if (!previewActive)
            return false;
        previewActive = false;
        // Calls back at once on the caller's thread, unlike the library, which calls from its
        // decoder thread; the Result has no raw bytes or points.
        if (decodeCallback != null)
            decodeCallback.onDecoded(new Result(text, null, null, BarcodeFormat.QR_CODE));
        return true;
    }
}
