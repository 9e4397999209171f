/*
 * Inflates the activity_ride_home layout as its whole screen on creation, with no state or
 * behavior of its own.
 */
package rw.vw.communitycarsharing.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import rw.vw.communitycarsharing.R;

public class RideHomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass call must run before setContentView so AppCompat setup happens first.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_home);
    }
}
