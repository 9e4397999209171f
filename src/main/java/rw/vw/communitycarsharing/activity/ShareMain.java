/*
 * Shows the day's shared-trip schedules for the user's company and links to the booking, history,
 * notification, settings and ride screens. Each resume registers a broadcast receiver and calls
 * refresh, which toggles the current-booking button and POSTs to the schedules endpoint. The
 * response handler rebuilds two parallel lists, schedule objects and their time strings, and the
 * time strings back the list view. Tapping a row opens the join screen with that schedule's keys
 * and the stored day and date. Pause unregisters the receiver and dismisses the loader, so the
 * resume/pause pairing must stay balanced.
 */
package rw.vw.communitycarsharing.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.application.MyApplication;
import rw.vw.communitycarsharing.models.SingleSchedule;
import rw.vw.communitycarsharing.utils.AppConstants;
import rw.vw.communitycarsharing.utils.AppUtils;
import rw.vw.communitycarsharing.utils.PreferenceUtils;
import rw.vw.communitycarsharing.utils.helpers.LocaleHelper;

public class ShareMain extends AppCompatActivity {
    private static final String TAG = "ShareMainActivity";
    /**
     * Passed as the registration flags on API 33 and above; older versions use the
     * registerReceiver overload without flags.
     */
    private static final int FLAG_RECEIVER_NOT_EXPORTED = 0x4;

    TextView day_field, no_schedules_text;
    ListView schedules_list;
    Button current_booking_btn, trip_history_btn, notifications_btn, settings_btn, back_to_ride_btn;
    MaterialDialog progressLoader;

    /**
     * Kept index-aligned with times: entry n of times is the time of entry n here, which lets the
     * click listener map a list position straight back to its schedule.
     */
    private final List<SingleSchedule> scheduleList = new ArrayList<>();
    /**
     * Backing list of mAdapter; it is changed in place and then notified, so the adapter must keep
     * this same list instance.
     */
    private final List<String> times = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    /**
     * Filled from the last successful schedules response and later passed on to the join screen.
     */
    String day = "", date = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to English when no language is stored, and the locale is set before the
        // layout is inflated.
        String language = PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this);
        LocaleHelper.setLocale(this, language);
        setContentView(R.layout.activity_share_main);

        day_field = findViewById(R.id.day_field);
        no_schedules_text = findViewById(R.id.no_schedules_text);
        schedules_list = findViewById(R.id.schedules_list);
        current_booking_btn = findViewById(R.id.current_booking_btn);
        trip_history_btn = findViewById(R.id.trip_history_btn);
        notifications_btn = findViewById(R.id.notifications_btn);
        settings_btn = findViewById(R.id.settings_btn);
        back_to_ride_btn = findViewById(R.id.back_to_ride_btn);

        // Non-cancelable spinner shown while the schedules request runs; only the response, error
        // and onPause paths dismiss it.
        progressLoader = new MaterialDialog.Builder(this)
                .content(R.string.wait_a_moment)
                .progress(true, 0)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .build();

        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, times);
        schedules_list.setAdapter(mAdapter);
        // position indexes both lists because processResponce adds times in scheduleList order.
        schedules_list.setOnItemClickListener((parent, view, position, id) -> openSchedule(scheduleList.get(position)));

        current_booking_btn.setOnClickListener(v -> startActivity(new Intent(this, ShareRideDetails.class)));
        trip_history_btn.setOnClickListener(v -> startActivity(new Intent(this, ShareTripHistory.class)));
        notifications_btn.setOnClickListener(v -> startActivity(new Intent(this, Notifications.class)));
        settings_btn.setOnClickListener(v -> startActivity(new Intent(this, AppSettings.class)));
        back_to_ride_btn.setOnClickListener(v -> goBackToRide());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mActionReceiver, new IntentFilter("move_trip_intents"), FLAG_RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mActionReceiver, new IntentFilter("move_trip_intents"));
        }
        // Because this runs on every resume, returning from any of the launched screens reloads
        // the schedules.
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver only fires while this screen is in front; onResume registers it again.
        unregisterReceiver(mActionReceiver);
        progressLoader.dismiss();
        MyApplication.getInstance().cancelPendingRequests(MyApplication.class.getSimpleName());
    }

    private void refresh() {
        // The button depends only on whether a reservation time is stored; clearing reservation
        // data removes that key and hides the button.
        current_booking_btn.setVisibility(PreferenceUtils.getReservationTime(this) != null ? View.VISIBLE : View.GONE);
        try {
            fetchSchedules();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void fetchSchedules() throws JSONException {
        // When offline, no request is sent and the loader is never shown; only a snackbar appears.
        if (AppUtils.isConnectionAvailable(this)) {
            progressLoader.show();
            String url = AppConstants.HOST_V1 + "/fetch/schedules";
            JSONObject json = new JSONObject();
            // Android's JSONObject drops a key whose value is null, so a missing user or company
            // key is left out of the body.
            json.put("user_key", PreferenceUtils.getUserKey(this));
            json.put("company_key", PreferenceUtils.getCompanyKey(this));
            json.put("lang", PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, json,
                    response -> {
                        progressLoader.dismiss();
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
                    headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(ShareMain.this));
                    return headers;
                }
            };

            // A negative retry count leaves Volley no further attempts, so one timeout goes
            // straight to the error listener.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MyApplication.getInstance().addToRequestQueue(jsonObjReq);
        } else {
            Snackbar.make(findViewById(android.R.id.content), R.string.internet_error, Snackbar.LENGTH_SHORT).show();
        }
    }

    private void processResponce(JSONObject response) throws JSONException {
        // Both lists are cleared before the status check, so a non-success reply leaves the list
        // empty and shows the server's message.
        scheduleList.clear();
        times.clear();
        if (response.getString("status").equals("success")) {
            day = response.getString("day");
            date = response.getString("date");
            day_field.setText(AppUtils.capitalizeFirstLetter(day) + ", " + date);
            // The schedules field is read as a string and parsed by Gson; a null result counts as
            // no schedules.
            List<SingleSchedule> schedules = new Gson().fromJson(response.getString("schedules"), new ScheduleListToken().getType());
            if (schedules != null) {
                scheduleList.addAll(schedules);
            }
            for (SingleSchedule schedule : scheduleList) {
                times.add(schedule.getTime());
            }
            // On success the empty-state text is the generic one, and it is shown only when the
            // parsed list is empty.
            no_schedules_text.setText(R.string.share_no_schedules);
        } else {
            no_schedules_text.setText(response.getString("message"));
        }
        no_schedules_text.setVisibility(scheduleList.isEmpty() ? View.VISIBLE : View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    private void openSchedule(SingleSchedule schedule) {
        Intent intent = new Intent(this, ShareJoinTrips.class);
        intent.putExtra("day", day);
        intent.putExtra("time", schedule.getTime());
        intent.putExtra("car_key", schedule.getCar_key());
        intent.putExtra("station_key", schedule.getStation_key());
        intent.putExtra("reservation_key", schedule.getReservation_key());
        // Joins the response date and the slot time with one space, e.g. time 08:00 gives the date
        // followed by " 08:00".
        intent.putExtra("reservation_time", date + " " + schedule.getTime());
        startActivity(intent);
    }

    private void goBackToRide() {
        // Records ride as the last service used, then clears the task so the share screens leave
        // the back stack.
        PreferenceUtils.updateUserLastServiceUsed("ride", this);
        Intent intent = new Intent(this, RideMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private BroadcastReceiver mActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only these four boolean extras trigger a reload; other broadcasts on the same action
            // are ignored.
            if (intent.getBooleanExtra("active_update", false)
                    || intent.getBooleanExtra("reservation_approved", false)
                    || intent.getBooleanExtra("reservation_rejected", false)
                    || intent.getBooleanExtra("trip_cancelled", false)) {
                refresh();
            }
        }
    };
}
