/*
 * Stores the running Application statically and starts xUtils on creation, giving helpers a
 * Context without passing one.
 */
package com.example.myq59;

import android.app.Application;
import android.content.Context;

import org.xutils.x;

public class MyApplication extends Application {
    /** This app's product id on the server. */
    private static final String APP_PACKAGE_ID = "1";
    /**
     * Null before onCreate runs, so getContext returns null until then.
     */
    private static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        x.Ext.init(this);
    }

    public static Context getContext() {
        return instance;
    }

    public static String getAppPackageID() {
        return APP_PACKAGE_ID;
    }
}
