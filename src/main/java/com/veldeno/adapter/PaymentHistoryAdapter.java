/*
 * Shows payment history as a list of groups, where each outer row holds a nested RecyclerView that
 * lists one inner List of HistoryPaymentModel through a HistoryPaymentAdapter. onCreateViewHolder
 * inflates the group row and caches the inner RecyclerView. onBindViewHolder builds a new inner
 * adapter and vertical LinearLayoutManager for that group on every bind. getItemCount counts
 * groups, not payments, so three groups of five payments give three outer rows.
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
import com.veldeno.model.HistoryPaymentModel;

import java.util.List;

public class PaymentHistoryAdapter extends RecyclerView.Adapter<PaymentHistoryAdapter.PaymentHistoryViewHolder> {

    private Context context;
    private List<List<HistoryPaymentModel>> rows;

    public PaymentHistoryAdapter(Context context, List<List<HistoryPaymentModel>> rows) {
        this.context = context;
        this.rows = rows;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    public class PaymentHistoryViewHolder extends RecyclerView.ViewHolder {

        private RecyclerView innerRecyclerView;

        public PaymentHistoryViewHolder(View view) {
            super(view);

            innerRecyclerView = view.findViewById(R.id.rvInnerHistoryPayment);

        }
    }

    @Override
    public void onBindViewHolder(PaymentHistoryViewHolder holder, int position) {
        List<HistoryPaymentModel> innerList = rows.get(position);
        HistoryPaymentAdapter innerAdapter = new HistoryPaymentAdapter(innerList);
        // A new layout manager is set on each bind, replacing the one left from any earlier
        // binding of this recycled holder.
        holder.innerRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        // A recycled holder already has its divider.
        if (holder.innerRecyclerView.getItemDecorationCount() == 0)
            holder.innerRecyclerView.addItemDecoration(new DividerDecoration(context));
        holder.innerRecyclerView.setAdapter(innerAdapter);
    }

    @Override
    public PaymentHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_history_payment, parent, false);
        return new PaymentHistoryViewHolder(view);
    }
}
