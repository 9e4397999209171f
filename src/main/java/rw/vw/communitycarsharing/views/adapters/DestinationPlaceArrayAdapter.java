package rw.vw.communitycarsharing.views.adapters;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Lists Places autocomplete predictions for a destination field. Its filter fetches them and
 * replaces the whole result list, which is all the adapter shows.
 */
public class DestinationPlaceArrayAdapter extends ArrayAdapter<DestinationPlaceArrayAdapter.DestinationPlaceAutocomplete> implements Filterable {
    private static final String TAG = "DestinationPlaceAdapter";

    private Context mContext;
    private ArrayList<DestinationPlaceAutocomplete> mResultList = new ArrayList<DestinationPlaceAutocomplete>();

    private final PlacesClient placesClient;

    /**
     * Predictions are restricted to this rectangle, given as its southwest corner then its
     * northeast corner. Places outside it are not returned even if they match the text.
     */
    RectangularBounds bounds = RectangularBounds.newInstance(
            new LatLng(-2.00373644, 29.06471815),
            new LatLng(-1.91040713, 30.891851));

    public DestinationPlaceArrayAdapter(Context context, int resId) {
        super(context, resId);
        mContext = context;

        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The Places API key is read from the manifest meta-data. Places must be initialized
        // before createClient is called.
        Places.initialize(mContext, (String) applicationInfo.metaData.get("com.google.android.geo.API_KEY"));
        placesClient = Places.createClient(mContext);
    }

    @Override
    public int getCount() {
        // Count and items come from mResultList, not from ArrayAdapter's own list. Anything added
        // through add() is never shown.
        return mResultList.size();
    }

    @Override
    public DestinationPlaceAutocomplete getItem(int position) {
        return mResultList.get(position);
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                    // Retrieve the autocomplete results.
                    ArrayList<DestinationPlaceAutocomplete> resultList = getPredictions(constraint);

                    // Assign the data to the FilterResults
                    filterResults.values = resultList;
                    filterResults.count = resultList.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.values != null)
                    mResultList = (ArrayList<DestinationPlaceAutocomplete>) results.values;
                // An empty result invalidates the list so the dropdown closes. Values are still
                // replaced first, so the list is empty afterwards.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }};
        return filter;
    }

    private ArrayList<DestinationPlaceAutocomplete> getPredictions(CharSequence constraint) {
        final ArrayList<DestinationPlaceAutocomplete> resultList = new ArrayList<>();

        // Create a new token for the autocomplete session and pass it to FindAutocompletePredictionsRequest.
        AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();

        // Both the country and the rectangle narrow the results.
        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setLocationRestriction(bounds)
                .setCountry("RW")
                .setSessionToken(token)
                .setQuery(constraint.toString())
                .build();

        Task<FindAutocompletePredictionsResponse> autocompletePredictions = placesClient.findAutocompletePredictions(request);
        try {
            // Blocks for up to 60 seconds. On a timeout, interruption or failure the task is not
            // successful, and an empty list is returned.
            Tasks.await(autocompletePredictions, 60, TimeUnit.SECONDS);
        } catch (InterruptedException | TimeoutException | ExecutionException e) {
            e.printStackTrace();
        }
        if (autocompletePredictions.isSuccessful()) {
            FindAutocompletePredictionsResponse findAutocompletePredictionsResponse = autocompletePredictions.getResult();
            if(findAutocompletePredictionsResponse != null){
                List<AutocompletePrediction> predictions = findAutocompletePredictionsResponse.getAutocompletePredictions();
                for (AutocompletePrediction prediction : predictions) {
                    Log.i(TAG, prediction.getPlaceId());
                    // Passing null as the style returns plain text without spans.
                    resultList.add(new DestinationPlaceAutocomplete(prediction.getPlaceId(), prediction.getPrimaryText(null).toString(), prediction.getFullText(null).toString()));
                }
            }
        }

        return resultList;
    }

    public class DestinationPlaceAutocomplete {

        public CharSequence placeId;
        public CharSequence area;
        public CharSequence description;

        DestinationPlaceAutocomplete(CharSequence placeId, CharSequence area, CharSequence description) {
            this.placeId = placeId;
            this.area = area;
            this.description = description;
        }

        @Override
        public String toString() {
            // The area is what the dropdown displays and what is written into the text field when
            // an entry is picked.
            return area.toString();
        }
    }
}
