package com.veldeno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veldeno.R;
import com.veldeno.model.NotificationModel;

import java.util.List;

/**
 * One notification per row. The list is held by reference, must be non-null, and is the same list
 * NotificationGroupAdapter hands over for one group.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

    private Context context;
    private List<NotificationModel> notifications;

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {
        NotificationModel notificationModel = notifications.get(position);
        // Only the text and converted date are shown; other model fields are ignored here.
        holder.notificationText.setText(notificationModel.getNotification());
        holder.notificationDate.setText(notificationModel.getConvertDate());
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row; the parent only supplies
        // layout params.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_inner_notification, viewGroup, false);
        NotificationViewHolder viewHolder = new NotificationViewHolder(view);
        return viewHolder;
    }


    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public class NotificationViewHolder extends RecyclerView.ViewHolder {
        private TextView notificationText, notificationDate;

        public NotificationViewHolder(View v) {
            super(v);

            // Both ids must exist in row_inner_notification, or the binds above throw on a null
            // view.
            notificationText = v.findViewById(R.id.txtNotification);
            notificationDate = v.findViewById(R.id.txtNotificationDate);
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public NotificationAdapter(Context context,
                               List<NotificationModel> notifications) {
        this.context = context;
        this.notifications = notifications;
    }
}
