/*
 * Books a shared car trip. It either creates a new trip with a typed pickup and destination, or
 * joins an existing one whose places arrive in the intent and are locked. The car, station,
 * reservation key and time come from the launching intent and are sent unchanged to the v1 host's
 * book-trip endpoint, together with the user and company keys and the stored auth token as a
 * Bearer header. On success the returned reservation details are saved to preferences and
 * ShareRideDetails replaces the task; on failure the server's message is shown. Pausing the screen
 * dismisses the progress dialog and cancels queued requests.
 */
package rw.vw.communitycarsharing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.application.MyApplication;
import rw.vw.communitycarsharing.utils.AppConstants;
import rw.vw.communitycarsharing.utils.AppUtils;
import rw.vw.communitycarsharing.utils.PreferenceUtils;
import rw.vw.communitycarsharing.utils.helpers.LocaleHelper;

public class ShareCreateNewTrip extends AppCompatActivity {
    private static final String TAG = "ShareCreateNewTrip";

    TextView title, trip_time_field;
    EditText pickup_field, destination_field;
    ImageView backBtn;
    Button bookTripBtn;
    MaterialDialog progressLoader;

    /**
     * These stay empty when the intent has no extras. When extras exist, any missing key becomes
     * null, and JSONObject.put drops a null value from the request body.
     */
    String car_key = "", station_key = "", reservation_key = "", reservation_time = "";
    /**
     * True when joining another user's trip. The place fields are then prefilled, disabled and
     * exempt from the empty checks, and the title changes.
     */
    boolean joined_trip = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String language = PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this);
        LocaleHelper.setLocale(this, language);
        setContentView(R.layout.activity_share_create_new_trip);

        title = findViewById(R.id.title);
        trip_time_field = findViewById(R.id.trip_time_field);
        pickup_field = findViewById(R.id.pickup_field);
        destination_field = findViewById(R.id.destination_field);
        backBtn = findViewById(R.id.backBtn);
        bookTripBtn = findViewById(R.id.bookTripBtn);

        // Has no title because it serves only the booking request. It cannot be cancelled by back
        // or by an outside touch.
        progressLoader = new MaterialDialog.Builder(this)
                .content(R.string.wait_a_moment)
                .progress(true, 0)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .build();

        backBtn.setOnClickListener(view -> onBackPressed());
        bookTripBtn.setOnClickListener(view -> validateInputs());

        Bundle passedVals = getIntent().getExtras();
        if (passedVals != null) {
            car_key = passedVals.getString("car_key");
            station_key = passedVals.getString("station_key");
            joined_trip = passedVals.getBoolean("joined_trip", false);
            reservation_key = passedVals.getString("reservation_key");
            reservation_time = passedVals.getString("reservation_time");
            // The places of a joined trip come from the intent and cannot be edited. A new trip
            // leaves both fields empty for typing.
            if (joined_trip) {
                pickup_field.setText(passedVals.getString("pickup_text"));
                destination_field.setText(passedVals.getString("destination_text"));
                pickup_field.setEnabled(false);
                destination_field.setEnabled(false);
            }
        }
        title.setText(joined_trip ? R.string.share_join_trip : R.string.share_create_trip);
        // Only the displayed text is reformatted; reservation_time keeps the raw string that is
        // sent in the request.
        trip_time_field.setText(getFormattedTime(reservation_time));
    }

    /**
     * Parses "yyyy-MM-dd H:mm" and formats the result as the weekday name followed by 12-hour time
     * with the AM/PM marker, in the default locale. A reservation at "14:05" therefore shows its
     * weekday and then "2:05 PM". Text that cannot be parsed is returned unchanged.
     */
    private String getFormattedTime(String time) {
        try {
            return new SimpleDateFormat("EEEE, h:mm aa").format(new SimpleDateFormat("yyyy-MM-dd H:mm").parse(time));
        } catch (ParseException e) {
            return time;
        }
    }

    private void validateInputs() {
        // Whitespace-only input counts as empty. Pickup is checked before destination, so only one
        // message is shown per tap.
        if (!joined_trip && pickup_field.getText().toString().trim().isEmpty()) {
            Snackbar.make(findViewById(android.R.id.content), R.string.enter_valid_pickup, Snackbar.LENGTH_SHORT).show();
        } else if (!joined_trip && destination_field.getText().toString().trim().isEmpty()) {
            Snackbar.make(findViewById(android.R.id.content), R.string.enter_valid_destination, Snackbar.LENGTH_SHORT).show();
        } else {
            try {
                bookTrip();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void bookTrip() throws JSONException {
        if (AppUtils.isConnectionAvailable(this)) {
            progressLoader.show();
            String url = AppConstants.HOST_V1 + "/book/trip";
            JSONObject json = new JSONObject();
            json.put("user_key", PreferenceUtils.getUserKey(this));
            json.put("company_key", PreferenceUtils.getCompanyKey(this));
            json.put("car_key", car_key);
            json.put("station_key", station_key);
            json.put("reservation_key", reservation_key);
            json.put("reservation_time", reservation_time);
            // Places are sent trimmed. For a joined trip they are the prefilled values from the
            // intent.
            json.put("pickup_text", pickup_field.getText().toString().trim());
            json.put("destination_text", destination_field.getText().toString().trim());
            // Sent as a JSON boolean, not a string.
            json.put("joined_trip", joined_trip);
            json.put("lang", PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, json,
                    response -> {
                        progressLoader.dismiss();
                        // A null body gets the connection error and returns before
                        // processResponce.
                        if (response == null) {
                            Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            processResponce(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> {
                        progressLoader.dismiss();
                        Log.e(TAG, "Error: " + error.getMessage());
                        Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();
                    }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Accept", "application/json");
                    headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(ShareCreateNewTrip.this));
                    return headers;
                }
            };

            // A retry count of -1 leaves no attempt after the first timeout, so a booking is never
            // re-sent by Volley.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MyApplication.getInstance().addToRequestQueue(jsonObjReq);
        } else {
            Snackbar.make(findViewById(android.R.id.content), R.string.internet_error, Snackbar.LENGTH_SHORT).show();
        }
    }

    private void processResponce(JSONObject response) throws JSONException {
        if (response.getString("status").equals("success")) {
            JSONObject payload = response.getJSONObject("payload");
            // All ten payload strings must be present, because each getString throws on a missing
            // key. Keys saved before the missing one stay stored, and ShareRideDetails is not
            // opened.
            PreferenceUtils.updateReservationKey(payload.getString("reservation_key"), this);
            PreferenceUtils.updateReservationTime(payload.getString("reservation_time"), this);
            PreferenceUtils.updateReservationPickup(payload.getString("pickup_text"), this);
            PreferenceUtils.updateReservationDestination(payload.getString("destination_text"), this);
            PreferenceUtils.updateReservationDriverName(payload.getString("driver_name"), this);
            PreferenceUtils.updateReservationCarPlate(payload.getString("car_plate"), this);
            PreferenceUtils.updateReservationRefNumber(payload.getString("ref_number"), this);
            PreferenceUtils.updateReturnKey(payload.getString("return_key"), this);
            PreferenceUtils.updateReservationReturnTime(payload.getString("return_time"), this);
            PreferenceUtils.updateReservationFleetManager(payload.getString("fleet_manager"), this);
            // Resets the started-on value to null for the newly booked reservation.
            PreferenceUtils.updateReservationStartedOn(null, this);

            Intent intent = new Intent(this, ShareRideDetails.class);
            // Clearing the task makes ShareRideDetails the only activity, so back cannot return to
            // the booking form.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            new MaterialDialog.Builder(this)
                    .title(R.string.oops_text)
                    .content(response.getString("message"))
                    .positiveText(R.string.ok_text)
                    .show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the progress dialog if a request was running, then cancels queued requests tagged
        // with MyApplication's simple class name. Volley does not deliver responses for requests
        // it has cancelled.
        progressLoader.dismiss();
        MyApplication.getInstance().cancelPendingRequests(MyApplication.class.getSimpleName());
    }
}
