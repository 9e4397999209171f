/*
 * Lets the rider pick how the current ride is paid, apply a voucher, and manage saved tokenized
 * cards. Payment methods and cards are kept as JSON arrays in PreferenceUtils, and each method or
 * card click rewrites their stored flags (active for methods, paymentDefault for cards). After
 * each click, loadPaymentMethods re-parses both arrays with Gson into the two adapter-backed
 * lists. onResume shows the cached lists first, then fetches cards from the server, and that reply
 * replaces the stored cards and reloads again. A matched method or card, or a voucher, is posted
 * to the server behind a shared progress dialog, and a successful reply leaves the screen through
 * onBackPressed.
 */
package rw.vw.communitycarsharing.activity;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.application.MyApplication;
import rw.vw.communitycarsharing.models.SingleDPOCard;
import rw.vw.communitycarsharing.models.SinglePaymentMethod;
import rw.vw.communitycarsharing.utils.AppConstants;
import rw.vw.communitycarsharing.utils.AppUtils;
import rw.vw.communitycarsharing.utils.PreferenceUtils;
import rw.vw.communitycarsharing.utils.helpers.LocaleHelper;
import rw.vw.communitycarsharing.views.adapters.DPOcardsAdapter;
import rw.vw.communitycarsharing.views.adapters.PaymentMethodsAdapter;

public class RideEditPayment extends AppCompatActivity {

    private static final String TAG = "RideEditPaymentActivity";
    ImageView backBtn;
    MaterialDialog progressLoader;
    Button validate_button;
    EditText voucher_code_field;
    LinearLayout default_payment_method;
    /**
     * Position of the card flagged paymentDefault "1", as found by findClickedCard, with 99
     * meaning none. loadPaymentMethods re-applies it to freshly parsed cards only when it is not
     * 99 and is below the card count, so with 3 cards an index of 3 is ignored. uncheckCards,
     * clickedCard and processDeleteResponce reset it to 99 before reloading.
     */
    Integer index = 99;

    /**
     * Same list instance handed to PaymentMethodsAdapter, so refreshes clear and refill it in
     * place instead of assigning a new list.
     */
    private List<SinglePaymentMethod> paymentMethodList;
    private PaymentMethodsAdapter mAdapter;

    /**
     * Backs DPOcardsAdapter the same way: refreshes must mutate this instance so the adapter sees
     * the change.
     */
    private List<SingleDPOCard> paymentCardsList;
    private DPOcardsAdapter cardsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is applied before setContentView so the inflated layout and later getString
        // calls resolve in the saved language, falling back to "en" when none is stored.
        LocaleHelper.setLocale(this, PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));
        setContentView(R.layout.activity_ride_edit_payment);

        final RecyclerView recyclerView = findViewById(R.id.recycler_view);
        final RecyclerView cards_recycler_view = findViewById(R.id.cards_recycler_view);

        backBtn = findViewById(R.id.backBtn);
        voucher_code_field = findViewById(R.id.voucher_code_field);
        validate_button = findViewById(R.id.validate_button);
        default_payment_method = findViewById(R.id.default_payment_method);

        // One non-cancelable indeterminate dialog shared by updatePayment and validateVoucher; it
        // is hidden by the null-reply branch, the error listener or processResponce of whichever
        // request showed it.
        progressLoader = new MaterialDialog.Builder(this)
                .content("updating payment method ...")
                .progress(true, 0)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .build();

        // This view is made visible only when the stored payment-method list parses to zero
        // entries; tapping it only shows a message and changes no stored state.
        default_payment_method.setOnClickListener(v -> {
            Snackbar.make(findViewById(android.R.id.content), R.string.cash_set_as_default, Snackbar.LENGTH_LONG).show();
        });

        backBtn.setOnClickListener(v -> {
            onBackPressed();
        });

        validate_button.setOnClickListener(v -> {
            validateInput();
        });

        paymentMethodList = new ArrayList<SinglePaymentMethod>();
        // Adapter clicks route to clickedPaymentMethod, which rewrites the stored active flags and
        // reloads this list.
        mAdapter = new PaymentMethodsAdapter(RideEditPayment.this, paymentMethodList, method -> clickedPaymentMethod(method));
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        // cards list
        paymentCardsList = new ArrayList<SingleDPOCard>();
        // The first callback makes the tapped card the default, the second asks the server to
        // delete it.
        cardsAdapter = new DPOcardsAdapter(RideEditPayment.this, paymentCardsList, card -> clickedCard(card), card -> deleteCard(card));
        RecyclerView.LayoutManager mCardsLayoutManager = new LinearLayoutManager(this);
        cards_recycler_view.setLayoutManager(mCardsLayoutManager);
        cards_recycler_view.setItemAnimator(new DefaultItemAnimator());
        cards_recycler_view.setAdapter(cardsAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cached lists are shown first; loadCardsFromDPO then refreshes cards from the server,
        // and its reply reloads both lists again, so this runs on every return to the screen.
        loadPaymentMethods();
        try {
            loadCardsFromDPO();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds both lists from the stored JSON strings: methods are parsed with Gson into
     * SinglePaymentMethod, cards into SingleDPOCard, and the card at index gets its default flag
     * set in memory before the adapter refreshes. It ends with findClickedCard, so index is
     * recomputed from the stored cards after it has been applied, and only the next call uses the
     * new value.
     */
    private void loadPaymentMethods() {

        if(PreferenceUtils.getUserPaymentMethods(this) != null) {
            List<SinglePaymentMethod> items = new Gson().fromJson(PreferenceUtils.getUserPaymentMethods(this), new TypeToken<List<SinglePaymentMethod>>() {}.getType());
            // A null parse result counts as zero entries, the same as an empty array; zero shows
            // the default cash view and leaves the displayed list as it was.
            Integer payment_methods_number = items != null ? items.size() : 0;

            if(payment_methods_number == 0 ){
                default_payment_method.setVisibility(View.VISIBLE);
                Log.e(TAG, "Default payment method has been set");
            } else {
                // and refresh the list
                paymentMethodList.clear();
                paymentMethodList.addAll(items);
                mAdapter.notifyDataSetChanged();
            }
        } else {
            // With nothing stored, addMoneyTransfer writes a one-element array holding the Money
            // Transfer entry, and the recursive call parses it; the recursion ends once the
            // preference reads back non-null.
            try {
                addMoneyTransfer();
                loadPaymentMethods();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Cards follow the same parse path, but are only pushed to the adapter when at least one
        // is stored.
        if(PreferenceUtils.getUserDPOCards(RideEditPayment.this) != null) {
            List<SingleDPOCard> cards = new Gson().fromJson(PreferenceUtils.getUserDPOCards(RideEditPayment.this), new TypeToken<List<SingleDPOCard>>() {}.getType());

            Integer cards_number = cards != null ? cards.size() : 0;
            if(cards_number != 0) {
                // The flag goes onto the parsed objects only and is not written back to the stored
                // JSON. With index 2 and three cards, cards.get(2) is marked; with index 99
                // nothing is.
                if(index != 99 && index < cards.size()) {
                    cards.get(index).setPaymentDefault("1");
                }
                Log.e(TAG, "index is " + index);
                paymentCardsList.clear();
                paymentCardsList.addAll(cards);
                cardsAdapter.notifyDataSetChanged();
            }
        }
        // Runs after the lists are filled, so the index it finds only affects the next reload. If
        // no stored card has paymentDefault "1", index keeps its previous value.
        findClickedCard();
    }

    /**
     * Posts user_key and lang to the v3 tokenized-cards endpoint with a bearer token and hands a
     * non-null reply to processCardsResponce. The retry policy uses a max retry count of -1, which
     * Volley's DefaultRetryPolicy treats as no retry, so a failure goes straight to the error
     * listener. Without a connection it only shows a snackbar and leaves the cached cards on
     * screen.
     */
    private void loadCardsFromDPO() throws  JSONException {
        if(AppUtils.isConnectionAvailable(RideEditPayment.this)) {
            String url = AppConstants.HOST_V3 + "/get/tokenized/cards";

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("user_key", PreferenceUtils.getUserKey(this));
            jsonBody.put("lang", PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));

            // Post params to be sent to the server
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                    response -> {
                        // On success you will get the response
                        if (response == null) {
                            Snackbar.make(findViewById(android.R.id.content), "Could not connect to Move at the moment, please try again", Snackbar.LENGTH_SHORT)
                                    .show();
                        } else {
                            try {
                                processCardsResponce(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, error -> {
                // On error you will get the error
                Log.e(TAG, "Error: " + error.getMessage());
                progressLoader.hide();
                Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT)
                        .show();
            }) {
                // Each request in this class sends these same headers, with the auth token read
                // from preferences when Volley asks for headers.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Accept", "application/json");
                    headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(RideEditPayment.this));
                    return headers;
                }
            };
            // Set the retry policy
            req.setRetryPolicy(new DefaultRetryPolicy(0,
                    -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Adding the request to the queue
            MyApplication.getInstance().addToRequestQueue(req);
        } else {
            Snackbar.make(findViewById(android.R.id.content), R.string.internet_error, Snackbar.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * A "success" status stores the server's cards string as received and reloads both lists; any
     * other status shows the server message in a dialog. A missing status, cards or message key
     * throws JSONException, which the caller only prints.
     */
    private void processCardsResponce(JSONObject response) throws JSONException {
        if(response.getString("status").equals("success")) {
            PreferenceUtils.updateUserDPOCards(response.getString("cards"), this);
            loadPaymentMethods();
        } else {
            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(R.string.oops_text)
                    .content(response.getString("message"))
                    .positiveText(R.string.ok_text)
                    .show();
        }
    }

    /**
     * Builds a Money Transfer entry with every card field set to "N/A", active true and the holder
     * name from the stored first and last name. With an existing list the new entry goes first and
     * the stored entries follow, so a list of two becomes three with Money Transfer at position 0;
     * with no list it becomes the only entry.
     */
    private void addMoneyTransfer() throws JSONException {

        if(PreferenceUtils.getUserPaymentMethods(this) != null) {

            JSONObject Single_one = new JSONObject();
            Single_one.put("name", "Money Transfer");
            Single_one.put("number", "N/A");
            Single_one.put("bank", "N/A");
            Single_one.put("cvv", "N/A");
            Single_one.put("holder_name", PreferenceUtils.getUserFirstName(this) + " " + PreferenceUtils.getUserLastName(this) );
            Single_one.put("exp_date", "N/A");
            Single_one.put("active", true);

            JSONArray total_array = new JSONArray();
            total_array.put(Single_one);

            JSONArray existing_array = new JSONArray(PreferenceUtils.getUserPaymentMethods(this));

            for (int i = 0; i < existing_array.length(); i++) {
                total_array.put(existing_array.get(i));
            }
            PreferenceUtils.updateUserPaymentMethods(total_array.toString(), this);
        } else {
            JSONObject Single_one = new JSONObject();
            Single_one.put("name", "Money Transfer");
            Single_one.put("number", "N/A");
            Single_one.put("bank", "N/A");
            Single_one.put("cvv", "N/A");
            Single_one.put("holder_name", PreferenceUtils.getUserFirstName(this) + " " + PreferenceUtils.getUserLastName(this) );
            Single_one.put("exp_date", "N/A");
            Single_one.put("active", true);

            JSONArray total_array = new JSONArray();
            total_array.put(Single_one);

            PreferenceUtils.updateUserPaymentMethods(total_array.toString(), this);
        }
    }

    /**
     * Makes the tapped method the only active one and reports it to the server. Matching needs
     * both number and name to be equal, so two entries that share the number "N/A" but have
     * different names stay distinct.
     */
    private void clickedPaymentMethod(SinglePaymentMethod method) {
        if(PreferenceUtils.getUserPaymentMethods(this) != null) {
            JSONObject singleObject = new JSONObject();
            // Card defaults are cleared first so a method and a card are not both flagged after
            // this click; uncheckCards also reloads the lists.
            uncheckCards();

            try {
                JSONArray existing_array = new JSONArray(PreferenceUtils.getUserPaymentMethods(this));
                for (int i = 0; i < existing_array.length(); i++) {
                    JSONObject single = existing_array.getJSONObject(i);
                    if(single.getString("number").equals(method.getNumber()) && single.getString("name").equals(method.getName())) {
                        single.put("active", true);
                        // updatePayment only queues the request, so the flags below are saved
                        // before any reply. A JSONException thrown while building that request
                        // jumps to the catch and skips saving the whole array.
                        updatePayment(single.getString("name"), single.getString("number"));
                    } else {
                        single.put("active", false);
                    }
                    existing_array.put(i, single);
                }
                PreferenceUtils.updateUserPaymentMethods(existing_array.toString(), this);
                loadPaymentMethods();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Shown even when no methods are stored and nothing was changed.
        Snackbar.make(findViewById(android.R.id.content), method.getName() + " " + getString(R.string.set_as_default_payment), Snackbar.LENGTH_LONG)
                .show();
    }

    /**
     * Sets paymentDefault to "0" on every stored card and saves it; it does nothing unless both
     * the methods and the cards preferences are present.
     */
    private void uncheckCards() {
        if(PreferenceUtils.getUserPaymentMethods(this) != null && PreferenceUtils.getUserDPOCards(this) != null) {
            JSONObject singleObject = new JSONObject();
            try {
                JSONArray existing_array = new JSONArray(PreferenceUtils.getUserDPOCards(this));
                for (int i = 0; i < existing_array.length(); i++) {
                    JSONObject single = existing_array.getJSONObject(i);
                    single.put("paymentDefault", "0");
                    existing_array.put(i, single);
                }
                PreferenceUtils.updateUserDPOCards(existing_array.toString(), this);
                // Reset before the reload, otherwise loadPaymentMethods would re-mark the
                // previously default card in the displayed list.
                index = 99;
                loadPaymentMethods();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Card counterpart of clickedPaymentMethod: it clears every method's active flag, then flags
     * only the card whose subscriptionToken matches and sends "Card" with that token to the
     * server. It requires both stored arrays; otherwise the tap does nothing.
     */
    private void clickedCard(SingleDPOCard card) {
        if(PreferenceUtils.getUserPaymentMethods(this) != null && PreferenceUtils.getUserDPOCards(this) != null) {
            uncheckOtherOptions();

            JSONObject singleObject = new JSONObject();
            try {
                JSONArray existing_array = new JSONArray(PreferenceUtils.getUserDPOCards(this));
                for (int i = 0; i < existing_array.length(); i++) {
                    JSONObject single = existing_array.getJSONObject(i);
                    // Cards are identified only by subscriptionToken, the same value that is then
                    // sent as the payment number.
                    if(single.getString("subscriptionToken").equals(card.getSubscriptionToken())) {
                        single.put("paymentDefault", "1");
                        updatePayment("Card", single.getString("subscriptionToken"));
                    } else {
                        single.put("paymentDefault", "0");
                    }
                    existing_array.put(i, single);
                }
                PreferenceUtils.updateUserDPOCards(existing_array.toString(), this);
                // index is cleared here, and findClickedCard at the end of the reload sets it to
                // the matched card's position from the just-saved flags.
                index = 99;
                loadPaymentMethods();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets active false on every stored method, saves and reloads; it runs before a card is
     * flagged so that only the card stays selected.
     */
    private void uncheckOtherOptions() {
        if(PreferenceUtils.getUserPaymentMethods(this) != null) {

            JSONObject singleObject = new JSONObject();
            try {
                JSONArray existing_array = new JSONArray(PreferenceUtils.getUserPaymentMethods(this));
                for (int i = 0; i < existing_array.length(); i++) {
                    JSONObject single = existing_array.getJSONObject(i);
                    single.put("active", false);
                    existing_array.put(i, single);
                }
                PreferenceUtils.updateUserPaymentMethods(existing_array.toString(), this);
                loadPaymentMethods();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scans the stored cards for paymentDefault "1" and keeps the last match, so flags 1,0,1 leave
     * index at 2. A card missing that key throws and stops the scan, leaving index at whatever it
     * had reached.
     */
    private void findClickedCard() {
        if(PreferenceUtils.getUserDPOCards(this) != null) {

            JSONObject singleObject = new JSONObject();
            try {
                JSONArray existing_array = new JSONArray(PreferenceUtils.getUserDPOCards(this));
                for (int i = 0; i < existing_array.length(); i++) {
                    JSONObject single = existing_array.getJSONObject(i);
                    if(single.getString("paymentDefault").equals("1")) {
                        index = i;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the chosen method and number to the v2 endpoint, using the default Volley timeout and
     * no retries. The loader is shown here and hidden by the null-reply branch, the error listener
     * or processResponce; on success processResponce also closes the screen.
     */
    private void updatePayment(String payment_method, String payment_number) throws JSONException {
        if(AppUtils.isConnectionAvailable(RideEditPayment.this)) {
            progressLoader.show();
            String url = AppConstants.HOST_V2 + "/update/payment/method";

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("user_key", PreferenceUtils.getUserKey(this));
            // ride_key ties the payment change to the ride stored in preferences.
            jsonBody.put("ride_key", PreferenceUtils.getRideRideKey(this));
            jsonBody.put("payment_method", payment_method );
            jsonBody.put("payment_number", payment_number);
            jsonBody.put("lang", PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));

            // Post params to be sent to the server
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                    response -> {
                        // On success you will get the response
                        if (response == null) {
                            Snackbar.make(findViewById(android.R.id.content), "Could not connect to Move at the moment, please try again", Snackbar.LENGTH_SHORT)
                                    .show();
                            progressLoader.hide();
                        } else {
                            try {
                                processResponce(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, error -> {
                // On error you will get the error
                Log.e(TAG, "Error: " + error.getMessage());
                Snackbar.make(findViewById(android.R.id.content), "Connection error, could not connect with Move.", Snackbar.LENGTH_SHORT)
                        .show();
                progressLoader.hide();
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Accept", "application/json");
                    headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(RideEditPayment.this));
                    return headers;
                }
            };
            // Set the retry policy
            req.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Adding the request to the queue
            MyApplication.getInstance().addToRequestQueue(req);
        } else {
            Snackbar.make(findViewById(android.R.id.content), "Connection error, please connect to a working internet connection.", Snackbar.LENGTH_SHORT)
                    .show();
        }
    }

    private void validateInput() {
        // Only an empty field is rejected; whitespace-only text is sent unchanged.
        if(voucher_code_field.getText().toString().isEmpty()) {
            Snackbar.make(findViewById(android.R.id.content), R.string.enter_valid_voucher, Snackbar.LENGTH_LONG).show();
        } else {
            try {
                validateVoucher();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the voucher code together with the stored destination text, coordinates and ride_key
     * to the v2 end-trip voucher endpoint. The reply goes through the same processResponce as a
     * payment update, so a successful voucher also closes the screen.
     */
    private void validateVoucher() throws JSONException {
        if(AppUtils.isConnectionAvailable(RideEditPayment.this)) {
            progressLoader.setContent(R.string.wait_a_moment);
            progressLoader.show();
            String url = AppConstants.HOST_V2 + "/validate/voucher/endtrip";

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("user_key", PreferenceUtils.getUserKey(this));
            jsonBody.put("voucher_code",  voucher_code_field.getText().toString());
            jsonBody.put("destination_text", PreferenceUtils.getRideDestinationText(this));
            jsonBody.put("destination_lat", PreferenceUtils.getRideDestinationLat(this));
            jsonBody.put("destination_lng", PreferenceUtils.getRideDestinationLng(this));
            jsonBody.put("ride_key", PreferenceUtils.getRideRideKey(this));
            jsonBody.put("lang", PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));

            Log.e(TAG, "this " + jsonBody);

            // Post params to be sent to the server
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                    response -> {
                        // Hidden before the null check so the dialog is dismissed on both
                        // branches.
                        progressLoader.hide();
                        // On success you will get the response
                        if (response == null) {
                            Snackbar.make(findViewById(android.R.id.content), "Could not connect to Move at the moment, please try again", Snackbar.LENGTH_SHORT)
                                    .show();
                        } else {
                            try {
                                processResponce(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, error -> {
                // On error you will get the error
                Log.e(TAG, "Error: " + error.getMessage());
                progressLoader.hide();
                Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT)
                        .show();
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Accept", "application/json");
                    headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(RideEditPayment.this));
                    return headers;
                }
            };

            // Set the retry policy
            req.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Adding the request to the queue
            MyApplication.getInstance().addToRequestQueue(req);

        } else {
            Snackbar.make(findViewById(android.R.id.content), R.string.internet_error, Snackbar.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Groups thousands with the default locale's separator, e.g. 1500000 becomes "1,500,000" in an
     * English locale and 950 stays "950".
     */
    private String cashConverter(Integer input) {
        // format the amount with thousand separators
        DecimalFormat df = new DecimalFormat("#,###");
        return df.format(input);
    }

    /**
     * Shared reply handler for payment updates and voucher checks. On "success" it stores any
     * discount data and calls onBackPressed to leave the screen; otherwise it shows the server
     * message and the screen stays open.
     */
    private void processResponce(JSONObject response) throws JSONException {
        progressLoader.hide();
        if(response.getString("status").equals("success")) {
            // if you use discount, you receive additional data
            if(response.has("payload")) {
                // The discount amount comes from payload.amount and is parsed as an integer before
                // formatting, while final_price and discount_price are read from the top level of
                // the reply and stored as received.
                JSONObject payload = response.getJSONObject("payload");
                PreferenceUtils.updateRideDiscountAmount(cashConverter(Integer.valueOf(payload.getString("amount"))), this);
                PreferenceUtils.updateRideOnTripPrice(response.getString("final_price"), this);
                PreferenceUtils.updateRideOnTripDiscountPrice(response.getString("discount_price"), this);
                PreferenceUtils.updateRideDiscountKey((payload.getString("discount_key")), this);
                PreferenceUtils.updateRideDiscountType((payload.getString("type")), this);
            }

            onBackPressed();
        } else {
            Snackbar.make(findViewById(android.R.id.content), response.getString("message"), Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the server to delete the card by its subscription token, only when payment methods are
     * stored and a connection is available. A JSONException while building the body is printed,
     * and the request is still sent with whatever fields were set.
     */
    private void deleteCard(SingleDPOCard card) {
        if(PreferenceUtils.getUserPaymentMethods(this) != null) {
            if(AppUtils.isConnectionAvailable(RideEditPayment.this)) {
                String url = AppConstants.HOST_V3 + "/delete/card/dpo";

                JSONObject jsonBody = new JSONObject();
                try {
                    jsonBody.put("user_key", PreferenceUtils.getUserKey(this));
                    jsonBody.put("subscription_token", card.getSubscriptionToken());
                    jsonBody.put("lang", PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Post params to be sent to the server
                JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                        response -> {
                            // On success you will get the response
                            if (response == null) {
                                Snackbar.make(findViewById(android.R.id.content), "Could not connect to Move at the moment, please try again", Snackbar.LENGTH_SHORT)
                                        .show();
                            } else {
                                try {
                                    processDeleteResponce(response);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, error -> {
                    // On error you will get the error
                    Log.e(TAG, "Error: " + error.getMessage());
                    Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT)
                            .show();
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Accept", "application/json");
                        headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(RideEditPayment.this));
                        return headers;
                    }
                };
                // Set the retry policy
                req.setRetryPolicy(new DefaultRetryPolicy(0,
                        -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // Adding the request to the queue
                MyApplication.getInstance().addToRequestQueue(req);
            } else {
                Snackbar.make(findViewById(android.R.id.content), R.string.internet_error, Snackbar.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Shows the server message on failure, but in both cases wipes the stored cards, empties the
     * displayed list, resets index and refetches, so the card list is rebuilt from the server's
     * answer.
     */
    private void processDeleteResponce(JSONObject response) throws JSONException {
        if(!response.getString("status").equals("success")) {
            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(R.string.oops_text)
                    .content(response.getString("message"))
                    .positiveText(R.string.ok_text)
                    .show();
        }
        index = 99;
        // Clearing the stored cards first means that if the refetch fails, no cached cards remain
        // for later loads.
        PreferenceUtils.updateUserDPOCards(null, this);
        paymentCardsList.clear();
        cardsAdapter.notifyDataSetChanged();
        // A successful reply stores the server's cards and reloads both lists through
        // processCardsResponce.
        loadCardsFromDPO();
    }
}
