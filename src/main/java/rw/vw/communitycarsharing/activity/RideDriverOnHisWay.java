/*
 * Shows a rider the live state of a booked ride: the driver's car, the pickup, the destination and
 * the route on a map, along with driver details, arrival minutes, any discount, and call and
 * cancel actions, all read from ride data kept in PreferenceUtils. Server events arrive as
 * "move_trip_intents" broadcasts, which either refresh the map or hand over to the next screen
 * with the task cleared. The driver's position comes from POSTs to the driver-location endpoint,
 * first through a one-minute CountDownTimer and then through a self-reposting 10-second Handler
 * loop. When the rider is within 150 m of the driver, a 5-second loop instead moves the car marker
 * to the rider's own GPS fix. onResume starts the receiver, location updates and tracking, and
 * onPause stops all of them except the timer, which onDestroy cancels.
 */
package rw.vw.communitycarsharing.activity;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.json.JSONException;
import org.json.JSONObject;

import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.application.MyApplication;
import rw.vw.communitycarsharing.utils.AppConstants;
import rw.vw.communitycarsharing.utils.AppUtils;
import rw.vw.communitycarsharing.utils.MapUtils;
import rw.vw.communitycarsharing.utils.PreferenceUtils;
import rw.vw.communitycarsharing.utils.helpers.LocaleHelper;

/**
 * Acts as its own drawer-item listener, marker-click listener and map-ready callback. mMap stays
 * null until onMapReady runs, so code that can run earlier, such as onLocationChanged, has to
 * check it first.
 */
public class RideDriverOnHisWay extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    private static final String TAG = "RideOnGoingActivity";
    /**
     * Passed as the flags argument of registerReceiver on API 33 and above. Its value matches the
     * platform flag for receivers that are not exported to other apps.
     */
    private static final int FLAG_RECEIVER_NOT_EXPORTED = 0x4;
    /**
     * Length in milliseconds of every car-marker slide, used both by plotPointsOfInterest and by
     * updateMarkerPositionOnMap.
     */
    private static final long ANIMATION_TIME_PER_ROUTE = 3000;
    /**
     * onRequestPermissionsResult compares against this code and the next one to tell a
     * location-permission answer from a call-permission answer.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 0x22;
    private static final int MAKE_CALL_PERMISSION_REQUEST_CODE = 0x1C8;

    /**
     * Stays null until onMapReady assigns it. Anything that adds markers or polylines needs it
     * set.
     */
    private GoogleMap mMap;
    /**
     * Holds the progress from 0 to 1 of the current animation frame. Both marker animators write
     * it, so it only has meaning inside an update listener.
     */
    private float animatedFraction;
    /**
     * Holds the interpolated driver coordinates that the plotPointsOfInterest animator computes
     * for each frame.
     */
    private double lng, lat;

    /**
     * These three are built once in onCreate. Tracking code later changes mLocationRequest's
     * intervals in place to 3 s and 1 s while the rider and driver are together, and that change
     * lasts for the rest of the activity.
     */
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest mLocationRequest;
    private LocationCallback mLocationCallback;

    ImageView avatar, driver_avatar, sidemenu_btn;
    TextView names_field, email_field, discount_applied_field, driver_name, car_model, car_plate, time_away_field, time_to_destination_field, time_duration_to_destination;
    Button cancel_btn, call_support;
    MaterialProgressBar progressBar;
    LinearLayout driver_layout, time_away_layout, trip_status_layout, top_layout;
    /**
     * Screen size in pixels. Each of the three height helpers rewrites it, and calculateZoomLevel
     * reads width as the visible map width.
     */
    int width, height;

    /**
     * Each marker is added only once, when its field is still null, and is moved or reused
     * afterwards. This stops duplicate markers from piling up on replots.
     */
    Marker pickupMarker, driverMarker, destinationMarker;
    /**
     * mylatLng is the rider's latest fix, InitialLocation is where a driver slide starts, and
     * driver_latlng is where it ends.
     */
    LatLng mylatLng, InitialLocation, driver_latlng;

    /**
     * The preferred interval is 10 seconds and the fastest is 2 seconds. onCreate applies both to
     * mLocationRequest before any updates are requested.
     */
    private long UPDATE_INTERVAL = 10 * 1000;
    private long FASTEST_INTERVAL = 2000;

    /**
     * Becomes true after the first location fix has drawn the map. Broadcast handlers check it
     * before replotting, so mylatLng is never null inside plotPointsOfInterest.
     */
    boolean loadedDataOnce = false;
    /**
     * The number and dialog text for the call button. prefillInfo and updateViewTripStarted switch
     * them from the driver to support once the ride has started.
     */
    String telephone = "", message = "";

    /**
     * The single route line on the map. It is removed before each redraw so that only one route
     * shows at a time.
     */
    private Polyline polylineRoute;

    /**
     * Both handlers are created in onCreate on the main thread, so their posted runnables run on
     * the UI thread and can touch the map.
     */
    private Handler mDriverLocationHandler;
    private Handler mOfflineLocationUpdateHandler;
    /**
     * Set by the timer's ticks and by onCreate, and cleared when the timer's final request
     * finishes. onResume reads it so it does not start a second tracking loop while the timer is
     * still polling.
     */
    private boolean isDriverLocationTimerRunning;
    /**
     * The driver position parsed from the most recent successful driver-location response.
     */
    private LatLng mDriverLocationAfterTripStarted;
    /**
     * The result of the latest 150 m proximity check. onResume reads it to choose offline tracking
     * or online tracking.
     */
    private boolean isUserAndDriverTogether;
    /**
     * Lets the timer's first "not together" result restart the one-minute timer once before it
     * falls back to the 10-second Handler loop.
     */
    private boolean isFirstCheckOfOnlineOrOfflineDone;
    /**
     * True between onResume and onPause. Network callbacks check it so that tracking loops are not
     * restarted after the screen has gone to the background.
     */
    private boolean isActivityVisible;


    /**
     * Registered in onResume and unregistered in onPause, so ride events only reach this screen
     * while it is in the foreground. Each broadcast is expected to carry one boolean flag. The
     * else-if chain acts on the first flag it finds true, in the order written.
     */
    private BroadcastReceiver mActionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A driver-location push only moves the marker. plotPointsOfInterest reads the driver
            // coordinates that were already saved in preferences.
            if (intent.getBooleanExtra("driver_location_updated", false)) {

                // Until the first fix, mylatLng is null and plotPointsOfInterest would use it for
                // the route centre, so replotting waits for loadedDataOnce.
                if (loadedDataOnce)
                    plotPointsOfInterest();

            } else if (intent.getBooleanExtra("ride_started", false)) {

                // Switches the layout to the in-trip view and draws the destination and route. The
                // timer then polls the driver for a minute and afterwards chooses online or
                // offline tracking.
                updateViewTripStarted();

                mGetDriverLocationTimer.start();

            } else if (intent.getBooleanExtra("ride_driver_changed", false)) {

                // Only the name, phone, plate and avatar are refreshed. The message text and car
                // model keep their earlier values.
                driver_name.setText(PreferenceUtils.getRideDriverName(RideDriverOnHisWay.this));
                telephone = PreferenceUtils.getRideDriverPhone(RideDriverOnHisWay.this);

                car_plate.setText(PreferenceUtils.getRideCarPlate(RideDriverOnHisWay.this));

                Glide.with(RideDriverOnHisWay.this)
                        .load(PreferenceUtils.getRideDriverAvatar(RideDriverOnHisWay.this))
                        .apply(RequestOptions.circleCropTransform().placeholder(R.drawable.avatar))
                        .into(driver_avatar);

            } else if (intent.getBooleanExtra("driver_arrived", false)) {

                // The route redraw and hidden cancel button match prefillInfo's "arrived" branch.
                // Arrival also stops the 10-second online polling.
                time_away_field.setText(R.string.your_driver_has_arrived);

                if (loadedDataOnce)
                    plotPointsOfInterest();

                cancel_btn.setVisibility(View.GONE);

                stopOnlineCarTracking();

            } else if (intent.getBooleanExtra("ride_complete", false)) {

                // The ride key is forwarded so the completion screen can load this ride. The
                // clear-task flags remove this activity from the back stack.
                Intent intents = new Intent(RideDriverOnHisWay.this, RideTripCompleted.class);
                intents.putExtra("ride_key", intent.getStringExtra("ride_key"));
                intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intents);

            } else if (intent.getBooleanExtra("payment_successful", false)) {

                // The payment and cancellation branches below all replace the whole task with
                // their target screen, so Back cannot return to a finished ride.
                Intent intents = new Intent(RideDriverOnHisWay.this, PaymentSuccessful.class);
                intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intents);

            } else if (intent.getBooleanExtra("load_payment_instructions", false)) {

                Intent intents = new Intent(RideDriverOnHisWay.this, PaymentInstructions.class);
                intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intents);

            } else if (intent.getBooleanExtra("payment_cancelled", false)) {

                Intent intents = new Intent(RideDriverOnHisWay.this, PaymentFailed.class);
                // Passes the failure text from the broadcast on to the failure screen.
                intents.putExtra("message", intent.getStringExtra("message"));
                intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intents);

            } else if (intent.getBooleanExtra("noshow", false)) {

                // On a no-show, the rider goes back to the main screen with the task cleared.
                Intent intents = new Intent(RideDriverOnHisWay.this, RideMain.class);
                intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intents);

            } else if (intent.getBooleanExtra("ride_price_update", false)) {

                // Price updates need no action on this screen

            } else if (intent.getBooleanExtra("load_ride_summary", false)) {

                // Opens the trip summary screen in a new, cleared task.
                Intent intents = new Intent(RideDriverOnHisWay.this, RideTripSummary.class);
                intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intents);

            } else if (intent.getBooleanExtra("ride_cancelled", false)) {

                // A cancellation by the other side ends the ride view the same way as a no-show.
                Intent intents = new Intent(RideDriverOnHisWay.this, RideMain.class);
                intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intents);

            } else if (intent.getBooleanExtra("load_payment_link", false)) {

                // Unlike the other branches, this opens the payment page without clearing the
                // task, so this activity stays underneath it.
                Intent intents = new Intent(RideDriverOnHisWay.this, MIGsPaymentActivity.class);
                intents.putExtra("payment_link", intent.getStringExtra("payment_link"));
                startActivity(intents);

            }

        }

    };


    /**
     * Builds the views, location objects and map. If the stored status is already "started", it
     * starts polling at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is applied before setContentView, so the inflated layout and getString calls
        // pick up the stored language, which falls back to "en" when none is stored.
        LocaleHelper.setLocale(RideDriverOnHisWay.this, PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));

        setContentView(R.layout.activity_ride_trip_started);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View headerView = navigationView.getHeaderView(0);

        sidemenu_btn = findViewById(R.id.menuBtn);
        // Opens the drawer when it is closed and closes it when it is open.
        sidemenu_btn.setOnClickListener(v -> {

            DrawerLayout drawer1 = findViewById(R.id.drawer_layout);

            if (!drawer1.isDrawerOpen(Gravity.START)) {
                drawer1.openDrawer(Gravity.START);
            } else {
                drawer1.closeDrawer(Gravity.START);
            }

        });

        names_field = headerView.findViewById(R.id.names_field);
        email_field = headerView.findViewById(R.id.email_field);
        avatar = headerView.findViewById(R.id.avatar);
        driver_avatar = findViewById(R.id.driver_avatar);
        driver_name = findViewById(R.id.driver_name);
        car_model = findViewById(R.id.car_model);
        car_plate = findViewById(R.id.car_plate);
        time_away_field = findViewById(R.id.time_away_field);
        cancel_btn = findViewById(R.id.cancel_btn);
        progressBar = findViewById(R.id.progressBar);
        call_support = findViewById(R.id.button);
        trip_status_layout = findViewById(R.id.trip_status);
        top_layout = findViewById(R.id.linearLayout2);
        time_away_layout = findViewById(R.id.time_away_layout);
        time_to_destination_field = findViewById(R.id.time_to_destination_field);
        time_duration_to_destination = findViewById(R.id.time_duration_to_destination_field);
        discount_applied_field = findViewById(R.id.discount_applied_field);
        driver_layout = findViewById(R.id.linearLayout);

        // The spinner stays visible until onLocationChanged gets its first fix and plots the map.
        progressBar.setVisibility(View.VISIBLE);

        cancel_btn.setOnClickListener(v -> cancelRide());
        call_support.setOnClickListener(v -> confirmCall());

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(RideDriverOnHisWay.this);

        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);

        // Only the newest location in each batch is passed on to onLocationChanged.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                onLocationChanged(locationResult.getLastLocation());
            }
        };

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        View mapBackground = findViewById(R.id.map);
        // Sizes the map to the screen height minus 152 dp. getDeviceHeight also fills in width,
        // which calculateZoomLevel needs later.
        mapBackground.getLayoutParams().height = getDeviceHeight();

        mDriverLocationHandler = new Handler();
        mOfflineLocationUpdateHandler = new Handler();
        isUserAndDriverTogether = false;
        isFirstCheckOfOnlineOrOfflineDone = false;

        // For a ride that has already started, the timer begins right away and the running flag is
        // set, so onResume skips its own tracking start.
        if(PreferenceUtils.getRideStatus(this) != null) {
            if (PreferenceUtils.getRideStatus(this).equals("started")) {
                mGetDriverLocationTimer.start();
                isDriverLocationTimerRunning = true;
            }
        }

    }

    /**
     * Each run moves the marker to the rider's fix and then reposts itself through
     * startOfflineCarTracking, which makes a 5-second loop until stopOfflineCarTracking removes
     * it.
     */
    private Runnable updateCarMarkerOffline = () -> updateCarMarkerPositionOffline();

    /**
     * A 10-second polling loop. It fetches the driver only when online, but it always reposts
     * itself, so polling continues through connection gaps until stopOnlineCarTracking is called.
     */
    private Runnable fetchDriverLocation = () -> {
            try {
            if (AppUtils.isConnectionAvailable(this))
                getDriversLocationAndUpdateCarMarker();
            startOnlineCarTracking();
            } catch (JSONException e) {
            e.printStackTrace();
            }
    };

    /**
     * Returns the map height in pixels for the pre-trip layout, which is the screen height less
     * 152 dp, rounded. For example, at 1920 px and density 3.0: 640 dp, then 488 dp, then 1464.5,
     * giving 1464 px. It also refreshes width and height.
     */
    private int getDeviceHeight() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;

        return (int) ((dpHeight - 152) * getResources().getDisplayMetrics().density + .5f);
    }

    /**
     * Returns 128 dp in pixels for the compact top bar used once the trip starts. At density 3.0
     * that is 384.5, giving 384 px.
     */
    private int updateTopLayoutHeight() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;

        return (int) (128 * getResources().getDisplayMetrics().density + .5f);
    }

    /**
     * The same calculation as getDeviceHeight but subtracting 150 dp, for the in-trip layout. At
     * 1920 px and density 3.0: 490 dp × 3 = 1470 px.
     */
    private int updateMapHeight() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;

        return (int) ((dpHeight - 150) * getResources().getDisplayMetrics().density + .5f);
    }


    /**
     * Order matters here. The receiver and location updates start first, then the stored ride is
     * checked, and then a tracking mode is chosen from the stored status.
     */
    @Override
    public void onResume() {
        super.onResume();

        isActivityVisible = true;

        if (Build.VERSION.SDK_INT >= 33) {
            // API 33 and above takes the flags overload. Older versions use the two-argument form.
            registerReceiver(mActionReceiver, new IntentFilter("move_trip_intents"), FLAG_RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mActionReceiver, new IntentFilter("move_trip_intents"));
        }

        // Location updates need ACCESS_FINE_LOCATION. Without it, the permission request flow
        // starts instead, and a later grant calls startLocationUpdates from
        // onRequestPermissionsResult.
        if (!checkPermissions()) {
            requestPermissions();
        } else {
            startLocationUpdates();
        }

        // With no stored ride key there is nothing to show, so the rider is sent back to the main
        // screen.
        if (PreferenceUtils.getRideRideKey(this) == null) {
            Intent intent = new Intent(RideDriverOnHisWay.this, RideMain.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

        } else {
            prefillInfo();
        }

        try {
            // Asks the server whether the stored ride has already finished, in case the finish
            // event was missed while this screen was not listening.
            checkIfTripHasntCompleted();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // While the driver is still on the way, the 10-second polling loop runs.
        if(PreferenceUtils.getRideStatus(this) != null) {
            if(PreferenceUtils.getRideStatus(this).equals("accepted")) {
                startOnlineCarTracking();
            }
        }
        // A started ride that is not being polled by the timer resumes tracking in the mode the
        // last proximity check chose. While together, the faster 3 s and 1 s rider fixes drive the
        // offline loop.
        if(!isDriverLocationTimerRunning) {
            if (PreferenceUtils.getRideStatus(this) != null) {
                if (PreferenceUtils.getRideStatus(this).equals("started")) {
                    if(isUserAndDriverTogether) {
                        mLocationRequest.setInterval(3000);
                        mLocationRequest.setFastestInterval(1000);
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                        startOfflineCarTracking();
                    } else {
                        startOnlineCarTracking();
                    }
                }
            }
        }

        Log.e(TAG, "Activity resumed");

    }

    /**
     * Skips the request when there is no ride key, and shows an internet error when offline.
     * Otherwise it POSTs the user and ride keys and passes the JSON reply to processCheckResponce.
     */
    private void checkIfTripHasntCompleted() throws JSONException {

        if (PreferenceUtils.getRideRideKey(RideDriverOnHisWay.this) != null) {

            if (AppUtils.isConnectionAvailable(RideDriverOnHisWay.this)) {

                String url = AppConstants.HOST_V2 + "/check/ride/completed";
                JSONObject bodyParams = new JSONObject();

                bodyParams.put("user_key", PreferenceUtils.getUserKey(RideDriverOnHisWay.this));
                bodyParams.put("ride_key", PreferenceUtils.getRideRideKey(RideDriverOnHisWay.this));

                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, bodyParams, response -> {

                    if (response == null) {

                        Snackbar.make(findViewById(android.R.id.content), "Connection error, please try again", Snackbar.LENGTH_SHORT).show();

                        return;

                    }

                    try {

                        processCheckResponce(response);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }, error -> {

                    Log.e(TAG, "Error: " + error.getMessage());
                    Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();

                }) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {

                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Accept", "application/json");
                        // Every request in this class sends the stored auth token as a Bearer
                        // header and asks for JSON.
                        headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(RideDriverOnHisWay.this));

                        return headers;

                    }
                };

                // A negative retry count means Volley does not retry after a failure. The same
                // policy is used for every request in this class.
                request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                MyApplication.getInstance().addToRequestQueue(request);

            } else {
                Snackbar.make(findViewById(android.R.id.content), R.string.internet_error, Snackbar.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Acts only when status is "success" and completed is "yes". A missing key throws
     * JSONException, which the caller catches and prints.
     */
    private void processCheckResponce(JSONObject response) throws JSONException {

        Log.e(TAG, "Called this guys " + response);

        if (response.getString("status").equals("success") && response.getString("completed").equals("yes")) {

            // If the first clear reports false, it tries once more. The redirect happens either
            // way.
            boolean cleared = PreferenceUtils.clearRideData(RideDriverOnHisWay.this);

            if (!cleared)
                PreferenceUtils.clearRideData(RideDriverOnHisWay.this);

            Intent intent = new Intent(RideDriverOnHisWay.this, RideMain.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

        }

    }

    /**
     * Stops everything onResume started: the receiver, rider location updates and both Handler
     * loops. mGetDriverLocationTimer keeps running, and its callbacks use isActivityVisible so
     * they do not restart loops.
     */
    @Override
    protected void onPause() {
        super.onPause();

        isActivityVisible = false;

        unregisterReceiver(mActionReceiver);

        stopLocationUpdates();
        stopOnlineCarTracking();
        stopOfflineCarTracking();

        // Asks MyApplication to cancel queued requests tagged with its simple class name.
        MyApplication.getInstance().cancelPendingRequests(MyApplication.class.getSimpleName());

    }

    /**
     * The timer is only cancelled here, because onPause leaves it running.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mGetDriverLocationTimer.cancel();
    }

    /**
     * Back closes the open drawer first and only leaves the screen when the drawer is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.ride_main, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The settings item is consumed and nothing else happens.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * During a ride, business mode and logout are blocked with a dialog. The other items open
     * their screens, and the drawer is always closed afterwards.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.nav_my_account) {

            Intent intent = new Intent(RideDriverOnHisWay.this, EditAccount.class);
            startActivity(intent);

        } else if (id == R.id.nav_move_for_business) {

            new MaterialDialog.Builder(this)
                    .title(R.string.not_so_fast)
                    .content(R.string.you_cannot_use_move_share)
                    .positiveText(R.string.ok_text)
                    .show();

        } else if (id == R.id.nav_payments) {

            Intent intent = new Intent(RideDriverOnHisWay.this, PaymentMethods.class);
            startActivity(intent);

        } else if (id == R.id.nav_trip_history) {

            Intent intent = new Intent(RideDriverOnHisWay.this, TripHistory.class);
            startActivity(intent);

        } else if (id == R.id.nav_settings) {

            Intent intent = new Intent(RideDriverOnHisWay.this, AppSettings.class);
            startActivity(intent);

        } else if (id == R.id.nav_about) {

            Intent intent = new Intent(RideDriverOnHisWay.this, About.class);
            startActivity(intent);

        } else if (id == R.id.nav_logout) {

            new MaterialDialog.Builder(this)
                    .title(R.string.not_so_fast)
                    .content(R.string.you_cannot_logout)
                    .positiveText(R.string.ok_text)
                    .show();

        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;

    }

    /**
     * The dialog shows message, which names the driver or support depending on trip status. A yes
     * leads to the permission check and then the call.
     */
    private void confirmCall() {
        new MaterialDialog.Builder(this)
                .title(R.string.confirm_call)
                .content(message)
                .positiveText(R.string.yes_text)
                .negativeText(R.string.no_text)
                .onPositive((dialog, which) -> prepareMakeCall())
                .show();
    }

    /**
     * The call goes ahead at once if CALL_PHONE is already granted. Otherwise it happens from
     * onRequestPermissionsResult after a grant.
     */
    private void prepareMakeCall() {

        if (!checkCallPermissions()) {
            requestCallPermissions();
        } else {
            placeCall();
        }

    }

    /**
     * Returning false keeps the map's default marker-click behaviour.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    /**
     * If the ride has already started when the map loads, the in-trip view, destination and route
     * are drawn right away. Otherwise plotting waits for the first location fix.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnMarkerClickListener(this);

        if(PreferenceUtils.getRideStatus(this) != null) {
            if (PreferenceUtils.getRideStatus(this).equals("started")) {
                updateViewTripStarted();
            }
        }
        Log.e(TAG, "My Map is ready");
    }

    /**
     * Checks the device location settings against mLocationRequest before asking for updates. If
     * the settings can be fixed, the system dialog opens with request code 1000, and
     * onActivityResult retries after RESULT_OK. Other failure codes do nothing.
     */
    protected void startLocationUpdates() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();

        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        settingsClient.checkLocationSettings(locationSettingsRequest).addOnCompleteListener(task -> {
            try {
                task.getResult(ApiException.class);
                // Updates are delivered on the calling thread's looper, which is the main thread
                // here, so onLocationChanged can touch views.
                mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
            } catch (ApiException exception) {
                switch (exception.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            ResolvableApiException resolvable = (ResolvableApiException) exception;
                            resolvable.startResolutionForResult(RideDriverOnHisWay.this, 1000);
                        } catch (IntentSender.SendIntentException | ClassCastException e) {

                        }
                        break;
                }
            }
        });


    }

    /**
     * Fills the drawer header and the driver card from stored ride data and sets the
     * status-dependent text and layout. It expects the stored seconds-to-arrive, and
     * time-to-destination when present, to be numeric strings.
     */
    private void prefillInfo() {
        names_field.setText(String.format("%s %s", PreferenceUtils.getUserFirstName(RideDriverOnHisWay.this), PreferenceUtils.getUserLastName(RideDriverOnHisWay.this)));
        email_field.setText(PreferenceUtils.getUserEmail(RideDriverOnHisWay.this));
        Glide.with(RideDriverOnHisWay.this)
                .load(AppConstants.PICTURES_HOST + PreferenceUtils.getUserAvatar(RideDriverOnHisWay.this))
                .apply(RequestOptions.circleCropTransform().placeholder(R.drawable.avatar))
                .into(avatar);

        driver_name.setText(PreferenceUtils.getRideDriverName(RideDriverOnHisWay.this));
        telephone = PreferenceUtils.getRideDriverPhone(RideDriverOnHisWay.this);
        message = getString(R.string.call_driver);

        car_plate.setText(PreferenceUtils.getRideCarPlate(RideDriverOnHisWay.this));
        car_model.setText(PreferenceUtils.getRideModel(RideDriverOnHisWay.this));

        if (PreferenceUtils.getRideStatus(this) != null && PreferenceUtils.getRideStatus(this).equals("arrived")) {
            time_away_field.setText(R.string.your_driver_has_arrived);
            cancel_btn.setVisibility(View.GONE);

        } else {
            // Integer division drops the remaining seconds. For example, a stored "450" shows as 7
            // minutes.
            time_away_field.setText(String.format(getString(R.string.minutes_driver_is_away), Integer.parseInt(PreferenceUtils.getRideSecondsToArrive(this)) / 60));

        }

        Glide.with(RideDriverOnHisWay.this)
                .load(PreferenceUtils.getRideDriverAvatar(RideDriverOnHisWay.this))
                .apply(RequestOptions.circleCropTransform().placeholder(R.drawable.avatar))
                .into(driver_avatar);

        // Only shown when a discount is stored. Type "1" is a fixed amount, so "500" becomes "500
        // Rwf Off". Any other type is a percentage, so "10" becomes "10% Off".
        if (PreferenceUtils.getRideDiscountAmount(RideDriverOnHisWay.this) != null) {
            discount_applied_field.setVisibility(View.VISIBLE);
            discount_applied_field.setText(PreferenceUtils.getRideDiscountAmount(RideDriverOnHisWay.this) + (PreferenceUtils.getRideDiscountType(RideDriverOnHisWay.this).equals("1") ? " Rwf Off" : "% Off"));
        }

        // Repeats the in-trip layout that updateViewTripStarted applies, but sets a different
        // button label and does not add the destination marker or route.
        if(PreferenceUtils.getRideStatus(this) != null) {
            if (PreferenceUtils.getRideStatus(this).equals("started")) {

                call_support.setText(R.string.call_support_button);
                telephone = AppConstants.SUPPORT_PHONE;
                message = getString(R.string.call_move_support);

                trip_status_layout.setVisibility(View.VISIBLE);
                call_support.setVisibility(View.VISIBLE);
                time_away_layout.setVisibility(View.GONE);

                time_to_destination_field.setText(String.format(getString(R.string.minutes_to_destination), Integer.parseInt(PreferenceUtils.getRideSecondsToArrive(this)) / 60));

                if (PreferenceUtils.getRideTimeToDestination(RideDriverOnHisWay.this) != null) {

                    time_duration_to_destination.setText(String.format(getString(R.string.trip_time_duration), Integer.parseInt(PreferenceUtils.getRideTimeToDestination(this))));
                    time_duration_to_destination.setVisibility(View.VISIBLE);

                } else {
                    time_duration_to_destination.setVisibility(View.GONE);
                }

                // Shrinks the top bar and the map, then puts 16 dp margins around the driver card
                // to fit the in-trip layout.
                top_layout.getLayoutParams().height = updateTopLayoutHeight();
                View mapBackground = findViewById(R.id.map);
                mapBackground.getLayoutParams().height = updateMapHeight();

                int margin = marginInDp(16);
                setMargins(driver_layout, margin, margin, margin, margin);

            }
        }

    }

    private void stopLocationUpdates() {
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    /**
     * Code 1000 is the location-settings resolution started in startLocationUpdates. A successful
     * result asks for updates again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            startLocationUpdates();
        }

    }

    /**
     * Records every fix before the map check, so the proximity check and offline loop can use it
     * even before the map is ready. Only the first fix after the map exists hides the spinner and
     * draws the map.
     */
    public void onLocationChanged(Location location) {

        mylatLng = new LatLng(location.getLatitude(), location.getLongitude());

        Log.e(TAG, "Location updated " + mylatLng);

        if (mMap == null)
            return;

        float currentZoomLevel = mMap.getCameraPosition().zoom;

        Log.e(TAG, " Zoom used is " + currentZoomLevel);

        if (!loadedDataOnce) {
            progressBar.setVisibility(View.GONE);
            plotPointsOfInterest();
            loadedDataOnce = true;

        }

    }

    /**
     * Draws the pickup pin once, then places the car marker, or slides it to the stored driver
     * coordinates when it already exists. After that it updates the minutes label and, while
     * accepted or arrived, redraws the route and refits the camera. It expects mMap, mylatLng and
     * stored driver coordinates to be set.
     */
    private void plotPointsOfInterest() {
        Log.e(TAG, "plotPointsOfInterest");

        if (pickupMarker == null) {

            // The pickup pin is skipped while no pickup coordinates are stored, and a later call
            // tries again.
            if (PreferenceUtils.getRidePickupLat(RideDriverOnHisWay.this) != null && PreferenceUtils.getRidePickupLng(RideDriverOnHisWay.this) != null) {
                LatLng pickup_latlng = new LatLng(Double.parseDouble(PreferenceUtils.getRidePickupLat(RideDriverOnHisWay.this)), Double.parseDouble(PreferenceUtils.getRidePickupLng(RideDriverOnHisWay.this)));
                pickupMarker = mMap.addMarker(new MarkerOptions()
                        .position(pickup_latlng)
                        .flat(true)
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pickup)));

                pickupMarker.setTag("pickup");
            }

        }

        if (driverMarker == null) {

            // On the first placement the bearing is measured from (0, 0) to the driver, because
            // there is no earlier position yet.
            InitialLocation = new LatLng(0.00, 0.00);
            driver_latlng = new LatLng(Double.parseDouble(PreferenceUtils.getRideDriverLat(RideDriverOnHisWay.this)), Double.parseDouble(PreferenceUtils.getRideDriverLng(RideDriverOnHisWay.this)));

            // The car icon is chosen by model name, ignoring case. Any model other than the three
            // listed gets the generic car icon.
            switch (PreferenceUtils.getRideModel(this).toLowerCase()){
                case "polo":
                    driverMarker = mMap.addMarker(new MarkerOptions()
                            .position(driver_latlng)
                            .flat(true)
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.polo_marker)));
                    break;
                case "passat":
                    driverMarker = mMap.addMarker(new MarkerOptions()
                            .position(driver_latlng)
                            .flat(true)
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.passat_marker)));
                    break;
                case "teramont":
                    driverMarker = mMap.addMarker(new MarkerOptions()
                            .position(driver_latlng)
                            .flat(true)
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.teramont_marker)));
                    break;
                default:
                    driverMarker = mMap.addMarker(new MarkerOptions()
                            .position(driver_latlng)
                            .flat(true)
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.new_car_small)));
            }

            driverMarker.setRotation(MapUtils.getBearing(InitialLocation, driver_latlng));

            driverMarker.setTag("driver");

        } else {

            // The slide starts at the marker's current spot and ends at the stored driver
            // coordinates. If they are equal, nothing is animated.
            InitialLocation = new LatLng(driverMarker.getPosition().latitude, driverMarker.getPosition().longitude);
            driver_latlng = new LatLng(Double.parseDouble(PreferenceUtils.getRideDriverLat(this)), Double.parseDouble(PreferenceUtils.getRideDriverLng(this)));

            if (InitialLocation.longitude != driver_latlng.longitude || InitialLocation.latitude != driver_latlng.latitude) {

                ValueAnimator markerAnimator = ValueAnimator.ofFloat(0, 1);
                markerAnimator.setDuration(ANIMATION_TIME_PER_ROUTE);
                markerAnimator.setInterpolator(new LinearInterpolator());
                markerAnimator.addUpdateListener(animation -> {

                    animatedFraction = animation.getAnimatedFraction();

                    // Linear interpolation between the two points. At fraction 0.25, a move from
                    // latitude 0 to latitude 4 places the marker at latitude 1.
                    lng = animatedFraction * driver_latlng.longitude + (1 - animatedFraction) * InitialLocation.longitude;
                    lat = animatedFraction * driver_latlng.latitude + (1 - animatedFraction) * InitialLocation.latitude;
                    LatLng newPos = new LatLng(lat, lng);

                    driverMarker.setPosition(newPos);
                    driverMarker.setAnchor(0.5f, 0.5f);
                    driverMarker.setRotation(MapUtils.getBearing(InitialLocation, driver_latlng));

                });

                markerAnimator.start();

            }

        }

        // The destination label is updated on every plot, whatever the status.
        time_to_destination_field.setText(String.format(getString(R.string.minutes_to_destination), Integer.parseInt(PreferenceUtils.getRideSecondsToArrive(RideDriverOnHisWay.this)) / 60));

        if(PreferenceUtils.getRideStatus(this) != null) {

            if (PreferenceUtils.getRideStatus(this).equals("accepted")) {

                time_away_field.setText(String.format(getString(R.string.minutes_driver_is_away), Integer.parseInt(PreferenceUtils.getRideSecondsToArrive(this)) / 60));

                if (polylineRoute != null)
                    polylineRoute.remove();

                // The stored path is an encoded polyline. Decoding it gives the points of the
                // route line.
                List<LatLng> path = PolyUtil.decode(PreferenceUtils.getRidePath(this));
                polylineRoute = mMap.addPolyline(new PolylineOptions()
                        .addAll(path)
                        .geodesic(true));

                polylineRoute.setColor(Color.parseColor("#00b1eb"));
                polylineRoute.setWidth(6);

                // Centres the camera halfway between the rider and the car, and bases the zoom on
                // the length of the decoded route in metres.
                LatLng routeCenter = SphericalUtil.interpolate(mylatLng, driverMarker.getPosition(), 0.5);
                double routeDistance = SphericalUtil.computeLength(path);

                recalibrateZoom(routeCenter, routeDistance);

            } else if (PreferenceUtils.getRideStatus(this).equals("arrived")) {

                time_away_field.setText(R.string.your_driver_has_arrived);
                cancel_btn.setVisibility(View.GONE);

                if (polylineRoute != null)
                    polylineRoute.remove();

                List<LatLng> path = PolyUtil.decode(PreferenceUtils.getRidePath(this));
                polylineRoute = mMap.addPolyline(new PolylineOptions()
                        .addAll(path)
                        .geodesic(true));

                polylineRoute.setColor(Color.parseColor("#00b1eb"));
                polylineRoute.setWidth(6);

                LatLng routeCenter = SphericalUtil.interpolate(mylatLng, driverMarker.getPosition(), 0.5);
                double routeDistance = SphericalUtil.computeLength(path);

                recalibrateZoom(routeCenter, routeDistance);

            }

        }

    }

    /**
     * Moves the camera straight to the centre, then animates only the zoom.
     */
    private void recalibrateZoom(LatLng routeCenter, double routeDistance) {

        mMap.moveCamera(CameraUpdateFactory.newLatLng(routeCenter));
        mMap.animateCamera(CameraUpdateFactory.zoomTo(calculateZoomLevel(routeDistance)));

    }

    /**
     * Picks the zoom level by halving the meters per pixel, starting from the
     * equator length over one map tile, while the screen width still covers
     * more than the given distance.
     */
    private int calculateZoomLevel(double distance) {

        // The tile size is converted to device pixels. Example at density 2.0 with width 1080 and
        // distance 5000 m: the tile is 512 px, so about 78271.5 m per pixel. Halving while 1080 ×
        // m/px exceeds 5000 runs 15 times, with about 5159 m still too wide at 14 and about 2580 m
        // fitting at 15, so the zoom is 15.
        int mapTileSize = (int) (256 * getResources().getDisplayMetrics().density + .5f);

        double equatorLength = 40075004; // in meters
        double metersPerPixel = equatorLength / mapTileSize;
        int zoomLevel = 0;

        while ((width * metersPerPixel) > distance) {
            metersPerPixel /= 2;
            ++zoomLevel;
        }

        Log.e(TAG, " Zoom level used " + zoomLevel);

        return zoomLevel;
    }

    /**
     * Only fine location counts. A coarse-only grant still makes this return false.
     */
    private boolean checkPermissions() {
        int permissionState = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkCallPermissions() {
        int permissionState = ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    private void startLocationPermissionRequest() {
        ActivityCompat.requestPermissions(RideDriverOnHisWay.this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS_REQUEST_CODE);
    }

    private void startCallPermissionRequest() {
        ActivityCompat.requestPermissions(RideDriverOnHisWay.this,
                new String[]{Manifest.permission.CALL_PHONE}, MAKE_CALL_PERMISSION_REQUEST_CODE);
    }

    /**
     * When Android says a rationale should be shown, an indefinite snackbar explains it and its OK
     * action asks again. Otherwise the system prompt opens directly.
     */
    private void requestPermissions() {
        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);

        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");
            showSnackbar(R.string.permission_rationale, android.R.string.ok, v -> startLocationPermissionRequest());
        } else {
            Log.i(TAG, "Requesting permission");
            startLocationPermissionRequest();
        }
    }

    /**
     * The same rationale-then-request flow as for location, but for CALL_PHONE.
     */
    private void requestCallPermissions() {
        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE);

        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");
            showSnackbar(R.string.permission_rationale, android.R.string.ok, v -> startCallPermissionRequest());
        } else {
            Log.i(TAG, "Requesting permission");
            startCallPermissionRequest();
        }
    }

    /**
     * An empty result array means the prompt was dismissed, and nothing happens. A grant continues
     * the pending action. A denial offers a snackbar that opens this app's system settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionResult");

        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationUpdates();
            } else {
                showSnackbar(R.string.permission_denied_explanation, R.string.settings, v -> {

                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", "rw.vw.communitycarsharing", null);
                    intent.setData(uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                });
            }
        } else if (requestCode == MAKE_CALL_PERMISSION_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                placeCall();
            } else {
                showSnackbar(R.string.permission_denied_explanation, R.string.settings, v -> {

                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", "rw.vw.communitycarsharing", null);
                    intent.setData(uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                });
            }
        }

    }

    /**
     * ACTION_CALL dials telephone directly, without the dialer confirming, which is why CALL_PHONE
     * must be granted first.
     */
    private void placeCall() {
        String url = "tel:" + telephone;
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * LENGTH_INDEFINITE keeps the snackbar up until its action is tapped or it is dismissed.
     */
    private void showSnackbar(final int mainTextStringId, final int actionStringId, View.OnClickListener listener) {

        Snackbar
                .make(findViewById(android.R.id.content), getString(mainTextStringId), Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(actionStringId), listener)
                .show();

    }

    /**
     * Cancelling needs a confirmation. Only a yes sends the cancel request.
     */
    private void cancelRide() {

        new MaterialDialog.Builder(RideDriverOnHisWay.this)
                .title(R.string.cancel_trip_question)
                .content(R.string.cancel_test)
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
     * POSTs the ride to the cancel endpoint together with the stored seconds-to-arrival and
     * language. The spinner shows until either callback hides it. If the device is offline, only
     * an error snackbar appears.
     */
    private void cancelRideRequest() throws JSONException {

        if (AppUtils.isConnectionAvailable(RideDriverOnHisWay.this)) {

            progressBar.setVisibility(View.VISIBLE);

            String url = AppConstants.HOST_V2 + "/cancel/ride";
            JSONObject bodyParams = new JSONObject();
            bodyParams.put("user_key", PreferenceUtils.getUserKey(RideDriverOnHisWay.this));
            bodyParams.put("ride_key", PreferenceUtils.getRideRideKey(RideDriverOnHisWay.this));

            bodyParams.put("seconds_to_arrival", PreferenceUtils.getRideSecondsToArrive(RideDriverOnHisWay.this));
            bodyParams.put("lang", PreferenceUtils.getLanguagePreference(RideDriverOnHisWay.this) == null?"en":PreferenceUtils.getLanguagePreference(this));

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, bodyParams, response -> {

                progressBar.setVisibility(View.GONE);

                if (response == null) {

                    Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();

                    return;

                }

                try {

                    processCancelResponce(response);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }, error -> {

                progressBar.setVisibility(View.GONE);
                Log.e(TAG, "Error: " + error.getMessage());
                Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();

            }) {

                @Override
                public Map<String, String> getHeaders() {

                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Accept", "application/json");
                    headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(RideDriverOnHisWay.this));

                    return headers;

                }
            };

            request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MyApplication.getInstance().addToRequestQueue(request);

        } else {
            Snackbar.make(findViewById(android.R.id.content), R.string.internet_error, Snackbar.LENGTH_SHORT).show();
        }

    }

    /**
     * On success, the stored ride is cleared and the task is replaced with the main screen.
     * Otherwise the server's own message is shown, and the ride stays as it was.
     */
    private void processCancelResponce(JSONObject response) throws JSONException {

        if (response.getString("status").equals("success")) {

            boolean cleared = PreferenceUtils.clearRideData(RideDriverOnHisWay.this);

            if (!cleared)
                PreferenceUtils.clearRideData(RideDriverOnHisWay.this);

            Intent intent = new Intent(RideDriverOnHisWay.this, RideMain.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

        } else {

            new MaterialDialog.Builder(RideDriverOnHisWay.this)
                    .title(R.string.oops_text)
                    .content(response.getString("message"))
                    .positiveText(R.string.ok_text)
                    .show();

        }

    }

    /**
     * Groups thousands using the default locale's symbols. For example, 1500000 formats as
     * "1,500,000" where the comma is the separator.
     */
    private String cashConverter(Integer amount) {

        DecimalFormat decimalFormat = new DecimalFormat("#,###");
        return decimalFormat.format(amount);
    }

    /**
     * Only takes effect when the view's layout params support margins. Otherwise the view is left
     * as it is.
     */
    private void setMargins(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    /**
     * Converts dp to pixels and truncates. At density 2.0, 16 dp gives 32 px.
     */
    private int marginInDp(int margin) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, getResources().getDisplayMetrics());
    }

    /**
     * Switches the card to trip mode, points the call button at support, fits the layout, and the
     * first time adds the destination pin and route. The camera centres halfway between pickup and
     * destination.
     */
    private void updateViewTripStarted() {
        trip_status_layout.setVisibility(View.VISIBLE);
        call_support.setVisibility(View.VISIBLE);
        time_away_layout.setVisibility(View.GONE);

        call_support.setText(R.string.call_support_caps);
        telephone = AppConstants.SUPPORT_PHONE;
        message = getString(R.string.call_move_support);

        time_to_destination_field.setText(String.format(getString(R.string.minutes_to_destination), Integer.parseInt(PreferenceUtils.getRideSecondsToArrive(RideDriverOnHisWay.this)) / 60));

        if (PreferenceUtils.getRideTimeToDestination(RideDriverOnHisWay.this) != null) {

            time_duration_to_destination.setText(String.format(getString(R.string.trip_time_duration), Integer.parseInt(PreferenceUtils.getRideTimeToDestination(this))));
            time_duration_to_destination.setVisibility(View.VISIBLE);

        } else {
            time_duration_to_destination.setVisibility(View.GONE);
        }

        top_layout.getLayoutParams().height = updateTopLayoutHeight();
        View mapBackground = findViewById(R.id.map);
        mapBackground.getLayoutParams().height = updateMapHeight();

        int margin = marginInDp(16);
        setMargins(driver_layout, margin, margin, margin, margin);

        // The null check keeps repeated "ride_started" broadcasts and onMapReady from adding a
        // second destination pin and route.
        if (destinationMarker == null) {
            LatLng destination_latlng = new LatLng(Double.parseDouble(PreferenceUtils.getRideDestinationLat(RideDriverOnHisWay.this)), Double.parseDouble(PreferenceUtils.getRideDestinationLng(RideDriverOnHisWay.this)));
            destinationMarker = mMap.addMarker(new MarkerOptions()
                    .position(destination_latlng)
                    .flat(false)
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.destination)));

            destinationMarker.setTag("destination");

            List<LatLng> route = PolyUtil.decode(PreferenceUtils.getRidePath(RideDriverOnHisWay.this));
            polylineRoute = mMap.addPolyline(new PolylineOptions()
                    .addAll(route)
                    .geodesic(true));

            polylineRoute.setColor(Color.parseColor("#00b1eb"));
            polylineRoute.setWidth(6);

            LatLng origin_latlng = new LatLng(Double.parseDouble(PreferenceUtils.getRidePickupLat(RideDriverOnHisWay.this)), Double.parseDouble(PreferenceUtils.getRidePickupLng(RideDriverOnHisWay.this)));

            LatLng routeCenter = SphericalUtil.interpolate(origin_latlng, destinationMarker.getPosition(), 0.5);
            double routeDistance = SphericalUtil.computeLength(route);

            recalibrateZoom(routeCenter, routeDistance);

        }

    }

    /**
     * Returns false when either point is missing. Otherwise it returns true when the two points
     * are closer than 150 m on the sphere.
     */
    private boolean isUserAndDriverTogether(LatLng userLatLng, LatLng driverLatLng) {

        if(userLatLng == null || driverLatLng == null) {
            return false;
        }
        double distance = SphericalUtil.computeDistanceBetween(userLatLng, driverLatLng);
        Log.e(TAG,"Distance between driver and user : " + distance);
        if(distance < 150) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Runs for 60 s with a 10 s interval, so onTick fetches the driver about every 10 seconds.
     * onFinish then makes one more request and picks the follow-up mode: offline tracking when
     * together, one timer restart for the first "apart" result, and the 10-second Handler loop
     * after that.
     */
    private CountDownTimer mGetDriverLocationTimer = new CountDownTimer(60000, 10000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Marks polling as active so onResume will not start another tracking loop on top of
            // the timer.
            isDriverLocationTimerRunning = true;
            Log.e(TAG, "GetDriverLocationTimer : onTick");
            try {
                if (AppUtils.isConnectionAvailable(RideDriverOnHisWay.this)) {
                    getDriversLocationAndUpdateCarMarker();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFinish() {
            Log.e(TAG, "GetDriverLocationTimer : onFinish");
            if(AppUtils.isConnectionAvailable(RideDriverOnHisWay.this)) {

                String url = AppConstants.HOST_V2 + "/driver/ride/location";
                JSONObject bodyParams = new JSONObject();

                try {

                    // A failure while building the body is only printed, and the request is still
                    // sent with whatever keys were added.
                    bodyParams.put("user_key", PreferenceUtils.getUserKey(RideDriverOnHisWay.this));
                    bodyParams.put("ride_key", PreferenceUtils.getRideRideKey(RideDriverOnHisWay.this));
                    bodyParams.put("lang", PreferenceUtils.getLanguagePreference(RideDriverOnHisWay.this) == null?"en":PreferenceUtils.getLanguagePreference(RideDriverOnHisWay.this));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, bodyParams, response -> {

                    if (response == null) {

                        Log.e(TAG, "Error: response is null");

                        return;

                    }
                    Log.e(TAG, "Success : proceed to update car marker");
                    try {

                        if (response.getString("status").equals("success")) {

                            // The driver's reported position is saved to preferences first, so
                            // later plotPointsOfInterest calls and the proximity check both use
                            // it.
                            mDriverLocationAfterTripStarted = getLocationFromJsonObject(response);
                            updateDriverLatLng(mDriverLocationAfterTripStarted);

                            isUserAndDriverTogether = isUserAndDriverTogether(mylatLng, mDriverLocationAfterTripStarted);

                            if(isUserAndDriverTogether) {
                                Log.e(TAG,"Offline");
                                if(isActivityVisible) {
                                    // Together means the car moves with the rider, so rider fixes
                                    // are requested every 3 s, at most every 1 s, and the offline
                                    // loop copies them onto the car marker.
                                    mLocationRequest.setInterval(3000);
                                    mLocationRequest.setFastestInterval(1000);
                                    mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                                    updateCarMarkerPositionOffline();
                                }
                            } else {
                                // The first "apart" result runs the timer for one more minute.
                                // Later ones hand over to the Handler loop, but only while the
                                // screen is visible.
                                if (!isFirstCheckOfOnlineOrOfflineDone) {
                                    isFirstCheckOfOnlineOrOfflineDone = true;
                                    mGetDriverLocationTimer.start();
                                } else {
                                    Log.e(TAG, "Online");
                                    if(isActivityVisible) {
                                        startOnlineCarTracking();
                                    }
                                }
                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Cleared after any parsed reply, so onResume can start tracking again. A null
                    // reply returns before this line and leaves the flag set.
                    isDriverLocationTimerRunning = false;

                }, error -> {
                    // A network error falls back to the 10-second Handler loop while the screen is
                    // visible.
                    isDriverLocationTimerRunning = false;
                    if(isActivityVisible) {
                        startOnlineCarTracking();
                    }
                    Log.e(TAG, "Error: " + error.getMessage());

                }) {

                    @Override
                    public Map<String, String> getHeaders() {

                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Accept", "application/json");
                        headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(RideDriverOnHisWay.this));

                        return headers;

                    }
                };

                request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                MyApplication.getInstance().addToRequestQueue(request);

            } else {
                // When offline at the end, polling moves to the Handler loop, which keeps
                // reposting until the connection returns.
                isDriverLocationTimerRunning = false;
                startOnlineCarTracking();
                Snackbar.make(findViewById(android.R.id.content), R.string.internet_error, Snackbar.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * The rider's own fix stands in for the driver. The marker slides to it, the fix is stored as
     * the driver position, and the next run is posted after 5 s.
     */
    private void updateCarMarkerPositionOffline() {
        Log.e(TAG, "Offline");
        updateMarkerPositionOnMap(mylatLng, driverMarker);
        updateDriverLatLng(mylatLng);
        startOfflineCarTracking();
    }

    /**
     * Both coordinates are stored as strings, which plotPointsOfInterest parses back with
     * Double.parseDouble.
     */
    private void updateDriverLatLng(LatLng latLng) {
        PreferenceUtils.updateRideDriverLat(String.valueOf(latLng.latitude), this);
        PreferenceUtils.updateRideDriverLng(String.valueOf(latLng.longitude), this);
    }

    /**
     * Does nothing when the marker does not exist yet or the target is less than 5 m away, so GPS
     * jitter does not spin the icon. Otherwise it slides the marker along a straight line over
     * ANIMATION_TIME_PER_ROUTE, pointing the icon from the start toward the target.
     */
    private void updateMarkerPositionOnMap(LatLng finalLatLng, Marker carMarker) {
        Log.e(TAG, "updateMarkerPositionOnMap");
        if(carMarker == null) {
            Log.e(TAG, "marker can not move");
            return;
        }
        LatLng markerLatLng = carMarker.getPosition();
        if(SphericalUtil.computeDistanceBetween(finalLatLng, markerLatLng) < 5) {
            Log.e(TAG, "updateMarkerPositionOnMap : driver not moved");
            return;
        }
        ValueAnimator markerAnimator = ValueAnimator.ofFloat(0, 1);
        markerAnimator.setDuration(ANIMATION_TIME_PER_ROUTE);
        markerAnimator.setInterpolator(new LinearInterpolator());
        markerAnimator.addUpdateListener(animation -> {

            animatedFraction = markerAnimator.getAnimatedFraction();

            double newLat = animatedFraction * finalLatLng.latitude + (1 - animatedFraction) * markerLatLng.latitude;
            double newLng = animatedFraction * finalLatLng.longitude + (1 - animatedFraction) * markerLatLng.longitude;
            LatLng newPos = new LatLng(newLat, newLng);

            carMarker.setPosition(newPos);
            carMarker.setAnchor(0.5f, 0.5f);
            carMarker.setRotation(MapUtils.getBearing(markerLatLng, finalLatLng));

        });

        markerAnimator.start();

    }

    /**
     * Fetches the driver's position once, stores it and slides the car marker there. It does not
     * change the tracking mode. Errors are only logged.
     */
    private void getDriversLocationAndUpdateCarMarker() throws JSONException {

        String url = AppConstants.HOST_V2 + "/driver/ride/location";
        JSONObject bodyParams = new JSONObject();

        bodyParams.put("user_key", PreferenceUtils.getUserKey(RideDriverOnHisWay.this));
        bodyParams.put("ride_key", PreferenceUtils.getRideRideKey(RideDriverOnHisWay.this));
        bodyParams.put("lang", PreferenceUtils.getLanguagePreference(RideDriverOnHisWay.this) == null?"en":PreferenceUtils.getLanguagePreference(RideDriverOnHisWay.this));

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, bodyParams, response -> {

            if (response == null) {

                Log.e(TAG, "Error: response is null");

                return;

            }
            Log.e(TAG, "Success : proceed to update car marker");
            try {

                if (response.getString("status").equals("success")) {

                    mDriverLocationAfterTripStarted = getLocationFromJsonObject(response);
                    updateDriverLatLng(mDriverLocationAfterTripStarted);

                    updateMarkerPositionOnMap(mDriverLocationAfterTripStarted, driverMarker);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, error -> Log.e(TAG, "Error: " + error.getMessage())) {

            @Override
            public Map<String, String> getHeaders() {

                HashMap<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(RideDriverOnHisWay.this));

                return headers;

            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MyApplication.getInstance().addToRequestQueue(request);

    }

    /**
     * Expects a "location" object holding numeric "lat" and "lng". A missing key throws
     * JSONException, which the callers catch and print.
     */
    private LatLng getLocationFromJsonObject(JSONObject response) throws JSONException {
        JSONObject location = response.getJSONObject("location");
        double lat = location.getDouble("lat");
        double lng = location.getDouble("lng");

        return new LatLng(lat, lng);
    }

    /**
     * Posts one run after 10 s. fetchDriverLocation reposts itself each time, so one call keeps
     * the loop going. Calling it again while the loop is running adds a second chain.
     */
    private void startOnlineCarTracking() {
        mDriverLocationHandler.postDelayed(fetchDriverLocation, 10000);
    }

    /**
     * Removes every pending post of fetchDriverLocation on this handler, which ends the online
     * loop.
     */
    private void stopOnlineCarTracking() {
        mDriverLocationHandler.removeCallbacks(fetchDriverLocation);
    }

    /**
     * Posts one offline update after 5 s. updateCarMarkerPositionOffline posts the next one
     * itself.
     */
    private void startOfflineCarTracking() {
        mOfflineLocationUpdateHandler.postDelayed(updateCarMarkerOffline, 5000);
    }

    /**
     * Removes pending offline updates, which ends the 5-second loop.
     */
    private void stopOfflineCarTracking() {
        mOfflineLocationUpdateHandler.removeCallbacks(updateCarMarkerOffline);
    }

}
