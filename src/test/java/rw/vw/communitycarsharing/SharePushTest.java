/*
 * Pushes server-made messages about a share booking to the app and checks what each one leaves
 * behind. That means the prefs, the last "move_trip_intents" broadcast and the notification posted
 * with id 0. Most tests set membership, book a trip, move the server through approval, start and
 * completion, and push the resulting message. assertNotified returns the notification's tap intent
 * so a test can open that screen next.
 */
package rw.vw.communitycarsharing;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rw.vw.communitycarsharing.activity.Notifications;
import rw.vw.communitycarsharing.activity.RideMain;
import rw.vw.communitycarsharing.activity.ShareMain;
import rw.vw.communitycarsharing.activity.ShareRideDetails;
import rw.vw.communitycarsharing.activity.ShareTripOngoing;
import rw.vw.communitycarsharing.services.MyFirebaseMessagingService;
import rw.vw.communitycarsharing.utils.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SharePushTest extends ShareTestBase {

    private List<Intent> broadcasts() {
        return shadowOf(app()).getBroadcastIntents();
    }

    /** The last "move_trip_intents" broadcast carries this flag. */
    private void assertBroadcast(String flag) {
        // Only the most recent broadcast is checked; earlier ones are ignored.
        Intent last = broadcasts().get(broadcasts().size() - 1);
        assertEquals("move_trip_intents", last.getAction());
        assertTrue(flag, last.getBooleanExtra(flag, false));
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    /** The notification shows this title and text; its tap opens that screen (the intent is returned). */
    private Intent assertNotified(String title, String text, Class<?> screen) {
        assertEquals(title, notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap target is the intent saved in the notification's PendingIntent.
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(screen.getName(), tap.getComponent().getClassName());
        return tap;
    }

    @Test
    public void newTokenGoesToTheServer() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // Before sign-in a new token is not sent to the server.
        service.onNewToken("token-signed-out");
        assertNull(server.lastRequest("/update/fcmtoken"));
        signIn();
        service.onNewToken("token-42");
        waitFor(() -> "token-42".equals(server.user(account.userKey).optString("fcm_token")));
    }

    @Test
    public void tripStart() {
        member("yes");
        String trip = book();
        server.approveReservation(trip);
        Map<String, String> started = server.startTrip(trip);
        push(started);
        assertEquals(started.get("extra"), PreferenceUtils.getReservationStartedOn(app()));
        assertBroadcast("driving_started");
        // A trip start posts no notification.
        assertNull(notification());
        int sent = broadcasts().size();
        // Pushing the same start again sends no further broadcast, so a repeated message is
        // ignored.
        push(started);
        assertEquals(sent, broadcasts().size());
    }

    @Test
    public void tripCancelled() {
        member("yes");
        String trip = book();
        // ShareMain is open when the cancel arrives, so the booking button is seen to hide while
        // the screen is live.
        ShareMain share = start(ShareMain.class);
        assertEquals(View.VISIBLE, share.findViewById(R.id.current_booking_btn).getVisibility());
        push(server.cancelTrip(trip));
        assertNull(reservationKey());
        assertBroadcast("trip_cancelled");
        assertNotified(string(R.string.trip_cancelled_title), string(R.string.your_booking_has_been_cancelled), RideMain.class);
        assertEquals(View.GONE, share.findViewById(R.id.current_booking_btn).getVisibility());
    }

    @Test
    public void reservationApproved() {
        member("yes");
        push(server.approveReservation(book()));
        // The approval flag is read straight from the "move_preferences" file.
        assertEquals("yes", app().getSharedPreferences("move_preferences", 0).getString("ReservationApproved", null));
        assertBroadcast("reservation_approved");
        Intent tap = assertNotified(string(R.string.trip_approved_title), string(R.string.your_booking_has_been_approved), ShareTripOngoing.class);
        start(ShareTripOngoing.class, tap);
        ShareRideDetails details = start(ShareRideDetails.class, waitForStarted(ShareRideDetails.class));
        assertEquals("Kacyiru", text(details, R.id.pickup_text_field));
    }

    @Test
    public void reservationRejected() {
        member("yes");
        String trip = book();
        // With ride details open, the rejection moves the app on to ShareMain.
        start(ShareRideDetails.class);
        push(server.rejectReservation(trip));
        assertNull(reservationKey());
        assertBroadcast("reservation_rejected");
        assertNotified(string(R.string.trip_reject_title), string(R.string.your_booking_has_been_reject), RideMain.class);
        waitForStarted(ShareMain.class);
    }

    @Test
    public void tripComplete() {
        member("yes");
        server.addTrip(account.userKey, lateTime, "Kimihurura", "Kacyiru");
        String trip = book();
        server.approveReservation(trip);
        server.startTrip(trip);
        assertEquals(View.GONE, start(ShareRideDetails.class).findViewById(R.id.return_trip_row).getVisibility());
        push(server.completeTrip(trip));
        assertNull(reservationKey());
        assertEquals("1", PreferenceUtils.getUserTripsCount(app()));
        assertBroadcast("trip_completed");
        assertNotified(string(R.string.trip_completed_title), string(R.string.your_booking_has_completed), RideMain.class);
        waitForStarted(ShareMain.class);
    }

    @Test
    public void tripCompleteLoadsTheReturnTrip() {
        member("yes");
        // A later trip exists before booking, so the booking takes it as its return trip.
        String back = server.addTrip(account.userKey, lateTime, "Nyarutarama", "Kacyiru");
        String trip = book();
        assertEquals(back, PreferenceUtils.getReservationReturnKey(app()));
        assertEquals("17:30", text(start(ShareRideDetails.class), R.id.return_trip_field));
        server.approveReservation(trip);
        push(server.startTrip(trip));
        push(server.completeTrip(trip));
        // After completion the return trip becomes the current reservation, its return key resets
        // to "N/A" and the start mark is cleared.
        assertEquals(back, reservationKey());
        assertEquals(lateTime, PreferenceUtils.getReservationTime(app()));
        assertEquals("N/A", PreferenceUtils.getReservationReturnKey(app()));
        assertNull(PreferenceUtils.getReservationStartedOn(app()));
        assertBroadcast("load_return_trip");
        // Here the tap opens ShareTripOngoing instead of RideMain, because a trip is still booked.
        assertNotified(string(R.string.trip_completed_title), string(R.string.your_booking_has_completed), ShareTripOngoing.class);
        ShareRideDetails details = start(ShareRideDetails.class, waitForStarted(ShareRideDetails.class));
        assertEquals("Nyarutarama", text(details, R.id.pickup_text_field));
        assertEquals("Jean Bosco Habimana", text(details, R.id.driver_name_field));
        assertEquals("RAD 101 A", text(details, R.id.car_plate_field));
        assertEquals(View.GONE, details.findViewById(R.id.return_trip_row).getVisibility());
    }

    @Test
    public void activeUpdate() {
        member("no");
        // Approval of an inactive member only updates the prefs and broadcasts, without posting a
        // notification.
        push(server.approveMoveId(moveId));
        assertEquals("yes", PreferenceUtils.getUserAccountActive(app()));
        assertBroadcast("active_update");
        assertNull(notification());
    }

    @Test
    public void announcements() {
        signIn();
        push(server.addNotification(account.userKey, "ride", "Holiday hours", "We drive until 2 am tonight"));
        assertNotified("Holiday hours", "We drive until 2 am tonight", Notifications.class);
        // A bare message with only notification title and body keys is still shown, but its tap
        // opens RideMain instead of Notifications.
        Map<String, String> message = new HashMap<>();
        message.put("gcm.notification.title", "New cars");
        message.put("gcm.notification.body", "Five Teramonts joined the fleet");
        push(message);
        assertNotified("New cars", "Five Teramonts joined the fleet", RideMain.class);
    }
}
