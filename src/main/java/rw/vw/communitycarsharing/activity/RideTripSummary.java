/*
 * Shows the summary of a ride in progress. It reads price, duration, distance, places, parking
 * fees, discount and payment method from preferences rather than from its intent, and redraws on
 * every resume. While in the foreground it listens for "move_trip_intents" broadcasts, whose
 * boolean extras either move the user to another screen or make it redraw from preferences. The
 * receiver is registered in onResume and unregistered in onPause, so broadcasts sent while the
 * screen is paused are not handled here. The change-payment button opens RideEditPayment, and the
 * summary refreshes on return through onResume.
 */
package rw.vw.communitycarsharing.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.application.MyApplication;
import rw.vw.communitycarsharing.utils.PreferenceUtils;
import rw.vw.communitycarsharing.utils.helpers.LocaleHelper;

public class RideTripSummary extends AppCompatActivity {
    /**
     * Passed as the flags argument of registerReceiver on API 33 and above, where it registers the
     * receiver as not exported to other apps.
     */
    private static final int FLAG_RECEIVER_NOT_EXPORTED = 0x4;

    TextView price_field, duration_field, distance_field, parking_fees_field;
    TextView discount_field, discount_price_field;
    TextView pickup_text_field, destination_text_field, payment_method_field;
    LinearLayout parking_fees_layout, discount_layout;
    Button change_payment_btn;

    /**
     * Checks the boolean extras in a fixed order and acts only on the first one that is true. A
     * broadcast with several flags set is handled by the earliest branch only, and one with none
     * set does nothing.
     */
    private BroadcastReceiver mActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getBooleanExtra("ride_complete", false)) {
                Intent rideCompleteIntent = new Intent(RideTripSummary.this, RideTripCompleted.class);
                rideCompleteIntent.putExtra("ride_key", intent.getStringExtra("ride_key"));
                // Outcomes that end the ride or payment flow clear the task, so back cannot return
                // to this summary.
                rideCompleteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(rideCompleteIntent);
            } else if (intent.getBooleanExtra("payment_successful", false)) {
                Intent successIntent = new Intent(RideTripSummary.this, PaymentSuccessful.class);
                successIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(successIntent);
            } else if (intent.getBooleanExtra("load_payment_instructions", false)) {
                Intent instructionsIntent = new Intent(RideTripSummary.this, PaymentInstructions.class);
                instructionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(instructionsIntent);
            } else if (intent.getBooleanExtra("payment_cancelled", false)) {
                Intent m_intent = new Intent(RideTripSummary.this, PaymentFailed.class);
                m_intent.putExtra("message", intent.getStringExtra("message"));
                m_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(m_intent);
            } else if (intent.getBooleanExtra("ride_cancelled", false) || intent.getBooleanExtra("noshow", false)) {
                Intent ridesIntent = new Intent(RideTripSummary.this, RideMain.class);
                ridesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(ridesIntent);
            } else if (intent.getBooleanExtra("load_payment_link", false)) {
                Intent paymentLinkIntent = new Intent(RideTripSummary.this, MIGsPaymentActivity.class);
                paymentLinkIntent.putExtra("payment_link", intent.getStringExtra("payment_link"));
                // The payment link screen is pushed on top without clearing the task, so this
                // summary stays underneath and resumes, and redraws, when it closes.
                startActivity(paymentLinkIntent);
            } else if (intent.getBooleanExtra("load_ride_summary", false)
                    || intent.getBooleanExtra("ride_price_update", false)
                    || intent.getBooleanExtra("ride_price_adjusted", false)
                    || intent.getBooleanExtra("parking_fees_added", false)
                    || intent.getBooleanExtra("parking_fees_removed", false)) {
                // These broadcasts carry no new values. prefillInfo re-reads preferences, so the
                // display changes only if the preferences were updated before the broadcast
                // arrived.
                prefillInfo();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.setLocale(this, PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));
        setContentView(R.layout.activity_ride_trip_summary);

        price_field = findViewById(R.id.price_field);
        duration_field = findViewById(R.id.duration_field);
        distance_field = findViewById(R.id.distance_field);
        parking_fees_layout = findViewById(R.id.parking_fees_layout);
        parking_fees_field = findViewById(R.id.parking_fees_field);
        discount_layout = findViewById(R.id.discount_layout);
        discount_field = findViewById(R.id.discount_field);
        discount_price_field = findViewById(R.id.discount_price_field);
        pickup_text_field = findViewById(R.id.pickup_text_field);
        destination_text_field = findViewById(R.id.destination_text_field);
        payment_method_field = findViewById(R.id.payment_method_field);
        change_payment_btn = findViewById(R.id.change_payment_btn);

        change_payment_btn.setOnClickListener(view -> {
            startActivity(new Intent(RideTripSummary.this, RideEditPayment.class));
        });
    }

    private void prefillInfo() {
        // Null preference values show as a dash rather than an empty field. Prices get the
        // currency suffix through amount.
        price_field.setText(amount(PreferenceUtils.getRideOnTripPrice(this)));
        duration_field.setText(valueOrDash(PreferenceUtils.getRideOnTripDuration(this)));
        distance_field.setText(valueOrDash(PreferenceUtils.getRideOnTripDistance(this)));
        pickup_text_field.setText(valueOrDash(PreferenceUtils.getRidePickupText(this)));
        destination_text_field.setText(valueOrDash(PreferenceUtils.getRideDestinationText(this)));
        payment_method_field.setText(activePaymentMethod());

        String parking_fees = PreferenceUtils.getRideParkingFees(this);
        // The comparison is on the string, so only a null value or the exact text "0" hides the
        // parking fees row.
        if (parking_fees != null && !parking_fees.equals("0")) {
            parking_fees_layout.setVisibility(View.VISIBLE);
            parking_fees_field.setText(amount(parking_fees));
        } else {
            parking_fees_layout.setVisibility(View.GONE);
        }

        // The discount row is shown whenever a discount amount is stored, whatever its value.
        if (PreferenceUtils.getRideDiscountAmount(this) != null) {
            discount_layout.setVisibility(View.VISIBLE);
            // A discount type of "1" reads as a fixed amount, and any other type, including null,
            // as a percentage. For example, amount "500" with type "1" shows "500 Rwf Off", and
            // amount "10" with type "2" shows "10% Off".
            discount_field.setText(PreferenceUtils.getRideDiscountAmount(this) + ("1".equals(PreferenceUtils.getRideDiscountType(this)) ? " Rwf Off" : "% Off"));
            discount_price_field.setText(amount(PreferenceUtils.getRideOnTripDiscountPrice(this)));
        } else {
            discount_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Starts from the ride's stored method and replaces it with the name of each active entry in
     * the saved payment methods, so the last active entry wins. It then replaces that with "Card"
     * if any saved DPO card has paymentDefault "1". For example, entries A inactive and B active
     * give "B", but "Card" if a default card also exists.
     */
    private String activePaymentMethod() {
        String payment_method = PreferenceUtils.getRidePaymentMethod(this);
        try {
            if (PreferenceUtils.getUserPaymentMethods(this) != null) {
                JSONArray payment_methods = new JSONArray(PreferenceUtils.getUserPaymentMethods(this));
                for (int i = 0; i < payment_methods.length(); i++) {
                    JSONObject single_method = payment_methods.getJSONObject(i);
                    if (single_method.getBoolean("active")) {
                        payment_method = single_method.getString("name");
                    }
                }
            }
            if (PreferenceUtils.getUserDPOCards(this) != null) {
                JSONArray user_cards_array = new JSONArray(PreferenceUtils.getUserDPOCards(this));
                for (int i = 0; i < user_cards_array.length(); i++) {
                    if (user_cards_array.getJSONObject(i).getString("paymentDefault").equals("1")) {
                        payment_method = "Card";
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return valueOrDash(payment_method);
    }

    private String amount(String value) {
        // Appends the currency suffix, so "2500" becomes "2500 Rwf". Null becomes a bare dash with
        // no suffix.
        return value == null ? "-" : value + " Rwf";
    }

    private String valueOrDash(String value) {
        return value == null ? "-" : value;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws before registering the receiver, so the screen is current even if no broadcast
        // arrives while it is visible.
        prefillInfo();
        // The not-exported flag is passed only on API 33 and above; older versions use the
        // two-argument registration.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mActionReceiver, new IntentFilter("move_trip_intents"), FLAG_RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mActionReceiver, new IntentFilter("move_trip_intents"));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must pair with the registration in onResume, because unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterReceiver(mActionReceiver);
        // Also cancels queued Volley requests tagged with MyApplication's simple class name when
        // the screen leaves the foreground.
        MyApplication.getInstance().cancelPendingRequests(MyApplication.class.getSimpleName());
    }
}
