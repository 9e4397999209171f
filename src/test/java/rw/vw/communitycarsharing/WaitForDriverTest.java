/*
 * Tests WaitingDriver started with the intent that RequestRide builds. waiting() signs in, starts
 * the screen with Money Transfer as the payment method, and waits until a ride key is stored,
 * which happens once the ride request has been answered. From there one test pushes the server's
 * acceptance and expects RideDriverOnHisWay; the other closes the screen, confirms the dialog and
 * expects the ride cancelled on both sides.
 */
package rw.vw.communitycarsharing;

import android.content.Intent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import rw.vw.communitycarsharing.activity.RideDriverOnHisWay;
import rw.vw.communitycarsharing.activity.RideMain;
import rw.vw.communitycarsharing.activity.WaitingDriver;
import rw.vw.communitycarsharing.utils.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Waiting for a driver on WaitingDriver, opened with RequestRide's intent. */
public class WaitForDriverTest extends MoveTestBase {

    /** RequestRide's intent for a Polo from Kigali Heights to Nyabugogo. */
    static Intent requested(String paymentMethod) {
        // The pickup comes from FareAndRequestTest.trip at (-1.9536, 30.0927); the user's own
        // position is set slightly apart, and the estimate of 3790 is later checked in the
        // request.
        return FareAndRequestTest.trip(-1.9536, 30.0927).setClass(org.robolectric.RuntimeEnvironment.getApplication(), WaitingDriver.class)
                .putExtra("user_lat", -1.9530).putExtra("user_lng", 30.0920).putExtra("price_estimate", 3790).putExtra("model", "polo")
                .putExtra("payment_method", paymentMethod).putExtra("payment_number", "N/A");
    }

    WaitingDriver waiting() {
        signIn();
        WaitingDriver screen = start(WaitingDriver.class, requested("Money Transfer"));
        // The screen sends the ride request itself; the stored ride key is the sign that the reply
        // arrived.
        waitFor(() -> PreferenceUtils.getRideRideKey(app()) != null);
        return screen;
    }

    @Test
    public void acceptedRideOpensTheDriverOnHisWay() {
        WaitingDriver screen = waiting();
        String ride = server.activeRideKey(account.userKey);
        assertEquals(ride, PreferenceUtils.getRideRideKey(app()));
        assertEquals("waiting", PreferenceUtils.getRideStatus(app()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.closeBtn).getVisibility());
        assertEquals(3790, server.lastRequest("/request/ride").optInt("price_estimate"));
        push(server.acceptRide(ride));
        // The acceptance must reach the app as a broadcast; the first broadcast sent has
        // ride_accepted set to true.
        assertTrue(shadowOf(app()).getBroadcastIntents().get(0).getBooleanExtra("ride_accepted", false));
        waitForStarted(RideDriverOnHisWay.class);
        assertEquals("accepted", PreferenceUtils.getRideStatus(app()));
        // The pickup latitude is stored as a string, so it is parsed and compared with a small
        // tolerance.
        assertEquals(-1.9536, Double.parseDouble(PreferenceUtils.getRidePickupLat(app())), 1e-9);
    }

    @Test
    public void waitingRideIsCancelled() {
        WaitingDriver screen = waiting();
        click(screen, R.id.closeBtn);
        assertEquals(string(R.string.cancel_ride_alt), dialogMessage());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitForStarted(RideMain.class);
        assertNull(PreferenceUtils.getRideRideKey(app()));
        assertNull(server.activeRideKey(account.userKey));
        // With no driver assigned the cancellation sends seconds_to_arrival as 0; the default of
        // -1 tells an absent field from a real zero.
        assertEquals(0, server.lastRequest("/cancel/ride").optInt("seconds_to_arrival", -1));
    }
}
