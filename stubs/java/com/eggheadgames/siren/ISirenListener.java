// Stand-in for Siren 1.5.x (com.eggheadgames:android-siren), which no registry serves: the update-check callbacks.
package com.eggheadgames.siren;

public interface ISirenListener {
    void onShowUpdateDialog();

    void onLaunchGooglePlay();

    void onSkipVersion();

    void onCancel();

    void onDetectNewVersionWithoutAlert(String message);

    void onError(Exception e);
}
