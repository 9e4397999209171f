/*
 * Drives the Move Share screens end to end on Robolectric against the API server set up by the
 * test bases: switching service from the ride drawer, linking a Move ID, joining or creating a
 * shared trip, following a booked trip through push events, calling the stored fleet manager, and
 * the empty or refused cases. Robolectric only records the intents the app starts, so each step
 * waits for the expected intent with waitForStarted and then builds that screen from it with
 * start. The private helpers set up shared preconditions: a booking stored in preferences, the
 * schedules list tapped, the first bound RecyclerView row, and a dialog confirmation.
 */
package rw.vw.communitycarsharing;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import rw.vw.communitycarsharing.activity.AppSettings;
import rw.vw.communitycarsharing.activity.EditMoveID;
import rw.vw.communitycarsharing.activity.MoveShareNotAvailable;
import rw.vw.communitycarsharing.activity.RideMain;
import rw.vw.communitycarsharing.activity.ShareCreateNewTrip;
import rw.vw.communitycarsharing.activity.ShareJoinTrips;
import rw.vw.communitycarsharing.activity.ShareMain;
import rw.vw.communitycarsharing.activity.ShareRideDetails;
import rw.vw.communitycarsharing.activity.ShareTripHistory;
import rw.vw.communitycarsharing.activity.SwitchMoveService;
import rw.vw.communitycarsharing.utils.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MoveShareTest extends ShareTestBase {

    /**
     * Stores two tutorial preference values and grants location before RideMain starts. It then
     * calls the navigation listener directly with the Move for Business item instead of opening
     * the drawer, and returns the SwitchMoveService intent this sends, which the caller still has
     * to start.
     */
    private Intent fromDrawer() {
        PreferenceUtils.updateUserAppTutorial("3", app());
        PreferenceUtils.updateNeverShowCardTut("yes", app());
        allowLocation();
        RideMain home = start(RideMain.class);
        NavigationView drawer = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_move_for_business));
        return waitForStarted(SwitchMoveService.class);
    }

    /** ShareMain lists today's schedules; the first is tapped. */
    private ShareJoinTrips joinTrips() {
        // Both schedules must be listed before the tap, and the first row is the 9:30 one that the
        // join screen's title checks. The ShareJoinTrips screen is built from the intent ShareMain
        // sent, so its extras reach it.
        ShareMain share = start(ShareMain.class);
        ListView list = share.findViewById(R.id.schedules_list);
        waitFor(() -> list.getCount() == 2);
        list.performItemClick(null, 0, 0);
        return start(ShareJoinTrips.class, waitForStarted(ShareJoinTrips.class));
    }

    /**
     * Rows are bound only as the looper runs, so this waits until position 0 has a view holder;
     * the row's itemView is returned for field checks.
     */
    private View row(RecyclerView list) {
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    /**
     * Clicks the positive button of the latest MaterialDialog, then idles the main looper so the
     * click's work runs before the test goes on.
     */
    private void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A booking as ShareCreateNewTrip stores it, departing {@code minutes} from now. */
    private void booked(int minutes) {
        // The multiplication is done in long, so large minute counts cannot overflow int. The
        // pattern keeps no seconds: booked(2) at 10:15:40 stores "10:17", which leaves one minute
        // twenty seconds. The H pattern letter writes hours without a leading zero.
        PreferenceUtils.updateReservationTime(new SimpleDateFormat("yyyy-MM-dd H:mm").format(new Date(System.currentTimeMillis() + minutes * 60000L)), app());
        PreferenceUtils.updateReservationFleetManager("+250788555000", app());
    }

    @Test
    public void switchToMoveShareAndBack() {
        member("yes");
        // Starting from the drawer's intent routes a member whose account is active ("yes") on to
        // ShareMain.
        start(SwitchMoveService.class, fromDrawer());
        ShareMain share = start(ShareMain.class, waitForStarted(ShareMain.class));
        // Opening ShareMain records "share" as the last service used, and the back button at 88
        // switches it to "ride".
        assertEquals("share", PreferenceUtils.getUserLastServiceUsed(app()));
        ListView list = share.findViewById(R.id.schedules_list);
        waitFor(() -> list.getCount() == 2);
        assertEquals("9:30", list.getItemAtPosition(0));
        assertEquals("17:30", list.getItemAtPosition(1));
        // The day field reads as a weekday name, a comma, and an ISO date, for example "Monday,
        // 2024-01-15".
        assertTrue(text(share, R.id.day_field).matches("[A-Z][a-z]+day, \\d{4}-\\d\\d-\\d\\d"));
        click(share, R.id.back_to_ride_btn);
        waitForStarted(RideMain.class);
        assertEquals("ride", PreferenceUtils.getUserLastServiceUsed(app()));
    }

    @Test
    public void linkMyMoveId() {
        signIn();
        company();
        PreferenceUtils.updateUserLastServiceUsed("share", app());
        AppSettings settings = start(AppSettings.class);
        // The Move ID entry is visible in settings because the last service used is stored as
        // "share" just before.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.editMoveID).getVisibility());
        click(settings, R.id.editMoveID);
        EditMoveID edit = start(EditMoveID.class, waitForStarted(EditMoveID.class));
        type(edit, R.id.move_id_field, moveId);
        type(edit, R.id.password_field, "pass1234");
        click(edit, R.id.saveMoveId);
        // The server answers asynchronously, so this polls until the dialog shows the
        // linked-but-pending message. The stored account state is then "no" at 108, and the server
        // records the company key for the user at 109.
        waitFor(() -> "Your account is linked to Kigali Motors, waiting for its approval".equals(dialogMessage()));
        assertEquals(moveId, PreferenceUtils.getMoveID(app()));
        assertEquals(companyKey, PreferenceUtils.getCompanyKey(app()));
        assertEquals("no", PreferenceUtils.getUserAccountActive(app()));
        assertEquals(companyKey, server.user(account.userKey).optString("company_key"));
    }

    @Test
    public void joinASuggestedRide() {
        member("yes");
        // A colleague's trip at the shared schedule time is what makes a suggestion row appear on
        // the join screen.
        server.addTrip(colleague("Eric", "Mugisha").userKey, time, "Kacyiru", "Nyarutarama");
        ShareJoinTrips join = joinTrips();
        assertTrue(text(join, R.id.title).matches("[A-Z][a-z]+day, 9:30"));
        View row = row(join.findViewById(R.id.recycler_view));
        assertEquals("Eric Mugisha", ((TextView) row.findViewById(R.id.owner_name)).getText().toString());
        row.findViewById(R.id.joinTrip).performClick();
        assertTrue(dialogMessage().startsWith("Do you want to join a ride Eric Mugisha "));
        confirm();
        Intent joining = waitForStarted(ShareCreateNewTrip.class);
        // Joining passes joined_trip=true to the create screen, which fills the pickup from the
        // joined trip (126). The booking request then carries the same flag (129).
        assertTrue(joining.getBooleanExtra("joined_trip", false));
        ShareCreateNewTrip create = start(ShareCreateNewTrip.class, joining);
        assertEquals("Kacyiru", text(create, R.id.pickup_field));
        click(create, R.id.bookTripBtn);
        ShareRideDetails details = start(ShareRideDetails.class, waitForStarted(ShareRideDetails.class));
        assertTrue(server.lastRequest("/book/trip").optBoolean("joined_trip"));
        // The reservation key kept by the app must match the trip the server created for this
        // user.
        assertEquals(server.tripKey(account.userKey), reservationKey());
        assertEquals("Nyarutarama", text(details, R.id.destination_text_field));
        assertEquals("RAD 201 B", text(details, R.id.car_plate_field));
    }

    @Test
    public void createASharedTrip() {
        member("yes");
        ShareJoinTrips join = joinTrips();
        // No trips exist at this time, so the join screen shows its empty-state text instead of
        // rows.
        waitFor(() -> join.findViewById(R.id.noSuggestionsText).getVisibility() == View.VISIBLE);
        assertTrue(text(join, R.id.noSuggestionsText).startsWith("Nobody from Kigali Motors has booked a trip at "));
        click(join, R.id.createTripBtn);
        Intent creating = waitForStarted(ShareCreateNewTrip.class);
        // "N/A" as the reservation key marks a new trip rather than a joined one.
        assertEquals("N/A", creating.getStringExtra("reservation_key"));
        ShareCreateNewTrip create = start(ShareCreateNewTrip.class, creating);
        type(create, R.id.destination_field, "Nyarutarama");
        click(create, R.id.bookTripBtn);
        // Only the destination is filled, so the pickup check refuses the booking with a snackbar
        // and sends no request.
        assertEquals(string(R.string.enter_valid_pickup), snackbar(create));
        type(create, R.id.pickup_field, "Kacyiru");
        click(create, R.id.bookTripBtn);
        waitForStarted(ShareRideDetails.class);
        assertFalse(server.lastRequest("/book/trip").optBoolean("joined_trip"));
        // A successful booking stores its time, pickup and fleet manager number in preferences.
        // These are the values that ShareRideDetails and the call test read back.
        assertEquals(time, PreferenceUtils.getReservationTime(app()));
        assertEquals("Kacyiru", PreferenceUtils.getReservationPickup(app()));
        assertEquals("+250788555000", PreferenceUtils.getReservationFleetManager(app()));
    }

    @Test
    public void sharedTripHistory() {
        member("yes");
        // The trip goes through approval, start and completion on the server, so the history list
        // has one finished trip to show.
        String trip = server.addTrip(account.userKey, time, "Kacyiru", "Nyarutarama");
        server.approveReservation(trip);
        server.startTrip(trip);
        server.completeTrip(trip);
        ShareMain share = start(ShareMain.class);
        click(share, R.id.trip_history_btn);
        ShareTripHistory history = start(ShareTripHistory.class, waitForStarted(ShareTripHistory.class));
        View row = row(history.findViewById(R.id.recycler_view));
        assertEquals("Kacyiru", ((TextView) row.findViewById(R.id.pickup_text_field)).getText().toString());
        assertEquals("Aline Uwase", ((TextView) row.findViewById(R.id.owner_name)).getText().toString());
    }

    @Test
    public void followMyBookedTrip() {
        member("yes");
        String trip = server.addTrip(account.userKey, time, "Kacyiru", "Nyarutarama");
        server.approveReservation(trip);
        // With departure two minutes ahead and seconds truncated, the countdown reads under two
        // minutes, so 00:00 or 00:01 plus seconds.
        booked(2);
        ShareRideDetails details = start(ShareRideDetails.class);
        assertTrue(text(details, R.id.timer_field).matches("00:0[01]:\\d\\d"));
        // Advancing the paused looper by two minutes passes the departure time, so the status
        // switches to the driver waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals("Your driver is waiting for you...", text(details, R.id.trip_status_field));
        // The start push makes the app open ShareRideDetails again. Its status then reads the
        // duration label, and the timer counts up from zero.
        push(server.startTrip(trip));
        ShareRideDetails started = start(ShareRideDetails.class, waitForStarted(ShareRideDetails.class));
        assertEquals("TRIP DURATION ", text(started, R.id.trip_status_field));
        assertTrue(text(started, R.id.timer_field).matches("00:00:0\\d"));
        assertTripEventsStayInTheApp();
        // After the completion push the app goes back to ShareMain. Opening the details screen
        // again, with no active trip, also leads to ShareMain (189–190).
        push(server.completeTrip(trip));
        waitForStarted(ShareMain.class);
        start(ShareRideDetails.class);
        waitForStarted(ShareMain.class);
    }

    @Test
    public void callTheFleetManager() {
        // No membership or trip is set up here; the booked preferences alone give the details
        // screen a number to call.
        booked(60);
        // This also grants CALL_PHONE, so the confirmed dialog starts an ACTION_CALL intent.
        allowLocation();
        ShareRideDetails details = start(ShareRideDetails.class);
        click(details, R.id.call_support);
        assertEquals("You are about to place a call to Move's customer support. Would you like to proceed?", dialogMessage());
        confirm();
        // confirm already idled the looper, so the call intent is read directly without polling.
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+250788555000", call.getDataString());
    }

    @Test
    public void moveShareNotAvailable() {
        member("no");
        start(SwitchMoveService.class, fromDrawer());
        MoveShareNotAvailable screen = start(MoveShareNotAvailable.class, waitForStarted(MoveShareNotAvailable.class));
        click(screen, R.id.backBtn);
        // The back button finishes the screen, and the last service used stays unset because
        // ShareMain was never reached.
        assertTrue(screen.isFinishing());
        assertNull(PreferenceUtils.getUserLastServiceUsed(app()));
    }

    /** No Move ID yet: EditMoveID; a Move ID whose account was never activated: MoveShareNotAvailable. */
    @Test
    public void switchMoveServiceBranches() {
        signIn();
        start(SwitchMoveService.class);
        waitForStarted(EditMoveID.class);
        // Storing a Move ID without marking the account active sends SwitchMoveService to the
        // not-available screen instead of EditMoveID.
        PreferenceUtils.updateUserMoveID("MV12345", app());
        start(SwitchMoveService.class);
        waitForStarted(MoveShareNotAvailable.class);
    }

    /** Move ID length, password rule, a refused password, and an approved account stored as active. */
    @Test
    public void editMoveIdChecksAndAnswers() {
        member(null);
        EditMoveID edit = start(EditMoveID.class);
        // EditMoveID prefills the field with the Move ID already kept on the device.
        assertEquals(moveId, text(edit, R.id.move_id_field));
        type(edit, R.id.move_id_field, "MV123");
        click(edit, R.id.saveMoveId);
        assertEquals("Please enter a valid Move ID", snackbar(edit));
        type(edit, R.id.move_id_field, moveId);
        type(edit, R.id.password_field, "pass");
        click(edit, R.id.saveMoveId);
        // The password rule is checked on the device, so its dialog appears without waiting for a
        // server answer.
        assertEquals(string(R.string.password_regex), dialogMessage());
        type(edit, R.id.password_field, "wrong123");
        click(edit, R.id.saveMoveId);
        // A wrong password is refused by the server, and the account state stays unset (243). The
        // right one stores "yes" (247).
        waitFor(() -> ("The Move ID " + moveId + " or its password is not correct").equals(dialogMessage()));
        assertNull(PreferenceUtils.getUserAccountActive(app()));
        type(edit, R.id.password_field, "pass1234");
        click(edit, R.id.saveMoveId);
        waitFor(() -> "Your account is linked to Kigali Motors".equals(dialogMessage()));
        assertEquals("yes", PreferenceUtils.getUserAccountActive(app()));
    }

    /** Destination required when creating; a second booking at the same time is refused with the server's message. */
    @Test
    public void createTripChecksAndRefusal() {
        member("yes");
        // This trip already exists at the same time, so the server refuses the second booking.
        server.addTrip(account.userKey, time, "Kacyiru", "Nyarutarama");
        ShareCreateNewTrip create = start(ShareCreateNewTrip.class, creating());
        type(create, R.id.pickup_field, "Remera");
        click(create, R.id.bookTripBtn);
        assertEquals(string(R.string.enter_valid_destination), snackbar(create));
        type(create, R.id.destination_field, "Kimihurura");
        click(create, R.id.bookTripBtn);
        // String.valueOf turns a missing dialog (null) into "null" so that startsWith can run
        // while polling.
        waitFor(() -> String.valueOf(dialogMessage()).startsWith("You already booked a trip at "));
        assertNull(reservationKey());
    }

    /** Schedules refused: the server's message; no past trips: no_trips_yet; a stored booking: ShareMain links to it. */
    @Test
    public void shareScreensWithAndWithoutData() {
        member("yes");
        // An unknown company key makes the server refuse the schedules, and its message is shown
        // in place of the list.
        PreferenceUtils.updateUserCompanyKey("company_other", app());
        ShareMain refused = start(ShareMain.class);
        waitFor(() -> refused.findViewById(R.id.no_schedules_text).getVisibility() == View.VISIBLE);
        assertEquals("Your account is not linked to this company, please check your Move ID", text(refused, R.id.no_schedules_text));
        PreferenceUtils.updateUserCompanyKey(companyKey, app());
        ShareTripHistory history = start(ShareTripHistory.class);
        waitFor(() -> history.findViewById(R.id.no_trips_yet).getVisibility() == View.VISIBLE);
        // With a booking stored, ShareMain's current-booking button opens ShareRideDetails.
        booked(60);
        ShareMain share = start(ShareMain.class);
        click(share, R.id.current_booking_btn);
        waitForStarted(ShareRideDetails.class);
    }
}
