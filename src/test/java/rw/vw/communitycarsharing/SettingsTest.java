/*
 * Drives the settings screens end to end against the test server. Each test signs in, opens a
 * screen, types into fields and clicks. It then waits for dialog or Snackbar text and checks both
 * the device prefs and the server's user record. The place tests replace the geocoder with
 * ShadowGeocoderByName. Three helpers support them: sees waits out a Snackbar, labels checks
 * translated text on two live screens, and positive confirms a dialog and lets its posted work
 * run.
 */
package rw.vw.communitycarsharing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;

import rw.vw.communitycarsharing.activity.AddPlace;
import rw.vw.communitycarsharing.activity.AppSettings;
import rw.vw.communitycarsharing.activity.EditAccount;
import rw.vw.communitycarsharing.activity.EditPassword;
import rw.vw.communitycarsharing.activity.GetStarted;
import rw.vw.communitycarsharing.activity.RideMain;
import rw.vw.communitycarsharing.activity.UserFeedback;
import rw.vw.communitycarsharing.utils.AppConstants;
import rw.vw.communitycarsharing.utils.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends MoveTestBase {

    /** EditAccount, prefilled from the prefs, saves the edited profile on the server and the device. */
    @Test
    public void editProfile() {
        signIn();
        // Copies the server's telephone into the prefs so that EditAccount has a number to
        // prefill.
        PreferenceUtils.updateUserTelephone(server.user(account.userKey).optString("telephone"), app());
        EditAccount screen = start(EditAccount.class);
        // The field shows the number without its first four characters, the "+250" country prefix:
        // "+250722999111" is shown as "722999111".
        assertEquals(PreferenceUtils.getUserTelephone(app()).substring(4), text(screen, R.id.telephone_field));
        // The save button stays hidden until a field is edited.
        assertEquals(View.GONE, screen.findViewById(R.id.save_changes).getVisibility());
        type(screen, R.id.first_name_field, "Alice");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.save_changes).getVisibility());
        type(screen, R.id.telephone_field, "722999111");
        click(screen, R.id.save_changes);
        waitFor(() -> "Your information has been updated, Alice".equals(dialogMessage()));
        assertEquals("Alice", PreferenceUtils.getUserFirstName(app()));
        assertEquals("+250722999111", PreferenceUtils.getUserTelephone(app()));
        assertEquals("Alice", server.user(account.userKey).optString("first_name"));
        assertEquals("+250722999111", server.user(account.userKey).optString("telephone"));
    }

    /** Each profile field is checked in turn before anything is sent. */
    @Test
    public void editProfileChecksEachField() {
        signIn();
        EditAccount screen = start(EditAccount.class);
        // A single-letter first name is rejected.
        type(screen, R.id.first_name_field, "A");
        click(screen, R.id.save_changes);
        sees(screen, R.string.enter_valid_first_name);
        type(screen, R.id.first_name_field, "Alice");
        // A one-letter last name padded with spaces is rejected as well.
        type(screen, R.id.last_name_field, " U ");
        click(screen, R.id.save_changes);
        sees(screen, R.string.enter_valid_last_name);
        type(screen, R.id.last_name_field, "Uwase");
        // An email without a dotted domain is rejected.
        type(screen, R.id.email_field, "aline@example");
        click(screen, R.id.save_changes);
        sees(screen, R.string.enter_valid_email);
        type(screen, R.id.email_field, "aline@example.com");
        // Eight digits are rejected, whereas nine are accepted in editProfile.
        type(screen, R.id.telephone_field, "72299911");
        click(screen, R.id.save_changes);
        sees(screen, R.string.eneter_valid_phone_number);
        // The server still holds the first name from sign-in, so none of the refused saves reached
        // it.
        assertEquals("Aline", server.user(account.userKey).optString("first_name"));
    }

    /** The picked picture, cropped square, is uploaded, stored by the server and becomes the avatar. */
    @Test
    public void profilePictureUploads() throws Exception {
        signIn();
        allowLocation();
        // The shadow content resolver is given the PNG bytes for this URI, so reading the picked
        // picture yields them.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // The picture is 40 by 20, not square, so the 20 by 20 checked later shows that the crop
        // kept the shorter side.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
        shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photo.toByteArray()));
        EditAccount screen = start(EditAccount.class);
        click(screen, R.id.edit_profile_picture);
        // Tapping edit first asks for a picture through a GET_CONTENT chooser.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Returning the picked URI makes the screen start the cropper next.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        // CropImageActivity is really run on the crop intent, and its result code and data are
        // handed back to EditAccount.
        ShadowActivity cropper = shadowOf(Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get());
        shadowOf(screen).receiveResult(crop.intent, cropper.getResultCode(), cropper.getResultIntent());
        // The avatar pref is set only once the upload has finished.
        waitFor(() -> PreferenceUtils.getUserAvatar(app()) != null);
        assertEquals(server.user(account.userKey).optString("avatar"), PreferenceUtils.getUserAvatar(app()));
        // Downloads the stored picture from the picture host, so the size is checked on what the
        // server kept.
        Bitmap stored = BitmapFactory.decodeStream(new URL(AppConstants.PICTURES_HOST + PreferenceUtils.getUserAvatar(app())).openStream());
        assertEquals(20, stored.getWidth());
        assertEquals(20, stored.getHeight());
    }

    /** Settings show the profile, the saved places, the language tick, the Move ID row and the call consent, also after a sign-in on a new phone. */
    @Test
    public void settingsShowTheAccount() {
        signIn();
        // These prefs are written before AppSettings opens, so the screen reads them on create.
        PreferenceUtils.updateAddressHomeText("Kimihurura", app());
        PreferenceUtils.updateLanguagePreference("kin", app());
        PreferenceUtils.updateUserLastServiceUsed("share", app());
        AppSettings screen = start(AppSettings.class);
        assertEquals("Aline Uwase", text(screen, R.id.username_field));
        assertEquals("aline@example.com", text(screen, R.id.email_field));
        assertEquals(string(R.string.edit_home), text(screen, R.id.homeAddress));
        assertEquals("Kimihurura", text(screen, R.id.homeActualAddress));
        // No work place is saved, so its address line is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.workActualAddress).getVisibility());
        // Index 2 of the compound drawables is the end drawable, the tick beside the chosen
        // language.
        assertNotNull(((TextView) screen.findViewById(R.id.language_kin)).getCompoundDrawables()[2]);
        assertNull(((TextView) screen.findViewById(R.id.language_eng)).getCompoundDrawables()[2]);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.editMoveID).getVisibility());
        assertTrue(((Switch) screen.findViewById(R.id.switch1)).isChecked());
        screen.findViewById(R.id.switch1).performClick();
        waitFor(() -> "no".equals(server.user(account.userKey).optString("call_consent")));
        // Wiping the device prefs and signing in again acts as a new phone, so the consent can
        // only come back from the server.
        PreferenceUtils.logMEout(app());
        GetStarted newPhone = start(GetStarted.class);
        // The telephone is typed without its "+250" prefix, as the sign-in field expects.
        type(newPhone, R.id.telephone_field, server.user(account.userKey).optString("telephone").substring(4));
        type(newPhone, R.id.password_field, "secret123");
        click(newPhone, R.id.sign_in_btn);
        waitForStarted(RideMain.class);
        assertFalse(((Switch) start(AppSettings.class).findViewById(R.id.switch1)).isChecked());
    }

    /** "school" is saved through AddPlace in the Airport keys, then shown in settings and on RideMain. */
    @Test
    @Config(shadows = ShadowGeocoderByName.class)
    public void saveSchoolPlace() {
        // The typed text only needs to be contained in this key, because the shadow searches by
        // substring.
        ShadowGeocoderByName.PLACES.put("University of Rwanda, Nyarugenge", new double[]{-1.9591, 30.0626});
        signIn();
        click(start(AppSettings.class), R.id.schoolAddress);
        // The school row opens AddPlace with "school" as the chosen address.
        Intent next = waitForStarted(AddPlace.class);
        assertEquals("school", next.getStringExtra("chosen_address"));
        AddPlace screen = start(AddPlace.class, next);
        assertEquals(string(R.string.edit_school), text(screen, R.id.title_field));
        type(screen, R.id.place_text_field, "University of Rwanda");
        click(screen, R.id.save_place_btn);
        waitFor(screen::isFinishing);
        // The school place is stored under the Airport keys, with the coordinates kept as strings.
        assertEquals("University of Rwanda", PreferenceUtils.getAddressAirportText(app()));
        assertEquals("-1.9591", PreferenceUtils.getAddressAirportLat(app()));
        assertEquals("30.0626", PreferenceUtils.getAddressAirportLng(app()));
        assertEquals("University of Rwanda", text(start(AppSettings.class), R.id.schoolActualAddress));
        // Tutorial prefs are set as in changeLanguage before RideMain is opened.
        PreferenceUtils.updateUserAppTutorial("3", app());
        PreferenceUtils.updateNeverShowCardTut("yes", app());
        allowLocation();
        assertEquals(View.VISIBLE, start(RideMain.class).findViewById(R.id.airport_address_field).getVisibility());
    }

    /** A place needs more than three letters and must be found. */
    @Test
    @Config(shadows = ShadowGeocoderByName.class)
    public void addPlaceChecks() {
        signIn();
        AddPlace screen = start(AddPlace.class, new Intent(app(), AddPlace.class).putExtra("chosen_address", "home"));
        // Three letters are refused before any lookup.
        type(screen, R.id.place_text_field, "Kig");
        click(screen, R.id.save_place_btn);
        sees(screen, R.string.enter_valid_place);
        // No PLACES key contains this text, so the shadow returns an empty list and the place is
        // reported as not found.
        type(screen, R.id.place_text_field, "Nowhere Street");
        click(screen, R.id.save_place_btn);
        sees(screen, R.string.place_not_found);
        // Neither refusal saved a home place.
        assertNull(PreferenceUtils.getAddressHomeText(app()));
    }

    /** EditPassword checks both fields, refuses a wrong current password, then changes it. */
    @Test
    public void changePassword() {
        signIn();
        click(start(AppSettings.class), R.id.editPassword);
        EditPassword screen = start(EditPassword.class, waitForStarted(EditPassword.class));
        // The current password is correct, yet the new one is refused by the app's own check, with
        // no waiting.
        type(screen, R.id.current_password_field, "secret123");
        type(screen, R.id.new_password_field, "newpassword");
        click(screen, R.id.save_password_btn);
        assertEquals(string(R.string.password_regex), dialogMessage());
        type(screen, R.id.current_password_field, "wrongpass1");
        type(screen, R.id.new_password_field, "newpass456");
        click(screen, R.id.save_password_btn);
        // A wrong current password is refused by the server.
        waitFor(() -> "Your current password is not correct".equals(dialogMessage()));
        type(screen, R.id.current_password_field, "secret123");
        // Only the current password is retyped; the new field keeps "newpass456" from the previous
        // attempt.
        click(screen, R.id.save_password_btn);
        waitFor(() -> "Your password has been changed".equals(dialogMessage()));
        positive();
        // Confirming the success dialog closes EditPassword.
        assertTrue(screen.isFinishing());
    }

    /** Choosing French ticks it, stores "fre", tells the server and redraws the screen in French; then Kinyarwanda, then English. */
    @Test
    public void changeLanguage() {
        signIn();
        PreferenceUtils.updateUserAppTutorial("3", app());
        PreferenceUtils.updateNeverShowCardTut("yes", app());
        allowLocation();
        // Controllers are kept so that RideMain can be paused and resumed later, as happens when
        // the user comes back to it.
        ActivityController<RideMain> home = Robolectric.buildActivity(RideMain.class).setup();
        ActivityController<AppSettings> settings = Robolectric.buildActivity(AppSettings.class).setup();
        click(settings.get(), R.id.language_fre);
        waitFor(() -> "fre".equals(server.user(account.userKey).optString("language")));
        assertEquals("fre", PreferenceUtils.getLanguagePreference(app()));
        // The chosen language is applied to the resources' locale, not only stored.
        assertEquals("fr", settings.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertNotNull(((TextView) settings.get().findViewById(R.id.language_fre)).getCompoundDrawables()[2]);
        labels(settings, home, "Supprimer le compte", "Paramètres", "Où allez-vous ?");
        click(settings.get(), R.id.language_kin);
        labels(settings, home, "Siba konti", "Igenamiterere", "Ujya he?");
        click(settings.get(), R.id.language_eng);
        labels(settings, home, "Delete account", "Settings", "Where to?");
    }

    /** Turning the call-consent switch off is saved on the server and on the device. */
    @Test
    public void forbidDriversToCall() {
        signIn();
        AppSettings screen = start(AppSettings.class);
        // The switch starts checked, as settingsShowTheAccount shows, so this click turns consent
        // off.
        screen.findViewById(R.id.switch1).performClick();
        waitFor(() -> "Privacy settings updated.".equals(snackbar(screen)));
        assertEquals("no", PreferenceUtils.getUserCallConsent(app()));
        assertEquals("no", server.user(account.userKey).optString("call_consent"));
    }

    /** Deleting the account asks first, deletes it on the server, wipes the device and opens GetStarted. */
    @Test
    public void deleteAccount() {
        signIn();
        click(start(AppSettings.class), R.id.delete_account);
        // A confirmation dialog appears first, before anything is deleted.
        assertEquals(string(R.string.delete_account_explanation), dialogMessage());
        positive();
        waitFor(() -> "Goodbye Aline, your account and its data have been deleted".equals(dialogMessage()));
        // The second positive click dismisses the goodbye dialog, which leads on to GetStarted.
        positive();
        waitForStarted(GetStarted.class);
        assertNull(server.user(account.userKey));
        assertNull(PreferenceUtils.getUserKey(app()));
    }

    /** Terms, privacy policy and website open in the browser, as no screen of the app takes the site's pages. */
    @Test
    public void webPagesOpenInBrowser() {
        signIn();
        AppSettings screen = start(AppSettings.class);
        int[] links = {R.id.terms_and_conditions, R.id.privacy_policy, R.id.visit_website};
        String[] pages = {"/terms-and-conditions", "/privacy-policy", "/"};
        for (int i = 0; i < links.length; i++) {
            click(screen, links[i]);
            Intent browser = nextStarted();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            // The links point at the test server's base URL followed by each page path.
            assertEquals(server.baseUrl() + pages[i], browser.getDataString());
            // The same path on the app's real domain resolves to no activity, so only a browser
            // can open it; setData reuses the started intent for this check.
            assertNull(app().getPackageManager().resolveActivity(browser.setData(Uri.parse(BuildConfig.app_domain + pages[i])), 0));
        }
    }

    /** Feedback from settings is required, then sent and thanked for. */
    @Test
    public void sendFeedback() {
        signIn();
        click(start(AppSettings.class), R.id.sendFeedback);
        UserFeedback screen = start(UserFeedback.class, waitForStarted(UserFeedback.class));
        // Sending an empty field shows only a Snackbar.
        click(screen, R.id.send);
        assertEquals("Feedback is required before submitting.", snackbar(screen));
        type(screen, R.id.feedback_field, "The car was very clean");
        // Stalling the feedback endpoint makes this send fail with the connection-error Snackbar.
        server.stall("/send/user/feedback");
        click(screen, R.id.send);
        waitFor(() -> string(R.string.connection_error).equals(snackbar(screen)));
        // The retry after the stalled call goes through and is answered with the thank-you dialog.
        click(screen, R.id.send);
        waitFor(() -> "Thank you Aline for your feedback, we will get back to you at aline@example.com".equals(dialogMessage()));
        assertEquals("The car was very clean", server.lastRequest("/send/user/feedback").optString("feedback"));
        positive();
        assertTrue(screen.isFinishing());
    }

    /** The Snackbar shows the message, then goes (a Snackbar queued behind another is only weakly held and may be lost). */
    private void sees(Activity activity, int message) {
        // Waiting for the Snackbar to go as well keeps a stale message from satisfying the next
        // check.
        waitFor(() -> string(message).equals(snackbar(activity)));
        waitFor(() -> snackbar(activity) == null);
    }

    /** Settings, redrawn at once, and RideMain, redrawn on coming back to it, show their labels and drawer in the chosen language. */
    private void labels(ActivityController<AppSettings> settings, ActivityController<RideMain> home, String deleteAccount, String drawerSettings, String whereTo) {
        assertEquals(deleteAccount, text(settings.get(), R.id.delete_account));
        // Pausing and resuming RideMain makes it redraw in the new language.
        home.pause().resume();
        // Runs work posted to the main thread so the redrawn drawer and labels are in place before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(drawerSettings, ((NavigationView) home.get().findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_settings).getTitle().toString());
        assertEquals(whereTo, ((TextView) ((ViewGroup) home.get().findViewById(R.id.set_destination)).getChildAt(1)).getText().toString());
    }

    private void positive() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Runs what the click posted, such as finishing the screen, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
