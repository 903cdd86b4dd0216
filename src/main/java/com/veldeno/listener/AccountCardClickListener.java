package com.veldeno.listener;

/**
 * A tap on an account card; position indexes the accounts, not the adapter rows.
 */
public interface AccountCardClickListener {
    void onAccountClick(int position);
}
