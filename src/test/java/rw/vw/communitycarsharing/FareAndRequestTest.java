/*
 * Opens RequestRide with trip extras and a GPS fix a little off the pickup. It then checks what
 * the screen asks the server, what it draws and shows, and what it passes to WaitingDriver or
 * RidePayment. The fix (-1.9530, 30.0920) and the pickup (-1.9536, 30.0927) differ on purpose.
 * This lets each assertion tell user_* values, which come from the fix, from pickup_* values,
 * which come from the intent. The carslayout becoming visible marks the fares as loaded, and most
 * tests wait for it before clicking.
 */
package rw.vw.communitycarsharing;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import rw.vw.communitycarsharing.activity.RequestRide;
import rw.vw.communitycarsharing.activity.RidePayment;
import rw.vw.communitycarsharing.activity.WaitingDriver;
import rw.vw.communitycarsharing.utils.AppConstants;
import rw.vw.communitycarsharing.utils.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The fare estimate, the payment options and the request, from SetDestination's intent on. */
public class FareAndRequestTest extends MoveTestBase {

    /**
     * The destination is fixed and only the pickup varies; (0, 0) is used for a trip opened
     * without pickup coordinates.
     */
    static Intent trip(double pickupLat, double pickupLng) {
        return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), RequestRide.class).putExtra("pickup_text", "Kigali Heights")
                .putExtra("pickup_lat", pickupLat).putExtra("pickup_lng", pickupLng).putExtra("destination_text", "Nyabugogo Bus Park")
                .putExtra("destination_lat", -1.9397).putExtra("destination_lng", 30.0446);
    }

    RequestRide fare(Intent intent) {
        // Location is allowed before the screen starts and the fix is given after, so the screen
        // is already listening when the fix arrives.
        allowLocation();
        RequestRide screen = start(RequestRide.class, intent);
        giveLocation(-1.9530, 30.0920);
        return screen;
    }

    RequestRide fare() {
        // Signs in, opens the Kigali trip and returns only once the fares are shown.
        signIn();
        RequestRide screen = fare(trip(-1.9536, 30.0927));
        waitFor(() -> screen.findViewById(R.id.carslayout).getVisibility() == View.VISIBLE);
        return screen;
    }

    int cost(RequestRide screen, int id) {
        // Keeps only the digits of a shown fare, so "* 3,790 Rwf" gives 3790, the same unit as the
        // price_estimate extra.
        return Integer.parseInt(text(screen, id).replaceAll("[^0-9]", ""));
    }

    @Test
    public void routeFaresAndModelsComeFromTheServer() {
        RequestRide screen = fare();
        // The fare request carries the destination from the intent but the user's position from
        // the fix, not the pickup.
        JSONObject asked = server.lastRequest("/populate/map/ride/details");
        assertEquals(-1.9397, asked.optDouble("destination_lat"), 1e-9);
        assertEquals(-1.9530, asked.optDouble("user_lat"), 1e-9);
        // The route is drawn as two markers and one polyline.
        assertEquals(2, map(screen).getMarkers().size());
        assertEquals(1, map(screen).getPolylines().size());
        // Server fares are shown with a "* " prefix, thousands separators and " Rwf".
        assertEquals("* 3,790 Rwf", text(screen, R.id.polo_cost));
        assertEquals("* 8,080 Rwf", text(screen, R.id.teramont_cost));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.passatLayout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.polo_avatar).getVisibility());
        // The route's time to destination is saved for later screens.
        assertEquals("11", PreferenceUtils.getRideTimeToDestination(app()));
    }

    @Test
    public void chosenModelIsRequested() {
        RequestRide screen = fare();
        // Picking a model moves the selection avatar, so only the chosen model's avatar stays
        // visible.
        click(screen, R.id.passatLayout);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.passat_avatar).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.polo_avatar).getVisibility());
        click(screen, R.id.RR_request_btn);
        Intent next = waitForStarted(WaitingDriver.class);
        assertEquals("passat", next.getStringExtra("model"));
        // The price estimate handed on equals the fare shown for the chosen model.
        assertEquals(cost(screen, R.id.passat_cost), next.getIntExtra("price_estimate", 0));
        // From this farther pickup the Polo row is hidden, so requesting without a click still
        // sends passat, the model left.
        RequestRide onlyPassat = fare(trip(-2.07, 30.17));
        waitFor(() -> onlyPassat.findViewById(R.id.carslayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, onlyPassat.findViewById(R.id.poloLayout).getVisibility());
        click(onlyPassat, R.id.RR_request_btn);
        next = waitForStarted(WaitingDriver.class);
        assertEquals("passat", next.getStringExtra("model"));
        assertEquals(cost(onlyPassat, R.id.passat_cost), next.getIntExtra("price_estimate", 0));
    }

    @Test
    public void defaultCardAndVoucherAreShown() {
        // One saved card is marked paymentDefault "1"; with discount type "1" the voucher amount
        // is shown as a flat Rwf reduction.
        PreferenceUtils.updateUserDPOCards("[{\"paymentLast4\":\"4242\",\"paymentType\":\"Visa\",\"subscriptionToken\":\"card_9\",\"paymentDefault\":\"1\"}]", app());
        PreferenceUtils.updateRideDiscountAmount("1,000", app());
        PreferenceUtils.updateRideDiscountType("1", app());
        RequestRide screen = fare();
        // The default card is shown masked down to its last four digits.
        assertEquals("**** 4242", text(screen, R.id.default_payment_method_field));
        assertEquals("1,000 Rwf Off", text(screen, R.id.discount_applied_field));
        click(screen, R.id.RR_request_btn);
        Intent next = waitForStarted(WaitingDriver.class);
        // A default card makes the request pay by "Card", with the card's subscription token as
        // the payment number.
        assertEquals("Card", next.getStringExtra("payment_method"));
        assertEquals("card_9", next.getStringExtra("payment_number"));
    }

    @Test
    public void paymentOptionsOpenWithTheTrip() {
        RequestRide screen = fare();
        // Adding a voucher opens RidePayment with the whole trip, the user's fix and the current
        // fare.
        click(screen, R.id.add_voucher);
        Intent next = waitForStarted(RidePayment.class);
        assertEquals("Nyabugogo Bus Park", next.getStringExtra("destination_text"));
        assertEquals(-1.9530, next.getDoubleExtra("user_lat", 0), 1e-9);
        assertEquals(cost(screen, R.id.polo_cost), next.getIntExtra("price_estimate", 0));
        // With no model picked and no card saved, the selection defaults to polo and payment to
        // Money Transfer.
        assertEquals("polo", next.getStringExtra("model"));
        assertEquals("Money Transfer", next.getStringExtra("payment_method"));
    }

    /** Opened without pickup coordinates, the first fix before the map: the fare comes from the fix, and the payment options and the request open with pickup 0. */
    @Test
    public void tripWithoutPickupCoordinates() {
        signIn();
        allowLocation();
        // create() alone runs onCreate, so delivering the fix here, before start and postCreate,
        // makes it arrive before the map is ready.
        ActivityController<RequestRide> controller = Robolectric.buildActivity(RequestRide.class, trip(0, 0)).create();
        controller.get().onLocationChanged(fix(-1.9530, 30.0920));
        RequestRide screen = controller.start().postCreate(null).resume().visible().get();
        // A second fix, given once the screen is visible, is the one the fares load from.
        giveLocation(-1.9530, 30.0920);
        waitFor(() -> screen.findViewById(R.id.carslayout).getVisibility() == View.VISIBLE);
        click(screen, R.id.paymentDetails);
        // The default of 1 makes the assertion fail if the extra is missing, so 0 shows pickup_lat
        // was sent as 0 rather than left out.
        assertEquals(0, waitForStarted(RidePayment.class).getDoubleExtra("pickup_lat", 1), 0);
        click(screen, R.id.RR_request_btn);
        Intent next = waitForStarted(WaitingDriver.class);
        assertEquals(0, next.getDoubleExtra("pickup_lng", 1), 0);
        // The user position still comes from the fix, even with no pickup coordinates.
        assertEquals(-1.9530, next.getDoubleExtra("user_lat", 0), 1e-9);
    }

    @Test
    public void requestGoesToWaitingDriver() {
        RequestRide screen = fare();
        click(screen, R.id.RR_request_btn);
        Intent next = waitForStarted(WaitingDriver.class);
        assertEquals("Kigali Heights", next.getStringExtra("pickup_text"));
        assertEquals(-1.9536, next.getDoubleExtra("pickup_lat", 0), 1e-9);
        assertEquals(30.0920, next.getDoubleExtra("user_lng", 0), 1e-9);
        // With no card saved, the payment number is "N/A".
        assertEquals("N/A", next.getStringExtra("payment_number"));
        // The request replaces the task, so Back from WaitingDriver cannot return to the fare
        // screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }

    @Test
    public void failedRequestOffersACallToSupport() {
        signIn();
        // A failed_message extra makes the screen open with that message in a dialog, whose
        // positive button calls support.
        fare(trip(-1.9536, 30.0927).putExtra("failed_message", "There is no Polo available near Kigali Heights"));
        assertEquals("There is no Polo available near Kigali Heights", dialogMessage());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes straight to AppConstants.SUPPORT_PHONE with ACTION_CALL, not through a
        // dialer.
        assertEquals(Uri.parse("tel:" + AppConstants.SUPPORT_PHONE), call.getData());
    }

    @Test
    public void voucherIsAppliedBeforeRequesting() {
        // The voucher exists on the server before the fares load; its returned key is compared
        // with the key stored after validation.
        String key = server.addVoucher("MOVE1000", "1", 1000);
        RequestRide screen = fare();
        click(screen, R.id.add_voucher);
        // Runs the RidePayment that RequestRide started, with its trip extras.
        RidePayment payment = start(RidePayment.class, waitForStarted(RidePayment.class));
        type(payment, R.id.voucher_code_field, "MOVE1000");
        click(payment, R.id.validate_button);
        // A valid voucher makes RidePayment finish itself, so the stored values are checked only
        // after that.
        waitFor(payment::isFinishing);
        assertEquals("MOVE1000", server.lastRequest("/validate/voucher").optString("voucher_code"));
        // The server's 1000 is stored formatted as "1,000", alongside the voucher key and type.
        assertEquals("1,000", PreferenceUtils.getRideDiscountAmount(app()));
        assertEquals(key, PreferenceUtils.getRideDiscountKey(app()));
        assertEquals("1", PreferenceUtils.getRideDiscountType(app()));
    }
}
