package com.gun0912.tedpermission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for TedPermission (not served by the registries reached here). check() calls
 * onPermissionGranted when all permissions are granted; else it asks: TedPermissionActivity hands
 * the request on to the framework and, on the result, report() calls onPermissionGranted when all
 * are granted, else shows the denied message and calls onPermissionDenied with the denied ones.
 */
public class TedPermission {
    /* the request TedPermissionActivity answers */
    static TedPermission pending;

    private final Context context;
    private PermissionListener listener;
    private String deniedMessage;
    String[] permissions = new String[0];

    private TedPermission(Context context) {
        this.context = context;
    }

    public static TedPermission with(Context context) {
        return new TedPermission(context);
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public TedPermission setDeniedMessage(String deniedMessage) {
        this.deniedMessage = deniedMessage;
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void check() {
        if (deniedPermissions().isEmpty()) {
            listener.onPermissionGranted();
        } else {
            pending = this;
            context.startActivity(new Intent(context, TedPermissionActivity.class));
        }
    }

    void report() {
        List<String> denied = deniedPermissions();
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
        } else {
            if (deniedMessage != null) {
                Toast.makeText(context, deniedMessage, Toast.LENGTH_LONG).show();
            }
            listener.onPermissionDenied(denied);
        }
    }

    private List<String> deniedPermissions() {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }
}
