/*
 * Getter-only holder of one payment card's details: an active flag and six strings for bank, CVV,
 * expiry, holder name, name and number.
 */
package rw.vw.communitycarsharing.models;

public class SinglePaymentMethod {

    /**
     * Primitive boolean, so it reads false when never set.
     */
    boolean active;
    String bank;
    String cvv;
    String exp_date;
    String holder_name;
    String name;
    String number;

    public String getBank() {
        return bank;
    }

    public String getCvv() {
        return cvv;
    }

    public String getExp_date() {
        return exp_date;
    }

    public String getHolder_name() {
        return holder_name;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public boolean getActive() {
        return active;
    }
}
