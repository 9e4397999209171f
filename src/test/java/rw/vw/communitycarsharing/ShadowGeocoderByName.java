/*
 * Replaces Geocoder in tests that name it in @Config. A lookup by name returns each PLACES entry
 * whose key contains the query, ignoring case. A lookup by position returns entries within 0.01
 * degrees on both axes. Both stop at maxResults, in HashMap iteration order.
 */
package rw.vw.communitycarsharing;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The device's geocoder, which Robolectric can't answer by name: the places a test names, found by text or by position. */
@Implements(Geocoder.class)
public class ShadowGeocoderByName {
    /**
     * This map is static and never cleared here, so places put by one test remain for later tests
     * in the same JVM.
     */
    public static final Map<String, double[]> PLACES = new HashMap<>();

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Map.Entry<String, double[]> place : PLACES.entrySet()) {
            // For example, "University of Rwanda" matches the key "University of Rwanda,
            // Nyarugenge"; Locale.ROOT keeps case folding independent of the device locale.
            if (found.size() < maxResults && place.getKey().toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) {
                found.add(address(place));
            }
        }
        return found;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Map.Entry<String, double[]> place : PLACES.entrySet()) {
            // For example, -1.9591 against a query of -1.955 differs by 0.0041, which is inside
            // the limit.
            if (found.size() < maxResults && Math.abs(place.getValue()[0] - latitude) < 0.01 && Math.abs(place.getValue()[1] - longitude) < 0.01) {
                found.add(address(place));
            }
        }
        return found;
    }

    private static Address address(Map.Entry<String, double[]> place) {
        // The key serves as both the first address line and the feature name.
        Address address = new Address(Locale.ENGLISH);
        address.setAddressLine(0, place.getKey());
        address.setFeatureName(place.getKey());
        address.setLatitude(place.getValue()[0]);
        address.setLongitude(place.getValue()[1]);
        return address;
    }
}
