/*
 * Lets the rider choose a pickup and a destination for a ride. It then opens either the ride
 * request screen or, when started from a QR code scan, the waiting-for-driver screen as an instant
 * booking. Picking a typed suggestion runs a background Geocoder task that writes coordinates into
 * the activity's shared latitude and longitude fields. A pickup location passed in the intent is
 * reverse geocoded into the pickup field. Recent destinations are read from preferences as JSON,
 * shown in a list that hides while the soft keyboard is up, and can be chosen to go straight on or
 * removed.
 */
package rw.vw.communitycarsharing.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.listeners.OnKeyboardVisibilityListener;
import rw.vw.communitycarsharing.models.SingleRecentDestination;
import rw.vw.communitycarsharing.utils.PreferenceUtils;
import rw.vw.communitycarsharing.utils.helpers.LocaleHelper;
import rw.vw.communitycarsharing.views.adapters.DestinationPlaceArrayAdapter;
import rw.vw.communitycarsharing.views.adapters.PlaceArrayAdapter;
import rw.vw.communitycarsharing.views.adapters.RecentDestinationAdapter;

/**
 * Select the origin and destination of the ride
 */

public class SetDestination extends AppCompatActivity implements OnKeyboardVisibilityListener {
    /**
     * A single Geocoder, built in onCreate with the device's default locale, shared by all three
     * background tasks.
     */
    Geocoder geocoder;
    AutoCompleteTextView pickup_text_field, destination_text_field;
    Button next, cancel;
    /**
     * Holds the last Geocoder result list; each background task overwrites it, so it only reflects
     * the most recent lookup.
     */
    List<Address> addresses;
    /**
     * Records which map button was tapped last: true for the pickup button, false for the
     * destination button.
     */
    boolean isPickUpMapOpenerClicked = false;
    /**
     * Coordinates of both ends of the ride. A destination pair of 0.0, 0.0 counts as unresolved in
     * validateInputs, and the destination geocoding task resets it to that pair when a lookup
     * fails.
     */
    Double pickup_lat = 0.0, pickup_lng = 0.0, destination_lat = 0.0, destination_lng = 0.0;
    ImageView pickup_from_map, destination_from_map, back, backBtn;
    private static final int PLACE_PICKER_REQUEST = 1;
    AutocompleteSessionToken token;
    /**
     * target_activity becomes "booking" only when the intent marks a QR code origin, and goNext
     * uses it to choose the next screen. The driver and car fields come from that same intent and
     * are passed on unchanged.
     */
    String target_activity = "", driver_key = "", driver_lat = "", driver_lng = "", model = "";
    /**
     * Start as "N/A" and are replaced by setDefaultPaymentMethod just before an instant booking.
     */
    String payment_method = "N/A", payment_number = "N/A";
    String driver_name = "", driver_avatar = "", driver_phone = "", car_plate = "";
    String car_key = "";
    private RecentDestinationAdapter mAdapter;
    private PlaceArrayAdapter mPlaceArrayAdapter;
    private DestinationPlaceArrayAdapter destinationPlaceArrayAdapter;
    /**
     * Backing list shared with mAdapter; it is cleared and refilled in place, so the adapter keeps
     * pointing at the same list object.
     */
    private List<SingleRecentDestination> recentAddressList;

    private RecyclerView recyclerView;
    TextView recent_destinations_label;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to English when no language is saved; it runs before setContentView so the
        // layout inflates with the chosen locale.
        LocaleHelper.setLocale(SetDestination.this, PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));
        setContentView(R.layout.activity_set_destination);
        geocoder = new Geocoder(this, Locale.getDefault());
        token = AutocompleteSessionToken.newInstance();
        next = findViewById(R.id.SD_next_btn);
        pickup_text_field = findViewById(R.id.pickup_text_field);
        destination_text_field = findViewById(R.id.destination_text_field);
        pickup_from_map = findViewById(R.id.pickup_from_map);
        destination_from_map = findViewById(R.id.destination_from_map);
        recyclerView = findViewById(R.id.recycler_view);
        recent_destinations_label = findViewById(R.id.recent_destinations_label);

        backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(v -> onBackPressed());

        recentAddressList = new ArrayList<>();
        // Row taps go to clickedRecentAddress and delete taps go to removeRecentAddress.
        mAdapter = new RecentDestinationAdapter(recentAddressList, SetDestination.this::clickedRecentAddress, SetDestination.this::removeRecentAddress);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        next.setOnClickListener(v -> validateInputs());

        pickup_from_map.setOnClickListener(v -> {
            try {
                isPickUpMapOpenerClicked = true;
                openPickFromMap();
            } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }
        });

        destination_from_map.setOnClickListener(v -> {
            try {
                isPickUpMapOpenerClicked = false;
                openPickFromMap();
            } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }
        });

        cancel = findViewById(R.id.SD_cancel_btn);
        cancel.setOnClickListener(v -> onBackPressed());

        // listen to inputs and query the Google Places API to find pickup address
        pickup_text_field.setThreshold(3);
        // Suggestions appear after three typed characters; choosing one starts a name lookup for
        // the pickup coordinates.
        pickup_text_field.setOnItemClickListener(mAutocompleteClickListener);
        mPlaceArrayAdapter = new PlaceArrayAdapter(this, android.R.layout.simple_list_item_1);
        pickup_text_field.setAdapter(mPlaceArrayAdapter);

        // listen to inputs and query the Google Places API to find the destination address
        destination_text_field.setThreshold(3);
        // Same setup for the destination, with its own adapter and click listener, which write the
        // destination coordinates instead.
        destination_text_field.setOnItemClickListener(destinationAutocompleteClickListener);
        destinationPlaceArrayAdapter = new DestinationPlaceArrayAdapter(this, android.R.layout.simple_list_item_1);
        destination_text_field.setAdapter(destinationPlaceArrayAdapter);

        // request focus
        destination_text_field.requestFocus();

        // get old values if any
        Bundle extras = getIntent().getExtras();
        // getDouble yields 0.0 for a missing key, so an intent without pickup_lat or pickup_lng
        // leads to a reverse lookup of 0.0, 0.0.
        if (extras != null) {
            // get the pickup from intent
            new GeoCodeAddressTask().execute(extras.getDouble("pickup_lat"), extras.getDouble("pickup_lng"));
            // The coordinates are stored at once, while the address text arrives later from the
            // background task, so they are kept even if no address is found.
            pickup_lat = extras.getDouble("pickup_lat");
            pickup_lng = extras.getDouble("pickup_lng");
            // test if there are old inputs from destination screen
            if (extras.containsKey("destination_text")) {
                destination_text_field.setText(extras.getString("destination_text"));
                // Here destination_lat and destination_lng arrive as strings, unlike the doubles
                // goNext sends. Both must be present and numeric whenever destination_text is, or
                // parseDouble throws.
                destination_lat = Double.parseDouble(extras.getString("destination_lat"));
                destination_lng = Double.parseDouble(extras.getString("destination_lng"));
            }
            // test if the request to set destination is from QR code scan
            if ((extras.containsKey("origin")) && (extras.getString("origin").equals("qr_code"))) {
                next.setText("MAKE BOOKING");
                target_activity = "booking";
                driver_key = extras.getString("driver_key");
                driver_lat = extras.getString("driver_lat");
                driver_lng = extras.getString("driver_lng");
                model = extras.getString("model");
                driver_name = extras.getString("driver_name");
                driver_avatar = extras.getString("driver_avatar");
                driver_phone = extras.getString("driver_phone");
                car_plate = extras.getString("car_plate");
                car_key = extras.getString("car_key");
            }
        }

        // Runs after the intent is read so the list shows on first display; it runs again each
        // time the keyboard closes.
        loadRecentDestinations();

        // The tour runs only while the stored tutorial stage is exactly "1"; a null or any other
        // value skips it.
        if (PreferenceUtils.getUserAppTutorial(this) != null) {
            if (PreferenceUtils.getUserAppTutorial(this).equals("1")) {
                launchTutorial();
            }
        }

        // The activity is its own listener, so onVisibilityChanged below receives each keyboard
        // show or hide.
        setKeyboardVisibilityListener(this);
    }

    /**
     * Chains two showcase overlays: the first points at the pickup field, and as it starts hiding,
     * a second points at the destination map button. The stage is saved as "2" once the first
     * overlay has fully hidden, so a later onCreate no longer finds "1" and skips the tour.
     */
    private void launchTutorial() {
        new ShowcaseView.Builder(this)
                .setTarget(new ViewTarget(pickup_text_field))
                .setContentTitle(R.string.your_pickup)
                .setContentText(R.string.your_pickup_explanation)
                .setStyle(R.style.CustomShowcaseTheme)
                .setShowcaseEventListener(new OnShowcaseEventListener() {
                    @Override
                    public void onShowcaseViewHide(ShowcaseView showcaseView) {
                        // This second overlay has no listener, so closing it changes no stored
                        // state.
                        new ShowcaseView.Builder(SetDestination.this)
                                .setTarget(new ViewTarget(destination_from_map))
                                .setContentTitle(R.string.pick_from_map)
                                .setContentText(R.string.pick_from_map_explanation)
                                .setStyle(R.style.CustomShowcaseTheme)
                                .build();
                    }

                    @Override
                    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                        PreferenceUtils.updateUserAppTutorial("2", SetDestination.this);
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

    @Override
    public void onVisibilityChanged(boolean visible) {
        if (visible){
            // While the keyboard is up the label and list are hidden. When it closes,
            // loadRecentDestinations decides whether the label comes back, hiding it when no
            // entries are stored.
            recent_destinations_label.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            loadRecentDestinations();
        }
    }

    /**
     * Method used to listen keyboard changes in the current activity
     *
     * @param listener keyboard visibility listener
     */
    private void setKeyboardVisibilityListener(final OnKeyboardVisibilityListener listener) {
        // Watches every layout pass of the inflated layout root, the first child of the content
        // frame, and compares the root height with the visible window frame to detect the soft
        // keyboard.
        final View parentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private static final int defaultKeyboardHeightDP = 100;
            // The threshold is 100 dp, plus 48 dp on Lollipop and later, converted to pixels on
            // each pass. For example, 148 dp at density 2.0 gives 296 px.
            private final int EstimatedKeyboardDP = defaultKeyboardHeightDP + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 48 : 0);
            private final Rect rect = new Rect();

            private boolean alreadyOpen;

            @Override
            public void onGlobalLayout() {
                int estimatedKeyboardHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, EstimatedKeyboardDP, parentView.getResources().getDisplayMetrics());
                parentView.getWindowVisibleDisplayFrame(rect);
                // With a 1920 px root and a visible frame 1200 px tall, the gap is 720 px, which
                // is at least 296 px, so the keyboard counts as shown.
                boolean isShown = parentView.getRootView().getHeight() - (rect.bottom - rect.top) >= estimatedKeyboardHeight;

                // alreadyOpen starts false, so the listener only hears state changes: the first
                // call comes when the keyboard first opens, and repeated passes in the same state
                // are logged and dropped.
                if (isShown == alreadyOpen) {
                    Log.i("Keyboard state", "Ignoring global layout change...");
                    return;
                }
                alreadyOpen = isShown;
                listener.onVisibilityChanged(isShown);
            }
        });
    }

    private void validateInputs() {
        // Both texts need at least four characters, and the pickup message wins when both are too
        // short. Only the destination also needs coordinates other than 0.0, 0.0; pickup
        // coordinates are not checked.
        if (pickup_text_field.getText().toString().length() > 3) {
            if (destination_text_field.getText().toString().length() > 3 && (destination_lat != 0 || destination_lng != 0)) {
                goNext();
            } else {
                Snackbar.make(findViewById(android.R.id.content), R.string.enter_valid_destination, Snackbar.LENGTH_LONG).show();
            }
        } else {
            Snackbar.make(findViewById(android.R.id.content), R.string.enter_valid_pickup, Snackbar.LENGTH_LONG).show();
        }
    }

    private void loadRecentDestinations() {
        // Preferences hold the list as a JSON array string, which Gson turns into
        // SingleRecentDestination objects. A null parse result or an empty array clears the rows
        // and hides the label. When nothing is stored at all, only the label is hidden and any
        // rows already shown remain.
        if (PreferenceUtils.getRideRecentDestinations(this) != null) {
            Gson gson = new Gson();
            Type recentDestinationType = new TypeToken<List<SingleRecentDestination>>() {
            }.getType();

            List<SingleRecentDestination> dests = gson.fromJson(PreferenceUtils.getRideRecentDestinations(this), recentDestinationType);
            if ((dests != null ? dests.size() : 0) == 0) {
                recent_destinations_label.setVisibility(View.GONE);
                recentAddressList.clear();
                mAdapter.notifyDataSetChanged();
            } else {
                recent_destinations_label.setVisibility(View.VISIBLE);
                recentAddressList.clear();
                recentAddressList.addAll(dests);
                mAdapter.notifyDataSetChanged();
            }
        } else {
            recent_destinations_label.setVisibility(View.GONE);
        }
    }

    // open the screen used to request a ride
    private void clickedRecentAddress(SingleRecentDestination address) {
        // The recent entry's text and coordinates are copied into the fields first, so goNext
        // sends them. This path skips validateInputs, so the pickup goes out as currently set.
        destination_text_field.setText(address.getDestination_text());
        destination_lng = address.getDestination_lng();
        destination_lat = address.getDestination_lat();
        goNext();
    }

    // remove a recent destination
    private void removeRecentAddress(SingleRecentDestination destination) {
        try{
            // Rebuilds the stored array without every entry whose destination_text equals the
            // removed one, so entries sharing that text go together even if their coordinates
            // differ. A JSONException, such as an entry missing destination_text, stops before
            // saving and leaves the stored list unchanged.
            JSONArray clean_recent_destinations = new JSONArray();
            JSONArray recent_dests = new JSONArray(PreferenceUtils.getRideRecentDestinations(this));
            for (int i = 0; i < recent_dests.length(); i++) {
                JSONObject single_recent_destination = (JSONObject) recent_dests.get(i);
                if (!(single_recent_destination.getString("destination_text").equals(destination.getDestination_text()))) {
                    clean_recent_destinations.put(recent_dests.get(i));
                }
            }

            PreferenceUtils.updateRideRecentDestinations(clean_recent_destinations.toString(), this);
            // Reloads from the newly saved value so the rows match what is stored.
            loadRecentDestinations();

        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    private void goNext() {
        // open a screen based on the request target activity
        if (target_activity.equals("booking")) {
            // Payment is resolved before the intent is built, because its fields are copied into
            // the extras below.
            setDefaultPaymentMethod();
            Intent intent = new Intent(SetDestination.this, WaitingDriver.class);
            intent.putExtra("pickup_text", pickup_text_field.getText().toString());
            intent.putExtra("pickup_lat", pickup_lat);
            intent.putExtra("pickup_lng", pickup_lng);
            intent.putExtra("destination_text", destination_text_field.getText().toString());
            intent.putExtra("destination_lat", destination_lat);
            intent.putExtra("destination_lng", destination_lng);
            intent.putExtra("driver_key", driver_key);
            intent.putExtra("model", model);
            intent.putExtra("driver_lat", driver_lat);
            intent.putExtra("driver_lng", driver_lng);
            // price_estimate is sent as the int 0, and the user coordinates repeat the pickup
            // coordinates.
            intent.putExtra("price_estimate", 0);
            intent.putExtra("user_lat", pickup_lat);
            intent.putExtra("user_lng", pickup_lng);
            intent.putExtra("payment_method", payment_method);
            intent.putExtra("payment_number", payment_number);

            intent.putExtra("driver_name", driver_name);
            intent.putExtra("driver_avatar", driver_avatar);
            intent.putExtra("driver_phone", driver_phone);
            intent.putExtra("car_plate", car_plate);
            intent.putExtra("car_key", car_key);
            intent.putExtra("action", "instant_booking");
            // NEW_TASK together with CLEAR_TASK makes the waiting screen the root of a fresh task,
            // so this screen and earlier ones leave the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            // The regular path sends only the two places, and this screen stays on the back stack.
            Intent intent = new Intent(SetDestination.this, RequestRide.class);
            intent.putExtra("pickup_text", pickup_text_field.getText().toString());
            intent.putExtra("pickup_lat", pickup_lat);
            intent.putExtra("pickup_lng", pickup_lng);
            intent.putExtra("destination_text", destination_text_field.getText().toString());
            intent.putExtra("destination_lat", destination_lat);
            intent.putExtra("destination_lng", destination_lng);
            startActivity(intent);
        }
    }

    private void setDefaultPaymentMethod() {
        // Takes the active entry from the saved payment methods. Then a saved card with
        // paymentDefault "1" overrides it as "Card", using the card's subscription token as the
        // number. Within each list the last match wins, since the loops never stop early. With no
        // match, earlier values stay, which are "N/A" on a fresh screen. For example, an active
        // cash method plus a default card ends as "Card".
        if (PreferenceUtils.getUserPaymentMethods(this) != null) {
            JSONObject single_method = new JSONObject();
            try {
                JSONArray payment_methods = new JSONArray(PreferenceUtils.getUserPaymentMethods(this));
                for (int i = 0; i < payment_methods.length(); i++) {
                    single_method = payment_methods.getJSONObject(i);

                    if (single_method.getBoolean("active")) {
                        payment_method = single_method.getString("name");
                        payment_number = single_method.getString("number");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (PreferenceUtils.getUserDPOCards(this) != null) {
            JSONObject single_card = new JSONObject();
            try {
                JSONArray user_cards_array = new JSONArray(PreferenceUtils.getUserDPOCards(this));
                for (int i = 0; i < user_cards_array.length(); i++) {
                    single_card = user_cards_array.getJSONObject(i);
                    if (single_card.getString("paymentDefault").equals("1")) {
                        payment_method = "Card";
                        payment_number = single_card.getString("subscriptionToken");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    private void openPickFromMap() throws GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    // geocoding, translate the chosen pickup address to coordinates
    private AdapterView.OnItemClickListener mAutocompleteClickListener
            = (adapterView, view, i, l) -> {
        // Only the suggestion's description text is used; it is geocoded by name, taking the first
        // match.
        final PlaceArrayAdapter.PlaceAutocomplete item = mPlaceArrayAdapter.getItem(i);

        GeoCodeCoordinatesTaskPickup task2 = new GeoCodeCoordinatesTaskPickup();
        task2.execute(String.valueOf(item.description));
    };

    // geocoding, translate address to coordinates
    private AdapterView.OnItemClickListener destinationAutocompleteClickListener
            = (adapterView, view, i, l) -> {
        final DestinationPlaceArrayAdapter.DestinationPlaceAutocomplete item = destinationPlaceArrayAdapter.getItem(i);

        // A destination suggestion that cannot be geocoded clears the coordinates, so Next is
        // refused until another is picked.
        GeoCodeCoordinatesTaskDestination task2 = new GeoCodeCoordinatesTaskDestination();
        task2.execute(String.valueOf(item.description));
    };

    // translate coordinates to address
    private class GeoCodeAddressTask extends AsyncTask<Double, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Next is unclickable while the lookup runs, so validateInputs cannot use values that
            // are about to change; onPostExecute makes it clickable again.
            next.setClickable(false);
        }

        @Override
        protected String doInBackground(Double... doubles) {
            try {
                // Only one match is requested, and its first address line becomes the pickup text.
                addresses = geocoder.getFromLocation(doubles[0], doubles[1], 1);
                if (addresses == null || addresses.isEmpty()) {
                    return null;
                }
                return addresses.get(0).getAddressLine(0);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String address) {
            next.setClickable(true);
            // A null result, from no match or an I/O error, empties the field, which then fails
            // the pickup length check.
            pickup_text_field.setText(address);
        }
    }

    // translate address to coordinates
    private class GeoCodeCoordinatesTaskDestination extends AsyncTask<String, Integer, LatLng> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            next.setClickable(false);
        }

        @Override
        protected LatLng doInBackground(String... strings) {
            try {
                // Looks up the typed or chosen destination text and keeps only the first match's
                // latitude and longitude.
                addresses = geocoder.getFromLocationName(strings[0], 1);
                if (addresses == null || addresses.isEmpty()) {
                    return null;
                }
                return new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(LatLng latlng) {
            next.setClickable(true);
            if (latlng != null) {
                destination_lat = latlng.latitude;
                destination_lng = latlng.longitude;
            } else {
                // Reset to 0.0, 0.0 so validateInputs rejects a destination text that has no
                // coordinates behind it.
                destination_lat = 0.0;
                destination_lng = 0.0;
            }
        }
    }

    // translate address to coordinates
    private class GeoCodeCoordinatesTaskPickup extends AsyncTask<String, Integer, LatLng> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            next.setClickable(false);
        }

        @Override
        protected LatLng doInBackground(String... strings) {
            try {
                // Same lookup as the destination task, but the result is written to the pickup
                // coordinates.
                addresses = geocoder.getFromLocationName(strings[0], 1);
                if (addresses == null || addresses.isEmpty()) {
                    return null;
                }
                return new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(LatLng latlng) {
            next.setClickable(true);
            // On failure the pickup coordinates are left as they were, for example the ones read
            // from the intent.
            if (latlng != null) {
                pickup_lat = latlng.latitude;
                pickup_lng = latlng.longitude;
            }
        }
    }
}
