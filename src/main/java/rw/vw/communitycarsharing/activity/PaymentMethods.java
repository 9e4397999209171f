/*
 * Shows the user's saved payment methods and tokenized cards, which are both stored as JSON
 * strings through PreferenceUtils, and lets the user pick a default from either list or delete a
 * card. onResume rebuilds the methods list from storage and fetches cards from the server. A
 * successful fetch overwrites the stored card JSON and reloads both lists. Choosing a method
 * clears every card's paymentDefault flag, and choosing a card clears every method's active flag.
 * Each change is written back to storage first and then redisplayed through loadPaymentMethods,
 * which refills the adapters' lists in place.
 */
package rw.vw.communitycarsharing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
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

public class PaymentMethods extends AppCompatActivity {

    private static final String TAG = "PaymentMethodsActivity";

    private RecyclerView recyclerView;
    private PaymentMethodsAdapter mAdapter;
    /**
     * Backs mAdapter. It is cleared and refilled, never replaced, so the adapter keeps a valid
     * reference.
     */
    private List<SinglePaymentMethod> paymentMethodList;
    ImageView backBtn;
    TextView add_payment;
    LinearLayout default_payment_method;
    /**
     * Position of the card whose paymentDefault is "1", as found by findClickedCard. 99 means none
     * has been found, and the field is reset to 99 after every card or method choice and after a
     * delete.
     */
    Integer index = 99;
    String chosen_new_payment_option = "";

    private DPOcardsAdapter cardsAdapter;
    /**
     * Backs cardsAdapter and, like paymentMethodList, is only cleared and refilled.
     */
    private List<SingleDPOCard> paymentCardsList;
    private RecyclerView cardsRecyclerView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to "en" when no language preference is stored.
        String lang = PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this);
        LocaleHelper.setLocale(this, lang);
        setContentView(R.layout.activity_payment_methods);

        recyclerView = findViewById(R.id.recycler_view);
        backBtn = findViewById(R.id.backBtn);
        default_payment_method = findViewById(R.id.default_payment_method);
        add_payment = findViewById(R.id.add_payment);
        cardsRecyclerView = findViewById(R.id.cards_recycler_view);

        // Only shows a notice and changes no stored data. This row is made visible when the stored
        // method list is empty.
        default_payment_method.setOnClickListener((View v) -> {
            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), R.string.cash_set_as_default, Snackbar.LENGTH_LONG);
            snackbar.show();
        });

        backBtn.setOnClickListener((View v) -> onBackPressed());


        paymentMethodList = new ArrayList<>();
        mAdapter = new PaymentMethodsAdapter(this, paymentMethodList, (SinglePaymentMethod payment) -> {
            clickedPaymentMethod(payment);
        });
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);


        paymentCardsList = new ArrayList<>();
        // The first callback makes a card the default and the second deletes it.
        cardsAdapter = new DPOcardsAdapter(this, paymentCardsList, (SingleDPOCard card) -> {
            clickedCard(card);
        },  (SingleDPOCard card) -> {
            deleteCard(card);
        });
        RecyclerView.LayoutManager cardLayoutManager = new LinearLayoutManager(this);
        cardsRecyclerView.setLayoutManager(cardLayoutManager);
        cardsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        cardsRecyclerView.setAdapter(cardsAdapter);

        add_payment.setOnClickListener((View v) -> goToAddNewPayment());

    }

    private void headBackHome() {
        Intent intent1 = new Intent(this, RideMain.class);
        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent1);
    }

    private void goToAddNewPayment() {
        startActivity(new Intent(this, RideAddPayments.class));
    }

    private void reactToChoice() {
        if(chosen_new_payment_option.equals("Card")) {
            startActivity(new Intent(this, AddCardPayment.class));
        }else {
            startActivity(new Intent(this, AddMobileMoneyPayment.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the lists refresh after a method is added
        // elsewhere. Stored data is shown at once, and the card fetch below updates it later when
        // its response arrives.
        loadPaymentMethods();
        try {
            loadCardsFromDPO();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadPaymentMethods() {


        // When nothing is stored, a "Money Transfer" entry is seeded and this method calls itself
        // once. As long as the update stores the string, the second call takes this first branch
        // and does not recurse again.
        if (PreferenceUtils.getUserPaymentMethods(this) != null) {
            Type listType = new TypeToken<List<SinglePaymentMethod>>() {
            }.getType();
            List<SinglePaymentMethod> methodList = new Gson().fromJson(PreferenceUtils.getUserPaymentMethods(this), listType);

            // An empty stored list only shows the default row. Items already in the adapter's list
            // are left as they were.
            if((methodList != null ? methodList.size() : 0) == 0) {
                default_payment_method.setVisibility(View.VISIBLE);
            }else {
                paymentMethodList.clear();
                paymentMethodList.addAll(methodList);
                mAdapter.notifyDataSetChanged();
            }

        } else {
            try {
                addMoneyTransfer();
                loadPaymentMethods();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (PreferenceUtils.getUserDPOCards(this) != null) {
            Type cardListType = new TypeToken<List<SingleDPOCard>>() {
            }.getType();
            List<SingleDPOCard> cardsList = new Gson().fromJson(PreferenceUtils.getUserDPOCards(this), cardListType);
            if((cardsList != null ? cardsList.size() : 0) != 0) {
                // Restores the default flag found on the previous load. Example: if index is 2 and
                // the stored list has 3 cards, card 2 is set to "1" and saved. With only 2 cards,
                // 2 is out of range and nothing is written.
                if(index != 99 && index < cardsList.size()) {
                    cardsList.get(index).setPaymentDefault("1");
                    PreferenceUtils.updateUserDPOCards(new Gson().toJson(cardsList), this);
                }
                Log.e(TAG, "index is " + index);
                paymentCardsList.clear();
                paymentCardsList.addAll(cardsList);
                cardsAdapter.notifyDataSetChanged();
            }
        }
        // Runs after the lists are filled, so index reflects this load and is used by the next
        // call.
        findClickedCard();


    }

    /**
     * Puts a "Money Transfer" entry first and marks it active, ahead of any stored methods. With
     * nothing stored it becomes the only entry. The holder name joins the first and last name with
     * one space.
     */
    private void addMoneyTransfer() throws JSONException {

        if (PreferenceUtils.getUserPaymentMethods(this) != null) {
            JSONObject newCash = new JSONObject();
            newCash.put("name", "Money Transfer");
            newCash.put("number", "N/A");
            newCash.put("bank", "N/A");
            newCash.put("cvv", "N/A");
            newCash.put("holder_name", PreferenceUtils.getUserFirstName(this) + " " + PreferenceUtils.getUserLastName(this));
            newCash.put("exp_date", "N/A");
            newCash.put("active", true);

            JSONArray finalArray = new JSONArray();
            finalArray.put(newCash);
            JSONArray method = new JSONArray(PreferenceUtils.getUserPaymentMethods(this));

            for (int i = 0; i < method.length(); i++) {
                finalArray.put(method.get(i));
            }

            PreferenceUtils.updateUserPaymentMethods(finalArray.toString(), this);
        }else {
            JSONObject newCash = new JSONObject();
            newCash.put("name", "Money Transfer");
            newCash.put("number", "N/A");
            newCash.put("bank", "N/A");
            newCash.put("cvv", "N/A");
            newCash.put("holder_name", PreferenceUtils.getUserFirstName(this) + " " + PreferenceUtils.getUserLastName(this));
            newCash.put("exp_date", "N/A");
            newCash.put("active", true);

            JSONArray finalArray = new JSONArray();
            finalArray.put(newCash);

            PreferenceUtils.updateUserPaymentMethods(finalArray.toString(), this);
        }

    }

    /**
     * Methods are matched on both number and name, because the seeded Money Transfer entry's
     * number is "N/A". uncheckCards runs first, and when cards are stored it also reloads and
     * calls onBackPressed. In that case the update below runs while the screen is already
     * finishing. The snackbar appears even when no methods are stored.
     */
    private void clickedPaymentMethod(SinglePaymentMethod method) {

        if (PreferenceUtils.getUserPaymentMethods(this) != null) {
            uncheckCards();
            JSONObject jsonObject = new JSONObject();

            try {
                JSONArray finalArray = new JSONArray(PreferenceUtils.getUserPaymentMethods(this));

                for (int i = 0; i < finalArray.length(); i++) {
                    jsonObject = finalArray.getJSONObject(i);

                    if (jsonObject.getString("number").equals(method.getNumber()) && jsonObject.getString("name").equals(method.getName())) {
                        jsonObject.put("active", true);
                    } else {
                        jsonObject.put("active", false);
                    }
                    finalArray.put(i, jsonObject);
                }

                PreferenceUtils.updateUserPaymentMethods(finalArray.toString(), this);
                loadPaymentMethods();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), method.getName() + " " + getString(R.string.set_as_default_payment), Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    /**
     * Does nothing unless both methods and cards are stored. index is reset before the reload
     * because otherwise the check in loadPaymentMethods would set the old default card back to
     * "1".
     */
    private void uncheckCards() {
        if (PreferenceUtils.getUserPaymentMethods(this) != null && PreferenceUtils.getUserDPOCards(this) != null) {
            JSONObject jsonObject = new JSONObject();

            try {
                JSONArray finalArray = new JSONArray(PreferenceUtils.getUserDPOCards(this));

                for (int i = 0; i < finalArray.length(); i++) {
                    jsonObject = finalArray.getJSONObject(i);
                    // Every card loses its default flag, whatever its current value.
                    jsonObject.put("paymentDefault", "0");
                    finalArray.put(i, jsonObject);
                }

                PreferenceUtils.updateUserDPOCards(finalArray.toString(), this);
                index = 99;
                loadPaymentMethods();
                onBackPressed();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cards are matched on subscriptionToken. uncheckOtherOptions clears every method's active
     * flag first. index is reset so the reload does not re-flag the previously found card;
     * findClickedCard then sets index to the newly chosen one.
     */
    private void clickedCard(SingleDPOCard card) {
        if (PreferenceUtils.getUserPaymentMethods(this) != null && PreferenceUtils.getUserDPOCards(this) != null) {
            uncheckOtherOptions();
            JSONObject jsonObject = new JSONObject();

            try {
                JSONArray finalArray = new JSONArray(PreferenceUtils.getUserDPOCards(this));

                for (int i = 0; i < finalArray.length(); i++) {
                    jsonObject = finalArray.getJSONObject(i);
                    if (jsonObject.getString("subscriptionToken").equals(card.getSubscriptionToken())) {
                        jsonObject.put("paymentDefault", "1");
                    } else {
                        jsonObject.put("paymentDefault", "0");
                    }
                    finalArray.put(i, jsonObject);
                }

                PreferenceUtils.updateUserDPOCards(finalArray.toString(), this);
                index = 99;
                loadPaymentMethods();
                onBackPressed();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when no methods are stored. When offline, it shows a message and sends nothing.
     * The server's reply goes to processDeleteResponce.
     */
    private void deleteCard(SingleDPOCard card) {
        if (PreferenceUtils.getUserPaymentMethods(this) != null) {

            if (AppUtils.isConnectionAvailable(this)) {

                String endPoint = AppConstants.HOST_V3 + "/delete/card/dpo";
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("user_key", PreferenceUtils.getUserKey(this));
                    jsonObject.put("subscription_token", card.getSubscriptionToken());
                    String lang = PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this);
                    jsonObject.put("lang", lang);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "THis " + endPoint);

                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, endPoint, jsonObject,
                        response -> {
                            // A null body is reported with a fixed message rather than the
                            // connection-error string.
                            if (response == null) {
                                Snackbar snackBar = Snackbar.make(findViewById(android.R.id.content), "Could not connect to Move at the moment, please try again", Snackbar.LENGTH_SHORT);
                                snackBar.show();
                                return;
                            }
                            try {
                                processDeleteResponce(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        },
                        error -> {
                            Log.e(TAG, "Error: " + error.getMessage());
                            Snackbar snackBar = Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT);
                            snackBar.show();
                        }) {

                    /**
                     * Passing some request headers
                     */
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Accept", "application/json");
                        // The bearer token is read from preferences each time headers are built.
                        headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(PaymentMethods.this));
                        return headers;
                    }

                };


                // The retry count of -1 leaves no attempt remaining after the first failure, so
                // the request is not retried.
                request.setRetryPolicy(new DefaultRetryPolicy(
                        0,
                        -1,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // Adding request to request queue
                MyApplication.getInstance().addToRequestQueue(request);
            } else {
                Snackbar snackBar = Snackbar.make(findViewById(android.R.id.content), R.string.internet_error, Snackbar.LENGTH_SHORT);
                snackBar.show();
            }
        }
    }

    /**
     * Sets active to false on every stored method, with no exception, and then reloads the lists.
     */
    private void uncheckOtherOptions() {
        if (PreferenceUtils.getUserPaymentMethods(this) != null) {
            JSONObject jsonObject = new JSONObject();

            try {
                JSONArray finalArray = new JSONArray(PreferenceUtils.getUserPaymentMethods(this));

                for (int i = 0; i < finalArray.length(); i++) {
                    jsonObject = finalArray.getJSONObject(i);
                    jsonObject.put("active", false);
                    finalArray.put(i, jsonObject);
                }

                PreferenceUtils.updateUserPaymentMethods(finalArray.toString(), this);
                loadPaymentMethods();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scans every card. If several have paymentDefault "1", the last one wins. If none do, index
     * keeps its previous value. A card without that key makes getString throw, which ends the scan
     * at that card.
     */
    private void findClickedCard() {
        // Find currently active card
        if (PreferenceUtils.getUserDPOCards(this) != null) {
            JSONObject jsonObject = new JSONObject();

            try {
                JSONArray finalArray = new JSONArray(PreferenceUtils.getUserDPOCards(this));

                for (int i = 0; i < finalArray.length(); i++) {
                    jsonObject = finalArray.getJSONObject(i);
                    if(jsonObject.getString("paymentDefault").equals("1")) {
                        index = i;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the user key and language. Only a non-null response reaches processCardsResponce.
     * Network errors and offline state only show a snackbar and leave the stored cards as they
     * are.
     */
    private void loadCardsFromDPO() throws JSONException {
        if (AppUtils.isConnectionAvailable(this)) {

            String endPoint = AppConstants.HOST_V3 + "/get/tokenized/cards";
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_key", PreferenceUtils.getUserKey(this));
            String lang = PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this);
            jsonObject.put("lang", lang);
            Log.e(TAG, "Sent " + jsonObject);

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, endPoint, jsonObject,
                    response -> {
                        if (response == null) {
                            Snackbar snackBar = Snackbar.make(findViewById(android.R.id.content), "Could not connect to Move at the moment, please try again", Snackbar.LENGTH_SHORT);
                            snackBar.show();
                            return;
                        }
                        try {
                            processCardsResponce(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> {
                        Log.e(TAG, "Error: " + error.getMessage());
                        Snackbar snackBar = Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT);
                        snackBar.show();
                    }) {

                /**
                 * Passing some request headers
                 */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Accept", "application/json");
                    headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(PaymentMethods.this));
                    return headers;
                }

            };


            request.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    -1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Adding request to request queue
            MyApplication.getInstance().addToRequestQueue(request);
        } else {
            Snackbar snackBar = Snackbar.make(findViewById(android.R.id.content), R.string.internet_error, Snackbar.LENGTH_SHORT);
            snackBar.show();
        }


    }

    /**
     * Only a "success" status replaces the stored cards with the response's "cards" value. Any
     * other status leaves storage and the lists unchanged and shows nothing.
     */
    private void processCardsResponce(JSONObject response) throws JSONException {
        String status = response.getString("status");
        if (status.equals("success")) {
            PreferenceUtils.updateUserDPOCards(response.getString("cards"), this);
            loadPaymentMethods();
        }
    }

    private void processDeleteResponce(JSONObject response) throws JSONException {
        String status = response.getString("status");
        // A non-success reply shows the server's message, but the steps below still run in both
        // cases.
        if (!status.equals("success")) {
            // Alert user of the problem
            new MaterialDialog.Builder(this)
                    .title(R.string.oops_text)
                    .content(response.getString("message"))
                    .positiveText(R.string.ok_text)
                    .show();
        }

        // the server has answered: show the cards it still holds
        index = 99;
        // Because stored cards are cleared before the refetch, a failed or offline refetch leaves
        // the card list empty until a later fetch succeeds.
        PreferenceUtils.updateUserDPOCards(null, this);
        paymentCardsList.clear();
        cardsAdapter.notifyDataSetChanged();
        loadCardsFromDPO();
    }

}
