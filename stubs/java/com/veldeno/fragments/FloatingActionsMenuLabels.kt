// Stand-in for FloatingActionsMenu.setLablePosion(Boolean), which the app's build of the
// com.getbase:floatingactionbutton library had and no published version (1.10.1 is served) has: an extension
// that switches the side the button labels are laid out on.
package com.veldeno.fragments

import com.getbase.floatingactionbutton.FloatingActionsMenu

/**
 * [labelsOnRight] true puts the labels to the right of the buttons (the app passes true for Arabic, where the
 * menu sits at the left edge), false to the left. The menu places its labels by its private mLabelsPosition
 * on every layout, so the field is set and a new layout requested.
 */
fun FloatingActionsMenu.setLablePosion(labelsOnRight: Boolean) {
    val field = FloatingActionsMenu::class.java.getDeclaredField("mLabelsPosition")
    field.isAccessible = true
    field.setInt(
        this,
        if (labelsOnRight) FloatingActionsMenu.LABELS_ON_RIGHT_SIDE else FloatingActionsMenu.LABELS_ON_LEFT_SIDE
    )
    requestLayout()
}
