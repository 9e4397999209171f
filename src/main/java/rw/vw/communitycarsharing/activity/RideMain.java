/*
 * Shows the rider's home screen: a drawer menu, shortcut buttons for saved home, work and airport
 * addresses, and a map of nearby cars refreshed from the server. Location arrives through the
 * fused location callback in onLocationChanged. On the first fix after the map is ready, that
 * method plots the cars cached in preferences and starts a Handler loop that posts the rider's
 * position to the server every 30 seconds. Each server reply goes to processResponce, which drops
 * markers for cars no longer listed, saves the list and passes it to plotCars, which adds new
 * markers or slides existing ones with a ValueAnimator. onResume starts location updates, asking
 * for permission or location settings when needed, and restarts the poll once data has loaded;
 * onPause stops both and cancels queued requests. The flags loadedDataOnce, loadedCarsOnce and
 * hasRecalibratedOnLoad keep the first-load steps to once per activity instance.
 */
package rw.vw.communitycarsharing.activity;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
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
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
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
import com.google.firebase.messaging.FirebaseMessaging;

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
import rw.vw.communitycarsharing.utils.helpers.LocaleHelper;

/**
 * Handles three kinds of callback: drawer menu items, marker clicks and the map becoming ready.
 * The map object from onMapReady must exist before any car marker is drawn.
 */
public class RideMain extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        GoogleMap.OnMarkerClickListener,
        OnMapReadyCallback {

    /**
     * Log tag used by every Log call in this class.
     */
    private static final String TAG = "RideMainActivity";
    /**
     * Drawer header views (avatar, names, email) and toolbar buttons, looked up once in onCreate.
     */
    ImageView sidemenu_btn, notifBtn, avatar;
    TextView names_field, home_address_field, work_address_field, airport_address_field, email_field, add_address_field;
    /**
     * Main destination button. It stays unclickable until the first location fix, so the click
     * handler can rely on mylatLng.
     */
    LinearLayout set_destination;
    /**
     * Self-rescheduling poll that fetches nearby cars and then posts itself again after DELAY. It
     * is started by startGettingCarLocations and stopped in onPause.
     */
    Runnable loadingCarDataRunnable;

    /**
     * Search radius in kilometres used to pick the map zoom. Each successful server reply
     * overwrites it; 14 is used until the first reply arrives.
     */
    private static int radiusKm=14;

    /**
     * Request codes that let onRequestPermissionsResult tell the location permission result from
     * the phone call permission result.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    private static final int MAKE_CALL_PERMISSION_REQUEST_CODE = 456;
    private GoogleMap mMap;
    /**
     * Location updates are asked for every 10 seconds but may arrive as often as every 2 seconds
     * when other apps request fixes.
     */
    private long UPDATE_INTERVAL = 10000;  /* 10 secs */
    private long FASTEST_INTERVAL = 2000; /* 2 sec */
    /**
     * Gap in milliseconds between two car-location polls.
     */
    private static final long DELAY = 30000;
    /**
     * Runs loadingCarDataRunnable on the main thread. It is created in onCreate before anything
     * posts to it.
     */
    private Handler handler;

    //car stuff ...
    LatLng mylatLng, InitialLocation, carLatLng;
    /**
     * Last marker created or animated. Several methods reuse it as scratch space, so it does not
     * point to one particular car.
     */
    Marker carMarker;
    /**
     * Every car marker currently on the map. Each one is tagged with its car_key string before
     * being added here, and that tag is used to match markers with server data.
     */
    List<Marker> carMarkers = new ArrayList<>();
    /**
     * loadedCarsOnce switches plotCars from creating markers to animating them.
     * hasRecalibratedOnLoad limits the zoom adjustment after a server reply to the first
     * successful reply.
     */
    boolean loadedCarsOnce = false, hasRecalibratedOnLoad = false;
    /**
     * True once the first location fix with a ready map has started the car poll. Because mylatLng
     * is set before this flag, it is never null while this flag is true.
     */
    boolean loadedDataOnce = false;
    /**
     * Car list currently shown, from the cache or the latest server reply. carLocation is the
     * entry plotCars is working on.
     */
    JSONArray carLocations = new JSONArray();
    JSONObject carLocation = new JSONObject();
    //map utils
    private static final long ANIMATION_TIME_PER_ROUTE = 3000;
    /**
     * Interpolation values written on every animation frame. All animators run on the main thread
     * and each frame recomputes these before use, so concurrent animations do not mix values.
     */
    private double lng;
    private double lat;
    private float v;

    /**
     * Client used to remove location updates in onPause; mLocationCallback forwards every fix to
     * onLocationChanged.
     */
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    private LocationRequest mLocationRequest;
    /**
     * Screen size in pixels, filled as a side effect of getDeviceHeight. calculateZoomLevel reads
     * width.
     */
    int width, height;

    /**
     * Language in effect when the activity was created; onResume compares it with the stored
     * preference to decide whether to rebuild the screen.
     */
    String previous_language = "";

    /**
     * Builds the UI, wires the listeners and the location callback, asks for the map, prepares the
     * car poll, then runs either the first-use tutorial or the update check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load current locale
        String current = PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this);
        // The locale is applied before setContentView so that the layout is inflated after the
        // language is set; "en" is the fallback when no preference is stored.
        LocaleHelper.setLocale(this, current);

        setContentView(R.layout.activity_ride_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The toggle links the toolbar's hamburger icon with the drawer state; syncState updates
        // the icon for the drawer's current open or closed state.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View navHeaderView = navigationView.getHeaderView(0);

        // The custom menu button opens the drawer if it is closed and closes it otherwise.
        sidemenu_btn = findViewById(R.id.menuBtn);
        sidemenu_btn.setOnClickListener(view -> {
            DrawerLayout drawer2 = findViewById(R.id.drawer_layout);
            if (!drawer2.isDrawerOpen(Gravity.START)) {
                drawer2.openDrawer(Gravity.START);  // START Gravity
            } else {
                drawer2.closeDrawer(Gravity.START);
            }
        });
        set_destination = findViewById(R.id.set_destination);

        names_field = navHeaderView.findViewById(R.id.names_field);
        email_field = navHeaderView.findViewById(R.id.email_field);
        avatar = navHeaderView.findViewById(R.id.avatar);
        home_address_field = findViewById(R.id.home_address_field);
        work_address_field = findViewById(R.id.work_address_field);
        airport_address_field = findViewById(R.id.airport_address_field);
        add_address_field = findViewById(R.id.add_address_field);
        notifBtn = findViewById(R.id.notifBtn);

        // Saved-address buttons pass a fixed key that setAddressAsDestination switches on; the add
        // button goes to settings, where addresses are entered.
        notifBtn.setOnClickListener(view -> goToNotifications());
        set_destination.setOnClickListener(view -> goSetDestination());
        // setOnClickListener makes a view clickable, so this call must come after it. It keeps
        // goSetDestination from running before onLocationChanged has set mylatLng.
        set_destination.setClickable(false);
        home_address_field.setOnClickListener(view -> setAddressAsDestination("home"));
        work_address_field.setOnClickListener(view -> setAddressAsDestination("work"));
        airport_address_field.setOnClickListener(view -> setAddressAsDestination("airport"));
        add_address_field.setOnClickListener(view -> startActivity(new Intent(RideMain.this, AppSettings.class)));

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Only the latest location in each batch is passed on, so onLocationChanged sees one fix
        // per callback.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                onLocationChanged(locationResult.getLastLocation());
            }
        };

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called later with the map; until then mMap is null and car plotting is
        // deferred by onLocationChanged.
        mapFragment.getMapAsync(this);

        // size the map to the device height
        findViewById(R.id.map).getLayoutParams().height = getDeviceHeight();

        // The handler field is read only when the runnable runs, so creating the handler after
        // this point is fine. Any exception from the request setup is logged and the loop still
        // reschedules, which keeps the poll going through failures.
        loadingCarDataRunnable = new Runnable() {

            @Override
            public void run() {
                try {
                    Log.e(TAG, "Runnable called");
                    getCarLocationUpdate();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }

                // run again after DELAY milliseconds
                handler.postDelayed(this, DELAY);
            }
        };

        handler = new Handler();

        // A null tutorial flag means the tutorial has never finished. In that case the update
        // check waits until the first showcase hides; otherwise it runs at once.
        if (PreferenceUtils.getUserAppTutorial(RideMain.this) == null) {
            launchTutorial();
        } else {
            appUpdateCheck.run();
        }

        // Uses the same "en" fallback as the locale setup, so a missing preference compares equal
        // on later resumes.
        previous_language = PreferenceUtils.getLanguagePreference(this) != null ? PreferenceUtils.getLanguagePreference(this) : "en";
    }

    /**
     * Shows two showcase overlays in a row: first the add-address button, then, when the first one
     * hides, the destination button.
     */
    private void launchTutorial() {
        new ShowcaseView.Builder(this)
                .setTarget(new ViewTarget(add_address_field))
                .setContentTitle(R.string.add_place)
                .setContentText(R.string.add_place_explanation)
                .setStyle(R.style.CustomShowcaseTheme)
                .setShowcaseEventListener(new OnShowcaseEventListener() {
                    @Override
                    public void onShowcaseViewHide(ShowcaseView showcaseView) {
                        // The second overlay has no listener; finishing the tutorial depends only
                        // on the first overlay's events.
                        new ShowcaseView.Builder(RideMain.this)
                                .setTarget(new ViewTarget(set_destination))
                                .setContentTitle(R.string.your_destination)
                                .setContentText(R.string.your_destination_explanation)
                                .setStyle(R.style.CustomShowcaseTheme)
                                .build();
                    }

                    @Override
                    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                        // Storing any non-null value stops the tutorial in later onCreate calls.
                        // The update check starts here because onCreate skipped it on this path.
                        PreferenceUtils.updateUserAppTutorial("1", RideMain.this);
                        appUpdateCheck.run();
                    }

                    @Override
                    public void onShowcaseViewShow(ShowcaseView showcaseView) {

                    }

                    @Override
                    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                    }
                })
                .build();

    }

    /**
     * Opens the notifications screen.
     */
    private void goToNotifications() {
        startActivity(new Intent(RideMain.this, Notifications.class));
    }

    /**
     * Opens the destination screen with a saved address as the destination and the current
     * position as the pickup point. An unknown addressType does nothing.
     */
    private void setAddressAsDestination(String addressType) {
        // the pickup point is not known until the first location update
        if (mylatLng == null) {
            // With no fix yet there is no pickup point to send, so the tap is ignored rather than
            // starting the next screen.
            return;
        }
        //go to 	SetDestination.class;
        switch (addressType) {
            // All three cases send the same five extras and differ only in which stored address
            // they read.
            case "home":
                Intent intent = new Intent(RideMain.this, SetDestination.class);
                intent.putExtra("destination_text", PreferenceUtils.getAddressHomeText(RideMain.this));
                intent.putExtra("destination_lat", PreferenceUtils.getAddressHomeLat(RideMain.this));
                intent.putExtra("destination_lng", PreferenceUtils.getAddressHomeLng(RideMain.this));
                intent.putExtra("pickup_lat", mylatLng.latitude);
                intent.putExtra("pickup_lng", mylatLng.longitude);
                startActivity(intent);
                break;
            case "work":
                Intent intent2 = new Intent(RideMain.this, SetDestination.class);
                intent2.putExtra("destination_text", PreferenceUtils.getAddressWorkText(RideMain.this));
                intent2.putExtra("destination_lat", PreferenceUtils.getAddressWorkLat(RideMain.this));
                intent2.putExtra("destination_lng", PreferenceUtils.getAddressWorkLng(RideMain.this));
                intent2.putExtra("pickup_lat", mylatLng.latitude);
                intent2.putExtra("pickup_lng", mylatLng.longitude);
                startActivity(intent2);
                break;
            case "airport":
                Intent intent3 = new Intent(RideMain.this, SetDestination.class);
                intent3.putExtra("destination_text", PreferenceUtils.getAddressAirportText(RideMain.this));
                intent3.putExtra("destination_lat", PreferenceUtils.getAddressAirportLat(RideMain.this));
                intent3.putExtra("destination_lng", PreferenceUtils.getAddressAirportLng(RideMain.this));
                intent3.putExtra("pickup_lat", mylatLng.latitude);
                intent3.putExtra("pickup_lng", mylatLng.longitude);
                startActivity(intent3);
                break;
        }
    }

    /**
     * Fills the drawer header and shortcut buttons from stored user data and runs one-time setup.
     * It is called on every resume, so changes made on other screens show up on return.
     */
    private void prefillInfo() {
        names_field.setText(String.format("%s %s", PreferenceUtils.getUserFirstName(RideMain.this), PreferenceUtils.getUserLastName(RideMain.this)));
        email_field.setText(PreferenceUtils.getUserEmail(RideMain.this));

        // The avatar is loaded from the pictures host plus the stored file name, cropped to a
        // circle, with a placeholder drawable while loading or on failure.
        Glide.with(this)
                .load(AppConstants.PICTURES_HOST + PreferenceUtils.getUserAvatar(RideMain.this))
                .apply(RequestOptions.circleCropTransform().placeholder(R.drawable.avatar))
                .into(avatar);

        // Each shortcut appears only when its address text is stored; this method never hides them
        // again.
        if (PreferenceUtils.getAddressHomeText(RideMain.this) != null)
            home_address_field.setVisibility(View.VISIBLE);
        if (PreferenceUtils.getAddressAirportText(RideMain.this) != null)
            airport_address_field.setVisibility(View.VISIBLE);
        if (PreferenceUtils.getAddressWorkText(RideMain.this) != null)
            work_address_field.setVisibility(View.VISIBLE);
        // The add-address button is hidden only when all three addresses are saved. With even one
        // missing it stays visible.
        if (PreferenceUtils.getAddressHomeText(RideMain.this) != null && PreferenceUtils.getAddressAirportText(RideMain.this) != null && PreferenceUtils.getAddressWorkText(RideMain.this) != null) {
            add_address_field.setVisibility(View.GONE);
        }

        // The broadcast topic subscription happens once; the stored "yes" blocks it on later
        // resumes.
        if (PreferenceUtils.getHasSubscribed(RideMain.this) == null) {
            FirebaseMessaging.getInstance().subscribeToTopic("all_users");
            PreferenceUtils.updateHasSubscribed("yes", RideMain.this);
        }

        // Because this runs on every resume, the card popup opens each time the screen comes back
        // until the flag is stored as something other than "no".
        if (PreferenceUtils.getUserNeverShowCardTut(RideMain.this) == null || PreferenceUtils.getUserNeverShowCardTut(RideMain.this).equals("no")) {
            startActivity(new Intent(RideMain.this, AddCardPopup.class));
        }

    }

    /**
     * Returns the map height in pixels: the screen height less 152 dp. It also stores the raw
     * screen width and height for the zoom calculation.
     */
    private int getDeviceHeight() {
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        // Example: 1920 px at density 3 gives 640 dp; (640 − 152) × 3 + 0.5 = 1464.5, truncated to
        // 1464 px. Adding 0.5 before the int cast rounds to the nearest pixel.
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;

        // screen height minus 152dp, converted back to pixels
        return (int) ((dpHeight - 152) * this.getResources().getDisplayMetrics().density + 0.5f);
    }


    /**
     * Runs each time the screen becomes visible and (re)starts everything onPause stopped.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Within {@code onPause()}, we remove location updates. Here, we resume receiving
        // location updates if the user has requested them.

        if (PreferenceUtils.getLanguagePreference(this) != null && !previous_language.equals(PreferenceUtils.getLanguagePreference(this))) {
            // recreate runs onCreate again, so the layout and strings are rebuilt with the new
            // language and previous_language is updated.
            recreate();
        }

        // Without fine location, updates cannot start; the permission result callback starts them
        // when permission is granted.
        if (!checkPermissions()) {
            requestPermissions();
        } else {
            startLocationUpdates();
        }

        // The poll restarts here only after onLocationChanged has started it once, so it never
        // runs before a position exists.
        if (loadedDataOnce) {
            startGettingCarLocations();
        }

        prefillInfo();

        Log.e(TAG, "Activity resumed");

    }

    /**
     * Stops location updates and the car poll, and cancels queued network requests, so nothing
     * updates the map while the screen is hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Remove location updates to save battery.
        stopLocationUpdates();

        // Removes the pending repost of the poll runnable; onResume posts it again.
        if (handler != null) {
            handler.removeCallbacks(loadingCarDataRunnable);
        }

        // Cancel pending Volley requests
        MyApplication.getInstance().cancelPendingRequests(MyApplication.class.getSimpleName());
    }

    /**
     * Opens the destination screen with the current position as pickup. Clicks only reach this
     * after the first fix has made the button clickable.
     */
    private void goSetDestination() {
        // A stored discount amount marks leftover ride data, which is cleared so the new booking
        // starts empty.
        if (PreferenceUtils.getRideDiscountAmount(RideMain.this) != null) {
            PreferenceUtils.clearRideData(RideMain.this);
        }
        Intent intent = new Intent(RideMain.this, SetDestination.class);
        intent.putExtra("pickup_lat", mylatLng.latitude);
        intent.putExtra("pickup_lng", mylatLng.longitude);
        startActivity(intent);
    }

    //when going back 
    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the screen when the drawer is already
        // closed.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Inflates the toolbar menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ride_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without doing anything; other ids go to the default
        // handling.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Routes each drawer item to its screen or action, then closes the drawer. It always returns
     * true so the item shows as selected.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_my_account) {
            startActivity(new Intent(RideMain.this, EditAccount.class));

        } else if (id == R.id.nav_payments) {
            startActivity(new Intent(RideMain.this, PaymentMethods.class));

        } else if (id == R.id.nav_move_for_business) {
            startActivity(new Intent(RideMain.this, SwitchMoveService.class));

        } else if (id == R.id.nav_trip_history) {
            startActivity(new Intent(RideMain.this, TripHistory.class));

        } else if (id == R.id.nav_camera) {

            // The scanner needs a pickup point, so the item does nothing until the first fix.
            // Users who chose never to see the tutorial again (stored "yes") go straight to the
            // scanner.
            if (mylatLng != null) {
                if (PreferenceUtils.getUserNeverShowScanTut(RideMain.this) != null && PreferenceUtils.getUserNeverShowScanTut(RideMain.this).equals("yes")) {

                    Intent intent = new Intent(RideMain.this, RideScannerActivity.class);
                    intent.putExtra("pickup_lat", mylatLng.latitude);
                    intent.putExtra("pickup_lng", mylatLng.longitude);
                    startActivity(intent);

                } else {

                    Intent intent = new Intent(RideMain.this, RideScanTutActivity.class);
                    intent.putExtra("pickup_lat", mylatLng.latitude);
                    intent.putExtra("pickup_lng", mylatLng.longitude);
                    startActivity(intent);
                }
            }


        } else if (id == R.id.call) {

            prepareMakeCall();

        } else if (id == R.id.nav_settings) {
            startActivity(new Intent(RideMain.this, AppSettings.class));

        } else if (id == R.id.nav_about) {
            startActivity(new Intent(RideMain.this, About.class));

        } else if (id == R.id.nav_logout) {

            confirmLogout();

        }

        // Runs for every item, including logout and call, so the drawer is closed behind any
        // dialog or screen they open.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Places the support call at once if CALL_PHONE is granted; otherwise asks for it, and
     * onRequestPermissionsResult places the call when permission is granted.
     */
    private void prepareMakeCall() {
        if (!checkCallPermissions()) {
            requestCallPermissions();
        } else {
            placeCall();
        }
    }

    /**
     * Check for app update
     **/

    private Runnable appUpdateCheck = new Runnable() {
        // Wraps checkForUpdate so it can be run as a Runnable; JSON errors from building the
        // request body are only printed.
        public void run() {
            try {
                checkForUpdate();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Posts the app version to the server and, when the reply status is "update", replaces the
     * whole task with the update screen. With no connection it only logs.
     */
    private void checkForUpdate() throws JSONException {
        if (AppUtils.isConnectionAvailable(RideMain.this)) {
            String url = AppConstants.HOST_V2 + "/check/app/version";
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("version", AppConstants.APP_VERSION);

            // A null reply is ignored. A reply without a "status" string throws JSONException,
            // which is caught and printed, so the user stays on this screen.
            JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.POST, url, jsonobject,
                    response -> {
                        if (response == null) {
                            return;
                        }

                        // Parsing json
                        try {

                            if (response.getString("status").equals("update")) {

                                Intent intent = new Intent(RideMain.this, PleaseUpdate.class);
                                // NEW_TASK with CLEAR_TASK removes this activity and the rest of
                                // the task, so back cannot return to the outdated app screens.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }, error -> Log.e(TAG, "Error: " + error.getMessage())) {
                // Every request sends the stored auth token as a Bearer header and asks for JSON.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Accept", "application/json");
                    headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(RideMain.this));
                    return headers;
                }
            };

            int socketTimeout = 0;//0 seconds
            // A maximum retry count below one makes Volley's DefaultRetryPolicy give up after the
            // first attempt instead of resending.
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsonReq.setRetryPolicy(policy);
            // Adding request to request queue
            MyApplication.getInstance().addToRequestQueue(jsonReq);
        } else {
            Log.e(TAG, getString(R.string.internet_error));
        }

    }

    /**
     * Asks for confirmation; only the positive button continues to logout.
     */
    private void confirmLogout() {
        new MaterialDialog.Builder(RideMain.this)
                .title(R.string.are_you_sure)
                .content(R.string.logout_confirmation)
                .positiveText(R.string.yes_text)
                .negativeText(R.string.no_text)
                .onPositive((dialog, which) -> goToLogout())
                .show();
    }

    /**
     * Starts the logout screen in a fresh task so no signed-in screen stays on the back stack.
     */
    private void goToLogout() {
        Intent intent = new Intent(RideMain.this, LogoutActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Stores the map for car plotting and turns on the blue my-location dot. The dot is enabled
     * only if the permission is already granted at this moment; granting later does not re-run
     * this.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;

        // Marker taps go to onMarkerClick, which returns false and keeps the map's default tap
        // behaviour.
        mMap.setOnMarkerClickListener(this);

        // Enable the my location layer if the permission has been granted.
        if (checkPermissions()) {
            //noinspection MissingPermission
            mMap.setMyLocationEnabled(true);
        }

        Log.e(TAG, "My Map is ready");
    }

    /**
     * Runs one poll immediately; the runnable then repeats itself every DELAY ms.
     */
    private void startGettingCarLocations() {
        handler.post(loadingCarDataRunnable);
    }

    /**
     * Posts the user key, current position, app version and language to the nearby-cars endpoint
     * and sends a successful reply to processResponce. A missing connection, a null reply or a
     * request error shows a short connection snackbar instead.
     */
    private void getCarLocationUpdate() throws JSONException {
        if (AppUtils.isConnectionAvailable(RideMain.this)) {
            String url = AppConstants.HOST_V2 + "/populate/map/closest/cars";
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("user_key", PreferenceUtils.getUserKey(RideMain.this));
            // mylatLng is non-null here because the poll only starts after onLocationChanged has
            // set it.
            jsonobject.put("user_lat", mylatLng.latitude);
            jsonobject.put("user_lng", mylatLng.longitude);
            jsonobject.put("version", AppConstants.APP_VERSION);
            jsonobject.put("lang", PreferenceUtils.getLanguagePreference(RideMain.this) == null ? "en" : PreferenceUtils.getLanguagePreference(RideMain.this));

            JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.POST, url, jsonobject,
                    response -> {
                        if (response == null) {
                            Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();
                            return;
                        }

                        // Parsing json
                        try {
                            // JSON errors in the reply are printed; the markers stay as they were
                            // until the next poll.
                            processResponce(response);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }, error -> {
                // Shown on every failed poll, so an offline server produces a snackbar every 30
                // seconds.
                Log.e(TAG, "Error: " + error.getMessage());
                Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Accept", "application/json");
                    headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(RideMain.this));
                    return headers;
                }
            };

            // As in checkForUpdate, the retry count below one means a failed poll is not resent;
            // the next scheduled poll serves as the retry.
            int socketTimeout = 0;//0 seconds
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsonReq.setRetryPolicy(policy);
            // Adding request to request queue
            MyApplication.getInstance().addToRequestQueue(jsonReq);
        } else {
            Snackbar.make(findViewById(android.R.id.content), R.string.internet_error, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Applies a successful car reply. Any other status changes nothing. The "data" array of
     * objects with car_key, lat, lng and model is required; a missing key throws to the caller.
     */
    private void processResponce(JSONObject response) throws JSONException {

        if (response.getString("status").equals("success")) {

            // Removes markers whose car_key tag is no longer in the reply. Example: tags [A,B,C]
            // and reply keys [B,D]: A is removed at x=0, x drops to −1 and the loop moves back to
            // 0, where B is now found; C is removed next, leaving [B]. D is added later by
            // plotCars.
            for (int x = 0; x < carMarkers.size(); x++) {
                boolean found = false;
                for (int y = 0; y < response.getJSONArray("data").length(); y++) {
                    JSONObject comparerObject = response.getJSONArray("data").getJSONObject(y);
                    // The tag is always a car_key string set when the marker was created, so
                    // calling equals on it is fine.
                    if (carMarkers.get(x).getTag().equals(comparerObject.getString("car_key"))) {
                        found = true;
                    }
                }

                if (!found) {
                    carMarkers.get(x).remove();
                    carMarkers.remove(x);
                    // the next marker has shifted into this index
                    x--;
                }
            }

            Log.e(TAG, "Radius is given as " + response.getInt("radius"));

            // The server radius replaces the default and controls the next zoom calculation.
            radiusKm = response.getInt("radius");

            // The raw array is also saved as a string so loadOfflineCarsFirst can show these cars
            // right away on the next launch.
            carLocations = response.getJSONArray("data");

            //update preferences with the api data
            PreferenceUtils.updateRideLoadedCars(response.getString("data"), RideMain.this);

            // Plotting happens after pruning, so animateCar never moves a marker that was just
            // removed.
            plotCars();

            // Zooms once on the first successful reply using the server's radius. This can be a
            // second zoom after plotCars has already zoomed from cached data with the default
            // radius.
            if (!hasRecalibratedOnLoad) {
                recalibrateMapZoom();
                hasRecalibratedOnLoad = true;
            }

        }

    }

    /**
     * On the first call every entry gets a new marker; on later calls each entry goes through
     * animateCar, which moves a known car or adds an unknown one. Reads carLocations and needs
     * mMap non-null.
     */
    private void plotCars() throws JSONException {

        for (int i = 0; i < carLocations.length(); i++) {

            //add the car markers

            carLocation = carLocations.getJSONObject(i);

            // The rotation of newly created markers is the bearing from this fixed (0,0) point to
            // the car, computed by MapUtils.getBearing.
            InitialLocation = new LatLng(0, 0);

            carLatLng = new LatLng(carLocation.getDouble("lat"), carLocation.getDouble("lng"));

            // Markers are picked by lower-cased model name, so "Polo" and "polo" match; any other
            // model gets the generic car icon.
            if (!loadedCarsOnce) {
                //determine which kind of model it is 
                switch (carLocation.getString("model").toLowerCase()) {
                    case "polo":
                        carMarker = mMap.addMarker(new MarkerOptions().position(carLatLng)
                                .flat(true)
                                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.polo_marker)));
                        break;
                    case "teramont":
                        carMarker = mMap.addMarker(new MarkerOptions().position(carLatLng)
                                .flat(true)
                                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.teramont_marker)));
                        break;
                    case "passat":
                        carMarker = mMap.addMarker(new MarkerOptions().position(carLatLng)
                                .flat(true)
                                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.passat_marker)));
                        break;
                    default:
                        carMarker = mMap.addMarker(new MarkerOptions().position(carLatLng)
                                .flat(true)
                                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.new_car_small))); // default model if the model is not there
                        break;
                }

                // The tag is set before the marker joins carMarkers, which is what processResponce
                // and animateCar match on.
                carMarker.setTag(carLocation.getString("car_key"));
                carMarker.setRotation(MapUtils.getBearing(InitialLocation, carLatLng));

                carMarkers.add(carMarker);
            } else {
                // After the first pass, the model is passed along only in case the car needs a new
                // marker.
                animateCar(carLatLng, carLocation.getString("car_key"), carLocation.getString("model"));
            }

        }

        // The first plot, from cache or server, marks markers as created and zooms to the current
        // radius around the rider.
        if (!loadedCarsOnce) {
            //if we had not already set the cars
            loadedCarsOnce = true;

            recalibrateMapZoom();
        }

    }

    /**
     * Centres the map on the rider and then animates the zoom level. Callers have already ensured
     * that mylatLng and mMap are set.
     */
    private void recalibrateMapZoom() {
        Log.e(TAG, "Recalibrated ...");
        mMap.moveCamera(CameraUpdateFactory.newLatLng(mylatLng));
        mMap.animateCamera(CameraUpdateFactory.zoomTo(calculateZoomLevel()));
    }

    /**
     * Returns the smallest zoom level at which the screen width covers no more than radiusKm. It
     * starts at level 1 and halves the metres per pixel once per level. Example: width 1080 px and
     * 14 km give about 169,066,000 m at the start; after 14 halvings this is about 10,319 m, which
     * is 14,000 m or less, so the result is 15.
     */
    private int calculateZoomLevel() {

        Log.e(TAG, " Zoom level used " + radiusKm);
        int zoomLevel = 1;

        // Starting ground scale for the halving loop; only its repeated halving against the radius
        // decides the result.
        double metersPerPixel = 156542.984375;
        double screenWidth = width;
        double widthInMeters = screenWidth * metersPerPixel;

        // width is 0 until getDeviceHeight has run in onCreate; with 0 the loop never runs and the
        // result is 1.
        while (widthInMeters > radiusKm * 1000) {
            metersPerPixel /= 2;
            widthInMeters = screenWidth * metersPerPixel;
            zoomLevel++;
        }

        return zoomLevel;
    }

    /**
     * Moves the marker tagged carKey to destination. If no marker has that tag, creates one there,
     * with the icon picked from the model the same way plotCars does.
     */
    private void animateCar(LatLng destination, String carKey, String model) {
        // find our marker and then animate it
        boolean found = false;
        // The loop does not stop at the first match, so any marker carrying this key is animated.
        for (int i = 0; i < carMarkers.size(); i++) {
            if (carKey.equals(carMarkers.get(i).getTag())) {
                found = true;
                startAnimatingCarMarker(carMarkers.get(i).getPosition(), destination, carMarkers.get(i));

            }
        }

        // Cars first seen in a later reply get their marker here, since plotCars only creates
        // markers on its first pass.
        if (!found) {
            //add the car because it has no marker yet

            //based on the model
            switch (model.toLowerCase()) {
                case "polo":
                    carMarker = mMap.addMarker(new MarkerOptions().position(destination)
                            .flat(true)
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.polo_marker)));
                    break;
                case "teramont":
                    carMarker = mMap.addMarker(new MarkerOptions().position(destination)
                            .flat(true)
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.teramont_marker)));
                    break;
                case "passat":
                    carMarker = mMap.addMarker(new MarkerOptions().position(destination)
                            .flat(true)
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.passat_marker)));
                    break;
                default:
                    carMarker = mMap.addMarker(new MarkerOptions().position(destination)
                            .flat(true)
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.new_car_small))); // default model if the model is not there
                    break;
            }

            // The tag and list entry let later polls find this marker and processResponce remove
            // it.
            carMarker.setTag(carKey);
            carMarker.setRotation(MapUtils.getBearing(InitialLocation, destination));

            carMarkers.add(carMarker);
        }

    }

    /**
     * Slides the marker in a straight line from startPosition to endPosition over
     * ANIMATION_TIME_PER_ROUTE ms. Identical positions are skipped, so cars that did not move are
     * not redrawn.
     */
    private void startAnimatingCarMarker(final LatLng startPosition, final LatLng endPosition, Marker marker) {
        if (startPosition.longitude == endPosition.longitude && startPosition.latitude == endPosition.latitude) {
            //do not animate if we are firing the same positions
        } else {
            // The animator runs from 0 to 1 linearly, so the fraction grows evenly with time over
            // the 3-second animation.
            final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.setDuration(ANIMATION_TIME_PER_ROUTE);
            valueAnimator.setInterpolator(new LinearInterpolator());
            // Each frame blends the two ends by the fraction. Example: at v = 0.25, start latitude
            // 0 and end latitude 4 give 0.25 × 4 + 0.75 × 0 = 1.0.
            valueAnimator.addUpdateListener(valueAnimator1 -> {
                v = valueAnimator1.getAnimatedFraction();
                lng = v * endPosition.longitude + (1 - v)
                        * startPosition.longitude;
                lat = v * endPosition.latitude + (1 - v)
                        * startPosition.latitude;
                final LatLng newPos = new LatLng(lat, lng);

                // The captured marker is copied into the shared field on every frame, so each
                // animator moves its own car even when several run at once.
                carMarker = marker;

                carMarker.setPosition(newPos);
                // Centring the anchor makes the icon turn around its middle rather than its bottom
                // edge.
                carMarker.setAnchor(0.5f, 0.5f); // rotation center

                // The bearing depends only on the two ends, so the heading is the same for the
                // whole slide.
                carMarker.setRotation(MapUtils.getBearing(startPosition, endPosition));

            });

            valueAnimator.start();
        }

    }

    /**
     * Starts the location updates.
     */
    protected void startLocationUpdates() {
        // A new high-accuracy request is built on each call, at the 10-second interval with the
        // 2-second fastest rate.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);

        // The device's location settings are checked first so updates are only requested once they
        // can be delivered.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        LocationSettingsRequest mLocationSettingsRequest = builder.build();

        SettingsClient settingsClient = LocationServices.getSettingsClient(RideMain.this);
        settingsClient.checkLocationSettings(mLocationSettingsRequest)
                .addOnCompleteListener(task -> {
                    try {
                        // getResult throws ApiException if the settings check failed; otherwise
                        // updates are requested with the shared callback on the calling thread's
                        // looper, the main thread for every caller here.
                        task.getResult(ApiException.class);
                        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(RideMain.this);
                        fusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                    } catch (ApiException exception) {
                        // Only resolvable failures show the system dialog; its answer arrives in
                        // onActivityResult with code 1000. Any other failure leaves the screen
                        // without location updates.
                        if (exception.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                            try {
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                // Failures to start or cast the resolution dialog are ignored, so
                                // location stays off until the next onResume.
                                resolvable.startResolutionForResult(RideMain.this, 1000);
                            } catch (IntentSender.SendIntentException | ClassCastException ignored) {
                            }
                        }
                    }
                });
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    private void stopLocationUpdates() {
        // It is a good practice to remove location requests when the activity is in a paused or
        // stopped state. Doing so helps battery performance and is especially
        // recommended in applications that request frequent location updates.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    /**
     * Handles the answer to the location settings dialog started with code 1000 and requests
     * updates again only if the user accepted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                startLocationUpdates();
            }
        }
    }

    /**
     * Stores every fix as the pickup point. The first fix that arrives after the map is ready also
     * enables the destination button, shows cached cars and starts the poll.
     */
    public void onLocationChanged(Location location) {

        mylatLng = new LatLng(location.getLatitude(), location.getLongitude());
        Log.e(TAG, "Location updated " + mylatLng);

        // If the map is not ready yet, this waits for a later fix; updates keep arriving about
        // every 10 seconds.
        if (!loadedDataOnce && mMap != null) {
            set_destination.setClickable(true);

            //set the existing cars from the preference
            try {
                // A malformed cache is only printed; the live poll below still starts and replaces
                // it.
                loadOfflineCarsFirst();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Posting the poll and setting the flag come after the cache plot, so live data
            // arrives on top of the cached markers.
            startGettingCarLocations();

            loadedDataOnce = true;
        }

    }

    //loads the persistent that has been saved
    private void loadOfflineCarsFirst() throws JSONException {

        // Draws the car list saved by the last successful poll, so cars appear before the first
        // server reply. Only a non-empty list is plotted; no saved string or an empty array draws
        // nothing.
        if (PreferenceUtils.getRideLoadedCars(RideMain.this) != null) {
            carLocations = new JSONArray(PreferenceUtils.getRideLoadedCars(RideMain.this));

            if (carLocations.length() > 0) {
                plotCars();

                // Also set by onLocationChanged right after this call returns.
                loadedDataOnce = true;
            }

        }

    }

    /**
     * Return the current state of the permissions needed.
     */
    private boolean checkPermissions() {
        // True only when fine location is granted; coarse location alone is not enough.
        int permissionState = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Return the current state of the call permissions needed.
     */
    private boolean checkCallPermissions() {
        // True only when CALL_PHONE is granted, which the ACTION_CALL intent in placeCall needs.
        int permissionState = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows the system location permission dialog; the answer comes back to
     * onRequestPermissionsResult under REQUEST_PERMISSIONS_REQUEST_CODE.
     */
    private void startLocationPermissionRequest() {
        ActivityCompat.requestPermissions(RideMain.this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                REQUEST_PERMISSIONS_REQUEST_CODE);
    }

    /**
     * Shows the system call permission dialog; the answer comes back under
     * MAKE_CALL_PERMISSION_REQUEST_CODE.
     */
    private void startCallPermissionRequest() {
        ActivityCompat.requestPermissions(RideMain.this,
                new String[]{Manifest.permission.CALL_PHONE},
                MAKE_CALL_PERMISSION_REQUEST_CODE);
    }

    /**
     * Asks for fine location, first showing an explanation snackbar whose OK button opens the
     * system dialog when the platform says a rationale should be shown.
     */
    private void requestPermissions() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(RideMain.this,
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
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            startLocationPermissionRequest();
        }
    }

    /**
     * Same flow as requestPermissions, for CALL_PHONE.
     */
    private void requestCallPermissions() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(RideMain.this,
                        Manifest.permission.CALL_PHONE);

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");

            showSnackbar(R.string.permission_rationale,
                    android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request permission
                            startCallPermissionRequest();
                        }
                    });

        } else {
            Log.i(TAG, "Requesting permission");
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            startCallPermissionRequest();
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Both branches read only grantResults[0], since each request asks for a single
        // permission.
        Log.i(TAG, "onRequestPermissionResult");
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            // Location granted starts updates directly. Denied shows an indefinite snackbar whose
            // action opens this app's system settings page.
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted.
                startLocationUpdates();
            } else {
                // Permission denied.

                // Notify the user via a SnackBar that they have rejected a core permission for the
                // app, which makes the Activity useless. In a real app, core permissions would
                // typically be best requested during a welcome-screen flow.

                // Additionally, it is important to remember that a permission might have been
                // rejected without asking the user for permission (device policy or "Never ask
                // again" prompts). Therefore, a user interface affordance is typically implemented
                // when permissions are denied. Otherwise, your app could appear unresponsive to
                // touches or interactions which have required permissions.
                showSnackbar(R.string.permission_denied_explanation,
                        R.string.settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Build intent that displays the App settings screen.
                                Intent intent = new Intent();
                                // The package name is hard-coded here, so the settings page shown
                                // is always this app's details page.
                                intent.setAction(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package",
                                        "rw.vw.communitycarsharing", null);
                                intent.setData(uri);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
            }
        } else if (requestCode == MAKE_CALL_PERMISSION_REQUEST_CODE) {
            // Call granted places the call at once; denied shows the same settings snackbar as the
            // location branch.
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted.
                placeCall();
            } else {
                // Permission denied.

                // Notify the user via a SnackBar that they have rejected a core permission for the
                // app, which makes the Activity useless. In a real app, core permissions would
                // typically be best requested during a welcome-screen flow.

                // Additionally, it is important to remember that a permission might have been
                // rejected without asking the user for permission (device policy or "Never ask
                // again" prompts). Therefore, a user interface affordance is typically implemented
                // when permissions are denied. Otherwise, your app could appear unresponsive to
                // touches or interactions which have required permissions.
                showSnackbar(R.string.permission_denied_explanation,
                        R.string.settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Build intent that displays the App settings screen.
                                Intent intent = new Intent();
                                intent.setAction(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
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
     * Dials the support number directly with ACTION_CALL. Callers check CALL_PHONE first.
     */
    private void placeCall() {
        // The "tel:" scheme makes Uri.parse produce a phone-number URI that the dialer handles.
        String dialUri = "tel:" + AppConstants.SUPPORT_PHONE;
        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(dialUri)));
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
        // LENGTH_INDEFINITE keeps the message visible until the action is tapped or it is swiped
        // away, so the user has to respond to the permission prompt.
        Snackbar.make(
                findViewById(android.R.id.content),
                getString(mainTextStringId),
                Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(actionStringId), listener).show();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false leaves the default marker tap behaviour in place.
        return false;
    }
}
