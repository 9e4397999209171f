/*
 * Checks app-wide helper rules on the shared test base: the validators and capitalising in
 * AppUtils, stored preferences in PreferenceUtils, the locale LocaleHelper gives a started screen,
 * and the compass bearing MapUtils computes. Each test reads and writes the app's preferences
 * through app(). The ride-clearing test signs in first, so an account is stored alongside the
 * ride.
 */
package rw.vw.communitycarsharing;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import rw.vw.communitycarsharing.activity.About;
import rw.vw.communitycarsharing.utils.AppUtils;
import rw.vw.communitycarsharing.utils.MapUtils;
import rw.vw.communitycarsharing.utils.PreferenceUtils;
import rw.vw.communitycarsharing.utils.helpers.LocaleHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AppRulesTest extends MoveTestBase {

    /** The input checks the sign-in, profile, password and Move ID screens rest on. */
    @Test
    public void validators() {
        // The second argument is the minimum length; this two-letter name meets a minimum of 2.
        assertTrue(AppUtils.isValidName("Al", 2));
        // Refused even though its raw length of 3 meets the minimum, so the padding does not count
        // toward it.
        assertFalse(AppUtils.isValidName(" A ", 2));
        assertTrue(AppUtils.isValidEmail("aline@example.com"));
        // A domain with no dot after the @ is refused.
        assertFalse(AppUtils.isValidEmail("aline@example"));
        assertTrue(AppUtils.isValidPhone("+250788123456"));
        // After +250 a number needs nine digits: 788123456 passes, while the eight-digit 78812345
        // fails.
        assertFalse(AppUtils.isValidPhone("+25078812345"));
        // A local number starting with 0 and lacking +250 is refused, even with ten digits.
        assertFalse(AppUtils.isValidPhone("0788123456"));
        // The lower bound is inclusive: secret12 has exactly the minimum of 8 characters.
        assertTrue(AppUtils.isValidPassword("secret12", 8, 25));
        assertFalse(AppUtils.isValidPassword("secret1", 8, 25));
        // This password has 25 characters against a maximum of 24, so the upper bound is enforced
        // too.
        assertFalse(AppUtils.isValidPassword("seypot51wqrrcq81uletwv991", 8, 24));
        // Right length but digits only, and on the next line letters only: both are refused, so a
        // password needs a mix of letters and digits.
        assertFalse(AppUtils.isValidPassword("12345678", 8, 25));
        assertFalse(AppUtils.isValidPassword("password", 8, 25));
        assertEquals("Monday", AppUtils.capitalizeFirstLetter("monday"));
        // An empty string comes back empty instead of failing on a missing first letter.
        assertEquals("", AppUtils.capitalizeFirstLetter(""));
    }

    /** Values written under one setter name are read back under the getter of another name. */
    @Test
    public void mismatchedPreferenceNamesShareKeys() {
        PreferenceUtils.updateRideDriverAvatar("https://drivers.example/a.png", app());
        PreferenceUtils.updateRideDriverPhone("+250788000111", app());
        PreferenceUtils.updateRideDriverLat("-1.95", app());
        PreferenceUtils.updateRideDriverLng("30.06", app());
        // Pairs such as updateReturnKey and getReservationReturnKey only round-trip because both
        // names use one stored key, so renaming one side alone breaks the read.
        PreferenceUtils.updateReturnKey("trip_2", app());
        PreferenceUtils.updateReservationRefNumber("REF-7", app());
        PreferenceUtils.updateUserCompanyKey("company_1", app());
        PreferenceUtils.updateUserMoveID("MV12345", app());
        PreferenceUtils.updateNeverShowScanTut("yes", app());
        assertEquals("https://drivers.example/a.png", PreferenceUtils.getRideDriverAvatar(app()));
        assertEquals("+250788000111", PreferenceUtils.getRideDriverPhone(app()));
        assertEquals("-1.95", PreferenceUtils.getRideDriverLat(app()));
        assertEquals("30.06", PreferenceUtils.getRideDriverLng(app()));
        assertEquals("trip_2", PreferenceUtils.getReservationReturnKey(app()));
        assertEquals("REF-7", PreferenceUtils.getReservationReferenceNumber(app()));
        assertEquals("company_1", PreferenceUtils.getCompanyKey(app()));
        assertEquals("MV12345", PreferenceUtils.getMoveID(app()));
        assertEquals("yes", PreferenceUtils.getUserNeverShowScanTut(app()));
    }

    /** clearRideData drops the ride but keeps the recent destinations, the cached cars and the account. */
    @Test
    public void clearRideDataKeepsRecentsAndCars() {
        // Signing in stores a user key, and the last assertion checks that the clear keeps it.
        signIn();
        PreferenceUtils.updateRideRideKey("ride_1", app());
        PreferenceUtils.updateRideDriverLat("-1.95", app());
        PreferenceUtils.updateRideDiscountAmount("500", app());
        PreferenceUtils.updateRideRecentDestinations("[{\"destination_text\":\"Kigali Heights\"}]", app());
        PreferenceUtils.updateRideLoadedCars("[]", app());
        // clearRideData reports success with true; the assertions below show which values it
        // removes.
        assertTrue(PreferenceUtils.clearRideData(app()));
        assertNull(PreferenceUtils.getRideRideKey(app()));
        assertNull(PreferenceUtils.getRideDriverLat(app()));
        assertNull(PreferenceUtils.getRideDiscountAmount(app()));
        // The recents and the cached cars are written through updateRide setters like the cleared
        // values, yet they survive the clear.
        assertEquals("[{\"destination_text\":\"Kigali Heights\"}]", PreferenceUtils.getRideRecentDestinations(app()));
        assertEquals("[]", PreferenceUtils.getRideLoadedCars(app()));
        assertEquals(account.userKey, PreferenceUtils.getUserKey(app()));
    }

    /** A screen opened with "kin" uses Kinyarwanda resources; "fre" switches it to French, anything else to English. */
    @Test
    public void localeFollowsLanguagePreference() {
        // Set before the screen starts so the new screen picks it up; the app's code "kin" comes
        // out as the language code rw.
        PreferenceUtils.updateLanguagePreference("kin", app());
        About screen = start(About.class);
        assertEquals("rw", screen.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // setLocale reconfigures a screen that is already running: "fre" gives fr.
        LocaleHelper.setLocale(screen, "fre");
        assertEquals("fr", screen.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // An unknown code such as "de" falls back to English, not German.
        LocaleHelper.setLocale(screen, "de");
        assertEquals("en", screen.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    /** Car markers turn by the compass bearing between two points. */
    @Test
    public void bearing() {
        LatLng kigali = new LatLng(-1.95, 30.06);
        // At the same latitude, moving east gives 90 degrees within the 0.1 degree tolerance.
        assertEquals(90, MapUtils.getBearing(kigali, new LatLng(-1.95, 30.10)), 0.1);
        // South of the equator, the less negative latitude -1.90 lies to the north, so the bearing
        // is 0.
        assertEquals(0, MapUtils.getBearing(kigali, new LatLng(-1.90, 30.06)), 0.1);
        assertEquals(180, MapUtils.getBearing(kigali, new LatLng(-2.00, 30.06)), 0.1);
        // West comes out as 270 rather than -90.
        assertEquals(270, MapUtils.getBearing(kigali, new LatLng(-1.95, 30.00)), 0.1);
    }
}
