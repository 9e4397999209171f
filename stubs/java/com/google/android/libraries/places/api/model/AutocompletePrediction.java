// Stand-in for Google Places (Google's server, not served in a usable form): one predicted place; its id is "lat,lng".
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

public final class AutocompletePrediction {
    private final String placeId;
    private final String primaryText;
    private final String fullText;

    private AutocompletePrediction(String placeId, String primaryText, String fullText) {
        this.placeId = placeId;
        this.primaryText = primaryText;
        this.fullText = fullText;
    }

    public static AutocompletePrediction newInstance(String placeId, String primaryText, String fullText) {
        return new AutocompletePrediction(placeId, primaryText, fullText);
    }

    public String getPlaceId() {
        return placeId;
    }

    /**
     * The style is ignored and no match is marked, unlike Places, which styles the matched
     * substrings.
     */
    public SpannableString getPrimaryText(CharacterStyle matchStyle) {
        return new SpannableString(primaryText);
    }

    public SpannableString getFullText(CharacterStyle matchStyle) {
        return new SpannableString(fullText);
    }
}
