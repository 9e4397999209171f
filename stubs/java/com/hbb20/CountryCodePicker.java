// Stand-in for CountryCodePicker (2.5.1 is served but needs AndroidX, a second UI framework): shows and holds the
// country code, Rwanda's 250 by default; the number typed beside it stays in the app's own field.
package com.hbb20;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CountryCodePicker extends TextView {
    private String countryCode;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCountryCode("250");
    }

    private void setCountryCode(String code) {
        countryCode = code;
        setText("+" + code);
    }

    public String getFullNumber() {
        return countryCode;
    }

    public String getFullNumberWithPlus() {
        return "+" + countryCode;
    }

    public void setFullNumber(String fullNumber) {
        String digits = fullNumber.replaceAll("\\D", "");
        if (!digits.isEmpty()) {
            setCountryCode(digits.substring(0, Math.min(3, digits.length())));
        }
    }
}
