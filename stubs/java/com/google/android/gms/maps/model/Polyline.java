// Stand-in for the Google Maps SDK (a renderer, not served in a usable form): a line kept on its map until removed.
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> map;
    private final List<LatLng> points;
    private int color = Color.BLACK;
    private float width = 10f;

    public Polyline(List<Polyline> map, PolylineOptions options) {
        this.map = map;
        this.points = new ArrayList<>(options.points);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void remove() {
        map.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }
}
