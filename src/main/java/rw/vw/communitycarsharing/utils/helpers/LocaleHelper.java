/*
 * Maps the app's stored language code to a Locale and applies it to the given context's resources.
 */
package rw.vw.communitycarsharing.utils.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocaleHelper {

    public static void setLocale(Context context, String language) {
        String code;
        // "fre" becomes "fr" and "kin" becomes "rw"; anything else, null included, becomes "en".
        if ("fre".equals(language)) {
            code = "fr";
        } else if ("kin".equals(language)) {
            code = "rw";
        } else {
            code = "en";
        }
        Resources resources = context.getResources();
        // Copies the current configuration so that only the locale changes and all other settings
        // are kept.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(new Locale(code));
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
