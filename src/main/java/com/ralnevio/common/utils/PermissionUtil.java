package com.ralnevio.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtil {

    /**
     * Checks whether given permission was given.
     *
     * @param context    - current context
     * @param permission - that should be checked
     * @return true - permission was given
     */
    public static boolean isPermissionGranted(@NonNull Context context, @NonNull String permission) {
        // @NonNull is not enforced at runtime, so a null context is reported as not granted rather
        // than throwing.
        if (context == null) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    /**
     * Returns true if the permission is not granted and no rationale should be shown,
     * e.g. when it has not been requested yet or the user has denied it with
     * 'never ask again' checked.
     *
     * @param activity   - current activity
     * @param permission - that should be checked
     * @return true if the permission is denied and no rationale should be shown
     */
    public static boolean isPermissionsDenied(@NonNull Activity activity, @NonNull String permission) {
        // Also true for a permission never requested, so this alone does not mean the user refused
        // permanently.
        return !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) &&
                ContextCompat.checkSelfPermission(
                        activity, permission) == PackageManager.PERMISSION_DENIED;
    }
}
