package com.veldeno.listener;

/**
 * Results of the voucher dialog: the entered voucher with the dialog's source, or a tap on the
 * "damaged voucher" link.
 */
public interface VoucherDialogListener {
    void onDismissedValidateEnterVoucher(boolean ok, String voucher, String source);

    void onDamagedVouchersClicked(String source);
}
