/*
 * Checks the history screens against the test server. These cover TripHistory with its details and
 * rebook, BillHistory's download by date, and Notifications with their details, plus what each
 * shows when there is nothing. A ride reaches the history through the app's own request. The
 * server then accepts, arrives, starts and completes it, so the list shows a trip the app created.
 * Lists fill after a server reply, so the tests wait for the RecyclerView's child count before
 * reading rows.
 */
package rw.vw.communitycarsharing;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import rw.vw.communitycarsharing.activity.BillHistory;
import rw.vw.communitycarsharing.activity.NotificationDetails;
import rw.vw.communitycarsharing.activity.Notifications;
import rw.vw.communitycarsharing.activity.RequestRide;
import rw.vw.communitycarsharing.activity.TripHistory;
import rw.vw.communitycarsharing.activity.TripHistoryDetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HistoryTest extends RideJobsBase {

    /** A ride requested through the app and completed on the server, then TripHistory's first row. */
    private View firstHistoryRow() {
        // The ride moves through each server step, up to completion, before TripHistory is opened.
        requestRide();
        server.acceptRide(rideKey);
        server.driverArrived(rideKey);
        server.startRide(rideKey);
        server.completeRide(rideKey);
        RecyclerView rows = start(TripHistory.class).findViewById(R.id.recycler_view);
        // Exactly one row is expected, since this is the only ride requested.
        waitFor(() -> rows.getChildCount() == 1);
        return rows.getChildAt(0);
    }

    private static String text(View row, int id) {
        // Reads a TextView's text; an id that names another kind of view fails with
        // ClassCastException.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** TripHistory lists the server's rides with time, pickup, destination and cost. */
    @Test
    public void rideHistoryIsListed() {
        View row = firstHistoryRow();
        assertEquals(PICKUP, text(row, R.id.ride_history_pickup));
        assertEquals(DESTINATION, text(row, R.id.ride_history_destination));
        // The cost must look like "800 Rwf" or "3,790 Rwf": digits grouped by commas, then " Rwf".
        assertTrue(text(row, R.id.ride_history_cost).matches("\\d{1,3}(,\\d{3})* Rwf"));
        assertTrue(text(row, R.id.ride_history_time).contains(", "));
    }

    /** A row opens TripHistoryDetails with its trip, drawn on the map; rebook opens RequestRide for the same trip. */
    @Test
    public void pastTripIsRebooked() {
        firstHistoryRow().performClick();
        Intent details = waitForStarted(TripHistoryDetails.class);
        TripHistoryDetails screen = start(TripHistoryDetails.class, details);
        // The reference number shown comes from the ref_number extra that the tapped row put in
        // the intent.
        assertEquals(details.getStringExtra("ref_number"), text(screen, R.id.ref_number_field));
        assertEquals(DESTINATION, text(screen, R.id.destination_text_field));
        // The past trip is redrawn as two markers and one route polyline.
        assertEquals(2, map(screen).getMarkers().size());
        assertEquals(1, map(screen).getPolylines().size());
        click(screen, R.id.rebookBtn);
        Intent rebook = waitForStarted(RequestRide.class);
        assertEquals(PICKUP, rebook.getStringExtra("pickup_text"));
        // Rebooking carries the same pickup and destination on to RequestRide.
        assertEquals(DEST_LAT, rebook.getDoubleExtra("destination_lat", 0), 1e-9);
    }

    /** TripHistory's download opens BillHistory; the picked date goes to the server, whose answer shows, then back. */
    @Test
    public void billHistoryIsDownloaded() {
        signIn();
        click(start(TripHistory.class), R.id.downloadBtn);
        BillHistory bill = start(BillHistory.class, waitForStarted(BillHistory.class));
        click(bill, R.id.date_selector);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so month 0 is January.
        picker.updateDate(2026, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The field shows the date unpadded, month 1 and day 5, and start_date is sent in that
        // same form, while the server's reply pads them to 01 and 05.
        waitFor(() -> text(bill, R.id.date_selector).equals("2026-1-5"));
        click(bill, R.id.downloadBtn);
        waitFor(() -> dialogMessage() != null && dialogMessage().startsWith("Your bill history since 2026-01-05"));
        assertEquals("2026-1-5", server.lastRequest("/download/ride/history").optString("start_date"));
        confirmDialog();
        // Confirming the reply's dialog closes BillHistory.
        assertTrue(bill.isFinishing());
    }

    /** Notifications lists the server's notifications by date and subject; a tap shows the whole message. */
    @Test
    public void notificationsAreRead() {
        signIn();
        // The notification belongs to the signed-in account, so Notifications receives it for this
        // user.
        server.addNotification(account.userKey, "ride", "Weekend offer", "Rides to the airport are 20% off this weekend");
        RecyclerView rows = start(Notifications.class).findViewById(R.id.recycler_view);
        waitFor(() -> rows.getChildCount() == 1);
        // The row shows only the subject; the full body appears on NotificationDetails.
        assertEquals("Weekend offer", text(rows.getChildAt(0), R.id.notification_message));
        rows.getChildAt(0).performClick();
        NotificationDetails details = start(NotificationDetails.class, waitForStarted(NotificationDetails.class));
        assertEquals("Rides to the airport are 20% off this weekend", text(details, R.id.message_field));
    }

    /** Nothing yet: TripHistory and Notifications say so, and the bill needs a date first. */
    @Test
    public void emptyHistory() {
        signIn();
        TripHistory history = start(TripHistory.class);
        // Empty lists show a placeholder layout once the server answers, so the test waits for it.
        waitFor(() -> history.findViewById(R.id.no_trips_yet).getVisibility() == View.VISIBLE);
        Notifications notifications = start(Notifications.class);
        waitFor(() -> notifications.findViewById(R.id.noNotificationsLayout).getVisibility() == View.VISIBLE);
        BillHistory bill = start(BillHistory.class);
        click(bill, R.id.downloadBtn);
        // With no date picked, the download is refused locally with a snackbar.
        assertEquals("Please select a date first!", snackbar(bill));
    }
}
