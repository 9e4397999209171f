/*
 * Lets the user set one of three saved places (home, work or school), picked by the
 * "chosen_address" extra, with home as the fallback. onCreate fills the field with the stored text
 * and attaches autocomplete suggestions. Picking a suggestion records its description, and any
 * later typing clears it again. Saving checks the length, geocodes on a background AsyncTask (the
 * description if still set, else the typed text), and savePlace then writes text, latitude and
 * longitude under the same key and leaves the screen.
 */
package rw.vw.communitycarsharing.activity;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.utils.PreferenceUtils;
import rw.vw.communitycarsharing.utils.helpers.LocaleHelper;
import rw.vw.communitycarsharing.views.adapters.PlaceArrayAdapter;

public class AddPlace extends AppCompatActivity {

    Geocoder geocoder;
    /**
     * Written by GeoCodeCoordinatesTask on its background thread and read only there.
     */
    List<Address> addresses;
    ImageView backBtn;
    TextView title_field;
    AutoCompleteTextView place_text_field;
    Button save_place_btn;
    /**
     * Any value other than "work" or "school" falls to the default branch of both switches, so it
     * is treated as home.
     */
    String chosen_address = "home";
    /**
     * Non-null only between a suggestion click and the next text change, so it never describes
     * text the user has since edited.
     */
    String chosen_description = null;
    private PlaceArrayAdapter mPlaceArrayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the layout inflates with the saved language's strings; a
        // null preference becomes "en".
        LocaleHelper.setLocale(AddPlace.this, PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));
        setContentView(R.layout.activity_add_place);
        geocoder = new Geocoder(this, Locale.getDefault());

        backBtn = findViewById(R.id.backBtn);
        title_field = findViewById(R.id.title_field);
        place_text_field = findViewById(R.id.place_text_field);
        save_place_btn = findViewById(R.id.save_place_btn);

        Bundle extras = getIntent().getExtras();
        // A missing extras bundle or a missing key both keep the "home" default.
        if (extras != null && extras.getString("chosen_address") != null) {
            chosen_address = extras.getString("chosen_address");
        }

        // This switch must pick the same slot as the one in savePlace, so that a place is edited
        // and saved under one key; "school" reads through the Airport preference getters here and
        // writes through the Airport setters there.
        switch (chosen_address) {
            case "work":
                title_field.setText(R.string.edit_work);
                place_text_field.setText(PreferenceUtils.getAddressWorkText(this));
                break;
            case "school":
                title_field.setText(R.string.edit_school);
                place_text_field.setText(PreferenceUtils.getAddressAirportText(this));
                break;
            default:
                title_field.setText(R.string.edit_home);
                place_text_field.setText(PreferenceUtils.getAddressHomeText(this));
                break;
        }

        backBtn.setOnClickListener(v -> onBackPressed());

        // Suggestions are only requested once three characters have been typed.
        place_text_field.setThreshold(3);
        place_text_field.setOnItemClickListener(mAutocompleteClickListener);
        mPlaceArrayAdapter = new PlaceArrayAdapter(this, android.R.layout.simple_list_item_1);
        place_text_field.setAdapter(mPlaceArrayAdapter);
        place_text_field.addTextChangedListener(textWatcher);

        save_place_btn.setOnClickListener(v -> validateInput());
    }

    private AdapterView.OnItemClickListener mAutocompleteClickListener
            = (adapterView, view, i, l) -> {
        // The widget writes the chosen suggestion into the field before calling this listener, so
        // the text watcher's reset runs first and the description set here survives.
        final PlaceArrayAdapter.PlaceAutocomplete item = mPlaceArrayAdapter.getItem(i);
        chosen_description = String.valueOf(item.description);
    };

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable arg0) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            // Any edit drops the suggestion, so geocoding falls back to the typed text.
            chosen_description = null;
        }
    };

    private void validateInput() {
        // Needs at least four characters; "abc" is rejected with a snackbar.
        if (place_text_field.getText().toString().length() > 3) {
            // Geocodes the suggestion's full description when one is still selected, otherwise
            // whatever was typed.
            new GeoCodeCoordinatesTask().execute(chosen_description != null ? chosen_description : place_text_field.getText().toString());
        } else {
            Snackbar.make(findViewById(android.R.id.content), R.string.enter_valid_place, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the field text rather than the geocoded description, with the coordinates as decimal
     * strings (latitude -1.95 becomes "-1.95"), then returns to the previous screen.
     */
    private void savePlace(LatLng latlng) {
        String text = place_text_field.getText().toString();
        String lat = String.valueOf(latlng.latitude);
        String lng = String.valueOf(latlng.longitude);
        switch (chosen_address) {
            case "work":
                PreferenceUtils.updateAddressWorkText(text, this);
                PreferenceUtils.updateAddressWorkLat(lat, this);
                PreferenceUtils.updateAddressWorkLng(lng, this);
                break;
            case "school":
                PreferenceUtils.updateAddressAirportText(text, this);
                PreferenceUtils.updateAddressAirportLat(lat, this);
                PreferenceUtils.updateAddressAirportLng(lng, this);
                break;
            default:
                PreferenceUtils.updateAddressHomeText(text, this);
                PreferenceUtils.updateAddressHomeLat(lat, this);
                PreferenceUtils.updateAddressHomeLng(lng, this);
                break;
        }
        onBackPressed();
    }

    // translate address to coordinates
    private class GeoCodeCoordinatesTask extends AsyncTask<String, Integer, LatLng> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Blocks a second tap from starting another geocode until onPostExecute re-enables the
            // button.
            save_place_btn.setClickable(false);
        }

        @Override
        protected LatLng doInBackground(String... strings) {
            try {
                // Asks for at most one match and uses only the first.
                addresses = geocoder.getFromLocationName(strings[0], 1);
                // No match yields null, which onPostExecute reports as place_not_found.
                if (addresses == null || addresses.isEmpty()) {
                    return null;
                }
                return new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(LatLng latlng) {
            // Re-enabled before either branch so the user can retry after a failure.
            save_place_btn.setClickable(true);
            if (latlng != null) {
                savePlace(latlng);
            } else {
                Snackbar.make(findViewById(android.R.id.content), R.string.place_not_found, Snackbar.LENGTH_LONG).show();
            }
        }
    }
}
