// Stand-in for AndPermission 1.x's com.yanzhenjie.permission.DefaultRequest (the real 1.1.2 AAR is
// built on the old support library): when every permission is already granted, @PermissionYes is
// called at once; otherwise an invisible fragment asks the system and the answer goes to
// @PermissionYes (all requested permissions) or @PermissionNo (the denied ones).
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class DefaultRequest implements Request {

    private static final String TAG = "AndPermission";

    private final Activity activity;
    private String[] permissions = new String[0];
    private int requestCode;
    private Object callback;

    DefaultRequest(Activity activity) {
        if (activity == null) throw new IllegalArgumentException("The activity can not be null.");
        this.activity = activity;
    }

    @Override
    public Request permission(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    @Override
    public Request requestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    @Override
    public Request callback(Object callback) {
        this.callback = callback;
        return this;
    }

    String[] getPermissions() {
        return permissions;
    }

    @Override
    public void start() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || deniedPermissions().isEmpty()) {
            callbackSucceed();
        } else if (activity instanceof FragmentActivity) {
            PermissionFragment.request((FragmentActivity) activity, this);
        } else {
            PlatformPermissionFragment.request(activity, this);
        }
    }

    /** The system's answer; empty arrays mean the request was interrupted, so the state is read again. */
    void onRequestPermissionsResult(String[] requested, int[] grantResults) {
        List<String> denied = new ArrayList<>();
        if (requested == null || requested.length == 0) {
            denied = deniedPermissions();
        } else {
            for (int i = 0; i < requested.length; i++) {
                if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(requested[i]);
                }
            }
        }
        if (denied.isEmpty()) {
            callbackSucceed();
        } else {
            callbackAnnotation(PermissionNo.class, denied);
        }
    }

    private List<String> deniedPermissions() {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    private void callbackSucceed() {
        callbackAnnotation(PermissionYes.class, Arrays.asList(permissions));
    }

    private void callbackAnnotation(Class<? extends Annotation> annotation, List<String> list) {
        if (callback == null) return;
        for (Method method : callback.getClass().getDeclaredMethods()) {
            Annotation found = method.getAnnotation(annotation);
            if (found == null) continue;
            int code = found instanceof PermissionYes ? ((PermissionYes) found).value() : ((PermissionNo) found).value();
            if (code != requestCode) continue;
            try {
                if (!method.isAccessible()) method.setAccessible(true);
                method.invoke(callback, list);
            } catch (Exception e) {
                Log.e(TAG, "callback " + method.getName() + " failed", e);
            }
        }
    }
}
