/*
 * Receives push messages and turns each data message's action and extra values into updates of the
 * stored reservation and ride state. It then tells any open screen through a broadcast kept inside
 * the app and, for user-facing events, posts a system notification. onMessageReceived passes the
 * data payload to handleNow and any notification payload straight to sendNotification, and
 * handleNow also calls sendNotification itself. All state between messages lives in
 * PreferenceUtils, and each branch writes preferences before broadcasting so receivers read fresh
 * values. onNewToken forwards a refreshed token to the auth host through sendRegistrationToServer,
 * which posts it on the application's Volley queue.
 */
package rw.vw.communitycarsharing.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.activity.Notifications;
import rw.vw.communitycarsharing.activity.PaymentFailed;
import rw.vw.communitycarsharing.activity.PaymentInstructions;
import rw.vw.communitycarsharing.activity.RideDriverOnHisWay;
import rw.vw.communitycarsharing.activity.RideMain;
import rw.vw.communitycarsharing.activity.RideTripCompleted;
import rw.vw.communitycarsharing.activity.ShareTripOngoing;
import rw.vw.communitycarsharing.application.MyApplication;
import rw.vw.communitycarsharing.utils.AppConstants;
import rw.vw.communitycarsharing.utils.AppUtils;
import rw.vw.communitycarsharing.utils.PreferenceUtils;

/**
 * Holds no per-message state of its own: the only field is the log tag, so everything that must
 * survive between messages is written through PreferenceUtils.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onNewToken(String token) {
        // The superclass call runs before the upload; if building the JSON body fails, the
        // exception is only printed and this callback makes no second attempt to send the token.
        super.onNewToken(token);
        Log.d("NEW_TOKEN", "Token refreshed");
        try {
            sendRegistrationToServer(token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // Both values are looked up by key in the data map and passed on as raw strings, with
            // extra parsed as JSON later by each branch that needs it. A message carrying both a
            // data and a notification payload runs both blocks, and because every notification
            // uses the same id, the second one shown replaces the first.
            handleNow(remoteMessage.getData().get("action"), remoteMessage.getData().get("extra"));
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // A missing click action falls back to "home", which opens RideMain; the empty last
            // argument matters only for the "complete" route, the one that reads it.
            sendNotification(remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getClickAction() == null ? "home" : remoteMessage.getNotification().getClickAction(), "");
        }
    }

    /**
     * Dispatches on exact, case-sensitive action strings; an action with no matching branch
     * changes nothing and only reaches the final log line. Branches that need fields parse extra
     * as JSON and catch JSONException, so a malformed payload still lets the broadcast go out,
     * while fields written before a missing key stay written.
     */
    private void handleNow(String action, String extra) {
        if(action.equals("trip_start")) {
            // The start time is stored only when none is recorded yet (null or empty), so a
            // repeated trip_start keeps the first value and sends no second broadcast.
            if(PreferenceUtils.getReservationStartedOn(this) == null || PreferenceUtils.getReservationStartedOn(this).equals("")) {
                PreferenceUtils.updateReservationStartedOn(extra, this);
                // setPackage limits delivery to receivers inside this app; every branch uses this
                // same broadcast action name and tells events apart by a boolean extra named after
                // the event.
                Intent intent = new Intent("move_trip_intents").setPackage(getPackageName());
                intent.putExtra("driving_started", true);
                sendBroadcast(intent);
            }
        } else if(action.equals("trip_cancelled")) {
            // clearReservationData reports success as a boolean; when the first call returns false
            // it is called exactly once more, and the result of that second call is not checked.
            if(!PreferenceUtils.clearReservationData(this)) {
                PreferenceUtils.clearReservationData(this);
            }

            Intent intent = new Intent("move_trip_intents").setPackage(getPackageName());
            intent.putExtra("trip_cancelled", true);
            sendBroadcast(intent);
            sendNotification(getString(R.string.your_booking_has_been_cancelled), getString(R.string.trip_cancelled_title), "home", "");
        } else if(action.equals("reservation_approved")) {
            // Approval is stored as the string "yes" rather than a boolean, matching how the
            // account flag is stored further down.
            PreferenceUtils.updateReservationApproved("yes", this);
            Intent intent = new Intent("move_trip_intents").setPackage(getPackageName());
            intent.putExtra("reservation_approved", true);
            sendBroadcast(intent);
            // The "ongoing" route opens ShareTripOngoing, so tapping this notification takes the
            // user to the approved trip.
            sendNotification(getString(R.string.your_booking_has_been_approved), getString(R.string.trip_approved_title), "ongoing", "");
        } else if(action.equals("reservation_rejected")) {
            if(!PreferenceUtils.clearReservationData(this)) {
                PreferenceUtils.clearReservationData(this);
            }
            Intent intent = new Intent("move_trip_intents").setPackage(getPackageName());
            intent.putExtra("reservation_rejected", true);
            sendBroadcast(intent);
            sendNotification(getString(R.string.your_booking_has_been_reject), getString(R.string.trip_reject_title), "home", "");
        } else if(action.equals("trip_complete")) {
            // A stored return key of null or "N/A" means no return leg is pending, so the
            // reservation is cleared; any other key turns this completion into the start of the
            // return leg handled in the else branch.
            if(PreferenceUtils.getReservationReturnKey(this) == null || PreferenceUtils.getReservationReturnKey(this).equals("N/A")) {
                if(!PreferenceUtils.clearReservationData(this)) {
                    PreferenceUtils.clearReservationData(this);
                }

                // Increments the stored trip count kept as a string: a stored "4" is parsed to 4
                // and saved as "5", and a null count counts as 0 and becomes "1". A stored value
                // that is not a number makes Integer.parseInt throw NumberFormatException.
                PreferenceUtils.updateUserTripsCount(String.valueOf((PreferenceUtils.getUserTripsCount(this) != null ? Integer.parseInt(PreferenceUtils.getUserTripsCount(this)) : 0) + 1), this);
                Intent intent = new Intent("move_trip_intents").setPackage(getPackageName());
                intent.putExtra("trip_completed", true);
                sendBroadcast(intent);
                sendNotification(getString(R.string.your_booking_has_completed), getString(R.string.trip_completed_title), "home", "");
            } else {
                // Clearing the start time lets the next trip_start record the return leg's start,
                // since that branch writes only when the stored value is null or empty.
                PreferenceUtils.updateReservationStartedOn(null, this);
                // The return key is read here before it is overwritten with "N/A" just below;
                // swapping the two calls would copy "N/A" into the reservation key.
                PreferenceUtils.updateReservationKey(PreferenceUtils.getReservationReturnKey(this), this);
                PreferenceUtils.updateReturnKey("N/A", this);

                // The pickup is kept in a local first because the next line overwrites it: pickup
                // X and destination Y become pickup Y and destination X for the return leg.
                String reservationPickup = PreferenceUtils.getReservationPickup(this);
                PreferenceUtils.updateReservationPickup(PreferenceUtils.getReservationDestination(this), this);
                PreferenceUtils.updateReservationDestination(reservationPickup, this);
                // The return time becomes the reservation time, so screens reading the reservation
                // time show when the return leg is due.
                PreferenceUtils.updateReservationTime(PreferenceUtils.getReservationReturnTime(this), this);

                try {
                    // Driver, plate and reference come from extra; if parsing fails, the return
                    // leg keeps the previous leg's driver details while the swap, broadcast and
                    // notification still happen.
                    JSONObject jsonObject = new JSONObject(extra);
                    PreferenceUtils.updateReservationDriverAvatar(jsonObject.getString("driver_avatar"), this);
                    PreferenceUtils.updateReservationDriverName(jsonObject.getString("driver_name"), this);
                    PreferenceUtils.updateReservationCarPlate(jsonObject.getString("plate_number"), this);
                    PreferenceUtils.updateReservationRefNumber(jsonObject.getString("ref_number"), this);
                } catch (JSONException e) {
                    Log.d(TAG, "Exception in notification "+ e.getMessage());
                }

                // Resetting both return fields to "N/A" means a later trip_complete for the return
                // leg takes the first branch and ends the reservation.
                PreferenceUtils.updateReturnKey("N/A", this);
                PreferenceUtils.updateReservationReturnTime("N/A", this);

                Intent intent = new Intent("move_trip_intents").setPackage(getPackageName());
                intent.putExtra("load_return_trip", true);
                sendBroadcast(intent);
                sendNotification(getString(R.string.your_booking_has_completed), getString(R.string.trip_completed_title), "ongoing", "");
            }
        } else if(action.equals("active_update")) {
            // Boolean.valueOf is true only for the text "true" in any letter case, so "true"
            // stores "yes" and anything else, including null, stores "no".
            PreferenceUtils.updateUserAccountActive(Boolean.valueOf(extra) ? "yes" : "no",this);
            Intent intent = new Intent("move_trip_intents").setPackage(getPackageName());
            intent.putExtra("active_update", true);
            sendBroadcast(intent);
        } else if(action.equals("ride_accepted")) {
            try {
                // The guard skips all writes when the ride is already marked "accepted", so a
                // repeated ride_accepted does not reset duration, distance or price; the broadcast
                // below is still sent either way.
                if(PreferenceUtils.getRideStatus(this) == null || !PreferenceUtils.getRideStatus(this).equals("accepted")) {
                    JSONObject jsonObject = new JSONObject(extra);
                    // The on-trip counters start at "0" duration, "0" distance and a "600" price;
                    // ride_price_update, ride_price_adjusted and load_ride_summary overwrite them
                    // later.
                    PreferenceUtils.updateRideOnTripDuration("0", this);
                    PreferenceUtils.updateRideOnTripDistance("0", this);
                    PreferenceUtils.updateRideOnTripPrice("600", this);
                    // Status is written before the JSON fields are read, so a payload missing
                    // seconds_to_arrive still leaves the ride marked "accepted" with only the
                    // counters set.
                    PreferenceUtils.updateRideStatus("accepted", this);
                    PreferenceUtils.updateRideSecondsToArrive(jsonObject.getString("seconds_to_arrive"), this);
                    PreferenceUtils.updateRideDriverName(jsonObject.getString("driver_name"), this);
                    PreferenceUtils.updateRideDriverAvatar(jsonObject.getString("driver_avatar"), this);
                    PreferenceUtils.updateRideDriverPhone(jsonObject.getString("driver_phone"), this);
                    PreferenceUtils.updateRideDriverLat(jsonObject.getString("driver_lat"), this);
                    PreferenceUtils.updateRideDriverLng(jsonObject.getString("driver_lng"), this);
                    PreferenceUtils.updateRideCarPlate(jsonObject.getString("car_plate"), this);
                    PreferenceUtils.updateRidePath(jsonObject.getString("path_to_arrival"), this);
                    PreferenceUtils.updateRideRideKey(jsonObject.getString("ride_key"), this);
                    PreferenceUtils.updateRideRefNumber(jsonObject.getString("ref_number"), this);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent("move_trip_intents").setPackage(getPackageName());
            intent.putExtra("ride_accepted", true);
            sendBroadcast(intent);
        } else if(action.equals("ride_driver_changed")) {
            try {
                // Driver details are replaced only when some ride status is stored; with none, the
                // broadcast below goes out without any stored change.
                if(PreferenceUtils.getRideStatus(this) != null) {
                    JSONObject jsonObject = new JSONObject(extra);
                    PreferenceUtils.updateRideDriverName(jsonObject.getString("driver_name"), this);
                    PreferenceUtils.updateRideDriverAvatar(jsonObject.getString("driver_avatar"), this);
                    PreferenceUtils.updateRideDriverPhone(jsonObject.getString("driver_phone"), this);
                    PreferenceUtils.updateRideCarPlate(jsonObject.getString("car_plate"), this);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent("move_trip_intents").setPackage(getPackageName());
            intent.putExtra("ride_driver_changed", true);
            sendBroadcast(intent);
        } else if(action.equals("driver_location_updated")) {
            try {
                // No status guard here: every driver_location_updated overwrites the arrival
                // estimate, position and path used while the driver approaches.
                JSONObject jsonObject = new JSONObject(extra);
                PreferenceUtils.updateRideSecondsToArrive(jsonObject.getString("seconds_to_arrive"), this);
                PreferenceUtils.updateRideDriverLat(jsonObject.getString("driver_lat"), this);
                PreferenceUtils.updateRideDriverLng(jsonObject.getString("driver_lng"), this);
                PreferenceUtils.updateRidePath(jsonObject.getString("path_to_arrival"), this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent("move_trip_intents").setPackage(getPackageName());
            intent.putExtra("driver_location_updated", true);
            sendBroadcast(intent);
        } else if(action.equals("request_timed_out")) {
            // Defaults to an empty message, so a payload without "message" still clears the ride
            // and posts a notification with empty text.
            String message = "";
            try {
                JSONObject jsonObject = new JSONObject(extra);
                message = jsonObject.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Ride data is cleared before broadcasting, so receivers that read PreferenceUtils see
            // no active ride.
            if(!PreferenceUtils.clearRideData(this)) {
                PreferenceUtils.clearRideData(this);
            }

            Intent intent = new Intent("move_trip_intents").setPackage(getPackageName());
            intent.putExtra("request_timed_out", true);
            intent.putExtra("message", message);
            sendBroadcast(intent);
            sendNotification(message, "No ride at the moment", "home", "");
        } else if(action.equals("ride_cancelled")) {
            if(!PreferenceUtils.clearRideData(this)) {
                PreferenceUtils.clearRideData(this);
            }

            Intent intent = new Intent("move_trip_intents").setPackage(getPackageName());
            intent.putExtra("ride_cancelled", true);
            sendBroadcast(intent);
        } else if(action.equals("driver_arrived")) {
            String message = "";
            String title = "";
            try {
                JSONObject jsonObject = new JSONObject(extra);
                // From arrival on, the seconds and path fields hold the time and route to the
                // destination rather than to the pickup; the "arrived" status is written only if
                // both earlier keys are present.
                PreferenceUtils.updateRideSecondsToArrive(jsonObject.getString("seconds_to_destination"), this);
                PreferenceUtils.updateRidePath(jsonObject.getString("path"), this);
                PreferenceUtils.updateRideStatus("arrived", this);
                message = jsonObject.getString("message");
                title = jsonObject.getString("title");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent("move_trip_intents").setPackage(getPackageName());
            intent.putExtra("driver_arrived", true);
            sendBroadcast(intent);
            // The "ride" route opens RideDriverOnHisWay; if parsing failed, title and message are
            // empty strings.
            sendNotification(message, title, "ride", "");
        } else if(action.equals("ride_started")) {
            try {
                JSONObject jsonObject = new JSONObject(extra);
                PreferenceUtils.updateRideSecondsToArrive(jsonObject.getString("seconds_to_destination"), this);
                PreferenceUtils.updateRidePath(jsonObject.getString("path"), this);
                // Status "started" is set only after both JSON fields are read, so a payload
                // missing either key leaves the previous status in place.
                PreferenceUtils.updateRideStatus("started", this);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent("move_trip_intents").setPackage(getPackageName());
            intent.putExtra("ride_started", true);
            sendBroadcast(intent);
        } else if(action.equals("ride_complete")) {
            String message = "";
            String title = "";
            try {
                JSONObject jsonObject = new JSONObject(extra);
                message = jsonObject.getString("message");
                title = jsonObject.getString("title");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent("move_trip_intents").setPackage(getPackageName());
            intent.putExtra("ride_complete", true);
            // The ride key is read from preferences here and again for the notification, both
            // before the cleanup at the end of this branch erases it.
            intent.putExtra("ride_key", PreferenceUtils.getRideRideKey(this));
            sendBroadcast(intent);
            sendNotification(message, title, "complete", PreferenceUtils.getRideRideKey(this));

            // Adds the finished ride's destination to the recent-destinations list, stored as a
            // JSON array string; it runs before clearRideData because that would remove the values
            // read here.
            if(PreferenceUtils.getRideDestinationText(this) != null) {
                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObject2 = new JSONObject();
                try {
                    jsonObject.put("destination_text", PreferenceUtils.getRideDestinationText(this));
                    jsonObject.put("destination_lat", PreferenceUtils.getRideDestinationLat(this));
                    jsonObject.put("destination_lng", PreferenceUtils.getRideDestinationLng(this));

                    // Entries are matched on destination_text alone: with stored
                    // [{"destination_text":"A"}] a ride to "A" leaves the list as is, while a ride
                    // to "B" appends a second entry.
                    if(PreferenceUtils.getRideRecentDestinations(this) != null) {
                        JSONArray jsonArray = new JSONArray(PreferenceUtils.getRideRecentDestinations(this));
                        boolean exists = false;

                        for(int i = 0; i < jsonArray.length(); i++) {
                            // jsonObject2 only holds each stored entry in turn for comparison;
                            // nothing is written from it.
                            jsonObject2 = jsonArray.getJSONObject(i);
                            if(PreferenceUtils.getRideDestinationText(this).equals(jsonObject2.getString("destination_text"))) {
                                exists = true;
                            }
                        }

                        if( ! exists) {
                            // New destinations go to the end of the array, so the list is in the
                            // order destinations were first visited.
                            jsonArray.put(jsonObject);
                            PreferenceUtils.updateRideRecentDestinations(jsonArray.toString(), this);
                        }
                    } else {
                        // With no stored list yet, the first destination starts a one-element
                        // array.
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(jsonObject);
                        PreferenceUtils.updateRideRecentDestinations(jsonArray.toString(), this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Clearing comes last in this branch because the broadcast, notification and
            // recent-destination step all read ride data first.
            if(!PreferenceUtils.clearRideData(this)) {
                PreferenceUtils.clearRideData(this);
            }
        } else if(action.equals("payment_successful")) {
            String message = "";
            try {
                JSONObject jsonObject = new JSONObject(extra);
                message = jsonObject.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent("move_trip_intents").setPackage(getPackageName());
            intent.putExtra("payment_successful", true);
            // The ride key travels both in the broadcast and, through the "complete" route, as an
            // extra on the RideTripCompleted intent.
            intent.putExtra("ride_key", PreferenceUtils.getRideRideKey(this));
            sendBroadcast(intent);
            sendNotification(message, "Payment successful", "complete", PreferenceUtils.getRideRideKey(this));
        } else if(action.equals("load_payment_instructions")) {
            String message = "";
            try {
                JSONObject jsonObject = new JSONObject(extra);
                message = jsonObject.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Without a stored ride key the parsed message is dropped: no broadcast and no
            // notification are sent.
            if(PreferenceUtils.getRideRideKey(this) != null) {
                Intent intent = new Intent("move_trip_intents").setPackage(getPackageName());
                intent.putExtra("load_payment_instructions", true);
                sendBroadcast(intent);
                sendNotification(message, "Payment taking too long", "payment_delayed", "");
            }
        } else if(action.equals("payment_cancelled")) {
            String message = "";
            try {
                JSONObject jsonObject = new JSONObject(extra);
                message = jsonObject.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent("move_trip_intents").setPackage(getPackageName());
            intent.putExtra("payment_cancelled", true);
            // The message goes to receivers in the broadcast and to PaymentFailed through the
            // "payment_failed" route, which copies the body into the intent.
            intent.putExtra("message", message);
            sendBroadcast(intent);
            sendNotification(message, "Payment processing failed", "payment_failed", "");
        } else if(action.equals("noshow")) {
            String message = "";
            try {
                JSONObject jsonObject = new JSONObject(extra);
                message = jsonObject.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent("move_trip_intents").setPackage(getPackageName());
            intent.putExtra("noshow", true);
            sendBroadcast(intent);
            sendNotification(message, "Ride cancelled", "home", "");

            // The no-show clears ride data after broadcasting and notifying; neither of those
            // steps reads ride fields, so the order does not change their output.
            if(!PreferenceUtils.clearRideData(this)) {
                PreferenceUtils.clearRideData(this);
            }
        } else if(action.equals("ride_price_update")) {
            try {
                JSONObject jsonObject = new JSONObject(extra);
                // Of the three price actions, ride_price_update writes duration, distance and
                // price, ride_price_adjusted only price and distance, and load_ride_summary also
                // adds a discount price.
                PreferenceUtils.updateRideOnTripDuration(jsonObject.getString("duration"), this);
                PreferenceUtils.updateRideOnTripDistance(jsonObject.getString("distance"), this);
                PreferenceUtils.updateRideOnTripPrice(jsonObject.getString("price_update"), this);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent("move_trip_intents").setPackage(getPackageName());
            intent.putExtra("ride_price_update", true);
            sendBroadcast(intent);
        } else if(action.equals("ride_price_adjusted")) {
            try {
                JSONObject jsonObject = new JSONObject(extra);
                PreferenceUtils.updateRideOnTripPrice(jsonObject.getString("price_update"), this);
                PreferenceUtils.updateRideOnTripDistance(jsonObject.getString("distance"), this);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent("move_trip_intents").setPackage(getPackageName());
            intent.putExtra("ride_price_adjusted", true);
            sendBroadcast(intent);
        } else if(action.equals("load_ride_summary")) {
            try {
                JSONObject jsonObject = new JSONObject(extra);
                PreferenceUtils.updateRideOnTripDuration(jsonObject.getString("duration"), this);
                PreferenceUtils.updateRideOnTripDistance(jsonObject.getString("distance"), this);
                PreferenceUtils.updateRideOnTripPrice(jsonObject.getString("price_update"), this);
                PreferenceUtils.updateRideOnTripDiscountPrice(jsonObject.getString("discount_price"), this);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent("move_trip_intents").setPackage(getPackageName());
            intent.putExtra("load_ride_summary", true);
            sendBroadcast(intent);
        } else if(action.equals("parking_fees_added")) {
            try {
                JSONObject jsonObject = new JSONObject(extra);
                PreferenceUtils.updateRideParkingFees(jsonObject.getString("parking_fees"), this);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent("move_trip_intents").setPackage(getPackageName());
            intent.putExtra("parking_fees_added", true);
            // The fee is read back from preferences rather than from the JSON, so on a parse
            // failure the broadcast carries the previously stored fee.
            intent.putExtra("parking_fees", PreferenceUtils.getRideParkingFees(this));
            sendBroadcast(intent);
        } else if(action.equals("parking_fees_removed")) {
            // Removal stores the fee as "0", and the broadcast below reads that value back.
            PreferenceUtils.updateRideParkingFees("0", this);

            Intent intent = new Intent("move_trip_intents").setPackage(getPackageName());
            intent.putExtra("parking_fees_removed", true);
            intent.putExtra("parking_fees", PreferenceUtils.getRideParkingFees(this));
            sendBroadcast(intent);
        } else if(action.equals("load_payment_link")) {
            try {
                JSONObject jsonObject = new JSONObject(extra);

                // The broadcast sits inside the try, so a payload without payment_link sends
                // nothing at all.
                Intent intent = new Intent("move_trip_intents").setPackage(getPackageName());
                intent.putExtra("load_payment_link", true);
                intent.putExtra("payment_link", jsonObject.getString("payment_link"));
                sendBroadcast(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if(action.equals("card_added_successfully")) {
            Intent intent = new Intent("move_trip_intents").setPackage(getPackageName());
            intent.putExtra("card_added_successfully", true);
            sendBroadcast(intent);
        } else if(action.equals("notification")) {
            try {
                JSONObject jsonObject = new JSONObject(extra);
                // The payload's "subject" becomes the notification title, and the "notification"
                // route opens the Notifications screen.
                sendNotification(jsonObject.getString("message"), jsonObject.getString("subject"), "notification", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Maps a route name to the activity a tap opens, wraps it in a pending intent and posts it on
     * the configured channel, creating that channel on Android O and later.
     */
    private void sendNotification(String messageBody, String title, String action, String actionParam) {
        Intent intent = null;

        // Unknown route names fall to the default case and open RideMain, the same screen as
        // "home".
        switch (action) {
            case "home":
                intent = new Intent(this, RideMain.class);
                    break;
            case "ride":
                intent = new Intent(this, RideDriverOnHisWay.class);
                break;
            case "complete":
                intent = new Intent(this, RideTripCompleted.class);
                intent.putExtra("ride_key", actionParam);
                break;
            case "ongoing":
                intent = new Intent(this, ShareTripOngoing.class);
                break;
            case "notification":
                intent = new Intent(this, Notifications.class);
                break;
            case "payment_failed":
                intent = new Intent(this, PaymentFailed.class);
                intent.putExtra("message", messageBody);
                break;
            case "payment_delayed":
                intent = new Intent(this, PaymentInstructions.class);
                break;
            default:
                intent = new Intent(this, RideMain.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context, and
        // FLAG_ACTIVITY_CLEAR_TASK clears the existing task so the opened screen becomes its only
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Every notification uses request code 0, so FLAG_UPDATE_CURRENT replaces the extras of an
        // earlier pending intent for the same target; FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // The same channel id is used by the builder and by the channel created below, so the
        // notification is attached to that channel on Android O and later.
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // BigTextStyle shows the whole message when expanded, and auto-cancel removes the
        // notification once it is tapped.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(getApplicationInfo().icon)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo))
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not reset the user's settings for it, so
            // this runs on every notification without changing those settings.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "notifications",
                    NotificationManager.IMPORTANCE_HIGH);

            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each new notification replace the previous one from this service,
        // so at most one is shown at a time.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Sends nothing when there is no connection or no stored user key, and does not keep the token
     * for a later attempt. The JSONException can only come from building the request body.
     */
    private void sendRegistrationToServer(String token) throws JSONException {
        if(AppUtils.isConnectionAvailable(this)) {
            if(PreferenceUtils.getUserKey(this) != null) {
                String url = AppConstants.AUTH_HOST + "/update/fcmtoken";
                JSONObject jsonParams = new JSONObject();
                jsonParams.put("user_key", PreferenceUtils.getUserKey(this));
                // The token is sent together with the user key and the device's ANDROID_ID, tying
                // it to both the account and the device.
                jsonParams.put("device_id", Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
                jsonParams.put("fcm_token", token);

                // Both listeners are empty, so the server's reply and any network error are
                // ignored.
                final JsonObjectRequest obreq = new JsonObjectRequest(Request.Method.POST, url, jsonParams, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        //On response from the server
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        //On connection failure
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Headers are built when Volley asks for them, so the bearer token is the
                        // auth token stored at send time, not at request creation.
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("Accept", "application/json");
                        headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(MyFirebaseMessagingService.this));
                        return headers;
                    }
                };

                obreq.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // The request is added to the shared application queue and sent asynchronously;
                // this method returns before any response arrives.
                MyApplication.getInstance().addToRequestQueue(obreq);
            }
        }
    }
}
