package rw.vw.communitycarsharing;

import org.junit.Test;

import rw.vw.communitycarsharing.activity.RideMain;
import rw.vw.communitycarsharing.utils.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HomeMapTest extends MoveTestBase {

    @Test
    public void nearbyCarsAppearOnTheMap() {
        signIn();
        PreferenceUtils.updateUserAppTutorial("3", app());
        PreferenceUtils.updateNeverShowCardTut("yes", app());
        allowLocation();
        RideMain home = start(RideMain.class);
        giveLocation(-1.9500, 30.0600);
        waitFor(() -> PreferenceUtils.getRideLoadedCars(app()) != null);
        waitFor(() -> map(home).getMarkers().size() >= 5);
        assertEquals(-1.95, server.lastRequest("/populate/map/closest/cars").optDouble("user_lat"), 1e-6);
    }
}
