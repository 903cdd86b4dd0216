package com.veldeno.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veldeno.R;
import com.veldeno.model.PendingOrdersModel;

import java.util.List;

/**
 * One pending order per row. The list is kept by reference and must be non-null;
 * NotificationGroupAdapter's counterpart passes one group's list here.
 */
public class PendingOrdersAdapter extends RecyclerView.Adapter<PendingOrdersAdapter.PendingOrdersViewHolder> {

    private List<PendingOrdersModel> pendingOrders;

    @Override
    public int getItemCount() {
        return pendingOrders.size();
    }

    @Override
    public void onBindViewHolder(PendingOrdersViewHolder holder, int position) {
        PendingOrdersModel pendingOrdersModel = pendingOrders.get(position);
        // All five fields go straight into setText, so the row shows exactly what the model holds.
        holder.dateNumber.setText(pendingOrdersModel.getDateNumber());
        holder.month.setText(pendingOrdersModel.getMonthName());
        holder.pendingOrderName.setText(pendingOrdersModel.getPendingOrdersName());
        holder.pendingOrderDate.setText(pendingOrdersModel.getPendingOrdersDate());
        holder.pendingOrderStatus.setText(pendingOrdersModel.getPendingOrdersStatus());
    }

    @Override
    public PendingOrdersViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row; the parent only supplies
        // layout params.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_inner_pending_order_list, viewGroup, false);
        PendingOrdersViewHolder viewHolder = new PendingOrdersViewHolder(view);
        return viewHolder;
    }


    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public class PendingOrdersViewHolder extends RecyclerView.ViewHolder {
        public TextView dateNumber,month,pendingOrderName,pendingOrderDate,pendingOrderStatus;

        public PendingOrdersViewHolder(View v) {
            super(v);

            // Every id must exist in row_inner_pending_order_list, or findViewById returns null
            // and binding throws.
            dateNumber = v.findViewById(R.id.tvDateNumber);
            month = v.findViewById(R.id.tvMonth);
            pendingOrderName = v.findViewById(R.id.tvPendingOrderName);
            pendingOrderDate = v.findViewById(R.id.tvPendingOrderDate);
            pendingOrderStatus = v.findViewById(R.id.tvPendingOrderStatus);
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public PendingOrdersAdapter(List<PendingOrdersModel> pendingOrders) {
        this.pendingOrders = pendingOrders;
    }
}
