/*
 * Getter-only holder of a notification's message, subject and date strings.
 */
package rw.vw.communitycarsharing.models;

public class SingleNotification {
    String message;
    String subject;
    String notification_date;

    public String getNotification_date() {
        return notification_date;
    }

    public String getNotification_message() {
        return message;
    }

    /**
     * Returns the subject field, not a shortened message.
     */
    public String getShort_message() {
        return subject;
    }
}
