/*
 * Computes the initial great-circle bearing from one coordinate to another, in degrees clockwise
 * from north, in the range [0, 360).
 */
package rw.vw.communitycarsharing.utils;

import com.google.android.gms.maps.model.LatLng;

public class MapUtils {

    public static float getBearing(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLng = Math.toRadians(to.longitude - from.longitude);
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        // atan2 returns -180..180; adding 360 and taking the remainder maps -90 (due west) to 270
        // and leaves 90 (due east) as 90.
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }
}
