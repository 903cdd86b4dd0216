/*
 * Hosts the promotion screens in a single fragment container. onCreate shows
 * PromotionDetailsFragment first, passing along the launching intent's extras. showFragment
 * replaces or adds fragments and tags each transaction with the fragment's hash code. The details
 * fragment calls it to open the applicable accounts list.
 */
package com.veldeno.ui.promotions.details

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.veldeno.BaseActivity
import com.veldeno.R

class PromotionsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promotions)
        // The launching intent's extras become the fragment arguments; this first fragment is not
        // added to the back stack, and a recreated activity keeps the one restored with it.
        if (savedInstanceState == null) showFragment(PromotionDetailsFragment(),true,false,intent.extras)
    }

    fun showFragment(
        fragment: Fragment,
        shouldReplace: Boolean = true,
        addToBackStack: Boolean = true,
        args: Bundle? = null
    ) {
        if (args != null) {
            fragment.arguments = args
        }
        // The tag and back stack name come from the instance's hash code. The check below
        // therefore only matches when this same fragment instance is already in the container, so
        // showing it twice does nothing the second time.
        val backStateName: String = Integer.toString(fragment.hashCode())
        val manager: FragmentManager = supportFragmentManager
        val transaction = manager.beginTransaction()
        val currentFragment: Fragment? = manager.findFragmentById(R.id.promotionFragmentsContainer)
        if (currentFragment != null) {
            // A fragment added without a tag has a null tag; equals on a null String? then returns
            // false, so it never counts as already added.
            if (currentFragment.tag.equals(backStateName, ignoreCase = true)) {
                //fragment already added
                return
            }
        }

        if (shouldReplace) {
            // replace removes the fragment currently in the container, while add places the new
            // one on top of it.
            transaction.replace(R.id.promotionFragmentsContainer, fragment, backStateName)
        } else {
            transaction.add(R.id.promotionFragmentsContainer, fragment, backStateName)
        }
        if (addToBackStack) {
            transaction.addToBackStack(backStateName)
        }
        // commit runs the transaction asynchronously and throws if it is called after the
        // activity's state has been saved.
        transaction.commit()
    }
}
