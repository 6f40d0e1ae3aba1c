/*
 * Builds Qiniu upload tokens locally from the key pair and hands files to one shared UploadManager
 * held to a single upload host over plain HTTP. Results reach the caller through OnFileCompleted,
 * and getUrl turns a returned key into a download address.
 */
package com.example.myq59.util;

import android.content.Context;

import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.utils.UrlSafeBase64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Uploads pictures to Qiniu storage. The upload host ("myq59.qiniu.up") and the download address
 * ("myq59.qiniu.download") are settings, by default this machine.
 */
public class QiNiuUpImageUtil {
    private static final String ACCESS_KEY = "myq59-access-key";
    private static final String SECRET_KEY = "myq59-secret-key";
    private static final String BUCKET = "myq59";
    private static final long TOKEN_SECONDS = 3600;
    private static final String UP_HOST = System.getProperty("myq59.qiniu.up", "127.0.0.1:18082");
    private static final String DOWNLOAD_URL = System.getProperty("myq59.qiniu.download", "http://127.0.0.1:18082/");

    /**
     * The FixedZone sends every put to UP_HOST rather than to Qiniu's regional hosts.
     */
    private static final UploadManager uploadManager = new UploadManager(new Configuration.Builder()
            .zone(new FixedZone(new String[]{UP_HOST})).useHttps(false).build());

    public interface OnFileCompleted {
        void onComplete(String key);

        void onError();
    }

    /** Uploads the file under a key that the storage picks; the listener hears on the main thread. */
    public static void uploadImage(Context context, String path, final OnFileCompleted listener) {
        // A null key lets the storage choose the name, and the final null means no extra upload
        // options.
        uploadManager.put(path, null, uploadToken(), new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                // Success needs both an OK status and a JSON body; the body's key is preferred,
                // with the handler's key argument as the fallback.
                if (info.isOK() && response != null)
                    listener.onComplete(response.optString("key", key));
                else
                    listener.onError();
            }
        }, null);
    }

    public static String getUrl(String key) {
        // No separator is added, so DOWNLOAD_URL must end with a slash, as its default does.
        return DOWNLOAD_URL + key;
    }

    /** accessKey:sign:policy, the policy naming the bucket and a deadline an hour away. */
    private static String uploadToken() {
        try {
            JSONObject policy = new JSONObject();
            policy.put("scope", BUCKET);
            // The deadline is in Unix seconds; at time 1000000 it becomes 1003600, one hour later.
            policy.put("deadline", System.currentTimeMillis() / 1000 + TOKEN_SECONDS);
            String encodedPolicy = UrlSafeBase64.encodeToString(policy.toString());
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            // The HMAC-SHA1 is taken over the already encoded policy, not the raw JSON, and is
            // itself URL-safe Base64 encoded.
            String sign = UrlSafeBase64.encodeToString(mac.doFinal(encodedPolicy.getBytes(StandardCharsets.UTF_8)));
            return ACCESS_KEY + ":" + sign + ":" + encodedPolicy;
        } catch (JSONException | GeneralSecurityException e) {
            // A missing HmacSHA1 or a JSON error cannot be handled here, so it surfaces as an
            // unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
