package rw.vw.communitycarsharing;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import rw.vw.communitycarsharing.activity.About;
import rw.vw.communitycarsharing.activity.AppSettings;
import rw.vw.communitycarsharing.activity.EditAccount;
import rw.vw.communitycarsharing.activity.PaymentMethods;
import rw.vw.communitycarsharing.activity.RequestRide;
import rw.vw.communitycarsharing.activity.RideDriverOnHisWay;
import rw.vw.communitycarsharing.activity.RideMain;
import rw.vw.communitycarsharing.activity.TripHistory;
import rw.vw.communitycarsharing.utils.AppConstants;
import rw.vw.communitycarsharing.utils.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ride after the request, as the screens follow the server's pushes and the phone's fixes.
 */
public class DriverComingTest extends RideJobsBase {

    /** The accepted ride shows its driver, car and ETA, and the map its pickup, car and route; the car is polled. */
    @Test
    public void driverComingIsTracked() {
        RideDriverOnHisWay ride = acceptedRide();
        assertEquals("accepted", PreferenceUtils.getRideStatus(app()));
        // Acceptance itself posts no notification.
        assertNull(notification());
        assertEquals(PreferenceUtils.getRideDriverName(app()), text(ride, R.id.driver_name));
        assertEquals(PreferenceUtils.getRideCarPlate(app()), text(ride, R.id.car_plate));
        // Whole minutes from the stored seconds, so 150 seconds show as 2.
        int minutes = Integer.parseInt(PreferenceUtils.getRideSecondsToArrive(app())) / 60;
        assertEquals(string(R.string.minutes_driver_is_away, minutes), text(ride, R.id.time_away_field));
        // Two markers are the pickup and, at index 1, the car; the one polyline is the route.
        assertEquals(2, map(ride).getMarkers().size());
        assertEquals(1, map(ride).getPolylines().size());
        // The car's position is polled from the server for this ride.
        waitFor(() -> server.lastRequest("/driver/ride/location") != null);
        assertEquals(rideKey, server.lastRequest("/driver/ride/location").optString("ride_key"));
        assertTripEventsStayInTheApp();
    }

    /** The phone's first fix comes before the map is ready: the map is drawn at the next fix. */
    @Test
    public void fixBeforeTheMapIsReady() {
        requestRide();
        push(server.acceptRide(rideKey));
        // Built by hand so that a fix reaches the screen after create but before the map is ready.
        ActivityController<RideDriverOnHisWay> ride = Robolectric.buildActivity(RideDriverOnHisWay.class, waitForStarted(RideDriverOnHisWay.class)).create();
        ride.get().onLocationChanged(fix(PICKUP_LAT, PICKUP_LNG));
        ride.start().postCreate(null).resume().visible();
        waiting.pause();
        giveLocation(PICKUP_LAT, PICKUP_LNG);
        // The early fix drew nothing, so only this second fix puts the pickup and car on the map.
        assertEquals(2, map(ride.get()).getMarkers().size());
    }

    /** The driver moves before the phone's first fix: the car is drawn where the driver is once the fix comes. */
    @Test
    public void driverMovesBeforeTheFirstFix() {
        requestRide();
        push(server.acceptRide(rideKey));
        RideDriverOnHisWay ride = start(RideDriverOnHisWay.class, waitForStarted(RideDriverOnHisWay.class));
        waiting.pause();
        push(server.moveDriver(rideKey, -1.9460, 30.0610));
        giveLocation(PICKUP_LAT, PICKUP_LNG);
        // The car marker takes the pushed driver position, not the pickup.
        assertEquals(-1.9460, map(ride).getMarkers().get(1).getPosition().latitude, 1e-9);
    }

    /** The call button, shown while the driver comes, asks first, then calls the driver. */
    @Test
    public void callTheDriver() {
        RideDriverOnHisWay ride = acceptedRide();
        assertEquals(View.VISIBLE, ride.findViewById(R.id.button).getVisibility());
        assertEquals(string(R.string.call_driver_button), text(ride, R.id.button));
        click(ride, R.id.button);
        // Nothing is dialled before the confirmation.
        assertEquals(string(R.string.call_driver), dialogMessage());
        confirmDialog();
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes straight to the driver's stored number.
        assertEquals("tel:" + PreferenceUtils.getRideDriverPhone(app()), call.getDataString());
    }

    /** A confirmed cancel cancels the ride on the server, clears it and goes home. */
    @Test
    public void cancelTheAcceptedRide() {
        RideDriverOnHisWay ride = acceptedRide();
        click(ride, R.id.cancel_btn);
        assertEquals(string(R.string.cancel_test), dialogMessage());
        confirmDialog();
        waitForStarted(RideMain.class);
        // The ride is gone both on the server and locally.
        assertNull(server.activeRideKey(account.userKey));
        assertNull(PreferenceUtils.getRideRideKey(app()));
    }

    /** Once the trip starts the screen follows it to the destination, and the call button calls support. */
    @Test
    public void tripToTheDestinationIsFollowed() {
        RideDriverOnHisWay ride = acceptedRide();
        push(server.driverArrived(rideKey));
        push(server.startRide(rideKey));
        assertEquals("started", PreferenceUtils.getRideStatus(app()));
        assertEquals(View.VISIBLE, ride.findViewById(R.id.trip_status).getVisibility());
        int minutes = Integer.parseInt(PreferenceUtils.getRideSecondsToArrive(app())) / 60;
        assertEquals(string(R.string.minutes_to_destination, minutes), text(ride, R.id.time_to_destination_field));
        // Once started, a third marker at index 2 shows the destination.
        Marker destination = map(ride).getMarkers().get(2);
        assertEquals(DEST_LAT, destination.getPosition().latitude, 1e-9);
        click(ride, R.id.button);
        // After the start the same button calls support instead of the driver.
        assertEquals(string(R.string.call_move_support), dialogMessage());
        confirmDialog();
        assertEquals("tel:" + AppConstants.SUPPORT_PHONE, nextStarted().getDataString());
    }

    /** On resume the screen asks the server; a ride it already completed is cleared and the user goes home. */
    @Test
    public void finishedRideIsNoticed() {
        acceptedRide();
        // Changed on the server without a push, so only the check made on resume can notice.
        server.driverArrived(rideKey);
        server.startRide(rideKey);
        server.completeRide(rideKey);
        start(RideDriverOnHisWay.class);
        waitForStarted(RideMain.class);
        assertNull(PreferenceUtils.getRideRideKey(app()));
    }

    /** During a ride the menu opens the allowed screens; Move Share and logout only say "not so fast". */
    @Test
    public void menuDuringARide() {
        Menu menu = ((NavigationView) acceptedRide().findViewById(R.id.nav_view)).getMenu();
        int[] items = {R.id.nav_my_account, R.id.nav_payments, R.id.nav_trip_history, R.id.nav_settings, R.id.nav_about};
        Class<?>[] screens = {EditAccount.class, PaymentMethods.class, TripHistory.class, AppSettings.class, About.class};
        for (int i = 0; i < items.length; i++) {
            // Each allowed item opens its screen in turn, even with a ride running.
            menu.performIdentifierAction(items[i], 0);
            waitForStarted(screens[i].asSubclass(Activity.class));
        }
        // These two only show a refusal and open no screen.
        menu.performIdentifierAction(R.id.nav_move_for_business, 0);
        assertEquals(string(R.string.you_cannot_use_move_share), dialogMessage());
        menu.performIdentifierAction(R.id.nav_logout, 0);
        assertEquals(string(R.string.you_cannot_logout), dialogMessage());
    }

    /** Another driver takes over; the screen shows the new driver and plate. */
    @Test
    public void changedDriverIsShown() {
        RideDriverOnHisWay ride = acceptedRide();
        Map<String, String> changed = server.changeDriver(rideKey);
        push(changed);
        assertEquals(extra(changed, "driver_name"), text(ride, R.id.driver_name));
        assertEquals(extra(changed, "car_plate"), text(ride, R.id.car_plate));
    }

    /** A new driver position moves the car marker and updates the ETA. */
    @Test
    public void driverPositionUpdates() {
        RideDriverOnHisWay ride = acceptedRide();
        Map<String, String> moved = server.moveDriver(rideKey, -1.9460, 30.0610);
        push(moved);
        Marker car = map(ride).getMarkers().get(1);
        // The marker doesn't move at once, so the check waits for it.
        waitFor(() -> Math.abs(car.getPosition().latitude + 1.9460) < 1e-9);
        // The shown ETA comes from the pushed seconds, again in whole minutes.
        int minutes = Integer.parseInt(extra(moved, "seconds_to_arrive")) / 60;
        assertEquals(string(R.string.minutes_driver_is_away, minutes), text(ride, R.id.time_away_field));
    }

    /** No driver found: the ride is cleared, notified (tap: home), and WaitingDriver goes back to RequestRide with the message. */
    @Test
    public void requestTimedOut() {
        requestRide();
        Map<String, String> timedOut = server.timeOutRide(rideKey);
        push(timedOut);
        assertNull(PreferenceUtils.getRideRideKey(app()));
        assertEquals("No ride at the moment", title(notification()));
        // Tapping the timeout notification opens the home screen.
        assertEquals(RideMain.class.getName(), tap(notification()).getComponent().getClassName());
        assertEquals(extra(timedOut, "message"), waitForStarted(RequestRide.class).getStringExtra("failed_message"));
    }

    /** The driver's arrival is stored, notified (tap: this screen) and shown; cancelling is no longer offered. */
    @Test
    public void driverArrivedIsShown() {
        RideDriverOnHisWay ride = acceptedRide();
        push(server.driverArrived(rideKey));
        assertEquals("arrived", PreferenceUtils.getRideStatus(app()));
        assertEquals("Your driver has arrived", title(notification()));
        // Tapping the arrival notification returns to the ride screen.
        assertEquals(RideDriverOnHisWay.class.getName(), tap(notification()).getComponent().getClassName());
        assertEquals(string(R.string.your_driver_has_arrived), text(ride, R.id.time_away_field));
        // Once the driver has arrived, cancelling is no longer offered.
        assertEquals(View.GONE, ride.findViewById(R.id.cancel_btn).getVisibility());
    }

    /** The operator cancels: the ride is cleared and the user goes home, without a notification. */
    @Test
    public void rideCancelledByTheOperator() {
        acceptedRide();
        push(server.cancelRide(rideKey));
        waitForStarted(RideMain.class);
        assertNull(PreferenceUtils.getRideRideKey(app()));
        // Unlike a no-show, an operator's cancel posts nothing.
        assertNull(notification());
    }

    /** A no-show cancels the ride: notified (tap: home), cleared, home. */
    @Test
    public void noShowCancelsTheRide() {
        acceptedRide();
        Map<String, String> noShow = server.noShow(rideKey);
        push(noShow);
        waitForStarted(RideMain.class);
        assertNull(PreferenceUtils.getRideRideKey(app()));
        assertEquals("Ride cancelled", title(notification()));
        assertEquals(extra(noShow, "message"), String.valueOf(shadowOf(notification()).getContentText()));
        assertEquals(RideMain.class.getName(), tap(notification()).getComponent().getClassName());
    }

    /** Cancelling is refused once the trip has started on the server: the message shows and the ride is kept. */
    @Test
    public void cancelRefusedOnceStarted() {
        RideDriverOnHisWay ride = acceptedRide();
        // Started only on the server, so the screen still offers cancelling and the server's
        // refusal is what stops it.
        server.driverArrived(rideKey);
        server.startRide(rideKey);
        click(ride, R.id.cancel_btn);
        confirmDialog();
        waitFor(() -> dialogMessage() != null && dialogMessage().endsWith("can no longer be cancelled"));
        assertEquals(rideKey, PreferenceUtils.getRideRideKey(app()));
        assertEquals(rideKey, server.activeRideKey(account.userKey));
    }
}
