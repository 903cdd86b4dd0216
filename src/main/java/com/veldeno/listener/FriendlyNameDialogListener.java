/*
 * Chains the friendly-name result through three names in turn, so an implementer overriding any
 * one link receives it unless an earlier link is overridden.
 */
package com.veldeno.listener;

/**
 * DialogSourceListener under the other names its implementers use.
 */
public interface FriendlyNameDialogListener extends DialogSourceListener {
    @Override
    default void onFriendlyNameResult(boolean ok, String name, String source) { onFriendlyNameConfirmed(ok, name, source); }

    default void onFriendlyNameConfirmed(boolean ok, String name, String source) { onFriendlyNameRequested(ok, name, source); }

    /**
     * The last link does nothing, so an implementer overriding none of the three ignores the
     * result.
     */
    default void onFriendlyNameRequested(boolean ok, String name, String source) { }
}
