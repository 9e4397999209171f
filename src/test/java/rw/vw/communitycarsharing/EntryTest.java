package rw.vw.communitycarsharing;

import android.content.Intent;

import org.junit.Test;

import rw.vw.communitycarsharing.activity.GetStarted;
import rw.vw.communitycarsharing.activity.RideMain;
import rw.vw.communitycarsharing.activity.Working;
import rw.vw.communitycarsharing.utils.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class EntryTest extends MoveTestBase {

    @Test
    public void signedOutUserSignsInAndLandsOnTheMap() {
        start(Working.class);
        waitForStarted(GetStarted.class);
        GetStarted screen = start(GetStarted.class);
        type(screen, R.id.telephone_field, "788123456");
        type(screen, R.id.password_field, "secret123");
        click(screen, R.id.sign_in_btn);
        waitForStarted(RideMain.class);
        assertEquals("+250788123456", server.lastRequest("/login").optString("telephone"));
        assertNotNull(PreferenceUtils.getUserKey(app()));
        assertEquals(server.user(PreferenceUtils.getUserKey(app())).optString("telephone"), "+250788123456");
    }
}
