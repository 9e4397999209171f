// Stand-in for CodeScanner (the camera, which is not here): the preview shows nothing; while it runs, what the camera
// would decode (CodeScannerView.decode) goes to the DecodeCallback once, and the preview stops as after a real scan.
package com.budiyev.android.codescanner;

import android.content.Context;

import com.google.zxing.Result;

public class CodeScanner {
    private DecodeCallback decodeCallback;
    private boolean previewActive;

    public CodeScanner(Context context, CodeScannerView view) {
        view.scanner = this;
    }

    public void setDecodeCallback(DecodeCallback callback) {
        decodeCallback = callback;
    }

    public void startPreview() {
        previewActive = true;
    }

    public void releaseResources() {
        previewActive = false;
    }

    void decode(Result result) {
        if (previewActive && decodeCallback != null) {
            previewActive = false;
            decodeCallback.onDecoded(result);
        }
    }
}
