/*
 * Hosts the promotion screens in one container and switches between them through showFragment.
 * Each fragment is tagged with its hash code. A call is ignored when the fragment already in the
 * container carries the same tag, so showing the instance that is already there does nothing. By
 * default the new fragment replaces the current one and is pushed onto the back stack under its
 * tag.
 */
package com.veldeno.ui.promotions.catalog.details

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.veldeno.BaseActivity
import com.veldeno.R

class PromotionsCatalogActivity : BaseActivity() {

    fun showFragment(
        fragment: Fragment,
        replace: Boolean = true,
        addToBackStack: Boolean = true,
        bundle: Bundle? = null
    ) {
        if (bundle != null) {
            // A null bundle leaves any arguments the fragment already has.
            fragment.arguments = bundle
        }

        val tag = fragment.hashCode().toString()

        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        val currentFragment = fragmentManager.findFragmentById(R.id.promotionFragmentsContainer)

        // With an empty container the current tag is null, and the nullable equals returns false,
        // so the transaction proceeds.
        if (currentFragment?.tag.equals(tag, ignoreCase = true))
            return

        if (!replace) {
            fragmentTransaction.add(R.id.promotionFragmentsContainer, fragment, tag)
        } else {
            fragmentTransaction.replace(R.id.promotionFragmentsContainer, fragment, tag)
        }

        if (addToBackStack) {
            fragmentTransaction.addToBackStack(tag)
        }

        fragmentTransaction.commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promotions)
        // The first screen is not added to the back stack. The activity's extras become its
        // arguments. A recreated activity keeps the screens restored with it.
        if (savedInstanceState == null) showFragment(PublicPromotionDetailsFragment(), addToBackStack = false, bundle = intent.extras)
    }
}
