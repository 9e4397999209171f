// Stand-in for CodeScanner (the camera, which is not here): receives what the camera decoded.
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

public interface DecodeCallback {
    void onDecoded(Result result);
}
