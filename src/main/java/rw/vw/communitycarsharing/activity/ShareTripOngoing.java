/*
 * Forwards straight to ShareRideDetails and finishes, so this activity never stays on the back
 * stack.
 */
package rw.vw.communitycarsharing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class ShareTripOngoing extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, ShareRideDetails.class));
        finish();
    }
}
