package com.veldeno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veldeno.R;
import com.veldeno.util.DividerDecoration;
import com.veldeno.model.NotificationModel;

import java.util.List;

/**
 * Outer list: each row is one group and holds its own inner RecyclerView of notifications. Empty
 * groups still produce a row with an empty inner list.
 */
public class NotificationGroupAdapter extends
        RecyclerView.Adapter<NotificationGroupAdapter.NotificationGroupViewHolder> {

    private Context context;
    private List<List<NotificationModel>> notificationGroups;

    @Override
    public int getItemCount() {
        return notificationGroups.size();
    }

    @Override
    public void onBindViewHolder(NotificationGroupViewHolder notificationGroupViewHolder, int position) {
        List<NotificationModel> groupList = notificationGroups.get(position);

        //Createing the RecyclerView
        NotificationAdapter notificationAdapter = new NotificationAdapter(context, groupList);
        // The layout manager uses the context given to this adapter, not the row's own view
        // context.
        notificationGroupViewHolder.notificationRecyclerView
                .setLayoutManager(new LinearLayoutManager(context));
        // A recycled row already has its divider.
        if (notificationGroupViewHolder.notificationRecyclerView.getItemDecorationCount() == 0)
            notificationGroupViewHolder.notificationRecyclerView
                    .addItemDecoration(new DividerDecoration(context));
        notificationGroupViewHolder.notificationRecyclerView.setAdapter(notificationAdapter);
    }

    @Override
    public NotificationGroupViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // row_notification must contain rvInnerNotification, or the holder's field is null and
        // binding throws.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_notification, viewGroup, false);
        NotificationGroupViewHolder notificationGroupViewHolder =
                new NotificationGroupViewHolder(view);
        return notificationGroupViewHolder;
    }


    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public class NotificationGroupViewHolder extends RecyclerView.ViewHolder {
        private RecyclerView notificationRecyclerView;

        public NotificationGroupViewHolder(View v) {
            super(v);

            notificationRecyclerView = v.findViewById(R.id.rvInnerNotification);
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public NotificationGroupAdapter(Context context,
                                    List<List<NotificationModel>> notificationGroups) {
        this.context = context;
        this.notificationGroups = notificationGroups;
    }
}
