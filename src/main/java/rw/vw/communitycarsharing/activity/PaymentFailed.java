/*
 * Shows a payment-failure screen whose text comes from the "message" intent extra.
 */
package rw.vw.communitycarsharing.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import rw.vw.communitycarsharing.R;

public class PaymentFailed extends AppCompatActivity {

    TextView message_field;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment_failed);

        message_field = findViewById(R.id.message_field);
        // A missing extra gives getStringExtra a null, which is passed to setText as is.
        message_field.setText(getIntent().getStringExtra("message"));
    }
}
