/*
 * Static helpers that check network connectivity and validate form input; every check returns
 * false for null input. capitalizeFirstLetter instead returns null or empty text unchanged.
 */
package rw.vw.communitycarsharing.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;

public class AppUtils {

    public static boolean isConnectionAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // A missing ConnectivityManager or no active network both count as offline.
        return info != null && info.isConnected();
    }

    public static boolean isValidName(String name, int minLength) {
        // Trims first, so "  ab " has length 2 and fails a minimum of 3.
        return name != null && name.trim().length() >= minLength;
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    public static boolean isValidPhone(String phone) {
        // Accepts only "+250" followed by exactly nine digits, thirteen characters in all, with no
        // spaces and no trimming.
        return phone != null && phone.matches("\\+250\\d{9}");
    }

    /**
     * Both bounds are inclusive, and the password needs at least one ASCII letter and one digit;
     * with bounds 8 and 20, "abc12345" passes and "abcdefgh" fails.
     */
    public static boolean isValidPassword(String password, int minLength, int maxLength) {
        return password != null && password.length() >= minLength && password.length() <= maxLength
                && password.matches(".*[A-Za-z].*") && password.matches(".*\\d.*");
    }

    public static String capitalizeFirstLetter(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Only the first character is upper-cased; "kIGALI" becomes "KIGALI" and "ab" becomes
        // "Ab".
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }
}
