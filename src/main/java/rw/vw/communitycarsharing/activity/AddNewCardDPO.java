/*
 * Shows the card provider's payment page in a WebView and waits for the outcome by broadcast. The
 * link and optional trip fields come from the starting intent, and a progress bar stays visible
 * until a page finishes loading. While the screen is in the foreground a receiver listens for
 * move_trip_intents and, on a card_added_successfully flag, restarts the task at PaymentMethods,
 * or on payment_cancelled opens PaymentFailed with the sent message. The close button also resets
 * the task to PaymentMethods.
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

public class AddNewCardDPO extends AppCompatActivity {

    private static final String TAG = "MIGsPaymentActivity";
    /**
     * Same value as the platform's RECEIVER_NOT_EXPORTED flag, passed on API 33 and above so other
     * apps cannot send to the receiver.
     */
    private static final int FLAG_RECEIVER_NOT_EXPORTED = 0x4;

    ImageView closeBtn;
    MaterialProgressBar progressBar;
    WebView webView;
    String pickup_text = "", destination_text = "", model = "";
    Double pickup_lat = 0.0, pickup_lng = 0.0, destination_lat = 0.0, destination_lng = 0.0, user_lat = 0.0, user_lng = 0.0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_migs_payment);

        closeBtn = (ImageView) findViewById(R.id.closeBtn);
        webView = (WebView) findViewById(R.id.webView);
        progressBar = (MaterialProgressBar) findViewById(R.id.progressBar);

        progressBar.setVisibility(View.VISIBLE);

        closeBtn.setOnClickListener(v -> returnToPayments());

        Bundle b = getIntent().getExtras();

        // Without extras no link is loaded and the progress bar stays visible.
        if (b != null) {

            if (b.containsKey("pickup_text")) {
                pickup_text = b.getString("pickup_text");
                destination_text = b.getString("destination_text");
                pickup_lat = b.getDouble("pickup_lat");
                pickup_lng = b.getDouble("pickup_lng");
                destination_lat = b.getDouble("destination_lat");
                destination_lng = b.getDouble("destination_lng");
            }

            // payment_link is read whether or not the trip fields were sent.
            String payment_link = b.getString("payment_link");

            loadLink(payment_link);

        }


    }

    private void returnToPayments() {
        Intent i = new Intent(this, PaymentMethods.class);
        // NEW_TASK with CLEAR_TASK clears the existing task before PaymentMethods starts, so back
        // does not return to the payment page.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }


    private void loadLink(String payment_link) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
        webView.getSettings().setAllowFileAccess(true);
        webView.loadUrl(payment_link);
    }

    private BroadcastReceiver mActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A broadcast with neither flag set is ignored; if both are set, success is checked
            // first.
            if (intent.getBooleanExtra("card_added_successfully", false)) {
                Intent i2 = new Intent(AddNewCardDPO.this, PaymentMethods.class);
                i2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i2);
            } else if (intent.getBooleanExtra("payment_cancelled", false)) {
                Intent i = new Intent(AddNewCardDPO.this, PaymentFailed.class);
                i.putExtra("message", intent.getStringExtra("message"));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }

        }
    };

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
        // Registration is paired with onResume, so broadcasts sent while paused are missed;
        // pending requests tagged with the application class name are cancelled as well.
        unregisterReceiver(mActionReceiver);
        MyApplication.getInstance().cancelPendingRequests(MyApplication.class.getSimpleName());
    }


}
