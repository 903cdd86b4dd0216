/*
 * A base fragment that inflates the layout named by getLayoutId and calls onFragmentReady with the
 * fragment's arguments once the host activity is created. It can also hand a result of type T to a
 * registered ResultCallback before going back. It owns one lazily built progress dialog, which is
 * dismissed and dropped when the view is destroyed.
 */
package com.veldeno.base

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.veldeno.R

abstract class BaseFragment<T> : Fragment() {

    private var callback: ResultCallback<T>? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        onFragmentReady(arguments)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The dialog belongs to the view's window; a new view builds a new one.
        hideProgressDialog()
        progressDialog = null
    }

    @LayoutRes
    abstract fun getLayoutId(): Int

    open fun onFragmentReady(arguments: Bundle?) {
    }

    private fun navigateBack() {
        activity?.onBackPressed()
    }

    fun setCallback(callback: ResultCallback<T>?) {
        this.callback = callback
    }

    /**
     * The callback runs before the back navigation, so it gets the result while this fragment is
     * still attached; with no callback set, the fragment still navigates back.
     */
    fun deliverResult(result: T) {
        callback?.onResult(result)
        navigateBack()
    }

    // region progress

    private var progressDialog: ProgressDialog? = null

    /**
     * Builds the dialog from the host activity on first use and reuses it afterwards; getString
     * needs the fragment to be attached.
     */
    fun showProgress() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(activity)
            progressDialog!!.setMessage(getString(R.string.api_loader_msg))
        }
        progressDialog!!.show()
    }

    fun hideProgressDialog() {
        if (progressDialog != null && progressDialog!!.isShowing) progressDialog!!.dismiss()
    }

    // endregion
}
