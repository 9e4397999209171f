package rw.vw.communitycarsharing;

import android.content.Intent;

import moveapi.MoveApiServer;
import rw.vw.communitycarsharing.activity.ShareCreateNewTrip;
import rw.vw.communitycarsharing.activity.ShareRideDetails;
import rw.vw.communitycarsharing.utils.PreferenceUtils;

/** Move Share set-ups: a company with departures today at 9:30 and 17:30, its members, a booking made in the app. */
public abstract class ShareTestBase extends MoveTestBase {
    private static int companies;
    protected String moveId, companyKey, time, lateTime;

    protected void company() {
        // The random part runs 10000 to 89999 and the static counter adds one per company in this
        // JVM, so repeated draws rarely clash; a draw of 0.5 for the third company gives MV50002.
        moveId = "MV" + (10000 + (int) (Math.random() * 80000) + companies++);
        companyKey = server.addCompany(moveId, "pass1234", "Kigali Motors", "KN 5 Rd", "+250788555000");
        time = server.addSchedule(companyKey, "9:30", "car_passat_1", "station_1");
        lateTime = server.addSchedule(companyKey, "17:30", "car_polo_1", "station_2");
    }

    protected MoveApiServer.Account colleague(String first, String last) {
        // Always six digits after +250788: 100000 to 999998.
        return server.addMember(moveId, "+250788" + (100000 + (int) (Math.random() * 899999)), "secret123", first, last);
    }

    /** A signed-in member of a new company, as EditMoveID and the approval leave the device. */
    protected MoveApiServer.Account member(String active) {
        // Must run first: colleague() joins the member to moveId.
        company();
        account = colleague("Aline", "Uwase");
        PreferenceUtils.updateUserKey(account.userKey, app());
        PreferenceUtils.updateAuthToken(account.authToken, app());
        PreferenceUtils.updateUserMoveID(moveId, app());
        PreferenceUtils.updateUserCompanyKey(companyKey, app());
        PreferenceUtils.updateUserAccountActive(active, app());
        return account;
    }

    /** ShareCreateNewTrip as ShareJoinTrips opens it to create a trip at 9:30. */
    protected Intent creating() {
        return new Intent(app(), ShareCreateNewTrip.class).putExtra("car_key", "car_passat_1").putExtra("station_key", "station_1")
                .putExtra("joined_trip", false).putExtra("reservation_key", "N/A").putExtra("reservation_time", time);
    }

    /** The member books the 9:30 departure in ShareCreateNewTrip; returns the trip key. */
    protected String book() {
        ShareCreateNewTrip create = start(ShareCreateNewTrip.class, creating());
        type(create, R.id.pickup_field, "Kacyiru");
        type(create, R.id.destination_field, "Nyarutarama");
        click(create, R.id.bookTripBtn);
        waitForStarted(ShareRideDetails.class);
        return reservationKey();
    }

    /** The booking's key as stored on the device (the app writes it and never reads it back). */
    protected String reservationKey() {
        // Mode 0 is MODE_PRIVATE; null when no booking has been stored.
        return app().getSharedPreferences("move_preferences", 0).getString("ReservationKey", null);
    }
}
