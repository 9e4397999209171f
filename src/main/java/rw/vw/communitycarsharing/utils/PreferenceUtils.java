/*
 * Wraps one private SharedPreferences file behind static string getters and setters, plus three
 * bulk clears. Every write goes through put, so all stored values are strings, and writing null
 * deletes the key instead of storing it. A getter therefore returns null both for a value never
 * set and for one cleared. Keys share group prefixes such as User, Address, Ride and Reservation,
 * and the clear methods rely on those prefixes, so a new key's name decides which clear removes
 * it. Context is used only to reach the file; the class itself holds no state.
 */
package rw.vw.communitycarsharing.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

public class PreferenceUtils {

    /**
     * All accessors read and write this one file; a different name would open a separate file
     * without any of the saved values.
     */
    private static final String PREFS_NAME = "move_preferences";

    /**
     * Looked up on each call; the platform caches the SharedPreferences instance per name within a
     * process, so this does not reread the file.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Defaults to null, which callers treat as unset, e.g. the activities fall back to "en" when
     * no language is stored.
     */
    private static String get(Context ctx, String key) {
        return prefs(ctx).getString(key, null);
    }

    /**
     * apply updates memory at once and writes to disk in the background, so a following get sees
     * the new value immediately; a null value removes the key rather than storing null.
     */
    private static void put(Context ctx, String key, String value) {
        if (value == null) {
            prefs(ctx).edit().remove(key).apply();
        } else {
            prefs(ctx).edit().putString(key, value).apply();
        }
    }

    /**
     * Removes every key that starts with prefix unless keep lists it exactly. Example with prefix
     * "Ride" and keep RideLoadedCars: RideStatus and RidePaymentMethod go, RideLoadedCars stays,
     * and UserKey is untouched because it lacks the prefix. An empty prefix matches every key.
     */
    private static boolean removeAll(Context ctx, String prefix, String... keep) {
        SharedPreferences.Editor editor = prefs(ctx).edit();
        // Keys come from the getAll snapshot while removals are queued on the editor, so the loop
        // never changes the collection it iterates.
        for (String key : prefs(ctx).getAll().keySet()) {
            // Matching is case-sensitive and prefix-only, so a key like ReservationTime never
            // matches Ride.
            if (key.startsWith(prefix) && !Arrays.asList(keep).contains(key)) {
                editor.remove(key);
            }
        }
        // Unlike put, this commits synchronously and returns whether the write succeeded, and the
        // three clear methods return that result.
        return editor.commit();
    }

    /**
     * Keeps recent destinations and loaded cars across rides while dropping every other Ride key,
     * including payment method, path and driver details.
     */
    public static boolean clearRideData(Context ctx) {
        return removeAll(ctx, "Ride", "RideRecentDestinations", "RideLoadedCars");
    }

    /**
     * Removes every Reservation key, including ReservationTime, so ShareMain hides its
     * current-booking button afterwards.
     */
    public static boolean clearReservationData(Context ctx) {
        return removeAll(ctx, "Reservation");
    }

    /**
     * The empty prefix wipes the whole file except the language, so the chosen language survives
     * logout while tokens, keys and saved addresses are removed.
     */
    public static boolean logMEout(Context ctx) {
        return removeAll(ctx, "", "LanguagePreference");
    }

    /**
     * Each accessor pair below maps a method to one literal key, and the key string, not the
     * method name, decides which clear removes it. The auth token is sent as a Bearer header by
     * the activities.
     */
    public static String getAuthToken(Context ctx) { return get(ctx, "AuthToken"); }
    public static void updateAuthToken(String value, Context ctx) { put(ctx, "AuthToken", value); }
    public static String getUserAccountActive(Context ctx) { return get(ctx, "UserAccountActive"); }
    public static void updateUserAccountActive(String value, Context ctx) { put(ctx, "UserAccountActive", value); }
    public static String getUserAppTutorial(Context ctx) { return get(ctx, "UserAppTutorial"); }
    public static void updateUserAppTutorial(String value, Context ctx) { put(ctx, "UserAppTutorial", value); }
    public static String getUserAvatar(Context ctx) { return get(ctx, "UserAvatar"); }
    public static void updateUserAvatar(String value, Context ctx) { put(ctx, "UserAvatar", value); }
    public static String getUserCallConsent(Context ctx) { return get(ctx, "UserCallConsent"); }
    public static void updateUserCallConsent(String value, Context ctx) { put(ctx, "UserCallConsent", value); }
    public static void updateUserCompanyAddress(String value, Context ctx) { put(ctx, "UserCompanyAddress", value); }
    public static void updateUserCompanyName(String value, Context ctx) { put(ctx, "UserCompanyName", value); }
    /**
     * Holds a JSON array of card objects with a paymentDefault field; VerifyMobilePayment parses
     * it, edits it and writes it back whole.
     */
    public static String getUserDPOCards(Context ctx) { return get(ctx, "UserDPOCards"); }
    public static void updateUserDPOCards(String value, Context ctx) { put(ctx, "UserDPOCards", value); }
    public static String getUserEmail(Context ctx) { return get(ctx, "UserEmail"); }
    public static void updateUserEmail(String value, Context ctx) { put(ctx, "UserEmail", value); }
    public static String getUserFCMToken(Context ctx) { return get(ctx, "UserFCMToken"); }
    public static void updateUserFCMToken(String value, Context ctx) { put(ctx, "UserFCMToken", value); }
    public static String getUserFirstName(Context ctx) { return get(ctx, "UserFirstName"); }
    public static void updateUserFirstName(String value, Context ctx) { put(ctx, "UserFirstName", value); }
    /**
     * User and company keys are sent in request bodies; when unset they read as null.
     */
    public static String getUserKey(Context ctx) { return get(ctx, "UserKey"); }
    public static void updateUserKey(String value, Context ctx) { put(ctx, "UserKey", value); }
    public static String getUserLastName(Context ctx) { return get(ctx, "UserLastName"); }
    public static void updateUserLastName(String value, Context ctx) { put(ctx, "UserLastName", value); }
    public static String getUserLastServiceUsed(Context ctx) { return get(ctx, "UserLastServiceUsed"); }
    /**
     * ShareMain writes "ride" here before switching back to the ride screen.
     */
    public static void updateUserLastServiceUsed(String value, Context ctx) { put(ctx, "UserLastServiceUsed", value); }
    public static String getUserNeverShowCardTut(Context ctx) { return get(ctx, "UserNeverShowCardTut"); }
    /**
     * These setter names drop the User part, but they write the UserNeverShow keys that the
     * getters read.
     */
    public static void updateNeverShowCardTut(String value, Context ctx) { put(ctx, "UserNeverShowCardTut", value); }
    public static String getUserNeverShowScanTut(Context ctx) { return get(ctx, "UserNeverShowScanTut"); }
    public static void updateNeverShowScanTut(String value, Context ctx) { put(ctx, "UserNeverShowScanTut", value); }
    /**
     * Holds JSON array text of payment entries with name, number and active fields, rewritten
     * whole by VerifyMobilePayment.
     */
    public static String getUserPaymentMethods(Context ctx) { return get(ctx, "UserPaymentMethods"); }
    public static void updateUserPaymentMethods(String value, Context ctx) { put(ctx, "UserPaymentMethods", value); }
    public static String getUserTelephone(Context ctx) { return get(ctx, "UserTelephone"); }
    public static void updateUserTelephone(String value, Context ctx) { put(ctx, "UserTelephone", value); }
    public static String getUserTripsCount(Context ctx) { return get(ctx, "UserTripsCount"); }
    public static void updateUserTripsCount(String value, Context ctx) { put(ctx, "UserTripsCount", value); }

    public static String getCompanyKey(Context ctx) { return get(ctx, "CompanyKey"); }
    /**
     * Writes the plain CompanyKey key that getCompanyKey reads, despite the User in the setter's
     * name; the key starts with neither Ride nor Reservation, so only logout clears it.
     */
    public static void updateUserCompanyKey(String value, Context ctx) { put(ctx, "CompanyKey", value); }

    /**
     * MoveID and HasSubscribed also lie outside the Ride and Reservation groups and survive both
     * partial clears.
     */
    public static String getMoveID(Context ctx) { return get(ctx, "MoveID"); }
    public static void updateUserMoveID(String value, Context ctx) { put(ctx, "MoveID", value); }

    public static String getHasSubscribed(Context ctx) { return get(ctx, "HasSubscribed"); }
    public static void updateHasSubscribed(String value, Context ctx) { put(ctx, "HasSubscribed", value); }

    /**
     * The one key logMEout keeps.
     */
    public static String getLanguagePreference(Context ctx) { return get(ctx, "LanguagePreference"); }
    public static void updateLanguagePreference(String value, Context ctx) { put(ctx, "LanguagePreference", value); }

    /**
     * Saved places are stored as separate text, latitude and longitude strings; none start with
     * Ride or Reservation, so they persist until logout.
     */
    public static String getAddressAirportLat(Context ctx) { return get(ctx, "AddressAirportLat"); }
    public static void updateAddressAirportLat(String value, Context ctx) { put(ctx, "AddressAirportLat", value); }
    public static String getAddressAirportLng(Context ctx) { return get(ctx, "AddressAirportLng"); }
    public static void updateAddressAirportLng(String value, Context ctx) { put(ctx, "AddressAirportLng", value); }
    public static String getAddressAirportText(Context ctx) { return get(ctx, "AddressAirportText"); }
    public static void updateAddressAirportText(String value, Context ctx) { put(ctx, "AddressAirportText", value); }
    public static String getAddressHomeLat(Context ctx) { return get(ctx, "AddressHomeLat"); }
    public static void updateAddressHomeLat(String value, Context ctx) { put(ctx, "AddressHomeLat", value); }
    public static String getAddressHomeLng(Context ctx) { return get(ctx, "AddressHomeLng"); }
    public static void updateAddressHomeLng(String value, Context ctx) { put(ctx, "AddressHomeLng", value); }
    public static String getAddressHomeText(Context ctx) { return get(ctx, "AddressHomeText"); }
    public static void updateAddressHomeText(String value, Context ctx) { put(ctx, "AddressHomeText", value); }
    public static String getAddressWorkLat(Context ctx) { return get(ctx, "AddressWorkLat"); }
    public static void updateAddressWorkLat(String value, Context ctx) { put(ctx, "AddressWorkLat", value); }
    public static String getAddressWorkLng(Context ctx) { return get(ctx, "AddressWorkLng"); }
    public static void updateAddressWorkLng(String value, Context ctx) { put(ctx, "AddressWorkLng", value); }
    public static String getAddressWorkText(Context ctx) { return get(ctx, "AddressWorkText"); }
    public static void updateAddressWorkText(String value, Context ctx) { put(ctx, "AddressWorkText", value); }

    /**
     * Ride keys describe the current ride; clearRideData removes all of them except recent
     * destinations and loaded cars.
     */
    public static String getRideCarPlate(Context ctx) { return get(ctx, "RideCarPlate"); }
    public static void updateRideCarPlate(String value, Context ctx) { put(ctx, "RideCarPlate", value); }
    public static String getRideDestinationLat(Context ctx) { return get(ctx, "RideDestinationLat"); }
    public static void updateRideDestinationLat(String value, Context ctx) { put(ctx, "RideDestinationLat", value); }
    public static String getRideDestinationLng(Context ctx) { return get(ctx, "RideDestinationLng"); }
    public static void updateRideDestinationLng(String value, Context ctx) { put(ctx, "RideDestinationLng", value); }
    public static String getRideDestinationText(Context ctx) { return get(ctx, "RideDestinationText"); }
    public static void updateRideDestinationText(String value, Context ctx) { put(ctx, "RideDestinationText", value); }
    public static String getRideDiscountAmount(Context ctx) { return get(ctx, "RideDiscountAmount"); }
    public static void updateRideDiscountAmount(String value, Context ctx) { put(ctx, "RideDiscountAmount", value); }
    public static String getRideDiscountKey(Context ctx) { return get(ctx, "RideDiscountKey"); }
    public static void updateRideDiscountKey(String value, Context ctx) { put(ctx, "RideDiscountKey", value); }
    public static String getRideDiscountType(Context ctx) { return get(ctx, "RideDiscountType"); }
    public static void updateRideDiscountType(String value, Context ctx) { put(ctx, "RideDiscountType", value); }
    public static String getRideDriverAvatar(Context ctx) { return get(ctx, "RideDriverAvatar"); }
    public static void updateRideDriverAvatar(String value, Context ctx) { put(ctx, "RideDriverAvatar", value); }
    public static String getRideDriverLat(Context ctx) { return get(ctx, "RideDriverLat"); }
    public static void updateRideDriverLat(String value, Context ctx) { put(ctx, "RideDriverLat", value); }
    public static String getRideDriverLng(Context ctx) { return get(ctx, "RideDriverLng"); }
    public static void updateRideDriverLng(String value, Context ctx) { put(ctx, "RideDriverLng", value); }
    public static String getRideDriverName(Context ctx) { return get(ctx, "RideDriverName"); }
    public static void updateRideDriverName(String value, Context ctx) { put(ctx, "RideDriverName", value); }
    public static String getRideDriverPhone(Context ctx) { return get(ctx, "RideDriverPhone"); }
    public static void updateRideDriverPhone(String value, Context ctx) { put(ctx, "RideDriverPhone", value); }
    /**
     * Exempt from clearRideData, so loaded cars outlive a single ride.
     */
    public static String getRideLoadedCars(Context ctx) { return get(ctx, "RideLoadedCars"); }
    public static void updateRideLoadedCars(String value, Context ctx) { put(ctx, "RideLoadedCars", value); }
    public static String getRideModel(Context ctx) { return get(ctx, "RideModel"); }
    public static void updateRideModel(String value, Context ctx) { put(ctx, "RideModel", value); }
    public static String getRideOnTripDiscountPrice(Context ctx) { return get(ctx, "RideOnTripDiscountPrice"); }
    public static void updateRideOnTripDiscountPrice(String value, Context ctx) { put(ctx, "RideOnTripDiscountPrice", value); }
    public static String getRideOnTripDistance(Context ctx) { return get(ctx, "RideOnTripDistance"); }
    public static void updateRideOnTripDistance(String value, Context ctx) { put(ctx, "RideOnTripDistance", value); }
    public static String getRideOnTripDuration(Context ctx) { return get(ctx, "RideOnTripDuration"); }
    public static void updateRideOnTripDuration(String value, Context ctx) { put(ctx, "RideOnTripDuration", value); }
    public static String getRideOnTripPrice(Context ctx) { return get(ctx, "RideOnTripPrice"); }
    public static void updateRideOnTripPrice(String value, Context ctx) { put(ctx, "RideOnTripPrice", value); }
    public static String getRideParkingFees(Context ctx) { return get(ctx, "RideParkingFees"); }
    public static void updateRideParkingFees(String value, Context ctx) { put(ctx, "RideParkingFees", value); }
    public static String getRidePath(Context ctx) { return get(ctx, "RidePath"); }
    public static void updateRidePath(String value, Context ctx) { put(ctx, "RidePath", value); }
    public static String getRidePaymentMethod(Context ctx) { return get(ctx, "RidePaymentMethod"); }
    public static void updateRidePaymentMethod(String value, Context ctx) { put(ctx, "RidePaymentMethod", value); }
    public static void updateRidePaymentNumber(String value, Context ctx) { put(ctx, "RidePaymentNumber", value); }
    public static String getRidePickupLat(Context ctx) { return get(ctx, "RidePickupLat"); }
    public static void updateRidePickupLat(String value, Context ctx) { put(ctx, "RidePickupLat", value); }
    public static String getRidePickupLng(Context ctx) { return get(ctx, "RidePickupLng"); }
    public static void updateRidePickupLng(String value, Context ctx) { put(ctx, "RidePickupLng", value); }
    public static String getRidePickupText(Context ctx) { return get(ctx, "RidePickupText"); }
    public static void updateRidePickupText(String value, Context ctx) { put(ctx, "RidePickupText", value); }
    public static void updateRidePriceEstimate(String value, Context ctx) { put(ctx, "RidePriceEstimate", value); }
    /**
     * Also exempt from clearRideData, so recent destinations persist across rides.
     */
    public static String getRideRecentDestinations(Context ctx) { return get(ctx, "RideRecentDestinations"); }
    public static void updateRideRecentDestinations(String value, Context ctx) { put(ctx, "RideRecentDestinations", value); }
    public static void updateRideRefNumber(String value, Context ctx) { put(ctx, "RideRefNumber", value); }
    public static String getRideRideKey(Context ctx) { return get(ctx, "RideRideKey"); }
    public static void updateRideRideKey(String value, Context ctx) { put(ctx, "RideRideKey", value); }
    public static String getRideSecondsToArrive(Context ctx) { return get(ctx, "RideSecondsToArrive"); }
    public static void updateRideSecondsToArrive(String value, Context ctx) { put(ctx, "RideSecondsToArrive", value); }
    public static String getRideStatus(Context ctx) { return get(ctx, "RideStatus"); }
    public static void updateRideStatus(String value, Context ctx) { put(ctx, "RideStatus", value); }
    public static String getRideTimeToDestination(Context ctx) { return get(ctx, "RideTimeToDestination"); }
    public static void updateRideTimeToDestination(String value, Context ctx) { put(ctx, "RideTimeToDestination", value); }

    /**
     * Reservation keys all share the prefix that clearReservationData removes.
     */
    public static void updateReservationApproved(String value, Context ctx) { put(ctx, "ReservationApproved", value); }
    public static String getReservationCarPlate(Context ctx) { return get(ctx, "ReservationCarPlate"); }
    public static void updateReservationCarPlate(String value, Context ctx) { put(ctx, "ReservationCarPlate", value); }
    public static String getReservationDestination(Context ctx) { return get(ctx, "ReservationDestination"); }
    public static void updateReservationDestination(String value, Context ctx) { put(ctx, "ReservationDestination", value); }
    public static void updateReservationDriverAvatar(String value, Context ctx) { put(ctx, "ReservationDriverAvatar", value); }
    public static String getReservationDriverName(Context ctx) { return get(ctx, "ReservationDriverName"); }
    public static void updateReservationDriverName(String value, Context ctx) { put(ctx, "ReservationDriverName", value); }
    public static String getReservationFleetManager(Context ctx) { return get(ctx, "ReservationFleetManager"); }
    public static void updateReservationFleetManager(String value, Context ctx) { put(ctx, "ReservationFleetManager", value); }
    public static void updateReservationKey(String value, Context ctx) { put(ctx, "ReservationKey", value); }
    public static String getReservationPickup(Context ctx) { return get(ctx, "ReservationPickup"); }
    public static void updateReservationPickup(String value, Context ctx) { put(ctx, "ReservationPickup", value); }
    public static String getReservationReferenceNumber(Context ctx) { return get(ctx, "ReservationReferenceNumber"); }
    /**
     * Writes ReservationReferenceNumber, the key getReservationReferenceNumber reads, though the
     * setter's name says RefNumber.
     */
    public static void updateReservationRefNumber(String value, Context ctx) { put(ctx, "ReservationReferenceNumber", value); }
    public static String getReservationReturnKey(Context ctx) { return get(ctx, "ReservationReturnKey"); }
    /**
     * Despite its short name this writes ReservationReturnKey, so clearReservationData removes it
     * too.
     */
    public static void updateReturnKey(String value, Context ctx) { put(ctx, "ReservationReturnKey", value); }
    public static String getReservationReturnTime(Context ctx) { return get(ctx, "ReservationReturnTime"); }
    public static void updateReservationReturnTime(String value, Context ctx) { put(ctx, "ReservationReturnTime", value); }
    public static String getReservationStartedOn(Context ctx) { return get(ctx, "ReservationStartedOn"); }
    public static void updateReservationStartedOn(String value, Context ctx) { put(ctx, "ReservationStartedOn", value); }
    /**
     * ShareMain reads null here as no current booking.
     */
    public static String getReservationTime(Context ctx) { return get(ctx, "ReservationTime"); }
    public static void updateReservationTime(String value, Context ctx) { put(ctx, "ReservationTime", value); }
}
