/*
 * Drives the personal-information screen under Robolectric against a local app server and photo
 * store, both started fresh for each test and stopped after it. Each test seeds a member on the
 * server, signs that member in, opens the screen and waits for its loads, then acts through clicks
 * on the real views, with the permission, camera, crop and album answers supplied through Device.
 * Assertions read the views, the latest toast, the server's recorded calls and member record, and
 * the upload queue, which is read by reflection.
 */
package com.example.myq59.main.registered.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toolbar;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.example.myq59.R;
import com.example.myq59.main.registered.bean.UserInfoBean;
import com.example.myq59.util.QiNiuUpImageUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import host.AppServer;
import host.Device;
import host.QiniuServer;

@RunWith(RobolectricTestRunner.class)
public class PersonalInformationActivityTest {
    /**
     * The app's server; calls records the service named by each request, and member gives the
     * stored record for an id.
     */
    private AppServer server;
    /**
     * Photo store: put seeds bytes under a key and get returns them, so bytes served back can be
     * compared.
     */
    private QiniuServer store;

    /**
     * Fresh servers per test keep member records and recorded calls from carrying over between
     * tests.
     */
    @Before
    public void startServers() throws Exception {
        server = Device.startAppServer();
        store = Device.startStore();
    }

    @After
    public void stopServers() {
        server.stop();
        store.stop();
    }

    /**
     * Expects the saved name and ID number, a loan-use spinner with every server option and the
     * saved one selected, the edit label on the send button, and each stored photo loaded by Glide
     * into its own slot; the toolbar's back button must close the screen.
     */
    @Test
    public void openingFillsTheScreenFromTheServerAndBackCloses() throws Exception {
        AppServer.Member member = savedMember("7");
        member.pic_face = "face-7";
        member.pic_opposite = "back-7";
        member.pic_hold = "hold-7";
        // Each key gets a distinct colour, so a photo landing in the wrong slot fails the colour
        // check.
        store.put("face-7", Device.jpeg(160, 100, Color.RED));
        store.put("back-7", Device.jpeg(160, 100, Color.GREEN));
        store.put("hold-7", Device.jpeg(160, 100, Color.BLUE));
        PersonalInformationActivity activity = open("7");
        ImageView[] slots = {activity.findViewById(R.id.Heads), activity.findViewById(R.id.tails), activity.findViewById(R.id.hand)};
        // Glide loads asynchronously, so the test polls until all three slots hold a Glide bitmap
        // before asserting.
        Device.waitFor("the saved photos", () -> slots[0].getDrawable() instanceof GlideBitmapDrawable
                && slots[1].getDrawable() instanceof GlideBitmapDrawable && slots[2].getDrawable() instanceof GlideBitmapDrawable);

        assertEquals("张三", ((EditText) activity.findViewById(R.id.user_name)).getText().toString());
        assertEquals("110101199001011234", ((EditText) activity.findViewById(R.id.user_id)).getText().toString());
        Spinner loanUse = activity.findViewById(R.id.spinner_dkyt);
        // One row per server option, with none added for the saved choice.
        assertEquals(AppServer.LOAN_USES.size(), loanUse.getAdapter().getCount());
        assertEquals("房屋装修", ((UserInfoBean.Value1Bean) loanUse.getSelectedItem()).getName());
        assertEquals("修改信息", ((TextView) activity.findViewById(R.id.send)).getText().toString());
        assertColor(Color.RED, ((GlideBitmapDrawable) slots[0].getDrawable()).getBitmap());
        assertColor(Color.GREEN, ((GlideBitmapDrawable) slots[1].getDrawable()).getBitmap());
        assertColor(Color.BLUE, ((GlideBitmapDrawable) slots[2].getDrawable()).getBitmap());

        // The navigation button is the toolbar's ImageButton child.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Choosing the camera for the front slot must offer camera, album and cancel, show the cropped
     * shot, remove the raw camera file and queue exactly one upload with face code "1".
     */
    @Test
    public void aCameraPhotoIsCroppedShownInItsSlotAndQueued() throws Exception {
        PersonalInformationActivity activity = open("8");
        ImageView front = activity.findViewById(R.id.Heads);
        front.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog reuses the view ids men, women and cancel for camera, album and cancel.
        assertEquals("相机", ((TextView) dialog.findViewById(R.id.men)).getText().toString());
        assertEquals("相册", ((TextView) dialog.findViewById(R.id.women)).getText().toString());
        assertEquals("取消", ((TextView) dialog.findViewById(R.id.cancel)).getText().toString());
        dialog.findViewById(R.id.men).performClick();
        Device.answerPermissions(activity, true);
        // The camera intent's output Uri is read before the camera answers, so the test can later
        // check that this raw file is gone.
        Uri cameraFile = shadowOf(activity).peekNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Device.camera(activity, Color.RED);
        Device.crop(activity);

        assertFalse(new File(cameraFile.getPath()).exists());
        Bitmap shown = ((BitmapDrawable) front.getDrawable()).getBitmap();
        // 640 is the width FileUtils.startPhotoZoom asks the crop for.
        assertEquals(640, shown.getWidth());
        assertColor(Color.RED, shown);
        List<PersonalInformationActivity.ImageBean> queued = queued(activity);
        assertEquals(1, queued.size());
        assertEquals("1", queued.get(0).getFace());
        assertColor(Color.RED, BitmapFactory.decodeFile(queued.get(0).getImage()));
    }

    /**
     * A refused camera permission must toast and start nothing; an album pick of a zero-byte file
     * must toast an error, start no crop and leave the queue empty.
     */
    @Test
    public void aRefusedCameraOrAnEmptyAlbumPictureQueuesNothing() throws Exception {
        PersonalInformationActivity activity = open("8");
        activity.findViewById(R.id.tails).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.men).performClick();
        Device.answerPermissions(activity, false);
        assertEquals("拍照权限被拒绝了", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity also removes the intent it returns, so later checks see only
        // newer starts.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A zero-byte file decodes to no picture, which the screen must reject.
        File empty = new File(RuntimeEnvironment.getApplication().getCacheDir(), "empty.jpg");
        assertTrue(empty.createNewFile());
        activity.findViewById(R.id.tails).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.women).performClick();
        Device.answerPermissions(activity, true);
        Device.album(activity, empty);
        assertEquals("选择的图片有误,请重新选择", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(queued(activity).isEmpty());
    }

    /**
     * Without the hand-held photo the send must be refused locally; with all three slots filled it
     * posts the details, uploads the photos and closes once the server holds three keys.
     */
    @Test
    public void submittingSendsTheDetailsAndUploadsThePhotos() throws Exception {
        PersonalInformationActivity activity = open("8");
        ((EditText) activity.findViewById(R.id.user_name)).setText("王芳");
        ((EditText) activity.findViewById(R.id.user_id)).setText("440301199512120022");
        activity.findViewById(R.id.radio1).performClick();
        // Two front photos: the later red one is expected to replace the green, since the served
        // front photo must be red.
        addPhoto(activity, R.id.Heads, Color.GREEN);
        addPhoto(activity, R.id.Heads, Color.RED);
        addPhoto(activity, R.id.tails, Color.GREEN);
        // Only two slots are filled, so the send must be refused before any request reaches the
        // server.
        activity.findViewById(R.id.send).performClick();
        assertEquals("请选择身份证照片", ShadowToast.getTextOfLatestToast());
        assertFalse(server.calls.contains("Apply.sub_info"));
        addPhoto(activity, R.id.hand, Color.BLUE);
        activity.findViewById(R.id.send).performClick();
        AppServer.Member member = server.member("8");
        // The uploads and the post are asynchronous, so the test polls until the screen finishes
        // and every photo key is stored.
        Device.waitFor("the screen to close with three photos kept", () -> activity.isFinishing()
                && !member.pic_face.isEmpty() && !member.pic_opposite.isEmpty() && !member.pic_hold.isEmpty());

        assertEquals("王芳", member.real_name);
        assertEquals("440301199512120022", member.idcard);
        // Nothing was picked in the spinner, so the first option is expected.
        assertEquals(AppServer.LOAN_USES.get(0), member.loan_use);
        // This comes from the radio1 click earlier.
        assertEquals("个体户", member.job_class);
        // assertServed fetches each key through getUrl, so the upload and the download address
        // must agree.
        assertServed(Color.RED, member.pic_face);
        assertServed(Color.GREEN, member.pic_opposite);
        assertServed(Color.BLUE, member.pic_hold);
    }

    /**
     * Sending is refused with no name and with nothing changed; a changed name is posted once; a
     * new photo then sends the details again, and closing the screen straight after must leave the
     * stored front key as it was.
     */
    @Test
    public void sendingNeedsANameAndAChange() throws Exception {
        savedMember("9");
        server.member("9").pic_face = "face-9";
        store.put("face-9", Device.jpeg(160, 100, Color.RED));
        Device.signIn(RuntimeEnvironment.getApplication(), "9");
        // Only create runs and the loads are not awaited, so the name field is still empty when
        // send is clicked.
        ActivityController<PersonalInformationActivity> left = Robolectric.buildActivity(PersonalInformationActivity.class).create();
        left.get().findViewById(R.id.send).performClick();
        assertEquals("请填写姓名", ShadowToast.getTextOfLatestToast());
        left.destroy();
        PersonalInformationActivity activity = open("9");
        TextView send = activity.findViewById(R.id.send);
        EditText name = activity.findViewById(R.id.user_name);
        // The send button's edit label is the sign that the saved data has been applied.
        Device.waitFor("the saved photo", () -> send.getText().toString().equals("修改信息"));

        send.performClick();
        assertEquals("您还没有修改信息", ShadowToast.getTextOfLatestToast());
        name.setText("");
        send.performClick();
        assertEquals("请填写姓名", ShadowToast.getTextOfLatestToast());
        name.setText("张四");
        send.performClick();
        Device.waitFor("the changed name", () -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("张四", server.member("9").real_name);
        // A count of one proves that neither refusal above posted anything.
        assertEquals(1, Collections.frequency(server.calls, "Apply.sub_info"));

        addPhoto(activity, R.id.Heads, Color.GREEN);
        // Resetting makes sure the awaited success toast comes from this send and not the earlier
        // one.
        ShadowToast.reset();
        send.performClick();
        // Finishing right after send checks that work outliving the screen leaves the stored front
        // key unchanged.
        activity.finish();
        Device.waitFor("the details' reply", () -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        // Pumps the main looper 100 times with 10 ms sleeps, about one second, so late callbacks
        // run before the final checks.
        for (int i = 0; i < 100; i++, Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Collections.frequency(server.calls, "Apply.sub_info"));
        assertEquals("face-9", server.member("9").pic_face);
    }

    /**
     * Fills the member's text details on the server; photo keys are left to each test.
     */
    private AppServer.Member savedMember(String memberId) {
        AppServer.Member member = server.member(memberId);
        member.real_name = "张三";
        member.idcard = "110101199001011234";
        member.loan_use = "房屋装修";
        member.job_class = "学生";
        return member;
    }

    /** Opens the screen as the signed-in member and waits for both of its loads. */
    private PersonalInformationActivity open(String memberId) throws InterruptedException {
        Device.signIn(RuntimeEnvironment.getApplication(), memberId);
        // setup runs create through resume, so the screen's loads have begun before the wait.
        PersonalInformationActivity activity = Robolectric.buildActivity(PersonalInformationActivity.class).setup().get();
        Spinner loanUse = activity.findViewById(R.id.spinner_dkyt);
        // A non-null spinner adapter shows the details reply was applied, while the pic_form call
        // shows only that the photo load was requested.
        Device.waitFor("the screen's loads", () -> loanUse.getAdapter() != null && server.calls.contains("Apply.pic_form"));
        return activity;
    }

    /** The user picks a camera photo for the slot, as the camera and crop apps answer. */
    private static void addPhoto(PersonalInformationActivity activity, int slot, int color) throws Exception {
        // Always goes through the camera and grants the permission.
        activity.findViewById(slot).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.men).performClick();
        Device.answerPermissions(activity, true);
        Device.camera(activity, color);
        Device.crop(activity);
    }

    @SuppressWarnings("unchecked")
    private static List<PersonalInformationActivity.ImageBean> queued(PersonalInformationActivity activity) throws Exception {
        // The queue is a private field, so renaming imageList breaks these tests.
        Field imageList = PersonalInformationActivity.class.getDeclaredField("imageList");
        imageList.setAccessible(true);
        return (List<PersonalInformationActivity.ImageBean>) imageList.get(activity);
    }

    private void assertServed(int color, String key) throws Exception {
        // Downloads through the app's own URL builder and compares byte for byte with what the
        // store holds.
        try (InputStream in = new URL(QiNiuUpImageUtil.getUrl(key)).openStream()) {
            byte[] served = in.readAllBytes();
            assertArrayEquals(store.get(key), served);
            assertColor(color, BitmapFactory.decodeByteArray(served, 0, served.length));
        }
    }

    /** The picture's middle is the colour, within what JPEG changes. */
    private static void assertColor(int expected, Bitmap bitmap) {
        // Only the centre pixel is sampled; each channel may differ by up to 39, so red 0xFF
        // against 0xE0 (a gap of 31) passes.
        int actual = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        assertTrue("expected " + Integer.toHexString(expected) + ", got " + Integer.toHexString(actual),
                Math.abs(Color.red(expected) - Color.red(actual)) < 40
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }
}
