// Stand-in for the Google Maps SDK (a renderer, not served in a usable form): a move of the camera to a point or a zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition apply(CameraPosition from) {
        // Zoom is clamped to a fixed 2 to 21; the SDK's limits vary.
        float z = zoom == null ? from.zoom : Math.max(2f, Math.min(21f, zoom));
        return new CameraPosition(target == null ? from.target : target, z);
    }
}
