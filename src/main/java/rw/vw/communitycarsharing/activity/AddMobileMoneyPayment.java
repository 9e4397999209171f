/*
 * Collects a phone number for a mobile money payment method and asks the server to start verifying
 * it. Pickup and destination names and coordinates arrive as intent extras in onCreate and are
 * only carried forward. A tap on the save button runs validatePhone, then the confirmContinue
 * dialog, then the sendCodeRequest POST; a "success" status leads to proceedToVerification, which
 * opens VerifyMobilePayment. The full number is rebuilt from the country picker and the text field
 * at each step rather than stored.
 */
package rw.vw.communitycarsharing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.hbb20.CountryCodePicker;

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

public class AddMobileMoneyPayment extends AppCompatActivity {

    private static final String TAG = "AddMobileMoneyPayment";
    /**
     * Trip data start empty and at 0.0, so proceedToVerification still has values to pass when the
     * activity was opened without extras.
     */
    String pickup_text = "", destination_text = "";
    EditText telephone_field;
    CircularProgressButton save_method;
    CountryCodePicker country_picker;
    ImageView backBtn;
    Double pickup_lat = 0.0, pickup_lng = 0.0, destination_lat = 0.0, destination_lng = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.setLocale(this, PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));
        setContentView(R.layout.activity_add_mobile_money_payment);

        telephone_field = (EditText) findViewById(R.id.telephone_field);
        country_picker = (CountryCodePicker) findViewById(R.id.country_picker);
        save_method = (CircularProgressButton) findViewById(R.id.AMMP_btn);
        backBtn = (ImageView) findViewById(R.id.backBtn);

        backBtn.setOnClickListener(v -> {
            onBackPressed();
        });

        save_method.setOnClickListener(v -> validatePhone());

        Bundle b = getIntent().getExtras();

        // Bundle.getString returns null for a missing key and getDouble returns 0.0, so a bundle
        // that lacks some keys leaves those fields null or 0.0.
        if (b != null) {
            pickup_text = b.getString("pickup_text");
            destination_text = b.getString("destination_text");
            pickup_lat = b.getDouble("pickup_lat");
            pickup_lng = b.getDouble("pickup_lng");
            destination_lat = b.getDouble("destination_lat");
            destination_lng = b.getDouble("destination_lng");
        }

    }

    private void validatePhone() {
        // Both checks must pass: the picker value plus the typed digits must satisfy
        // AppUtils.isValidPhone, and the typed digits alone must pass isMtnNumber. Failing either
        // shows the invalid-telephone snackbar, and nothing is sent.
        if (!AppUtils.isValidPhone(country_picker.getFullNumberWithPlus() + telephone_field.getText().toString()) || !isMtnNumber(telephone_field.getText().toString())) {
            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), R.string.invalid_telephone, Snackbar.LENGTH_LONG);
            snackbar.show();
        } else {
            confirmContinue();
        }
    }

    /**
     * Looks only at the typed local digits, without the country code, so "781234567" passes while
     * "0781234567" fails because of its leading zero.
     */
    private boolean isMtnNumber(String s) {

        if (s.startsWith("78")) {
            return true;
        }

        return false;
    }


    private void confirmContinue() {
        MaterialDialog.Builder mBuilder = new MaterialDialog.Builder(this);
        // The content string takes two arguments, the picker value and the typed digits. Only the
        // positive button continues to sendCodeRequest, and a JSONException while building the
        // body is printed, so nothing is sent in that case.
        mBuilder.title(R.string.confirm_number)
                .content(String.format(getString(R.string.send_sms_confirmation), country_picker.getFullNumberWithPlus(), telephone_field.getText().toString()))
                .positiveText(R.string.yes_text)
                .negativeText(R.string.no_text)
                .onPositive((dialog, which) -> {
                    try {
                        sendCodeRequest();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                })
                .show();
    }


    private void sendCodeRequest() throws JSONException {
        // Without a connection only a snackbar appears. Otherwise the button's progress animation
        // starts here and is reverted by the error listener and by a non-null response.
        if (AppUtils.isConnectionAvailable(this)) {

            save_method.startAnimation();

            String url = AppConstants.HOST_V2 + "/payment/verify/telephone";
            JSONObject postData = new JSONObject();

            postData.put("telephone", country_picker.getFullNumberWithPlus() + telephone_field.getText().toString());

            // Volley delivers both listeners on the main thread by default, so they can update
            // views directly; a JSONException from processCodeResponce is caught and printed.
            JsonObjectRequest jsonOReq = new JsonObjectRequest(Request.Method.POST, url, postData, response -> {

                if (response == null) {
                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT);
                    snackbar.show();
                } else {
                    save_method.revertAnimation();
                    try {
                        processCodeResponce(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }, error -> {
                save_method.revertAnimation();
                Log.e(TAG, "Error: " + error.getMessage());
                Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT);
                snackbar.show();
            }) {


                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Accept", "application/json");
                    headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(AddMobileMoneyPayment.this));
                    return headers;
                }

            };
            // A maximum retry count of -1 leaves no retry attempt, so the first failure goes
            // straight to the error listener.
            jsonOReq.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MyApplication.getInstance().addToRequestQueue(jsonOReq);

        } else {
            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), R.string.no_internet, Snackbar.LENGTH_LONG);
            snackbar.show();
        }
    }


    /**
     * Reads "status" and, for anything other than "success", shows the server's "message" in a
     * dialog. A missing key throws a JSONException, which the response listener prints.
     */
    private void processCodeResponce(JSONObject response) throws JSONException {

        if (response.getString("status").equals("success")) {

            proceedToVerification();

        } else {
            MaterialDialog.Builder mBuilder = new MaterialDialog.Builder(this);
            mBuilder.title(R.string.oops_text).content(response.getString("message")).positiveText(R.string.ok_text).show();
        }

    }

    /**
     * Rebuilds the number from the picker and the field in the same way as the request body, and
     * forwards all six trip extras unchanged; this activity is not finished.
     */
    private void proceedToVerification() {

        Intent i = new Intent(this, VerifyMobilePayment.class);
        i.putExtra("telephone", country_picker.getFullNumberWithPlus() + telephone_field.getText().toString());
        i.putExtra("pickup_text", pickup_text);
        i.putExtra("pickup_lat", pickup_lat);
        i.putExtra("pickup_lng", pickup_lng);
        i.putExtra("destination_text", destination_text);
        i.putExtra("destination_lat", destination_lat);
        i.putExtra("destination_lng", destination_lng);
        startActivity(i);

    }


}
