/*
 * Tests the payment methods and saved cards screens against the API server. Each test signs a user
 * in, seeds server cards or stored methods, opens PaymentMethods, RidePayment or the add-method
 * screens, and checks three places: what the lists show, the preference JSON that records which
 * method or card is the default, and what the server received. Defaults are stored two ways, as an
 * "active" boolean per payment method and as a "paymentDefault" string of "1" or "0" per cached
 * card. The tests check that choosing one entry clears the flags on the others. Row helpers read
 * bound RecyclerView rows, and stored parses an element of a preference JSON array.
 */
package rw.vw.communitycarsharing;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import rw.vw.communitycarsharing.activity.AddCardPayment;
import rw.vw.communitycarsharing.activity.AddMobileMoneyPayment;
import rw.vw.communitycarsharing.activity.AddNewCardDPO;
import rw.vw.communitycarsharing.activity.PaymentMethods;
import rw.vw.communitycarsharing.activity.RideAddPayments;
import rw.vw.communitycarsharing.activity.RidePayment;
import rw.vw.communitycarsharing.activity.VerifyMobilePayment;
import rw.vw.communitycarsharing.utils.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Payment methods and cards, from the drawer's Payments (PaymentMethods) and RidePayment. */
public class PayMethodsTest extends MoveTestBase {

    /**
     * A second payment method shaped like the entry that signIn stores, not the default.
     * methodIsChosenAsDefault appends it after the sign-in method.
     */
    static final String MTN = "{\"name\":\"MTN\",\"number\":\"250788555111\",\"bank\":\"N/A\",\"cvv\":\"N/A\",\"holder_name\":\"Aline Uwase\",\"exp_date\":\"N/A\",\"active\":false}";

    /** PaymentMethods with a Visa the gateway saved, once its cards list has loaded. */
    PaymentMethods methodsWithCard() {
        signIn();
        server.addCard(account.userKey, "Visa", "4242");
        PaymentMethods screen = start(PaymentMethods.class);
        waitFor(() -> ((RecyclerView) screen.findViewById(R.id.cards_recycler_view)).getChildCount() == 1);
        return screen;
    }

    /**
     * The list argument picks the list by view id, either cards or payment methods. The row at
     * that adapter position must already be bound.
     */
    View row(PaymentMethods screen, int list, int position, int id) {
        return ((RecyclerView) screen.findViewById(list)).findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    JSONObject stored(String json, int index) throws Exception {
        return new JSONArray(json).getJSONObject(index);
    }

    @Test
    public void methodsAndServerCardsAreListed() throws Exception {
        PaymentMethods screen = methodsWithCard();
        // Loading the screen asks the server for the user's cards by user key. The card number is
        // shown masked, and the card is also cached in preferences.
        assertEquals(account.userKey, server.lastRequest("/get/tokenized/cards").optString("user_key"));
        assertEquals("***** 4242", ((android.widget.TextView) row(screen, R.id.cards_recycler_view, 0, R.id.payment_number)).getText().toString());
        assertEquals("Money Transfer", ((android.widget.TextView) row(screen, R.id.recycler_view, 0, R.id.payment_name)).getText().toString());
        assertEquals("4242", stored(PreferenceUtils.getUserDPOCards(app()), 0).getString("paymentLast4"));
    }

    @Test
    public void methodIsChosenAsDefault() throws Exception {
        signIn();
        // Rebuilds the stored methods as the sign-in method followed by MTN. The card chosen at
        // 590 is the default before MTN is tapped.
        PreferenceUtils.updateUserPaymentMethods("[" + stored(PreferenceUtils.getUserPaymentMethods(app()), 0) + "," + MTN + "]", app());
        server.addCard(account.userKey, "Visa", "4242");
        chooseCard(start(PaymentMethods.class), 0);
        PaymentMethods screen = start(PaymentMethods.class);
        waitForAnswers();
        row(screen, R.id.recycler_view, 1, R.id.payment_name).performClick();
        waitFor(() -> snackbar(screen) != null);
        assertEquals("MTN " + string(R.string.set_as_default_payment), snackbar(screen));
        // Choosing a method clears the other method's active flag and the card's paymentDefault,
        // leaving one default across both lists.
        assertFalse(stored(PreferenceUtils.getUserPaymentMethods(app()), 0).getBoolean("active"));
        assertTrue(stored(PreferenceUtils.getUserPaymentMethods(app()), 1).getBoolean("active"));
        assertEquals("0", stored(PreferenceUtils.getUserDPOCards(app()), 0).getString("paymentDefault"));
    }

    @Test
    public void cardIsChosenAsDefault() throws Exception {
        PaymentMethods screen = methodsWithCard();
        // Tapping a card makes it the default, deactivates the method and closes the screen.
        row(screen, R.id.cards_recycler_view, 0, R.id.payment_name).performClick();
        assertEquals("1", stored(PreferenceUtils.getUserDPOCards(app()), 0).getString("paymentDefault"));
        assertFalse(stored(PreferenceUtils.getUserPaymentMethods(app()), 0).getBoolean("active"));
        assertTrue(screen.isFinishing());
        server.addCard(account.userKey, "Mastercard", "5100");
        PaymentMethods again = start(PaymentMethods.class);
        waitForAnswers();
        // Reloading with a second server card keeps the default on the first card. Choosing the
        // second (612) moves the "1" to it.
        assertEquals("1", stored(PreferenceUtils.getUserDPOCards(app()), 0).getString("paymentDefault"));
        chooseCard(again, 1);
        assertEquals("0", stored(PreferenceUtils.getUserDPOCards(app()), 0).getString("paymentDefault"));
        assertEquals("1", stored(PreferenceUtils.getUserDPOCards(app()), 1).getString("paymentDefault"));
        // RidePayment writes the same default flags: choosing its first card moves the "1" back to
        // card 0.
        chooseCard(start(RidePayment.class, FareAndRequestTest.trip(-1.9536, 30.0927).setClass(app(), RidePayment.class)), 0);
        assertEquals("1", stored(PreferenceUtils.getUserDPOCards(app()), 0).getString("paymentDefault"));
        assertEquals("0", stored(PreferenceUtils.getUserDPOCards(app()), 1).getString("paymentDefault"));
    }

    /** The server holds fewer cards than the device remembers, the remembered default among those gone: RidePayment lists the server's. */
    @Test
    public void cardsGoneFromTheServerAreNotMarked() {
        signIn();
        server.addCard(account.userKey, "Visa", "4242");
        // The device caches two cards with the default on 5100, which the server does not hold.
        // Only the server's Visa is listed, and it has no tick.
        PreferenceUtils.updateUserDPOCards("[{\"paymentLast4\":\"4242\",\"paymentType\":\"Visa\",\"subscriptionToken\":\"card_1\",\"paymentDefault\":\"0\"},"
                + "{\"paymentLast4\":\"5100\",\"paymentType\":\"Mastercard\",\"subscriptionToken\":\"card_2\",\"paymentDefault\":\"1\"}]", app());
        RidePayment payment = start(RidePayment.class, FareAndRequestTest.trip(-1.9536, 30.0927).setClass(app(), RidePayment.class));
        waitForAnswers();
        assertEquals("Visa 4242", cardsShown(payment));
    }

    /** The list shows the cards the server still holds once it has answered, the default's tick not moving to another. */
    @Test
    public void cardIsDeleted() {
        signIn();
        server.addCard(account.userKey, "Visa", "4111");
        server.addCard(account.userKey, "Mastercard", "5454");
        server.addCard(account.userKey, "Visa", "4000");
        // Makes the middle card the default before the list is checked.
        chooseCard(start(PaymentMethods.class), 1);
        PaymentMethods screen = start(PaymentMethods.class);
        waitForAnswers();
        assertEquals("Visa 4111 | Mastercard 5454 [v] | Visa 4000", cardsShown(screen));
        // The first server card's token is read before deletion so the delete request can be
        // matched to it.
        String token = server.user(account.userKey).optJSONArray("cards").optJSONObject(0).optString("subscriptionToken");
        deleteCard(screen, 0);
        assertEquals(token, server.lastRequest("/delete/card/dpo").optString("subscription_token"));
        // After the answer, the two remaining cards are listed and none shows the default tick.
        assertEquals("Mastercard 5454 | Visa 4000", cardsShown(screen));
        // Deleting at position 1 and then 0 removes both remaining cards, leaving the server and
        // the list empty.
        deleteCard(screen, 1);
        deleteCard(screen, 0);
        assertEquals(0, server.user(account.userKey).optJSONArray("cards").length());
        assertEquals("", cardsShown(screen));
        server.addCard(account.userKey, "Visa", "4242");
        server.addCard(account.userKey, "Mastercard", "5100");
        Intent trip = FareAndRequestTest.trip(-1.9536, 30.0927).setClass(app(), RidePayment.class);
        // Same check on RidePayment: the second card is made default, and the first is deleted
        // twice over.
        chooseCard(start(RidePayment.class, trip), 1);
        RidePayment payment = start(RidePayment.class, trip);
        waitForAnswers();
        deleteCard(payment, 0);
        assertEquals("Mastercard 5100", cardsShown(payment));
        deleteCard(payment, 0);
        assertEquals("", cardsShown(payment));
    }

    @Test
    public void kindOfMethodIsChosen() {
        signIn();
        click(start(PaymentMethods.class), R.id.add_payment);
        RideAddPayments kinds = start(RideAddPayments.class, waitForStarted(RideAddPayments.class));
        // The MTN button passes the operator as an extra, and the card button (670) opens the card
        // form.
        click(kinds, R.id.add_mtn);
        assertEquals("mtn", waitForStarted(AddMobileMoneyPayment.class).getStringExtra("operator"));
        click(kinds, R.id.add_card);
        waitForStarted(AddCardPayment.class);
        RidePayment payment = start(RidePayment.class, FareAndRequestTest.trip(-1.9536, 30.0927).setClass(app(), RidePayment.class));
        click(payment, R.id.setPayment);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // In RidePayment's chooser, item 0 leads to the card form. Item 1 leads to the mobile
        // money form and carries the trip's destination text along (682).
        dialog.getRecyclerView().getChildAt(0).performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitForStarted(AddCardPayment.class);
        click(payment, R.id.setPayment);
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getRecyclerView().getChildAt(1).performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Nyabugogo Bus Park", waitForStarted(AddMobileMoneyPayment.class).getStringExtra("destination_text"));
    }

    @Test
    public void dpoCardIsAdded() {
        signIn();
        AddCardPayment form = start(AddCardPayment.class);
        // A bad auth token makes the request fail. The form shows the connection error and enables
        // the button again so the user can retry.
        PreferenceUtils.updateAuthToken("expired", app());
        click(form, R.id.proceed_btn);
        waitFor(() -> string(R.string.connection_error).equals(snackbar(form)));
        assertTrue(form.findViewById(R.id.proceed_btn).isEnabled());
        PreferenceUtils.updateAuthToken(account.authToken, app());
        click(form, R.id.proceed_btn);
        Intent page = waitForStarted(AddNewCardDPO.class);
        // The card page link the app opens contains the user's key, and the server's push after
        // adding the card returns to PaymentMethods (698).
        assertTrue(page.getStringExtra("payment_link").contains("/dpo/card/" + account.userKey));
        start(AddNewCardDPO.class, page);
        push(server.addCard(account.userKey, "Mastercard", "5100"));
        waitForStarted(PaymentMethods.class);
    }

    @Test
    public void mtnNumberIsVerifiedAndStored() throws Exception {
        signIn();
        AddMobileMoneyPayment phone = start(AddMobileMoneyPayment.class, new Intent(app(), AddMobileMoneyPayment.class).putExtra("operator", "mtn"));
        // The number is typed without the country code, and the confirmation dialog shows "+250"
        // in front of it.
        type(phone, R.id.telephone_field, "788555111");
        click(phone, R.id.AMMP_btn);
        assertEquals(string(R.string.send_sms_confirmation, "+250", "788555111"), dialogMessage());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        VerifyMobilePayment verify = start(VerifyMobilePayment.class, waitForStarted(VerifyMobilePayment.class));
        assertEquals(string(R.string.verification_code_sent, "+250788555111"), text(verify, R.id.code_sent_field));
        // The SMS code is taken from the server so verification succeeds.
        type(verify, R.id.code_field, server.smsCode("+250788555111"));
        click(verify, R.id.verify_btn);
        waitForStarted(PaymentMethods.class);
        // The verified number is stored after the sign-in method at index 1, marked active, and is
        // also the last method the server holds for the user.
        JSONObject mtn = stored(PreferenceUtils.getUserPaymentMethods(app()), 1);
        assertEquals("250788555111", mtn.getString("number"));
        assertTrue(mtn.getBoolean("active"));
        JSONArray onServer = server.user(account.userKey).getJSONArray("payment_methods");
        assertEquals("250788555111", onServer.getJSONObject(onServer.length() - 1).getString("number"));
    }
}
