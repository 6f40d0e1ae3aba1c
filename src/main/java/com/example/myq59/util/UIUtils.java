/*
 * Small helpers that use the application Context, so they work without an Activity at hand.
 */
package com.example.myq59.util;

import android.widget.Toast;

import com.example.myq59.MyApplication;

public class UIUtils {
    public static String getPackageName() {
        return MyApplication.getContext().getPackageName();
    }

    public static void showToast(String msg) {
        Toast.makeText(MyApplication.getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
