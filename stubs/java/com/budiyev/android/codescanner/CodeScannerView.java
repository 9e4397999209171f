// Stand-in for CodeScanner (the camera, which is not here): the preview area; decode(text) hands the scanner what the
// camera would have read.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

public class CodeScannerView extends FrameLayout {
    CodeScanner scanner;

    public CodeScannerView(Context context) {
        super(context);
    }

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Library has no decode; ignored without scanner.
     */
    public void decode(String text) {
        if (scanner != null) {
            scanner.decode(new Result(text, null, null, BarcodeFormat.QR_CODE));
        }
    }
}
