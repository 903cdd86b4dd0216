// Stand-in for the Kotlin Android Extensions synthetic view accessors of layout fragment_associated_devices (kotlin-android-extensions,
// which the Kotlin 2 Maven build cannot run): each property looks its view up by id in the fragment's view.
package kotlinx.android.synthetic.main.fragment_associated_devices

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.fragment.app.Fragment
import com.veldeno.R

val Fragment.backTv: View get() = requireView().findViewById(R.id.backTv)
val Fragment.devicesLayout: View get() = requireView().findViewById(R.id.devicesLayout)
val Fragment.devicesRv: RecyclerView get() = requireView().findViewById(R.id.devicesRv)
val Fragment.emptyLayout: View get() = requireView().findViewById(R.id.emptyLayout)
