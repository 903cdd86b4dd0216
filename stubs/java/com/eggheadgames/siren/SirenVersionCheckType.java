// Stand-in for Siren 1.5.x (com.eggheadgames:android-siren), which no registry serves: how often to check.
package com.eggheadgames.siren;

public enum SirenVersionCheckType {
    IMMEDIATELY(0),
    DAILY(1),
    WEEKLY(7);

    final int days;

    SirenVersionCheckType(int days) {
        this.days = days;
    }
}
