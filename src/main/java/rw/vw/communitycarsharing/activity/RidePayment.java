/*
 * Lets a rider choose how a ride is paid and apply a voucher code. Payment methods and tokenized
 * cards are stored as JSON strings through PreferenceUtils. loadPaymentMethods parses them into
 * two RecyclerView lists. The click handlers rewrite the stored JSON so the tapped method is
 * active or the tapped card is default, clear the other kind, then reload and leave the screen.
 * Each resume fetches the card list from the server, saves it over the stored copy and reapplies
 * the remembered default position. Voucher validation posts the code with the destination and
 * stores the returned discount before going back.
 */
package rw.vw.communitycarsharing.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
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
import rw.vw.communitycarsharing.listeners.OnKeyboardVisibilityListener;
import rw.vw.communitycarsharing.models.SingleDPOCard;
import rw.vw.communitycarsharing.models.SinglePaymentMethod;
import rw.vw.communitycarsharing.utils.AppConstants;
import rw.vw.communitycarsharing.utils.AppUtils;
import rw.vw.communitycarsharing.utils.PreferenceUtils;
import rw.vw.communitycarsharing.utils.helpers.LocaleHelper;
import rw.vw.communitycarsharing.views.adapters.DPOcardsAdapter;
import rw.vw.communitycarsharing.views.adapters.PaymentMethodsAdapter;

/**
 * Also acts as its own keyboard listener, so onVisibilityChanged receives the open and close
 * changes detected by the layout observer registered in onCreate.
 */
public class RidePayment extends AppCompatActivity implements OnKeyboardVisibilityListener{

    private static final String TAG = "RidePaymentActivity";

    /**
     * Holds the last item picked in the setPaymentClicked dialog. It is a field, so a pick made in
     * an earlier dialog is still read by reactToChoice if the user presses OK without picking
     * again.
     */
    String chosen_new_payment_option = "";

    Button validate_button;
    EditText voucher_code_field;
    MaterialDialog progressLoader;
    ImageView backBtn;
    Button setPayment;

    // new payment options
    TextView add_payment;
    LinearLayout add_new_payment;

    LinearLayout default_payment_method;

    // received from intent
    String pickup_text = "";
    /**
     * These are replaced by the intent extras in onCreate. Bundle.getString returns null for a
     * missing key, so after that they may be null rather than empty.
     */
    String destination_text = "";
    String model = "";
    String payment_method = "";
    String payment_number = "";
    /**
     * Bundle.getDouble returns 0.0 for a missing key, so coordinates absent from the intent stay
     * 0.0.
     */
    Double pickup_lat = 0.0, pickup_lng = 0.0, destination_lat = 0.0, destination_lng = 0.0, user_lat = 0.0, user_lng = 0.0;

    /// more payment options
    private List<SinglePaymentMethod> paymentMethodList;
    private PaymentMethodsAdapter mAdapter;
    private RecyclerView recyclerView;

    private DPOcardsAdapter cardsAdapter;
    private RecyclerView cardsRecyclerView;
    private List<SingleDPOCard> paymentCardsList;

    /**
     * 99 means no card position is remembered. findClickedCard sets it to the stored default
     * card's position, and loadPaymentMethods re-marks that position as default after a fresh card
     * list replaces the stored one. uncheckCards, clickedCard and processDeleteResponce reset it
     * to 99.
     */
    Integer index = 99;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before setContentView so the layout is inflated after the locale change. A null
        // language preference falls back to "en".
        LocaleHelper.setLocale(this, PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this) );

        setContentView(R.layout.activity_ride_payment);

        default_payment_method = (LinearLayout) findViewById(R.id.default_payment_method);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        cardsRecyclerView = (RecyclerView) findViewById(R.id.cards_recycler_view);
        validate_button = (Button) findViewById(R.id.validate_button);
        voucher_code_field = (EditText) findViewById(R.id.voucher_code_field);

        add_payment = (TextView) findViewById(R.id.add_payment);
        add_new_payment = (LinearLayout) findViewById(R.id.add_new_payment);

        // progress dialog
        progressLoader = new MaterialDialog.Builder(this)
                .title(R.string.validating)
                .content(R.string.wait_a_moment)
                .progress(true , 0)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .build();

        backBtn = (ImageView) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(view -> onBackPressed());

        setPayment = (Button) findViewById(R.id.setPayment);
        setPayment.setOnClickListener(view -> setPaymentClicked());

        add_new_payment.setOnClickListener(view -> goToAddNewPayment());

        paymentMethodList = new ArrayList<>();
        mAdapter = new PaymentMethodsAdapter(this, paymentMethodList, method -> clickedPaymentMethod(method));
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        // our custom dpo cards RecyclerView initialization
        paymentCardsList = new ArrayList<>();
        // The cards adapter takes two callbacks: one selects a card as default and the other asks
        // the server to delete it.
        cardsAdapter = new DPOcardsAdapter(this, paymentCardsList, card -> clickedCard(card), card -> deleteCard(card));
        RecyclerView.LayoutManager cardsMLayoutManager = new LinearLayoutManager(this);
        cardsRecyclerView.setLayoutManager(cardsMLayoutManager);
        cardsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        cardsRecyclerView.setAdapter(cardsAdapter);

        validate_button.setOnClickListener(view -> validateInput());

        // Extras are optional. Without them the fields keep their initial empty strings and 0.0
        // values.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            pickup_text = extras.getString("pickup_text");
            destination_text = extras.getString("destination_text");

            pickup_lat = extras.getDouble("pickup_lat");
            pickup_lng = extras.getDouble("pickup_lng");
            destination_lat = extras.getDouble("destination_lat");
            destination_lng = extras.getDouble("destination_lng");
            user_lat = extras.getDouble("user_lat");
            user_lng = extras.getDouble("user_lng");

            model = extras.getString("model");
            payment_method = extras.getString("payment_method");
            payment_number = extras.getString("payment_number");

        }

        // Must run after setContentView, because the listener looks up the first child of the
        // content view.
        setKeyboardVisibilityListener(this);

    }



    /**
     * Forwards only the pickup and destination text and coordinates; model, payment_method and
     * payment_number are not passed on.
     */
    private void goToAddNewPayment (){
        Intent trip = new Intent(RidePayment.this, RideAddPayments.class);
        trip.putExtra("pickup_text",pickup_text);
        trip.putExtra("pickup_lat",pickup_lat);
        trip.putExtra("pickup_lng",pickup_lng);
        trip.putExtra("destination_text",destination_text);
        trip.putExtra("destination_lat",destination_lat);
        trip.putExtra("destination_lng",destination_lng);
        startActivity(trip);
    }

    private void setPaymentClicked (){

        // The -1 initial selection means no item is preselected. alwaysCallSingleChoiceCallback
        // makes the callback store each pick as it is tapped, so reactToChoice reads it once OK is
        // pressed.
        new MaterialDialog.Builder(this)
                .title("Add new payment method")
                .items(R.array.payment_options)
                .itemsCallbackSingleChoice(-1, (dialog, itemView, which, text) -> {
                    chosen_new_payment_option = (String) text;
                    return true;
                })
                .alwaysCallSingleChoiceCallback()
                .positiveText(R.string.ok_text)
                .onPositive((dialog, which) -> reactToChoice())
                .show();
    }

    private void reactToChoice (){

        // Only the exact text "Card" opens the card screen, and that intent gets no extras. Any
        // other text, including the empty initial value, opens the mobile money screen with the
        // trip extras.
        if (chosen_new_payment_option.equals("Card")){

            Intent trip = new Intent(RidePayment.this, AddCardPayment.class);
            startActivity(trip);

        }
        else{

            Intent trip = new Intent(RidePayment.this, AddMobileMoneyPayment.class);
            trip.putExtra("pickup_text",pickup_text);
            trip.putExtra("pickup_lat",pickup_lat);
            trip.putExtra("pickup_lng",pickup_lng);
            trip.putExtra("destination_text",destination_text);
            trip.putExtra("destination_lat",destination_lat);
            trip.putExtra("destination_lng",destination_lng);
            startActivity(trip);

        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Asks the app-wide queue to cancel requests under the tag formed from MyApplication's
        // simple class name, so requests queued under that tag are dropped once the activity
        // pauses.
        MyApplication.getInstance().cancelPendingRequests(MyApplication.class.getSimpleName());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Stored data is shown first. The card fetch below then overwrites the stored cards on
        // success and triggers a second loadPaymentMethods.
        loadPaymentMethods();

        try {

            loadCardsFromDPO();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides setPayment while the keyboard is estimated to be open, for example while typing a
     * voucher code, and shows it again when the keyboard closes.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        if (visible){
            setPayment.setVisibility(View.GONE);
        }
        else{
            setPayment.setVisibility(View.VISIBLE);
        }
    }

    private void setKeyboardVisibilityListener(final OnKeyboardVisibilityListener onKeyboardVisibilityListener) {

        final View parentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

        parentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts false, so a first layout with the keyboard closed reports nothing; only
            // changes between open and closed reach the listener.
            private boolean alreadyOpen;
            private final int defaultKeyboardHeightDP = 100;
            // 100 dp, plus 48 dp on Lollipop and later, giving 148 dp there.
            private final int EstimatedKeyboardDP = defaultKeyboardHeightDP + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 48 : 0);
            private final Rect rect = new Rect();

            @Override
            public void onGlobalLayout() {
                // The dp estimate is converted to pixels on each layout. For example, 148 dp at a
                // density of 2.0 becomes 296 px, so the keyboard counts as shown when at least 296
                // px of the root view lie outside the visible frame.
                int estimatedKeyboardHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, EstimatedKeyboardDP, parentView.getResources().getDisplayMetrics());
                parentView.getWindowVisibleDisplayFrame(rect);
                // Heuristic: if the hidden part of the root view is at least
                // the estimated keyboard height, the keyboard is considered shown.
                boolean isShown = parentView.getRootView().getHeight() - (rect.bottom - rect.top) >= estimatedKeyboardHeight;

                // Repeated layouts with an unchanged state return early, so each open or close is
                // reported only once.
                if (isShown == alreadyOpen) {
                    Log.i("Keyboard state", "Ignoring global layout change...");
                    return;
                }
                alreadyOpen = isShown;
                onKeyboardVisibilityListener.onVisibilityChanged(isShown);
            }
        });
    }

    private void validateInput(){

        // Only an empty field is rejected. Text made only of spaces still goes to the server.
        if (voucher_code_field.getText().toString().isEmpty()){
            Snackbar.make(findViewById(android.R.id.content), R.string.enter_valid_voucher, Snackbar.LENGTH_LONG).show();
        }
        else{

            try {

                validateVoucher();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Fetches the user's tokenized cards with the user key and language. Only a "success" status
     * changes anything, through processCardsResponce; other statuses are ignored without a
     * message.
     */
    private void loadCardsFromDPO() throws JSONException {

        if (AppUtils.isConnectionAvailable(this)) {

            // our custom volley request
            String url = AppConstants.HOST_V3 + "/get/tokenized/cards";

            JSONObject obj = new JSONObject();
            obj.put("user_key", PreferenceUtils.getUserKey(this));
            obj.put("lang", PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, obj, response -> {
                if (response == null) {
                    Snackbar.make(findViewById(android.R.id.content), "Could not connect to Move at the moment, please try again", Snackbar.LENGTH_SHORT).show();
                } else {
                    try {

                        processCardsResponce(response);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }, error -> {
                Log.e(TAG, "Error: " + error.getMessage());

                // The loader is only shown by validateVoucher, so here this hide call has an
                // effect only while a voucher check is running.
                progressLoader.hide();
                Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();
            }) {
                /**
                 * Passing headers as parameters to the request
                 */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();

                    headers.put("Accept", "application/json");
                    headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(RidePayment.this));
                    return headers;
                }

            };
            // request timeout
            jsObjRequest.setRetryPolicy(
                    new DefaultRetryPolicy(
                            0,
                            -1,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // our custom volley request queue
            MyApplication.getInstance().addToRequestQueue(jsObjRequest);

        }
        else{

            Snackbar.make(findViewById(android.R.id.content), R.string.internet_error, Snackbar.LENGTH_SHORT).show();

        }
    }

    /**
     * Reads "status" and "cards" with getString, so a response missing either key throws
     * JSONException, which the caller prints and ignores.
     */
    private void processCardsResponce(JSONObject response) throws JSONException {

        if (response.getString("status").equals("success")){

            // get cards
            String cards = response.getString("cards");
            // The server's card list replaces the stored list as is. loadPaymentMethods then
            // re-marks the remembered index as default, so a previously chosen card stays chosen
            // if its position still exists.
            PreferenceUtils.updateUserDPOCards(cards, this);

            // reload cards
            loadPaymentMethods();

        }

    }

    /**
     * Posts the voucher code with the destination text and coordinates. The loader is shown first
     * and hidden in both the response and the error handlers.
     */
    private void validateVoucher() throws JSONException {

        if (AppUtils.isConnectionAvailable(this)) {

            progressLoader.show();

            // our custom volley request
            String url = AppConstants.HOST_V2 + "/validate/voucher";

            JSONObject obj = new JSONObject();
            obj.put("user_key", PreferenceUtils.getUserKey(this));
            obj.put("voucher_code", voucher_code_field.getText().toString());
            obj.put("destination_text", destination_text);
            obj.put("destination_lat", destination_lat);
            obj.put("destination_lng", destination_lng);
            obj.put("lang", PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, obj, response -> {
                progressLoader.hide();
                if (response == null) {
                    Snackbar.make(findViewById(android.R.id.content), "Could not connect to Move at the moment, please try again", Snackbar.LENGTH_SHORT).show();
                } else {
                    try {

                        processResponce(response);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }, error -> {
                Log.e(TAG, "Error: " + error.getMessage());

                progressLoader.hide();
                Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();
            }) {
                /**
                 * Passing headers as parameters to the request
                 */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();

                    headers.put("Accept", "application/json");
                    headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(RidePayment.this));
                    return headers;
                }

            };
            // request timeout
            jsObjRequest.setRetryPolicy(
                    new DefaultRetryPolicy(
                            DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                            -1,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // our custom volley request queue
            MyApplication.getInstance().addToRequestQueue(jsObjRequest);

        }
        else{

            Snackbar.make(findViewById(android.R.id.content), R.string.internet_error, Snackbar.LENGTH_SHORT).show();

        }
    }

    /**
     * On success, the discount amount, key and type are all saved before the screen is left. Any
     * other status shows the server's "message" text in a dialog and keeps the user here.
     */
    private void processResponce(JSONObject response) throws JSONException {

        if (response.getString("status").equals("success")){

            // save discount amount and key
            JSONObject payload = response.getJSONObject("payload");
            // The amount arrives as a string, is parsed as an Integer and stored already formatted
            // for display.
            PreferenceUtils.updateRideDiscountAmount(cashConverter(Integer.valueOf(payload.getString("amount"))), this);
            PreferenceUtils.updateRideDiscountKey(payload.getString("discount_key"), this);
            PreferenceUtils.updateRideDiscountType(payload.getString("type"), this);

            // go back
            onBackPressed();

        }
        else{

            new MaterialDialog.Builder(this)
                    .title(R.string.oops_text)
                    .content(response.getString("message"))
                    .positiveText(R.string.ok_text)
                    .show();

        }

    }

    /**
     * Groups thousands with the default locale's separator, for example 1500 becomes "1,500" in an
     * English locale and 250 stays "250".
     */
    private String cashConverter(Integer number){

        DecimalFormat formatter = new DecimalFormat("#,###");
        return formatter.format(number);

    }

    /**
     * Rebuilds both lists from stored JSON and then updates index. If no methods are stored, it
     * first stores a default Money Transfer entry and calls itself again. The second call finds a
     * non-null list, so the recursion is one level deep, unless the store keeps returning null.
     */
    private void loadPaymentMethods() {

        if (PreferenceUtils.getUserPaymentMethods(this) != null){

            Gson gson = new Gson();

            String string = PreferenceUtils.getUserPaymentMethods(this);
            List<SinglePaymentMethod> jsonList = gson.fromJson(string,
                    new TypeToken<List<SinglePaymentMethod>>(){}.getType());

            // An empty or null parsed list leaves the adapter's current rows in place, because the
            // clear happens only inside this branch.
            int paymentMethodsSize = jsonList != null ? jsonList.size() : 0;
            // check if the json list is not null, then load to the recyclerView
            if(paymentMethodsSize != 0){

                // load to recyclerView
                paymentMethodList.clear();
                paymentMethodList.addAll(jsonList);

                mAdapter.notifyDataSetChanged();

            }

        }
        else{

            // add Money transfer option
            try {

                addMoneyTransfer();

                // now reload the layout dude
                loadPaymentMethods();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // now check if cards are available
        if (PreferenceUtils.getUserDPOCards(this) != null){

            Gson gson = new Gson();

            String string = PreferenceUtils.getUserDPOCards(this);
            List<SingleDPOCard> jsonListt = gson.fromJson(string,
                    new TypeToken<List<SingleDPOCard>>(){}.getType());

            int cardsSize = jsonListt != null ? jsonListt.size() : 0;
            // check if the json list is not null, then load to the recyclerView
            if(cardsSize != 0){

                // Only the remembered position is set to "1" here; other cards keep whatever
                // paymentDefault the stored JSON has. The result is written back so later JSON
                // reads see the same default.
                if (index != 99 && index < jsonListt.size()){
                    jsonListt.get(index).setPaymentDefault("1");
                    PreferenceUtils.updateUserDPOCards(gson.toJson(jsonListt), this);
                }

                Log.e(TAG, "index is " + (index));

                // load to recyclerView
                paymentCardsList.clear();
                paymentCardsList.addAll(jsonListt);

                cardsAdapter.notifyDataSetChanged();

            }

        }

        // Runs after both lists are loaded, so index always reflects the cards just stored.
        findClickedCard();

    }

    /**
     * Builds a Money Transfer entry marked active with "N/A" details and the user's first and last
     * name. If methods already exist, it puts the entry first and appends the existing ones after
     * it. Otherwise it stores a list holding only that entry. When called from loadPaymentMethods,
     * only the second branch runs, since that caller acts when the stored list is null.
     */
    private void addMoneyTransfer() throws JSONException {

        // add Money transfer option
        if (PreferenceUtils.getUserPaymentMethods(this) != null) {

            JSONObject paymentObj = new JSONObject();
            paymentObj.put("name", "Money Transfer");
            paymentObj.put("number", "N/A");
            paymentObj.put("bank", "N/A");
            paymentObj.put("cvv", "N/A");
            paymentObj.put("holder_name", PreferenceUtils.getUserFirstName(this) + " " + PreferenceUtils.getUserLastName(this));
            paymentObj.put("exp_date", "N/A");
            paymentObj.put("active", true);

            JSONArray payments = new JSONArray();
            payments.put(paymentObj);

            // now add existing payment methods
            JSONArray paymentMethodsArray = new JSONArray(PreferenceUtils.getUserPaymentMethods(this));
            for (int i = 0; i < paymentMethodsArray.length(); i++) {

                payments.put(paymentMethodsArray.get(i));

            }

            PreferenceUtils.updateUserPaymentMethods(payments.toString(), this);

        }
        else{

            JSONObject paymentObj = new JSONObject();
            paymentObj.put("name", "Money Transfer");
            paymentObj.put("number", "N/A");
            paymentObj.put("bank", "N/A");
            paymentObj.put("cvv", "N/A");
            paymentObj.put("holder_name", PreferenceUtils.getUserFirstName(this) + " " + PreferenceUtils.getUserLastName(this));
            paymentObj.put("exp_date", "N/A");
            paymentObj.put("active", true);

            JSONArray payments = new JSONArray();
            payments.put(paymentObj);

            PreferenceUtils.updateUserPaymentMethods(payments.toString(), this);

        }

    }

    /**
     * Clears the default card first, then walks the stored methods. Every entry whose number and
     * name both match the tapped method becomes active, so two identical entries would both be set
     * active; all others become inactive. The result is saved, the lists reloaded and the screen
     * left.
     */
    private void clickedPaymentMethod(SinglePaymentMethod payment){

        if (PreferenceUtils.getUserPaymentMethods(this) != null){

            // uncheck default cards
            uncheckCards();

            JSONObject paymentObj = new JSONObject();

            try {

                JSONArray paymentMethodsArray = new JSONArray(PreferenceUtils.getUserPaymentMethods(this));
                for (int i = 0; i < paymentMethodsArray.length(); i++) {

                    paymentObj = paymentMethodsArray.getJSONObject(i);

                    if (paymentObj.getString("number").equals(payment.getNumber()) && paymentObj.getString("name").equals(payment.getName())){

                        // set it as active
                        paymentObj.put("active", true);

                    }
                    else{

                        // but make the rest inactive
                        paymentObj.put("active", false);

                    }

                    paymentMethodsArray.put(i, paymentObj);

                }

                // update user payment methods, with one as active
                PreferenceUtils.updateUserPaymentMethods(paymentMethodsArray.toString(), this);

                // now reload the layout dude
                loadPaymentMethods();

                // go back
                onBackPressed();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Runs only when both payment methods and cards are stored. index is reset to 99 before the
     * reload, so loadPaymentMethods does not set the old position back to "1" after every card has
     * been set to "0".
     */
    private void uncheckCards(){

        if (PreferenceUtils.getUserPaymentMethods(this) != null){

            if (PreferenceUtils.getUserDPOCards(this) != null){

                index = 99;

                JSONObject paymentObj = new JSONObject();

                try {

                    JSONArray paymentMethodsArray = new JSONArray(PreferenceUtils.getUserDPOCards(this));
                    for (int i = 0; i < paymentMethodsArray.length(); i++) {

                        paymentObj = paymentMethodsArray.getJSONObject(i);

                        // make every card non-default
                        paymentObj.put("paymentDefault", "0");

                        paymentMethodsArray.put(i, paymentObj);

                    }

                    // update user cards, with none as default
                    PreferenceUtils.updateUserDPOCards(paymentMethodsArray.toString(), this);

                    // now reload the layout dude
                    loadPaymentMethods();

                    // go back
                    onBackPressed();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }

    }

    /**
     * Clears the active flag on every payment method through uncheckOtherOptions before marking
     * the card default. Cards are matched by subscriptionToken: matching cards get "1" and the
     * rest get "0".
     */
    private void clickedCard(SingleDPOCard card){

        if (PreferenceUtils.getUserPaymentMethods(this) != null){

            if (PreferenceUtils.getUserDPOCards(this) != null){

                // uncheck payment methods
                uncheckOtherOptions();

                JSONObject paymentObj = new JSONObject();

                try {

                    JSONArray paymentMethodsArray = new JSONArray(PreferenceUtils.getUserDPOCards(this));
                    for (int i = 0; i < paymentMethodsArray.length(); i++) {

                        paymentObj = paymentMethodsArray.getJSONObject(i);

                        if (paymentObj.getString("subscriptionToken").equals(card.getSubscriptionToken())){

                            // set it as active
                            paymentObj.put("paymentDefault", "1");

                        }
                        else{

                            // but make the rest inactive
                            paymentObj.put("paymentDefault", "0");

                        }

                        paymentMethodsArray.put(i, paymentObj);

                    }

                    // update user cards, with one as default
                    PreferenceUtils.updateUserDPOCards(paymentMethodsArray.toString(), this);

                    // Reset before the reload so the old default position is not re-marked.
                    // findClickedCard, called at the end of loadPaymentMethods, then records the
                    // new card's position.
                    index = 99;

                    // now reload the layout dude
                    loadPaymentMethods();

                    // go back
                    onBackPressed();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }

    }

    /**
     * Sets "active" to false on every stored payment method, saves the list, reloads both lists
     * and calls onBackPressed. It does nothing when no methods are stored.
     */
    private void uncheckOtherOptions() {

        if (PreferenceUtils.getUserPaymentMethods(this) != null){

            JSONObject paymentObj = new JSONObject();

            try {

                JSONArray paymentMethodsArray = new JSONArray(PreferenceUtils.getUserPaymentMethods(this));
                for (int i = 0; i < paymentMethodsArray.length(); i++) {

                    paymentObj = paymentMethodsArray.getJSONObject(i);
                    paymentObj.put("active", false);
                    paymentMethodsArray.put(i, paymentObj);

                }

                // update user payment methods, with none as active
                PreferenceUtils.updateUserPaymentMethods(paymentMethodsArray.toString(), this);

                // now reload the layout dude
                loadPaymentMethods();

                // go back
                onBackPressed();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Scans the stored cards and keeps the position of the last one whose paymentDefault is "1".
     * If none is "1", index keeps its previous value. A card without a paymentDefault key throws
     * JSONException, which ends the scan at that card.
     */
    private void findClickedCard(){

        if (PreferenceUtils.getUserDPOCards(this) != null){

            JSONObject paymentObj = new JSONObject();

            try {

                JSONArray paymentMethodsArray = new JSONArray(PreferenceUtils.getUserDPOCards(this));
                for (int i = 0; i < paymentMethodsArray.length(); i++) {

                    paymentObj = paymentMethodsArray.getJSONObject(i);

                    if (paymentObj.getString("paymentDefault").equals("1")){

                        // remember the default card's position
                        index = i;

                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Runs only when payment methods are stored and a connection is available. It posts the card's
     * subscription token for deletion and leaves the local update to processDeleteResponce.
     */
    private void deleteCard(SingleDPOCard card) {

        if (PreferenceUtils.getUserPaymentMethods(this) != null){

            if (AppUtils.isConnectionAvailable(this)) {

                // our custom volley request
                String url = AppConstants.HOST_V3 + "/delete/card/dpo";

                JSONObject obj = new JSONObject();
                // If a put fails, the exception is printed and the request is still sent with
                // whatever fields were added.
                try {
                    obj.put("user_key", PreferenceUtils.getUserKey(this));
                    obj.put("subscription_token", card.getSubscriptionToken());
                    obj.put("lang", PreferenceUtils.getLanguagePreference(this) == null ? "en" : PreferenceUtils.getLanguagePreference(this));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, obj, response -> {
                    if (response == null) {
                        Snackbar.make(findViewById(android.R.id.content), "Could not connect to Move at the moment, please try again", Snackbar.LENGTH_SHORT).show();
                    } else {
                        try {

                            processDeleteResponce(response);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }, error -> {
                    Log.e(TAG, "Error: " + error.getMessage());
                    Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();
                }) {
                    /**
                     * Passing headers as parameters to the request
                     */
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>();

                        headers.put("Accept", "application/json");
                        headers.put("Authorization", "Bearer " + PreferenceUtils.getAuthToken(RidePayment.this));
                        return headers;
                    }

                };
                // request timeout
                jsObjRequest.setRetryPolicy(
                        new DefaultRetryPolicy(
                                0,
                                -1,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // our custom volley request queue
                MyApplication.getInstance().addToRequestQueue(jsObjRequest);

            } else {

                Snackbar.make(findViewById(android.R.id.content), R.string.internet_error, Snackbar.LENGTH_SHORT).show();

            }

        }

    }

    /**
     * Whatever the status, the stored cards and the shown list are cleared and then refetched from
     * the server, so the screen ends up showing the server's list. A failed deletion also shows
     * the server's message.
     */
    private void processDeleteResponce (JSONObject response) throws JSONException {

        if (!response.getString("status").equals("success")){

            new MaterialDialog.Builder(this)
                    .title(R.string.oops_text)
                    .content(response.getString("message"))
                    .positiveText(R.string.ok_text)
                    .show();

        }

        // we call this no matter
        index = 99;
        PreferenceUtils.updateUserDPOCards(null, this);
        paymentCardsList.clear();
        cardsAdapter.notifyDataSetChanged();

        // now refresh layout
        loadCardsFromDPO();

    }
}
