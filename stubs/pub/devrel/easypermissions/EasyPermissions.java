// Stand-in for the permission helper of the easypermissions library, with only the calls the app
// makes (the served library is an AndroidX build with another API). It hands on to the support
// library.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public final class EasyPermissions {
    private EasyPermissions() {
    }

    /** True when every permission is granted. */
    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Requests the permissions with the given request code. */
    public static void requestPermissions(Activity activity, int requestCode, String... perms) {
        ActivityCompat.requestPermissions(activity, perms, requestCode);
    }
}
