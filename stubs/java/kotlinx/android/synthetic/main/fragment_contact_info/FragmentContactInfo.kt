// Stand-in for the Kotlin Android Extensions synthetic view accessors of layout fragment_contact_info (kotlin-android-extensions,
// which the Kotlin 2 Maven build cannot run): each property looks its view up by id in the fragment's view.
package kotlinx.android.synthetic.main.fragment_contact_info

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import androidx.fragment.app.Fragment
import com.veldeno.R

/**
 * Every read runs findViewById on the fragment's view again, with no cache. requireView() throws
 * IllegalStateException when the fragment has no view, where the plugin's accessors cache each
 * lookup and give null then.
 */
val Fragment.editMobile: View get() = requireView().findViewById(R.id.editMobile)
val Fragment.etEmail: EditText get() = requireView().findViewById(R.id.etEmail)
val Fragment.etFixedPhone: EditText get() = requireView().findViewById(R.id.etFixedPhone)
val Fragment.et_lastname: TextView get() = requireView().findViewById(R.id.et_lastname)
val Fragment.et_mobile: TextView get() = requireView().findViewById(R.id.et_mobile)
val Fragment.et_name: TextView get() = requireView().findViewById(R.id.et_name)
val Fragment.imgEmail: ImageView get() = requireView().findViewById(R.id.imgEmail)
val Fragment.imgPhone: ImageView get() = requireView().findViewById(R.id.imgPhone)
val Fragment.imgPhonecross: View get() = requireView().findViewById(R.id.imgPhonecross)
val Fragment.imgemailcross: View get() = requireView().findViewById(R.id.imgemailcross)
val Fragment.ivBack: View get() = requireView().findViewById(R.id.ivBack)
val Fragment.ivNotification: View get() = requireView().findViewById(R.id.ivNotification)
val Fragment.til_email: TextInputLayout get() = requireView().findViewById(R.id.til_email)
val Fragment.til_fixed_phone: TextInputLayout get() = requireView().findViewById(R.id.til_fixed_phone)
val Fragment.tvTitle: TextView get() = requireView().findViewById(R.id.tvTitle)
