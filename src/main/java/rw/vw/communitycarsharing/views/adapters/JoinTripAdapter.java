/*
 * Lists suggested trips a user can join, one suggested_trip_item row per SingleJoinTrip, showing
 * time, pickup, destination and the owner's name and round avatar. The only action is the Join
 * button, which hands that row's trip to the OnItemClickListener given at construction. Rows read
 * the caller's list without copying it, so later changes to it need a notify call on the adapter.
 */
package rw.vw.communitycarsharing.views.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.models.SingleJoinTrip;
import rw.vw.communitycarsharing.utils.AppConstants;

public class JoinTripAdapter extends RecyclerView.Adapter<JoinTripAdapter.MyViewHolder> {

    private List<SingleJoinTrip> myList;
    private Context context;

    private final OnItemClickListener listener;

    public JoinTripAdapter(Context context, List<SingleJoinTrip> myList, OnItemClickListener listener) {
        this.context = context;
        this.myList = myList;
        this.listener = listener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.suggested_trip_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // The listener is passed on each bind so a recycled holder's button always refers to the
        // trip it currently shows.
        holder.bind(myList.get(position), listener);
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
        private Button joinTrip;

        public MyViewHolder(View view) {
            super(view);
            ride_time = view.findViewById(R.id.ride_time);
            pickup_text_field = view.findViewById(R.id.pickup_text_field);
            destination_text_field = view.findViewById(R.id.destination_text_field);
            owner_name = view.findViewById(R.id.owner_name);
            owner_avatar = view.findViewById(R.id.owner_avatar);
            joinTrip = view.findViewById(R.id.joinTrip);
        }

        public void bind(final SingleJoinTrip suggestion, final OnItemClickListener listener) {

            // The model already supplies a formatted time string; nothing here parses or formats
            // it.
            ride_time.setText(suggestion.getFormatted_time());
            pickup_text_field.setText(suggestion.getPickup_text());
            destination_text_field.setText(suggestion.getDestination_text());
            owner_name.setText(suggestion.getOwner_name());

            // The model's avatar value is appended to AppConstants.PICTURES_HOST to build the full
            // URL; the avatar drawable shows while loading and circleCropTransform clips the
            // result to a circle.
            Glide.with(context)
                    .load(AppConstants.PICTURES_HOST + suggestion.getOwner_avatar())
                    .apply(RequestOptions.circleCropTransform()
                            .placeholder(R.drawable.avatar))
                    .into(owner_avatar);

            // Each bind replaces the previous listener, and the captured final suggestion makes
            // the tap report this row's trip rather than one the holder showed earlier.
            joinTrip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(suggestion);
                }
            });

        }
    }

    /**
     * The handler receives the whole trip object, not its position in the list.
     */
    public interface OnItemClickListener {
        void onItemClick(SingleJoinTrip item);
    }
}
