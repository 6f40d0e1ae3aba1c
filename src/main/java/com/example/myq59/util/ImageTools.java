/*
 * Reads the picture behind a Uri through the application's content resolver and decodes it into a
 * Bitmap.
 */
package com.example.myq59.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.example.myq59.MyApplication;

import java.io.IOException;
import java.io.InputStream;

public class ImageTools {
    /** The picture at the Uri, or null when it can't be read. */
    public static Bitmap decodeUriAsBitmap(Uri uri) {
        try (InputStream in = MyApplication.getContext().getContentResolver().openInputStream(uri)) {
            // BitmapFactory also gives null, without an exception, for data it cannot decode.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e("ImageTools", "cannot read " + uri, e);
            return null;
        }
    }
}
