// Stand-in for the permission helper of the easypermissions library, under the shrunk name the app's
// code uses (the served library is an AndroidX build with another API). It hands on to the
// support library.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public final class b_2 {
    private b_2() {
    }

    /** True when every permission is granted. */
    public static boolean a(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Requests the permissions with the given request code. */
    public static void a(Activity activity, int requestCode, String... perms) {
        ActivityCompat.requestPermissions(activity, perms, requestCode);
    }
}
