/*
 * Each function passes its first argument as the receiver of the same-named extension and returns
 * that call's result, holding no state. The Fragment forms keep the extension's detached-fragment
 * behaviour: the error and warning dialogs do nothing, while the others throw through a cast,
 * requireActivity or requireContext.
 */
package com.veldeno.util

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

// The extensions of UiExtensions.kt in the static form that the screens call them in (a file of their own, as
// their JVM signatures equal the extensions').
fun hideView(view: View) = view.hideView()
fun showView(view: View) = view.showView()
fun setViewInvisible(view: View, invisible: Boolean) = view.setViewInvisible(invisible)
fun dpToPx(value: Int, context: Context) = value.dpToPx(context)
fun dpToPixels(value: Float, context: Context) = value.dpToPixels(context)
/**
 * The extension casts activity to AppCompatActivity, so a detached fragment throws here.
 */
fun hideKeyboard(fragment: Fragment) = fragment.hideKeyboard()
fun isSmsEnabled(activity: Activity) = activity.isSmsEnabled()
/**
 * requireActivity throws when detached; otherwise the stored sms_is_enable setting decides.
 */
fun isSmsEnabled(fragment: Fragment) = fragment.isSmsEnabled()
fun showSmsNotEnabledDialog(activity: Activity, onDismiss: (Boolean) -> Unit) = activity.showSmsNotEnabledDialog(onDismiss)
fun showSmsNotEnabledDialog(fragment: Fragment, onDismiss: (Boolean) -> Unit) = fragment.showSmsNotEnabledDialog(onDismiss)
fun showUseSmsDialog(activity: Activity, onDismiss: (Boolean) -> Unit) = activity.showUseSmsDialog(onDismiss)
fun showUseSmsDialog(fragment: Fragment, onDismiss: (Boolean) -> Unit) = fragment.showUseSmsDialog(onDismiss)
fun showErrorDialog(activity: AppCompatActivity, source: String?, onPositiveClicked: () -> Unit) = activity.showErrorDialog(source, onPositiveClicked)
fun showErrorDialog(fragment: Fragment, source: String?, onPositiveClicked: () -> Unit) = fragment.showErrorDialog(source, onPositiveClicked)
fun showSuccessDialog(fragment: Fragment, source: String?, onPositiveClicked: () -> Unit) = fragment.showSuccessDialog(source, onPositiveClicked)
/**
 * Always passes a null source, so the dialog's previousDialogSource is null.
 */
fun showWarningDialog(fragment: Fragment, sequence: CharSequence?, onDismiss: (Boolean) -> Unit) = fragment.showWarningDialog(sequence, null, onDismiss)
/**
 * filter names a single action, which the extension wraps in an IntentFilter.
 */
fun registerReceiver(fragment: Fragment, receiver: BroadcastReceiver, filter: String) = fragment.registerReceiver(receiver, filter)
fun unregisterReceiver(fragment: Fragment, receiver: BroadcastReceiver) = fragment.unregisterReceiver(receiver)
/**
 * A detached fragment throws at the cast before any fingerprint check or dialog starts.
 */
fun verifyFingerprintOrPasscode(fragment: Fragment, onResult: (Boolean) -> Unit) = fragment.verifyFingerprintOrPasscode(onResult)
/**
 * The fragment argument is not used by the extension; run still fires 10 ms later even if the
 * fragment is gone.
 */
fun postDelayed(fragment: Fragment, run: () -> Unit) = fragment.postDelayed(run)
fun hideKeyboard(activity: AppCompatActivity) = activity.hideKeyboard()
fun showSuccessDialog(activity: AppCompatActivity, source: String?, onPositiveClicked: () -> Unit) = activity.showSuccessDialog(source, onPositiveClicked)
/**
 * A null view falls back to the activity's current focus, and nothing happens if neither exists.
 */
fun showKeyboard(activity: AppCompatActivity, view: View?) = activity.showKeyboard(view)
