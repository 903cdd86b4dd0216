package com.veldeno.utils

import androidx.fragment.app.Fragment
import com.veldeno.R
import com.veldeno.util.AppUtils
import com.veldeno.util.isSmsEnabled
import com.veldeno.util.showErrorDialog
import com.veldeno.util.showSmsNotEnabledDialog
import com.veldeno.util.showUseSmsDialog
import com.veldeno.util.showWarningDialog

fun Fragment.isNetworkConnected(): Boolean = AppUtils.isOnline(requireContext())

/** Runs the block only while the fragment is attached; an exception it throws is logged, not raised. */
fun Fragment.runSafely(block: () -> Unit) {
    if (!isAdded) return
    try {
        block()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/** Hands the block whether the device is online. */
fun Fragment.runWithNetworkCheck(block: (Boolean) -> Unit) = block(isNetworkConnected())

/** A yes / cancel warning; dialogAction gets true for yes. */
fun Fragment.showConfirmDialog(message: CharSequence, dialogAction: (Boolean) -> Unit) = showWarningDialog(message, null, dialogAction)

fun Fragment.showNoNetworkDialog(onDismiss: () -> Unit) = showErrorDialog(getString(R.string.internet_error), onDismiss)

/** Offers to send a request that failed offline by SMS (onResult gets true to send); with SMS off, says so. */
fun Fragment.confirmOfflineSms(onResult: (Boolean) -> Unit) =
    if (isSmsEnabled()) showUseSmsDialog(onResult) else showSmsNotEnabledDialog { onResult(false) }
