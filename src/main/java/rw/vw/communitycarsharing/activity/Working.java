/*
 * Splash screen that waits three seconds and then picks a start screen from stored preferences. It
 * goes to onboarding with no user key, RideMain with no ride key, WaitingDriver while no arrival
 * time is stored, and otherwise RideDriverOnHisWay.
 */
package rw.vw.communitycarsharing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.utils.PreferenceUtils;
import rw.vw.communitycarsharing.utils.helpers.LocaleHelper;

public class Working extends AppCompatActivity {
    /**
     * Delay in milliseconds before the routing runs.
     */
    private static int SPLASH_TIME_OUT = 3000;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.setLocale(Working.this, PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));

        setContentView(R.layout.activity_working);
        handler.postDelayed(this::decideWhichActivityToNavigate, SPLASH_TIME_OUT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending routing so a destroyed splash never starts another screen.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Order matters: each check assumes the ones before it passed, so the ride checks run only for
     * a signed-in user.
     */
    private void decideWhichActivityToNavigate() {
        if (PreferenceUtils.getUserKey(this) == null) {
            Intent a = new Intent(this, GetStarted.class);
            a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(a);

        }else if(PreferenceUtils.getRideRideKey(this) == null){
            Intent a = new Intent(this, RideMain.class);
            a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(a);

        }else if(PreferenceUtils.getRideSecondsToArrive(this) == null){
            Intent a = new Intent(this, WaitingDriver.class);
            a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(a);

        }else{
            Intent a = new Intent(this, RideDriverOnHisWay.class);
            a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(a);

        }


    }


}
