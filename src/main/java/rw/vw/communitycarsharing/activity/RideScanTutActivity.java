/*
 * Shows a tutorial screen ahead of ride scanning and forwards the pickup coordinates it received
 * to RideScannerActivity. onCreate reads the optional "pickup_lat"/"pickup_lng" extras into
 * fields, and goAttDone later copies those fields into the next intent. The checkbox saves a
 * "yes"/"no" never-show preference through PreferenceUtils each time it is toggled.
 */
package rw.vw.communitycarsharing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.utils.PreferenceUtils;

public class RideScanTutActivity extends AppCompatActivity {

    TextView gotitBtn;
    /**
     * Both coordinates stay 0.0 when the activity is started without extras.
     */
    Double pickup_lat =0.0;
    Double pickup_lng =0.0;
    CheckBox checkBox;

    ImageView backbtbn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_scan_tut);
        gotitBtn = findViewById(R.id.gotitBtn);
        checkBox = findViewById(R.id.checkBox);
        backbtbn = findViewById(R.id.back);
        // Each toggle overwrites the stored value, so the last state the user leaves the box in is
        // the one that persists.
        checkBox.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                PreferenceUtils.updateNeverShowScanTut("yes",this);
            }else{
                PreferenceUtils.updateNeverShowScanTut("no",this);
            }
        });
        gotitBtn.setOnClickListener(view -> goAttDone());

        backbtbn.setOnClickListener(view->onBackPressed());

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getDouble returns 0.0 when the key is absent, so a missing coordinate arrives
            // as 0.0.
            pickup_lat = extras.getDouble("pickup_lat");
            pickup_lng = extras.getDouble("pickup_lng");
        }
    }
    /**
     * The tutorial is not finished here, so pressing back in the scanner returns to this screen.
     */
    private void goAttDone() {
        Intent i = new Intent(RideScanTutActivity.this, RideScannerActivity.class);
        i.putExtra("pickup_lat", pickup_lat);
        i.putExtra("pickup_lng", pickup_lng);
        startActivity(i);
    }

}
