/*
 * RecyclerView adapter that shows one row of text per recent destination. Tapping the text reports
 * that destination to the click listener, and tapping the remove icon reports it to the remove
 * listener. The adapter keeps the caller's list object, so the caller does any removal and
 * notifies the adapter.
 */
package rw.vw.communitycarsharing.views.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.models.SingleRecentDestination;

public class RecentDestinationAdapter extends RecyclerView.Adapter<RecentDestinationAdapter.MyViewHolder> {

    /**
     * Holds the same list object the caller passed in, not a copy; changes to it show once the
     * caller notifies the adapter.
     */
    private List<SingleRecentDestination> myList;
    private final OnItemClickListener listener;
    private final OnItemRemoveListener remove_listener;

    public RecentDestinationAdapter(List<SingleRecentDestination> myList, OnItemClickListener listener, OnItemRemoveListener remove_listener) {
        this.myList = myList;
        this.listener = listener;
        this.remove_listener = remove_listener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recent_destination_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Rows are drawn straight from the list by position, so the list must not shrink without a
        // notify call.
        holder.bind(myList.get(position));
    }

    @Override
    public int getItemCount() {
        return myList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView destination_text;
        private ImageView remove_destination;

        public MyViewHolder(View view) {
            super(view);
            destination_text = view.findViewById(R.id.recent_destination_text);
            remove_destination = view.findViewById(R.id.remove_recent_destination);
        }

        public void bind(final SingleRecentDestination destination) {
            destination_text.setText(destination.getDestination_text());
            // Listeners are set again on every bind because holders are recycled; each lambda
            // captures this row's destination, so a recycled row never reports its previous item.
            destination_text.setOnClickListener(view -> listener.onItemClick(destination));
            remove_destination.setOnClickListener(view -> remove_listener.onItemRemove(destination));
        }
    }

    public interface OnItemClickListener {
        void onItemClick(SingleRecentDestination item);
    }

    public interface OnItemRemoveListener {
        void onItemRemove(SingleRecentDestination item);
    }
}
