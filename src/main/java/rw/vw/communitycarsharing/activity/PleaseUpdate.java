/*
 * Applies the saved language, then shows a screen whose only button opens this app's listing in
 * the store app. The screen itself is not finished, so it stays in place when the user comes back
 * from the store.
 */
package rw.vw.communitycarsharing.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;

import rw.vw.communitycarsharing.BuildConfig;
import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.utils.PreferenceUtils;
import rw.vw.communitycarsharing.utils.helpers.LocaleHelper;

public class PleaseUpdate extends AppCompatActivity {

    Button update_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before setContentView so the layout inflates with the saved language's strings.
        LocaleHelper.setLocale(this, PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));

        setContentView(R.layout.activity_please_update);
        update_btn = findViewById(R.id.update_btn);

        update_btn.setOnClickListener(view -> {
            openStore();
        });
    }

    private void openStore() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The listing id is BuildConfig.APPLICATION_ID, so it always follows the package id that
        // was built.
        i.setData(Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID));
        startActivity(i);
    }
}
