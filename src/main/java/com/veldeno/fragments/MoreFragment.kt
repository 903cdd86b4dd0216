/*
 * Builds the More tab screen: it inflates a fixed layout, sets the header title, hides the back
 * icon, shows the notification icon and sends taps on that icon and five menu rows to one click
 * handler. Four destinations are pushed as fragments through mainActivity.loadFragment with the
 * same flags and their class's simple name. Privacy policy and terms both open
 * PrivacyPolicyActivity and differ only in the "id" extra. Views are found through an id-keyed
 * cache that fills while the view exists and is emptied in onDestroyView.
 */
package com.veldeno.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.veldeno.PrivacyPolicyActivity
import com.veldeno.R
import com.veldeno.fragments.aboutMyLtt.AboutMyLttFragment
import com.veldeno.util.AppUtils

class MoreFragment : BaseFragment(), View.OnClickListener {

    /**
     * Holds views of the current view hierarchy only, so it must be cleared whenever that
     * hierarchy is destroyed.
     */
    private var cachedViews: MutableMap<Int, View?> = mutableMapOf()

    /**
     * Each cast assumes the lookup found a view, so this must run only after onCreateView has
     * produced a root containing these ids.
     */
    private fun initViews() {
        (findCachedViewById(R.id.tvTitle) as TextView).text = AppUtils.getStringSafe(activity, R.string.more_tab)

        (findCachedViewById(R.id.ivBack) as ImageView).visibility = View.GONE
        (findCachedViewById(R.id.ivNotification) as ImageView).visibility = View.VISIBLE
        (findCachedViewById(R.id.ivNotification) as ImageView).setOnClickListener(this)
        (findCachedViewById(R.id.txtAboutMyLtt) as TextView).setOnClickListener(this)
        (findCachedViewById(R.id.txtPrivacyPolicy) as TextView).setOnClickListener(this)
        (findCachedViewById(R.id.txtTerms) as TextView).setOnClickListener(this)
        (findCachedViewById(R.id.txtContactUs) as TextView).setOnClickListener(this)
        (findCachedViewById(R.id.txtSettings) as TextView).setOnClickListener(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Called here because the fragment's view already exists at this point, which the cached
        // lookups need.
        initViews()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.ivNotification -> mainActivity.loadFragment(
                NotificationFragment(),
                true, true, false, true,
                NotificationFragment::class.java.simpleName, null
            )

            R.id.txtSettings -> mainActivity.loadFragment(
                ProfileSettingFragment(), true, true, false, true,
                ProfileSettingFragment::class.java.simpleName, null
            )

            R.id.txtAboutMyLtt ->
                mainActivity.loadFragment(
                    AboutMyLttFragment(), true, true, false, true,
                    AboutMyLttFragment::class.java.simpleName, null
                )

            R.id.txtPrivacyPolicy -> {
                val privacyIntent = Intent(
                    mainActivity, PrivacyPolicyActivity::class.java
                )
                // Both documents use the same activity, and only this extra tells it which one to
                // show.
                privacyIntent.putExtra("id", "7")
                // The keyboard is hidden before the activity starts, and the slide transition is
                // set right after startActivity.
                AppUtils.hideKeyboard(mainActivity)
                startActivity(privacyIntent)
                mainActivity.overridePendingTransition(
                    R.anim.slide_in,
                    R.anim.slide_out
                )
            }

            R.id.txtTerms -> {
                val termIntent = Intent(mainActivity, PrivacyPolicyActivity::class.java)
                termIntent.putExtra("id", "8")
                AppUtils.hideKeyboard(mainActivity)
                startActivity(termIntent)
                mainActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
            }

            R.id.txtContactUs -> {
                mainActivity.loadFragment(
                    ContactUsFragment(), true, true, false, true,
                    ContactUsFragment::class.java.simpleName, null
                )
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_more, container, false)

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the bottom bar is shown again each time this screen returns to
        // the foreground.
        mainActivity.setBottomBarVisible(true)
    }

    fun clearFindViewByIdCache() {
        cachedViews.clear()
    }

    // Looks up a view in the fragment's root once and caches it by id.
    fun findCachedViewById(id: Int): View? {
        val views = cachedViews
        var cached = views[id]
        if (cached == null) {
            // Before onCreateView or after onDestroyView there is no root, so null is returned and
            // nothing is cached.
            val root = this.view ?: return null
            cached = root.findViewById(id)
            // Misses are not cached, so a later call for the same id searches again.
            if (cached == null) return null
            views[id] = cached
        }
        return cached
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Without this, a recreated view would get back views from the destroyed hierarchy.
        clearFindViewByIdCache()
    }
}
