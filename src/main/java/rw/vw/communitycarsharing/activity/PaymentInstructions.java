/*
 * Shows a static payment instructions screen with a back button and, while in the foreground,
 * listens for "move_trip_intents" broadcasts. Only a broadcast whose "ride_complete" extra is true
 * has an effect: it opens RideTripCompleted with the forwarded "ride_key" in a cleared task,
 * finishing this screen. The receiver is registered in onResume and unregistered in onPause, so it
 * acts only while this screen is resumed.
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
import android.widget.ImageView;

import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.application.MyApplication;

public class PaymentInstructions extends AppCompatActivity {

    private static final String TAG = "PaymentInstructions";
    /**
     * Equal to Context.RECEIVER_NOT_EXPORTED; used as the registerReceiver flags on API 33 and
     * later.
     */
    private static final int FLAG_RECEIVER_NOT_EXPORTED = 0x4;

    ImageView back;

    private BroadcastReceiver mActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("ride_complete", false)) {
                Intent rideCompleteIntent = new Intent(PaymentInstructions.this, RideTripCompleted.class);
                rideCompleteIntent.putExtra("ride_key", intent.getStringExtra("ride_key"));
                // Clearing the task removes this screen, so Back after the trip completes does not
                // return to the instructions.
                rideCompleteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(rideCompleteIntent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_instructions);

        back = findViewById(R.id.back);

        back.setOnClickListener(view -> {
            onBackPressed();
        });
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
        // Paired with the registration in onResume; dropping either side would leave the receiver
        // registered or make this call throw.
        unregisterReceiver(mActionReceiver);
        MyApplication.getInstance().cancelPendingRequests(MyApplication.class.getSimpleName());
    }
}
