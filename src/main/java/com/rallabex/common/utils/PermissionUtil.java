/*
 * Runtime permission helper: request() checks each permission and calls back at once when none is
 * missing. Otherwise it adds a headless PermissionFragment that asks only for the missing ones.
 * The fragment gets the system's answer, removes itself, and calls onAllGranted() only when every
 * result is granted, so a denial ends without any callback.
 */
package com.rallabex.common.utils;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.rallabex.common.interfaces.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    private static final String TAG = "PermissionUtil";

    /**
     * 权限都已授予时立即回调 onAllGranted()；否则申请缺少的权限，全部授予后再回调
     */
    public static void request(FragmentActivity activity, PermissionCallback callback, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onAllGranted();
            return;
        }
        PermissionFragment fragment = new PermissionFragment();
        fragment.mCallback = callback;
        // commitNow attaches the fragment synchronously, because it has to be attached to the
        // activity before requestPermissions runs.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, TAG).commitNow();
        fragment.requestPermissions(missing.toArray(new String[0]), 1);
    }

    /**
     * 代为申请权限并接收结果的无界面 Fragment
     */
    public static class PermissionFragment extends Fragment {

        private PermissionCallback mCallback;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // The answer can arrive after the activity saved its state, so the removal allows
            // state loss instead of throwing.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            // An empty result array, which the system returns when the request is interrupted,
            // counts as not granted.
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                allGranted &= result == PackageManager.PERMISSION_GRANTED;
            }
            // request() is the only place mCallback is set, so a fragment the system recreates has
            // none and calls nothing.
            if (allGranted && mCallback != null) {
                mCallback.onAllGranted();
            }
        }
    }
}
