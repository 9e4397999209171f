/*
 * Drives the booking and payment screens through the failures they must handle: empty inputs that
 * only raise a snackbar, a voucher and a verification code the test server refuses, a pickup with
 * no car, a destination the server can't locate, an unaccepted payment and a request that times
 * out. Each test signs in, starts screens with start(), acts with click() and type(), then reads
 * snackbars, dialogs, started intents and stored preferences. Server events are delivered with
 * push(), so a test first waits for any state an event is built from, such as the ride key.
 */
package rw.vw.communitycarsharing;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import rw.vw.communitycarsharing.activity.AddMobileMoneyPayment;
import rw.vw.communitycarsharing.activity.NoCarAvailable;
import rw.vw.communitycarsharing.activity.RequestRide;
import rw.vw.communitycarsharing.activity.RideMain;
import rw.vw.communitycarsharing.activity.RidePayment;
import rw.vw.communitycarsharing.activity.VerifyMobilePayment;
import rw.vw.communitycarsharing.activity.WaitingDriver;
import rw.vw.communitycarsharing.utils.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules and refusals the booking and payment jobs rest on. */
public class BookingRulesTest extends MoveTestBase {

    /**
     * Reuses FareAndRequestTest's trip intent with a pickup at -1.9536, 30.0927 and retargets it
     * at the given screen, so every screen here sees the same trip.
     */
    Intent trip(Class<?> screen) {
        return FareAndRequestTest.trip(-1.9536, 30.0927).setClass(app(), screen);
    }

    @Test
    public void inputChecksShowTheirMessages() {
        signIn();
        RidePayment payment = start(RidePayment.class, trip(RidePayment.class));
        // The snackbar is read right after the click, with no wait, so an empty voucher is caught
        // locally.
        click(payment, R.id.validate_button);
        assertEquals(string(R.string.enter_valid_voucher), snackbar(payment));
        VerifyMobilePayment verify = start(VerifyMobilePayment.class, new Intent(app(), VerifyMobilePayment.class).putExtra("telephone", "+250788555222"));
        // Verifying with no code entered is refused the same way.
        click(verify, R.id.verify_btn);
        assertEquals(string(R.string.enter_verification_code), snackbar(verify));
        // Clearing the stored payment methods before RequestRide starts makes its payment field
        // show the prompt to add one.
        PreferenceUtils.updateUserPaymentMethods(null, app());
        allowLocation();
        RequestRide request = start(RequestRide.class, trip(RequestRide.class));
        giveLocation(-1.9530, 30.0920);
        // Waiting for the cars layout to show gives the screen time to handle the fix before the
        // payment field is read.
        waitFor(() -> request.findViewById(R.id.carslayout).getVisibility() == View.VISIBLE);
        assertEquals(string(R.string.add_payment_method), text(request, R.id.default_payment_method_field));
        // Requesting with no payment method is refused with a prompt to add one.
        click(request, R.id.RR_request_btn);
        assertEquals(string(R.string.please_add_a_payment_method), snackbar(request));
    }

    @Test
    public void voucherIsRefused() {
        signIn();
        RidePayment payment = start(RidePayment.class, trip(RidePayment.class));
        type(payment, R.id.voucher_code_field, "NOPE2024");
        click(payment, R.id.validate_button);
        // The refusal arrives asynchronously, so the test waits for a dialog that names the typed
        // code.
        waitFor(() -> dialogMessage() != null && dialogMessage().contains("NOPE2024"));
        assertEquals("The voucher NOPE2024 is not valid or was already used", dialogMessage());
        // No discount is stored and the screen stays open, so the user can try another voucher.
        assertNull(PreferenceUtils.getRideDiscountAmount(app()));
        assertFalse(payment.isFinishing());
    }

    @Test
    public void fareOrRequestRefusedLeadsElsewhere() {
        signIn();
        allowLocation();
        // The pickup at -2.60, 29.74 (text Huye) gets no car, and once the fix arrives the screen
        // hands over to NoCarAvailable.
        start(RequestRide.class, FareAndRequestTest.trip(-2.60, 29.74).setClass(app(), RequestRide.class).putExtra("pickup_text", "Huye"));
        giveLocation(-2.60, 29.74);
        Intent noCar = waitForStarted(NoCarAvailable.class);
        // Equality means exactly these two flags: a fresh task with the old one cleared, so Back
        // can't return to the request.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, noCar.getFlags());
        click(start(NoCarAvailable.class, noCar), R.id.update_button);
        waitForStarted(RideMain.class);
        // The server can't locate a destination at 0, 0, and its message names the trip's
        // destination text.
        RequestRide unknown = start(RequestRide.class, trip(RequestRide.class).putExtra("destination_lat", 0.0).putExtra("destination_lng", 0.0));
        giveLocation(-1.9530, 30.0920);
        waitFor(() -> dialogMessage() != null);
        assertEquals("We could not locate Nyabugogo Bus Park, please choose another place", dialogMessage());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the dialog finishes RequestRide.
        assertTrue(unknown.isFinishing());
        // A request paid by MTN is sent back to RequestRide with a message asking for another
        // payment method.
        start(WaitingDriver.class, WaitForDriverTest.requested("MTN"));
        assertEquals("Please choose a payment method", waitForStarted(RequestRide.class).getStringExtra("failed_message"));
    }

    @Test
    public void requestTimesOut() {
        signIn();
        start(WaitingDriver.class, WaitForDriverTest.requested("Money Transfer"));
        // The timeout event is built from the stored ride key, so the test waits until the request
        // has stored one.
        waitFor(() -> PreferenceUtils.getRideRideKey(app()) != null);
        push(server.timeOutRide(PreferenceUtils.getRideRideKey(app())));
        // The way back carries the failure message and the trip's destination, latitude -1.9397
        // here, so the same trip can be retried.
        Intent back = waitForStarted(RequestRide.class);
        assertEquals("No Polo driver could take your ride from Kigali Heights at the moment, please try again", back.getStringExtra("failed_message"));
        assertEquals(-1.9397, back.getDoubleExtra("destination_lat", 0), 1e-9);
        assertNull(PreferenceUtils.getRideRideKey(app()));
        // get(0) takes the first notification posted in this test.
        Notification shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("No ride at the moment", shown.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void mtnNumberIsRefused() {
        signIn();
        AddMobileMoneyPayment phone = start(AddMobileMoneyPayment.class);
        // Both this number and the eight-digit 78855522 below fail the local check and show a
        // snackbar.
        type(phone, R.id.telephone_field, "722555222");
        click(phone, R.id.AMMP_btn);
        assertEquals(string(R.string.invalid_telephone), snackbar(phone));
        type(phone, R.id.telephone_field, "78855522");
        click(phone, R.id.AMMP_btn);
        assertEquals(string(R.string.invalid_telephone), snackbar(phone));
        // Neither refusal shows a dialog.
        assertNull(dialogMessage());
        VerifyMobilePayment verify = start(VerifyMobilePayment.class, new Intent(app(), VerifyMobilePayment.class).putExtra("telephone", "+250788555222"));
        // 0000 does not match the code the test server sent, so verification fails with a dialog
        // naming the number.
        type(verify, R.id.code_field, "0000");
        click(verify, R.id.verify_btn);
        waitFor(() -> dialogMessage() != null && dialogMessage().startsWith("The code"));
        assertEquals("The code you entered does not match the one sent to +250788555222", dialogMessage());
        // After the failed verification MTN is not among the stored payment methods.
        assertFalse(PreferenceUtils.getUserPaymentMethods(app()).contains("MTN"));
    }
}
