// Stand-in for the device around the app under Robolectric: the main looper that replies come back
// on, the member's sign-in, the user's answer to a permission request, and the camera, gallery and
// crop apps, which write the picture file that they would and hand their result to the activity.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.example.myq59.net.CallUrls;
import com.example.myq59.net.Http;
import com.example.myq59.util.QiNiuUpImageUtil;

import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

public class Device {
    private static final long WAIT_MILLIS = 30000;

    /** The app's server where the setting "myq59.server" points. */
    public static AppServer startAppServer() throws IOException {
        return new AppServer(URI.create(CallUrls.BASE_URL).getPort(), Http.getKey());
    }

    /** The storage where the setting "myq59.qiniu.download" points. */
    public static QiniuServer startStore() throws IOException {
        return new QiniuServer(URI.create(QiNiuUpImageUtil.getUrl("")).getPort());
    }

    /** Runs the main looper until done, as the device does while replies come in. */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** What the sign-in screen leaves behind. */
    public static void signIn(Context context, String memberId) {
        context.getSharedPreferences("system_params", Context.MODE_PRIVATE).edit().putString("userID", memberId).commit();
    }

    /** The user's answer to the activity's last permission request, unless all it asked is granted. */
    public static void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // When everything asked is already granted, this returns without delivering a result,
        // whereas a device still calls onRequestPermissionsResult with every permission granted.
        if (request == null || Arrays.stream(request.requestedPermissions)
                .allMatch(p -> activity.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED))
            return;
        if (grant)
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        Intent intent = started(activity, PackageManager.ACTION_REQUEST_PERMISSIONS);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** The camera app: takes a picture of one colour into the file that it was handed. */
    public static void camera(Activity activity, int color) throws IOException {
        Intent intent = started(activity, MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(jpeg(800, 600, color));
        }
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
    }

    /** The gallery app: the user picks this file. */
    public static void album(Activity activity, File picture) {
        Intent intent = started(activity, Intent.ACTION_PICK);
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    /** The crop app: scales the picture it was handed to the asked size into the asked file. */
    public static void crop(Activity activity) throws IOException {
        Intent intent = started(activity, "com.android.camera.action.CROP");
        Bitmap source;
        try (InputStream in = activity.getContentResolver().openInputStream(intent.getData())) {
            source = BitmapFactory.decodeStream(in);
        }
        Bitmap cropped = Bitmap.createScaledBitmap(source, intent.getIntExtra("outputX", source.getWidth()),
                intent.getIntExtra("outputY", source.getHeight()), true);
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent());
    }

    /** A JPEG picture of one colour. */
    public static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static Intent started(Activity activity, String action) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null || !action.equals(intent.getAction()))
            throw new AssertionError("expected the app to start " + action + ", got " + intent);
        return intent;
    }
}
