// Stand-in for Google Places (Google's server, not served in a usable form): predictions come from the device Geocoder.
package com.google.android.libraries.places.api;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Places {
    private static String apiKey;

    private Places() {
    }

    public static void initialize(Context context, String key) {
        apiKey = key;
    }

    /**
     * Needs no prior initialize call, unlike Places, which throws IllegalStateException here until
     * initialized.
     */
    public static PlacesClient createClient(Context context) {
        final Geocoder geocoder = new Geocoder(context.getApplicationContext());
        return request -> {
            final TaskCompletionSource<FindAutocompletePredictionsResponse> source = new TaskCompletionSource<>();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    List<AutocompletePrediction> predictions = new ArrayList<>();
                    // Matches come from the device Geocoder, at most five, not the Places service,
                    // and the request's bounds and country play no part.
                    List<Address> addresses = geocoder.getFromLocationName(request.getQuery(), 5);
                    if (addresses != null) {
                        for (Address address : addresses) {
                            String full = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : request.getQuery();
                            String primary = address.getFeatureName() != null ? address.getFeatureName() : full.split(",")[0];
                            predictions.add(AutocompletePrediction.newInstance(
                                    address.getLatitude() + "," + address.getLongitude(), primary, full));
                        }
                    }
                    source.setResult(FindAutocompletePredictionsResponse.newInstance(predictions));
                } catch (IOException | RuntimeException e) {
                    source.setException(e);
                }
            });
            return source.getTask();
        };
    }
}
