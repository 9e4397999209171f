/*
 * Shows the signed-in user's past rides in a list, loaded once from the server when the screen is
 * created. A shimmer placeholder runs until the reply or an error arrives, then hides. A
 * successful reply is parsed with Gson into ride records and copied into the list the adapter was
 * built with, and an empty result reveals a "no trips" view. The download button opens the bill
 * history screen.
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
import android.widget.ImageView;
import android.widget.LinearLayout;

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
import rw.vw.communitycarsharing.models.SingleRideHistory;
import rw.vw.communitycarsharing.utils.AppConstants;
import rw.vw.communitycarsharing.utils.AppUtils;
import rw.vw.communitycarsharing.utils.PreferenceUtils;
import rw.vw.communitycarsharing.utils.helpers.LocaleHelper;
import rw.vw.communitycarsharing.views.adapters.RideHistoryAdapter;

public class TripHistory extends AppCompatActivity {

    ImageView backBtn;
    ImageView downloadBtn;
    private static final String TAG = "TripHistoryActivity";

    /**
     * The same list instance is given to the adapter, so it is refilled in place rather than
     * replaced.
     */
    private List<SingleRideHistory> rideHistoryList;
    private RideHistoryAdapter mAdapter;
    private ShimmerFrameLayout mShimmerViewContainer;
    MaterialDialog progressLoader;

    LinearLayout no_trips_yet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is set before the layout is inflated, so the views' strings load in the
        // chosen language, with English as the fallback.
        LocaleHelper.setLocale(this, PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));
        setContentView(R.layout.activity_trip__history);
        mShimmerViewContainer = findViewById(R.id.shimmer_view_container);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);

        no_trips_yet = findViewById(R.id.no_trips_yet);

        downloadBtn = findViewById(R.id.downloadBtn);

        rideHistoryList = new ArrayList<>();
        mAdapter = new RideHistoryAdapter(this, rideHistoryList);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(TripHistory.this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        backBtn = findViewById(R.id.backBtn);

        backBtn.setOnClickListener(view -> onBackPressed());

        downloadBtn.setOnClickListener(view -> {
            promptDownload();
        });

        progressLoader = new MaterialDialog.Builder(TripHistory.this)
                .content("Downloading...")
                .progress(true, 0)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .build();

        // History is requested only here, once per activity creation; onResume only restarts the
        // shimmer.
        try {
            fetchRideHistory();
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    private void promptDownload() {
        startActivity(new Intent(TripHistory.this, BillHistory.class));
    }

    private void fetchRideHistory() throws JSONException {
        if (AppUtils.isConnectionAvailable(this)) {
            String url_ride_history = AppConstants.HOST_V2 + "/fetch/ride/history";
            JSONObject request_body = new JSONObject();
            request_body.put("user_key", PreferenceUtils.getUserKey(this));
            // The same language fallback as the locale, so the server's text matches the interface
            // language.
            request_body.put("lang", PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url_ride_history, request_body,
                    response -> {
                        if (response == null) {
                            Snackbar.make(findViewById(android.R.id.content), "Can't fetch trip suggestions at the moment, please try again", Snackbar.LENGTH_SHORT).show();
                            return;
                        }
                        mShimmerViewContainer.stopShimmerAnimation();
                        mShimmerViewContainer.setVisibility(View.GONE);
                        List<SingleRideHistory> rideHistories = null;
                        try {
                            // Anything other than status "success" leaves rideHistories null,
                            // which is then treated as an empty history.
                            if (response.getString("status").equals("success")) {
                                Gson gson = new Gson();
                                // The rides field is read as a JSON string and mapped by Gson onto
                                // SingleRideHistory objects by field name.
                                rideHistories = gson.fromJson(response.getString("rides"),
                                        new TypeToken<List<SingleRideHistory>>() {
                                        }.getType());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (rideHistories == null) {
                            rideHistories = new ArrayList<>();
                        }
                        // The empty-state view is only ever made visible here and is never hidden
                        // again.
                        if(rideHistories.size()==0){
                            no_trips_yet.setVisibility(View.VISIBLE);
                        }
                        // Clearing and refilling the shared list and then notifying the adapter
                        // redraws the rows from the new data.
                        rideHistoryList.clear();
                        rideHistoryList.addAll(rideHistories);
                        mAdapter.notifyDataSetChanged();
                    }, error -> {
                // On a network error the placeholder is removed, but the list stays empty and the
                // empty-state view stays hidden.
                mShimmerViewContainer.stopShimmerAnimation();
                mShimmerViewContainer.setVisibility(View.GONE);
                Log.e(TAG, "Error: " + error.getMessage());
                Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();

            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Accept", "application/json");
                    headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(TripHistory.this));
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

    @Override
    public void onResume() {
        super.onResume();
        mShimmerViewContainer.startShimmerAnimation();
    }

    @Override
    public void onPause() {
        mShimmerViewContainer.stopShimmerAnimation();
        super.onPause();
        // Requests still queued when the screen is paused are cancelled; since the fetch runs only
        // in onCreate, the list stays empty until the activity is created again.
        MyApplication.getInstance().cancelPendingRequests(MyApplication.class.getSimpleName());
    }

}
