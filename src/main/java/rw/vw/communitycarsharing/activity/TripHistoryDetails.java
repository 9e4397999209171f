/*
 * Shows one past trip. onCreate reads the trip's labels, coordinates and encoded route from the
 * launching intent's extras, fills the text views and asks for the map asynchronously. When the
 * map arrives, onMapReady places pickup and destination markers, draws the route and sets the
 * camera from the route length and from the screen width that getDeviceHeight stored earlier. The
 * map drawing reads the fields that onCreate filled, so it relies on the extras having been read
 * before the map callback runs. The rebook button sends the same pickup and destination to
 * RequestRide.
 */
package rw.vw.communitycarsharing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import java.util.List;

import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.utils.PreferenceUtils;
import rw.vw.communitycarsharing.utils.helpers.LocaleHelper;

public class TripHistoryDetails extends AppCompatActivity implements GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    private static final String TAG = "HistoryDetailsActivity";

    TextView pickup_text_field, destination_text_field,  cost_field,  formatted_time_field,  ref_number_field,
            car_field,  driver_field;

    String pickup_text, destination_text, car, driver, formatted_time, ref_number, cost, path;

    Double pickup_lat, pickup_lng, destination_lat, destination_lng;
    Button rebookBtn;
    ImageView backBtn;
    LinearLayout bottomLayout;


    private GoogleMap mMap;

    Marker pickupMarker, destinationMarker;
    Polyline polylineRoute;
    int width, height;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the saved language before the layout is inflated, and falls back to "en" when no
        // preference is stored.
        LocaleHelper.setLocale(TripHistoryDetails.this, PreferenceUtils.getLanguagePreference(TripHistoryDetails.this) == null ?
                "en" : PreferenceUtils.getLanguagePreference(TripHistoryDetails.this) );

        setContentView(R.layout.activity_trip_history_details);


        bottomLayout = (LinearLayout) findViewById(R.id.linearLayout6);

        pickup_text_field = (TextView) findViewById(R.id.pickup_text_field);
        destination_text_field = (TextView) findViewById(R.id.destination_text_field);
        cost_field = (TextView) findViewById(R.id.cost_field);
        formatted_time_field = (TextView) findViewById(R.id.formatted_time_field);
        ref_number_field = (TextView) findViewById(R.id.ref_number_field);
        car_field = (TextView) findViewById(R.id.car_field);
        driver_field = (TextView) findViewById(R.id.driver_field);

        backBtn = (ImageView) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(v -> onBackPressed());

        rebookBtn = (Button) findViewById(R.id.rebookBtn);
        rebookBtn.setOnClickListener(v -> Rebook());

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Besides sizing the map view, getDeviceHeight stores the screen width that
        // calculateZoomLevel later uses, so this call must happen before the map callback computes
        // a zoom.
        findViewById(R.id.map).getLayoutParams().height = getDeviceHeight();


        Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {

            pickup_text = extras.getString("pickup_text");
            destination_text = extras.getString("destination_text");
            car = extras.getString("car");
            driver = extras.getString("driver");
            formatted_time = extras.getString("formatted_time");
            ref_number = extras.getString("ref_number");
            cost = extras.getString("cost");
            path = extras.getString("path");
            // Bundle.getDouble returns 0.0 for a missing key, so a missing coordinate becomes 0.0
            // rather than null.
            pickup_lat = extras.getDouble("pickup_lat");
            pickup_lng = extras.getDouble("pickup_lng");
            destination_lat = extras.getDouble("destination_lat");
            destination_lng = extras.getDouble("destination_lng");

            prefillRideDetails();

        }

    }

    private void prefillRideDetails() {
        pickup_text_field.setText(pickup_text);
        destination_text_field.setText(destination_text);
        car_field.setText(car);
        driver_field.setText(driver);
        formatted_time_field.setText(formatted_time);
        ref_number_field.setText(ref_number);
        // cost must parse as a whole number. For example, "12500" is shown as "12,500 Rwf" in a
        // locale that groups digits with commas.
        cost_field.setText(cashConverter(Integer.valueOf(cost)) + " Rwf");

    }


    private String cashConverter(Integer amount) {

        DecimalFormat myFormatter = new DecimalFormat("#,###");
        return myFormatter.format(amount);
    }


    /**
     * Returns the screen height less 56dp, in pixels. For example, a screen 1280px tall at density
     * 2 is 640dp; 640 − 56 = 584dp, and 584 × 2 + 0.5 truncates to 1168px.
     */
    private int getDeviceHeight() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;
        // screen height in dp minus 56dp, converted back to pixels
        float heightResult = dpHeight - 56;

        return (int) (heightResult * getResources().getDisplayMetrics().density + 0.5f);
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnMarkerClickListener(this);
        Log.e(TAG, "My Map is ready");

        drawPointsOfInterest();

    }

    private void drawPointsOfInterest() {

        //Mark both locations with markers for showing

        LatLng pickup = new LatLng(pickup_lat, pickup_lng);
        pickupMarker = mMap.addMarker(new MarkerOptions().position(pickup).flat(false)
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pickup)));
        pickupMarker.setTag("pickup");


        LatLng destination = new LatLng(destination_lat, destination_lng);
        destinationMarker = mMap.addMarker(new MarkerOptions().position(destination).flat(false)
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.destination)));
        destinationMarker.setTag("destination");

        //prepare for plotting the polyline route
        List<LatLng> decoded_path = PolyUtil.decode(path);
        // path is an encoded polyline string. Its decoded points are drawn as geodesic segments,
        // and the same list later sets the zoom.
        polylineRoute = mMap.addPolyline(new PolylineOptions().addAll(decoded_path).geodesic(true));
        // ARGB value with full alpha, so the route line is opaque.
        polylineRoute.setColor(0xFF00B1EB);
        polylineRoute.setWidth(6);

        //get center of map

        LatLng centerPoint = SphericalUtil.interpolate(pickup, destination, 0.5);
        //calculate distance for zooming and centering the map to this point

        double distance = SphericalUtil.computeLength(decoded_path);

        // The centre is the spherical midpoint of the two endpoints, not of the route. The
        // distance is the summed length of the route segments, in metres.
        recalibrateZoom(centerPoint, distance);

    }

    private void recalibrateZoom(LatLng centerPoint, double distance) {

        mMap.moveCamera(CameraUpdateFactory.newLatLng(centerPoint));
        // The camera jumps to the centre at once, and then only the zoom is animated.
        mMap.animateCamera(CameraUpdateFactory.zoomTo(calculateZoomLevel(distance)));
    }

    private int calculateZoomLevel(double distance) {

        double equatorLength = 40075004; // in meters
        // At zoom 0 the world is 256dp wide, so this is the metres covered by one pixel at that
        // zoom. Each loop step doubles the zoom scale and stops at the first level where the
        // screen width spans no more than the route length. Example: at density 1 the start is
        // about 156,543 m/px; with a width of 1080px and a 5000m route, zoom 15 gives about 5160m
        // (still larger) and zoom 16 gives about 2580m, so the result is 16.
        double metersPerPixel = equatorLength / (int) (256 * getResources().getDisplayMetrics().density + 0.5f);
        int zoomLevel = 0;
        while ((metersPerPixel * width) > distance) {
            metersPerPixel /= 2;
            ++zoomLevel;
        }
        Log.e(TAG, " Zoom level used " + zoomLevel);
        return zoomLevel;

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false lets the map run its default marker-click behaviour.
        return false;
    }


    /**
     * Starts a new request with only the two endpoints and their labels, using the same extra keys
     * this screen reads.
     */
    private void Rebook() {

        Intent rebook = new Intent(TripHistoryDetails.this, RequestRide.class);
        rebook.putExtra("pickup_text", pickup_text);
        rebook.putExtra("pickup_lat", pickup_lat);
        rebook.putExtra("pickup_lng", pickup_lng);
        rebook.putExtra("destination_text", destination_text);
        rebook.putExtra("destination_lat", destination_lat);
        rebook.putExtra("destination_lng", destination_lng);
        startActivity(rebook);
    }
}
