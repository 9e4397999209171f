/*
 * Confirms a mobile-money number with a code the user received, then records that number as the
 * active payment method. The phone number and, optionally, a pending trip's pickup and destination
 * arrive as extras. verify_btn checks the field, then POSTs the trimmed code with the phone number
 * and user key, and the handler acts on the status field. On success it rewrites the stored
 * payment-method list so the new entry is the only active one, and it sets every stored card's
 * paymentDefault to "0". It then restarts the task at either the ride request screen, with the
 * trip details, or the payment-methods screen.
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.application.MyApplication;
import rw.vw.communitycarsharing.utils.AppConstants;
import rw.vw.communitycarsharing.utils.AppUtils;
import rw.vw.communitycarsharing.utils.PreferenceUtils;
import rw.vw.communitycarsharing.utils.helpers.LocaleHelper;

public class VerifyMobilePayment extends AppCompatActivity {

    private static final String TAG = "VerifyMobilePayment";

    ImageView backBtn;
    TextView code_sent_field;
    EditText code_field;
    Button verify_btn;
    MaterialDialog progressLoader;
    /**
     * pickup_text stays null when not supplied; goNext uses it to choose the next screen.
     */
    String telephone = "", pickup_text = null, destination_text = null;
    /**
     * Bundle.getDouble gives 0.0 for absent keys, so missing coordinates stay 0.0.
     */
    Double pickup_lat = 0.0, pickup_lng = 0.0, destination_lat = 0.0, destination_lng = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.setLocale(this, PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));
        setContentView(R.layout.activity_verify_mobile_payment);

        backBtn = findViewById(R.id.backBtn);
        code_sent_field = findViewById(R.id.code_sent_field);
        code_field = findViewById(R.id.code_field);
        verify_btn = findViewById(R.id.verify_btn);

        progressLoader = new MaterialDialog.Builder(this)
                .title(R.string.validating)
                .content(R.string.wait_a_moment)
                .progress(true, 0)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .build();

        Bundle b = getIntent().getExtras();
        if (b != null) {
            telephone = b.getString("telephone");
            pickup_text = b.getString("pickup_text");
            destination_text = b.getString("destination_text");
            pickup_lat = b.getDouble("pickup_lat");
            pickup_lng = b.getDouble("pickup_lng");
            destination_lat = b.getDouble("destination_lat");
            destination_lng = b.getDouble("destination_lng");
        }

        // The received telephone fills the format placeholder of the code-sent message.
        code_sent_field.setText(String.format(getString(R.string.verification_code_sent), telephone));

        backBtn.setOnClickListener(v -> onBackPressed());
        verify_btn.setOnClickListener(v -> validateCode());
    }

    private void validateCode() {
        // Blank or whitespace-only input is rejected here, with no request sent.
        if (code_field.getText().toString().trim().isEmpty()) {
            Snackbar.make(findViewById(android.R.id.content), R.string.enter_verification_code, Snackbar.LENGTH_LONG).show();
        } else {
            try {
                verifyCode();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void verifyCode() throws JSONException {
        if (AppUtils.isConnectionAvailable(this)) {
            progressLoader.show();

            String url = AppConstants.HOST_V2 + "/payment/verify/code";
            JSONObject postData = new JSONObject();
            postData.put("user_key", PreferenceUtils.getUserKey(this));
            postData.put("telephone", telephone);
            // The same trimmed text that passed the emptiness check in validateCode.
            postData.put("code", code_field.getText().toString().trim());
            postData.put("lang", PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));

            JsonObjectRequest jsonOReq = new JsonObjectRequest(Request.Method.POST, url, postData, response -> {
                // hide keeps the dialog instance for the next attempt; both listeners hide it
                // before acting.
                progressLoader.hide();
                if (response == null) {
                    Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();
                } else {
                    try {
                        processResponce(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, error -> {
                progressLoader.hide();
                Log.e(TAG, "Error: " + error.getMessage());
                Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Accept", "application/json");
                    headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(VerifyMobilePayment.this));
                    return headers;
                }
            };
            // As in the other requests, a negative retry count means a single attempt.
            jsonOReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MyApplication.getInstance().addToRequestQueue(jsonOReq);
        } else {
            Snackbar.make(findViewById(android.R.id.content), R.string.no_internet, Snackbar.LENGTH_LONG).show();
        }
    }

    private void processResponce(JSONObject response) throws JSONException {
        // The three steps run in order, and a JSONException in either storage step propagates to
        // the listener's catch before navigation.
        if (response.getString("status").equals("success")) {
            addMtnPaymentMethod();
            uncheckCards();
            goNext();
        } else {
            // Any other status shows the server's message in a dialog and keeps the user here to
            // try again.
            new MaterialDialog.Builder(this)
                    .title(R.string.oops_text)
                    .content(response.getString("message"))
                    .positiveText(R.string.ok_text)
                    .show();
        }
    }

    private void addMtnPaymentMethod() throws JSONException {
        JSONObject mtn = new JSONObject();
        mtn.put("name", "MTN");
        // The plus sign is stripped, e.g. "+123" is stored as "123", and duplicates are matched
        // against this stripped form.
        mtn.put("number", telephone.replace("+", ""));
        mtn.put("bank", "N/A");
        mtn.put("cvv", "N/A");
        mtn.put("holder_name", PreferenceUtils.getUserFirstName(this) + " " + PreferenceUtils.getUserLastName(this));
        mtn.put("exp_date", "N/A");
        mtn.put("active", true);

        // Rebuilds the list: every existing entry except one with the same name and number is kept
        // with active false, and the new entry is appended last with active true. Example: stored
        // [card A active, same-number entry active] becomes [card A inactive, new entry active].
        // With nothing stored the result is just the new entry.
        JSONArray finalArray = new JSONArray();
        if (PreferenceUtils.getUserPaymentMethods(this) != null) {
            JSONArray existing = new JSONArray(PreferenceUtils.getUserPaymentMethods(this));
            for (int i = 0; i < existing.length(); i++) {
                JSONObject single = existing.getJSONObject(i);
                if (!(single.getString("name").equals("MTN") && single.getString("number").equals(mtn.getString("number")))) {
                    single.put("active", false);
                    finalArray.put(single);
                }
            }
        }
        finalArray.put(mtn);

        PreferenceUtils.updateUserPaymentMethods(finalArray.toString(), this);
    }

    private void uncheckCards() throws JSONException {
        if (PreferenceUtils.getUserDPOCards(this) != null) {
            // Every stored card gets paymentDefault "0" so none stays marked default beside the
            // newly active entry; nothing happens when no cards are stored.
            JSONArray finalArray = new JSONArray(PreferenceUtils.getUserDPOCards(this));
            for (int i = 0; i < finalArray.length(); i++) {
                JSONObject jsonObject = finalArray.getJSONObject(i);
                jsonObject.put("paymentDefault", "0");
                finalArray.put(i, jsonObject);
            }
            PreferenceUtils.updateUserDPOCards(finalArray.toString(), this);
        }
    }

    private void goNext() {
        Intent i;
        // A non-empty pickup means trip details were supplied, so the trip's text and coordinates
        // are forwarded to the ride request screen.
        if (pickup_text != null && !pickup_text.isEmpty()) {
            i = new Intent(this, RequestRide.class);
            i.putExtra("pickup_text", pickup_text);
            i.putExtra("pickup_lat", pickup_lat);
            i.putExtra("pickup_lng", pickup_lng);
            i.putExtra("destination_text", destination_text);
            i.putExtra("destination_lat", destination_lat);
            i.putExtra("destination_lng", destination_lng);
        } else {
            i = new Intent(this, PaymentMethods.class);
        }
        // Clearing the task removes this screen and those before it, so back does not return to
        // verification.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }
}
