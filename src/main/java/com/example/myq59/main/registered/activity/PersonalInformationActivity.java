/*
 * Lets a signed-in user fill in name, ID number, loan use and job class, attach three ID photos,
 * and send both to the server in two steps. On start it requests the form and any stored photo
 * keys. Replies come back through MyHandler by what code: 1 is the form, 2 the info submit, 3 the
 * stored photos and 4 the photo submit. Photos from the camera or gallery are cropped, scaled and
 * kept in imageList, tagged by slot, while slotView records which of the three image views was
 * tapped. Pressing send checks the fields and posts the text info first; only a successful reply
 * starts the uploads in sendImage, whose keys submitImages posts, and a successful reply to that
 * closes the screen.
 */
package com.example.myq59.main.registered.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.myq59.BaseActivity;
import com.example.myq59.BaseData2;
import com.example.myq59.MyApplication;
import com.example.myq59.R;
import com.example.myq59.listener.PermissionListener;
import com.example.myq59.main.registered.adapter.SinnerAdapter2;
import com.example.myq59.main.registered.bean.UserIDImageBean;
import com.example.myq59.main.registered.bean.UserInfoBean;
import com.example.myq59.net.CallUrls;
import com.example.myq59.net.Http;
import com.example.myq59.util.FileUtils;
import com.example.myq59.util.ImageTools;
import com.example.myq59.util.QiNiuUpImageUtil;
import com.example.myq59.util.UIUtils;
import com.example.myq59.util.config.SystemParams;
import com.google.gson.Gson;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_certi_fication)
public class PersonalInformationActivity extends BaseActivity {
    private static final String TAG = PersonalInformationActivity.class.getSimpleName();
    /**
     * Authority used by getUriForFile in openCamera; it is built from the package name, so it has
     * to match the authority the app's FileProvider is declared under, or no camera URI can be
     * made.
     */
    public static final String FILE_PROVIDER_AUTHORITY = UIUtils.getPackageName() + ".fileprovider";//fileprovider权限
    /**
     * Request code for the camera intent; its result leads to a crop under REQ_ZOOM rather than
     * straight into imageList.
     */
    public static final int REQ_TAKE_PHOTO = 100;  //拍照
    /**
     * Send button; its label switches to the modify-info text once the server reports a stored
     * photo.
     */
    @ViewInject(R.id.send)
    private TextView send;

    /**
     * Takes the form reply and records the first four entries as the baseline: entry 0 is the
     * name, 1 the ID number, 2 the loan-use options and 3 the job-class options. The reply must
     * hold at least four entries. The send button compares the user's values against this baseline
     * to tell whether anything was changed.
     */
    private void setUserInfo(UserInfoBean baseData) {
        // Already submitted only when the images reply, which may come first, gave a stored key.
        isImage = !TextUtils.isEmpty(picFace + picOpposite + picHold);
        name = baseData.getData().get(0).getValue();
        idcard = baseData.getData().get(1).getValue();
        user_name.setText(name);
        user_id.setText(idcard);
        // The spinner shows entry 2's options, and its first option is also taken as the baseline
        // loan use, since a spinner with a non-empty adapter starts at position 0.
        SinnerAdapter2 adapter = new SinnerAdapter2(this, baseData.getData().get(2).getValue1());
        spinner_dkyt.setAdapter(adapter);
        if (baseData.getData().get(2).getValue1() != null && baseData.getData().get(2).getValue1().size() != 0)
            loanUse = baseData.getData().get(2).getValue1().get(0).getName();
        // The job-class baseline is the first entry-3 option, while the radio buttons set
        // userJobClass, so the two count as equal only when the texts agree.
        if (baseData.getData().get(3).getValue1() != null && baseData.getData().get(3).getValue1().size() != 0)
            jobClass = baseData.getData().get(3).getValue1().get(0).getName();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Glide.with(getApplicationContext()).pauseRequests();
    }
    /**
     * Receives the parsed server replies that Http.post sends here and dispatches on what. It
     * holds the activity only through a weak reference, so a reply still queued doesn't keep a
     * closed screen reachable.
     */
    private static class MyHandler extends Handler {
        private WeakReference<Activity> weakReference = null;

        public MyHandler(Activity activity) {
            weakReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final PersonalInformationActivity mainActivity = (PersonalInformationActivity) weakReference.get();
            // A reply that comes after the screen was collected or destroyed has nothing to fill.
            if (mainActivity == null || mainActivity.isDestroyed())
                return;
            switch (msg.what) {
                case 1:
                    if (msg.obj != null) {
                        UserInfoBean baseData = (UserInfoBean) msg.obj;
                        mainActivity.setUserInfo(baseData);
                    }
                    break;
                // Text info accepted: the photo uploads start only now, so a rejected info submit
                // never uploads any picture.
                case 2:
                    if (msg.obj != null) {
                        BaseData2 data = (BaseData2) msg.obj;
                        mainActivity.Toast(data.getMsg());
                        if (data.getRet() == 200) {
                            // A screen that is already closing skips the uploads.
                            if (mainActivity.isFinishing())
                                return;
                            mainActivity.sendImage();
                        } else {
                            mainActivity.Toast(data.getMsg());
                        }
                    }

                    break;
                // Stored photo keys: each non-empty key marks the info as already submitted,
                // relabels the send button and loads the picture from the URL that
                // QiNiuUpImageUtil builds from the key. An empty key leaves its slot and field at
                // their empty defaults.
                case 3:
                    if (msg.obj != null) {
                        UserIDImageBean bean = (UserIDImageBean) msg.obj;
                        if (bean != null) {
                            if (!TextUtils.isEmpty(bean.getData().getPic_face())) {
                                mainActivity.isImage = true;
                                mainActivity.send.setText("修改信息");
                                mainActivity.picFace = bean.getData().getPic_face();
                                Glide.with(mainActivity).load(QiNiuUpImageUtil.getUrl(bean.getData().getPic_face())).into(mainActivity.Heads);
                            }
                            if (!TextUtils.isEmpty(bean.getData().getPic_opposite())) {
                                mainActivity.send.setText("修改信息");
                                mainActivity.isImage = true;
                                mainActivity.picOpposite = bean.getData().getPic_opposite();
                                Glide.with(mainActivity).load(QiNiuUpImageUtil.getUrl(bean.getData().getPic_opposite())).into(mainActivity.tails);

                            }
                            if (!TextUtils.isEmpty(bean.getData().getPic_hold())) {
                                mainActivity.send.setText("修改信息");
                                mainActivity.isImage = true;
                                mainActivity.picHold = bean.getData().getPic_hold();
                                Glide.with(mainActivity).load(QiNiuUpImageUtil.getUrl(bean.getData().getPic_hold())).into(mainActivity.hand);
                            }
                        }
                    }
                    break;
                // Photo submit reply; only ret 200 closes the screen, so on failure the user stays
                // and can send again.
                case 4:
                    if (msg.obj != null) {
                        BaseData2 baseData = (BaseData2) msg.obj;
                        mainActivity.Toast(baseData.getMsg());
                        if (baseData.getRet() == 200) {
                            if (mainActivity.isFinishing())
                                return;
                            mainActivity.finish();
                        }
                    }
                    break;

            }
        }
    }


    /**
     * Created along with the activity on the main thread, so its messages are handled on the main
     * thread's looper.
     */
    private Handler handler = new MyHandler(this);


    @ViewInject(R.id.user_id)
    private EditText user_id;

    @ViewInject(R.id.user_name)
    private EditText user_name;

    @ViewInject(R.id.spinner_dkyt)
    private Spinner spinner_dkyt;


    /**
     * Job-class choices; each click sets userJobClass to that button's label.
     */
    @ViewInject(R.id.radio0)
    private RadioButton radio0;

    @ViewInject(R.id.radio1)
    private RadioButton radio1;

    @ViewInject(R.id.radio2)
    private RadioButton radio2;

    @ViewInject(R.id.Heads)
    private ImageView Heads;

    @ViewInject(R.id.tails)
    private ImageView tails;
    @ViewInject(R.id.hand)
    private ImageView hand;

    /**
     * Job class sent with the form; it starts as the student label to match radio0, which initView
     * checks, and each radio click replaces it.
     */
    private String userJobClass = "学生";

    /**
     * Sets the toolbar back arrow to finish, then starts both server requests. Their replies may
     * arrive in either order, which setUserInfo and the what-3 case allow for.
     */
    @Override
    protected void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        requestForm();
        requestSavedImages();
        radio0.setChecked(true);
    }

    @Override
    protected void initListener() {
        radio0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userJobClass = "学生";
            }
        });
        radio1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userJobClass = "个体户";
            }
        });
        radio2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userJobClass = "上班族";
            }
        });

        // The checks run in the order name, ID number, loan use, job class, and the first empty
        // one shows its message. If photos already exist on the server, it submits only when
        // something differs from the baseline or a slot was re-picked; otherwise all three slots
        // must be filled. Example: with stored photos, unchanged text and one re-picked back
        // photo, imageList has one entry, so submitInfo runs.
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /**判空*/
                String userIdcard = user_id.getText().toString().trim();
                String userName = user_name.getText().toString().trim();
                // Reads the text from the spinner's selected row view; with no adapter yet or no
                // rows there is no selected view, and the loan use counts as not chosen.
                View selected = spinner_dkyt.getSelectedView();
                TextView text1 = selected == null ? null : selected.findViewById(R.id.text);
                String userLoanUse = text1 == null ? "" : text1.getText().toString().trim();
                if (TextUtils.isEmpty(userName))
                    Toast("请填写姓名");
                else if (TextUtils.isEmpty(userIdcard))
                    Toast("请填写身份证号");
                else if (TextUtils.isEmpty(userLoanUse))
                    Toast("请选择贷款用途");
                else if (TextUtils.isEmpty(userJobClass))
                    Toast("请选择职业类别");
                else if (isImage) { //已经上传过了
                    // Every text value matches the baseline and no slot was re-picked, as when the
                    // user presses send right after the screen loads.
                    if (userName.equals(name) && userIdcard.equals(idcard) && userLoanUse.equals(loanUse) && userJobClass.equals(jobClass) && imageList.size() == 0) {
                        Toast("您还没有修改信息");
                    } else {
                        submitInfo(userName, userIdcard, userLoanUse, userJobClass);
                    }
                } else if (imageList.size() >= 3) {
                    Toast("信息正在提交，请稍等");
                    // imageList holds at most one entry per slot, so a size of 3 means all three
                    // photos are picked; the info goes first and the uploads follow its reply.
                    submitInfo(userName, userIdcard, userLoanUse, userJobClass);
                } else {
                    Toast("请选择身份证照片");
                }
            }
        });
        // Each image view opens the same picker sheet and passes itself on, so the later crop
        // result lands in the right slot.
        Heads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initDialog(view);
            }
        });
        tails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initDialog(view);
            }
        });
        hand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initDialog(view);
            }
        });
    }

    /**
     * True once the server holds at least one photo key; it relaxes the send check and lets
     * sendImage submit after any single upload.
     */
    private boolean isImage = false;
    /**
     * Server keys for the front, back and hand-held photos; filled from the stored-photo reply and
     * overwritten by new upload keys before submitImages.
     */
    private String picFace = "";
    private String picOpposite = "";
    private String picHold = "";


    /**
     * Server baseline from the form reply, compared at send time to detect edits.
     */
    private String name = "";
    private String idcard = "";
    private String loanUse = "";
    private String jobClass = "";


    /**
     * Pairs an image reference with its slot tag. In imageList the reference is a local file path,
     * and in list it is the key returned by the upload. The tag is "1" for the front (Heads), "2"
     * for the back (tails) and "3" for the hand-held photo (hand).
     */
    static class ImageBean {
        public String getHands() {
            return hands;
        }

        public void setHands(String hands) {
            this.hands = hands;
        }

        public ImageBean(String image, String face) {
            this.image = image;
            this.face = face;
        }

        String hands;
        String image;
        String face;

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public String getFace() {
            return face;
        }

        public void setFace(String face) {
            this.face = face;
        }
    }

    /**
     * Collects the keys returned by completed uploads. Each submission starts it afresh.
     */
    final List<ImageBean> list = new ArrayList<>();

    /**
     * The image view tapped last; it is set just before the camera or album is launched and read
     * when the crop returns, so the result goes to whichever view was tapped most recently.
     */
    private View slotView = null;

    /**
     * Uploads every picked image and submits the collected keys. Each completion adds its key to
     * list and then checks whether enough keys are in. On a first submission it waits for all
     * three; with photos already stored it submits after each completion, and slots that weren't
     * re-picked keep their stored keys. With imageList empty no upload starts, so submitImages is
     * not reached.
     */
    private void sendImage() {
        // Emptied on each send so that keys from an earlier attempt don't count toward the three
        // needed.
        list.clear();
        for (final ImageBean image : imageList) {
            QiNiuUpImageUtil.uploadImage(this, image.getImage(), new QiNiuUpImageUtil.OnFileCompleted() {
                @Override
                public void onComplete(String key) {
                    list.add(new ImageBean(key, image.getFace()));
                    // Once pictures exist on the server, any single new upload is enough to
                    // resubmit. Slots not re-picked keep the keys loaded from the server in
                    // picFace, picOpposite and picHold.
                    if (isImage) {
                        // Always true right after the add. Example: two re-picked slots mean two
                        // completions and two submitImages calls, the second carrying both new
                        // keys.
                        if (list.size() >= 1) {
                            for (ImageBean ims : list) {
                                if (ims.getFace().equals("1"))
                                    picFace = ims.getImage();
                                else if (ims.getFace().equals("2"))
                                    picOpposite = ims.getImage();
                                else
                                    picHold = ims.getImage();
                            }
                            submitImages(picFace, picOpposite, picHold);
                        }
                    } else {
                        // A first submission fires only on the third completion; a failed upload
                        // leaves list short, so no submit follows.
                        if (list.size() == 3) {
                            for (ImageBean ims : list) {
                                if (ims.getFace().equals("1"))
                                    picFace = ims.getImage();
                                else if (ims.getFace().equals("2"))
                                    picOpposite = ims.getImage();
                                else
                                    picHold = ims.getImage();
                            }
                            submitImages(picFace, picOpposite, picHold);
                        }
                    }
                }

                // A failed upload only shows a message, and its key never reaches list.
                @Override
                public void onError() {
                    Toast("图片上传失败");
                }
            });
        }
    }


    /**
     * Holds the cropped local images waiting for upload, tagged by slot. Picking the same slot
     * twice replaces the first entry.
     */
    private List<ImageBean> imageList = new ArrayList<>();

    /**
     * Shows a bottom sheet that reuses the gender layout, with its two options relabelled camera
     * and album. Choosing one records the tapped image view in slotView before launching and then
     * closes the sheet; cancel only closes it.
     */
    private void initDialog(final View view) {
        final Dialog dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        View inflate = LayoutInflater.from(this).inflate(R.layout.layout_gender, null);
        TextView camera = inflate.findViewById(R.id.men);
        TextView album = inflate.findViewById(R.id.women);
        TextView cancel = inflate.findViewById(R.id.cancel);
        camera.setText("相机");
        album.setText("相册");
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slotView = view;
                takePhoto(view);
                dialog.dismiss();
            }
        });
        album.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slotView = view;
                takeOpenAlbum(view);
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(inflate);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);  //出现在底部
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; //设置宽度
        dialogWindow.setAttributes(lp);
        dialog.show();
    }

    /**
     * Asks the server for stored photo keys; the reply comes back as what 3. The member id falls
     * back to "0" when no user id is saved, and the same value goes into both the parameter and
     * the sign.
     */
    private void requestSavedImages() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("member_id", SystemParams.getInstance().getString("userID", "0"));
        // The sign is an MD5 of the parameter name and value joined with the service-and-key
        // string, e.g. "member_id" + "42" + that string for member 42.
        map.put("sign", Http.md5_encrypt("member_id" + SystemParams.getInstance().getString("userID", "0") + Http.getServiceWithKey("Apply.pic_form")));
        Http.post(this, CallUrls.PIC_FORM, map, handler, UserIDImageBean.class, 3);
    }

    /**
     * Posts the three photo keys as JSON under type 2 to the submit service; the reply arrives as
     * what 4. A key that was neither stored nor uploaded is sent as an empty string.
     */
    private void submitImages(String picFace, String picOpposite, String picHold) {
        Log.e("ImageName", picFace + ":" + picOpposite);
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("pic_face", picFace);
        dataMap.put("pic_opposite", picOpposite);
        dataMap.put("pic_hold", picHold);
        String json = new Gson().toJson(dataMap);
        Map<String, Object> map = new HashMap<String, Object>();
        // The signature covers member id, service name, type and key in that order, and the type
        // text in it is the same "2" that is sent as the type parameter.
        map.put("sign", Http.md5_encrypt("member_id" + SystemParams.getInstance().getString("userID", "0") + Http.getService("Apply.sub_info") + "type2" + Http.getKey()));
        map.put("type", "2");
        map.put("member_id", SystemParams.getInstance().getString("userID", "0"));
        map.put("datajson", json);
        Http.post(this, CallUrls.SUB_INFO, map, handler, BaseData2.class, 4);
    }

    /**
     * Posts the four text fields, already trimmed by the send handler, as JSON under type 1; the
     * reply arrives as what 2, and a success starts sendImage.
     */
    private void submitInfo(String userName, String userIdcard, String userLoanUse, String userJobClass) {

        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("real_name", userName);
        dataMap.put("idcard", userIdcard);
        dataMap.put("loan_use", userLoanUse);
        dataMap.put("job_class", userJobClass);

        String json = new Gson().toJson(dataMap);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("sign", Http.md5_encrypt("member_id" + SystemParams.getInstance().getString("userID", "0") + Http.getService("Apply.sub_info") + "type1" + Http.getKey()));
        map.put("type", "1");
        map.put("member_id", SystemParams.getInstance().getString("userID", "0"));
        map.put("datajson", json);
        Log.e("json", json);
        Http.post(this, CallUrls.SUB_INFO, map, handler, BaseData2.class, 2);
    }

    /**
     * Requests the form with the name, ID number and option lists for this product; the reply
     * arrives as what 1. The sign adds the product id pair after the member id pair.
     */
    private void requestForm() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("member_id", SystemParams.getInstance().getString("userID", "0"));
        map.put("product_id", MyApplication.getAppPackageID());
        map.put("sign", Http.md5_encrypt("member_id" + SystemParams.getInstance().getString("userID", "0") + "product_id" + MyApplication.getAppPackageID() + Http.getServiceWithKey("Apply.subinfo_form")));
        Http.post(this, CallUrls.SUB_INFO_FORM, map, handler, UserInfoBean.class, 1);
    }

    /**
     * Path of the file the camera writes to; it is read when the camera returns to start the crop,
     * and deleted once the crop is decoded.
     */
    private String imgPath;

    /**
     * On Android 6.0 and later it asks for camera and storage write permission first, and opens
     * the camera only when all are granted; older versions grant permissions at install, so it
     * opens the camera directly.
     */
    public void takePhoto(View view) {
        //6.0 运行权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestRuntimePermission(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionListener() {

                @Override
                public void onGranted() {
                    openCamera();
                }

                @Override
                public void onDenied(List<String> deniedPermissions) {
                    UIUtils.showToast("拍照权限被拒绝了");
                }
            });
        } else {
            openCamera();
        }
    }

    /**
     * Same pattern as takePhoto, but only read access is needed to pick from the gallery.
     */
    public void takeOpenAlbum(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestRuntimePermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionListener() {
                @Override
                public void onGranted() {
                    openAlbum();
                }

                @Override
                public void onDenied(List<String> deniedPermissions) {
                    UIUtils.showToast("读取权限被拒绝了");
                }
            });
        } else {
            openAlbum();
        }
    }

    private void openCamera() {
        imgPath = FileUtils.generateImagePath();
        File imgFile = new File(imgPath);
        Uri imgUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imgUri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, imgFile);
        } else {
            imgUri = Uri.fromFile(imgFile);
        }
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
        startActivityForResult(takePhotoIntent, REQ_TAKE_PHOTO);
    }

    /**
     * Request codes for the gallery pick and the crop step; onActivityResult tells them apart from
     * REQ_TAKE_PHOTO.
     */
    private static final int REQ_ALBUM = 101;  //相册
    private static final int REQ_ZOOM = 102;  //裁剪
    /**
     * Listener for the latest permission request; requestRuntimePermission replaces it, and
     * onRequestPermissionsResult calls it when the user answers.
     */
    private PermissionListener permissionListener;

    /**
     * Opens a picker over external image content; the chosen item's URI comes back in the result
     * intent.
     */
    public void openAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, REQ_ALBUM);
    }

    /**
     * Requests only the permissions not yet granted, under request code 1. When all are already
     * held, it calls onGranted at once and no dialog appears.
     */
    public void requestRuntimePermission(String[] permissions, PermissionListener listener) {
        this.permissionListener = listener;
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                permissionList.add(permission);
        }
        if (!permissionList.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 1);
        } else {
            permissionListener.onGranted();
        }
    }

    /**
     * File URI the crop writes to; it is set each time a crop starts and decoded when REQ_ZOOM
     * returns.
     */
    private Uri outputUri;

    /**
     * Only RESULT_OK is handled, so a cancelled camera, gallery or crop does nothing. Camera and
     * gallery results both go through the crop, and only the crop result updates the image view
     * and imageList.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    // The returned intent isn't used: the photo is already in imgPath, and a fresh
                    // output file is created for the crop.
                    case REQ_TAKE_PHOTO:
                        //拍照
                        File srcFile = new File(imgPath);
                        File outPutFile = new File(FileUtils.generateImagePath());
                        outputUri = Uri.fromFile(outPutFile);
                        //调用拍照和相册顶部裁剪
                        FileUtils.startPhotoZoom(this, srcFile, outPutFile, REQ_ZOOM);
                        break;
                    // The gallery URI is resolved to a file path. A zero-length file is rejected
                    // before cropping, and File also reports length 0 for a path that doesn't
                    // exist.
                    case REQ_ALBUM:
                        //相册
                        if (data != null) {
                            Uri sourceUri = data.getData();
                            String albumPath = FileUtils.getImageAbsolutePath(this, sourceUri);
                            File file = new File(albumPath);
                            File outPutFile1 = new File(FileUtils.generateImagePath());
                            outputUri = Uri.fromFile(outPutFile1);
                            //调用拍照和相册顶部裁剪
                            if (file.length() != 0)
                                FileUtils.startPhotoZoom(this, file, outPutFile1, REQ_ZOOM);
                            else
                                Toast("选择的图片有误,请重新选择");
                        }
                        break;
                    // Decodes the cropped file, deletes the camera original at imgPath if it is
                    // still there, saves a quality-80 copy and shows the bitmap in the slot the
                    // user tapped.
                    case REQ_ZOOM:
                        if (data != null) {
                            //图片缩放
                            if (outputUri != null) {
                                Bitmap bm = ImageTools.decodeUriAsBitmap(outputUri);
                                if (null != imgPath) {
                                    File tempFile = new File(imgPath);
                                    if (tempFile.exists()) {
                                        tempFile.delete();
                                    }
                                }
                                String scaleImgPath = FileUtils.saveBitmapByQuality(bm, 80);
                                ((ImageView) slotView).setImageBitmap(bm);
                                // Tags match the mapping in sendImage: Heads is "1", tails is "2",
                                // and hand is "3". The slot's earlier picture is dropped first.
                                String slot = slotView == Heads ? "1" : slotView == tails ? "2" : "3";
                                // Walks backwards so that removing an entry doesn't shift the
                                // indices still to be checked.
                                for (int i = imageList.size() - 1; i >= 0; i--)
                                    if (imageList.get(i).getFace().equals(slot))
                                        imageList.remove(i);
                                // Exactly one of these matches, since slotView is only ever set
                                // from the dialogs of the three image views.
                                if (slotView == tails)
                                    imageList.add(new ImageBean(scaleImgPath, "2"));
                                if (slotView == Heads)
                                    imageList.add(new ImageBean(scaleImgPath, "1"));
                                if (slotView == hand)
                                    imageList.add(new ImageBean(scaleImgPath, "3"));
                            }
                        } else {
                            UIUtils.showToast("选择图片发生错误，图片可能已经移位或删除");
                        }
                        break;
                }
                break;
            default:

        }
    }

    /**
     * Handles request code 1, which requestRuntimePermission uses. An empty result array, which
     * Android gives when the request is interrupted, calls neither listener method.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    List<String> deniedPermissions = new ArrayList<>();
                    for (int i = 0; i < grantResults.length; i++) {
                        int grantResult = grantResults[i];
                        String permission = permissions[i];
                        if (grantResult != PackageManager.PERMISSION_GRANTED)
                            deniedPermissions.add(permission);
                    }
                    // onGranted runs only when every requested permission was granted; otherwise
                    // onDenied gets just the refused ones, e.g. camera granted but storage refused
                    // gives a list holding only storage.
                    if (deniedPermissions.isEmpty()) {
                        permissionListener.onGranted();
                    } else {
                        permissionListener.onDenied(deniedPermissions);
                    }
                }
                break;
            default:
        }
    }
}
