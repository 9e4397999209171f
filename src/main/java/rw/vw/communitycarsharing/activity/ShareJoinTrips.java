/*
 * Shows ride-sharing suggestions for a reservation time and lets the user either join one or
 * create a new trip. onCreate reads the car, station and reservation values from the launching
 * intent and binds a RecyclerView adapter to the shared suggestionList. It then posts the
 * reservation time to the suggestions endpoint. The response handler hides the shimmer
 * placeholder, replaces the list contents and notifies the adapter, or shows the server's message
 * when no suggestions come back. Tapping a suggestion leads to ShareCreateNewTrip in join mode,
 * while the create button opens the same screen in new-trip mode with this screen's own keys.
 */
package rw.vw.communitycarsharing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.application.MyApplication;
import rw.vw.communitycarsharing.models.SingleJoinTrip;
import rw.vw.communitycarsharing.utils.AppConstants;
import rw.vw.communitycarsharing.utils.AppUtils;
import rw.vw.communitycarsharing.utils.PreferenceUtils;
import rw.vw.communitycarsharing.utils.helpers.LocaleHelper;
import rw.vw.communitycarsharing.views.adapters.JoinTripAdapter;

public class ShareJoinTrips extends AppCompatActivity {
    private static final String TAG = "ShareJoinTripsActivity";
    TextView title, noSuggestionsText;
    ImageView backBtn;
    ImageButton createTripBtn;

    private JoinTripAdapter mAdapter;
    private RecyclerView recyclerView;
    private List<SingleJoinTrip> suggestionList;
    private ShimmerFrameLayout mShimmerViewContainer;


    /**
     * These start as empty strings, so goCreateNewTrip still has values to pass when the launching
     * intent carried no extras; onCreate overwrites them from the Bundle, where a missing key
     * yields null.
     */
    String car_key = "", station_key = "", reservation_key = "", reservation_time = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //set the language of this activity based on the preference or set the default to english
        String language = PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this);
        // Applied before setContentView, so the layout is inflated only after the locale change.
        LocaleHelper.setLocale(this, language);
        setContentView(R.layout.activity_share_join_trips);

        title = (TextView)  findViewById(R.id.title);
        backBtn = (ImageView)  findViewById(R.id.backBtn);
        mShimmerViewContainer = (ShimmerFrameLayout) findViewById(R.id.shimmer_view_container);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        noSuggestionsText = (TextView)findViewById(R.id.noSuggestionsText);

        backBtn.setOnClickListener(view -> onBackPressed());

        createTripBtn =  findViewById(R.id.createTripBtn);
        createTripBtn.setOnClickListener(view -> goCreateNewTrip());

        suggestionList = new ArrayList<>();
        // The adapter receives the same list instance that fetchTripSuggestions later clears and
        // refills, and is given clickedSuggestion as its click callback.
        mAdapter = new JoinTripAdapter(this,suggestionList, this::clickedSuggestion);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        //get the trip details from the Bundle coming from the previous activity
        Bundle passedVals = getIntent().getExtras();
        // Without extras the title keeps its layout text, no fetch is sent, and the shimmer keeps
        // running, since only a response stops it.
        if(passedVals != null){
            title.setText(AppUtils.capitalizeFirstLetter(passedVals.getString("day")) + ", "+passedVals.getString("time"));
            car_key = passedVals.getString("car_key"); station_key = passedVals.getString("station_key"); reservation_key = passedVals.getString("reservation_key");
            reservation_time = passedVals.getString("reservation_time");

            try {
                fetchTripSuggestions(passedVals.getString("reservation_time"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks for confirmation before joining; only the positive button proceeds to takeToJoinScreen,
     * and the negative button does nothing further.
     */
    private void clickedSuggestion(final SingleJoinTrip trip){
        new MaterialDialog.Builder(this)
                .title("Join Ride")
                .content("Do you want to join a ride " + trip.getOwner_name() + " " + trip.getFormatted_time()+" ?")
                .positiveText(R.string.yes_text)
                .negativeText(R.string.no_text)
                .onPositive((dialog, which) ->takeToJoinScreen(trip)).show();
    }

    /**
     * Opens ShareCreateNewTrip in join mode: joined_trip is true, and the keys, time and place
     * texts come from the chosen suggestion rather than from this screen's own intent values.
     */
    private void takeToJoinScreen(final SingleJoinTrip trip) {
        Intent intent = new Intent(this, ShareCreateNewTrip.class);
        intent.putExtra("car_key", trip.getCar_key());
        intent.putExtra("station_key", trip.getStation_key());
        intent.putExtra("joined_trip", true);
        intent.putExtra("reservation_key", trip.getReservation_key());
        intent.putExtra("reservation_time", trip.getReservation_time());
        intent.putExtra("pickup_text", trip.getPickup_text());
        intent.putExtra("destination_text", trip.getDestination_text());
        startActivity(intent);
    }

    /**
     * Sends one POST with the reservation time, the stored user and company keys, and the language
     * code, which defaults to en as in onCreate. Without a connection only a snackbar is shown and
     * nothing is queued.
     */
    private void fetchTripSuggestions(final String reservationTime) throws JSONException {
        if(AppUtils.isConnectionAvailable(this)){
            String URL = AppConstants.HOST_V1 + "/fetch/suggestions";
            //send the reservation time, user's profile details and the lang abbreviation
            JSONObject jsonBody = new JSONObject();

            jsonBody.put("reservation_time", reservationTime);
            jsonBody.put("user_key", PreferenceUtils.getUserKey(this));
            jsonBody.put("company_key", PreferenceUtils.getCompanyKey(this));
            jsonBody.put("lang", PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, URL, jsonBody,
                    response -> {
                        // A null response shows a retry message and returns before the shimmer is
                        // stopped, so the placeholder stays visible.
                        if(response == null){
                            Snackbar.make(findViewById(android.R.id.content), "Can't fetch trip suggestions at the moment, please try again", Snackbar.LENGTH_SHORT).show();
                            return;
                        }

                        mShimmerViewContainer.stopShimmerAnimation();
                        mShimmerViewContainer.setVisibility(View.GONE);

                        List<SingleJoinTrip> tripSuggestions = null;
                        //only parse the suggestions if the host server reported success
                        try {
                            // Suggestions are parsed only when status equals success; any other
                            // status or a JSON error leaves tripSuggestions null, which the code
                            // below treats like an empty list.
                            if (response.getString("status").equals("success")) {
                                Gson gson = new Gson();
                                tripSuggestions = gson.fromJson(response.getString("suggestions"), new TypeToken<List<SingleJoinTrip>>() {}.getType());
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                        //check the amount of trip suggestions returned from the server and show a no suggestions text if the suggestions are 0
                        int sizeSuggestions = tripSuggestions != null ? tripSuggestions.size() : 0;
                        // Example: a success response with three suggestions hides the text, while
                        // a failed status or an empty array shows the server's message field
                        // instead. If message itself is absent, the exception is caught and the
                        // text keeps its previous state.
                        if(sizeSuggestions == 0){
                            try {
                                noSuggestionsText.setText(response.getString("message"));
                                noSuggestionsText.setVisibility(View.VISIBLE);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        else{
                            noSuggestionsText.setVisibility(View.GONE);
                        }
                        //return the suggestions on the adapter
                        suggestionList.clear();
                        // The shared list is cleared first so that a repeated fetch replaces the
                        // entries rather than appending to them; notifyDataSetChanged then redraws
                        // the whole RecyclerView from it.
                        if (tripSuggestions != null) {
                            suggestionList.addAll(tripSuggestions);
                        }
                        mAdapter.notifyDataSetChanged();
                    }, error -> {
                        // Network and server errors only log and show a snackbar; the shimmer is
                        // not stopped on this path.
                        Log.e(TAG, "Error: " + error.getMessage());
                        Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();
                    }){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Accept", "application/json");
                    // The auth token is read from preferences each time Volley asks for headers.
                    headers.put("Authorization", "Bearer "+PreferenceUtils.getAuthToken(ShareJoinTrips.this));
                    return headers;
                }
            };
            // With a retry count of -1, Volley's retry policy reports no attempt remaining after
            // the first failure, so an error goes straight to the error listener.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    -1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MyApplication.getInstance().addToRequestQueue(jsonObjReq);
        }
        else{
            Snackbar.make(findViewById(android.R.id.content), R.string.internet_error, Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The shimmer restarts on every resume; after a successful response its container is
        // already GONE, so the restart has no visible effect then.
        mShimmerViewContainer.startShimmerAnimation();
    }

    @Override
    public void onPause() {
        mShimmerViewContainer.stopShimmerAnimation();
        super.onPause();
        // Cancels requests queued under the MyApplication tag when the screen leaves the
        // foreground.
        MyApplication.getInstance().cancelPendingRequests(MyApplication.class.getSimpleName());
    }

    //when the create button is clicked ,we need to pass the user to create a trip
    private void goCreateNewTrip() {
        Intent intent = new Intent(this, ShareCreateNewTrip.class);
        intent.putExtra("car_key", car_key);
        intent.putExtra("station_key", station_key);
        // joined_trip false and reservation_key N/A mark this as a new trip; the car, station and
        // time are the ones this screen received, or empty strings if no extras arrived.
        intent.putExtra("joined_trip", false);
        intent.putExtra("reservation_key", "N/A");
        intent.putExtra("reservation_time", reservation_time);
        startActivity(intent);
    }
}
