/*
 * Lets the user pick a start date and request their ride history from that date onward. The date
 * picker callback stores the date as text in start_date, and the download button will not send a
 * request until it is set. downloadHistory then posts the date with the user key and language
 * while a blocking loader is shown. The server's reply message appears in a dialog whose OK button
 * leaves the screen.
 */
package rw.vw.communitycarsharing.activity;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.application.MyApplication;
import rw.vw.communitycarsharing.utils.AppConstants;
import rw.vw.communitycarsharing.utils.AppUtils;
import rw.vw.communitycarsharing.utils.PreferenceUtils;

/**
 * The activity itself is passed to the DatePickerDialog as its callback, which is how a picked
 * date reaches onDateSet.
 */
public class BillHistory extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {
    private static final String TAG = "BillHistoryActivity";

    TextView date_selector;
    Button downloadBtn;
    ImageView backBtn;
    MaterialDialog progressLoader;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_history);

        date_selector = (TextView) findViewById(R.id.date_selector);
        downloadBtn = (Button) findViewById(R.id.downloadBtn);
        backBtn = (ImageView) findViewById(R.id.backBtn);

        progressLoader = new MaterialDialog.Builder(BillHistory.this)
                .content("Downloading...")
                .progress(true, 0)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .build();

        date_selector.setOnClickListener(v -> {
            openDatePicker();
        });

        backBtn.setOnClickListener(v -> {
            onBackPressed();
        });

        downloadBtn.setOnClickListener(v -> {
           // start_date stays empty until onDateSet runs, so this check blocks a request without a
           // date.
           if(!start_date.equals("")){
               try {
                   downloadHistory(start_date);
               } catch (JSONException e) {
                   e.printStackTrace();
               }
           }
           else{
               Snackbar.make(findViewById(android.R.id.content), "Please select a date first!", Snackbar.LENGTH_SHORT).show();
           }
        });
    }

    DatePickerDialog datePickerDialog;
    private void openDatePicker() {
        final Calendar c = Calendar.getInstance();
        // The picker opens on day 1 of the current month and year, and setting the maximum date to
        // now keeps future dates from being chosen.
        datePickerDialog = new DatePickerDialog(this, BillHistory.this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1);
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        datePickerDialog.show();
    }


    /**
     * Holds the picked date as year-month-day text; it is empty until a date is chosen.
     */
    String start_date = "";
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Log.e(TAG, "i got " + year + "-" + month + "-" + dayOfMonth);

        // DatePicker months are zero-based, hence the +1. Numbers are not zero-padded, so month
        // index 2 and day 5 give year-3-5.
        date_selector.setText(year + "-" + (month + 1) + "-" + dayOfMonth);

        start_date = year + "-" + (month + 1) + "-" + dayOfMonth;

    }



    /**
     * The parameter shadows the start_date field, and the button listener passes the field in. The
     * default Volley timeout applies, and the -1 retry count means no second attempt is made.
     */
    private void downloadHistory(String start_date) throws JSONException {

        if (AppUtils.isConnectionAvailable(BillHistory.this)) {

            progressLoader.show();

            String endPoint = AppConstants.HOST_V2 + "/download/ride/history";

            JSONObject params = new JSONObject();
            params.put("user_key", PreferenceUtils.getUserKey(BillHistory.this));
            params.put("start_date", start_date);
            params.put("lang", PreferenceUtils.getLanguagePreference(BillHistory.this) == null ? "en" : PreferenceUtils.getLanguagePreference(BillHistory.this));

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, endPoint, params,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            if (response == null) {
                                Snackbar.make(findViewById(android.R.id.content), "Can't fetch trip history at the moment, please try again", Snackbar.LENGTH_SHORT).show();

                                return;
                            }

                            progressLoader.hide();

                            // A JSON error while reading the reply is printed and then shown to
                            // the user as a connection error.
                            try {
                                processResponce(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();
                            }

                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    // The loader must be hidden here too, since it is not cancelable and would
                    // otherwise block the screen.
                    progressLoader.hide();

                    Log.e(TAG, "Error: " + error.getMessage());

                    Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();

                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();

                    headers.put("Accept", "application/json");
                    headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(BillHistory.this));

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
     * Shows only the server's "message" text, whatever the outcome, and pressing Ok closes this
     * screen through onBackPressed.
     */
    private void processResponce(JSONObject response) throws JSONException {

        new MaterialDialog.Builder(BillHistory.this)
                .content(response.getString("message"))
                .positiveText("Ok")
                .onPositive((dialog, which) -> {
                    onBackPressed();
                })
                .show();

    }
}
