/*
 * Binds each HistoryPaymentModel to a row inflated from row_inner_history_payment_list. Each
 * holder looks up its six TextViews once when it is created. onBindViewHolder then copies the
 * model's strings at that position into them. The row count always follows the backing list's
 * current size.
 */
package com.veldeno.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veldeno.R;
import com.veldeno.model.HistoryPaymentModel;

import java.util.List;

/**
 * Plain list of payment history rows, one layout per entry.
 */
public class HistoryPaymentAdapter extends RecyclerView.Adapter<HistoryPaymentAdapter.PaymentHistoryHolder> {

    List<HistoryPaymentModel> paymentList;

    public HistoryPaymentAdapter(List<HistoryPaymentModel> paymentList) {
        // The list is kept by reference, so changes to it must be followed by a notify call.
        this.paymentList = paymentList;
    }

    @Override
    public int getItemCount() {
        // Read on every layout pass, so rows added to or removed from the shared list show up only
        // after a notify call.
        return paymentList.size();
    }

    @Override
    public void onBindViewHolder(PaymentHistoryHolder holder, final int position) {

        // The model at this position supplies every text on the row; no view state is carried
        // between binds.
        HistoryPaymentModel model = paymentList.get(position);

        holder.dateNumberText.setText(model.getDateNumber());
        holder.monthText.setText(model.getMonthName());
        holder.paymentNameText.setText(model.getPaymentName());
        holder.paymentDateText.setText(model.getPaymentDate());
        // The amount and its currency type go into separate views.
        holder.amountText.setText(model.getPaymentCurrencyAmount());
        holder.currencyText.setText(model.getPaymentCurrencyType());
    }

    @Override
    public PaymentHistoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflates with the parent's context and attachToRoot false, so RecyclerView adds the row
        // itself.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.row_inner_history_payment_list, parent, false);
        return new PaymentHistoryHolder(view);
    }

    public class PaymentHistoryHolder extends RecyclerView.ViewHolder {

        /**
         * Stored once per holder, so recycled rows are rebound without repeating the view lookups.
         */
        public TextView dateNumberText, monthText, paymentNameText, paymentDateText, amountText, currencyText;

        public PaymentHistoryHolder(View itemView) {
            super(itemView);

            // Each id must exist in row_inner_history_payment_list, or the matching field is null
            // when onBindViewHolder sets its text.
            dateNumberText = itemView.findViewById(R.id.tvDateNumber);
            monthText = itemView.findViewById(R.id.tvMonth);
            paymentNameText = itemView.findViewById(R.id.tvPaymentName);
            paymentDateText = itemView.findViewById(R.id.tvPaymentDate);
            amountText = itemView.findViewById(R.id.tvCurrencyAmount);
            currencyText = itemView.findViewById(R.id.tvCurrencyType);
        }
    }

}
