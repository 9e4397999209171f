// Stand-in for the Google Maps SDK (a renderer, not served in a usable form): the fragment shows a plain view and hands
// getMapAsync a GoogleMap that keeps its markers, polylines and camera.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        // Calls back even without a view, unlike the SDK.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
