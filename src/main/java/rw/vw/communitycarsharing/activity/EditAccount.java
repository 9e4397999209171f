/*
 * Lets a signed-in user edit name, email, phone and profile picture, starting from the values held
 * in PreferenceUtils and sending changes to the server. Text edits reveal the save button. Tapping
 * it runs validateInputs, which on success posts JSON through the application's Volley queue, and
 * processResponce then writes the accepted values back to preferences. The picture takes a
 * separate path: openSelector, after a storage-permission round trip if needed, launches the
 * Matisse picker. onActivityResult passes the pick to a square cropper and then to uploadImage,
 * whose MakePostImages task posts a multipart form off the main thread and hands the reply to
 * processAvatarResponce. The fields pickedImageUri and didTextChange carry state between these
 * steps.
 */
package rw.vw.communitycarsharing.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.hbb20.CountryCodePicker;
import com.theartofdev.edmodo.cropper.CropImage;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.application.MyApplication;
import rw.vw.communitycarsharing.utils.AppConstants;
import rw.vw.communitycarsharing.utils.AppUtils;
import rw.vw.communitycarsharing.utils.MultipartUtility;
import rw.vw.communitycarsharing.utils.PreferenceUtils;
import rw.vw.communitycarsharing.utils.helpers.LocaleHelper;
import rw.vw.communitycarsharing.views.MyGlideEngine;

public class EditAccount extends AppCompatActivity {

    private static final String TAG = "EditAccountActivity";
    /**
     * Request code for the Matisse picker; onActivityResult compares against it to tell the pick
     * apart from the cropper's result.
     */
    private static final int REQUEST_CODE_CHOOSE = 1;

    ImageView backBtn;
    EditText first_name_field;
    EditText last_name_field;
    EditText email_field;
    EditText telephone_field;
    CircularProgressButton save_changes;
    CountryCodePicker country_picker;
    MaterialDialog progressLoader;
    ImageView avatar;
    Button edit_profile_picture;
    /**
     * Cropped image Uri stored by uploadImage so MakePostImages can read it later on its worker
     * thread.
     */
    Uri pickedImageUri;
    /**
     * Result list from the picker; maxSelectable(1) means only its first entry is ever used.
     */
    List<Uri> mSelected;

    /**
     * Set on the first edit so the watcher reveals the save button only once.
     */
    boolean didTextChange = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to English when no language preference is stored, and is applied before the
        // layout is inflated.
        String locale = PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this);
        LocaleHelper.setLocale(this, locale);

        setContentView(R.layout.activity_edit_account);
        backBtn = findViewById(R.id.backBtn);
        first_name_field = findViewById(R.id.first_name_field);
        last_name_field = findViewById(R.id.last_name_field);
        email_field = findViewById(R.id.email_field);
        telephone_field = findViewById(R.id.telephone_field);
        country_picker = findViewById(R.id.country_picker);
        save_changes = findViewById(R.id.save_changes);
        avatar = findViewById(R.id.profilepic);
        edit_profile_picture = findViewById(R.id.edit_profile_picture);

        // Built once and reused: MakePostImages shows it before each upload and dismisses it
        // after, and cancelable(false) stops the user from closing it mid-upload.
        progressLoader = new MaterialDialog
                .Builder(this)
                .title(R.string.uploading)
                .content("Wait a moment ...")
                .progress(true, 0)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .build();

        // Fetches the messaging token asynchronously; until it arrives, updateUserInformation
        // sends whatever token was stored earlier.
        getFCMToken();

        // Must run before the watchers are attached below, otherwise filling the fields would
        // count as an edit and reveal the save button.
        prefillInfo();

        save_changes.setOnClickListener(view -> {
            validateInputs();
        });
        edit_profile_picture.setOnClickListener(view -> {
            openSelector();
        });

        first_name_field.addTextChangedListener(textWatcher);
        last_name_field.addTextChangedListener(textWatcher);
        email_field.addTextChangedListener(textWatcher);
        telephone_field.addTextChangedListener(textWatcher);
        backBtn.setOnClickListener(view -> {
            onBackPressed();
        });
    }

    /**
     * On Android 6.0 and later the storage permission is asked for at run time. If it is not yet
     * granted, the picker opens only after onRequestPermissionsResult calls back here following a
     * grant. Older versions open the picker directly.
     */
    private void openSelector() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            } else {

                openSelectorDialog();
            }

        } else {
            openSelectorDialog();
        }
    }

    private void openSelectorDialog() {

        // Single-item picker over all media types; the chosen Uri comes back to onActivityResult
        // under REQUEST_CODE_CHOOSE.
        Matisse.from(this)
                .choose(MimeType.allOf())
                .countable(true)
                .maxSelectable(1)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .theme(R.style.Matisse_Dracula)
                .imageEngine(new MyGlideEngine())
                .forResult(REQUEST_CODE_CHOOSE);
    }


    /**
     * Checks the fields in screen order and stops at the first failure with its own snackbar, so
     * only a fully valid form reaches updateUserInformation. The phone is checked as country code
     * plus local digits; for example, +250 and 788123456 are checked as +250788123456.
     */
    private void validateInputs() {
        if (AppUtils.isValidName(first_name_field.getText().toString(), 2)) {
            if (AppUtils.isValidName(last_name_field.getText().toString(), 2)) {
                if (AppUtils.isValidEmail(email_field.getText().toString())) {
                    if (AppUtils.isValidPhone(country_picker.getFullNumberWithPlus() + telephone_field.getText().toString())) {
                        try {
                            updateUserInformation();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Snackbar.make(findViewById(android.R.id.content), R.string.eneter_valid_phone_number, Snackbar.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    Snackbar.make(findViewById(android.R.id.content), R.string.enter_valid_email, Snackbar.LENGTH_SHORT)
                            .show();
                }
            } else {
                Snackbar.make(findViewById(android.R.id.content), R.string.enter_valid_last_name, Snackbar.LENGTH_SHORT)
                        .show();
            }
        } else {
            Snackbar.make(findViewById(android.R.id.content), R.string.enter_valid_first_name, Snackbar.LENGTH_SHORT)
                    .show();
        }
    }


    /**
     * Posts the edited profile as JSON with bearer auth, and the button spins until a reply or
     * error arrives. The telephone is built the same way as in validateInputs, so the server
     * receives the value that was checked. Without a connection nothing is sent and a snackbar
     * appears instead.
     */
    private void updateUserInformation() throws JSONException {
        if (AppUtils.isConnectionAvailable(this)) {
            save_changes.startAnimation();
            String url = AppConstants.HOST_V1 + "/update/user/information";
            JSONObject json = new JSONObject();

            json.put("user_key", PreferenceUtils.getUserKey(EditAccount.this));
            json.put("first_name", first_name_field.getText().toString());
            json.put("last_name", last_name_field.getText().toString());
            json.put("email", email_field.getText().toString());
            json.put("telephone", country_picker.getFullNumberWithPlus() + telephone_field.getText().toString());
            json.put("fcm_token", PreferenceUtils.getUserFCMToken(EditAccount.this));
            // Android ID of this device, sent together with the messaging token.
            json.put("device_id", Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
            json.put("lang", PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                    url, json,
                    response -> {
                        // Only a non-null reply stops the spinner and is parsed; a missing key in
                        // it ends in the connection-error snackbar.
                        if (response == null) {
                            Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT)
                                    .show();
                        } else {
                            save_changes.revertAnimation();
                            try {
                                processResponce(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();
                            }
                        }
                    },
                    error -> {
                        save_changes.revertAnimation();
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
                    headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(EditAccount.this));
                    return headers;
                }
            };

            // A zero timeout and a max retry count of -1 mean Volley makes a single attempt and
            // does not retry.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Adding request to request queue
            MyApplication.getInstance().addToRequestQueue(jsonObjReq);
        } else {
            Snackbar.make(findViewById(android.R.id.content), R.string.internet_error, Snackbar.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Only status "saved" commits the typed values to preferences, where other screens read the
     * profile. The server's message is shown either way, and OK closes the screen on success. A
     * missing status or message key throws JSONException to the caller.
     */
    private void processResponce(JSONObject response) throws JSONException {
        if (response.getString("status").equals("saved")) {
            //save the user values in persistence
            PreferenceUtils.updateUserFirstName(this.first_name_field.getText().toString(), this);
            PreferenceUtils.updateUserLastName(this.last_name_field.getText().toString(), this);
            PreferenceUtils.updateUserEmail(this.email_field.getText().toString(), this);
            PreferenceUtils.updateUserTelephone(this.country_picker.getFullNumberWithPlus() + this.telephone_field.getText().toString(), this);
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

    /**
     * Created at construction, so it already exists when onCreate attaches it to all four fields;
     * only onTextChanged does anything.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable arg0) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            if (!didTextChange) {
                save_changes.setVisibility(View.VISIBLE);
                didTextChange = true;
            }
        }
    };

    /**
     * Fills the form from stored values and loads the avatar from PICTURES_HOST plus the stored
     * path, showing the default avatar as a placeholder.
     */
    private void prefillInfo() {
        first_name_field.setText(PreferenceUtils.getUserFirstName(EditAccount.this));
        last_name_field.setText(PreferenceUtils.getUserLastName(EditAccount.this));
        email_field.setText(PreferenceUtils.getUserEmail(EditAccount.this));
        // The phone is split only when it is stored with a leading plus. The first four characters
        // go to the country picker, and the field gets the text after the picker's code and its
        // plus sign. For example, +250788123456 gives +250 to the picker and 788123456 to the
        // field.
        if (PreferenceUtils.getUserTelephone(EditAccount.this) != null && PreferenceUtils.getUserTelephone(EditAccount.this).startsWith("+")) {
            country_picker.setFullNumber(PreferenceUtils.getUserTelephone(EditAccount.this).substring(0, 4));
            telephone_field.setText(PreferenceUtils.getUserTelephone(EditAccount.this).substring(
                    country_picker.getFullNumber().length() + 1));
        }
        Glide
                .with(EditAccount.this)
                .load(AppConstants.PICTURES_HOST + PreferenceUtils.getUserAvatar(EditAccount.this))
                .apply(RequestOptions.circleCropTransform().placeholder(R.drawable.avatar))
                .into(avatar);
    }

    private void getFCMToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(this, instanceIdResult -> {
                    // Get new Instance ID token
                    String mToken = instanceIdResult.getToken();
                    // Stored so that updateUserInformation can send it as fcm_token.
                    PreferenceUtils.updateUserFCMToken(mToken, EditAccount.this);
                });
    }

    /**
     * Request code linking the storage-permission request in openSelector to its result below.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Log.i(TAG, "onRequestPermissionResult");
        // A grant re-enters openSelector, which now finds the permission and opens the picker. A
        // denial shows a lasting snackbar whose action opens this app's system settings page.
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openSelector();
            } else {
                showSnackbar(R.string.permission_denied_explanation, R.string.settings,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Build intent that displays the App settings screen.
                                Intent intent = new Intent();
                                intent.setAction(
                                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // The settings page is addressed by the package name written out
                                // here.
                                Uri uri = Uri.fromParts("package", "rw.vw.communitycarsharing", null);
                                intent.setData(uri);
                                // NEW_TASK opens the settings screen in its own task.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
            }
        }
    }

    /**
     * LENGTH_INDEFINITE keeps the message up until it is dismissed or replaced, giving the user
     * time to tap the action.
     */
    private void showSnackbar(final int mainTextStringId, final int actionStringId,
                              View.OnClickListener listener) {
        Snackbar.make(findViewById(android.R.id.content), getString(mainTextStringId), Snackbar.LENGTH_INDEFINITE).setAction(getString(actionStringId),
                listener).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Two stages arrive here. The picker result starts the cropper with a 1:1 ratio, and the
        // cropper's own result, matched by its request code, triggers the upload. A picker result
        // that is not OK ends the flow with no message.
        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == RESULT_OK) {
            mSelected = Matisse.obtainResult(data);
            Log.d(TAG, "mSelected: " + mSelected);
            CropImage.activity(mSelected.get(0))
                    .setAspectRatio(1, 1)
                    .start(this);
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                try {
                    uploadImage(resultUri);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "succeeded " + resultUri);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // Crop errors are only logged; the user sees no message.
                Log.e(TAG, "failed " + result.getError());
            }
        }
    }

    /**
     * The Uri is kept in a field because the AsyncTask reads it later off the main thread; the
     * task starts only when a connection is available.
     */
    private void uploadImage(Uri pickedImageUri) throws JSONException {
        this.pickedImageUri = pickedImageUri;
        if (AppUtils.isConnectionAvailable(EditAccount.this)) {
            new MakePostImages().execute();
        } else {
            Snackbar.make(findViewById(android.R.id.content), R.string.internet_error, Snackbar.LENGTH_SHORT)
                    .show();
        }
    }


    /**
     * Runs the avatar upload off the main thread. An IOException is kept in exception so
     * onPostExecute can tell a lost connection from a server reply. A MalformedURLException,
     * caught first as the narrower type, is only logged and leaves exception null.
     */
    private class MakePostImages extends AsyncTask<String, Void, String> {
        private Exception exception = null;

        @Override
        protected void onPreExecute() {
            progressLoader.show();
        }

        protected String doInBackground(String... args) {
            String requestURL = AppConstants.HOST_V1 + "/update/user/avatar";
            try {
                MultipartUtility multipart = new MultipartUtility(requestURL, "UTF-8", EditAccount.this);
                multipart.addFormField("user_key", PreferenceUtils.getUserKey(EditAccount.this));
                multipart.addFilePart("input_img", new File(pickedImageUri.getPath()));
                multipart.addHeaderField("Accept", "application/json");
                multipart.addHeaderField("Authorization", "Bearer " + PreferenceUtils.getAuthToken(EditAccount.this));

                List<String> response = multipart.finish();

                Log.e(TAG, "SERVER REPLIED:");
                String finalResponse = null;
                // Each reply line is logged, but only the last one is kept and returned, so a
                // single-line JSON body comes back whole.
                for (String line : response) {
                    Log.e(TAG, "Upload Files Response:::" + line);
                    // get your server response here.
                    finalResponse = line;
                }
                return finalResponse;
            } catch (MalformedURLException e) {
                Log.e(TAG, "Malformed URL : " +
                        e.getMessage());
            } catch (IOException e) {
                exception = e;
                Log.e(TAG, "IO exception: ", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            // Dismissed first so the dialog never stays up, whatever the outcome.
            progressLoader.dismiss();
            try {
                if (exception != null) {
                    Snackbar.make(findViewById(android.R.id.content), "Connection lost, please try again", Snackbar.LENGTH_LONG)
                            .show();
                    Log.e(TAG, "got this error exception: " + exception.getMessage());
                } else {
                    // With no stored exception, a null response, as from a malformed URL, becomes
                    // an empty string in processAvatarResponce. It fails to parse and lands in the
                    // catch below as a connection-error snackbar.
                    processAvatarResponce(response);
                }
            } catch (JSONException e) {
                Log.e(TAG, "caught exception in PostExecute " + e.getMessage());
                Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * On status "success", saves the returned picture_location and reloads the avatar from
     * PICTURES_HOST plus that path; otherwise it shows the server's message. An empty or non-JSON
     * reply throws JSONException for onPostExecute to handle.
     */
    private void processAvatarResponce(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response == null ? "" : response);
        if (jsonObject.getString("status").equals("success")) {
            PreferenceUtils.updateUserAvatar(jsonObject.getString("picture_location"), this);
            Glide
                    .with(EditAccount.this)
                    .load(AppConstants.PICTURES_HOST + PreferenceUtils.getUserAvatar(EditAccount.this))
                    .apply(RequestOptions.circleCropTransform().placeholder(R.drawable.avatar))
                    .into(avatar);
        } else {
            new MaterialDialog.Builder(this)
                    .title(R.string.oops_text)
                    .content(jsonObject.getString("message"))
                    .positiveText(R.string.ok_text)
                    .show();
        }
    }
}
