/*
 * Offers three ways to add a payment method: mobile money, card and mobile banking. The trip's
 * pickup and destination text and coordinates, received as extras, are passed on to whichever add
 * screen the user opens. Each navigation method copies the same six extras under the same keys
 * they were read with, and only the mobile-money path adds an operator.
 */
package rw.vw.communitycarsharing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.utils.PreferenceUtils;
import rw.vw.communitycarsharing.utils.helpers.LocaleHelper;

public class RideAddPayments extends AppCompatActivity {

    LinearLayout  add_mtn, add_card, add_mobile_banking;
    ImageView backBtn;

    /**
     * These empty and 0.0 defaults are what gets forwarded when the screen is opened without
     * extras, as PaymentMethods does.
     */
    String pickup_text = "", destination_text = "";
    Double pickup_lat = 0.0, pickup_lng = 0.0, destination_lat = 0.0, destination_lng = 0.0;
    String model = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String lang = PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this);
        LocaleHelper.setLocale(this, lang);
        setContentView(R.layout.activity_ride_add_payments);

        add_mtn = findViewById(R.id.add_mtn);
        add_card = findViewById(R.id.add_card);
        add_mobile_banking = findViewById(R.id.add_mobile_banking);
        backBtn = findViewById(R.id.backBtn);

        // The operator for the mobile-money screen is fixed to "mtn" here.
        add_mtn.setOnClickListener((View v) -> goToMobile("mtn"));
        add_card.setOnClickListener((View v) -> goToCard());
        add_mobile_banking.setOnClickListener((View v) -> goToBanking());

        backBtn.setOnClickListener((View v) -> onBackPressed());

        // When extras exist, getString returns null for a missing text key and replaces the empty
        // default, while getDouble gives 0.0 for a missing coordinate.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            pickup_text = extras.getString("pickup_text");
            destination_text = extras.getString("destination_text");

            pickup_lat = extras.getDouble("pickup_lat");
            pickup_lng = extras.getDouble("pickup_lng");
            destination_lat = extras.getDouble("destination_lat");
            destination_lng = extras.getDouble("destination_lng");
        }
    }

    /**
     * Opens the mobile-banking screen with the six trip extras and no operator.
     */
    private void goToBanking() {
        Intent intent = new Intent(this, AddMobileBankingPayment.class);
        intent.putExtra("pickup_text", pickup_text);
        intent.putExtra("pickup_lat", pickup_lat);
        intent.putExtra("pickup_lng", pickup_lng);
        intent.putExtra("destination_text", destination_text);
        intent.putExtra("destination_lat", destination_lat);
        intent.putExtra("destination_lng", destination_lng);

        startActivity(intent);
    }


    /**
     * Opens the card screen with the same six trip extras.
     */
    private void goToCard() {
        Intent intent = new Intent(this, AddCardPayment.class);
        intent.putExtra("pickup_text", pickup_text);
        intent.putExtra("pickup_lat", pickup_lat);
        intent.putExtra("pickup_lng", pickup_lng);
        intent.putExtra("destination_text", destination_text);
        intent.putExtra("destination_lat", destination_lat);
        intent.putExtra("destination_lng", destination_lng);

        startActivity( intent);
    }

    /**
     * The operator passed in is forwarded under "operator" alongside the trip extras.
     */
    private void goToMobile(String operator) {
        Intent intent = new Intent(this, AddMobileMoneyPayment.class);
        intent.putExtra("pickup_text", pickup_text);
        intent.putExtra("pickup_lat", pickup_lat);
        intent.putExtra("pickup_lng", pickup_lng);
        intent.putExtra("destination_text", destination_text);
        intent.putExtra("destination_lat", destination_lat);
        intent.putExtra("destination_lng", destination_lng);
        intent.putExtra("operator", operator);
        startActivity( intent);
    }
}
