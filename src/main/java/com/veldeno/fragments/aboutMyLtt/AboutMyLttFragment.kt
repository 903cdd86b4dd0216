/*
 * Shows the installed app version and checks it against a minimum version fetched by
 * VersionCheckerViewModel. After starting the fetch and filling txtVersion, it observes
 * versionState. A DataLoaded result is compared with the local version text to show either the
 * up-to-date message or an update button. While the fragment is resumed, the hosting activity's
 * main UI is hidden.
 */
package com.veldeno.fragments.aboutMyLtt

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.veldeno.R
import com.veldeno.fragments.BaseFragment
import com.veldeno.model.RemoteVersionInfo
import com.veldeno.shared.state.DataError
import com.veldeno.shared.state.DataLoaded
import com.veldeno.shared.state.DataLoading
import com.veldeno.shared.state.DataState
import com.veldeno.util.setViewVisible
import com.veldeno.util.showView
import org.koin.androidx.viewmodel.ext.android.viewModel

class AboutMyLttFragment : BaseFragment() {
    val viewModel: VersionCheckerViewModel by viewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Kept for onActivityCreated, which runs after this method and finds its views through
        // rootView.
        rootView = view
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_about_my_ltt, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val txtVersion = rootView.findViewById<TextView>(R.id.txtVersion)

        // The fetch starts before the observer is attached; LiveData delivers the latest value
        // once the observer is active, so no state is missed.
        viewModel.getVersionInfo()

        try {
            val pInfo: PackageInfo =
                mainActivity.packageManager.getPackageInfo(mainActivity.packageName, 0)

            // The version check below parses this text; if the lookup fails, it works on whatever
            // text the layout already holds.
            txtVersion.text = pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        viewModel.versionState.observe(viewLifecycleOwner) { state ->
            updateVersionUi(txtVersion, state)
        }


    }

    private fun updateVersionUi(
        txtVersion: TextView,
        state: DataState<RemoteVersionInfo>
    ) {
        // DataInitial and DataError hide both the loader and the status text.
        requireView().findViewById<ProgressBar>(R.id.versionLoader).setViewVisible(
            state is DataLoading
        )
        requireView().findViewById<TextView>(R.id.versionStatusTxt).setViewVisible(
            state is DataLoaded
        )
        if (state is DataLoaded) {
            // Versions are compared group by group of digits, as numbers; a missing group counts
            // as 0
            val currentVersionNumber =
                txtVersion.text.toString().split("\\D+".toRegex()).mapNotNull { it.toIntOrNull() }
            val minVersionNumber =
                state.data.info.minVersionName.split("\\D+".toRegex()).mapNotNull { it.toIntOrNull() }
            // Example: local 1.4.2 against minimum 1.10 gives groups [1,4,2] and [1,10] and
            // differences 0, -6, 2; the first non-zero one, -6, marks the app as outdated. Equal
            // versions yield 0.
            val difference = (0 until maxOf(currentVersionNumber.size, minVersionNumber.size))
                .map { (currentVersionNumber.getOrNull(it) ?: 0) - (minVersionNumber.getOrNull(it) ?: 0) }
                .firstOrNull { it != 0 } ?: 0

            if (difference >= 0) {
                requireView().findViewById<TextView>(R.id.versionStatusTxt)
                    .text = getString(R.string.youreRunningLatestVersion)
            } else {
                requireView().findViewById<TextView>(R.id.versionStatusTxt)
                    .text = getString(R.string.newVersionAvailable)
                requireView().findViewById<TextView>(R.id.updateBtn).apply {
                    showView()
                    setOnClickListener { openPlayStore(it) }
                }
            }
        } else if (state is DataError) {
            // An error only shows a toast; the status text stays hidden.
            Toast.makeText(
                requireActivity(),
                R.string.internet_error,
                Toast.LENGTH_SHORT
            )
                .show()
        }
    }

    private fun openPlayStore(view: View) {
        // Opened through whichever activity handles ACTION_VIEW for this web address.
        val uri = Uri.parse("https://play.google.com/store/apps/details?id=com.veldeno")
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    override fun onDestroy() {
        super.onDestroy()

        mainActivity.setMainUiVisible(true)
    }

    override fun onResume() {
        super.onResume()

        // Paired with onDestroy, which makes the main UI visible again.
        mainActivity.setMainUiVisible(false)
    }
}
