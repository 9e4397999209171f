/*
 * Getter-only holder of nine strings for one trip to join: station, reservation and car keys,
 * pickup and destination text, raw and formatted time, and the owner's name and avatar.
 */
package rw.vw.communitycarsharing.models;

public class SingleJoinTrip {

    String station_key;
    String reservation_key;
    String destination_text;
    String car_key;
    String pickup_text;
    /**
     * Both the raw time and a formatted copy are kept; nothing here derives one from the other.
     */
    String reservation_time;
    String formatted_time;
    String owner_name;
    String owner_avatar;

    public String getStation_key() {
        return station_key;
    }

    public String getReservation_key() {
        return reservation_key;
    }

    public String getCar_key() {
        return car_key;
    }

    public String getDestination_text() {
        return destination_text;
    }

    public String getFormatted_time() {
        return formatted_time;
    }

    public String getOwner_avatar() {
        return owner_avatar;
    }

    public String getOwner_name() {
        return owner_name;
    }

    public String getPickup_text() {
        return pickup_text;
    }

    public String getReservation_time() {
        return reservation_time;
    }
}
