/*
 * Screen that lists the associated devices and lets the user delete one after confirming. On ready
 * it copies non-empty string arguments into formData, asks the view model to load the list, then
 * observes list and form state. List state switches between the empty layout and the RecyclerView,
 * while form state drives the progress dialog, messages and the result passed to deliverResult.
 * Delete requests come back from the adapter rows through the DeviceDeleteCallback this fragment
 * implements.
 */
package com.veldeno.associateddevices

import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veldeno.R
import com.veldeno.base.BaseFragment
import com.veldeno.model.AssociatedDevice
import com.veldeno.shared.failure.Failure
import com.veldeno.shared.failure.ResponseFailure
import com.veldeno.shared.state.FormError
import com.veldeno.shared.state.FormLoading
import com.veldeno.shared.state.FormState
import com.veldeno.shared.state.FormSuccess
import com.veldeno.shared.state.ListError
import com.veldeno.shared.state.ListLoaded
import com.veldeno.shared.state.ListState
import com.veldeno.util.AppUtils

import kotlinx.android.synthetic.main.fragment_associated_devices.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.noButton
import org.jetbrains.anko.yesButton

import org.koin.androidx.viewmodel.ext.android.viewModel

class AssociatedDevicesFragment: BaseFragment<Boolean>(),
    DeviceDeleteCallback {

    val viewModel: AssociatedDevicesViewModel by viewModel()

    /**
     * Filled once in onFragmentReady and sent unchanged with both the list request and every
     * delete request.
     */
    private val formData = HashMap<String, String>()

    private fun setupRecyclerView() {
        val layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        devicesRv.layoutManager = layoutManager
        devicesRv.itemAnimator = DefaultItemAnimator()
    }

    private fun onBackClicked(view: View) {
        activity?.onBackPressed()
    }

    private fun onListStateChanged(state: ListState) {
        if (state is ListLoaded<*>) {
            // The cast is unchecked; it relies on the view model filling ListLoaded from the
            // devices request.
            showDevices(state.items as List<AssociatedDevice>)
        } else if (state is ListError) {
            Toast.makeText(requireActivity(), R.string.internet_error, Toast.LENGTH_SHORT).show()
        }
    }

    private fun onFormStateChanged(state: FormState) {
        // Dismissed for every state, so FormLoading closes and reopens the dialog, and success or
        // error never leave it showing.
        AppUtils.dismissProgressDialog()
        when (state) {
            is FormLoading -> AppUtils.showProgressDialog(context, getString(R.string.please_wait))
            is FormSuccess<*> -> {
                Toast.makeText(requireActivity(), state.result.toString(), Toast.LENGTH_SHORT).show()
                // Passes true to the base fragment after a successful delete.
                deliverResult(true)
            }
            is FormError -> showFailure(state.failure)
        }
    }

    private fun showDevices(associatedDevices: List<AssociatedDevice>) {
        if (associatedDevices.isNotEmpty()) {
            emptyLayout.visibility = View.GONE
            devicesLayout.visibility = View.VISIBLE
            // A new adapter is created on every load, so the list shows exactly the latest items.
            val adapter = AssociatedDevicesAdapter(associatedDevices, this)
            devicesRv.adapter = adapter
            adapter.notifyDataSetChanged()
        } else {
            emptyLayout.visibility = View.VISIBLE
            devicesLayout.visibility = View.GONE
        }
    }

    private fun showFailure(failure: Failure) {
        if (failure is ResponseFailure) {
            // Error text sent by the server is shown in a dialog; any other failure gets a generic
            // toast.
            requireActivity().alert { message = failure.error.message; yesButton { } }.show()
        } else {
            Toast.makeText(requireActivity(), R.string.sorry, Toast.LENGTH_SHORT).show()
        }
    }

    override fun deleteDevice(deviceId: Int) {
        requireActivity().alert {
            message = getString(R.string.warning_delete_account_device)

            // The delete request goes out only after the user confirms; the no button just closes
            // the dialog.
            yesButton { viewModel.deleteDevice(deviceId, formData) }
            noButton { }
        }.show()
    }


    override fun onFragmentReady(arguments: Bundle?) {

        setupRecyclerView()

        // Argument entries with non-empty string values become request parameters for both loading
        // and deleting. Empty or non-string entries are skipped.
        arguments?.let {bundle ->
            bundle.keySet().forEach { key ->
                bundle.getString(key, "").let {
                    if (it.isNotEmpty()) {
                        formData[key] = it
                    }
                }
            }
        }


        backTv.setOnClickListener { onBackClicked(it) }

        // Calling this before observing is fine, because LiveData delivers its latest value to an
        // observer once it becomes active.
        viewModel.loadList(formData)


        viewModel.listState.observe(this, Observer { onListStateChanged(it) })
        viewModel.formState.observe(this, Observer { onFormStateChanged(it) })

    }

    override fun getLayoutId() = R.layout.fragment_associated_devices

}
