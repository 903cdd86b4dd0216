package com.veldeno.listener;

/**
 * A package picked in a package list; type is "monthly" or "payg".
 */
public interface DialogResultListener {
    void onPackageSelected(int position, String packageId, String type, boolean checked, String title);
}
