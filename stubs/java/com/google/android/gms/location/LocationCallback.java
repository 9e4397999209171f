// Stand-in for Google Play services location (the device's location, not served in a usable form): receives fixes.
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
