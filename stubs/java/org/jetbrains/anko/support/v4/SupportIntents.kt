// Stand-in for Anko 0.10.8 (anko-support-v4-commons, SupportIntents.kt), which no registry serves; written
// against androidx Fragment instead of the support library.
@file:JvmName("SupportIntentsKt")
package org.jetbrains.anko.support.v4

import androidx.fragment.app.Fragment
import org.jetbrains.anko.sendSMS

/** Opens the SMS app on [number] with [text] filled in; false if no app could take it. */
fun Fragment.sendSMS(number: String, text: String = ""): Boolean =
    requireActivity().sendSMS(number, text)
