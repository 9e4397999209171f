/*
 * Signs a user in with a phone number and password. On success it caches the returned profile and
 * session in preferences and opens RideMain as the only activity in the task. On creation it asks
 * Firebase for the instance ID token and saves it, and login later reads the saved token and sends
 * it with the credentials. Validation checks the phone first, then the password, and only then
 * checks connectivity and posts to the auth host's login endpoint. A blocking progress dialog
 * stays up until the request's success or error callback hides it.
 */
package rw.vw.communitycarsharing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.iid.FirebaseInstanceId;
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

public class GetStarted extends AppCompatActivity {

    private static final String TAG = "GetStartedActivity";

    CountryCodePicker country_picker;
    EditText telephone_field;
    EditText password_field;
    Button sign_in_btn;
    /**
     * Not cancellable by back or by an outside touch, so only the request callbacks hide it.
     */
    MaterialDialog progressLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String locale = PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this);
        LocaleHelper.setLocale(this, locale);

        setContentView(R.layout.activity_get_started);
        country_picker = findViewById(R.id.country_picker);
        telephone_field = findViewById(R.id.telephone_field);
        password_field = findViewById(R.id.password_field);
        sign_in_btn = findViewById(R.id.sign_in_btn);

        progressLoader = new MaterialDialog.Builder(this)
                .title(R.string.signing_in)
                .content(R.string.wait_a_moment)
                .progress(true, 0)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .build();

        // The token request is asynchronous. login sends whatever token the preferences hold at
        // the moment of the tap, which may not yet be this run's token.
        getFCMToken();

        sign_in_btn.setOnClickListener(view -> {
            validateInputs();
        });
    }

    private void validateInputs() {
        // The picker's full number with plus is joined directly to the typed digits. login builds
        // the same concatenation for the body, so the validated value is exactly the posted one.
        // An invalid phone is reported before the password is checked.
        if (AppUtils.isValidPhone(country_picker.getFullNumberWithPlus() + telephone_field.getText().toString())) {
            // Runs only after the phone passes, with the arguments 8 and 25, so at most one error
            // is shown per tap.
            if (AppUtils.isValidPassword(password_field.getText().toString(), 8, 25)) {
                try {
                    login();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                new MaterialDialog.Builder(this)
                        .title(R.string.oops_text)
                        .content(R.string.password_regex)
                        .positiveText(R.string.ok_text)
                        .show();
            }
        } else {
            Snackbar.make(findViewById(android.R.id.content), R.string.eneter_valid_phone_number, Snackbar.LENGTH_SHORT)
                    .show();
        }
    }

    private void login() throws JSONException {
        if (AppUtils.isConnectionAvailable(this)) {
            progressLoader.show();
            String url = AppConstants.AUTH_HOST + "/login";
            JSONObject json = new JSONObject();
            json.put("telephone", country_picker.getFullNumberWithPlus() + telephone_field.getText().toString());
            json.put("password", password_field.getText().toString());
            // Reads the token last saved by getFCMToken's listener. If that listener has not fired
            // yet, the request is still sent with the earlier stored value.
            json.put("fcm_token", PreferenceUtils.getUserFCMToken(GetStarted.this));
            json.put("lang", PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                    url, json,
                    response -> {
                        progressLoader.hide();
                        if (response == null) {
                            Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT)
                                    .show();
                        } else {
                            try {
                                processResponce(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    error -> {
                        progressLoader.hide();
                        Log.e(TAG, "Error: " + error.getMessage());

                        Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT)
                                .show();
                    }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Accept", "application/json");
                    // Only the Accept header is set; this request carries no Authorization header.
                    return headers;
                }
            };

            // A retry count of -1 leaves no attempt after the first timeout, so the login POST is
            // sent once.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MyApplication.getInstance().addToRequestQueue(jsonObjReq);
        } else {
            Snackbar.make(findViewById(android.R.id.content), R.string.internet_error, Snackbar.LENGTH_SHORT)
                    .show();
        }
    }

    private void processResponce(JSONObject response) throws JSONException {
        if (response.getString("status").equals("success")) {
            // Each field is read with getString or getJSONArray, which throw when the key is
            // missing. In that case the fields saved before the missing one stay stored, the
            // exception is printed in the callback, and RideMain is not opened.
            JSONObject payload = response.getJSONObject("payload");
            PreferenceUtils.updateUserKey(payload.getString("user_key"), this);
            PreferenceUtils.updateAuthToken(payload.getString("auth_token"), this);
            PreferenceUtils.updateUserFirstName(payload.getString("first_name"), this);
            PreferenceUtils.updateUserLastName(payload.getString("last_name"), this);
            PreferenceUtils.updateUserEmail(payload.getString("email"), this);
            PreferenceUtils.updateUserTelephone(payload.getString("telephone"), this);
            PreferenceUtils.updateUserAvatar(payload.getString("avatar"), this);
            PreferenceUtils.updateUserCallConsent(payload.getString("call_consent"), this);
            // The payment methods array is stored as JSON text.
            // RideTripSummary.activePaymentMethod parses the text from getUserPaymentMethods back
            // into an array of objects with active and name fields.
            PreferenceUtils.updateUserPaymentMethods(payload.getJSONArray("payment_methods").toString(), this);

            Intent intent = new Intent(GetStarted.this, RideMain.class);
            // NEW_TASK with CLEAR_TASK makes RideMain the only activity in the task, so back does
            // not return to the sign-in screen.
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

    private void getFCMToken() {
        // The success listener is scoped to this activity, so the Tasks API removes it when the
        // activity stops. A token that arrives after that is not saved here, and nothing handles
        // failure.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(this, instanceIdResult -> {
                    String mToken = instanceIdResult.getToken();
                    PreferenceUtils.updateUserFCMToken(mToken, GetStarted.this);
                });
    }
}
