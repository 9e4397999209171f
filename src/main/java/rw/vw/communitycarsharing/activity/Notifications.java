/*
 * Lists the user's notifications fetched from the backend, choosing an endpoint by the last
 * service used: "share" posts to HOST_V1 with the move ID, anything else posts to HOST_V2 with the
 * language. Both loaders clear and refill one list that the adapter renders, then notify it. A
 * shimmer placeholder runs from onResume until a response or error arrives. An empty-state layout
 * appears when nothing comes back or the request fails. Tapping an item opens NotificationDetails
 * with that item's message.
 */
package rw.vw.communitycarsharing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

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
import rw.vw.communitycarsharing.models.SingleNotification;
import rw.vw.communitycarsharing.utils.AppConstants;
import rw.vw.communitycarsharing.utils.AppUtils;
import rw.vw.communitycarsharing.utils.PreferenceUtils;
import rw.vw.communitycarsharing.utils.helpers.LocaleHelper;
import rw.vw.communitycarsharing.views.MyDividerItemDecoration;
import rw.vw.communitycarsharing.views.adapters.NotificationsAdapter;

public class Notifications extends AppCompatActivity {

    private static final String TAG = "NotificationActivity";

    ImageView back;

    /**
     * Placeholder animation started in onResume, stopped in onPause, and stopped and hidden by the
     * response or error callback.
     */
    private ShimmerFrameLayout mShimmerViewContainer;

    /**
     * Passed to the adapter at construction and afterwards only cleared and refilled, never
     * reassigned.
     */
    private List<SingleNotification> notificationList;
    private NotificationsAdapter mAdapter;

    /**
     * Empty-state view, made visible when the parsed list is null or empty or on a network error,
     * and hidden otherwise.
     */
    LinearLayout noNotificationsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocaleHelper.setLocale(this, (PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this)));

        setContentView(R.layout.activity_notifications);

        back = findViewById(R.id.back);
        mShimmerViewContainer = findViewById(R.id.shimmer_view_container);
        noNotificationsLayout = findViewById(R.id.noNotificationsLayout);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);

        notificationList = new ArrayList<>();
        // The click callback receives the tapped notification and forwards only its message text
        // under the "message" extra, which NotificationDetails reads.
        mAdapter = new NotificationsAdapter(notificationList, notification -> {

            Intent notficationDetailsIntent = new Intent(Notifications.this, NotificationDetails.class);
            notficationDetailsIntent.putExtra("message", notification.getNotification_message());
            startActivity(notficationDetailsIntent);
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new MyDividerItemDecoration(this, DividerItemDecoration.VERTICAL, 16));
        recyclerView.setAdapter(mAdapter);

        back.setOnClickListener(view -> {
            onBackPressed();
        });

        // A JSONException here can come only from building the request body; it is printed and no
        // request is sent.
        try {
            // Only the exact value "share" picks the share endpoint; null or any other stored
            // value falls through to loadRideNotifications.
            if (PreferenceUtils.getUserLastServiceUsed(this) != null && PreferenceUtils.getUserLastServiceUsed(this).equals("share")) {
                loadShareNotifications();
            } else {
                loadRideNotifications();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts user_key and lang (saved preference, or en) to HOST_V2's /fetch/notifications with a
     * bearer token. With no connection it only shows a snackbar, and the shimmer keeps running.
     */
    private void loadRideNotifications() throws JSONException {

        if (AppUtils.isConnectionAvailable(this)) {

            String url = AppConstants.HOST_V2 + "/fetch/notifications";

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_key", PreferenceUtils.getUserKey(this));
            jsonObject.put("lang", PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                    response -> {

                        // A null body returns early, before the shimmer is stopped and before the
                        // list or empty state is touched.
                        if (response == null) {
                            Snackbar.make(findViewById(android.R.id.content), "Can't fetch trip history at the moment, please try again", Snackbar.LENGTH_SHORT).show();
                            return;
                        }

                        mShimmerViewContainer.stopShimmerAnimation();
                        mShimmerViewContainer.setVisibility(View.GONE);

                        // Stays null when status is not "success" or when reading status or data
                        // throws, so both cases end with a cleared list and the empty state.
                        List<SingleNotification> temp = null;

                        try {
                            if (response.getString("status").equals("success")) {

                                Log.e(TAG, response.getString("data"));

                                // The data field is read as a string and parsed by Gson through a
                                // TypeToken, since the generic element type
                                // List<SingleNotification> cannot be passed as a plain class.
                                temp = new Gson().fromJson(response.getString("data"), new TypeToken<List<SingleNotification>>() {}.getType());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Null and an empty list are treated alike: data "[]" gives size 0 and
                        // shows the empty state, while three items give size 3 and hide it.
                        if ((temp != null ? temp.size() : 0) == 0) {
                            noNotificationsLayout.setVisibility(View.VISIBLE);
                        } else {
                            noNotificationsLayout.setVisibility(View.GONE);
                        }

                        // Clearing before adding makes a reload replace the old items instead of
                        // appending duplicates.
                        notificationList.clear();
                        if (temp != null) {
                            notificationList.addAll(temp);
                        }
                        mAdapter.notifyDataSetChanged();

                    }, error -> {

                // On a Volley error the shimmer stops and the empty state shows, but the list
                // keeps whatever it already held.
                mShimmerViewContainer.stopShimmerAnimation();
                mShimmerViewContainer.setVisibility(View.GONE);
                noNotificationsLayout.setVisibility(View.VISIBLE);

                Log.e(TAG, "Error: " + error.getMessage());
                Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();
            }) {
                // Volley calls this when the request is sent, so the token is read from
                // preferences at that moment rather than when the request was built.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Accept", "application/json");
                    headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(Notifications.this));
                    return headers;
                }
            };

            // An initial timeout of 0 ms and a retry limit of -1 replace the default policy.
            // DefaultRetryPolicy allows a retry only while its attempt count is at or below the
            // limit, so a failed attempt goes straight to the error listener.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    0, -1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MyApplication.getInstance().addToRequestQueue(request);

        } else {

            Snackbar.make(findViewById(android.R.id.content), R.string.internet_error, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flow as loadRideNotifications but against HOST_V1, sending move_id from preferences
     * instead of lang; response, error and header handling are identical.
     */
    private void loadShareNotifications() throws JSONException {

        if (AppUtils.isConnectionAvailable(this)) {

            String url = AppConstants.HOST_V1 + "/fetch/notifications";

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_key", PreferenceUtils.getUserKey(this));
            jsonObject.put("move_id", PreferenceUtils.getMoveID(this));

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                    response -> {

                        if (response == null) {
                            Snackbar.make(findViewById(android.R.id.content), "Can't fetch trip history at the moment, please try again", Snackbar.LENGTH_SHORT).show();
                            return;
                        }

                        mShimmerViewContainer.stopShimmerAnimation();
                        mShimmerViewContainer.setVisibility(View.GONE);

                        List<SingleNotification> temp = null;

                        try {
                            if (response.getString("status").equals("success")) {

                                Log.e(TAG, response.getString("data"));

                                temp = new Gson().fromJson(response.getString("data"), new TypeToken<List<SingleNotification>>() {}.getType());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if ((temp != null ? temp.size() : 0) == 0) {
                            noNotificationsLayout.setVisibility(View.VISIBLE);
                        } else {
                            noNotificationsLayout.setVisibility(View.GONE);
                        }

                        notificationList.clear();
                        if (temp != null) {
                            notificationList.addAll(temp);
                        }
                        mAdapter.notifyDataSetChanged();

                    }, error -> {

                mShimmerViewContainer.stopShimmerAnimation();
                mShimmerViewContainer.setVisibility(View.GONE);
                noNotificationsLayout.setVisibility(View.VISIBLE);

                Log.e(TAG, "Error: " + error.getMessage());
                Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Accept", "application/json");
                    headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(Notifications.this));
                    return headers;
                }
            };

            request.setRetryPolicy(new DefaultRetryPolicy(
                    0, -1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MyApplication.getInstance().addToRequestQueue(request);

        } else {

            Snackbar.make(findViewById(android.R.id.content), R.string.internet_error, Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including on return from NotificationDetails, although data is
        // loaded only in onCreate and the container may already be hidden.
        mShimmerViewContainer.startShimmerAnimation();
    }

    @Override
    public void onPause() {
        mShimmerViewContainer.stopShimmerAnimation();
        super.onPause();
        // Cancels pending requests queued under the tag equal to MyApplication's simple class
        // name.
        MyApplication.getInstance().cancelPendingRequests(MyApplication.class.getSimpleName());
    }
}
