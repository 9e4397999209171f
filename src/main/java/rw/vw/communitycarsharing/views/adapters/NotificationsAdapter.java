/*
 * Lists notifications as notification_item rows, each showing the date and short message of a
 * SingleNotification, and passes the tapped notification to an OnItemClickListener. It keeps no
 * Context because no images are loaded; the inflater comes from the parent view.
 */
package rw.vw.communitycarsharing.views.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import rw.vw.communitycarsharing.R;
import rw.vw.communitycarsharing.models.SingleNotification;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.MyViewHolder> {

    private List<SingleNotification> myList;

    private final OnItemClickListener listener;

    public NotificationsAdapter(List<SingleNotification> myList, OnItemClickListener listener) {
        this.myList = myList;
        this.listener = listener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notification_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // The item is fetched by position at bind time from the same list getItemCount measures,
        // so the list must not change without notifying the adapter.
        holder.bind(myList.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return myList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView notification_date;
        private TextView notification_message;

        public MyViewHolder(View view) {
            super(view);
            notification_date = view.findViewById(R.id.notification_date);
            notification_message = view.findViewById(R.id.notification_message);
        }

        public void bind(final SingleNotification notification, final OnItemClickListener listener) {

            notification_date.setText(notification.getNotification_date());
            // Only the short message is shown in the row.
            notification_message.setText(notification.getShort_message());

            // The whole row is the click target, and setting the listener on every bind makes a
            // recycled row report the notification it now shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(notification);
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(SingleNotification item);
    }
}
