// Part of the AndPermission 1.x stand-in (the real 1.1.2 AAR is built on the old support
// library): an invisible androidx Fragment that asks the system for the permissions of one
// request on a FragmentActivity, hands the answer back to the request and removes itself.
package com.yanzhenjie.permission;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class PermissionFragment extends Fragment {

    private static final String TAG = "com.yanzhenjie.permission.PermissionFragment";
    private static final int REQUEST_CODE = 1;

    private DefaultRequest request;

    static void request(FragmentActivity activity, DefaultRequest request) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.request = request;
        activity.getSupportFragmentManager().beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
        fragment.requestPermissions(request.getPermissions(), REQUEST_CODE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // recreated by the system after the request's owner was gone: nothing to answer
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
        getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
