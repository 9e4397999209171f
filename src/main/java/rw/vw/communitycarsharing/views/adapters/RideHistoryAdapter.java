/*
 * Adapter listing past rides. Each row shows the time, pickup, destination and cost in Rwf.
 * Tapping a row starts TripHistoryDetails with all of the ride's fields as intent extras, using
 * the Context given to the constructor.
 */
package rw.vw.communitycarsharing.views.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.activity.TripHistoryDetails;
import rw.vw.communitycarsharing.models.SingleRideHistory;

public class RideHistoryAdapter extends RecyclerView.Adapter<RideHistoryAdapter.MyViewHolder> {

    private List<SingleRideHistory> myList;
    /**
     * Used only to start TripHistoryDetails when a row is tapped.
     */
    private Context context;

    public RideHistoryAdapter(Context context, List<SingleRideHistory> myList) {
        this.context = context;
        this.myList = myList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ride_history_item, parent, false);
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
        private TextView pickup_text;
        private TextView destination_text;
        private TextView ride_cost;

        public MyViewHolder(View view) {
            super(view);
            ride_time = view.findViewById(R.id.ride_history_time);
            pickup_text = view.findViewById(R.id.ride_history_pickup);
            destination_text = view.findViewById(R.id.ride_history_destination);
            ride_cost = view.findViewById(R.id.ride_history_cost);
        }

        public void bind(final SingleRideHistory ride) {
            ride_time.setText(ride.getFormatted_time());
            pickup_text.setText(ride.getPickup_text());
            destination_text.setText(ride.getDestination_text());
            // The cost string must parse as a number; it is shown rounded to a whole amount with
            // thousands separators, so "12500.6" becomes "12,501 Rwf".
            ride_cost.setText(new DecimalFormat("#,###").format(Double.parseDouble(ride.getCost())) + " Rwf");

            // The whole row is clickable, and the click is rebound on every bind, so a recycled
            // row opens the ride it now shows.
            itemView.setOnClickListener(view -> {
                Intent intent = new Intent(context, TripHistoryDetails.class);
                // These extra keys must match the ones TripHistoryDetails reads; the cost is
                // passed as the raw string, not the formatted text.
                intent.putExtra("pickup_text", ride.getPickup_text());
                intent.putExtra("destination_text", ride.getDestination_text());
                intent.putExtra("car", ride.getCar());
                intent.putExtra("driver", ride.getDriver());
                intent.putExtra("formatted_time", ride.getFormatted_time());
                intent.putExtra("ref_number", ride.getRef_number());
                intent.putExtra("cost", ride.getCost());
                intent.putExtra("path", ride.getPath());
                intent.putExtra("pickup_lat", ride.getPickup_lat());
                intent.putExtra("pickup_lng", ride.getPickup_lng());
                intent.putExtra("destination_lat", ride.getDestination_lat());
                intent.putExtra("destination_lng", ride.getDestination_lng());
                context.startActivity(intent);
            });
        }
    }
}
