// Stand-in for the Kotlin Android Extensions synthetic view accessors of layout fragment_payg (kotlin-android-extensions,
// which the Kotlin 2 Maven build cannot run): each property looks its view up by id in the fragment's view.
package kotlinx.android.synthetic.main.fragment_payg

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.veldeno.fragments.account_details.views.BadgeContainer
import androidx.fragment.app.Fragment
import com.veldeno.R

/**
 * Each accessor runs findViewById on requireView() at every read, where the plugin's generated
 * accessors keep found views in a per-fragment cache. While the fragment has no view these throw
 * IllegalStateException; the plugin's accessors return null then.
 */
val Fragment.btnAdslTopUp: View get() = requireView().findViewById(R.id.btnAdslTopUp)
val Fragment.btnWiMaxChangePackage: View get() = requireView().findViewById(R.id.btnWiMaxChangePackage)
val Fragment.imgEdit: View get() = requireView().findViewById(R.id.imgEdit)
val Fragment.imgStatus: ImageView get() = requireView().findViewById(R.id.imgStatus)
val Fragment.ivAccountBack: View get() = requireView().findViewById(R.id.ivAccountBack)
val Fragment.ivNotification: ImageView get() = requireView().findViewById(R.id.ivNotification)
val Fragment.periodTv: TextView get() = requireView().findViewById(R.id.periodTv)
val Fragment.promoPackageBadge: BadgeContainer get() = requireView().findViewById(R.id.promoPackageBadge)
val Fragment.promoPackageBadgeMainCard: BadgeContainer get() = requireView().findViewById(R.id.promoPackageBadgeMainCard)
val Fragment.promoPackageButton: View get() = requireView().findViewById(R.id.promoPackageButton)
val Fragment.promoPackageMainCardButton: View get() = requireView().findViewById(R.id.promoPackageMainCardButton)
val Fragment.promoQuotaHolder: View get() = requireView().findViewById(R.id.promoQuotaHolder)
val Fragment.promoRemainingTv: TextView get() = requireView().findViewById(R.id.promoRemainingTv)
val Fragment.promoTotalTv: TextView get() = requireView().findViewById(R.id.promoTotalTv)
val Fragment.promotionHolder: View get() = requireView().findViewById(R.id.promotionHolder)
val Fragment.swipe_refreshLayout: SwipeRefreshLayout get() = requireView().findViewById(R.id.swipe_refreshLayout)
val Fragment.tvBalance: TextView get() = requireView().findViewById(R.id.tvBalance)
val Fragment.tvBalanceCurreny: TextView get() = requireView().findViewById(R.id.tvBalanceCurreny)
val Fragment.tvExpirationDate: TextView get() = requireView().findViewById(R.id.tvExpirationDate)
val Fragment.txtHeaderTitle: TextView get() = requireView().findViewById(R.id.txtHeaderTitle)
val Fragment.txtHint: TextView get() = requireView().findViewById(R.id.txtHint)
val Fragment.txtMyAdslHistory: View get() = requireView().findViewById(R.id.txtMyAdslHistory)
val Fragment.txtMyAdslPendingOrder: View get() = requireView().findViewById(R.id.txtMyAdslPendingOrder)
val Fragment.txtOffPeakPrice: TextView get() = requireView().findViewById(R.id.txtOffPeakPrice)
val Fragment.txtOffPeakTime: TextView get() = requireView().findViewById(R.id.txtOffPeakTime)
val Fragment.txtPackageSpeed: TextView get() = requireView().findViewById(R.id.txtPackageSpeed)
val Fragment.txtPackageType: TextView get() = requireView().findViewById(R.id.txtPackageType)
val Fragment.txtPeakPrice: TextView get() = requireView().findViewById(R.id.txtPeakPrice)
val Fragment.txtPeakTime: TextView get() = requireView().findViewById(R.id.txtPeakTime)
val Fragment.txtStatus: TextView get() = requireView().findViewById(R.id.txtStatus)
