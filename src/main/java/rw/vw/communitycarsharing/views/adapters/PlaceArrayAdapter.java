/*
 * Wraps DestinationPlaceArrayAdapter and has getItem return its own PlaceAutocomplete type,
 * copying placeId, area and description from the parent's item.
 */
package rw.vw.communitycarsharing.views.adapters;

import android.content.Context;

public class PlaceArrayAdapter extends DestinationPlaceArrayAdapter {

    public PlaceArrayAdapter(Context context, int resId) {
        super(context, resId);
    }

    @Override
    public PlaceAutocomplete getItem(int position) {
        DestinationPlaceAutocomplete item = super.getItem(position);
        // Builds a new wrapper on every call, so two calls for one position return different
        // objects.
        return new PlaceAutocomplete(item.placeId, item.area, item.description);
    }

    /**
     * Declared as an inner class, so each instance keeps a reference to its adapter.
     */
    public class PlaceAutocomplete extends DestinationPlaceAutocomplete {

        PlaceAutocomplete(CharSequence placeId, CharSequence area, CharSequence description) {
            super(placeId, area, description);
        }
    }
}
