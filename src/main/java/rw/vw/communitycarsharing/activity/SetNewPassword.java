/*
 * Last step of a password reset. The user enters a new password twice, and it is posted, with a
 * user key taken from the launching intent, to the auth host's set-new-password endpoint. The
 * request carries only an Accept header, with no auth token. A successful reply sends the user to
 * GetStarted with the task cleared, to sign in with the new password. A failure shows the server's
 * message and leaves the form as it is.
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

public class SetNewPassword extends AppCompatActivity {

    private static final String TAG = "SetNewPasswordActivity";

    EditText password_field;
    EditText confirm_password_field;
    Button save_password_btn;
    MaterialDialog progressLoader;
    /**
     * Starts empty and is replaced from the intent's "user_key" extra. If extras exist but lack
     * that key, getString returns null, and JSONObject.put then leaves user_key out of the body.
     */
    String user_key = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String locale = PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this);
        LocaleHelper.setLocale(this, locale);

        setContentView(R.layout.activity_set_new_password);
        password_field = findViewById(R.id.password_field);
        confirm_password_field = findViewById(R.id.confirm_password_field);
        save_password_btn = findViewById(R.id.save_password_btn);

        progressLoader = new MaterialDialog.Builder(this)
                .title(R.string.saving_password)
                .content(R.string.wait_a_moment)
                .progress(true, 0)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .build();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            user_key = extras.getString("user_key");
        }

        save_password_btn.setOnClickListener(view -> {
            validateInputs();
        });
    }

    private void validateInputs() {
        // The rules check runs before the match check, so a password that breaks the rules gets
        // the rules dialog even when the two fields differ. Only the first field is checked
        // against the rules, since a matching confirmation is the same text.
        if (AppUtils.isValidPassword(password_field.getText().toString(), 8, 25)) {
            // The comparison is exact, with no trimming, so a trailing space in either field makes
            // them differ.
            if (password_field.getText().toString().equals(confirm_password_field.getText().toString())) {
                try {
                    saveNewPassword();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Snackbar.make(findViewById(android.R.id.content), R.string.passwords_do_not_match, Snackbar.LENGTH_SHORT)
                        .show();
            }
        } else {
            new MaterialDialog.Builder(this)
                    .title(R.string.oops_text)
                    .content(R.string.password_regex)
                    .positiveText(R.string.ok_text)
                    .show();
        }
    }

    private void saveNewPassword() throws JSONException {
        // Offline taps only show the internet error snackbar; nothing is queued.
        if (AppUtils.isConnectionAvailable(this)) {
            progressLoader.show();
            String url = AppConstants.AUTH_HOST + "/set/new/password";
            JSONObject json = new JSONObject();
            json.put("user_key", user_key);
            json.put("password", password_field.getText().toString());
            json.put("lang", PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                    url, json,
                    response -> {
                        progressLoader.hide();
                        // A null body gets the same connection error snackbar as a failed request.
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
                    return headers;
                }
            };

            // A retry count of -1 leaves no attempt after the first timeout, so the reset is sent
            // once.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MyApplication.getInstance().addToRequestQueue(jsonObjReq);
        } else {
            Snackbar.make(findViewById(android.R.id.content), R.string.internet_error, Snackbar.LENGTH_SHORT)
                    .show();
        }
    }

    private void processResponce(JSONObject response) throws JSONException {
        // Nothing from the payload is stored; the user must sign in again on GetStarted. Clearing
        // the task removes the earlier screens from the back stack.
        if (response.getString("status").equals("success")) {
            Intent intent = new Intent(SetNewPassword.this, GetStarted.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            // A missing message key makes getString throw, so in that case no dialog appears and
            // the exception is only printed.
            new MaterialDialog.Builder(this)
                    .title(R.string.oops_text)
                    .content(response.getString("message"))
                    .positiveText(R.string.ok_text)
                    .show();
        }
    }
}
