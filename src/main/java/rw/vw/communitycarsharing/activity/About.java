/*
 * Shows the about screen: it applies the saved language, falling back to English when none is
 * stored, fills the version label from the app constants and closes itself when the back image is
 * tapped.
 */
package rw.vw.communitycarsharing.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.utils.AppConstants;
import rw.vw.communitycarsharing.utils.PreferenceUtils;
import rw.vw.communitycarsharing.utils.helpers.LocaleHelper;

public class About extends AppCompatActivity {

    ImageView backBtn;
    TextView aboutversion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the layout is inflated only after the locale has been
        // changed.
        LocaleHelper.setLocale(this,  PreferenceUtils.getLanguagePreference(this) == null ?  "en" : PreferenceUtils.getLanguagePreference(this));
        setContentView(R.layout.activity_about);

        backBtn = (ImageView) findViewById(R.id.backBtn);
        aboutversion = (TextView) findViewById(R.id.aboutversion);
        aboutversion.setText(AppConstants.APP_VERSION_NAME);

        backBtn.setOnClickListener(v -> {
            onBackPressed();
        });
    }

}
