/*
 * Shows AccountService entries in a RecyclerView, one row per account with its friendly name and
 * username. onCreateViewHolder inflates the row, and the holder looks up its two text views once.
 * onBindViewHolder fills those views for a position and attaches a click handler that sends the
 * account's numeric id and row position to the AccountClickListener. The list is held by
 * reference, so the item count follows its current size.
 */
package com.veldeno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veldeno.R;
import com.veldeno.model.AccountService;
import com.veldeno.listener.AccountClickListener;

import java.util.ArrayList;

public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.AccountViewHolder> {

    private Context context;
    private AccountClickListener listener;
    ArrayList<AccountService> accounts;

    public AccountAdapter(Context context, ArrayList<AccountService> accounts, AccountClickListener listener) {
        this.context = context;
        this.accounts = accounts;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    public class AccountViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private TextView detailView;

        public AccountViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.txtAccountName);
            detailView = itemView.findViewById(R.id.txtAccountDetail);
        }
    }

    @Override
    public void onBindViewHolder(AccountViewHolder holder, final int position) {
        final AccountService account = accounts.get(position);
        holder.nameView.setText(account.getFriendlyName());
        // Concatenating with the empty string turns the username into text whatever its type, and
        // a null username appears as the word null.
        holder.detailView.setText("" + account.getUsername());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The id is parsed only when the row is clicked, so an id that is not a
                    // decimal integer throws NumberFormatException at click time rather than when
                    // the row is bound.
                    listener.onAccountClick(Integer.parseInt(account.getId()), position);
                }
            }
        });
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_account_detail, parent, false);
        return new AccountViewHolder(view);
    }
}
