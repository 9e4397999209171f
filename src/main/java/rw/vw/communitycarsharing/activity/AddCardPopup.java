/*
 * Shows a one-screen prompt whose checkbox, "got it" button and back arrow each write a "yes" or
 * "no" value through PreferenceUtils.updateNeverShowCardTut. The button then opens AddCardPayment,
 * and the back arrow returns to the previous screen.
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

public class AddCardPopup extends AppCompatActivity {

    TextView gotitBtn;
    CheckBox checkBox;
    ImageView backbtbn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card_popup);

        gotitBtn = (TextView) findViewById(R.id.gotitBtn);
        checkBox = (CheckBox) findViewById(R.id.checkBox);
        backbtbn = (ImageView) findViewById(R.id.back);


        // Unticking stores "no", but either button afterwards writes "yes" again, so "no" only
        // survives if the user leaves some other way, such as the system back key.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                PreferenceUtils.updateNeverShowCardTut("yes", AddCardPopup.this);
            } else {
                PreferenceUtils.updateNeverShowCardTut("no", AddCardPopup.this);
            }
        });


        gotitBtn.setOnClickListener(v -> {
            goAttDone();
        });


        backbtbn.setOnClickListener(v -> {
            PreferenceUtils.updateNeverShowCardTut("yes", AddCardPopup.this);
            onBackPressed();
        });

    }

    /**
     * Writes "yes" before starting AddCardPayment, which overrides an unticked checkbox; this
     * activity is not finished, so it stays on the back stack.
     */
    private void goAttDone() {
        PreferenceUtils.updateNeverShowCardTut("yes", this);
        startActivity(new Intent(this, AddCardPayment.class));
    }

}
