/*
 * Builds a ride one stage at a time, with each stage calling the one before it. requestRide starts
 * WaitingDriver with fixed trip extras and waits until the prefs report the ride as "waiting".
 * acceptedRide, startedRide and summary then push server events for that ride key and build the
 * next screen from the intent the previous screen started. rideKey, waiting, rideScreen and
 * summaryPush are set along the way for subclasses to read. The remaining helpers read the
 * notification, broadcasts and dialog that those pushes leave behind.
 */
package rw.vw.communitycarsharing;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONException;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import rw.vw.communitycarsharing.activity.RideDriverOnHisWay;
import rw.vw.communitycarsharing.activity.RideTripSummary;
import rw.vw.communitycarsharing.activity.WaitingDriver;
import rw.vw.communitycarsharing.utils.PreferenceUtils;

import static org.robolectric.Shadows.shadowOf;

/** A ride made real on the server: requested through WaitingDriver with the extras RequestRide sends, then moved on by the operator's pushes. */
abstract class RideJobsBase extends MoveTestBase {
    /**
     * The pickup point also serves as the user's own position in the request and as the GPS fix
     * given once the ride is accepted.
     */
    static final double PICKUP_LAT = -1.9441, PICKUP_LNG = 30.0619, DEST_LAT = -1.9686, DEST_LNG = 30.1395;
    static final String PICKUP = "Kigali Heights", DESTINATION = "Kigali International Airport";
    String rideKey;
    ActivityController<WaitingDriver> waiting;
    ActivityController<RideDriverOnHisWay> rideScreen;
    Map<String, String> summaryPush;

    /** Frees the car for the next test: the server keeps its fleet for the whole class. */
    @After
    public void endRide() {
        // A null account means the test never signed in, so there is no ride to cancel; otherwise
        // the ride still active on the server is cancelled.
        if (account != null && server.activeRideKey(account.userKey) != null) server.cancelRide(server.activeRideKey(account.userKey));
    }

    /**
     * Signs in and grants location first, because WaitingDriver is opened with both already in
     * place.
     */
    void requestRide() {
        signIn();
        allowLocation();
        Intent intent = new Intent(app(), WaitingDriver.class).putExtra("pickup_text", PICKUP).putExtra("pickup_lat", PICKUP_LAT)
                .putExtra("pickup_lng", PICKUP_LNG).putExtra("destination_text", DESTINATION).putExtra("destination_lat", DEST_LAT)
                .putExtra("destination_lng", DEST_LNG).putExtra("user_lat", PICKUP_LAT).putExtra("user_lng", PICKUP_LNG)
                .putExtra("price_estimate", 4000).putExtra("model", "polo").putExtra("payment_method", "Money Transfer")
                .putExtra("payment_number", "N/A");
        // setup() runs WaitingDriver through create, start and resume, so it sends the request
        // straight away.
        waiting = Robolectric.buildActivity(WaitingDriver.class, intent).setup();
        waitFor(() -> "waiting".equals(PreferenceUtils.getRideStatus(app())));
        // The ride key is read only after the "waiting" status appears, because it is the key the
        // server created for this request.
        rideKey = PreferenceUtils.getRideRideKey(app());
    }

    /** The driver accepts: WaitingDriver opens RideDriverOnHisWay, which then gets a GPS fix at the pickup. */
    RideDriverOnHisWay acceptedRide() {
        requestRide();
        push(server.acceptRide(rideKey));
        // Robolectric does not launch the started activity, so the intent WaitingDriver started is
        // built by hand; WaitingDriver is then paused to match it going into the background.
        rideScreen = Robolectric.buildActivity(RideDriverOnHisWay.class, waitForStarted(RideDriverOnHisWay.class)).setup();
        waiting.pause();
        giveLocation(PICKUP_LAT, PICKUP_LNG);
        return rideScreen.get();
    }

    /**
     * Arrival is pushed before the trip start, following the same order the operator uses.
     */
    RideDriverOnHisWay startedRide() {
        RideDriverOnHisWay ride = acceptedRide();
        push(server.driverArrived(rideKey));
        push(server.startRide(rideKey));
        return ride;
    }

    /** A value of a push's extra JSON. */
    static String extra(Map<String, String> push, String key) {
        try {
            // The "extra" entry holds a JSON string; a missing key or bad JSON fails the test as
            // an AssertionError, so callers need no throws clause.
            return new JSONObject(push.get("extra")).getString(key);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The trip ends: load_ride_summary takes the ride screen to RideTripSummary, which the test then shows instead. */
    ActivityController<RideTripSummary> summary() {
        startedRide();
        // The summary push is kept so that subclasses can check its extras through extra().
        summaryPush = server.loadRideSummary(rideKey);
        push(summaryPush);
        ActivityController<RideTripSummary> summary = Robolectric.buildActivity(RideTripSummary.class, waitForStarted(RideTripSummary.class)).setup();
        rideScreen.pause();
        return summary;
    }

    Notification notification() {
        // Reads the notification posted with id 0; returns null when none has been posted.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    String title(Notification n) {
        // String.valueOf turns a missing title into "null" instead of throwing.
        return String.valueOf(shadowOf(n).getContentTitle());
    }

    /** What tapping the notification opens. */
    Intent tap(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Throws when no broadcast has been sent yet; otherwise returns the most recent one.
        return sent.get(sent.size() - 1);
    }

    /**
     * Clicks the positive button of the dialog shown last; it must be a MaterialDialog, and the
     * main looper is not idled afterwards.
     */
    void confirmDialog() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }
}
