/*
 * Shows one notification's text, which the caller passes in the "message" intent extra, with a
 * back button, after applying the saved language or English.
 */
package rw.vw.communitycarsharing.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.utils.PreferenceUtils;
import rw.vw.communitycarsharing.utils.helpers.LocaleHelper;

public class NotificationDetails extends AppCompatActivity {

    TextView message_field;
    ImageView back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocaleHelper.setLocale(this, (PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this)));

        setContentView(R.layout.activity_notification_details);

        message_field = findViewById(R.id.message_field);
        back = findViewById(R.id.back);

        back.setOnClickListener(view -> {
            onBackPressed();
        });

        // Without extras the field keeps its layout text; Notifications always supplies "message",
        // taken from the tapped item.
        Bundle extras = getIntent().getExtras();
        if (extras != null){
            message_field.setText(extras.getString("message"));
        }
    }
}
