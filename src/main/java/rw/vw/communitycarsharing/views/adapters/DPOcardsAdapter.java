/*
 * Shows saved payment cards in a RecyclerView, one payment_method_item row per SingleDPOCard, and
 * reports selection and deletion through two separate callbacks. Each row shows the card type, a
 * masked number, a logo chosen from the type and a check mark for the default card. The adapter
 * reads the list it was given directly, so whoever changes that list must call the adapter's
 * notify methods afterwards.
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
import rw.vw.communitycarsharing.models.SingleDPOCard;

public class DPOcardsAdapter extends RecyclerView.Adapter<DPOcardsAdapter.MyViewHolder> {

    private List<SingleDPOCard> myList;
    private Context context;
    /**
     * Kept as two fields of different types so taps on the delete icon reach another handler than
     * taps on the name or number.
     */
    private final DPOcardsAdapter.OnItemClickListener listener;
    private final DPOcardsAdapter.OnCardDeleteListener delete_listener;
    Boolean isInit = true;

    public DPOcardsAdapter(Context context, List<SingleDPOCard> myList, DPOcardsAdapter.OnItemClickListener listener, DPOcardsAdapter.OnCardDeleteListener delete_listener) {
        this.context = context;
        this.myList = myList;
        this.listener = listener;
        this.delete_listener = delete_listener;
    }

    @Override
    public DPOcardsAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.payment_method_item, parent, false);
        return new DPOcardsAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DPOcardsAdapter.MyViewHolder holder, int position) {
        holder.bind(myList.get(position), listener, delete_listener);
    }

    @Override
    public int getItemCount() {
        return myList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView payment_name;
        ImageView payment_avatar;
        TextView payment_number;
        ImageView payment_check;
        ImageView delete_payment;

        public MyViewHolder(View view) {
            super(view);
            payment_name = view.findViewById(R.id.payment_name);
            payment_avatar = view.findViewById(R.id.payment_avatar);
            payment_number = view.findViewById(R.id.payment_number);
            delete_payment = view.findViewById(R.id.delete_payment);
            payment_check = view.findViewById(R.id.payment_check);
        }

        /**
         * Runs every time a holder is reused for another position, which is why each view's
         * content, visibility and click listener is set again here.
         */
        public void bind(final SingleDPOCard card, final DPOcardsAdapter.OnItemClickListener listener, final DPOcardsAdapter.OnCardDeleteListener delete_listener) {


            payment_name.setText(card.getPaymentType());
            // Only the last four digits are shown, so "4242" becomes "***** 4242".
            payment_number.setText("***** " + card.getPaymentLast4());

            // A switch on a String calls equals on it, so a null payment type throws; matching is
            // exact and case-sensitive, so any other value, "visa" included, falls to the coins
            // icon.
            switch (card.getPaymentType()) {
                case "Visa":
                    Glide.with(context)
                            .load(R.drawable.visa)
                            .into(payment_avatar);
                    break;
                case "Mastercard":
                    Glide.with(context)
                            .load(R.drawable.mastercard)
                            .into(payment_avatar);
                    break;
                default:
                    Glide.with(context)
                            .load(R.drawable.coins)
                            .into(payment_avatar);
                    break;
            }

            // The default flag must equal the string "1"; the else branch clears a check left by
            // the card this recycled row showed before, and INVISIBLE keeps the icon's space so
            // rows stay aligned.
            if (card.getPaymentDefault().equals("1")){
                payment_check.setVisibility(View.VISIBLE);
            }else{
                payment_check.setVisibility(View.INVISIBLE);
            }

            // Only the name and number text start a selection; the row background and logo do not
            // respond.
            payment_name.setOnClickListener(view -> listener.onItemClick(card));

            payment_number.setOnClickListener(view -> listener.onItemClick(card));

            // Reset to visible on every bind.
            delete_payment.setVisibility(View.VISIBLE);

            delete_payment.setOnClickListener(view -> delete_listener.onItemClick(card));

        }
    }

    public interface OnItemClickListener {
        void onItemClick(SingleDPOCard item);
    }

    /**
     * Same shape as OnItemClickListener but a distinct type, so a handler meant for deletion
     * cannot be passed where a selection handler is expected.
     */
    public interface OnCardDeleteListener {
        void onItemClick(SingleDPOCard item);
    }
}
