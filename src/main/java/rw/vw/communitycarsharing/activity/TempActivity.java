/*
 * Shows a map of nearby shared cars around the device's own location and keeps their markers
 * moving as their positions change. The first location fix, once the map is ready, plots cars
 * saved from the last session and starts a loop that posts the user's position to the server every
 * minute. Each reply prunes markers for cars that are gone, stores the list, and adds or glides
 * markers to the new positions. Location updates and the polling loop start in onResume and stop
 * in onPause, after the fine-location permission and device location settings are handled.
 */
package rw.vw.communitycarsharing.activity;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.application.MyApplication;
import rw.vw.communitycarsharing.utils.AppConstants;
import rw.vw.communitycarsharing.utils.AppUtils;
import rw.vw.communitycarsharing.utils.MapUtils;
import rw.vw.communitycarsharing.utils.PreferenceUtils;

public class TempActivity extends AppCompatActivity implements GoogleMap.OnMarkerClickListener, OnMapReadyCallback {
    private GoogleMap mMap;
    private static final String TAG = "TempActivity";

    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    private LocationRequest mLocationRequest;
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

    /**
     * Duration in milliseconds of each marker glide from its old to its new position.
     */
    private static final long ANIMATION_TIME_PER_ROUTE = 3000;
    /**
     * Milliseconds between car-location polls; the runnable reposts itself with this delay.
     */
    private static final long DELAY = 60000;
    /**
     * Requested location update interval in milliseconds; FASTEST_INTERVAL below caps how often
     * updates may arrive.
     */
    private long UPDATE_INTERVAL = 10000;

    private long FASTEST_INTERVAL = 2000; /* 2 secs */

    /**
     * False until plotCars has finished one pass; it chooses between adding fresh markers and
     * animating existing ones.
     */
    boolean loadedCarsOnce = false;
    /**
     * Every car marker on the map, each tagged with its car_key string; matching by tag is how
     * updates find their marker.
     */
    List<Marker> carMarkers = new ArrayList<>();
    /**
     * Set once the first location fix has arrived with the map ready; it gates both the one-time
     * start in onLocationChanged and the restart in onResume.
     */
    boolean loadedDataOnce = false;
    /**
     * lng, lat and animatedFraction are scratch values rewritten on each animation frame and
     * shared by all running animations.
     */
    private double lng;
    private double lat;
    private float animatedFraction;

    /**
     * The latest car list, either restored from preferences or taken from the server's data array.
     */
    JSONArray carLocations = new JSONArray();
    JSONObject carLocation = new JSONObject();

    /**
     * Null until the first location fix; the polling request reads it, so polling starts only
     * after it is set.
     */
    LatLng mylatLng;
    Marker carMarker;
    LatLng carLatLng;
    /**
     * Set to LatLng(0, 0) in plotCars; bearings for new markers are measured from this point.
     */
    LatLng InitialLocation;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temp);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(TempActivity.this);

        // Forwards only the most recent location of each batch to onLocationChanged.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                onLocationChanged(locationResult.getLastLocation());
            }
        };

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives asynchronously, so mMap stays null until onMapReady runs.
        mapFragment.getMapAsync(this);
        handler = new Handler();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!checkPermissions()) {
            requestPermissions();
        } else {
            startLocationUpdates();
        }
        // Polling restarts only after a fix has already set mylatLng; the first start happens in
        // onLocationChanged instead.
        if (loadedDataOnce) {
            startGettingCarLocations();
        }

        Log.e(TAG, "Activity resumed");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops all three sources of work: location updates, the pending poll, and queued network
        // requests.
        stopLocationUpdates();
        if (handler != null) {
            handler.removeCallbacks(loadingCarDataRunnable);
        }
        MyApplication.getInstance().cancelPendingRequests(MyApplication.class.getSimpleName());
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnMarkerClickListener(this);
        // The blue location dot needs the permission; if it is granted later,
        // onRequestPermissionsResult enables it.
        if (checkPermissions()) {
            mMap.setMyLocationEnabled(true);
        }
        Log.e(TAG, "My Map is ready");
    }

    /**
     * Each run sends one request and then schedules itself DELAY ms later, so one post starts a
     * loop that runs until onPause removes it.
     */
    Runnable loadingCarDataRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Log.e(TAG, "Runnable called");
                getCarLocationUpdate();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

            // Rescheduling sits outside the try, so a failed request or missing connection still
            // leads to the next attempt.
            handler.postDelayed(loadingCarDataRunnable, DELAY);
        }

        private void getCarLocationUpdate() throws JSONException {
            if (AppUtils.isConnectionAvailable(TempActivity.this)) {
                String url_stations = AppConstants.HOST_V2 + "/populate/map/closest/cars";

                JSONObject request_body = new JSONObject();
                request_body.put("user_key", "khjhihothnrdhjrhstdklhgrthuit");
                // The server picks the closest cars from the user's current coordinates.
                request_body.put("user_lat", mylatLng.latitude);
                request_body.put("user_lng", mylatLng.longitude);
                JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url_stations, request_body,
                        response -> {
                            if (response == null) {
                                Snackbar.make(findViewById(android.R.id.content), "Can't fetch stations at the moment, please try again", Snackbar.LENGTH_SHORT).show();
                                return;
                            }
                            try {
                                // JSON errors in the reply are only printed; the markers keep
                                // their last state.
                                processResponce(response);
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
                        headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(TempActivity.this));
                        return headers;
                    }
                };
                req.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // Adding request to request queue
                MyApplication.getInstance().addToRequestQueue(req);
            } else {
                Snackbar.make(findViewById(android.R.id.content), R.string.internet_error, Snackbar.LENGTH_SHORT).show();
            }
        }
    };

    private void startGettingCarLocations() {
        handler.post(loadingCarDataRunnable);
    }

    private void processResponce(JSONObject response) throws JSONException {

        // Replies whose status is not "success" are ignored, leaving the markers as they were.
        if (response.getString("status").equals("success")) {
            // Removes markers whose car_key no longer appears in the reply; i is stepped back
            // after each removal so the element that shifts into slot i is still checked.
            for (int i = 0; i < carMarkers.size(); i++) {
                boolean matched = false;
                for (int j = 0; j < response.getJSONArray("data").length(); j++) {
                    JSONObject car = response.getJSONArray("data").getJSONObject(j);
                    if (carMarkers.get(i).getTag().equals(car.getString("car_key"))) {
                        matched = true;
                    }
                }
                if (!matched) {
                    carMarkers.get(i).remove();
                    carMarkers.remove(i);
                    i--;
                }
            }

            carLocations = response.getJSONArray("data");

            //saving in local storage
            PreferenceUtils.updateRideLoadedCars(response.getString("data"), this);
            plotCars();
        }
    }

    private void plotCars() throws JSONException {
        // For each car in carLocations, the first pass creates a marker; later passes hand the car
        // to animateCar, which moves or creates its marker.
        for (int i = 0; i < carLocations.length(); i++) {
            carLocation = carLocations.getJSONObject(i);
            InitialLocation = new LatLng(0, 0);
            carLatLng = new LatLng(carLocation.getDouble("lat"), carLocation.getDouble("lng"));


            if (!loadedCarsOnce) {

                carMarker = mMap.addMarker(new MarkerOptions()
                        .position(carLatLng)
                        .flat(true)
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.new_car_small)));
                carMarker.setTag(carLocation.getString("car_key"));
                // The initial heading is the bearing from LatLng(0, 0) to the car, since no
                // earlier position is known.
                carMarker.setRotation(MapUtils.getBearing(InitialLocation, carLatLng));
                carMarkers.add(carMarker);

            } else {
                animateCar(carLatLng, carLocation.getString("car_key"));
            }
        }
        // Set even when the list was empty, so every later call goes through animateCar.
        if (!loadedCarsOnce) loadedCarsOnce = true;
    }

    /**
     * Animates every marker whose tag equals car_key; if none matches, a new marker is added at
     * the target position.
     */
    private void animateCar(LatLng latLng, String car_key) throws JSONException {
        boolean foundCar = false;
        for (int i = 0; i < carMarkers.size(); i++) {
            if (car_key.equals(carMarkers.get(i).getTag())) {
                startAnimatingCarMarker(carMarkers.get(i).getPosition(), latLng, carMarkers.get(i));
                foundCar = true;
            }
        }

        // Cars that appear after the first plot get a marker here instead of in plotCars.
        if (!foundCar) {
            carMarker = mMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .flat(true)
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.new_car_small)));
            carMarker.setTag(car_key);
            carMarker.setRotation(MapUtils.getBearing(InitialLocation, latLng));
            carMarkers.add(carMarker);
        }
    }


    private void startAnimatingCarMarker(LatLng old_position, LatLng new_position, Marker car_marker) {

        // Exact coordinate equality skips the animation, so a car that has not moved keeps its
        // marker and heading.
        if (old_position.longitude != new_position.longitude || old_position.latitude != new_position.latitude) {
            final ValueAnimator markerAnimator = ValueAnimator.ofFloat(0, 1);
            markerAnimator.setDuration(ANIMATION_TIME_PER_ROUTE);
            markerAnimator.setInterpolator(new LinearInterpolator());
            markerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    animatedFraction = animation.getAnimatedFraction();
                    // Linear blend of old and new coordinates; with fraction 0.25, old longitude
                    // 30.00 and new 30.04, the marker is drawn at 0.25*30.04 + 0.75*30.00 = 30.01.
                    lng = animatedFraction * new_position.longitude + (1 - animatedFraction) * old_position.longitude;
                    lat = animatedFraction * new_position.latitude + (1 - animatedFraction) * old_position.latitude;
                    LatLng newPos = new LatLng(lat, lng);
                    carMarker = car_marker;
                    carMarker.setPosition(newPos);
                    carMarker.setAnchor(0.5f, 0.5f);
                    // The heading stays fixed at the bearing from the start to the end of the move
                    // for the whole glide.
                    carMarker.setRotation(MapUtils.getBearing(old_position, new_position));

                }
            });

            markerAnimator.start();
        }
    }


    /**
     * Checks the device location settings against a high-accuracy request before subscribing, so
     * updates start only when the settings allow them.
     */
    protected void startLocationUpdates() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();

        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        settingsClient.checkLocationSettings(locationSettingsRequest)
                .addOnCompleteListener(task -> {
                    try {
                        task.getResult(ApiException.class);
                        FusedLocationProviderClient mFusedLocationClient = LocationServices
                                .getFusedLocationProviderClient(this);

                        // Updates are delivered on the calling thread's looper to the shared
                        // mLocationCallback, the same object stopLocationUpdates removes.
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                                mLocationCallback, Looper.myLooper());
                    } catch (ApiException exception) {
                        switch (exception.getStatusCode()) {
                            case CommonStatusCodes.RESOLUTION_REQUIRED:

                                try {
                                    ResolvableApiException resolvable = (ResolvableApiException) exception;
                                    // Shows the system dialog to change location settings; its
                                    // answer comes back in onActivityResult with request code
                                    // 1000.
                                    resolvable.startResolutionForResult(
                                            TempActivity.this,
                                            1000);
                                } catch (IntentSender.SendIntentException e) {
                                } catch (ClassCastException e) {
                                }
                                break;

                        }
                    }
                });
    }

    private void stopLocationUpdates() {

        // Removal is keyed by the callback object, so it undoes the subscription made in
        // startLocationUpdates.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }


    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1000:
                if (resultCode == Activity.RESULT_OK) {

                    // The user accepted the settings change, so the settings check runs again and
                    // then subscribes.
                    startLocationUpdates();
                }
                break;
        }
    }


    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false lets the map apply its default marker-click behaviour.
        return false;
    }


    public void onLocationChanged(Location location) {

        // Stores every fix; the next poll sends the newest coordinates.
        mylatLng = new LatLng(location.getLatitude(), location.getLongitude());

        Log.e(TAG, "Location updated " + mylatLng);
        // Runs once: the first fix with a ready map shows cached cars and starts polling. A fix
        // that arrives before onMapReady is skipped and a later fix triggers the start.
        if (!loadedDataOnce && mMap != null) {
            try {
                loadOfflineCarsFirst();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            startGettingCarLocations();
            loadedDataOnce = true;
        }
    }

    /**
     * Plots the car list saved by processResponce so markers appear before the first server reply;
     * an empty saved list draws nothing.
     */
    private void loadOfflineCarsFirst() throws JSONException {
        if (PreferenceUtils.getRideLoadedCars(this) != null) {
            carLocations = new JSONArray(PreferenceUtils.getRideLoadedCars(this));
            if (carLocations.length() > 0) {
                plotCars();
                // Setting the flag here as well as in the caller has no added effect, since
                // onLocationChanged sets it right after.
                loadedDataOnce = true;
            }
        }
    }


    private boolean checkPermissions() {
        return PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void startLocationPermissionRequest() {
        ActivityCompat.requestPermissions(TempActivity.this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                REQUEST_PERMISSIONS_REQUEST_CODE);
    }

    /**
     * When Android says a rationale is due, the request waits for the user to press OK on an
     * indefinite snackbar; otherwise it is made at once.
     */
    private void requestPermissions() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");

            showSnackbar(R.string.permission_rationale,
                    android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request permission
                            startLocationPermissionRequest();
                        }
                    });

        } else {
            Log.i(TAG, "Requesting permission");
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the request
            // previously and checked "Never ask again".
            startLocationPermissionRequest();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        Log.i(TAG, "onRequestPermissionResult");
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            // An empty result means the dialog was dismissed; nothing is started, and the next
            // onResume asks again.
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The map may not be ready yet; onMapReady enables the dot itself once permission
                // is held.
                if (mMap != null) {
                    mMap.setMyLocationEnabled(true);
                }
                startLocationUpdates();
            } else {
                // Permission denied.
                showSnackbar(R.string.permission_denied_explanation,
                        R.string.settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Build intent that displays the App settings screen.
                                Intent intent = new Intent();
                                intent.setAction(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // Opens this package's details screen in system settings, where
                                // the user can grant the permission by hand.
                                Uri uri = Uri.fromParts("package",
                                        "rw.vw.communitycarsharing", null);
                                intent.setData(uri);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
            }
        }
    }

    /**
     * LENGTH_INDEFINITE keeps the message on screen until the user presses the action or another
     * snackbar replaces it.
     */
    private void showSnackbar(final int mainTextStringId, final int actionStringId,
                              View.OnClickListener listener) {
        Snackbar.make(
                findViewById(android.R.id.content),
                getString(mainTextStringId),
                Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(actionStringId), listener).show();
    }
}
