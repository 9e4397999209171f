/*
 * Getter-only holder of a past trip's pickup and destination text, owner name and avatar, and
 * formatted time.
 */
package rw.vw.communitycarsharing.models;

public class SingleTripHistory {

    String pickup_text;
    String destination_text;
    String owner_name;
    String owner_avatar;
    /**
     * Only the formatted time is kept, with no raw value beside it.
     */
    String formatted_time;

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
}
