// Stand-in for AndPermission 1.x's com.yanzhenjie.permission.AndPermission (the real 1.1.2 AAR is
// built on the old support library, whose classes clash with androidx.core): checks runtime
// permissions with ContextCompat.checkSelfPermission and requests them for an Activity; the result
// goes to the callback object's @PermissionYes / @PermissionNo methods for the request code.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class AndPermission {

    private AndPermission() {
    }

    public static boolean hasPermission(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static Request with(Activity activity) {
        return new DefaultRequest(activity);
    }
}
