/*
 * Routes the user to the share service. Without a Move ID it opens EditMoveID. Otherwise, unless
 * the account-active preference is exactly "yes", it opens MoveShareNotAvailable. When both checks
 * pass, it records "share" as the last service used and opens ShareMain in a cleared task. It
 * finishes in every branch.
 */
package rw.vw.communitycarsharing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import rw.vw.communitycarsharing.utils.PreferenceUtils;

public class SwitchMoveService extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PreferenceUtils.getMoveID(this) == null) {
            startActivity(new Intent(this, EditMoveID.class));
        } else if (!"yes".equals(PreferenceUtils.getUserAccountActive(this))) {
            startActivity(new Intent(this, MoveShareNotAvailable.class));
        } else {
            PreferenceUtils.updateUserLastServiceUsed("share", this);
            Intent intent = new Intent(this, ShareMain.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
    }
}
