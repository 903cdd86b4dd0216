/*
 * Shows transaction history as a list of groups, where each outer row holds a nested RecyclerView
 * that lists one inner List of HistoryTransactionModel through a HistoryTransactionAdapter.
 * onCreateViewHolder inflates the group row and caches the inner RecyclerView. onBindViewHolder
 * builds a new inner adapter, which also receives the context, and a vertical LinearLayoutManager
 * each time a group is bound. getItemCount counts groups, so two groups of four transactions give
 * two outer rows.
 */
package com.veldeno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veldeno.R;
import com.veldeno.util.DividerDecoration;
import com.veldeno.model.HistoryTransactionModel;

import java.util.List;

public class TransactionHistoryAdapter extends RecyclerView.Adapter<TransactionHistoryAdapter.TransactionHistoryViewHolder> {

    private Context context;
    private List<List<HistoryTransactionModel>> rows;

    public TransactionHistoryAdapter(Context context, List<List<HistoryTransactionModel>> rows) {
        this.context = context;
        this.rows = rows;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    public class TransactionHistoryViewHolder extends RecyclerView.ViewHolder {

        private RecyclerView innerRecyclerView;

        public TransactionHistoryViewHolder(View view) {
            super(view);

            innerRecyclerView = view.findViewById(R.id.rvInnerHistoryTransection);

        }
    }

    @Override
    public void onBindViewHolder(TransactionHistoryViewHolder holder, int position) {
        // position indexes whole groups, and the entries inside a group are laid out only by the
        // inner adapter.
        List<HistoryTransactionModel> innerList = rows.get(position);
        HistoryTransactionAdapter innerAdapter = new HistoryTransactionAdapter( innerList, context);
        // Each bind replaces the layout manager from any earlier binding of this recycled holder.
        holder.innerRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        // A recycled holder already has its divider.
        if (holder.innerRecyclerView.getItemDecorationCount() == 0)
            holder.innerRecyclerView.addItemDecoration(new DividerDecoration(context));
        holder.innerRecyclerView.setAdapter(innerAdapter);
    }

    @Override
    public TransactionHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_history_transection, parent, false);
        return new TransactionHistoryViewHolder(view);
    }
}
