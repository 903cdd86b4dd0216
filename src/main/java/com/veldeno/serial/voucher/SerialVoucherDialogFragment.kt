/*
 * Shows a dialog where the user enters a serial number and a voucher code in a PIN grid, then
 * submits both with the account's identity params through the view model, passes the result string
 * to onSuccess and dismisses. onActivityCreated reads the lengths and the missing-digit limit from
 * preferences and wires every listener, so it needs the inflated view. The text and focus
 * listeners call refreshSubmitState, refreshPinState and moveIndicator to keep the submit button,
 * X button and error text matched to both fields. A complete serial whose leading value is under
 * 22 disables the PIN grid, and submitting then shows a warning that can open a web page instead
 * of sending a request. Form state from the view model drives the progress dialog, the error
 * dialog or toast, and success.
 */
package com.veldeno.serial.voucher

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer

import com.chaos.view.PinView
import com.veldeno.R
import com.veldeno.fragments.account_details.AccountDetailsViewModel
import com.veldeno.model.AccountService
import com.veldeno.shared.failure.ResponseFailure
import com.veldeno.shared.state.FormError
import com.veldeno.shared.state.FormLoading
import com.veldeno.shared.state.FormState
import com.veldeno.shared.state.FormSuccess
import com.veldeno.util.ActionCallback
import com.veldeno.util.DialogHelper
import com.veldeno.util.PrefStore
import com.veldeno.util.dpToPixels
import com.veldeno.util.hideKeyboard
import com.veldeno.util.hideView
import com.veldeno.util.onTextChanged as onPinTextChanged
import com.veldeno.util.onTextChanged
import com.veldeno.util.setOnSubmitListener
import com.veldeno.util.showErrorDialog
import com.veldeno.util.showView

import org.koin.androidx.viewmodel.ext.android.getViewModel

import java.util.Locale

import net.cachapa.expandablelayout.ExpandableLayout

class SerialVoucherDialogFragment constructor(
        private val account: AccountService,
        private val onSuccess: (String) -> Unit
) : DialogFragment() {
    /**
     * Defaults stay in use until onActivityCreated overwrites them from preferences.
     * maxMissingDigits is the count of X characters at which the PIN error text appears.
     */
    private var maxMissingDigits: Int = 6
    private var serialLength: Int = 13

    /**
     * Resolved lazily through Koin on first access, which happens when onActivityCreated observes
     * formState.
     */
    val model: AccountDetailsViewModel by lazy {
        getViewModel(AccountDetailsViewModel::class)
    }

    /**
     * Built on first use because requireContext needs an attached fragment. onFormStateChanged
     * shows it during FormLoading and dismisses it on any other state.
     */
    private val progressDialog: ProgressDialog by lazy {
        ProgressDialog(requireContext()).also {
            it.setMessage(getString(R.string.api_loader_msg))
            it.isIndeterminate = true
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val pref = PrefStore.getLttPreferences(requireContext())

        // The text views, the length filter and the PIN layout below all depend on these values,
        // so they are read before any of those are set.
        maxMissingDigits = pref.getInt("PREF_DVC_MAX_MISSING_DIGITS", 6)
        serialLength = pref.getInt("PREF_DVC_SERIAL_LENGTH", 13)

        requireView().findViewById<TextView>(R.id.serialMaxLengthTv).text = "0/$serialLength"
        requireView().findViewById<TextView>(R.id.infoTv).text = getString(R.string.dvc_extra_info_message, maxMissingDigits.toString())

        requireView().findViewById<EditText>(R.id.serialNumberEt).apply {
            // Typing is capped at serialLength, so the full-length checks in the text listener
            // fire only when the serial is exactly complete.
            filters = arrayOf(InputFilter.LengthFilter(serialLength))
        }

        requireView().findViewById<PinView>(R.id.pinView).also {
            // Posted so the view has been measured, since its width is zero before layout.
            // Example: width 650, spacing 10 and 13 items give (650 - 130) / 13 = 40 px per box
            // and a height of 60 px.
            it.post {
                it.alpha = 0.3f
                it.itemCount = pref.getInt("PREF_DVC_VOUCHER_LENGTH", 13)
                it.itemWidth = ((it.width - (it.itemSpacing * it.itemCount)) / it.itemCount)
                it.itemHeight = (it.itemWidth * 1.5).toInt()
                moveIndicator(it.text.toString().length)
            }
        }

        //Dialog Buttons Events
        requireView().findViewById<ImageView>(R.id.closeDvcIv).setOnClickListener { onCancelClicked(it) }

        //Pin Events
        requireView().findViewById<PinView>(R.id.pinView).also {
            it.setOnFocusChangeListener { v, hasFocus -> onPinFocusChanged(v, hasFocus) }
            // Submit state is refreshed first, then the X button and indicator. The keyboard hides
            // once every box is filled.
            it.onPinTextChanged {
                refreshSubmitState()
                refreshPinState(it)
                if (it.length == requireView().findViewById<PinView>(R.id.pinView).itemCount) {
                    hideKeyboard()
                }
            }
        }

        //Serial Number Events
        requireView().findViewById<EditText>(R.id.serialNumberEt).also {
            // The keyboard submit action clicks the button only when refreshSubmitState has
            // enabled it.
            it.setOnSubmitListener {
                val submitBtn = requireView().findViewById<TextView>(R.id.submitBtn)
                if (submitBtn.isEnabled) submitBtn.callOnClick()
            }
            it.onTextChanged {
                requireView().findViewById<TextView>(R.id.serialMaxLengthTv).text = "${it.length}/$serialLength"

                // Toggle PIN field
                requireView().findViewById<PinView>(R.id.pinView).apply {
                    // validateSerialYear returns null for an incomplete serial, so the PIN stays
                    // enabled until the serial is full and turns off only on true. A full serial
                    // starting 21 disables it; 22 or more keeps it enabled.
                    isEnabled = validateSerialYear() == false
                    alpha = if(isEnabled) 1f else 0.3f

                     // When the serial is complete, focus moves to the PIN if it is usable;
                     // otherwise the keyboard is hidden.
                     if (requireView().findViewById<EditText>(R.id.serialNumberEt).text.length == serialLength){
                         if(isEnabled)
                            requestFocus()
                         else{
                             this@SerialVoucherDialogFragment.hideKeyboard()
                         }
                     }
                }
                refreshSubmitState()
            }
            it.setOnFocusChangeListener { v, hasFocus -> onSerialFocusChanged(v, hasFocus) }

        }

        //Expand Layout Events
        requireView().findViewById<LinearLayout>(R.id.expandLayout).setOnClickListener { onToggleClicked(it) }
        // Rotates the arrow from 90 degrees when collapsed to 270 when fully expanded, so it sits
        // at 180 halfway.
        requireView().findViewById<ExpandableLayout>(R.id.infoExpandable).setOnExpansionUpdateListener { expansionFraction, _ ->
            requireView().findViewById<ImageView>(R.id.arrowIv)
                    .rotation = (90 + 180 * expansionFraction)
        }

        //Image Button Events
        requireView().findViewById<ImageView>(R.id.xBtn).setOnClickListener { onClearPinClicked(it) }

        // Bound to viewLifecycleOwner so that state updates stop reaching this method once the
        // view is destroyed.
        model.formState.observe(viewLifecycleOwner, Observer { onFormStateChanged(it) })

        requireView().findViewById<TextView>(R.id.submitBtn).setOnClickListener { onSubmitClicked(it) }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dvc, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireContext(), R.style.MaterialDialogTheme).apply {
            window?.attributes?.windowAnimations = R.style.PauseDialogAnimation
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Appends an X as a placeholder for one digit, unless the grid is already full.
     * refreshPinState counts these X characters against maxMissingDigits.
     */
    private fun onClearPinClicked(v: View) {
        requireView().findViewById<PinView>(R.id.pinView).run {
            if (text.toString().length < this.itemCount) {
                setText("${text.toString()}X")
            }
        }
    }

    private fun onToggleClicked(v: View) {
        requireView().findViewById<ExpandableLayout>(R.id.infoExpandable).toggle()

    }

    private fun onCancelClicked(v: View) {
        dismiss()
    }

    private fun onSubmitClicked(v: View) {
        // Leaving the focused serial field shows the redirect warning itself (onSerialFocusChanged).
        val serialHadFocus = requireView().findViewById<EditText>(R.id.serialNumberEt).hasFocus()
        requireView().findViewById<EditText>(R.id.serialNumberEt).apply {
            clearFocus()
            this@SerialVoucherDialogFragment.hideKeyboard()
        }


        val pinView = requireView().findViewById<PinView>(R.id.pinView)
        // A disabled PIN means the serial leads to the warning rather than a request. The warning
        // is skipped here when the serial had focus, so it does not appear twice.
        if (!pinView.isEnabled) {
            if (!serialHadFocus) showRedirectWarning()
            return
        }

        // Copies the account's identity params and adds the serial and the lowercased voucher, so
        // X placeholders are sent as x.
        val params = HashMap<String, String>(account.identityParams).apply {
            put("serial_number", requireView().findViewById<EditText>(R.id.serialNumberEt).text.toString())
            put("voucher", pinView.text.toString().lowercase(Locale.ROOT))
        }
        model.submitVoucher(account.id, params)
    }

    /**
     * While focused, the line uses the primary color. On leaving, the X button hides and the line
     * turns the warning color if any box is empty, or green when all are full.
     */
    private fun onPinFocusChanged(v: View, hasFocus: Boolean) {
        requireView().findViewById<PinView>(R.id.pinView).also {
            val pinText = it.text.toString()
            if (hasFocus) {
                it.setLineColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
                refreshPinState(pinText)
            } else {
                requireView().findViewById<ImageView>(R.id.xBtn).hideView()
                if (pinText.length < it.itemCount) {
                    it.setLineColor(ContextCompat.getColor(requireContext(), R.color.light_warn))
                } else {
                    it.setLineColor(ContextCompat.getColor(requireContext(), R.color.green_c))
                }
            }
        }
    }

    private fun onSerialFocusChanged(v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            // Only true raises the warning. A null result for an incomplete serial and a false
            // result leave the dialog as it is.
            if (validateSerialYear() == true)
                showRedirectWarning()
        }
    }

    private fun showRedirectWarning() {
        DialogHelper.showConfirmDialog(
            requireContext(),
            getString(R.string.attantion_warning),
            getString(R.string.websiteDVCRedirectWarning),
            getString(R.string.ok_capital),
            object : ActionCallback {
                override fun onAccept() {
                    // Opens the page in whichever app handles ACTION_VIEW. Rejecting does nothing.
                    val redirectIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://vrs.isp.example"))
                    startActivity(redirectIntent)
                }

                override fun onReject() {}
            }
        )
    }


    // null until the serial is complete, true when its two leading digits are below 22
    private fun validateSerialYear(): Boolean? {
        val text = requireView().findViewById<EditText>(R.id.serialNumberEt).text
        // Parses the first two characters of the full serial as an integer. For example, a serial
        // beginning 19 gives 19 < 22, so the result is true.
        return if (text.length == serialLength)
            text.subSequence(0, 2).toString().toInt() < 22
        else null
    }

    private fun refreshPinState(pinText: String) {
        val pinView = requireView().findViewById<PinView>(R.id.pinView)
        // Only a partly filled grid shows the X button, and only while the X count stays under
        // maxMissingDigits. With the default of 6, five Xs keep the button and the sixth swaps it
        // for the error text. A full grid hides the button.
        if (pinText.length < pinView.itemCount) {
            val missingDigits = pinText.toCharArray().count { it == 'X' }
            if (missingDigits >= maxMissingDigits) {
                requireView().findViewById<ImageView>(R.id.xBtn).hideView()
                requireView().findViewById<TextView>(R.id.pinErrorText).showView()

            } else {

                requireView().findViewById<ImageView>(R.id.xBtn).showView()
                requireView().findViewById<TextView>(R.id.pinErrorText).hideView()
            }
            moveIndicator(pinText.length)
        } else {
            requireView().findViewById<ImageView>(R.id.xBtn).hideView()
        }
    }

    private fun refreshSubmitState() {
        val pinView = requireView().findViewById<PinView>(R.id.pinView)
        val submitBtn = requireView().findViewById<TextView>(R.id.submitBtn)
        // Submit is enabled when the serial is full and the PIN is either full or disabled,
        // because a disabled PIN leads to the warning rather than a request.
        val isPinStateValid = pinView.text?.length == pinView.itemCount
        val isSerialValid = requireView().findViewById<EditText>(R.id.serialNumberEt).text.length == serialLength

        if (isSerialValid && (isPinStateValid || !pinView.isEnabled)){
            submitBtn.isEnabled = true
            submitBtn.background = ContextCompat.getDrawable(requireContext(), R.drawable.dialog_button)
        }else {
            submitBtn.isEnabled = false
            submitBtn.background = ContextCompat.getDrawable(requireContext(), R.drawable.gradient_disabled_button)
        }
    }

    private fun onFormStateChanged(formState: FormState) {
        // Any state other than loading dismisses the progress dialog before that state is handled.
        when (formState) {
            is FormLoading -> this@SerialVoucherDialogFragment.progressDialog.show()
            else -> this@SerialVoucherDialogFragment.progressDialog.dismiss()
        }
        when (formState) {
            is FormError -> {
                // A response failure shows its message in an error dialog. Any other failure shows
                // a generic connection toast.
                when (val failure = formState.failure) {
                    is ResponseFailure -> {
                        showErrorDialog(failure.error.message) {}
                    }
                    else -> Toast.makeText(requireActivity(), R.string.internet_error, Toast.LENGTH_SHORT).show()
                }
            }
            is FormSuccess<*> -> {
                // Casts the success result to String, then dismisses after handing it to the
                // caller.
                onSuccess(formState.result as String)
                dismiss()
            }
        }

    }

    private fun moveIndicator(progress: Int) {
        val pinView = requireView().findViewById<PinView>(R.id.pinView)
        // Centers the X button over the next empty box. With w = pinView.width / itemCount, the
        // offset is (32dp - w) / 2. Example: 32dp = 96 px, width 650 and 13 items give w = 50 and
        // an offset of 23, so progress 2 moves the button to 96 + 100 - 23 = 173 px.
        val pinCenterOffset = (dpToPixels(32f, requireContext()) - (pinView.width / pinView.itemCount)) / 2f
        val left: Float = (dpToPixels(32f, requireContext()) + (pinView.width / pinView.itemCount) * progress) - pinCenterOffset
        requireView().findViewById<ImageView>(R.id.xBtn).animate().also {
            it.interpolator = AccelerateDecelerateInterpolator()
            it.x(left)
            it.duration = 150
            it.start()
        }
    }

}
