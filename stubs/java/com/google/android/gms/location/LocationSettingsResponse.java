// Stand-in for Google Play services location (the device's location, not served in a usable form): the settings are met.
package com.google.android.gms.location;

/**
 * Carries no settings states, unlike the Play services response.
 */
public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
