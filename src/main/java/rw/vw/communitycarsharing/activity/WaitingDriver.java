/*
 * Shows the screen where a rider waits for a driver after asking for a trip, sends the trip
 * request and handles every outcome. onCreate reads the trip from the launch extras and posts
 * either an instant booking for a chosen driver or an open ride request. processResponce stores
 * the trip in preferences, then stays here, moves to the driver screen or goes back to
 * RequestRide. While the activity is resumed, a broadcast receiver listens for acceptance or
 * timeout. The close button lets the rider cancel through the server, which clears the stored ride
 * and returns to RideMain.
 */
package rw.vw.communitycarsharing.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.application.MyApplication;
import rw.vw.communitycarsharing.utils.AppConstants;
import rw.vw.communitycarsharing.utils.AppUtils;
import rw.vw.communitycarsharing.utils.PreferenceUtils;
import rw.vw.communitycarsharing.utils.helpers.LocaleHelper;

public class WaitingDriver extends AppCompatActivity {
    private static final String TAG = "WaitingDriverActivity";
    /**
     * Passed as the flags argument of registerReceiver on API 33 and above.
     */
    private static final int FLAG_RECEIVER_NOT_EXPORTED = 0x4;
    ImageView closeBtn;
    /**
     * These defaults only hold when the activity starts with no extras; if the bundle exists but
     * lacks a key, getString replaces the default with null.
     */
    String pickup_text = "";
    String destination_text = "";
    String model = "";
    String payment_method = "";
    String payment_number = "";
    String driver_key = "";
    String driver_lat = "";
    String driver_lng = "0";
    String driver_name = "";
    String driver_avatar = "";
    String driver_phone = "";
    String car_plate = "";
    String car_key = "";
    MaterialDialog progressLoader;
    /**
     * getDouble returns 0.0 for a missing key, so absent coordinates are sent and stored as 0.0
     * rather than failing.
     */
    Double pickup_lat = 0.0,
            pickup_lng = 0.0,
            destination_lat = 0.0,
            destination_lng = 0.0,
            user_lat = 0.0,
            user_lng = 0.0;
    /**
     * Read with getInt, so a missing "price_estimate" becomes 0.
     */
    Integer estimate = 0;
    /**
     * Registered in onResume and unregistered in onPause, so broadcasts that arrive while the
     * screen is paused are not seen here.
     */
    private BroadcastReceiver mActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acceptance is checked first, so if an intent carries both flags, it goes to the
            // driver screen.
            if(intent.getBooleanExtra("ride_accepted", false)){
                goToDriverAccepted();

            }else if(intent.getBooleanExtra("request_timed_out", false)){
                // The timeout message is passed on and shown by RequestRide as its failure text.
                goBackToRequest(intent.getStringExtra("message"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is set before setContentView so the layout's strings load in the chosen
        // language, falling back to "en" when no preference is stored.
        LocaleHelper.setLocale(WaitingDriver.this, PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));
        setContentView(R.layout.activity_waiting_driver);

        closeBtn = findViewById(R.id.closeBtn);
        // Non-cancellable loader that is shown only while a cancel request is in flight; the error
        // listener and processCancelResponce both hide it.
        progressLoader = new MaterialDialog.Builder(WaitingDriver.this)
                .content(R.string.cancelling)
                .progress(true, 0)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .build();

        closeBtn.setOnClickListener(view -> confirmCancel());


        // When Working reopens this screen for a stored ride, it passes no extras, so no new
        // request is sent and only the close-button check below runs.
        Bundle bun = getIntent().getExtras();
        if (bun != null) {
            pickup_text = bun.getString("pickup_text");
            destination_text = bun.getString("destination_text");
            pickup_lat = bun.getDouble("pickup_lat");
            pickup_lng = bun.getDouble("pickup_lng");
            destination_lat = bun.getDouble("destination_lat");
            destination_lng = bun.getDouble("destination_lng");
            user_lat = bun.getDouble("user_lat");
            user_lng = bun.getDouble("user_lng");
            estimate = bun.getInt("price_estimate");
            model = bun.getString("model");
            payment_method = bun.getString("payment_method");
            payment_number = bun.getString("payment_number");

               // An "action" of "instant_booking" means a specific driver and car were already
               // picked, so their details are read and sent to the instant endpoint.
               if(bun.containsKey("action") &&  bun.getString("action").equals("instant_booking")){
                   driver_key =  bun.getString("driver_key");
                   driver_lat = bun.getString("driver_lat");
                   driver_lng = bun.getString("driver_lng");
                 driver_name =  bun.getString("driver_name");
                  driver_avatar = bun.getString("driver_avatar");
                  driver_phone =  bun.getString("driver_phone");
                   car_plate = bun.getString("car_plate");
                   car_key = bun.getString("car_key");
                   try {
                      initiateInstantRide();
                   } catch (JSONException e) {
                       e.printStackTrace();
                   }

             }else{

                   try {
                       requestRide();
                   } catch (JSONException e) {
                       e.printStackTrace();
                   }
               }


        }

        // The button becomes visible once a request has been accepted for waiting, either on
        // reopening this screen or after processResponce stores "waiting".
        if(Objects.equals(PreferenceUtils.getRideStatus(this), "waiting")){
            closeBtn.setVisibility(View.VISIBLE);
        }




    }


    /**
     * Asks for confirmation first; only the positive button starts the cancel request.
     */
    private void confirmCancel() {
        new MaterialDialog.Builder(WaitingDriver.this)
                .title(R.string.cancel_trip_question)
                .content(R.string.cancel_ride_alt)
                .positiveText(R.string.yes_cancel_text)
                .negativeText(R.string.no_text)
                .onPositive((dialog, which) -> {
                    try {
                        cancelRideRequest();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                })
                .show();
    }

    /**
     * Cancels the ride whose key processResponce saved in preferences, sending a zero
     * seconds_to_arrival. With no connection, it shows a snackbar and never shows the loader.
     */
    private void cancelRideRequest() throws JSONException {
        if (AppUtils.isConnectionAvailable(this)) {
            progressLoader.show();
            String cancelRequestURL = AppConstants.HOST_V2 + "/cancel/ride";
            JSONObject credentials = new JSONObject();
            credentials.put("user_key", PreferenceUtils.getUserKey(this));
            credentials.put("ride_key", PreferenceUtils.getRideRideKey(this));
            credentials.put("seconds_to_arrival", 0);
            credentials.put("lang", PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));
            
            JsonObjectRequest cancelRequest = new JsonObjectRequest(Request.Method.POST, cancelRequestURL, credentials, response -> {
                // A null response shows a fixed message, and the loader is not hidden on this
                // path.
                if (response == null) {
                    Snackbar.make(findViewById(android.R.id.content), "Could not populate map at the moment, please try again", Snackbar.LENGTH_SHORT).show();
                } else {
                    try {
                        processCancelResponce(response);
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }

                }
            }, e -> {
                Log.e(TAG, "Error: " + e.getMessage());
                progressLoader.hide();
                Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // The bearer token is read from preferences each time headers are built, so a
                    // token updated after the request is queued is still used.
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Accept", "application/json");
                    headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(WaitingDriver.this));
                    return headers;
                }
            };

            // A negative maximum retry count gives Volley no retry attempts, so a timeout goes
            // straight to the error listener.
            cancelRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MyApplication.getInstance().addToRequestQueue(cancelRequest);
        } else {
            Snackbar.make(findViewById(android.R.id.content), R.string.internet_error, Snackbar.LENGTH_SHORT).show();

        }
    }

    /**
     * Hides the loader before reading the response, so a missing "status" still leaves it hidden
     * when the caller catches the JSONException.
     */
    private void processCancelResponce(JSONObject response) throws JSONException {
        progressLoader.hide();
        if (response.getString("status").equals("success")) {
            // If clearing reports failure, it is tried once more; the second result is not
            // checked.
            if (!PreferenceUtils.clearRideData(WaitingDriver.this)) {
                PreferenceUtils.clearRideData(WaitingDriver.this);
            }
            Intent a = new Intent(WaitingDriver.this, RideMain.class);
            // Clearing the task keeps the back button from returning to this waiting screen.
            a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(a);
        }else{
            // Any status other than "success" leaves the ride in place and shows the server's
            // message.
            new MaterialDialog.Builder(WaitingDriver.this)
                    .title(R.string.oops_text)
                    .content(response.getString("message"))
                    .positiveText(R.string.ok_text)
                    .show();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        unregisterReceiver(mActionReceiver);
        MyApplication.getInstance().cancelPendingRequests(MyApplication.class.getSimpleName());

    }

    @Override
    public void onResume() {

        super.onResume();
        // API 33 and above use the flags overload; older versions register without flags.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mActionReceiver, new IntentFilter("move_trip_intents"), FLAG_RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mActionReceiver, new IntentFilter("move_trip_intents"));
        }
        Log.e(TAG, "Activity resumed");

    }


    /**
     * Posts an open ride request to the v2 endpoint. The payload holds the rider's position, the
     * trip ends, the estimate, the model, the payment details, the discount, the app version, the
     * language and the FCM token.
     */
    private void requestRide() throws JSONException {
        if (AppUtils.isConnectionAvailable(this)) {
            // Trip details are written to preferences before sending, so they stay stored even if
            // the request fails.
            saveTheData();
            String requestURL = AppConstants.HOST_V2 + "/request/ride";
            JSONObject credentials = new JSONObject();
            credentials.put("user_key", PreferenceUtils.getUserKey(this));
            credentials.put("user_lat", user_lat);
            credentials.put("user_lng", user_lng);
            credentials.put("pickup_text", pickup_text);
            credentials.put("destination_text", destination_text);
            credentials.put("pickup_lat", pickup_lat);
            credentials.put("pickup_lng", pickup_lng);
            credentials.put("destination_lat", destination_lat);
            credentials.put("destination_lng", destination_lng);
            credentials.put("price_estimate", estimate);
            credentials.put("model", model);
            credentials.put("payment_method", payment_method);
            credentials.put("payment_number", payment_number);
            // Uses the stored discount key, or "N/A" when none is stored.
            credentials.put("discount_used", PreferenceUtils.getRideDiscountKey(WaitingDriver.this) == null ? "N/A" : PreferenceUtils.getRideDiscountKey(WaitingDriver.this));
            credentials.put("version", AppConstants.APP_VERSION);
            credentials.put("lang", PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));
            credentials.put("fcm_token", PreferenceUtils.getUserFCMToken(this));

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, requestURL, credentials, response -> {
                if (response == null) {
                    Snackbar.make(findViewById(android.R.id.content), "Could not connect to Move at the moment, please try again", Snackbar.LENGTH_SHORT).show();
                } else {
                    try {
                        processResponce(response);
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }

                }
            }, e -> {
                Log.e(TAG, "Error: " + e.getMessage());
                Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Accept", "application/json");
                    headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(WaitingDriver.this));
                    return headers;
                }
            };
            // Timeout 0 and a negative retry count: the request is sent once and never retried.
            request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MyApplication.getInstance().addToRequestQueue(request);
        } else {
            // With no connection, nothing is sent and the rider leaves the waiting screen.
            onBackPressed();

        }
    }

    /**
     * Same payload as requestRide, plus the chosen driver's key, position and car, sent to the v3
     * endpoint; the discount is always "N/A" and no FCM token is sent.
     */
    private void initiateInstantRide() throws JSONException {
        if (AppUtils.isConnectionAvailable(this)) {
            saveTheData();
            String requestURL = AppConstants.HOST_V3 + "/initiate/instant/ride";
            JSONObject credentials = new JSONObject();
            credentials.put("user_key", PreferenceUtils.getUserKey(this));
            credentials.put("user_lat", user_lat);
            credentials.put("user_lng", user_lng);
            credentials.put("pickup_text", pickup_text);
            credentials.put("destination_text", destination_text);
            credentials.put("pickup_lat", pickup_lat);
            credentials.put("pickup_lng", pickup_lng);
            credentials.put("destination_lat", destination_lat);
            credentials.put("destination_lng", destination_lng);
            credentials.put("price_estimate", estimate);
            credentials.put("model", model);
            credentials.put("payment_method", payment_method);
            credentials.put("payment_number", payment_number);
            credentials.put("driver_key", driver_key);
            credentials.put("car_key", car_key);
            credentials.put("driver_lat", driver_lat);
            credentials.put("driver_lng", driver_lng);
            credentials.put("discount_used", "N/A");
            credentials.put("version", AppConstants.APP_VERSION);
            credentials.put("lang", PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));

            Log.e(TAG, "I sent "+credentials);

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, requestURL, credentials, response -> {
                if (response == null) {
                    Snackbar.make(findViewById(android.R.id.content), "Could not connect to Move at the moment, please try again", Snackbar.LENGTH_SHORT).show();
                } else {
                    try {
                        processResponce(response);
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }

                }
            }, e -> {
                Log.e(TAG, "Error: " + e.getMessage());
                Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Accept", "application/json");
                    headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(WaitingDriver.this));
                    return headers;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MyApplication.getInstance().addToRequestQueue(request);
        } else {
            onBackPressed();

        }
    }

    /**
     * Stores the trip fields in preferences as strings; numbers go through String.valueOf, so a
     * pickup_lat of 0.0 is stored as "0.0".
     */
    private void saveTheData() {

        PreferenceUtils.updateRidePickupText(pickup_text, WaitingDriver.this);
        PreferenceUtils.updateRidePickupLat(String.valueOf(pickup_lat), WaitingDriver.this);
        PreferenceUtils.updateRidePickupLng(String.valueOf(pickup_lng), WaitingDriver.this);
        PreferenceUtils.updateRideDestinationText(destination_text, WaitingDriver.this);
        PreferenceUtils.updateRideDestinationLat(String.valueOf(destination_lat), WaitingDriver.this);
        PreferenceUtils.updateRideDestinationLng(String.valueOf(destination_lng), WaitingDriver.this);
        PreferenceUtils.updateRidePriceEstimate(String.valueOf(estimate), WaitingDriver.this);
        PreferenceUtils.updateRidePaymentMethod(payment_method, WaitingDriver.this);
        // Only the first character of the payment number is stored; an empty payment number throws
        // StringIndexOutOfBoundsException here.
        PreferenceUtils.updateRidePaymentNumber(payment_number.substring(0, 1), WaitingDriver.this);
        PreferenceUtils.updateRideModel(model, WaitingDriver.this);


    }

    /**
     * Routes on "status": "wait" keeps the rider here, "instant" goes straight to the driver
     * screen, and any other value returns to RequestRide with the server message.
     */
    private void processResponce(JSONObject response) throws JSONException {
        // The server gave a ride key but no driver yet, so the ride key and reference are saved
        // and acceptance arrives later through the broadcast receiver.
        if (response.getString("status").equals("wait")) {
            PreferenceUtils.updateRideRideKey(response.getString("ride_key"), WaitingDriver.this);
            PreferenceUtils.updateRideRefNumber(response.getString("ref_number"), WaitingDriver.this);
            PreferenceUtils.updateRidePickupText(pickup_text, WaitingDriver.this);
            PreferenceUtils.updateRidePickupLat(String.valueOf(pickup_lat), WaitingDriver.this);
            PreferenceUtils.updateRidePickupLng(String.valueOf(pickup_lng), WaitingDriver.this);
            PreferenceUtils.updateRideDestinationText(destination_text, WaitingDriver.this);
            PreferenceUtils.updateRideDestinationLat(String.valueOf(destination_lat), WaitingDriver.this);
            PreferenceUtils.updateRideDestinationLng(String.valueOf(destination_lng), WaitingDriver.this);
            PreferenceUtils.updateRidePriceEstimate(String.valueOf(estimate), WaitingDriver.this);
            PreferenceUtils.updateRidePaymentMethod(payment_method, WaitingDriver.this);
            PreferenceUtils.updateRidePaymentNumber(payment_number.substring(0, 1), WaitingDriver.this);
            PreferenceUtils.updateRideModel(model, WaitingDriver.this);
            // This "waiting" value is what onCreate checks to show the close button when the
            // screen is reopened.
            PreferenceUtils.updateRideStatus("waiting", WaitingDriver.this);
            closeBtn.setVisibility(View.VISIBLE);

        } else if (response.getString("status").equals("instant")) {
            PreferenceUtils.updateRideRideKey(response.getString("ride_key"), WaitingDriver.this);
            PreferenceUtils.updateRideRefNumber(response.getString("ref_number"), WaitingDriver.this);
            PreferenceUtils.updateRidePickupText(pickup_text, WaitingDriver.this);
            PreferenceUtils.updateRidePickupLat(String.valueOf(pickup_lat), WaitingDriver.this);
            PreferenceUtils.updateRidePickupLng(String.valueOf(pickup_lng), WaitingDriver.this);
            PreferenceUtils.updateRideDestinationText(destination_text, WaitingDriver.this);
            PreferenceUtils.updateRideDestinationLat(String.valueOf(destination_lat), WaitingDriver.this);
            PreferenceUtils.updateRideDestinationLng(String.valueOf(destination_lng), WaitingDriver.this);
            PreferenceUtils.updateRidePriceEstimate(String.valueOf(estimate), WaitingDriver.this);
            PreferenceUtils.updateRidePaymentMethod(payment_method, WaitingDriver.this);
            PreferenceUtils.updateRidePaymentNumber(payment_number.substring(0, 1), WaitingDriver.this);
            PreferenceUtils.updateRideModel(model, WaitingDriver.this);
            // Working sends a stored ride with a non-null seconds-to-arrive to RideDriverOnHisWay
            // instead of this screen.
            PreferenceUtils.updateRideSecondsToArrive(response.getString("seconds_to_arrive"), WaitingDriver.this);
            PreferenceUtils.updateRideOnTripDuration(response.getString("seconds_to_arrive"), WaitingDriver.this);
            // Whole minutes through integer division: "150" seconds gives 150 / 60 = 2. A
            // non-numeric value throws NumberFormatException.
            PreferenceUtils.updateRideTimeToDestination(String.valueOf(Integer.parseInt(response.getString("seconds_to_arrive")) / 60), WaitingDriver.this);
            // The on-trip duration is written again here, so the stored value ends as "0".
            PreferenceUtils.updateRideOnTripDuration("0", WaitingDriver.this);
            PreferenceUtils.updateRideOnTripDistance("0", WaitingDriver.this);
            PreferenceUtils.updateRideOnTripPrice("600", WaitingDriver.this);
            PreferenceUtils.updateRideDriverName(driver_name, WaitingDriver.this);
            PreferenceUtils.updateRideDriverAvatar(driver_avatar, WaitingDriver.this);
            PreferenceUtils.updateRideDriverPhone(driver_phone, WaitingDriver.this);
            PreferenceUtils.updateRideDriverLat(driver_lat, WaitingDriver.this);
            PreferenceUtils.updateRideDriverLng(driver_lng, WaitingDriver.this);
            PreferenceUtils.updateRideCarPlate(car_plate, WaitingDriver.this);
            // The arrival path from the response is stored for the driver screen.
            PreferenceUtils.updateRidePath(response.getString("path_to_arrival"), WaitingDriver.this);
            // Status becomes "started" here, unlike "waiting" in the open-request branch.
            PreferenceUtils.updateRideStatus("started", WaitingDriver.this);
            closeBtn.setVisibility(View.VISIBLE);
            goToDriverAccepted();

        } else {
            // Returns the pickup and destination so RequestRide can refill them, with the server
            // message as the failure text.
            Intent a = new Intent(WaitingDriver.this, RequestRide.class);
            a.putExtra("pickup_text", pickup_text);
            a.putExtra("pickup_lat", pickup_lat);
            a.putExtra("pickup_lng", pickup_lng);
            a.putExtra("destination_text", destination_text);
            a.putExtra("destination_lat", destination_lat);
            a.putExtra("destination_lng", destination_lng);
            a.putExtra("failed_message", response.getString("message"));
            a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(a);
        }
    }

    /**
     * Called from the receiver on a request timeout; it builds the same RequestRide intent as the
     * failure branch of processResponce.
     */
    private void goBackToRequest(String message) {
        Intent a = new Intent(WaitingDriver.this, RequestRide.class);
        a.putExtra("pickup_text", pickup_text);
        a.putExtra("pickup_lat", pickup_lat);
        a.putExtra("pickup_lng", pickup_lng);
        a.putExtra("destination_text", destination_text);
        a.putExtra("destination_lat", destination_lat);
        a.putExtra("destination_lng", destination_lng);
        a.putExtra("failed_message", message);
        a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(a);
    }


    /**
     * Starts the driver screen in a new, cleared task, so the back button cannot return here.
     */
    private void goToDriverAccepted() {
        Intent a = new Intent(WaitingDriver.this, RideDriverOnHisWay.class);
        a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(a);
    }

}
