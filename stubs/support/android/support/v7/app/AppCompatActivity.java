// Stand-in for android.support.v7.app.AppCompatActivity (appcompat-v7, served by no registry here):
// the support action bar calls hand on to the framework's Activity.setActionBar/getActionBar.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /**
     * Gives the framework ActionBar here, whereas appcompat returns its own
     * android.support.v7.app.ActionBar type.
     */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
