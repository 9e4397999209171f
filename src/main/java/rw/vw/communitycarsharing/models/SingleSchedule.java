/*
 * Getter-only holder of four strings that tie a car, a reservation and a station to a time.
 */
package rw.vw.communitycarsharing.models;

public class SingleSchedule {

    String car_key;
    String reservation_key;
    String station_key;
    /**
     * Time stays a string; nothing here parses it.
     */
    String time;

    public String getCar_key() {
        return car_key;
    }

    public String getReservation_key() {
        return reservation_key;
    }

    public String getStation_key() {
        return station_key;
    }

    public String getTime() {
        return time;
    }
}
