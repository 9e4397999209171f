/*
 * Exercises RideMain, the map home screen. The tests cover nearby cars from the server, the
 * version check, the first-run tutorials, the destination and saved-place entries, the drawer's
 * support call, About, log-out and the add-card prompt. Most tests go through home(), which saves
 * preferences that skip both tutorials, allows location, gives a Kigali fix and waits for the
 * cars. Each test therefore starts from a ready map. The helpers run drawer items, click views and
 * idle the main looper so posted work runs. They also find a visible ShowcaseView and read its
 * title through reflection.
 */
package rw.vw.communitycarsharing;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.amlcurran.showcaseview.ShowcaseView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import rw.vw.communitycarsharing.activity.About;
import rw.vw.communitycarsharing.activity.AddCardPayment;
import rw.vw.communitycarsharing.activity.AddCardPopup;
import rw.vw.communitycarsharing.activity.GetStarted;
import rw.vw.communitycarsharing.activity.LogoutActivity;
import rw.vw.communitycarsharing.activity.PleaseUpdate;
import rw.vw.communitycarsharing.activity.RideMain;
import rw.vw.communitycarsharing.activity.SetDestination;
import rw.vw.communitycarsharing.utils.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeMapTest extends MoveTestBase {

    @Test
    public void nearbyCarsAppearOnTheMap() {
        signIn();
        // Tutorial value "3" and "yes" for the card tutorial keep the showcases and the add-card
        // prompt out of the way.
        PreferenceUtils.updateUserAppTutorial("3", app());
        PreferenceUtils.updateNeverShowCardTut("yes", app());
        allowLocation();
        RideMain home = start(RideMain.class);
        giveLocation(-1.9500, 30.0600);
        // The cars are saved in preferences before their markers appear; at least five markers
        // must then be on the map.
        waitFor(() -> PreferenceUtils.getRideLoadedCars(app()) != null);
        waitFor(() -> map(home).getMarkers().size() >= 5);
        // The closest-cars request uses the GPS fix as the user position.
        assertEquals(-1.95, server.lastRequest("/populate/map/closest/cars").optDouble("user_lat"), 1e-6);
    }

    /** Saved cars and the first fix come before the map: no crash, the cars come at the next fix; after a pause they are asked for again. */
    @Test
    public void nearbyCarsKeepComing() {
        signIn();
        PreferenceUtils.updateUserAppTutorial("3", app());
        PreferenceUtils.updateNeverShowCardTut("yes", app());
        // One car is saved before the screen opens, so the screen has cars to draw before its map
        // exists.
        PreferenceUtils.updateRideLoadedCars("[{\"car_key\":\"car_x\",\"lat\":-1.951,\"lng\":30.061,\"model\":\"polo\"}]", app());
        allowLocation();
        // Requests are compared by reference, so any new request counts as the next one even if
        // its content is equal.
        JSONObject before = server.lastRequest("/populate/map/closest/cars");
        ActivityController<RideMain> home = Robolectric.buildActivity(RideMain.class).create();
        // Delivered after create() but before start, this fix reaches the screen before its map is
        // ready, which must not crash.
        home.get().onLocationChanged(fix(-1.9500, 30.0600));
        home.start().postCreate(null).resume().visible();
        giveLocation(-1.9500, 30.0600);
        waitFor(() -> server.lastRequest("/populate/map/closest/cars") != before);
        JSONObject first = server.lastRequest("/populate/map/closest/cars");
        // A pause and resume alone must send a fresh closest-cars request.
        home.pause().resume();
        waitFor(() -> server.lastRequest("/populate/map/closest/cars") != first);
    }

    /** A version the server no longer serves is sent to PleaseUpdate, which opens the store. */
    @Test
    public void outdatedAppMustUpdate() {
        // The app reports version 39, so a minimum of 40 sends it to PleaseUpdate.
        server.setMinimumVersion(40);
        try {
            home();
            Intent next = waitForStarted(PleaseUpdate.class);
            assertEquals(39, server.lastRequest("/check/app/version").optInt("version"));
            PleaseUpdate screen = start(PleaseUpdate.class, next);
            click(screen, R.id.update_btn);
            // Update opens a market URI for the app's own package.
            assertEquals("market://details?id=rw.vw.communitycarsharing", nextStarted().getDataString());
        } finally {
            // Restored in finally, so the minimum goes back to 39 even when an assertion fails.
            server.setMinimumVersion(39);
        }
    }

    /** On first run the add-place chip, then "Where to", are showcased; then the version is checked. */
    @Test
    public void firstRunTutorial() {
        signIn();
        // Only the card tutorial is skipped here, so the map tutorial runs.
        PreferenceUtils.updateNeverShowCardTut("yes", app());
        allowLocation();
        // Captured before the screen starts, so the final wait sees the version check that follows
        // the tutorial.
        JSONObject check = server.lastRequest("/check/app/version");
        RideMain home = start(RideMain.class);
        waitFor(() -> string(R.string.add_place).equals(showcaseTitle(home)));
        // The showcase's own button advances it: first the add-place chip, then Where to, then it
        // closes.
        click(find(showcase(home), Button.class));
        waitFor(() -> string(R.string.your_destination).equals(showcaseTitle(home)));
        click(find(showcase(home), Button.class));
        waitFor(() -> showcase(home) == null);
        // Finishing both steps saves the tutorial value "1".
        assertEquals("1", PreferenceUtils.getUserAppTutorial(app()));
        waitFor(() -> server.lastRequest("/check/app/version") != check);
    }

    /** "Where to" opens SetDestination from the GPS position, dropping a stale voucher. */
    @Test
    public void whereToOpensSetDestination() {
        RideMain home = home();
        // A leftover voucher is set after the map is ready and must be cleared by Where to.
        PreferenceUtils.updateRideDiscountAmount("500", app());
        click(home, R.id.set_destination);
        Intent next = waitForStarted(SetDestination.class);
        // The pickup handed to SetDestination is the GPS fix.
        assertEquals(-1.95, next.getDoubleExtra("pickup_lat", 0), 1e-9);
        assertEquals(30.06, next.getDoubleExtra("pickup_lng", 0), 1e-9);
        assertNull(PreferenceUtils.getRideDiscountAmount(app()));
    }

    /** The School chip (kept in the Airport keys) books from here to the saved place. */
    @Test
    public void savedPlaceChipOpensSetDestination() {
        // Only the Airport keys are set, so the home chip is hidden and this chip carries the
        // saved place.
        PreferenceUtils.updateAddressAirportText("University of Rwanda", app());
        PreferenceUtils.updateAddressAirportLat("-1.9591", app());
        PreferenceUtils.updateAddressAirportLng("30.0626", app());
        RideMain home = home();
        assertEquals(View.GONE, home.findViewById(R.id.home_address_field).getVisibility());
        click(home, R.id.airport_address_field);
        Intent next = waitForStarted(SetDestination.class);
        assertEquals(-1.95, next.getDoubleExtra("pickup_lat", 0), 1e-9);
        SetDestination screen = start(SetDestination.class, next);
        // SetDestination opens with the saved place as its destination.
        assertEquals("University of Rwanda", text(screen, R.id.destination_text_field));
    }

    /** The drawer's Call dials support; with the permission refused it explains how to allow it. */
    @Test
    public void callSupport() {
        RideMain home = home();
        // Before any denial, Call starts ACTION_CALL directly to the support number.
        nav(home, R.id.call);
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+250788000000", call.getDataString());
        // Denying the permission makes the next Call ask for it instead of dialing.
        shadowOf(app()).denyPermissions(Manifest.permission.CALL_PHONE);
        nav(home, R.id.call);
        ShadowActivity.PermissionsRequest ask = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, ask.requestedPermissions[0]);
        // Robolectric does not answer permission requests itself, so the refusal is fed back by
        // hand.
        home.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        waitFor(() -> string(R.string.permission_denied_explanation).equals(snackbar(home)));
    }

    /** Logging out asks first, then wipes the device but its language, and opens GetStarted. */
    @Test
    public void logOut() {
        // The language is set before signing in; it is the one preference that log-out must keep.
        PreferenceUtils.updateLanguagePreference("fre", app());
        RideMain home = home();
        nav(home, R.id.nav_logout);
        assertEquals(string(R.string.logout_confirmation), dialogMessage());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // LogoutActivity does the wiping once it is run, and then it opens GetStarted.
        start(LogoutActivity.class, waitForStarted(LogoutActivity.class));
        waitForStarted(GetStarted.class);
        assertNull(PreferenceUtils.getUserKey(app()));
        assertNull(PreferenceUtils.getAuthToken(app()));
        assertNull(PreferenceUtils.getRideLoadedCars(app()));
        assertEquals("fre", PreferenceUtils.getLanguagePreference(app()));
    }

    /** RideMain prompts to add a card; "Got it" opens AddCardPayment and the prompt stays away after. */
    @Test
    public void addCardPromptShowsOnce() {
        // The card tutorial flag is left unset, so RideMain starts AddCardPopup.
        signIn();
        PreferenceUtils.updateUserAppTutorial("3", app());
        allowLocation();
        start(RideMain.class);
        AddCardPopup popup = start(AddCardPopup.class, waitForStarted(AddCardPopup.class));
        click(popup, R.id.gotitBtn);
        waitForStarted(AddCardPayment.class);
        start(RideMain.class);
        // A second RideMain starts nothing, which shows that "Got it" recorded the prompt as seen.
        assertNull(nextStarted());
    }

    /** About, from the drawer, shows the app version. */
    @Test
    public void aboutShowsVersion() {
        RideMain home = home();
        nav(home, R.id.nav_about);
        About about = start(About.class, waitForStarted(About.class));
        assertEquals("3.18", text(about, R.id.aboutversion));
    }

    /** Signed in, past the tutorials, on the map with a GPS fix in Kigali and the nearby cars loaded. */
    private RideMain home() {
        signIn();
        PreferenceUtils.updateUserAppTutorial("3", app());
        PreferenceUtils.updateNeverShowCardTut("yes", app());
        allowLocation();
        RideMain home = start(RideMain.class);
        giveLocation(-1.95, 30.06);
        // The map counts as ready once Where to accepts clicks and the nearby cars are saved;
        // callers rely on both.
        waitFor(() -> home.findViewById(R.id.set_destination).isClickable() && PreferenceUtils.getRideLoadedCars(app()) != null);
        return home;
    }

    /**
     * Runs a drawer menu item as if tapped, then idles the main looper so the screen or dialog it
     * opens exists before the test checks.
     */
    private void nav(RideMain home, int item) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails unless a click listener handled the click, then idles the main looper so posted work
     * has run.
     */
    private void click(View view) {
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns a ShowcaseView only while it is visible and showing, else null, so tests can wait
     * for the tutorial to close.
     */
    private ShowcaseView showcase(Activity activity) {
        ShowcaseView shown = find(activity.getWindow().getDecorView(), ShowcaseView.class);
        return shown != null && shown.isShowing() ? shown : null;
    }

    private String showcaseTitle(Activity activity) {
        ShowcaseView shown = showcase(activity);
        // Reads the private title through textDrawer.titleString; the Object cast picks
        // String.valueOf(Object), so a null title reads as "null" rather than throwing.
        return shown == null ? null : String.valueOf((Object) ReflectionHelpers.getField(ReflectionHelpers.getField(shown, "textDrawer"), "titleString"));
    }

    /**
     * Searches depth-first, the view itself before its children, for the first visible view of the
     * type. Visibility is checked only on a match, so the children of a hidden group are still
     * searched.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) return type.cast(view);
        // The loop condition ends at once for a view that is not a ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
