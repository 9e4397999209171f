/*
 * Getter-only holder of one past ride: a reference number, cost, pickup and destination text with
 * coordinates, formatted time, car, driver and path.
 */
package rw.vw.communitycarsharing.models;

public class SingleRideHistory {
    String ref_number;
    /**
     * Cost is kept as a string, so any arithmetic needs parsing first.
     */
    String cost;
    /**
     * Coordinates are boxed Doubles and read as null when unset.
     */
    Double destination_lat;
    Double destination_lng;
    String destination_text;
    String formatted_time;
    Double pickup_lat;
    Double pickup_lng;
    String pickup_text;
    String car;
    String driver;
    String path;

    public String getPath() {
        return path;
    }

    public String getRef_number() {
        return ref_number;
    }

    public String getCost() {
        return cost;
    }

    public Double getDestination_lng() {
        return destination_lng;
    }

    public Double getDestination_lat() {
        return destination_lat;
    }

    public String getDestination_text() {
        return destination_text;
    }

    public String getPickup_text() {
        return pickup_text;
    }

    public String getFormatted_time() {
        return formatted_time;
    }

    public Double getPickup_lat() {
        return pickup_lat;
    }

    public Double getPickup_lng() {
        return pickup_lng;
    }

    public String getCar() {
        return car;
    }

    public String getDriver() {
        return driver;
    }

}
