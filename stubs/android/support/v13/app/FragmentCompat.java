// Small replacement for the support library's v13 FragmentCompat (not served here), for framework
// fragments.
package android.support.v13.app;

import android.app.Fragment;
import android.os.Build;

public class FragmentCompat {

    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        // Below M this does nothing, unlike the support library, which reports results to the
        // fragment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fragment.requestPermissions(permissions, requestCode);
        }
    }
}
