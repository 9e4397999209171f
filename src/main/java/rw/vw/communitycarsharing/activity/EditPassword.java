/*
 * Lets a signed-in user change their password. The save button checks both fields, then posts the
 * user key, current password, new password and language to the auth host's update-password
 * endpoint, with the stored auth token as a Bearer header. A blocking progress dialog covers the
 * screen while the request runs, and both the success and the error callback hide it. The reply's
 * status field decides what comes next: a success dialog that leaves the screen, or an error
 * dialog showing the server's message.
 */
package rw.vw.communitycarsharing.activity;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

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

public class EditPassword extends AppCompatActivity {

    private static final String TAG = "EditPasswordActivity";

    ImageView backBtn;
    EditText current_password_field;
    EditText new_password_field;
    Button save_password_btn;
    /**
     * Built once in onCreate and reused for every save. It cannot be cancelled by back or by an
     * outside touch, so only the request callbacks close it.
     */
    MaterialDialog progressLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to "en" when no language is saved. It runs before setContentView, so any
        // locale change LocaleHelper makes is in place when the layout's strings are inflated.
        String locale = PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this);
        LocaleHelper.setLocale(this, locale);

        setContentView(R.layout.activity_edit_password);
        backBtn = findViewById(R.id.backBtn);
        current_password_field = findViewById(R.id.current_password_field);
        new_password_field = findViewById(R.id.new_password_field);
        save_password_btn = findViewById(R.id.save_password_btn);

        progressLoader = new MaterialDialog.Builder(this)
                .title(R.string.saving_password)
                .content(R.string.wait_a_moment)
                .progress(true, 0)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .build();

        backBtn.setOnClickListener(view -> {
            onBackPressed();
        });
        save_password_btn.setOnClickListener(view -> {
            validateInputs();
        });
    }

    private void validateInputs() {
        // Both the current and the new password must pass isValidPassword with the arguments 8 and
        // 25. If either fails, one shared dialog appears without naming the field, and no request
        // is sent.
        if (AppUtils.isValidPassword(current_password_field.getText().toString(), 8, 25)
                && AppUtils.isValidPassword(new_password_field.getText().toString(), 8, 25)) {
            // The JSONException can only come from building the request body in updatePassword,
            // and it is only printed to the log.
            try {
                updatePassword();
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
    }

    private void updatePassword() throws JSONException {
        // Connectivity is checked first, so an offline tap shows the internet error snackbar
        // instead of queuing a request.
        if (AppUtils.isConnectionAvailable(this)) {
            progressLoader.show();
            String url = AppConstants.AUTH_HOST + "/update/password";
            JSONObject json = new JSONObject();
            json.put("user_key", PreferenceUtils.getUserKey(EditPassword.this));
            json.put("current_password", current_password_field.getText().toString());
            json.put("new_password", new_password_field.getText().toString());
            // Uses the same "en" fallback as onCreate, so the server is told the language the
            // screen is shown in.
            json.put("lang", PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                    url, json,
                    response -> {
                        progressLoader.hide();
                        // A null body is treated like a network failure and gets the same
                        // connection error snackbar as the error callback.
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
                    // Unlike the login and reset requests in this code, this one carries the
                    // stored auth token as a Bearer header.
                    headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(EditPassword.this));
                    return headers;
                }
            };

            // With a maximum retry count of -1, Volley's DefaultRetryPolicy has no attempt left
            // after the first timeout. The POST is therefore sent once and never re-sent.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MyApplication.getInstance().addToRequestQueue(jsonObjReq);
        } else {
            Snackbar.make(findViewById(android.R.id.content), R.string.internet_error, Snackbar.LENGTH_SHORT)
                    .show();
        }
    }

    private void processResponce(JSONObject response) throws JSONException {
        // getString throws JSONException when status or message is missing. The response callback
        // catches and prints it, so in that case neither dialog appears.
        if (response.getString("status").equals("success")) {
            new MaterialDialog.Builder(this)
                    .title(R.string.great_stuff)
                    .content(response.getString("message"))
                    .positiveText(R.string.ok_text)
                    .onPositive((dialog, which) -> {
                        // Only confirming the success dialog leaves the screen, through the normal
                        // back navigation.
                        onBackPressed();
                    })
                    .show();
        } else {
            new MaterialDialog.Builder(this)
                    .title(R.string.oops_text)
                    .content(response.getString("message"))
                    .positiveText(R.string.ok_text)
                    .show();
        }
    }
}
