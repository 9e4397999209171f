// Stand-in for the Google Maps SDK (a renderer, not served in a usable form): a marker kept on its map until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> map;
    private LatLng position;
    private Object tag;
    private float rotation;
    private float anchorU = 0.5f;
    private float anchorV = 1f;

    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        // Reads only position; the SDK also applies icon and title.
        this.position = options.position;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void remove() {
        map.remove(this);
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
    }
}
