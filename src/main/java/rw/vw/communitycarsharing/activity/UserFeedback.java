/*
 * Lets the user send free-text feedback. The send button runs validateInputs, which rejects an
 * empty field with a snackbar. sendFeedback then checks connectivity, shows a blocking progress
 * dialog and posts a JSON payload to the feedback endpoint through the application's Volley queue.
 * The payload holds the stored user and company keys, the email and the text. A response is passed
 * to processResponce, which shows the server's message and, on success, closes the screen once OK
 * is tapped.
 */
package rw.vw.communitycarsharing.activity;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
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

public class UserFeedback extends AppCompatActivity {

    private static final String TAG = "AppSettingsActivity";

    ImageView back, send;
    EditText feedback_field;

    MaterialDialog progressLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.setLocale(UserFeedback.this, PreferenceUtils.getLanguagePreference(UserFeedback.this) == null ?
                "en" : PreferenceUtils.getLanguagePreference(UserFeedback.this));

        setContentView(R.layout.activity_user_feedback);

        feedback_field = (EditText) findViewById(R.id.feedback_field);
        back  = (ImageView) findViewById(R.id.back);
        send  = (ImageView) findViewById(R.id.send);

        // The dialog is built once and reused for each send. It cannot be cancelled by back or an
        // outside touch, so it stays up until a listener below dismisses it.
        progressLoader = new MaterialDialog.Builder(UserFeedback.this)
                .content("Sending your feedback...")
                .progress(true, 0)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .build();


        back.setOnClickListener(v -> onBackPressed());
        send.setOnClickListener(v -> validateInputs());

    }


    private void validateInputs() {

        // Only an exactly empty string is rejected; text made only of spaces is still sent.
        if(!feedback_field.getText().toString().equals(""))
        {
            try {
                sendFeedback();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            Snackbar.make(findViewById(android.R.id.content), "Feedback is required before submitting.",
                    Snackbar.LENGTH_SHORT).show();
        }
    }


    private void sendFeedback() throws JSONException {


        if(AppUtils.isConnectionAvailable(UserFeedback.this))
        {

            progressLoader.show();

            String endPoint = AppConstants.HOST_V1+"/send/user/feedback";


            JSONObject payload = new JSONObject();
            // All identifying values come from stored preferences rather than from this screen.
            payload.put("user_key", PreferenceUtils.getUserKey(UserFeedback.this));
            payload.put("company_key", PreferenceUtils.getCompanyKey(UserFeedback.this));
            payload.put("origin", "android");
            payload.put("email", PreferenceUtils.getUserEmail(UserFeedback.this));
            payload.put("feedback", feedback_field.getText().toString());


            // Volley delivers both listeners on the main thread, which is why they can show
            // snackbars and dialogs directly.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, endPoint, payload, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject responce) {
                    {
                        if(responce == null){
                            Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();
                        }else{
                            progressLoader.dismiss();
                            try {
                                // A JSONException here means the reply lacked the expected fields,
                                // and it is reported like a connection failure.
                                processResponce(responce);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();
                            }
                        }


                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressLoader.dismiss();
                    Log.e(TAG, "Error: " + error.getMessage());
                    Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();
                }
            })

            {
                /**
                 * Passing some request headers
                 */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // The bearer token is read from preferences each time headers are built, and
                    // is attached to the POST.
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Accept", "application/json");
                    headers.put("Authorization", "Bearer "+PreferenceUtils.getAuthToken(UserFeedback.this));

                    return headers;
                }

            };


            // A negative retry count leaves DefaultRetryPolicy with no attempts after the first,
            // so a timeout goes straight to the error listener.
            request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            MyApplication.getInstance().addToRequestQueue(request);


        }
        else{

            Snackbar.make(findViewById(android.R.id.content), R.string.internet_error, Snackbar.LENGTH_SHORT).show();

        }
    }


    private void processResponce(JSONObject response) throws JSONException {

        // getString throws if "status" or "message" is missing, and the caller catches this. Any
        // status other than "success" shows the message and keeps the typed text, so the user can
        // try again.
        if(response.getString("status").equals("success")){

            new MaterialDialog.Builder(UserFeedback.this)
                    .title(R.string.great_stuff)
                    .content(response.getString("message"))
                    .positiveText(R.string.ok_text)
                    .onPositive((dialog, which) -> onBackPressed())
                    .show();

        }else{

            new MaterialDialog.Builder(UserFeedback.this)
                    .title(R.string.oops_text)
                    .content(response.getString("message"))
                    .positiveText(R.string.ok_text)
                    .show();

        }

    }


}
