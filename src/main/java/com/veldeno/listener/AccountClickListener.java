package com.veldeno.listener;

/**
 * A tap on an account in the top-up account picker: the account's id and its list position.
 */
public interface AccountClickListener {
    default void onAccountClick(int accountId, int position) { onServiceSelected(accountId, position); }

    void onServiceSelected(int accountId, int position);
}
