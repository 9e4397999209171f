/*
 * Shows a list of payment methods as RecyclerView rows inflated from payment_method_item. Each row
 * translates the two known method names into the stored language preference, picks an icon by the
 * raw name and marks the active method. The adapter only reads the list it was given. Each holder
 * fills its views in bind and sends taps on the name or number text to the caller's
 * OnItemClickListener. Rows are recycled, so bind sets text and visibility again on every call.
 */
package rw.vw.communitycarsharing.views.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.models.SinglePaymentMethod;
import rw.vw.communitycarsharing.utils.PreferenceUtils;

public class PaymentMethodsAdapter extends RecyclerView.Adapter<PaymentMethodsAdapter.MyViewHolder> {

    /**
     * Held by reference as passed in. Size and items are read each time, so the caller must notify
     * the adapter after changing the list.
     */
    private List<SinglePaymentMethod> myList;
    /**
     * Read by the inner holder for the language preference and for Glide image loads.
     */
    private Context context;
    private final OnItemClickListener listener;

    public PaymentMethodsAdapter(Context context, List<SinglePaymentMethod> myList, OnItemClickListener listener) {
        this.context = context;
        this.myList = myList;
        this.listener = listener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.payment_method_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // The adapter position indexes straight into myList.
        holder.bind(myList.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return myList.size();
    }

    /**
     * A non-static inner class, so bind can reach the adapter's context.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView payment_name;
        private ImageView payment_avatar;
        private TextView payment_number;
        private ImageView payment_check;

        public MyViewHolder(View view) {
            super(view);
            payment_name = view.findViewById(R.id.payment_name);
            payment_avatar = view.findViewById(R.id.payment_avatar);
            payment_number = view.findViewById(R.id.payment_number);
            payment_check = view.findViewById(R.id.payment_check);
        }

        public void bind(final SinglePaymentMethod payment, final OnItemClickListener listener) {

            // A null preference falls back to "en", because switching on a null String would
            // throw. Any unrecognised code also reaches the default branch and shows English.
            String lang = "";
            if (PreferenceUtils.getLanguagePreference(context) == null) {
                lang = "en";
            } else {
                lang = PreferenceUtils.getLanguagePreference(context);
            }
            switch (lang) {
                case "en":
                default:
                    // Only the exact names "Card" and "Money Transfer" are translated; with "fre",
                    // "Card" shows "Carte". Any other name, such as "MTN", is shown unchanged.
                    if (payment.getName().equals("Card")) {
                        payment_name.setText("Card");
                    } else if (payment.getName().equals("Money Transfer")) {
                        payment_name.setText("Money Transfer");
                    } else {
                        payment_name.setText(payment.getName());
                    }
                    break;
                case "fre":
                    if (payment.getName().equals("Card")) {
                        payment_name.setText("Carte");
                    } else if (payment.getName().equals("Money Transfer")) {
                        payment_name.setText("Virement");
                    } else {
                        payment_name.setText(payment.getName());
                    }
                    break;
                case "kin":
                    if (payment.getName().equals("Card")) {
                        payment_name.setText("Ikarita");
                    } else if (payment.getName().equals("Money Transfer")) {
                        payment_name.setText("Kohereza Amafaranga");
                    } else {
                        payment_name.setText(payment.getName());
                    }
                    break;
            }
            // Switches on the untranslated name, so the icon does not depend on language. Only
            // "MTN" shows its number, with a "+" prefix, so number 123 shows as "+123".
            switch (payment.getName()) {
                case "MTN":
                    Glide.with(context)
                            .load(R.drawable.mtn)
                            .into(payment_avatar);
                    payment_number.setVisibility(View.VISIBLE);
                    payment_number.setText("+" + payment.getNumber());
                    break;
                case "Card":
                    Glide.with(context)
                            .load(R.drawable.payment)
                            .into(payment_avatar);
                    // Must be hidden explicitly, since a recycled holder may still show an earlier
                    // MTN row's number.
                    payment_number.setVisibility(View.GONE);
                    break;
                default:
                    Glide.with(context)
                            .load(R.drawable.coins)
                            .into(payment_avatar);
                    payment_number.setVisibility(View.GONE);
                    break;

            }
            // INVISIBLE rather than GONE keeps the check's space, so row layout does not shift
            // between active and inactive rows.
            if (payment.getActive()) {
                payment_check.setVisibility(View.VISIBLE);
            } else {
                payment_check.setVisibility(View.INVISIBLE);
            }
            // Only the name and number texts take taps. On non-MTN rows the number is GONE, so the
            // name is the only target there.
            payment_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(payment);
                }
            });
            payment_number.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(payment);
                }
            });
        }
    }

    /**
     * Receives the bound SinglePaymentMethod object itself, not its position.
     */
    public interface OnItemClickListener {
        void onItemClick(SinglePaymentMethod item);
    }
}
