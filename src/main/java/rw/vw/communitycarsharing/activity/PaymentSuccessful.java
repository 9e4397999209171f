/*
 * Shows a payment-confirmation screen. While it is in the foreground, it listens for
 * "move_trip_intents" broadcasts and opens RideTripCompleted when one carries ride_complete true,
 * passing ride_key along. The receiver is registered in onResume and unregistered in onPause, so
 * broadcasts sent while the screen is paused are not received.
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

import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.application.MyApplication;

public class PaymentSuccessful extends AppCompatActivity {

    private static final String TAG = "PaymentSuccessful";
    /**
     * 0x4 is the platform's not-exported receiver flag. It is passed only on API 33 and above, so
     * that other apps' broadcasts are not delivered to this receiver.
     */
    private static final int FLAG_RECEIVER_NOT_EXPORTED = 0x4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_successful);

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

    private BroadcastReceiver mActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean isRideComplete = intent.getBooleanExtra("ride_complete", false);
            if (isRideComplete) {
                Intent newIntent = new Intent(PaymentSuccessful.this, RideTripCompleted.class);
                newIntent.putExtra("ride_key", intent.getStringExtra("ride_key"));
                // Clearing the task leaves the completed-trip screen alone in its task, so Back
                // does not return here.
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(newIntent);
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume.
        unregisterReceiver(mActionReceiver);
        // Cancels queued requests tagged with MyApplication's simple class name.
        MyApplication.getInstance().cancelPendingRequests(MyApplication.class.getSimpleName());
    }
}
