// Part of the AndPermission 1.x stand-in (the real 1.1.2 AAR is built on the old support
// library): an invisible android.app.Fragment that asks the system for the permissions of one
// request on a plain Activity (one that is not a FragmentActivity), hands the answer back to the
// request and removes itself.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

@SuppressWarnings("deprecation")
public class PlatformPermissionFragment extends Fragment {

    private static final String TAG = "com.yanzhenjie.permission.PlatformPermissionFragment";
    private static final int REQUEST_CODE = 1;

    private DefaultRequest request;

    static void request(Activity activity, DefaultRequest request) {
        PlatformPermissionFragment fragment = new PlatformPermissionFragment();
        fragment.request = request;
        FragmentManager manager = activity.getFragmentManager();
        manager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        manager.executePendingTransactions();
        fragment.requestPermissions(request.getPermissions(), REQUEST_CODE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (request == null) remove();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || request == null) return;
        DefaultRequest answered = request;
        request = null;
        remove();
        answered.onRequestPermissionsResult(permissions, grantResults);
    }

    private void remove() {
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
