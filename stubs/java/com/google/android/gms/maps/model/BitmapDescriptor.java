// Stand-in for the Google Maps SDK (a renderer, not served in a usable form): the image a marker is drawn with.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
