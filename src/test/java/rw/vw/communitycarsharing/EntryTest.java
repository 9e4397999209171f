/*
 * Drives the app's entry screens against the test server. Working sends a user either to
 * GetStarted or to a ride screen, GetStarted signs in, and the reset-password link leads through
 * DeepLinkActivity to SetNewPassword. Each test types into fields and clicks buttons, then waits
 * for the next activity started. It then checks the requests the server received and what
 * PreferenceUtils stored. A screen started by another is opened from the captured intent, so its
 * extras arrive as the app sent them.
 */
package rw.vw.communitycarsharing;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

import moveapi.MoveApiServer;
import rw.vw.communitycarsharing.activity.DeepLinkActivity;
import rw.vw.communitycarsharing.activity.GetStarted;
import rw.vw.communitycarsharing.activity.RideDriverOnHisWay;
import rw.vw.communitycarsharing.activity.RideMain;
import rw.vw.communitycarsharing.activity.SetNewPassword;
import rw.vw.communitycarsharing.activity.WaitingDriver;
import rw.vw.communitycarsharing.activity.Working;
import rw.vw.communitycarsharing.utils.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class EntryTest extends MoveTestBase {

    @Test
    public void signedOutUserSignsInAndLandsOnTheMap() {
        // With nobody signed in, Working starts GetStarted; the test then opens GetStarted itself
        // to act on it.
        start(Working.class);
        waitForStarted(GetStarted.class);
        GetStarted screen = start(GetStarted.class);
        type(screen, R.id.telephone_field, "788123456");
        type(screen, R.id.password_field, "secret123");
        click(screen, R.id.sign_in_btn);
        waitForStarted(RideMain.class);
        // The nine digits typed reach /login as +250788123456, so sign-in adds the country prefix
        // before sending.
        assertEquals("+250788123456", server.lastRequest("/login").optString("telephone"));
        assertNotNull(PreferenceUtils.getUserKey(app()));
        // The stored user key must resolve to the same server account that was just logged in.
        assertEquals(server.user(PreferenceUtils.getUserKey(app())).optString("telephone"), "+250788123456");
    }

    /** A signed-in user lands on the map, on the wait for a driver, or on the ride under way. */
    @Test
    public void signedInUserLandsByRideState() {
        signIn();
        start(Working.class);
        // Both flags together mean the map replaces the whole task, so Back cannot return to
        // Working.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, waitForStarted(RideMain.class).getFlags());
        // The states build on each other: a saved ride key alone leads to WaitingDriver, and
        // seconds to arrive added on top of it lead to RideDriverOnHisWay instead.
        PreferenceUtils.updateRideRideKey("ride_1", app());
        start(Working.class);
        waitForStarted(WaitingDriver.class);
        PreferenceUtils.updateRideSecondsToArrive("240", app());
        start(Working.class);
        waitForStarted(RideDriverOnHisWay.class);
    }

    /** Sign-in checks the telephone and password, and a wrong password keeps the user out. */
    @Test
    public void signInRefusesBadInputAndWrongPassword() {
        server.addUser("+250722555001", "secret123", "Eric", "Mugisha", "eric@example.com");
        GetStarted screen = start(GetStarted.class);
        // Five digits are refused locally with a snackbar, before any password check.
        type(screen, R.id.telephone_field, "78855");
        click(screen, R.id.sign_in_btn);
        assertEquals(string(R.string.eneter_valid_phone_number), snackbar(screen));
        type(screen, R.id.telephone_field, "722555001");
        // "secret" fails the password rule, shown in a dialog, while "secret123", "wrongpass1" and
        // "newpass456" pass the same rule in these tests.
        type(screen, R.id.password_field, "secret");
        click(screen, R.id.sign_in_btn);
        assertEquals(string(R.string.password_regex), dialogMessage());
        type(screen, R.id.password_field, "wrongpass1");
        click(screen, R.id.sign_in_btn);
        // The wrong password passes the local checks, so the refusal comes from the server's reply
        // and must be waited for.
        waitFor(() -> "Wrong telephone number or password".equals(dialogMessage()));
        assertNull(PreferenceUtils.getUserKey(app()));
        // Nothing is stored and no screen is started, so the user stays on GetStarted.
        assertNull(nextStarted());
    }

    /** The e-mailed link opens SetNewPassword, whose new password then signs the user in. */
    @Test
    public void resetLinkSetsNewPassword() {
        MoveApiServer.Account user = server.addUser("+250722555002", "secret123", "Eric", "Mugisha", "eric@example.com");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/reset-password?user_key=" + user.userKey));
        // The package manager resolving the link to DeepLinkActivity proves the manifest routes
        // this URL there.
        assertEquals(DeepLinkActivity.class.getName(), app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        start(DeepLinkActivity.class, link);
        Intent next = waitForStarted(SetNewPassword.class);
        // The user key from the link's query is handed on as the user_key extra.
        assertEquals(user.userKey, next.getStringExtra("user_key"));
        SetNewPassword screen = start(SetNewPassword.class, next);
        type(screen, R.id.password_field, "newpass456");
        type(screen, R.id.confirm_password_field, "newpass456");
        click(screen, R.id.save_password_btn);
        // Saving sends the user back to GetStarted rather than signing in; the sign-in after it
        // proves the server took the new password.
        waitForStarted(GetStarted.class);
        GetStarted signIn = start(GetStarted.class);
        type(signIn, R.id.telephone_field, "722555002");
        type(signIn, R.id.password_field, "newpass456");
        click(signIn, R.id.sign_in_btn);
        waitForStarted(RideMain.class);
    }

    /** The new password must be valid and confirmed, and the link's user must exist. */
    @Test
    public void newPasswordChecks() {
        // A key the server does not know, so the local checks can be exercised before the server
        // refuses the save.
        Intent next = new Intent(app(), SetNewPassword.class).putExtra("user_key", "no_such_user");
        SetNewPassword screen = start(SetNewPassword.class, next);
        type(screen, R.id.password_field, "password");
        click(screen, R.id.save_password_btn);
        assertEquals(string(R.string.password_regex), dialogMessage());
        type(screen, R.id.password_field, "newpass456");
        // Valid but differing confirmation, refused locally with a snackbar.
        type(screen, R.id.confirm_password_field, "newpass457");
        click(screen, R.id.save_password_btn);
        assertEquals(string(R.string.passwords_do_not_match), snackbar(screen));
        type(screen, R.id.confirm_password_field, "newpass456");
        click(screen, R.id.save_password_btn);
        // Only when both local checks pass is the server asked, and its refusal for the unknown
        // key arrives later in a dialog.
        waitFor(() -> "This link is no longer valid".equals(dialogMessage()));
        assertNull(nextStarted());
    }
}
