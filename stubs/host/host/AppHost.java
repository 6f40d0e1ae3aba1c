// Stand-in for the phone that runs the app: `mvn -q test -Dtest=AppHost` starts the stand-in app
// server and photo store on loopback, where one member has saved details and three ID photos, signs
// that member in, opens the manifest's launcher activity under Robolectric and prints what the
// screen shows.
package host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.example.myq59.R;
import com.example.myq59.main.registered.bean.UserInfoBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static final String MEMBER_ID = "1";

    @Test
    public void run() throws Exception {
        AppServer server = Device.startAppServer();
        QiniuServer store = Device.startStore();
        try {
            AppServer.Member member = server.member(MEMBER_ID);
            member.real_name = "李明";
            member.idcard = "110101199003071234";
            member.loan_use = "房屋装修";
            member.job_class = "上班族";
            member.pic_face = "face-1";
            member.pic_opposite = "back-1";
            member.pic_hold = "hold-1";
            store.put("face-1", Device.jpeg(320, 200, Color.RED));
            store.put("back-1", Device.jpeg(320, 200, Color.GREEN));
            store.put("hold-1", Device.jpeg(320, 200, Color.BLUE));

            Application app = RuntimeEnvironment.getApplication();
            Device.signIn(app, MEMBER_ID);
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            Spinner loanUse = activity.findViewById(R.id.spinner_dkyt);
            ImageView[] slots = {activity.findViewById(R.id.Heads), activity.findViewById(R.id.tails), activity.findViewById(R.id.hand)};
            Device.waitFor("the screen to fill", () -> loanUse.getAdapter() != null
                    && holdsPicture(slots[0]) && holdsPicture(slots[1]) && holdsPicture(slots[2]));

            System.out.println("== " + launcher.getSimpleName() + ": " + activity.getTitle());
            System.out.println("name:         " + ((EditText) activity.findViewById(R.id.user_name)).getText());
            System.out.println("ID number:    " + ((EditText) activity.findViewById(R.id.user_id)).getText());
            System.out.println("loan use:     " + options(loanUse.getAdapter()));
            System.out.println("button:       " + ((TextView) activity.findViewById(R.id.send)).getText());
            System.out.println("photo slots:  front " + holdsPicture(slots[0]) + ", back " + holdsPicture(slots[1])
                    + ", hand-held " + holdsPicture(slots[2]));
            System.out.println("latest toast: " + ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
            store.stop();
        }
    }

    /** A slot holds a picture once its placeholder gives way to a bitmap. */
    private static boolean holdsPicture(ImageView slot) {
        Drawable drawable = slot.getDrawable();
        return drawable instanceof BitmapDrawable || drawable instanceof GlideBitmapDrawable;
    }

    private static List<String> options(SpinnerAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(((UserInfoBean.Value1Bean) adapter.getItem(i)).getName());
        return names;
    }
}
