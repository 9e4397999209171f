package rw.vw.communitycarsharing.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.google.zxing.Result;

import org.json.JSONException;
import org.json.JSONObject;

import rw.vw.communitycarsharing.R;

/**
 * Scans a QR code whose text is a JSON object. An "instant_ride" code opens SetDestination with
 * the pickup coordinates this screen was started with, plus the driver and car fields read from
 * the code.
 */
public class RideScannerActivity extends AppCompatActivity {


    private static final String TAG = "ScannerActivity";
    private CodeScanner mCodeScanner;
    CodeScannerView scannerView;
    /**
     * Stays 0.0 when the launching intent has no extras. getDouble also returns 0.0 for a missing
     * key.
     */
    Double pickup_lat =0.0;
    Double pickup_lng =0.0;

    MaterialDialog  progressLoader;

    private static final int MAKE_CAMERA_PERMISSION_REQUEST_CODE = 123;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_scanner);
        scannerView = findViewById(R.id.scanner_view);
        progressLoader =new MaterialDialog.Builder(this)
                .content("Choosing driver ...")
                .progress(true, 0)
                .cancelable(false)
                .canceledOnTouchOutside(false).build();

        // The scanner only exists once the camera permission has been granted
        scannerView.setOnClickListener(view -> {
            if (mCodeScanner != null) {
                mCodeScanner.startPreview();
            }
        });
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pickup_lat = extras.getDouble("pickup_lat");
            pickup_lng = extras.getDouble("pickup_lng");
        }

    }

    /**
     * Runs on every resume once the permission is held. The scanner is built only on the first
     * call and reused, since onPause only releases its resources.
     */
    private void openCamera(){

        if (mCodeScanner == null) {
        mCodeScanner = new CodeScanner(this, scannerView);
        }
        // The result is passed to the UI thread because validation shows toasts, restarts the
        // preview and may start an activity.
        mCodeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(@NonNull final Result result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        validateQRCode(result.getText());
                    }
                });
            }
        });

        mCodeScanner.startPreview();

    }



    /**
     * Text shorter than 15 characters is rejected before any JSON parsing. Every rejection
     * restarts the preview so the user can scan again.
     */
    private void validateQRCode(String text) {
        //check for valid rw qr code
        if(text.length() < 15) {
            Toast.makeText(RideScannerActivity.this, "Invalid QR code, please try again. " + text.length(), Toast.LENGTH_SHORT).show();
            mCodeScanner.startPreview();
            Log.e(TAG, "this " +text);
        } else {
            try {
                decodeText(text);
            } catch (JSONException e) {
                // A parse failure or any missing key in decodeText lands here, so a partial code
                // is treated the same as a foreign one.
                e.printStackTrace();
                Toast.makeText(RideScannerActivity.this, "Invalid QR code, please try again. " + text.length(), Toast.LENGTH_SHORT).show();
                mCodeScanner.startPreview();
            }
        }
    }

    /**
     * Throws JSONException if the text is not a JSON object, or if it is an instant ride but lacks
     * any of the keys read below. Any other or missing "t" is rejected without throwing.
     */
    private void decodeText(String text) throws JSONException {

        JSONObject json = new JSONObject(text);
        if(json.has("t") && json.getString("t").equals("instant_ride")){
            Intent i = new Intent(RideScannerActivity.this, SetDestination.class);
            i.putExtra("pickup_lat", pickup_lat);
            i.putExtra("pickup_lng", pickup_lng);
            // Driver coordinates are sent as String extras while pickup coordinates are Doubles,
            // so the receiver has to read them with matching types.
            i.putExtra("driver_lat",json.getString("l"));
            i.putExtra("driver_lng",json.getString("g"));
            i.putExtra("driver_key",json.getString("k"));
            i.putExtra("model",json.getString("m"));
            i.putExtra("driver_name",json.getString("n"));
            i.putExtra("driver_avatar",json.getString("a"));
            i.putExtra("driver_phone",json.getString("p"));
            i.putExtra("car_plate",json.getString("c"));
            i.putExtra("car_key",json.getString("r"));
            i.putExtra("origin","qr_code");
            startActivity(i);
        }else{
            Toast.makeText(RideScannerActivity.this, "Invalid QR code, please try again. " + text.length(), Toast.LENGTH_SHORT).show();
            mCodeScanner.startPreview();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The permission is checked on every resume because the user can revoke it in settings
        // while the screen is paused.
        if (!checkPermissions()) {
            requestPermissions();
        } else {
            openCamera();
        }
    }

    // Stop camera on pause
    @Override
    protected void onPause() {
        // The scanner is null when the permission was never granted.
        if (mCodeScanner != null) {
        mCodeScanner.releaseResources();
        }
        super.onPause();
    }

    /**
     * Requests the {@link android.Manifest.permission#CAMERA} permission.
     * If an additional rationale should be displayed, the user has to launch the request from
     * a SnackBar that includes additional information.
     */
    private void requestPermissions() {
        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");
            showSnackbar(R.string.permission_rationale, android.R.string.ok,
                    view -> {
                        // Request permission
                        startCameraPermissionRequest();
                    });

        } else {
            Log.i(TAG, "Requesting permission");

            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the request
            // previously and ticked the 'Don't ask again' checkbox.
            startCameraPermissionRequest();
        }
    }

    private void startCameraPermissionRequest() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                MAKE_CAMERA_PERMISSION_REQUEST_CODE);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        Log.i(TAG, "onRequestPermissionResult");
        if (requestCode == MAKE_CAMERA_PERMISSION_REQUEST_CODE) {
            // An interrupted request delivers empty arrays, so checking index 0 without this guard
            // would throw.
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");

            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted.
                openCamera();
            } else {
                // Permission denied.
                showSnackbar(R.string.permission_denied_explanation, R.string.settings,
                        view -> {
                            // Build intent that displays the App settings screen.
                            Intent intent = new Intent();
                            intent.setAction(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // This package name is written out by hand and must equal the app's
                            // id, or the settings screen opens for another app or fails.
                            Uri uri = Uri.fromParts("package",
                                    "rw.vw.communitycarsharing", null);
                            intent.setData(uri);
                            // NEW_TASK makes the settings screen open in its own task rather than
                            // on top of this one.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        });
            }
        }
    }

    /**
     * Shows a {@link Snackbar}.
     *
     * @param mainTextStringId The id for the string resource for the Snackbar text.
     * @param actionStringId   The text of the action item.
     * @param listener         The listener associated with the Snackbar action.
     */
    private void showSnackbar(final int mainTextStringId, final int actionStringId,
                              View.OnClickListener listener) {
        Snackbar.make(findViewById(android.R.id.content),
                getString(mainTextStringId),
                Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(actionStringId), listener).show();
    }

    private boolean checkPermissions() {
        int permissionState = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);

        return permissionState == PackageManager.PERMISSION_GRANTED;
    }
}
