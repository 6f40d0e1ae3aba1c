package com.example.myq59.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.example.myq59.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class FileUtils {
    private static final AtomicInteger COUNT = new AtomicInteger();

    /** A new .jpg path in the app's pictures folder on each call. */
    public static String generateImagePath() {
        File dir = MyApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The counter keeps two calls in the same millisecond apart, e.g. IMG_1700000000000_1.jpg
        // and IMG_1700000000000_2.jpg.
        return new File(dir, "IMG_" + System.currentTimeMillis() + "_" + COUNT.incrementAndGet() + ".jpg").getAbsolutePath();
    }

    /** Starts the crop screen on src; the cropped picture is written to out. */
    public static void startPhotoZoom(Activity activity, File src, File out, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        Uri srcUri;
        // From Android 7 (N), handing a file: Uri to another app throws FileUriExposedException.
        // So the source goes through FileProvider, whose authority must be the package name plus
        // ".fileprovider", and the crop app gets read and write grants.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            srcUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", src);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            srcUri = Uri.fromFile(src);
        }
        intent.setDataAndType(srcUri, "image/*");
        intent.putExtra("crop", "true");
        // An ID card is 85.6 mm by 54 mm.
        intent.putExtra("aspectX", 8);
        intent.putExtra("aspectY", 5);
        // 640 by 400 keeps the 8:5 ratio set just above.
        intent.putExtra("outputX", 640);
        intent.putExtra("outputY", 400);
        intent.putExtra("scale", true);
        // With return-data false, the crop app writes to EXTRA_OUTPUT instead of packing the
        // bitmap into the size-limited result Intent.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        activity.startActivityForResult(intent, requestCode);
    }

    /** The file path behind a file: or content: Uri, or "" when it has none. */
    public static String getImageAbsolutePath(Context context, Uri uri) {
        // A file: Uri already holds the path. Any other Uri is looked up through the MediaStore
        // DATA column.
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                if (path != null)
                    return path;
            }
        }
        // This covers a null cursor, no rows and a null DATA value.
        return "";
    }

    /** Writes the picture as a JPEG of the given quality to a new file and returns its path. */
    public static String saveBitmapByQuality(Bitmap bitmap, int quality) {
        String path = generateImagePath();
        try (FileOutputStream out = new FileOutputStream(path)) {
            // quality runs from 0 to 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            Log.e("FileUtils", "cannot write " + path, e);
        }
        // The path is returned even when writing failed, so the file may be missing or only partly
        // written.
        return path;
    }
}
