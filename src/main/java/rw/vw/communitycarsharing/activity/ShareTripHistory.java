/*
 * Shows the signed-in user's past trips in a list, loading them from the server once when the
 * screen is created. onCreate applies the saved language and wires a RecyclerView to a
 * TripHistoryAdapter that holds the same list object the network callback later refills. A shimmer
 * placeholder runs from onResume until a response or error arrives, and onPause stops it and
 * cancels pending requests.
 */
package rw.vw.communitycarsharing.activity;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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
import rw.vw.communitycarsharing.models.SingleTripHistory;
import rw.vw.communitycarsharing.utils.AppConstants;
import rw.vw.communitycarsharing.utils.AppUtils;
import rw.vw.communitycarsharing.utils.PreferenceUtils;
import rw.vw.communitycarsharing.utils.helpers.LocaleHelper;
import rw.vw.communitycarsharing.views.adapters.TripHistoryAdapter;

public class ShareTripHistory extends AppCompatActivity {

    private static final String TAG = "TripHistoryActivity";
    ImageView backBtn;
    TextView no_trips_yet;
    private TripHistoryAdapter mAdapter;
    /**
     * Backing list shared with the adapter. It is cleared and refilled in place rather than
     * replaced, so the adapter keeps seeing the current items.
     */
    private List<SingleTripHistory> rideHistoryList;
    private ShimmerFrameLayout mShimmerViewContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String current_language = PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this);

        LocaleHelper.setLocale(this, current_language);
        setContentView(R.layout.activity_share_trip_history);

        mShimmerViewContainer = findViewById(R.id.shimmer_view_container);

        RecyclerView rideHistoriesListView = (RecyclerView) findViewById(R.id.recycler_view);
        no_trips_yet = (TextView) findViewById(R.id.no_trips_yet);

        rideHistoryList = new ArrayList<>();
        mAdapter = new TripHistoryAdapter(this, rideHistoryList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        rideHistoriesListView.setLayoutManager(mLayoutManager);
        rideHistoriesListView.setItemAnimator(new DefaultItemAnimator());
        rideHistoriesListView.setAdapter(mAdapter);

        backBtn = (ImageView) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(view -> {
            onBackPressed();
        });

        // JSONException can only come from building the request body; it is logged, and the screen
        // stays on the placeholder.
        try {
            fetchRideHistory();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the user key, company key and language as a JSON POST with a bearer token. With no
     * connection it only shows a snackbar and sends nothing.
     */
    private void fetchRideHistory() throws JSONException {
        if (AppUtils.isConnectionAvailable(this)) {
            String url = AppConstants.HOST_V2 +"/fetch/trip/history";
            JSONObject requestObject = new JSONObject();
            requestObject.put("user_key", PreferenceUtils.getUserKey(this));
            requestObject.put("company_key", PreferenceUtils.getCompanyKey(this));
            requestObject.put("lang", PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, requestObject, response -> {
                if (response == null){
                    Snackbar.make(findViewById(android.R.id.content), "Can't fetch trip suggestions at the moment, please try again", Snackbar.LENGTH_SHORT)
                            .show();
                }else {
                    mShimmerViewContainer.stopShimmerAnimation();
                    mShimmerViewContainer.setVisibility(View.GONE);
                    // Stays null when the status is not success or the rides field cannot be read,
                    // and is then treated as an empty history.
                    List<SingleTripHistory> tripHistories = null;
                    try {
                        if (response.getString("status").equals("success")) {
                            Gson gson = new Gson();
                            // The rides value is read as a string and parsed by Gson into a list
                            // of SingleTripHistory objects.
                            tripHistories = gson.fromJson(response.getString("rides"), new TypeToken<List<SingleTripHistory>>() {
                            }.getType());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (tripHistories == null) {
                        tripHistories = new ArrayList<>();
                    }
                    // An empty result shows the no-trips message, and the list is still cleared so
                    // earlier items disappear.
                    if (tripHistories.size() == 0) {
                        no_trips_yet.setVisibility(View.VISIBLE);
                    }
                    rideHistoryList.clear();
                    rideHistoryList.addAll(tripHistories);
                    mAdapter.notifyDataSetChanged();
                }
            }, error -> {
                mShimmerViewContainer.stopShimmerAnimation();
                mShimmerViewContainer.setVisibility(View.GONE);
                Log.e(TAG, "Error: " + error.getMessage());
                Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Accept", "application/json");
                    headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(ShareTripHistory.this));
                    return headers;
                }
            };

            // Uses a zero initial timeout and a retry count of -1, so a failed request is not
            // resent.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            MyApplication.getInstance().addToRequestQueue(jsonObjReq);
        }else {
            Snackbar.make(findViewById(android.R.id.content), R.string.internet_error, Snackbar.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        mShimmerViewContainer.startShimmerAnimation();
    }

    @Override
    public void onPause() {
        mShimmerViewContainer.stopShimmerAnimation();
        super.onPause();
        // Stops the shimmer before the superclass call. Pending requests for the tag named by
        // MyApplication's simple class name are then cancelled, so their callbacks do not run
        // after the user leaves.
        MyApplication.getInstance().cancelPendingRequests(MyApplication.class.getSimpleName());
    }
}
