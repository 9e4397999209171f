/*
 * Launches the app under Robolectric the way the launcher would, against a local MoveApiServer,
 * and prints the visible text of the first screen after the splash. The launcher intent comes from
 * the package manager, so whichever activity the manifest marks as the entry is used. The splash
 * is built and run, the main looper's clock is advanced so its delayed work runs, and the activity
 * it asked to start is built from the recorded intent. The server is stopped in the finally block
 * even if any launch step throws.
 */
package rw.vw.communitycarsharing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import java.time.Duration;

import moveapi.MoveApiServer;

import static org.robolectric.Shadows.shadowOf;

/** The start: `mvn -B test -Dtest=StartApp` launches the app from its launcher entry and prints the screen it lands on. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The server listens on the port of the app_domain URL, so the app's requests reach it.
        MoveApiServer server = MoveApiServer.start(Uri.parse(System.getProperty("app_domain")).getPort());
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
            Activity splash = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            // Advances the main looper's clock by four seconds so tasks the splash posted with a
            // delay run before its started intent is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            // Robolectric only records activities an activity starts, so the next screen must be
            // built by hand from this intent.
            Intent next = shadowOf(splash).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            System.out.println("Move started on " + screen.getClass().getSimpleName() + ":");
            print(screen.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        // Returning here also skips every child of a hidden group, so nothing inside a GONE or
        // INVISIBLE layout is printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Buttons and edit fields are TextViews too; an empty field falls back to its hint, so
            // blank inputs print what they ask for.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
