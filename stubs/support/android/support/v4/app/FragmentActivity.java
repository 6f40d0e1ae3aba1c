// Stand-in for android.support.v4.app.FragmentActivity (support-v4, served by no registry here).
// Glide 3.7.0 only needs the class to exist; nothing in this app extends it.
package android.support.v4.app;

import android.app.Activity;

/**
 * Empty here, unlike the support library's FragmentActivity, which also manages fragments through
 * getSupportFragmentManager.
 */
public class FragmentActivity extends Activity {
}
