/*
 * Times here assume a constant 30 km/h, so 10 km gives 20 minutes. Distances are great-circle on a
 * 6371 km sphere. A route is evenly spaced points along one straight segment rather than a road
 * path.
 */
package moveapi;

/** Distances, straight-line routes as Google encoded polylines, and fares for the Move API stand-in. */
final class Geo {

    static final double KMH = 30;

    private Geo() {
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static int minutes(double km) {
        return (int) Math.round(km / KMH * 60);
    }

    static int seconds(double km) {
        return (int) Math.round(km / KMH * 3600);
    }

    static double round1(double km) {
        return Math.round(km * 10) / 10.0;
    }

    /** A straight line from (lat1,lng1) to (lat2,lng2) cut into {@code parts} pieces, encoded. */
    static String route(double lat1, double lng1, double lat2, double lng2, int parts) {
        StringBuilder out = new StringBuilder();
        long prevLat = 0, prevLng = 0;
        for (int i = 0; i <= parts; i++) {
            long lat = Math.round((lat1 + (lat2 - lat1) * i / parts) * 1e5);
            long lng = Math.round((lng1 + (lng2 - lng1) * i / parts) * 1e5);
            encode(lat - prevLat, out);
            encode(lng - prevLng, out);
            prevLat = lat;
            prevLng = lng;
        }
        return out.toString();
    }

    private static void encode(long v, StringBuilder out) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    /** Fare in Rwf: base + per km + per minute, by model, rounded to 10. */
    static int fare(String model, double km, int minutes) {
        double[] t;
        switch (model) {
            case "passat": t = new double[]{1500, 550, 70}; break;
            case "teramont": t = new double[]{2500, 800, 100}; break;
            default: t = new double[]{1000, 400, 50};
        }
        return (int) Math.round((t[0] + t[1] * km + t[2] * minutes) / 10) * 10;
    }
}
