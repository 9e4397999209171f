/*
 * Collects a star rating and optional review after a ride and posts them to the "/rate/ride"
 * endpoint, then returns to RideMain. onCreate reads the ride key and wires the buttons;
 * submitting runs validateInputs, then sendRatingReview, which queues an authenticated Volley
 * POST. The success callback passes the reply to processResponce, which ends in finishTrip. Cancel
 * and close skip the request and call finishTrip directly. onPause cancels pending requests
 * through MyApplication.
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
import android.widget.RatingBar;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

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

public class RideTripCompleted extends AppCompatActivity {

    private static final String TAG = "RideCompletedActivity";
    Button TC_Cancel_btn;
    CircularProgressButton TC_Submit_btn;
    ImageView closeBtn;
    RatingBar rating_bar;
    EditText review_feild;
    /**
     * Replaced by the "ride_key" extra when extras exist; Bundle.getString gives null if the key
     * itself is absent.
     */
    String ride_key = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is set before setContentView so the layout inflates in the chosen language,
        // falling back to "en" when no preference is stored.
        LocaleHelper.setLocale(this, PreferenceUtils.getLanguagePreference(this)== null ? "en" : PreferenceUtils.getLanguagePreference(this));
        setContentView(R.layout.activity_ride_trip_completed);
        TC_Submit_btn = findViewById(R.id.TC_Submit_btn);
        TC_Cancel_btn =  findViewById(R.id.TC_Cancel_btn);
        closeBtn = findViewById(R.id.closeBtn);
        rating_bar = findViewById(R.id.ratingBar);
        review_feild = findViewById(R.id.review);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            ride_key = extras.getString("ride_key");
            // The preset rating of 3 is applied only when extras are present; otherwise the bar
            // keeps its layout default.
            rating_bar.setRating(3);
        }

        TC_Submit_btn.setOnClickListener(view->validateInputs());

        TC_Cancel_btn.setOnClickListener(view->finishTrip());

        closeBtn.setOnClickListener(view->finishTrip());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels queued requests tagged with MyApplication's simple class name when the screen
        // leaves the foreground.
        MyApplication.getInstance().cancelPendingRequests(MyApplication.class.getSimpleName());
    }

    private void validateInputs() {
        // Submission is blocked only when both inputs are empty; for example, rating 0 with review
        // "ok", or rating 2 with no text, both pass.
        if(review_feild.getText().toString().isEmpty() && rating_bar.getRating() == 0.0){
            //request for feild
            Snackbar.make(findViewById(android.R.id.content), "Please give a rating or review before submitting", Snackbar.LENGTH_SHORT).show();
        }else{
            //all ok send request
            try {
                sendRatingReview();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private void sendRatingReview() throws JSONException {
        if(AppUtils.isConnectionAvailable(RideTripCompleted.this)){
            TC_Submit_btn.startAnimation();
            // The payload sends the user and ride keys, the review text, the float rating, the app
            // origin and the language.
            String URL = AppConstants.HOST_V2+"/rate/ride";
            JSONObject requestRide = new JSONObject();
            requestRide.put("user_key",PreferenceUtils.getUserKey(this));
            requestRide.put("ride_key",ride_key);
            // An empty review is sent as "N/A" so the field always carries text.
            requestRide.put("review",review_feild.getText().toString().isEmpty() ? "N/A" : review_feild.getText().toString());
            requestRide.put("rate",rating_bar.getRating());
            // Origin is built as "Android_" followed by the app version name.
            requestRide.put("origin","Android_"+AppConstants.APP_VERSION_NAME);
            // Uses the same "en" fallback as the locale setup in onCreate.
            requestRide.put("lang",PreferenceUtils.getLanguagePreference(this)==null ? "en" : PreferenceUtils.getLanguagePreference(this));

            JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.POST,URL, requestRide, response -> {
                // A null reply is treated as a connection error, and the screen stays open.
                if (response == null) {
                    Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();
                }else{
                    // The button animation is reverted before parsing so the spinner stops even if
                    // parsing throws.
                    TC_Submit_btn.revertAnimation();
                    try {
                        processResponce(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, error -> {
                TC_Submit_btn.revertAnimation();
                Log.e(TAG, "Error: " + error.getMessage());
                Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();
            }){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Accept", "application/json");
                    // The bearer token is read from preferences each time Volley asks for the
                    // headers.
                    headers.put("Authorization", "Bearer " +  PreferenceUtils.getAuthToken(RideTripCompleted.this));
                    return headers;
                }
            };
            // Passes an initial timeout of 0 ms, a retry count of -1 and Volley's default backoff
            // multiplier.
            strReq.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MyApplication.getInstance().addToRequestQueue(strReq);
        }else{
            Snackbar.make(findViewById(android.R.id.content), R.string.internet_error, Snackbar.LENGTH_SHORT).show();
        }
    }

    private void processResponce(JSONObject response) throws JSONException {

        // getString throws JSONException when "message" is missing; the caller only logs it, so
        // finishTrip is skipped and the user stays on this screen.
        Log.e(TAG, "Response from server: " + response.getString("message"));
        finishTrip();

    }

    /**
     * Clearing the task removes this screen and everything under it, so back from RideMain cannot
     * return to the rating form.
     */
    private void finishTrip() {
        Intent intent = new Intent(RideTripCompleted.this, RideMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }


}
