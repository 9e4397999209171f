package rw.vw.communitycarsharing;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import moveapi.MoveApiServer;
import rw.vw.communitycarsharing.application.MyApplication;
import rw.vw.communitycarsharing.services.MyFirebaseMessagingService;
import rw.vw.communitycarsharing.utils.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the job tests share: the stand-in API server, a signed-in user, and waits on the paused main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class MoveTestBase {
    /**
     * One server for the whole test class; users and trips added by earlier tests stay on it.
     */
    protected static MoveApiServer server;
    /**
     * Set by signIn(); null in tests that never sign in.
     */
    protected MoveApiServer.Account account;

    @BeforeClass
    public static void startServer() {
        // The app sends its requests to the app_domain property's address, so the server listens
        // on that port. The property must carry an explicit port.
        server = MoveApiServer.start(Uri.parse(System.getProperty("app_domain")).getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Robolectric keeps the support library's Snackbar queue across tests: a Snackbar left by one would hold back the next. */
    @Before
    public void freshSnackbarQueue() {
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.support.design.widget.SnackbarManager"), "sSnackbarManager", null);
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A user the server knows, signed in on the device as GetStarted leaves it. */
    protected MoveApiServer.Account signIn() {
        // A fresh number per call, because the server outlives a single test. 100000 + (int)(r *
        // 899999) ranges over 100000..999998, always six digits after "+250788".
        account = server.addUser("+250788" + (100000 + (int) (Math.random() * 899999)), "secret123", "Aline", "Uwase", "aline@example.com");
        PreferenceUtils.updateUserKey(account.userKey, app());
        PreferenceUtils.updateAuthToken(account.authToken, app());
        PreferenceUtils.updateUserFirstName("Aline", app());
        PreferenceUtils.updateUserLastName("Uwase", app());
        PreferenceUtils.updateUserEmail("aline@example.com", app());
        // One method, active. PayMethodsTest relies on it sitting at index 0.
        PreferenceUtils.updateUserPaymentMethods("[{\"name\":\"Money Transfer\",\"number\":\"N/A\",\"bank\":\"N/A\",\"cvv\":\"N/A\","
                + "\"holder_name\":\"Aline Uwase\",\"exp_date\":\"N/A\",\"active\":true}]", app());
        return account;
    }

    /** Grants the app the permissions it asks for and turns GPS on, before a screen starts. */
    protected void allowLocation() {
        // CALL_PHONE is granted here too, for screens that start ACTION_CALL.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** A GPS fix there. */
    protected Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The fix is stamped with the current time.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The device gets a GPS fix there. */
    protected void giveLocation(double lat, double lng) {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix(lat, lng));
        // Listeners are called on the main looper, so the fix reaches the screen only after this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The map a screen draws on. */
    protected GoogleMap map(FragmentActivity activity) {
        // getMapAsync answers through a callback on the main looper. The array carries the map out
        // of the lambda, and it stays null if the callback never ran.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected <T extends Activity> T start(Class<T> type) {
        // An Intent with no extras.
        return start(type, new Intent(app(), type));
    }

    /** Runs the main looper, the app's clock going 100 ms a turn, while the API answers arrive, until the condition holds (10 s at most). */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Every turn moves the app's clock on 100 ms, so a long wait also moves timers. For
            // example, 50 turns run 5 s of app time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            // The condition is checked once more after the deadline before this fails.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                // The pause gives the network threads real time to deliver answers.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until every API request the app has sent is answered and handled, and the screen is laid out again. */
    protected void waitForAnswers() {
        // The app's request queue keeps requests in flight in mCurrentRequests; a request leaves
        // the set when it is finished.
        Set<?> pending = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(MyApplication.getInstance(), "getRequestQueue"), "mCurrentRequests");
        waitFor(pending::isEmpty);
        // One more turn, so answers that posted layout or UI work are drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps the card at that position of a payment screen's cards, once they have come from the server. */
    protected void chooseCard(Activity screen, int position) {
        waitForAnswers();
        ((RecyclerView) screen.findViewById(R.id.cards_recycler_view)).getChildAt(position).findViewById(R.id.payment_name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The cards a payment screen lists, as "Visa 4111 [v] | Mastercard 5454" ([v]: the default's tick). */
    protected String cardsShown(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.cards_recycler_view);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            shown.append(i == 0 ? "" : " | ").append(((TextView) row.findViewById(R.id.payment_name)).getText())
                    .append(((TextView) row.findViewById(R.id.payment_number)).getText().toString().replace("*****", ""))
                    .append(row.findViewById(R.id.payment_check).getVisibility() == View.VISIBLE ? " [v]" : "");
        }
        return shown.toString();
    }

    /** Taps the delete icon of the card at that position, and waits for the screen to show what the server answers. */
    protected void deleteCard(Activity screen, int position) {
        ((RecyclerView) screen.findViewById(R.id.cards_recycler_view)).getChildAt(position).findViewById(R.id.delete_payment).performClick();
        waitForAnswers();
    }

    protected Intent nextStarted() {
        // Each call takes the Intent off the queue; the next call returns the following start or
        // null.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Waits for the next screen the app starts and checks it is of this class. */
    protected Intent waitForStarted(Class<? extends Activity> type) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        // The Intent has already been taken off the queue even when this check fails.
        assertTrue("started " + next[0].getComponent(), next[0].getComponent().getClassName().equals(type.getName()));
        return next[0];
    }

    /** Clicks a view once the Snackbar on show has gone, as a queued one could otherwise be lost. */
    protected void click(Activity activity, int id) {
        waitFor(() -> snackbar(activity) == null);
        View view = activity.findViewById(id);
        // performClick returns false when the view has no click listener; the message names the
        // view's id.
        assertTrue("clickable " + activity.getResources().getResourceEntryName(id), view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the text without running the main looper; work posted by text watchers runs on the next
     * idle.
     */
    protected void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the Snackbar the activity shows, or null. */
    protected String snackbar(Activity activity) {
        View view = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** The message of the latest MaterialDialog shown, or null. */
    protected String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog already dismissed counts as none, so one left from an earlier step cannot
        // satisfy a wait.
        if (!(dialog instanceof MaterialDialog) || !dialog.isShowing()) return null;
        TextView content = ((MaterialDialog) dialog).getContentView();
        return content == null ? null : content.getText().toString();
    }

    /** Hands the app a push as Firebase would deliver it. */
    protected void push(Map<String, String> data) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) bundle.putString(entry.getKey(), entry.getValue());
        // onMessageReceived is called directly on the test thread; the idle runs what it posts to
        // the main looper.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Trip events stay in the app: the receivers of the screens on show take no other app's broadcast, and the last event names this package. */
    protected void assertTripEventsStayInTheApp() {
        int receivers = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(app()).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction("move_trip_intents")) {
                // Only the RECEIVER_NOT_EXPORTED bit of the flags is compared.
                assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
                receivers++;
            }
        }
        // At least one receiver, so the check cannot pass with none registered.
        assertTrue(receivers > 0);
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // A broadcast must have been sent, or get(-1) throws.
        assertEquals(app().getPackageName(), sent.get(sent.size() - 1).getPackage());
    }

    protected String string(int id, Object... args) {
        // args fill the string's format placeholders.
        return app().getString(id, args);
    }
}
