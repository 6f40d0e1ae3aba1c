package com.example.myq59.listener;

import java.util.List;

/** The reply to a runtime permission request. */
public interface PermissionListener {
    void onGranted();

    void onDenied(List<String> deniedPermissions);
}
