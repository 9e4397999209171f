/*
 * Settings screen that shows the stored profile, saved places and language choice, and lets the
 * user change them, toggle whether drivers may call, open web pages and delete the account. Most
 * values come from PreferenceUtils, and prefillInfo copies them into the views on create and again
 * on every resume, so edits made in the screens this one launches show up on return. All three
 * server calls follow one pattern: check connectivity, post a JSON body with the user key and
 * language, add a bearer token header and queue the request on the application-wide Volley queue.
 * The call-permission switch changes on screen first, and redoCheck flips it back whenever the
 * server does not confirm the change.
 */
package rw.vw.communitycarsharing.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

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

public class AppSettings extends AppCompatActivity {
    private static final String TAG = "AppSettingsActivity";

    ImageView avatar, backBtn;
    TextView username_field, email_field, terms_and_conditions, privacy_policy, visit_website, delete_account, sendFeedback, editMoveID;
    TextView schoolAddress, homeAddress, workAddress;
    TextView schoolActualAddress, homeActualAddress, workActualAddress;
    Switch allow_driver_calling;
    /**
     * Kept in a field so redoCheck can detach it and then attach the same instance again after
     * flipping the switch in code.
     */
    private CompoundButton.OnCheckedChangeListener mListener;
    TextView editPassword;
    /**
     * Set to "home", "work" or "school" by the matching row's click listener just before
     * goAddPlace reads it; it stays empty until a row is tapped.
     */
    String address_chosen = "";
    /**
     * Built once in onCreate and not cancelable, it is shown only while the delete-account request
     * is in flight and is hidden by that request's listeners.
     */
    MaterialDialog progressLoader;

    ConstraintLayout editProfile;

    TextView language_eng, language_fre, language_kin;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved language, or "en" when none is stored, is applied before setContentView so the
        // layout inflates with strings of that locale; changeLanguage relies on this when it
        // recreates the activity.
        LocaleHelper.setLocale(AppSettings.this, PreferenceUtils.getLanguagePreference(AppSettings.this) == null ? "en" : PreferenceUtils.getLanguagePreference(AppSettings.this));

        setContentView(R.layout.activity_settings);

        avatar = (ImageView) findViewById(R.id.profilepic);
        username_field = (TextView) findViewById(R.id.username_field);
        email_field = (TextView) findViewById(R.id.email_field);

        terms_and_conditions = (TextView) findViewById(R.id.terms_and_conditions);
        privacy_policy = (TextView) findViewById(R.id.privacy_policy);
        visit_website = (TextView) findViewById(R.id.visit_website);
        delete_account = (TextView) findViewById(R.id.delete_account);

        homeActualAddress = (TextView) findViewById(R.id.homeActualAddress);
        workActualAddress = (TextView) findViewById(R.id.workActualAddress);
        schoolActualAddress = (TextView) findViewById(R.id.schoolActualAddress);
        editMoveID = (TextView) findViewById(R.id.editMoveID);

        sendFeedback = (TextView) findViewById(R.id.sendFeedback);

        allow_driver_calling = (Switch) findViewById(R.id.switch1);

        language_eng = findViewById(R.id.language_eng);
        language_fre = findViewById(R.id.language_fre);
        language_kin = findViewById(R.id.language_kin);

        progressLoader = new MaterialDialog.Builder(AppSettings.this)
                .title("Deleting account")
                .content("Wait a moment ...")
                .progress(true, 0)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .build();

        editProfile = (ConstraintLayout) findViewById(R.id.editProfile);
        editProfile.setOnClickListener(view -> {
            goEditAccount();
        });

        // Each place row records which slot it edits before launching AddPlace, which receives
        // that value as the "chosen_address" extra.
        workAddress = findViewById(R.id.workAddress);
        workAddress.setOnClickListener(view -> {
            address_chosen = "work";
            goAddPlace();
        });
        homeAddress = findViewById(R.id.homeAddress);
        homeAddress.setOnClickListener(view -> {
            address_chosen = "home";
            goAddPlace();
        });
        schoolAddress = findViewById(R.id.schoolAddress);
        schoolAddress.setOnClickListener(view -> {
            address_chosen = "school";
            goAddPlace();
        });

        backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(view -> {
            onBackPressed();
        });

        editPassword = (TextView) findViewById(R.id.editPassword);
        editPassword.setOnClickListener(view -> {
            goEditPassword();
        });

        // openWeb appends these paths to AppConstants.APP_DOMAIN, so "/" opens the site root.
        terms_and_conditions.setOnClickListener(view -> {
            openWeb("/terms-and-conditions");
        });
        privacy_policy.setOnClickListener(view -> {
            openWeb("/privacy-policy");
        });
        visit_website.setOnClickListener(view -> {
            openWeb("/");
        });
        delete_account.setOnClickListener(view -> {
            confirmDeletion();
        });
        editMoveID.setOnClickListener(view -> {
            goToEditMoveID();
        });
        sendFeedback.setOnClickListener(view -> {
            goToSendFeedback();
        });

        // The stored consent sets the checked state: "yes" checks the switch, "no" or any other
        // stored value unchecks it, and no stored value at all checks it by default. This runs
        // before the listener is attached, so restoring the state sends nothing to the server.
        allow_driver_calling.setChecked(PreferenceUtils.getUserCallConsent(AppSettings.this) != null && PreferenceUtils.getUserCallConsent(AppSettings.this).equals("yes"));
        if (PreferenceUtils.getUserCallConsent(AppSettings.this) == null) {
            allow_driver_calling.setChecked(true);
        }

        // Every user toggle goes straight to the server; a JSON error while building the body is
        // only printed.
        mListener = (buttonView, isChecked) -> {
            try {
                reactToCheck(isChecked);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        };

        allow_driver_calling.setOnCheckedChangeListener(mListener);

        language_kin.setOnClickListener(view -> {
            changeLanguage("kin");
        });

        language_fre.setOnClickListener(view -> {
            changeLanguage("fre");
        });

        language_eng.setOnClickListener(view -> {
            changeLanguage("en");
        });

        prefillInfo();
    }


    @Override
    public void onResume() {
        super.onResume();

        // Preferences are read again each time the screen returns to the foreground, so a name,
        // avatar or place edited in EditAccount or AddPlace appears without restarting this
        // activity.
        prefillInfo();

        Log.e(TAG, "Activity resumed");
    }


    /**
     * Moves the checkmark to the tapped language, stores the choice, rebuilds the activity so
     * onCreate applies the new locale, and then reports the choice to the server. recreate() does
     * not end this method, so the request below is still queued and reads the value just stored.
     */
    private void changeLanguage(String lang) {
        switch (lang){
            case "en":
                language_eng.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.paymentselected,0);
                language_kin.setCompoundDrawablesWithIntrinsicBounds(0,0, 0,0);
                language_fre.setCompoundDrawablesWithIntrinsicBounds(0,0, 0,0);
                break;
            case "kin":
                language_kin.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.paymentselected,0);
                language_eng.setCompoundDrawablesWithIntrinsicBounds(0,0, 0,0);
                language_fre.setCompoundDrawablesWithIntrinsicBounds(0,0, 0,0);
                break;
            case "fre":
                language_fre.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.paymentselected,0);
                language_eng.setCompoundDrawablesWithIntrinsicBounds(0,0, 0,0);
                language_kin.setCompoundDrawablesWithIntrinsicBounds(0,0, 0,0);
                break;
        }

        // The choice must be stored before recreate and the server call, because both onCreate and
        // updateLanguageOnServer read the language from preferences.
        PreferenceUtils.updateLanguagePreference(lang, AppSettings.this);

        recreate();

        //send the new preference to the server
        try {
            updateLanguageOnServer();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Posts the stored language under both "language" and "lang". A non-null response needs no
     * further handling; only a null response or an error shows a connection message, and with no
     * connectivity nothing is sent.
     */
    private void updateLanguageOnServer() throws JSONException {



        if (AppUtils.isConnectionAvailable(AppSettings.this)) {

            String endPoint = AppConstants.HOST_V2 + "/update/user/language/preference";

            JSONObject params = new JSONObject();
            params.put("user_key", PreferenceUtils.getUserKey(AppSettings.this));
            params.put("language", PreferenceUtils.getLanguagePreference(AppSettings.this));
            params.put("lang", PreferenceUtils.getLanguagePreference(AppSettings.this) == null ? "en" : PreferenceUtils.getLanguagePreference(AppSettings.this));

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, endPoint, params,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            if (response == null) {
                                Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();

                                return;
                            }

                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    Log.e(TAG, "Error: " + error.getMessage());

                    Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();

                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();

                    headers.put("Accept", "application/json");
                    headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(AppSettings.this));

                    return headers;
                }

            };

            // With -1 as the maximum retry count, Volley makes no second attempt, so a failed call
            // goes straight to the error listener.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    -1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Adding request to request queue
            MyApplication.getInstance().addToRequestQueue(jsonObjReq);

        } else {
            Snackbar.make(findViewById(android.R.id.content), R.string.internet_error, Snackbar.LENGTH_SHORT).show();
        }
    }


    /**
     * Called after the switch has already changed, so isChecked is the new wanted state, sent as
     * action 1 for allowed and 0 for refused. Each failure path calls redoCheck to put the switch
     * back: no connectivity, a null response, a network error or a "failed" status. Only a
     * confirmed update is saved locally, by processCallConsentResponce.
     */
    private void reactToCheck(boolean isChecked) throws JSONException {


        if (AppUtils.isConnectionAvailable(AppSettings.this)) {

            String endPoint = AppConstants.HOST_V2 + "/update/user/call/permission";

            JSONObject params = new JSONObject();
            params.put("user_key", PreferenceUtils.getUserKey(AppSettings.this));
            params.put("action", isChecked ? 1 : 0);
            params.put("lang", PreferenceUtils.getLanguagePreference(AppSettings.this) == null ? "en" : PreferenceUtils.getLanguagePreference(AppSettings.this));

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, endPoint, params,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            if (response == null) {
                                Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();

                                //toggle the checkbox back to initial setup
                                redoCheck();

                                return;
                            }


                            // A missing "status" or "message" key throws here and is only printed,
                            // which leaves the switch in its new state and the stored consent
                            // unchanged.
                            try {
                                processCallConsentResponce(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    Log.e(TAG, "Error: " + error.getMessage());

                    //toggle the checkbox back to initial setup
                    redoCheck();

                    Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();

                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();

                    headers.put("Accept", "application/json");
                    headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(AppSettings.this));

                    return headers;
                }

            };

            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    -1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Adding request to request queue
            MyApplication.getInstance().addToRequestQueue(jsonObjReq);

        } else {
            // The switch is reverted because no request was sent, so it shows the stored state
            // again.
            redoCheck();
            Snackbar.make(findViewById(android.R.id.content), R.string.internet_error, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Inverts the current state, which undoes exactly one toggle. The listener is removed first;
     * otherwise setChecked would fire reactToCheck and send a second request for the reverted
     * state.
     */
    private void redoCheck() {
        allow_driver_calling.setOnCheckedChangeListener(null);
        allow_driver_calling.setChecked(!allow_driver_calling.isChecked());
        allow_driver_calling.setOnCheckedChangeListener(mListener);
    }

    /**
     * Any status other than "failed" counts as success. The consent to save is read back from the
     * switch, which at this point still holds the user's choice, so a checked switch stores "yes".
     */
    private void processCallConsentResponce(JSONObject response) throws JSONException {

        String status = response.getString("status");

        if (status.equals("failed")) {
            new MaterialDialog.Builder(AppSettings.this)
                    .title(R.string.oops_text)
                    .content(response.getString("message"))
                    .positiveText(R.string.ok_text)
                    .show();

            //toggle the checkbox back to initial setup
            redoCheck();

        } else {
            Snackbar.make(findViewById(android.R.id.content), "Privacy settings updated.", Snackbar.LENGTH_SHORT).show();

            //update consent
            PreferenceUtils.updateUserCallConsent(allow_driver_calling.isChecked() ? "yes" : "no", AppSettings.this);
        }

    }

    private void goToSendFeedback() {
        Intent intent = new Intent(AppSettings.this, UserFeedback.class);
        startActivity(intent);
    }

    private void goToEditMoveID() {
        Intent intent = new Intent(AppSettings.this, EditMoveID.class);
        startActivity(intent);
    }

    /**
     * Deletion starts only from the dialog's positive button; the negative button just closes the
     * dialog.
     */
    private void confirmDeletion() {
        new MaterialDialog.Builder(AppSettings.this)
                .title(R.string.are_you_sure)
                .content(R.string.delete_account_explanation)
                .positiveText(R.string.yes_text)
                .negativeText(R.string.no_text)
                .onPositive((dialog, which) -> {
                    try {
                        deleteAccount();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                })
                .show();
    }

    /**
     * Shows the blocking loader, then posts the user key, this device's ANDROID_ID and the
     * language. Unlike the other two calls, it uses Volley's default timeout. The error listener
     * hides the loader and shows a connection message; with no connectivity the loader is never
     * shown.
     */
    private void deleteAccount() throws JSONException {

        if (AppUtils.isConnectionAvailable(AppSettings.this)) {

            progressLoader.show();

            String endPoint = AppConstants.HOST_V2 + "/delete/account";

            JSONObject params = new JSONObject();
            params.put("user_key", PreferenceUtils.getUserKey(AppSettings.this));
            params.put("device_id", Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
            params.put("lang", PreferenceUtils.getLanguagePreference(AppSettings.this) == null ? "en" : PreferenceUtils.getLanguagePreference(AppSettings.this));

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, endPoint, params,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            if (response == null) {
                                Snackbar.make(findViewById(android.R.id.content), "Could not populate map at the moment, please try again", Snackbar.LENGTH_SHORT).show();

                                return;
                            }

                            // The loader is hidden before the response is processed so the result
                            // dialog is not covered by it.
                            progressLoader.hide();

                            try {
                                processResponce(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    progressLoader.hide();

                    Log.e(TAG, "Error: " + error.getMessage());

                    Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();

                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();

                    headers.put("Accept", "application/json");
                    headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(AppSettings.this));

                    return headers;
                }

            };

            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    -1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Adding request to request queue
            MyApplication.getInstance().addToRequestQueue(jsonObjReq);

        } else {
            Snackbar.make(findViewById(android.R.id.content), R.string.internet_error, Snackbar.LENGTH_SHORT).show();
        }

    }

    /**
     * On "success" the server's message is shown, and local data is cleared only once the user
     * presses OK. Any other status shows the server's message and leaves the user signed in.
     */
    private void processResponce(JSONObject response) throws JSONException {


        String status = response.getString("status");

        if (status.equals("success")) {
            new MaterialDialog.Builder(AppSettings.this)
                    .title(R.string.account_deleted)
                    .content(response.getString("message"))
                    .positiveText(R.string.ok_text)
                    .onPositive((dialog, which) -> {
                        wipeAllEvidence();
                    })
                    .show();
        } else {
            new MaterialDialog.Builder(AppSettings.this)
                    .title(R.string.oops_text)
                    .content(response.getString("message"))
                    .positiveText(R.string.ok_text)
                    .show();
        }
    }

    /**
     * If logMEout reports false it is called once more, and that second result is not checked.
     * NEW_TASK together with CLEAR_TASK drops every activity in the task, so pressing Back from
     * GetStarted cannot return to this screen.
     */
    private void wipeAllEvidence() {

        if (!PreferenceUtils.logMEout(AppSettings.this)) {
            //failed to logout
            PreferenceUtils.logMEout(AppSettings.this);
        }

        Intent intent = new Intent(AppSettings.this, GetStarted.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW for it; for example, APP_DOMAIN plus
     * "/terms-and-conditions".
     */
    private void openWeb(String page) {
        String url = AppConstants.APP_DOMAIN + page;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

     /**
      * Copies stored profile fields into the views. Glide loads the avatar from PICTURES_HOST plus
      * the stored avatar path, crops it to a circle and shows R.drawable.avatar until the image
      * loads.
      */
     private void prefillInfo() {

        username_field.setText(PreferenceUtils.getUserFirstName(AppSettings.this) + " " + PreferenceUtils.getUserLastName(AppSettings.this));
        email_field.setText(PreferenceUtils.getUserEmail(AppSettings.this));

        Glide.with(AppSettings.this).load(AppConstants.PICTURES_HOST + PreferenceUtils.getUserAvatar(AppSettings.this))
                .apply(RequestOptions
                        .circleCropTransform()
                        .placeholder(R.drawable.avatar))
                .into(avatar);


        // A place row switches to its edit label and reveals the saved text only when text is
        // stored. Nothing here hides a row again, so once a row is shown it stays shown for the
        // life of this activity.
        if (PreferenceUtils.getAddressHomeText(AppSettings.this) != null) {
            homeAddress.setText(R.string.edit_home);

            homeActualAddress.setVisibility(View.VISIBLE);
            homeActualAddress.setText(PreferenceUtils.getAddressHomeText(AppSettings.this));
        }

        if (PreferenceUtils.getAddressWorkText(AppSettings.this) != null) {
            workAddress.setText(R.string.edit_work);

            workActualAddress.setVisibility(View.VISIBLE);
            workActualAddress.setText(PreferenceUtils.getAddressWorkText(AppSettings.this));
        }

        // The school row reads the address stored under the airport key.
        if (PreferenceUtils.getAddressAirportText(AppSettings.this) != null) {
            schoolAddress.setText(R.string.edit_school);

            schoolActualAddress.setVisibility(View.VISIBLE);
            schoolActualAddress.setText(PreferenceUtils.getAddressAirportText(AppSettings.this));
        }


        // The Move ID editor is shown only when the last service used was "share". The null check
        // comes before equals, so a missing value leaves the editor hidden.
        if (PreferenceUtils.getUserLastServiceUsed(AppSettings.this) != null && PreferenceUtils.getUserLastServiceUsed(AppSettings.this).equals("share")) {
            editMoveID.setVisibility(View.VISIBLE);
        }


        // Uses the same checkmark logic as changeLanguage, driven by the stored language with "en"
        // as the default; a value that matches none of the three cases leaves the icons as they
        // are.
        switch (PreferenceUtils.getLanguagePreference(AppSettings.this) == null ? "en" : PreferenceUtils.getLanguagePreference(AppSettings.this)){

            case "en":
                language_eng.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.paymentselected,0);
                language_kin.setCompoundDrawablesWithIntrinsicBounds(0,0, 0,0);
                language_fre.setCompoundDrawablesWithIntrinsicBounds(0,0, 0,0);
                break;
            case "kin":
                language_kin.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.paymentselected,0);
                language_eng.setCompoundDrawablesWithIntrinsicBounds(0,0, 0,0);
                language_fre.setCompoundDrawablesWithIntrinsicBounds(0,0, 0,0);
                break;
            case "fre":
                language_fre.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.paymentselected,0);
                language_eng.setCompoundDrawablesWithIntrinsicBounds(0,0, 0,0);
                language_kin.setCompoundDrawablesWithIntrinsicBounds(0,0, 0,0);
                break;
        }

    }

    /**
     * Reads address_chosen at call time, so each caller sets it first.
     */
    private void goAddPlace() {
        Intent intent = new Intent(AppSettings.this, AddPlace.class);
        intent.putExtra("chosen_address", address_chosen);
        startActivity(intent);
    }

    private void goEditAccount() {
        Intent intent = new Intent(AppSettings.this, EditAccount.class);
        startActivity(intent);
    }

    private void goEditPassword() {
        Intent intent = new Intent(AppSettings.this, EditPassword.class);
        startActivity(intent);
    }
}
