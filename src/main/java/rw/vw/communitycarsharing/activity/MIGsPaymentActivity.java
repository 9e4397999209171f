/*
 * Shows a payment page in a WebView and, while in the foreground, reacts to "move_trip_intents"
 * broadcasts by opening the screen each broadcast names. onCreate reads the "payment_link" extra
 * and hands it to loadLink, which sets up the WebView and hides the progress bar once a page
 * finishes. onResume registers the receiver and onPause unregisters it, so the two calls must stay
 * paired. Most broadcast outcomes start their target in a cleared task, replacing this screen; a
 * "load_payment_link" broadcast instead stacks a fresh instance of this activity carrying the new
 * link.
 */
package rw.vw.communitycarsharing.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.application.MyApplication;

public class MIGsPaymentActivity extends AppCompatActivity {

    private static final String TAG = "MIGsPaymentActivity";
    /**
     * Same value as the platform's Context.RECEIVER_NOT_EXPORTED; passed as the registerReceiver
     * flags on API 33 and later so broadcasts from other apps are not delivered to this receiver.
     */
    private static final int FLAG_RECEIVER_NOT_EXPORTED = 0x4;

    ImageView closeBtn;
    MaterialProgressBar progressBar;
    WebView webView;
    /**
     * Checks boolean extras in a fixed order and acts only on the first that is true, so a
     * broadcast with both "ride_complete" and "payment_successful" set opens RideTripCompleted
     * only; a broadcast with none of them set does nothing.
     */
    private BroadcastReceiver mActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getBooleanExtra("ride_complete", false)) {
                Intent rideCompleteIntent = new Intent(MIGsPaymentActivity.this, RideTripCompleted.class);
                rideCompleteIntent.putExtra("ride_key", intent.getStringExtra("ride_key"));
                // NEW_TASK with CLEAR_TASK empties the current task before starting the target, so
                // this activity and everything beneath it are finished and Back cannot return
                // here; every branch but the payment-link one uses this pair.
                rideCompleteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(rideCompleteIntent);
            } else if (intent.getBooleanExtra("payment_successful", false)) {
                Intent successIntent = new Intent(MIGsPaymentActivity.this, PaymentSuccessful.class);
                successIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(successIntent);
            } else if (intent.getBooleanExtra("load_payment_instructions", false)) {
                Intent instructionsIntent = new Intent(MIGsPaymentActivity.this, PaymentInstructions.class);
                instructionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(instructionsIntent);
            } else if (intent.getBooleanExtra("payment_cancelled", false)) {
                Intent m_intent = new Intent(MIGsPaymentActivity.this, PaymentFailed.class);
                // Forwards the broadcast's "message" extra, which is null if the sender did not
                // include it.
                m_intent.putExtra("message", intent.getStringExtra("message"));
                m_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(m_intent);
            } else if (intent.getBooleanExtra("load_ride_summary", false)) {
                Intent tripSummary = new Intent(MIGsPaymentActivity.this, RideTripSummary.class);
                tripSummary.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(tripSummary);
            } else if (intent.getBooleanExtra("ride_cancelled", false)) {
                Intent ridesIntent = new Intent(MIGsPaymentActivity.this, RideMain.class);
                ridesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(ridesIntent);
            } else if (intent.getBooleanExtra("load_payment_link", false)) {
                // No task flags here: a new instance of this activity is pushed over the current
                // one, and its onCreate loads the new link.
                Intent paymentLinkIntent = new Intent(MIGsPaymentActivity.this, MIGsPaymentActivity.class);
                paymentLinkIntent.putExtra("payment_link", intent.getStringExtra("payment_link"));
                startActivity(paymentLinkIntent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_migs_payment);

        closeBtn = findViewById(R.id.closeBtn);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);

        progressBar.setVisibility(View.VISIBLE);

        closeBtn.setOnClickListener(view -> {
            onBackPressed();
        });

        Bundle extras = getIntent().getExtras();
        // Without extras nothing is loaded and the progress bar stays visible, since only
        // onPageFinished hides it.
        if (extras != null){

            String link = extras.getString("payment_link");
            loadLink(link);
        }

    }

    private void loadLink(String link) {
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to a browser; all settings are applied before loadUrl so the first load uses them.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {

                // Runs after every page load, including later navigations inside the payment flow;
                // INVISIBLE keeps the bar's layout space.
                progressBar.setVisibility(View.INVISIBLE);

            }
        });
        webView.getSettings().setAllowFileAccess(true);
        webView.loadUrl(link);
    }


    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mActionReceiver, new IntentFilter("move_trip_intents"), FLAG_RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mActionReceiver, new IntentFilter("move_trip_intents"));
        }
        Log.e(TAG, "Activity resumed");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must match the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(mActionReceiver);
        MyApplication.getInstance().cancelPendingRequests(MyApplication.class.getSimpleName());
    }
}
