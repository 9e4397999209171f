/*
 * Plain holder of four string fields read through getters; only the default flag can be changed
 * after construction, through its setter.
 */
package rw.vw.communitycarsharing.models;

public class SingleDPOCard {
    String paymentLast4;
    String paymentType;
    String subscriptionToken;
    /**
     * Kept as a string, not a boolean, so callers compare its text value.
     */
    String paymentDefault;
    public String getPaymentLast4() {
        return paymentLast4;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getSubscriptionToken() {
        return subscriptionToken;
    }
    public String getPaymentDefault() {
        return paymentDefault;
    }

    public void setPaymentDefault(String paymentDefault) {
        this.paymentDefault = paymentDefault;
    }
}
