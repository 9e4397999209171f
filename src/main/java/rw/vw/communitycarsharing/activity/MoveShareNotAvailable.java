/*
 * Shows a static screen whose only control is a back button, after applying the saved language
 * preference, or English when none is saved.
 */
package rw.vw.communitycarsharing.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.utils.PreferenceUtils;
import rw.vw.communitycarsharing.utils.helpers.LocaleHelper;

public class MoveShareNotAvailable extends AppCompatActivity {
    ImageView backBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView so the layout is inflated after the preferred language is
        // applied.
        LocaleHelper.setLocale(this, (PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this)));

        setContentView(R.layout.activity_move_share_not_available);

        backBtn = findViewById(R.id.backBtn);

        backBtn.setOnClickListener(view -> {
            onBackPressed();
        });
    }
}
