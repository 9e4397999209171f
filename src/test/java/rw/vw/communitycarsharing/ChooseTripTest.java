/*
 * Tests how SetDestination gets a pickup and a destination and hands the trip to RequestRide, or,
 * when opened from the QR scanner, books the scanned car at once through WaitingDriver. Places
 * come from ShadowGeocoderByName, whose PLACES map of addresses to coordinates is filled before
 * each test and emptied after it, so that map decides what a search can find. The helpers suggest,
 * choose and pick drive an AutoCompleteTextView as a user would: type, wait for suggestions, take
 * the first, then wait for Next. Each test checks the intent the screen starts next, mainly its
 * text and coordinate extras.
 */
package rw.vw.communitycarsharing;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.AutoCompleteTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import com.budiyev.android.codescanner.CodeScannerView;

import rw.vw.communitycarsharing.activity.RequestRide;
import rw.vw.communitycarsharing.activity.RideDriverOnHisWay;
import rw.vw.communitycarsharing.activity.RideScanTutActivity;
import rw.vw.communitycarsharing.activity.RideScannerActivity;
import rw.vw.communitycarsharing.activity.WaitingDriver;
import rw.vw.communitycarsharing.activity.SetDestination;
import rw.vw.communitycarsharing.utils.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The trip on SetDestination, opened as RideMain or the QR scanner opens it. */
@Config(shadows = {ShadowGeocoderByName.class, ChooseTripTest.DeviceFilter.class})
public class ChooseTripTest extends MoveTestBase {

    /** The device's Filter, which filters off the main thread (Robolectric's runs it on the caller's thread). */
    @Implements(android.widget.Filter.class)
    public static class DeviceFilter {
    }

    // Runs before every test, so each one starts signed in with the same three places.
    @Before
    public void places() {
        // PLACES is static, so it is cleared before filling in case another test left entries.
        ShadowGeocoderByName.PLACES.clear();
        // The key is the address that suggestions and the filled pickup show, and the array holds
        // latitude then longitude.
        ShadowGeocoderByName.PLACES.put("Kigali Heights, KG 7 Ave", new double[]{-1.9536, 30.0927});
        ShadowGeocoderByName.PLACES.put("Kimironko Market, KG 11 Ave", new double[]{-1.9355, 30.1256});
        ShadowGeocoderByName.PLACES.put("Nyabugogo Bus Park", new double[]{-1.9397, 30.0446});
        signIn();
    }

    @After
    public void forgetPlaces() {
        // Emptied again so these places don't reach other tests that use the shadow.
        ShadowGeocoderByName.PLACES.clear();
    }

    // Only the pickup is given; SetDestination derives the pickup text from these coordinates.
    static Intent whereTo(double lat, double lng) {
        return new Intent().putExtra("pickup_lat", lat).putExtra("pickup_lng", lng);
    }

    /** Types into a place field until its suggestions have come. */
    AutoCompleteTextView suggest(SetDestination screen, int id, String typed) {
        AutoCompleteTextView field = screen.findViewById(id);
        field.requestFocus();
        field.setText(typed);
        // The adapter count is polled because suggestions arrive from the filter after the text
        // change, not during it.
        waitFor(() -> field.getAdapter().getCount() > 0);
        return field;
    }

    /** Taps the first suggestion of the drop-down (which Robolectric's hidden window can't show itself), and waits for Next to come back. */
    void choose(SetDestination screen, AutoCompleteTextView field) {
        // performCompletion only takes the list selection while the popup is showing, so the popup
        // is opened and awaited first.
        field.showDropDown();
        waitFor(field::isPopupShowing);
        field.setListSelection(0);
        field.performCompletion();
        // Returning only once Next is clickable again lets the caller tap it straight away.
        waitFor(screen.findViewById(R.id.SD_next_btn)::isClickable);
    }

    void pick(SetDestination screen, int id, String typed) {
        choose(screen, suggest(screen, id, typed));
    }

    SetDestination open(Intent intent) {
        SetDestination screen = start(SetDestination.class, intent.setClass(app(), SetDestination.class));
        // The pickup field is filled asynchronously from the pickup coordinates, so open waits for
        // some text before returning.
        waitFor(() -> text(screen, R.id.pickup_text_field).length() > 0);
        return screen;
    }

    @Test
    public void pickupIsFilledFromTheFixThenChosenFromSuggestions() {
        // Here the destination coordinates are passed as strings, unlike the double pickup extras.
        SetDestination screen = open(whereTo(-1.9536, 30.0927).putExtra("destination_text", "Nyabugogo Bus Park")
                .putExtra("destination_lat", "-1.9397").putExtra("destination_lng", "30.0446"));
        // The fix -1.9536, 30.0927 gives the PLACES address stored for those coordinates.
        assertEquals("Kigali Heights, KG 7 Ave", text(screen, R.id.pickup_text_field));
        // Choosing Kimironko from the suggestions for "Kimiro" replaces the pickup taken from the
        // fix, and the next intent carries the new coordinates.
        pick(screen, R.id.pickup_text_field, "Kimiro");
        click(screen, R.id.SD_next_btn);
        Intent next = waitForStarted(RequestRide.class);
        assertEquals("Kimironko Market, KG 11 Ave", next.getStringExtra("pickup_text"));
        assertEquals(-1.9355, next.getDoubleExtra("pickup_lat", 0), 1e-9);
        assertEquals(30.1256, next.getDoubleExtra("pickup_lng", 0), 1e-9);
    }

    @Test
    public void destinationIsFoundBySearch() throws InterruptedException {
        SetDestination screen = open(whereTo(-1.9536, 30.0927));
        AutoCompleteTextView field = screen.findViewById(R.id.destination_text_field);
        field.requestFocus();
        field.setText("Nyabu");
        // A second of plain sleep still leaves the adapter empty; suggestions only appear through
        // the wait inside pick.
        Thread.sleep(1000);
        assertEquals(0, field.getAdapter().getCount());
        pick(screen, R.id.destination_text_field, "Nyabu");
        // The chosen suggestion replaces the typed prefix with the full address.
        assertEquals("Nyabugogo Bus Park", text(screen, R.id.destination_text_field));
        click(screen, R.id.SD_next_btn);
        Intent next = waitForStarted(RequestRide.class);
        assertEquals("Nyabugogo Bus Park", next.getStringExtra("destination_text"));
        assertEquals(-1.9397, next.getDoubleExtra("destination_lat", 0), 1e-9);
        assertEquals(30.0446, next.getDoubleExtra("destination_lng", 0), 1e-9);
    }

    @Test
    public void recentDestinationIsRemovedOrReused() {
        PreferenceUtils.updateRideRecentDestinations("[{\"destination_text\":\"Kimironko Market\",\"destination_lat\":-1.9355,\"destination_lng\":30.1256},"
                + "{\"destination_text\":\"Nyabugogo Bus Park\",\"destination_lat\":-1.9397,\"destination_lng\":30.0446}]", app());
        SetDestination screen = open(whereTo(-1.9536, 30.0927));
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Removing the first recent, Kimironko, updates the stored list at once, before the shown
        // list catches up.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.remove_recent_destination).performClick();
        assertFalse(PreferenceUtils.getRideRecentDestinations(app()).contains("Kimironko"));
        // The adapter shrinks to one item asynchronously, so the remaining entry is read only
        // after this wait.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Tapping a recent starts RequestRide directly with that place's coordinates, without
        // Next.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recent_destination_text).performClick();
        Intent next = waitForStarted(RequestRide.class);
        assertEquals("Nyabugogo Bus Park", next.getStringExtra("destination_text"));
        assertEquals(-1.9397, next.getDoubleExtra("destination_lat", 0), 1e-9);
    }

    @Test
    public void continuesOnlyWithPickupAndDestination() {
        SetDestination screen = open(whereTo(-1.9536, 30.0927));
        // With only the pickup from the fix, Next is refused for the missing destination.
        click(screen, R.id.SD_next_btn);
        assertEquals(string(R.string.enter_valid_destination), snackbar(screen));
        type(screen, R.id.destination_text_field, "Nyabugogo Bus Park");
        // With a typed but unchosen destination and the pickup KG, the refusal now names the
        // pickup.
        type(screen, R.id.pickup_text_field, "KG");
        click(screen, R.id.SD_next_btn);
        assertEquals(string(R.string.enter_valid_pickup), snackbar(screen));
        // Typed without a suggestion, Kigali Heights passes the pickup check and resolves to
        // -1.9536, but the typed destination is still refused until it is chosen.
        type(screen, R.id.pickup_text_field, "Kigali Heights");
        click(screen, R.id.SD_next_btn);
        assertEquals(string(R.string.enter_valid_destination), snackbar(screen));
        pick(screen, R.id.destination_text_field, "Nyabu");
        click(screen, R.id.SD_next_btn);
        Intent next = waitForStarted(RequestRide.class);
        assertEquals("Kigali Heights", next.getStringExtra("pickup_text"));
        assertEquals(-1.9536, next.getDoubleExtra("pickup_lat", 0), 1e-9);
    }

    /** Suggestions the geocoder then can't find: Next comes back, and the destination not found is refused. */
    @Test
    public void chosenPlaceNotFound() {
        SetDestination screen = open(whereTo(-1.9536, 30.0927));
        // Suggestions for both fields are fetched while the places still exist.
        AutoCompleteTextView pickup = suggest(screen, R.id.pickup_text_field, "Kimiro");
        AutoCompleteTextView destination = suggest(screen, R.id.destination_text_field, "Nyabu");
        // Emptying PLACES now means the chosen suggestions can no longer be geocoded.
        ShadowGeocoderByName.PLACES.clear();
        choose(screen, pickup);
        choose(screen, destination);
        // Next is clickable again, but the unresolved destination is refused.
        click(screen, R.id.SD_next_btn);
        assertEquals(string(R.string.enter_valid_destination), snackbar(screen));
    }

    @Test
    public void scannedCarIsBookedAtOnce() {
        allowLocation();
        // The tutorial gets the pickup extras, and its got-it button starts the scanner, which is
        // then started from the captured intent.
        RideScanTutActivity tutorial = start(RideScanTutActivity.class, whereTo(-1.9536, 30.0927).setClass(app(), RideScanTutActivity.class));
        click(tutorial, R.id.gotitBtn);
        RideScannerActivity scanner = start(RideScannerActivity.class, waitForStarted(RideScannerActivity.class));
        CodeScannerView camera = scanner.findViewById(R.id.scanner_view);
        camera.decode("hello");
        // The main looper is idled so the decode result is handled before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Invalid QR code, please try again. 5", ShadowToast.getTextOfLatestToast());
        // server.qrCode gives a valid code for car_polo_1, the car key later expected in the
        // instant ride request.
        camera.decode(server.qrCode("car_polo_1"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent booking = waitForStarted(SetDestination.class);
        // The origin qr_code turns SetDestination into an instant booking, shown by its MAKE
        // BOOKING label.
        assertEquals("qr_code", booking.getStringExtra("origin"));
        SetDestination screen = open(booking);
        assertEquals("MAKE BOOKING", text(screen, R.id.SD_next_btn));
        pick(screen, R.id.destination_text_field, "Nyabu");
        click(screen, R.id.SD_next_btn);
        Intent waiting = waitForStarted(WaitingDriver.class);
        // Next now leads to WaitingDriver with action instant_booking instead of RequestRide.
        assertEquals("instant_booking", waiting.getStringExtra("action"));
        // Starting WaitingDriver with that intent leads on to RideDriverOnHisWay.
        start(WaitingDriver.class, waiting);
        RideDriverOnHisWay ride = start(RideDriverOnHisWay.class, waitForStarted(RideDriverOnHisWay.class));
        // Integer division turns seconds into whole minutes, so 659 seconds shows 10.
        int minutes = Integer.parseInt(PreferenceUtils.getRideSecondsToArrive(app())) / 60;
        assertEquals(string(R.string.trip_time_duration, minutes), text(ride, R.id.time_duration_to_destination_field));
        assertEquals("car_polo_1", server.lastRequest("/initiate/instant/ride").optString("car_key"));
        assertEquals("started", PreferenceUtils.getRideStatus(app()));
        // The stored ride key is the server's active ride for the signed-in user, and the status
        // above is started, not accepted.
        assertEquals(server.activeRideKey(account.userKey), PreferenceUtils.getRideRideKey(app()));
    }
}
