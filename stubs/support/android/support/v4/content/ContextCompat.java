// Stand-in for android.support.v4.content.ContextCompat (support-v4, served by no registry here):
// hands on to the framework's permission check.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
