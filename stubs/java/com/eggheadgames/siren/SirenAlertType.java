// Stand-in for Siren 1.5.x (com.eggheadgames:android-siren), which no registry serves: how an update is offered.
package com.eggheadgames.siren;

public enum SirenAlertType {
    /** One button, Update; the dialog cannot be cancelled. */
    FORCE,
    /** Update or Next time. */
    OPTION,
    /** Update, Next time or Skip this version. */
    SKIP,
    /** No dialog; the listener's onDetectNewVersionWithoutAlert is called. */
    NONE
}
