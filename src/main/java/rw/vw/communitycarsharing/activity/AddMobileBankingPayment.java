/*
 * Applies the stored language, or "en" when none is stored, then shows the mobile banking payment
 * layout and does nothing more.
 */
package rw.vw.communitycarsharing.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.utils.PreferenceUtils;
import rw.vw.communitycarsharing.utils.helpers.LocaleHelper;

public class AddMobileBankingPayment extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the layout is inflated under the chosen locale.
        LocaleHelper.setLocale(this,  PreferenceUtils.getLanguagePreference(this) == null ?  "en" : PreferenceUtils.getLanguagePreference(this));
        setContentView(R.layout.activity_add_mobile_banking_payment);
    }
}
