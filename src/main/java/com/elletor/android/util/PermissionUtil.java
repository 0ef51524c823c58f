/*
 * Checks runtime permissions and asks the user only for those not yet granted, with one overload
 * each for an Activity, a framework Fragment and a support Fragment. Each overload returns true at
 * once when nothing is missing. Otherwise it starts a request and returns false, and the answer
 * later reaches the host's permission-result callback under the given request code, where
 * checkResult reads it.
 */
package com.elletor.android.util;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class PermissionUtil {

    /**
     * Request codes that let the result callback tell camera, picker and share requests apart.
     */
    public static final int REQUEST_CODE_PERMISSIONS_CAMERA = 122;
    public static final int REQUEST_CODE_PERMISSIONS_PICKER = 121;
    public static final int REQUEST_CODE_PERMISSIONS_SHARE = 120;

    public static final String[] PERMISSIONS_CAMERA = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * The fragment must be attached, since its activity is the context for the check. Example:
     * with PERMISSIONS_CAMERA where camera is granted but storage is not, only the storage
     * permission is requested and false is returned.
     */
    public static boolean checkAndRequestPermissions(Fragment fragment, String[] permissions, final int request) {
        ArrayList <String> permissionsToRequest = new ArrayList<String>();

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(fragment.getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }

        if (permissionsToRequest.isEmpty()) {
            return true;
        } else {
            FragmentCompat.requestPermissions(fragment, permissionsToRequest.toArray(new String[0]), request);
            return false;
        }
    }

    public static boolean checkAndRequestPermissions(Activity activity, String[] permissions, final int request) {
        ArrayList <String> permissionsToRequest = new ArrayList<String>();

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }

        if (permissionsToRequest.isEmpty()) {
            return true;
        } else {
            ActivityCompat.requestPermissions(activity, permissionsToRequest.toArray(new String[0]), request);
            return false;
        }
    }

    /**
     * Only grantResults[0] decides, so for a multi-permission request the answer follows the first
     * permission that was actually requested. An empty array counts as not granted.
     */
    public static boolean checkResult(int[] grantResults) {
        return grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Same flow as the framework Fragment overload, but calls the support Fragment's own
     * requestPermissions.
     */
    public static boolean checkAndRequestPermissions(android.support.v4.app.Fragment fragment, String[] permissions, final int request) {
        ArrayList <String> permissionsToRequest = new ArrayList<String>();

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(fragment.getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }

        if (permissionsToRequest.isEmpty()) {
            return true;
        } else {
            fragment.requestPermissions(permissionsToRequest.toArray(new String[0]), request);
            return false;
        }
    }
}
