package com.example.myq59.net;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * Form posts to the server. Each request carries a sign: the MD5 of every sent parameter's name and
 * value in name order (sign and datajson left out), followed by the sign key.
 */
public class Http {
    private static final String TAG = "Http";
    private static final String KEY = "myq59-sign-key";

    /**
     * Posts the parameters as a form and hands the reply, parsed into clazz, to the handler as
     * message what; obj is null when the request or the parsing fails.
     */
    public static void post(Context context, String url, Map<String, Object> params, final Handler handler,
                            final Class<?> clazz, final int what) {
        RequestParams requestParams = new RequestParams(url);
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Each value is sent in its String.valueOf form, so a null value goes out as the text
            // "null". The sign has to be built over these same strings.
            requestParams.addBodyParameter(entry.getKey(), String.valueOf(entry.getValue()));
        }
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Object obj = null;
                try {
                    // A reply Gson can't read still reaches the handler, as a message whose obj is
                    // null.
                    obj = new Gson().fromJson(result, clazz);
                } catch (RuntimeException e) {
                    Log.e(TAG, "unreadable reply: " + result, e);
                }
                handler.obtainMessage(what, obj).sendToTarget();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e(TAG, "request failed", ex);
                handler.obtainMessage(what, null).sendToTarget();
            }

            // A cancelled request sends no message, so the handler never hears of it.
            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    public static String md5_encrypt(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // & 0xff maps the signed byte to 0..255, and %02x keeps the leading zero, so 10
                // gives "0a" and the result is always 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /** The sign's tail when the service is the last parameter by name. */
    public static String getServiceWithKey(String service) {
        // Example: "Apply.sub_info" gives "serviceApply.sub_info" followed by the sign key.
        return getService(service) + getKey();
    }

    /** The service pair of the sign, when more parameters follow it by name. */
    public static String getService(String service) {
        return "service" + service;
    }

    public static String getKey() {
        return KEY;
    }
}
