package com.veldeno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veldeno.R;
import com.veldeno.util.DividerDecoration;
import com.veldeno.model.PendingOrdersModel;

import java.util.List;

/**
 * Outer list: each row is one group and holds its own inner RecyclerView of pending orders. An
 * empty group still produces a row.
 */
public class PendingOrdersGroupAdapter extends
        RecyclerView.Adapter<PendingOrdersGroupAdapter.PendingOrdersGroupViewHolder> {

    private Context context;
    private List<List<PendingOrdersModel>> pendingOrderGroups;

    @Override
    public int getItemCount() {
        return pendingOrderGroups.size();
    }

    @Override
    public void onBindViewHolder(PendingOrdersGroupViewHolder pendingOrdersGroupViewHolder, int position) {
        List<PendingOrdersModel> groupList = pendingOrderGroups.get(position);

        //Createing the RecyclerView
        PendingOrdersAdapter pendingOrdersAdapter = new PendingOrdersAdapter(groupList);
        // The layout manager uses the context given to this adapter, not the row's own view
        // context.
        pendingOrdersGroupViewHolder.pendingOrderRecyclerView
                .setLayoutManager(new LinearLayoutManager(context));
        // A recycled row already has its divider.
        if (pendingOrdersGroupViewHolder.pendingOrderRecyclerView.getItemDecorationCount() == 0)
            pendingOrdersGroupViewHolder.pendingOrderRecyclerView
                    .addItemDecoration(new DividerDecoration(context));
        pendingOrdersGroupViewHolder.pendingOrderRecyclerView.setAdapter(pendingOrdersAdapter);
    }

    @Override
    public PendingOrdersGroupViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // row_pending_order must contain rvInnerPendingOrder, or the holder's field is null and
        // binding throws.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_pending_order, viewGroup, false);
        PendingOrdersGroupViewHolder pendingOrdersGroupViewHolder =
                new PendingOrdersGroupViewHolder(view);
        return pendingOrdersGroupViewHolder;
    }


    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public class PendingOrdersGroupViewHolder extends RecyclerView.ViewHolder {
        private RecyclerView pendingOrderRecyclerView;

        public PendingOrdersGroupViewHolder(View v) {
            super(v);

            pendingOrderRecyclerView = v.findViewById(R.id.rvInnerPendingOrder);
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public PendingOrdersGroupAdapter(Context context,
                                     List<List<PendingOrdersModel>> pendingOrderGroups) {
        this.context = context;
        this.pendingOrderGroups = pendingOrderGroups;
    }
}
