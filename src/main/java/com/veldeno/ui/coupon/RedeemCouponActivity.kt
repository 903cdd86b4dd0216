/*
 * A screen where the user types or scans a coupon code and submits it to CouponViewModel.validate.
 * The loading, success and error states drive a progress dialog, navigation to the promotion
 * catalog, or an error message. A camera scan starts through a permission check, and its result
 * comes back as a local broadcast that fills the code field. Code length is checked on submit and,
 * after the first submit, on every text change. After layout, the coupon outline's notch is moved
 * to the submit button's vertical center.
 */
package com.veldeno.ui.coupon

import android.Manifest
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.textfield.TextInputLayout
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.TedPermission
import com.veldeno.BaseActivity
import com.veldeno.R
import com.veldeno.ScanQRActivity
import com.veldeno.data.remote.services.ValidateCouponResult
import com.veldeno.shared.failure.NetworkFailure
import com.veldeno.shared.failure.ResponseFailure
import com.veldeno.shared.state.FormError
import com.veldeno.shared.state.FormLoading
import com.veldeno.shared.state.FormSuccess
import com.veldeno.ui.promotions.catalog.details.PromotionsCatalogActivity
import com.veldeno.util.onTextChanged
import com.veldeno.util.setOnSubmitListener
import com.veldeno.util.showErrorDialog
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.koin.androidx.viewmodel.ext.android.viewModel

class RedeemCouponActivity : BaseActivity() {

    // region init

    val viewModel: CouponViewModel by viewModel()

    // endregion

    // region methods

    private fun onBackClick(view: View) {
        onBackPressed()
    }

    private fun onScanClick(view: View) {

        val listener = object : PermissionListener {

            override fun onPermissionGranted() {
                startActivity<ScanQRActivity>()
            }

            override fun onPermissionDenied(deniedPermissions: ArrayList<String>) {
            }
        }

        // TedPermission asks for the camera permission if needed; only a grant opens
        // ScanQRActivity, and the denial callback does nothing here.
        TedPermission.with(this)
            .setPermissionListener(listener)
            .setDeniedMessage(getString(R.string.val_permission))
            .setPermissions(Manifest.permission.CAMERA)
            .check()
    }

    private val scanReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            // Fills the code field with the scanned number but does not submit it; a broadcast
            // without a number extra is ignored.
            intent.getStringExtra("number")?.let {
                findViewById<EditText>(R.id.serialNumberEt).setText(it)
            }
        }
    }

    private fun onCloseClick(view: View) {
        finish()
    }

    private fun onSubmitClick(view: View) {

        val code = findViewById<EditText>(R.id.serialNumberEt).text.toString()

        // Set before validation, so even a rejected first attempt turns on live error checking in
        // the text watcher.
        isSubmitted = true

        if (!isValidCode(code)) {
            findViewById<TextInputLayout>(R.id.redeem_input).error = getString(R.string.invalid_coupon_code_message)
            return
        }

        // The same map later supplies the code when the catalog is opened, so the value passed on
        // is exactly the one that was validated.
        val parameters: HashMap<String, String> = hashMapOf("code" to code)
        viewModel.validate(parameters) { state ->
            when (state) {
                is FormLoading -> {

                    showLoading()
                }
                is FormSuccess<*> -> {

                    dismissLoading()
                    // This is an unchecked cast: a success state carrying any other result type
                    // throws here.
                    val result = state.result as ValidateCouponResult
                    startActivity<PromotionsCatalogActivity>(
                        "promotion_id_key" to result.promotionId,
                        "COUPON_CODE_KEY" to parameters["code"]
                    )
                    // Finishing removes this screen from the back stack, so going back from the
                    // catalog does not return to it.
                    finish()
                }
                is FormError -> {
                    dismissLoading()

                    // Only network and response failures produce a message; any other failure just
                    // closes the dialog.
                    when (val failure = state.failure) {
                        is NetworkFailure -> {

                            toast(R.string.internet_error)
                        }
                        is ResponseFailure -> {

                            showErrorDialog(this, failure.error.message) {}
                        }
                    }
                }
            }
        }
    }

    // endregion

    // region override methods

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_redeem_coupon)

        // back
        findViewById<LinearLayout>(R.id.nav_btn).setOnClickListener {
            onBackClick(it)
        }

        // anchor
        findViewById<TextView>(R.id.redeem_btn).post {
            // Posted so it runs after layout, when the button's y and height are known.
            positionTip()
        }

        // bind keyboard submit
        findViewById<EditText>(R.id.serialNumberEt).setOnSubmitListener {
            findViewById<TextView>(R.id.redeem_btn).performClick()
        }

        // scan
        findViewById<TextView>(R.id.scan_btn).setOnClickListener {
            onScanClick(it)
        }
        // Paired with the unregister call in onDestroy; the receiver listens only for the
        // scan_qr_number action.
        LocalBroadcastManager.getInstance(this).registerReceiver(scanReceiver, IntentFilter("scan_qr_number"))

        // dismiss
        findViewById<ImageButton>(R.id.close_btn).setOnClickListener {
            onCloseClick(it)
        }

        // validate code
        findViewById<EditText>(R.id.serialNumberEt).onTextChanged {
            if (isSubmitted) {
                // An empty string, rather than null, is set as the error once the code is long
                // enough.
                findViewById<TextInputLayout>(R.id.redeem_input).error = if (isValidCode(it)) "" else getString(R.string.invalid_coupon_code_message)
            }
        }

        // submit
        findViewById<View>(R.id.redeem_btn).setOnClickListener {
            onSubmitClick(it)
        }
    }

    override fun onDestroy() {
        // Undoes the registration made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(scanReceiver)

        super.onDestroy()
    }

    // endregion

    // region custom methods

    private fun positionTip() {
        val clip: CouponClipView = findViewById(R.id.couponClip)
        val btn: View = findViewById(R.id.redeem_btn)
        // With btn.y = 300 px and a height of 48 px, the notch centers at 324. height / 2 is
        // integer division, so a height of 49 also adds 24.
        clip.circleDy = btn.y + btn.height / 2
    }

    // endregion

    // region properties

    var isSubmitted = false
        /**
         * Writable only inside this activity, and it stays true for the rest of the activity's
         * life once any submit is tried.
         */
        private set

    // endregion

    // region methods

    fun isValidCode(code: String): Boolean {
        // Only the length is checked and nothing is trimmed: "12345" fails, while "123456" and six
        // spaces both pass.
        return code.length >= 6
    }

    // endregion

    // region progress

    private var progressDialog: ProgressDialog? = null

    /**
     * The dialog is built once with this activity and reused for every loading state.
     */
    private fun showLoading() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this)
            progressDialog?.setMessage(getString(R.string.api_loader_msg))
        }
        progressDialog?.show()
    }

    private fun dismissLoading() {
        if (progressDialog != null && progressDialog?.isShowing == true) progressDialog?.dismiss()
    }

    // endregion
}
