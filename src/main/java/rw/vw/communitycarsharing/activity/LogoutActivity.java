/*
 * Logs the user out through PreferenceUtils.logMEout, calling it a second time if the first
 * returns false. It then opens GetStarted as a fresh task and finishes, whatever the second call
 * returned.
 */
package rw.vw.communitycarsharing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import rw.vw.communitycarsharing.utils.PreferenceUtils;

public class LogoutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!PreferenceUtils.logMEout(LogoutActivity.this)) {
            //failed to logout
            PreferenceUtils.logMEout(LogoutActivity.this);
        }

        Intent intent = new Intent(LogoutActivity.this, GetStarted.class);
        // Clearing the task removes the logged-in screens, so Back cannot return to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
