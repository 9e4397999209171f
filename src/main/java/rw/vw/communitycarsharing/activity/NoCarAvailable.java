/*
 * Shows a screen with a single button that restarts the app at RideMain as the only activity in a
 * new task.
 */
package rw.vw.communitycarsharing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;

import rw.vw.communitycarsharing.R;

public class NoCarAvailable extends AppCompatActivity{

    Button update_button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_car_available);

        update_button = findViewById(R.id.update_button);

        update_button.setOnClickListener(view -> goHome());
    }

    private void goHome(){
        Intent cars_intent = new Intent(this, RideMain.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back from
        // RideMain cannot return to this screen.
        cars_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(cars_intent);
    }
}
