package com.veldeno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veldeno.R;
import com.veldeno.model.HistoryTransactionModel;

import java.util.List;

/**
 * One row per HistoryTransactionModel. The constructor keeps the caller's list itself, so it must
 * be non-null, and later edits to it only show after the adapter is notified.
 */
public class HistoryTransactionAdapter extends RecyclerView.Adapter<HistoryTransactionAdapter.HistoryTransactionViewHolder> {

    private List<HistoryTransactionModel> transactions;
    private Context context;

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    @Override
    public void onBindViewHolder(HistoryTransactionViewHolder holder, int position) {
        HistoryTransactionModel transactionModel = transactions.get(position);
        // Each row fills four text views straight from the model getters, with no formatting done
        // here.
        holder.dateNumber.setText(transactionModel.getDateNumber());
        holder.month.setText(transactionModel.getMonthName());
        holder.transactionName.setText(transactionModel.getTransactionName());
        holder.transactionDate.setText(transactionModel.getConvertDate());
    }

    @Override
    public HistoryTransactionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches rows itself; the parent is still
        // passed so the row gets its layout params.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_inner_history_transaction_list, viewGroup, false);
        HistoryTransactionViewHolder viewHolder = new HistoryTransactionViewHolder(view);
        return viewHolder;
    }


    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public class HistoryTransactionViewHolder extends RecyclerView.ViewHolder {
        public TextView dateNumber, month, transactionName, transactionDate;

        public HistoryTransactionViewHolder(View v) {
            super(v);

            // These ids must exist in row_inner_history_transaction_list, or findViewById returns
            // null and binding throws.
            dateNumber = v.findViewById(R.id.tvDateNumber);
            month = v.findViewById(R.id.tvMonth);
            transactionName = v.findViewById(R.id.tvTransactionName);
            transactionDate = v.findViewById(R.id.tvTransactionDate);
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public HistoryTransactionAdapter(List<HistoryTransactionModel> transactions,
                                     Context context) {
        this.transactions = transactions;
        this.context = context;
    }
}
