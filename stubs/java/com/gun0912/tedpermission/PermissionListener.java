// Stand-in for TedPermission 2.x (gun0912.ted:tedpermission), which no registry serves: the result of check().
package com.gun0912.tedpermission;

import java.util.ArrayList;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
