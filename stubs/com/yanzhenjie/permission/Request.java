// Stand-in for AndPermission 1.x's com.yanzhenjie.permission.Request (the real 1.1.2 AAR is built
// on the old support library): a permission request being built, then started.
package com.yanzhenjie.permission;

public interface Request {

    Request permission(String... permissions);

    Request requestCode(int requestCode);

    /** The object whose @PermissionYes / @PermissionNo methods receive the result. */
    Request callback(Object callback);

    void start();
}
