/*
 * Getter-only holder of a destination's text and its latitude and longitude.
 */
package rw.vw.communitycarsharing.models;

public class SingleRecentDestination {

    /**
     * Boxed Doubles, so an unset coordinate reads as null.
     */
    Double destination_lat;
    Double destination_lng;
    String destination_text;

    public String getDestination_text() {
        return destination_text;
    }

    public Double getDestination_lat() {
        return destination_lat;
    }

    public Double getDestination_lng() {
        return destination_lng;
    }
}
