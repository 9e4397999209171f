/*
 * Starts adding a payment card. The screen keeps any trip pickup and destination passed in its
 * extras, and the proceed button posts the user key, card method and language to the server's card
 * endpoint with a bearer token. A success reply carries a payment link that is forwarded, with the
 * stored trip fields, to AddNewCardDPO; any other status shows the server's message in a dialog.
 * Errors and missing connectivity are reported with snackbars, and the button animation started
 * with the request is reverted when a reply is processed or an error arrives.
 */
package rw.vw.communitycarsharing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import com.afollestad.materialdialogs.MaterialDialog;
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

public class AddCardPayment extends AppCompatActivity {
    private static final String TAG = "AddCardPaymentActivity";
    /**
     * Trip details default to empty text and zero coordinates, so they can still be forwarded when
     * the screen was opened without them.
     */
    String pickup_text = "", destination_text = "", model = "";
    Double pickup_lat = 0.0, pickup_lng = 0.0, destination_lat = 0.0, destination_lng = 0.0, user_lat = 0.0, user_lng = 0.0;


    CircularProgressButton proceedBtn;
    ImageView backBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.setLocale(this, PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));
        setContentView(R.layout.activity_ride_add_card_payment);

        proceedBtn = (CircularProgressButton) findViewById(R.id.proceed_btn);
        backBtn = (ImageView) findViewById(R.id.backBtn);

        backBtn.setOnClickListener(v -> {
            onBackPressed();
        });

        // openAddCardWV declares JSONException for building the request body; here it is only
        // printed.
        proceedBtn.setOnClickListener(v -> {
            try {
                openAddCardWV();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        // All six trip fields are read only when pickup_text is present, the rest being assumed to
        // come with it; getDouble yields 0.0 for any missing key.
        Bundle b = getIntent().getExtras();

        if (b != null && b.containsKey("pickup_text")) {
            pickup_text = b.getString("pickup_text");
            destination_text = b.getString("destination_text");
            pickup_lat = b.getDouble("pickup_lat");
            pickup_lng = b.getDouble("pickup_lng");
            destination_lat = b.getDouble("destination_lat");
            destination_lng = b.getDouble("destination_lng");
        }

    }

    private void openAddCardWV() throws JSONException {

        if (AppUtils.isConnectionAvailable(this)) {
            proceedBtn.startAnimation();

            String url = AppConstants.HOST_V3 + "/add/card/dpo";
            JSONObject postData = new JSONObject();

            postData.put("user_key", PreferenceUtils.getUserKey(this));
            postData.put("payment_method", "Card");
            // Falls back to en when no preference is stored, the same default onCreate uses for
            // the locale.
            postData.put("lang", PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));

            JsonObjectRequest jsonOReq = new JsonObjectRequest(Request.Method.POST, url, postData, response -> {
                if (response == null) {
                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Could not connect to ExampleRide, please try again", Snackbar.LENGTH_SHORT);
                    snackbar.show();
                } else {
                    try {
                        processResponce(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, error -> {
                proceedBtn.revertAnimation();
                Log.e(TAG, "Error: " + error.getMessage());
                Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT);
                snackbar.show();
            }) {

                // Headers are built for each request, so the auth token is read from preferences
                // when the request is sent.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Accept", "application/json");
                    headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(AddCardPayment.this));
                    return headers;
                }

            };
            // With -1 retries Volley gives up on the first failure instead of resending the POST;
            // the zero initial timeout is handed to the network stack as is.
            jsonOReq.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MyApplication.getInstance().addToRequestQueue(jsonOReq);

        } else {
            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), R.string.internet_error, Snackbar.LENGTH_SHORT);
            snackbar.show();
        }

    }

    /**
     * Reached only for a non-null reply; a missing status makes getString throw JSONException,
     * which the response listener prints after the button is already reverted.
     */
    private void processResponce(JSONObject response) throws JSONException {

        proceedBtn.revertAnimation();

        // Only the exact string success opens the card page; any other status shows the reply's
        // message field, which must then be present.
        if (response.getString("status").equals("success")) {

            // The trip fields travel on under the same extra keys this screen reads in onCreate.
            Intent i = new Intent(this, AddNewCardDPO.class);
            i.putExtra("payment_link", response.getString("payment_link"));
            i.putExtra("pickup_text", pickup_text);
            i.putExtra("pickup_lat", pickup_lat);
            i.putExtra("pickup_lng", pickup_lng);
            i.putExtra("destination_text", destination_text);
            i.putExtra("destination_lat", destination_lat);
            i.putExtra("destination_lng", destination_lng);
            startActivity(i);

        } else {
            MaterialDialog.Builder mBuilder = new MaterialDialog.Builder(this);
            mBuilder.title(R.string.oops_text).content(response.getString("message")).positiveText(R.string.ok_text).show();
        }

    }


}
