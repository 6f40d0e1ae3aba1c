// Stand-in for android.support.v4.app.Fragment (support-v4, served by no registry here).
// Glide 3.7.0 only needs the class to exist; nothing in this app uses it.
package android.support.v4.app;

/**
 * Empty here, unlike the support library's Fragment, which carries a lifecycle, views and
 * arguments.
 */
public class Fragment {
}
