/*
 * Shows the details of the current shared-ride reservation and a live clock for it, with every
 * value read from PreferenceUtils. onCreate applies the saved language, binds the views and fills
 * the static fields. onResume registers a broadcast receiver and starts the clock, and onPause
 * undoes both, so each resume rebuilds the clock from the stored times. The clock first counts
 * down to the reservation time with a CountDownTimer, then hands over to a Handler runnable that
 * counts up from the stored trip start. Trip broadcasts restart this screen or send the user to
 * ShareMain, and the support button leads through a confirm dialog and a CALL_PHONE permission
 * check to a phone call.
 */
package rw.vw.communitycarsharing.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import com.afollestad.materialdialogs.MaterialDialog;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.application.MyApplication;
import rw.vw.communitycarsharing.utils.PreferenceUtils;
import rw.vw.communitycarsharing.utils.helpers.LocaleHelper;

public class ShareRideDetails extends AppCompatActivity {
    private static final String TAG = "ShareRideDetails";
    /**
     * Passed as the flags argument of registerReceiver only on API 33 and above; older releases
     * use the two-argument overload.
     */
    private static final int FLAG_RECEIVER_NOT_EXPORTED = 0x4;
    CircularProgressButton call_support ;
    TextView driver_name_field, timer_field,trip_status_field, return_trip_field, formatted_timer_field, destination_text_field, pickup_text_field, car_plate_field, ref_number_field;
    TableRow return_trip_row;
    ImageView closeBtn;
    /**
     * Set once the runnable has switched the labels to trip-duration mode, so later ticks only
     * update the time text.
     */
    boolean statusTextUpdated = false;

    private static final int MAKE_CALL_PERMISSION_REQUEST_CODE = 456;

    Handler handler;
    /**
     * Elapsed milliseconds since the stored trip start, recomputed on every runnable tick.
     */
    long MillisecondTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null stored language falls back to English, and the locale is applied before
        // setContentView so the inflated layout uses it.
        String current_language = PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this);

        LocaleHelper.setLocale(this, current_language);

        setContentView(R.layout.activity_share_ride_details);
        driver_name_field = (TextView) findViewById(R.id.driver_name_field);
        timer_field  = (TextView) findViewById(R.id.timer_field);
        trip_status_field  = (TextView) findViewById(R.id.trip_status_field);
        return_trip_field  = (TextView) findViewById(R.id.return_trip_field);
        formatted_timer_field  = (TextView) findViewById(R.id.formatted_time_field);
        destination_text_field  = (TextView) findViewById(R.id.destination_text_field);
        pickup_text_field  = (TextView) findViewById(R.id.pickup_text_field);
        car_plate_field  = (TextView) findViewById(R.id.car_plate_field);
        ref_number_field  = (TextView) findViewById(R.id.ref_number_field);
        return_trip_row  = (TableRow) findViewById(R.id.return_trip_row);
        call_support = (CircularProgressButton) findViewById(R.id.call_support);
        closeBtn = (ImageView) findViewById(R.id.closeBtn);
        handler = new Handler();

        call_support.setOnClickListener(v -> confirmCall());

        closeBtn.setOnClickListener(v -> onBackPressed());

        // Fields are filled once per instance; the broadcast receiver recreates the activity when
        // they need refreshing.
        prefillInfo();
    }


    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= 33) {
            // The receiver listens only for the move_trip_intents action and must be registered on
            // every resume because onPause unregisters it.
            registerReceiver(mActionReceiver, new IntentFilter("move_trip_intents"), FLAG_RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mActionReceiver, new IntentFilter("move_trip_intents"));
        }
        // The clock is rebuilt from the stored times on every resume, so time spent paused is
        // still counted in the display.
        startTimer();
        Log.e(TAG, "Activity resumed");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume; the countdown and the runnable are also stopped
        // so no views are updated while paused.
        unregisterReceiver(mActionReceiver);
        if(myCountDownTimer != null){
            myCountDownTimer.cancel();
        }

        if (handler != null){
            handler.removeCallbacks(runnable);
        }

        // Cancels pending network requests for the tag given by MyApplication's simple class name.
        MyApplication.getInstance().cancelPendingRequests(MyApplication.class.getSimpleName());
    }

    /**
     * Countdown created by startTimer; it stays null until the first countdown starts.
     */
    CountDownTimer myCountDownTimer;

    /**
     * Chooses the clock mode from two stored values. With no trip start saved, it counts down to
     * the reservation time, or goes home when there is no reservation time either. With a trip
     * start saved, it goes straight to counting up.
     */
    private void startTimer() {

       if (PreferenceUtils.getReservationStartedOn(this) == null){

           if (PreferenceUtils.getReservationTime(this) != null){
               final NumberFormat myFormat = new DecimalFormat("00");

               // Milliseconds left until pickup. If parsing fails the converter returns 0, which
               // makes this negative, and a non-positive duration makes CountDownTimer call
               // onFinish at once.
               long final_timer_duration = convertDateToMilliseconds(PreferenceUtils.getReservationTime(this)) - System.currentTimeMillis();
               Log.e(TAG, "timer has started "+PreferenceUtils.getReservationTime(ShareRideDetails.this));
               myCountDownTimer = new CountDownTimer(final_timer_duration, 1000) {

                   @Override
                   public void onTick(long millisUntilFinished) {
                       // Shows hours:minutes:seconds with two digits each. For 3,725,000 ms left,
                       // 62 minutes gives 01 hours and 02 minutes, and 3,725 seconds mod 60 gives
                       // 05, so the text is 01:02:05.
                       timer_field.setText((myFormat.format(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) / 60)) +
                               ":" + (myFormat.format(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60)) +
                               ":" + (myFormat.format(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60)));
                   }
                   @Override
                   public void onFinish() {
                       timer_field.setText("00:00:00");
                       timer_field.setVisibility(View.GONE);
                       trip_status_field.setText("Your driver is waiting for you...");

                       // The count-up runnable only keeps ticking once a trip start is stored;
                       // until then it runs once and stops.
                       launchCountUpTimer();

                   }
               }.start();

           }else {
               GoBackHome();
           }

        }else {

           launchCountUpTimer();
           
       }
    }

    private void launchCountUpTimer(){
        // Posts with no delay so the first count-up value appears immediately; after that the
        // runnable reschedules itself.
        handler.postDelayed(runnable, 0);
    }

    /**
     * Parses the reservation time in the default time zone with the pattern year-month-day
     * hour:minute. DateFormat.parse reads from the start of the text and need not use all of it,
     * so a trailing seconds part is ignored. Returns 0 when parsing fails.
     */
    private long convertDateToMilliseconds(String reservation_time) {
        String pattern = "yyyy-MM-dd H:mm";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        long startTime = 0;
        try {
            startTime = simpleDateFormat.parse(reservation_time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return startTime;
    }

    /**
     * Count-up tick. It reads the trip start on every run, so it stops rescheduling itself as soon
     * as that value is gone; removeCallbacks in onPause also stops it.
     */
    public Runnable runnable = new Runnable() {

        public void run() {
           final NumberFormat myFormat = new DecimalFormat("00");
           String reservation_timer = PreferenceUtils.getReservationStartedOn(ShareRideDetails.this);

           if (reservation_timer != null){

               if (!statusTextUpdated){
                  trip_status_field.setText("TRIP DURATION ");
                  timer_field.setVisibility(View.VISIBLE);
                  statusTextUpdated = true;
               }

               // The trip start is stored as epoch milliseconds in text form; a non-numeric value
               // would throw NumberFormatException here.
               long startTime = Long.parseLong(reservation_timer);
               MillisecondTime = System.currentTimeMillis() - startTime;
               // Uses the same format as the countdown; for example, 90,000 ms elapsed shows as
               // 00:01:30.
               timer_field.setText((myFormat.format(TimeUnit.MILLISECONDS.toMinutes(MillisecondTime) / 60)) +
                       ":" + (myFormat.format(TimeUnit.MILLISECONDS.toMinutes(MillisecondTime) % 60)) +
                       ":" + (myFormat.format(TimeUnit.MILLISECONDS.toSeconds(MillisecondTime) % 60)));

               handler.postDelayed(this, 1000);
           }

        }
    };

    /**
     * Extras are checked in a fixed order, and only the first true flag is acted on. Trip started
     * or return trip loaded restarts this screen; trip completed or reservation rejected goes to
     * ShareMain.
     */
    private BroadcastReceiver mActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getBooleanExtra("driving_started", false)) {
                reloadActivity();
            }else if (intent.getBooleanExtra("trip_completed", false)) {
                GoBackHome();
            }else if (intent.getBooleanExtra("load_return_trip", false)) {
                reloadActivity();
            }else if (intent.getBooleanExtra("reservation_rejected", false)) {
                GoBackHome();
            }
        }

        // Starts a new instance in a cleared task, so onCreate runs again and re-reads every
        // stored reservation value.
        private void reloadActivity() {
            Intent intent = new Intent(ShareRideDetails.this, ShareRideDetails.class);
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    };

    /**
     * Clearing the task means the back button does not return to this screen.
     */
    private void GoBackHome() {
        Intent loggedInIntent = new Intent(ShareRideDetails.this, ShareMain.class);
        loggedInIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loggedInIntent);
    }

    /**
     * Copies the stored reservation values into the views. The return-trip row stays visible only
     * when the return key is present and is not N/A.
     */
    private void prefillInfo() {
        formatted_timer_field.setText(getFormattedTime(PreferenceUtils.getReservationTime(this)));
        driver_name_field.setText(PreferenceUtils.getReservationDriverName(this));
        pickup_text_field.setText(PreferenceUtils.getReservationPickup(this));
        destination_text_field.setText(PreferenceUtils.getReservationDestination(this));
        car_plate_field.setText(PreferenceUtils.getReservationCarPlate(this));
        ref_number_field.setText(PreferenceUtils.getReservationReferenceNumber(this));
        
        if (PreferenceUtils.getReservationReturnKey(this) != null && !PreferenceUtils.getReservationReturnKey(this).equals("N/A")) {
            String DESIRED_FORMAT = "HH:mm";
            String _recieved_format = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(DESIRED_FORMAT);
            SimpleDateFormat sdf2 = new SimpleDateFormat(_recieved_format);

            try {
                // The return time is tried first with seconds, then without; if both fail, the
                // field keeps its layout text and the row stays shown.
                Date date1 = sdf2.parse(PreferenceUtils.getReservationReturnTime(this));
                String DesiredDate = sdf.format(date1);
                return_trip_field.setText(DesiredDate);

            } catch (ParseException e) {
                _recieved_format = "yyyy-MM-dd HH:mm";
                sdf2 = new SimpleDateFormat(_recieved_format);
                try {
                    Date date1 = sdf2.parse(PreferenceUtils.getReservationReturnTime(this));
                    String DesiredDate = sdf.format(date1);
                    return_trip_field.setText(DesiredDate);

                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
            }

        }else{
            return_trip_row.setVisibility(View.GONE);
        }
    }

    /**
     * Turns a stored time into a weekday plus a 12-hour clock, accepting input with or without
     * seconds; null or unparseable input yields an empty string.
     */
    private String getFormattedTime(String reservation_time) {
        String _datePattern = "EEEE, h:mm aa";
        String _recieved_format = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(_datePattern);
        SimpleDateFormat sdf2 = new SimpleDateFormat(_recieved_format);

        if (reservation_time == null)
            return "";

        try {
            Date date = sdf2.parse(reservation_time);
            return sdf.format(date);
        } catch (ParseException e) {
            _recieved_format =  "yyyy-MM-dd HH:mm";
            sdf2 = new SimpleDateFormat(_recieved_format);
            try {
                Date date = sdf2.parse(reservation_time);
                return sdf.format(date);
            } catch (ParseException e1) {
                return "";
            }
        }
    }

    /**
     * Confirmation step before calling; only the positive button continues to the permission
     * check.
     */
    private void confirmCall() {
        new MaterialDialog.Builder(this)
                .title("Confirm call")
                .content("You are about to place a call to Move's customer support. Would you like to proceed?")
                .positiveText(R.string.yes_text)
                .negativeText(R.string.no_text)
                .onPositive((dialog, which) -> prepareMakeCall()).show();

    }

    /**
     * Calls straight away when CALL_PHONE is already granted; otherwise the call waits for
     * onRequestPermissionsResult.
     */
    private void prepareMakeCall() {
        if (!checkPermissions()) {
            requestPermissions();
        } else {
            placeCall();
        }
    }

    /**
     * Dials the stored fleet manager number with ACTION_CALL, which places the call directly
     * rather than opening the dialer. It is only reached after the permission check or a grant,
     * hence the lint suppression.
     */
    @SuppressLint("MissingPermission")
    private void placeCall() {
        String url = "tel:" + PreferenceUtils.getReservationFleetManager(this);
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
        startActivity(intent);
    }

    private void requestPermissions() {
        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");

            showSnackbar(R.string.permission_rationale,
                    android.R.string.ok, v -> {
                        // Request permission
                        startCallPermissionRequest();
                    });

        } else {
            Log.i(TAG, "Requesting permission");
            // Request permission
            startCallPermissionRequest();
        }
    }

    private void startCallPermissionRequest() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE},
                MAKE_CALL_PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Log.i(TAG, "onRequestPermissionResult");
        // Only results for the call request code are handled, and a grant places the call right
        // away.
        if (requestCode == MAKE_CALL_PERMISSION_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted.
                placeCall();
            } else {
                // Permission denied: offer a shortcut to the app settings screen.
                showSnackbar(R.string.permission_denied_explanation,
                        R.string.settings, view -> {
                            // Build intent that displays the App settings screen.
                            Intent intent = new Intent();
                            intent.setAction(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package",
                                    "rw.vw.communitycarsharing", null);
                            intent.setData(uri);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        });
            }
        }
    }

    /**
     * The indefinite length keeps the message on screen until the user taps the action or it is
     * dismissed.
     */
    private void showSnackbar(final int mainTextStringId, final int actionStringId,
                              View.OnClickListener listener) {
        Snackbar.make(
                findViewById(android.R.id.content),
                getString(mainTextStringId),
                Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(actionStringId), listener).show();
    }

    private boolean checkPermissions() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) ==
                PackageManager.PERMISSION_GRANTED;
    }

}
