/*
 * Lets the user change the stored Move ID after confirming with their password. onCreate fills in
 * the current ID, and the save button runs validateInputs. On success, updateMoveID posts JSON
 * through the application's Volley queue, and processResponce stores the new ID and the company
 * details from the reply in preferences.
 */
package rw.vw.communitycarsharing.activity;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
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

public class EditMoveID extends AppCompatActivity {

    private static final String TAG = "EditMoveIDActivity";

    ImageView back;
    EditText move_id_field;
    TextInputEditText password_field;

    CircularProgressButton saveMoveId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to English when no language is stored, and is applied before the layout is
        // inflated.
        String locale = PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this);
        LocaleHelper.setLocale(this, locale);

        setContentView(R.layout.activity_edit_move_id);
        back = findViewById(R.id.back);
        move_id_field = findViewById(R.id.move_id_field);
        saveMoveId = findViewById(R.id.saveMoveId);
        password_field = findViewById(R.id.password_field);

        back.setOnClickListener(view -> {
            onBackPressed();
        });
        saveMoveId.setOnClickListener(view -> {
            validateInputs();
        });
        prefillInfo();
    }

    private void prefillInfo() {
        move_id_field.setText(PreferenceUtils.getMoveID(EditMoveID.this));
    }

    private void validateInputs() {
        // A Move ID must be exactly 7 characters. The password is checked with bounds 8 and 25,
        // and a failure shows the password rule in a dialog rather than a snackbar.
        if (move_id_field.getText().toString().length() == 7) {
            if (AppUtils.isValidPassword(password_field.getText().toString(), 8, 25)) {
                try {
                    updateMoveID();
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
            Snackbar.make(findViewById(android.R.id.content), "Please enter a valid Move ID", Snackbar.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Posts the new ID and the password with bearer auth, and the button spins until a reply or
     * error arrives. Without a connection nothing is sent and a snackbar appears instead.
     */
    private void updateMoveID() throws JSONException {
        if (AppUtils.isConnectionAvailable(this)) {
            saveMoveId.startAnimation();
            String url = AppConstants.HOST_V1 + "/update/user/moveid";
            JSONObject json = new JSONObject();
            json.put("user_key", PreferenceUtils.getUserKey(EditMoveID.this));
            json.put("move_id", move_id_field.getText().toString());
            json.put("password", password_field.getText().toString());
            json.put("lang", PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                    url, json,
                    response -> {
                        // A JSON error from a non-null reply is only printed, so the user then
                        // sees no message.
                        if (response == null) {
                            Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT)
                                    .show();
                        } else {
                            saveMoveId.revertAnimation();
                            try {
                                processResponce(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    error -> {
                        saveMoveId.revertAnimation();
                        Log.e(TAG, "Error: " + error.getMessage());

                        Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT)
                                .show();
                    }) {

                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Accept", "application/json");
                    headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(EditMoveID.this));
                    return headers;
                }
            };

            // A zero timeout and a max retry count of -1 mean a single attempt with no retry.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Adding request to request queue
            MyApplication.getInstance().addToRequestQueue(jsonObjReq);
        } else {
            Snackbar.make(findViewById(android.R.id.content), R.string.internet_error, Snackbar.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Only status "saved" stores the ID together with the company name, key and address from
     * payload. The account is stored as active "no" while payload.pending is true and "yes"
     * otherwise. Any missing key throws JSONException before the success dialog appears; that
     * dialog's OK closes the screen.
     */
    private void processResponce(JSONObject response) throws JSONException {
        if (response.getString("status").equals("saved")) {
            //save the user values in persistence
            PreferenceUtils.updateUserMoveID(this.move_id_field.getText().toString(), this);
            //process company details
            JSONObject company_Object = response.getJSONObject("payload");
            PreferenceUtils.updateUserCompanyName(company_Object.getString("company_name"), this);
            PreferenceUtils.updateUserCompanyKey(company_Object.getString("company_key"), this);
            PreferenceUtils.updateUserCompanyAddress(company_Object.getString("company_address"), this);
            PreferenceUtils.updateUserAccountActive(company_Object.getBoolean("pending") ? "no" : "yes", this);

            new MaterialDialog.Builder(this)
                    .title(R.string.great_stuff)
                    .content(response.getString("message"))
                    .positiveText(R.string.ok_text)
                    .onPositive((dialog, which) -> {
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
