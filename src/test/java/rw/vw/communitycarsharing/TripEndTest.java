/*
 * Tests the end of a ride: the fare summary, changing the payment method or adding a voucher, fare
 * pushes, the payment outcomes, the rating and a ride cancelled after the trip. Each test builds
 * its state with the base class helpers, then has the server fixture produce messages that push
 * hands to the app. Assertions check the screens, the stored preferences, the notifications and
 * the last request the server received at a given path.
 */
package rw.vw.communitycarsharing;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.RatingBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;

import rw.vw.communitycarsharing.activity.AddNewCardDPO;
import rw.vw.communitycarsharing.activity.MIGsPaymentActivity;
import rw.vw.communitycarsharing.activity.PaymentFailed;
import rw.vw.communitycarsharing.activity.PaymentInstructions;
import rw.vw.communitycarsharing.activity.PaymentMethods;
import rw.vw.communitycarsharing.activity.PaymentSuccessful;
import rw.vw.communitycarsharing.activity.RideEditPayment;
import rw.vw.communitycarsharing.activity.RideMain;
import rw.vw.communitycarsharing.activity.RideTripCompleted;
import rw.vw.communitycarsharing.activity.RideTripStarted;
import rw.vw.communitycarsharing.activity.RideTripSummary;
import rw.vw.communitycarsharing.utils.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TripEndTest extends RideJobsBase {

    /** The summary shows the fare; the user picks a saved card, the server takes it, and back on the summary it shows; deleted cards leave the list. */
    @Test
    public void changePaymentAtTripEnd() {
        ActivityController<RideTripSummary> summary = summary();
        // The price field is the pushed price_update value with " Rwf" appended, so an update of
        // "5000" shows as "5000 Rwf".
        assertEquals(extra(summaryPush, "price_update") + " Rwf", text(summary.get(), R.id.price_field));
        // The card is added only after the summary is open, so the edit screen has to load it from
        // the server when it starts.
        server.addCard(account.userKey, "Visa", "4242");
        click(summary.get(), R.id.change_payment_btn);
        Intent editing = waitForStarted(RideEditPayment.class);
        // waitForStarted only yields the intent; the edit screen is built from it so that its
        // views exist.
        RideEditPayment edit = start(RideEditPayment.class, editing);
        chooseCard(edit, 0);
        waitFor(edit::isFinishing);
        assertEquals("Card", server.lastRequest("/update/payment/method").optString("payment_method"));
        // Pausing and resuming makes the summary read the method again; nothing is pushed to it
        // after the change.
        summary.pause().resume();
        assertEquals("Card", text(summary.get(), R.id.payment_method_field));
        RideEditPayment method = start(RideEditPayment.class, editing);
        waitForAnswers();
        ((RecyclerView) method.findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.payment_name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only one card exists at this point, so the list holds just "Visa 4242" with no chosen
        // mark.
        assertEquals("Visa 4242", cardsShown(method));
        server.addCard(account.userKey, "Mastercard", "5100");
        RideEditPayment again = start(RideEditPayment.class, editing);
        // Choosing the second card must move the check mark: the first row's check becomes
        // INVISIBLE and the second's VISIBLE.
        chooseCard(again, 1);
        waitFor(again::isFinishing);
        RecyclerView cards = again.findViewById(R.id.cards_recycler_view);
        assertEquals(View.INVISIBLE, cards.getChildAt(0).findViewById(R.id.payment_check).getVisibility());
        assertEquals(View.VISIBLE, cards.getChildAt(1).findViewById(R.id.payment_check).getVisibility());
        server.addCard(account.userKey, "Visa", "4000");
        // Built through a controller and kept open, so the same screen can delete several cards in
        // turn.
        ActivityController<RideEditPayment> deleting = Robolectric.buildActivity(RideEditPayment.class, editing).setup();
        waitForAnswers();
        deleteCard(deleting.get(), 0);
        // cardsShown joins rows as "name number" with " | " and appends " [v]" to the chosen card;
        // deleting Visa 4242 at index 0 leaves Mastercard 5100, still chosen, and Visa 4000.
        assertEquals("Mastercard 5100 [v] | Visa 4000", cardsShown(deleting.get()));
        // Two cards remain, so deleting index 0 twice empties the list both on the server and on
        // screen.
        deleteCard(deleting.get(), 0);
        deleteCard(deleting.get(), 0);
        assertEquals(0, server.user(account.userKey).optJSONArray("cards").length());
        // An empty list reads as the empty string.
        assertEquals("", cardsShown(deleting.get()));
    }

    /** A voucher at trip end is accepted by the server; back on the summary the discount and the new price show. */
    @Test
    public void voucherAtTripEnd() {
        ActivityController<RideTripSummary> summary = summary();
        server.addVoucher("END500", "1", 500);
        click(summary.get(), R.id.change_payment_btn);
        RideEditPayment edit = start(RideEditPayment.class, waitForStarted(RideEditPayment.class));
        type(edit, R.id.voucher_code_field, "END500");
        click(edit, R.id.validate_button);
        waitFor(edit::isFinishing);
        summary.pause().resume();
        assertEquals("500 Rwf Off", text(summary.get(), R.id.discount_field));
        // The pushed price is a plain integer string, so a price of 3790 must show as "3290 Rwf"
        // after the 500 discount.
        int price = Integer.parseInt(extra(summaryPush, "price_update"));
        assertEquals((price - 500) + " Rwf", text(summary.get(), R.id.discount_price_field));
    }

    /** Price updates, adjustments and parking fees are stored, and the open summary refreshes. */
    @Test
    public void fareUpdatesRefreshTheSummary() {
        ActivityController<RideTripSummary> summary = summary();
        Map<String, String> update = server.priceUpdate(rideKey);
        push(update);
        // The trip duration from the price update is stored in preferences, not only shown.
        assertEquals(extra(update, "duration"), PreferenceUtils.getRideOnTripDuration(app()));
        push(server.addParkingFees(rideKey, 500));
        assertEquals("500 Rwf", text(summary.get(), R.id.parking_fees_field));
        push(server.adjustPrice(rideKey, 6000));
        // The price field adds the 500 parking fees to the adjusted 6000 fare, giving "6500 Rwf".
        assertEquals("6500 Rwf", text(summary.get(), R.id.price_field));
        push(server.removeParkingFees(rideKey));
        // Removing the fees stores the string "0", and the summary hides the whole parking fees
        // row instead of showing zero.
        assertEquals("0", PreferenceUtils.getRideParkingFees(app()));
        assertEquals(View.GONE, summary.get().findViewById(R.id.parking_fees_layout).getVisibility());
        assertTripEventsStayInTheApp();
    }

    /** Load_payment_link opens the payment page at the link; the page follows the payment to PaymentSuccessful. */
    @Test
    public void payThroughThePaymentLink() {
        startedRide();
        Map<String, String> link = server.sendPaymentLink(rideKey);
        push(link);
        // The link push must itself start the payment page; the test only builds the activity from
        // the recorded intent.
        MIGsPaymentActivity page = start(MIGsPaymentActivity.class, waitForStarted(MIGsPaymentActivity.class));
        // The ride screen is paused while the payment page is in front, as on a device.
        rideScreen.pause();
        // The page's WebView must have loaded exactly the pushed payment_link.
        assertEquals(extra(link, "payment_link"), shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        assertTripEventsStayInTheApp();
        push(server.paymentSuccessful(rideKey));
        waitForStarted(PaymentSuccessful.class);
    }

    /** Payment succeeded: notified (tap: rating), PaymentSuccessful, which goes on to the rating when the ride completes. */
    @Test
    public void paymentSucceeded() {
        startedRide();
        push(server.paymentSuccessful(rideKey));
        assertEquals("Payment successful", title(notification()));
        // Tapping the notification opens the rating, so its intent carries the ride key.
        assertEquals(rideKey, tap(notification()).getStringExtra("ride_key"));
        start(PaymentSuccessful.class, waitForStarted(PaymentSuccessful.class));
        rideScreen.pause();
        assertTripEventsStayInTheApp();
        push(server.completeRide(rideKey));
        // Completing the ride moves the open PaymentSuccessful screen on to RideTripCompleted for
        // the same ride key.
        assertEquals(rideKey, waitForStarted(RideTripCompleted.class).getStringExtra("ride_key"));
    }

    /** Payment delayed: notified (tap: instructions), PaymentInstructions, which goes on to the rating when the ride completes. */
    @Test
    public void paymentDelayed() {
        startedRide();
        push(server.paymentDelayed(rideKey));
        assertEquals("Payment taking too long", title(notification()));
        // Unlike the success case, the notification's tap target is checked by its component class
        // name.
        assertEquals(PaymentInstructions.class.getName(), tap(notification()).getComponent().getClassName());
        start(PaymentInstructions.class, waitForStarted(PaymentInstructions.class));
        rideScreen.pause();
        assertTripEventsStayInTheApp();
        push(server.completeRide(rideKey));
        assertEquals(rideKey, waitForStarted(RideTripCompleted.class).getStringExtra("ride_key"));
    }

    /** Payment failed: notified (tap: PaymentFailed with the message), and PaymentFailed shows the message. */
    @Test
    public void paymentFailed() {
        startedRide();
        Map<String, String> cancelled = server.paymentCancelled(rideKey);
        push(cancelled);
        assertEquals("Payment processing failed", title(notification()));
        // The failure message travels as the "message" extra from the push through the
        // notification to the PaymentFailed screen.
        assertEquals(extra(cancelled, "message"), tap(notification()).getStringExtra("message"));
        PaymentFailed failed = start(PaymentFailed.class, waitForStarted(PaymentFailed.class));
        assertEquals(extra(cancelled, "message"), text(failed, R.id.message_field));
    }

    /** Ride_complete keeps the destination as recent, clears the ride, notifies, and opens the rating, which the server gets; the next ride's notification opens that ride. */
    @Test
    public void rateTheCompletedRide() {
        startedRide();
        push(server.completeRide(rideKey));
        // Completion clears the stored ride key while the destination is kept in the recent
        // destinations.
        assertNull(PreferenceUtils.getRideRideKey(app()));
        assertTrue(PreferenceUtils.getRideRecentDestinations(app()).contains(DESTINATION));
        assertEquals("You have arrived", title(notification()));
        assertEquals(rideKey, tap(notification()).getStringExtra("ride_key"));
        RideTripCompleted rating = start(RideTripCompleted.class, waitForStarted(RideTripCompleted.class));
        // The rating bar starts at three stars before the user touches it.
        assertEquals(3f, ((RatingBar) rating.findViewById(R.id.ratingBar)).getRating(), 0);
        ((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(5);
        type(rating, R.id.review, "Smooth ride");
        click(rating, R.id.TC_Submit_btn);
        waitForStarted(RideMain.class);
        // The rating request must carry the ride key, the five stars as a number and the typed
        // review.
        assertEquals(rideKey, server.lastRequest("/rate/ride").optString("ride_key"));
        assertEquals(5.0, server.lastRequest("/rate/ride").optDouble("rate"), 0);
        assertEquals("Smooth ride", server.lastRequest("/rate/ride").optString("review"));
        // A second ride is started and completed to check that its notification carries the new
        // ride key, not the one already rated.
        String rated = rideKey;
        startedRide();
        push(server.completeRide(rideKey));
        assertEquals(rideKey, tap(notification()).getStringExtra("ride_key"));
        assertFalse(rated.equals(rideKey));
    }

    /** Card_added_successfully takes the card page to PaymentMethods, without a notification. */
    @Test
    public void cardAddedOpensPaymentMethods() {
        signIn();
        // The card page is opened with a payment link on the fake server, as the app would open it
        // to add a card.
        start(AddNewCardDPO.class, new Intent(app(), AddNewCardDPO.class).putExtra("payment_link", server.baseUrl() + "/dpo/card/1"));
        push(server.addCard(account.userKey, "Visa", "4242"));
        waitForStarted(PaymentMethods.class);
        // This push must start PaymentMethods without posting any notification.
        assertNull(notification());
        assertTripEventsStayInTheApp();
    }

    /** A voucher at trip end: empty, then refused by the server; the user stays on the screen with the message. */
    @Test
    public void voucherAtTripEndChecks() {
        summary();
        RideEditPayment edit = start(RideEditPayment.class);
        // With an empty code the check fails on the device and the snackbar shows at once, so no
        // wait is needed.
        click(edit, R.id.validate_button);
        assertEquals(string(R.string.enter_valid_voucher), snackbar(edit));
        type(edit, R.id.voucher_code_field, "NOPE");
        click(edit, R.id.validate_button);
        // The server's refusal arrives asynchronously, so the test waits until its message appears
        // in the snackbar.
        waitFor(() -> "The voucher NOPE is not valid or was already used".equals(snackbar(edit)));
        assertFalse(edit.isFinishing());
    }

    /** The trip-started screen times out to the rating of the stored ride, three stars to start with. */
    @Test
    public void tripStartedTimesOutToTheRating() {
        startedRide();
        start(RideTripStarted.class);
        // Five seconds of looper time are enough to pass the trip-started screen's timeout, which
        // then opens the rating.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        RideTripCompleted rating = start(RideTripCompleted.class, waitForStarted(RideTripCompleted.class));
        assertEquals(3f, ((RatingBar) rating.findViewById(R.id.ratingBar)).getRating(), 0);
        // Submitting the untouched three-star default is accepted and sent to the server for the
        // stored ride.
        click(rating, R.id.TC_Submit_btn);
        waitForStarted(RideMain.class);
        assertEquals(rideKey, server.lastRequest("/rate/ride").optString("ride_key"));
    }

    /** Rating with no stars and no review is refused. */
    @Test
    public void ratingNeedsStarsOrAReview() {
        signIn();
        RideTripCompleted rating = start(RideTripCompleted.class, new Intent(app(), RideTripCompleted.class).putExtra("ride_key", "ride_1"));
        ((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(0);
        click(rating, R.id.TC_Submit_btn);
        assertEquals("Please give a rating or review before submitting", snackbar(rating));
    }

    /** The ride cancelled under the summary or the payment page goes home; a delayed payment with no ride left is ignored. */
    @Test
    public void rideCancelledAfterTheTrip() {
        ActivityController<RideTripSummary> summary = summary();
        push(server.sendPaymentLink(rideKey));
        // The payment page is built through a controller so it can be paused later, leaving the
        // summary in front.
        ActivityController<MIGsPaymentActivity> page = Robolectric.buildActivity(MIGsPaymentActivity.class, waitForStarted(MIGsPaymentActivity.class)).setup();
        summary.pause();
        // Cancelling while the payment page is in front must send the user home.
        push(server.cancelRide(rideKey));
        waitForStarted(RideMain.class);
        page.pause();
        // Now the summary is in front again, and a no-show must also send the user home.
        summary.resume();
        push(server.noShow(rideKey));
        waitForStarted(RideMain.class);
        // Broadcasts are counted before the delayed payment push, so an unchanged count shows that
        // the push with no ride left produced none.
        int broadcasts = shadowOf(app()).getBroadcastIntents().size();
        push(server.paymentDelayed(rideKey));
        assertEquals(broadcasts, shadowOf(app()).getBroadcastIntents().size());
    }
}
