/*
 * Checks, requests and re-asks for READ_EXTERNAL_STORAGE. Android answers a request through the
 * activity's onRequestPermissionsResult.
 */
package core.shared.util.tools;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The storage permission that reading a shared file needs.
 */
public class PermissionUtils {

    public static boolean hasPermission( Activity activity ) {
        // Before Android M the permission is granted at install, and checkSelfPermission does not
        // exist there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || activity.checkSelfPermission( Manifest.permission.READ_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED;
    }

    /** The answer comes to the activity's onRequestPermissionsResult. */
    public static void requestPermission( Activity activity ) {
        // The request code is always 1.
        activity.requestPermissions( new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE } , 1 );
    }

    /** False once the user has denied for good: Android would then answer a new request at once. */
    public static boolean canAskAgain( Activity activity ) {
        // This is also false before the first request, so it only means "denied for good" after a
        // denial.
        return activity.shouldShowRequestPermissionRationale( Manifest.permission.READ_EXTERNAL_STORAGE );
    }
}
