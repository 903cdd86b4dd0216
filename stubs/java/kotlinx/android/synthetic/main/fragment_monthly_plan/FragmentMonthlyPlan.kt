// Stand-in for the Kotlin Android Extensions synthetic view accessors of layout fragment_monthly_plan (kotlin-android-extensions,
// which the Kotlin 2 Maven build cannot run): each property looks its view up by id in the fragment's view.
package kotlinx.android.synthetic.main.fragment_monthly_plan

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.veldeno.fragments.account_details.views.BadgeContainer
import androidx.fragment.app.Fragment
import com.veldeno.R

/**
 * Unlike the Kotlin Android Extensions accessors, these keep no per-fragment cache of found views
 * and repeat findViewById on every read. When the fragment has no view, before onCreateView or
 * after onDestroyView, they throw IllegalStateException from requireView(), where the plugin's
 * accessors return null.
 */
val Fragment.btnFourGLytDial: View get() = requireView().findViewById(R.id.btnFourGLytDial)
val Fragment.btnFourGLytOffPeakBadge: BadgeContainer get() = requireView().findViewById(R.id.btnFourGLytOffPeakBadge)
val Fragment.btnFourGLytOnPeak: ImageView get() = requireView().findViewById(R.id.btnFourGLytOnPeak)
val Fragment.btnFourGLytOnPeakBadge: BadgeContainer get() = requireView().findViewById(R.id.btnFourGLytOnPeakBadge)
val Fragment.flSwitchContainer: View get() = requireView().findViewById(R.id.flSwitchContainer)
val Fragment.imgEdit: View get() = requireView().findViewById(R.id.imgEdit)
val Fragment.imgFourGLytOptionsMenu: ImageView get() = requireView().findViewById(R.id.imgFourGLytOptionsMenu)
val Fragment.imgFourGLytStatus: ImageView get() = requireView().findViewById(R.id.imgFourGLytStatus)
val Fragment.ivAccountBack: View get() = requireView().findViewById(R.id.ivAccountBack)
val Fragment.ivNotification: ImageView get() = requireView().findViewById(R.id.ivNotification)
val Fragment.llbtnFourGLytBuyExtra: View get() = requireView().findViewById(R.id.llbtnFourGLytBuyExtra)
val Fragment.llbtnFourGLytChangePackage: View get() = requireView().findViewById(R.id.llbtnFourGLytChangePackage)
val Fragment.llbtnFourGLytTopUp: View get() = requireView().findViewById(R.id.llbtnFourGLytTopUp)
val Fragment.nestedSrvFitGLyt: View get() = requireView().findViewById(R.id.nestedSrvFitGLyt)
val Fragment.promoPackageBadge: BadgeContainer get() = requireView().findViewById(R.id.promoPackageBadge)
val Fragment.rtlMeterViewPager: ViewPager get() = requireView().findViewById(R.id.rtlMeterViewPager)
val Fragment.swpRefreshFourGLyt: SwipeRefreshLayout get() = requireView().findViewById(R.id.swpRefreshFourGLyt)
val Fragment.tvExpireFourGLy: View get() = requireView().findViewById(R.id.tvExpireFourGLy)
val Fragment.tvFourGLyView: View get() = requireView().findViewById(R.id.tvFourGLyView)
val Fragment.tvTextMbpsFourGLy: TextView get() = requireView().findViewById(R.id.tvTextMbpsFourGLy)
val Fragment.txtFourGCntRemaining: TextView get() = requireView().findViewById(R.id.txtFourGCntRemaining)
val Fragment.txtFourGCntUsed: TextView get() = requireView().findViewById(R.id.txtFourGCntUsed)
val Fragment.txtFourGLytBuyExtra: TextView get() = requireView().findViewById(R.id.txtFourGLytBuyExtra)
val Fragment.txtFourGLytData: TextView get() = requireView().findViewById(R.id.txtFourGLytData)
val Fragment.txtFourGLytDataValidity: TextView get() = requireView().findViewById(R.id.txtFourGLytDataValidity)
val Fragment.txtFourGLytFriendlyName: TextView get() = requireView().findViewById(R.id.txtFourGLytFriendlyName)
val Fragment.txtFourGLytHistory: View get() = requireView().findViewById(R.id.txtFourGLytHistory)
val Fragment.txtFourGLytPackageName: TextView get() = requireView().findViewById(R.id.txtFourGLytPackageName)
val Fragment.txtFourGLytPendingOrder: View get() = requireView().findViewById(R.id.txtFourGLytPendingOrder)
val Fragment.txtFourGLytServiceName: TextView get() = requireView().findViewById(R.id.txtFourGLytServiceName)
val Fragment.txtFourGLytSpeed: TextView get() = requireView().findViewById(R.id.txtFourGLytSpeed)
val Fragment.txtFourGLytStatus: TextView get() = requireView().findViewById(R.id.txtFourGLytStatus)
val Fragment.txtFourGLytTopUpValidity: TextView get() = requireView().findViewById(R.id.txtFourGLytTopUpValidity)
val Fragment.txtFourGLytTotalData: TextView get() = requireView().findViewById(R.id.txtFourGLytTotalData)
