/*
 * Reads the user_key query value from the opening link and, if non-empty, passes it as an extra to
 * SetNewPassword in a fresh task.
 */
package rw.vw.communitycarsharing.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import rw.vw.communitycarsharing.R;

public class DeepLinkActivity extends AppCompatActivity {
    /**
     * Holds the last user_key read, and is null when the link has no such key.
     */
    String parameter = "";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep_link);

        processLink(getIntent().getData());
    }


    private void processLink(Uri data) {
        if (data != null) {
            parameter = data.getQueryParameter("user_key");
            if (parameter != null && !parameter.isEmpty()) {
                Intent intent = new Intent(DeepLinkActivity.this, SetNewPassword.class);
                // Clearing the task removes this screen and earlier ones, so Back cannot return to
                // them.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("user_key", parameter);
                startActivity(intent);
            }
        }
    }
}
