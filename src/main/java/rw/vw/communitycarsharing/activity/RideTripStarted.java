/*
 * Shows the trip-started layout for five seconds, then opens RideTripCompleted with the ride key
 * read from PreferenceUtils.
 */
package rw.vw.communitycarsharing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.utils.PreferenceUtils;

public class RideTripStarted extends AppCompatActivity {

    private static final int SPLASH_TIME_OUT = 5000;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_trip_started);
        handler.postDelayed(() -> goNext(), SPLASH_TIME_OUT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback, so leaving before the five seconds end
        // cancels goNext.
        handler.removeCallbacksAndMessages(null);
    }

    private void goNext() {
        Intent intent = new Intent(RideTripStarted.this, RideTripCompleted.class);
        intent.putExtra("ride_key", PreferenceUtils.getRideRideKey(this));
        // Clearing the task makes RideTripCompleted the only screen left, so Back cannot return to
        // this screen or earlier ones.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

    }
}
