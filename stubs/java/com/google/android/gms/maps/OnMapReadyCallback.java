// Stand-in for the Google Maps SDK (a renderer, not served in a usable form): called once the map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
