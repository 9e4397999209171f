/*
 * Adapter listing past shared trips in the suggested-trip row layout with its join button hidden.
 * Each row shows the time, pickup, destination and owner name, and Glide loads the owner's avatar
 * from the pictures host as a circle with a placeholder. Rows have no click handling.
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
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.models.SingleTripHistory;
import rw.vw.communitycarsharing.utils.AppConstants;

public class TripHistoryAdapter extends RecyclerView.Adapter<TripHistoryAdapter.MyViewHolder> {

    private List<SingleTripHistory> myList;
    private Context context;

    public TripHistoryAdapter(Context context, List<SingleTripHistory> myList) {
        this.context = context;
        this.myList = myList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.suggested_trip_item, parent, false);
        // Hidden once when the holder is created; since every holder comes from here, no row ever
        // shows the join button.
        view.findViewById(R.id.joinTrip).setVisibility(View.GONE);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.bind(myList.get(position));
    }

    @Override
    public int getItemCount() {
        return myList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView ride_time;
        private TextView pickup_text_field;
        private TextView destination_text_field;
        private TextView owner_name;
        private ImageView owner_avatar;

        public MyViewHolder(View view) {
            super(view);
            ride_time = view.findViewById(R.id.ride_time);
            pickup_text_field = view.findViewById(R.id.pickup_text_field);
            destination_text_field = view.findViewById(R.id.destination_text_field);
            owner_name = view.findViewById(R.id.owner_name);
            owner_avatar = view.findViewById(R.id.owner_avatar);
        }

        public void bind(final SingleTripHistory trip) {
            ride_time.setText(trip.getFormatted_time());
            pickup_text_field.setText(trip.getPickup_text());
            destination_text_field.setText(trip.getDestination_text());
            owner_name.setText(trip.getOwner_name());

            // Glide cancels any earlier load into the same ImageView, so a recycled row does not
            // end up with the previous owner's avatar.
            Glide.with(context)
                    .load(AppConstants.PICTURES_HOST + trip.getOwner_avatar())
                    .apply(RequestOptions.circleCropTransform()
                            .placeholder(R.drawable.avatar))
                    .into(owner_avatar);
        }
    }
}
