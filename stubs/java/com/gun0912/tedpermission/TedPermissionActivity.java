package com.gun0912.tedpermission;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for TedPermission's own activity (declared in the app's manifest): it hands the pending
 * request on to the framework's requestPermissions and, on the result, finishes and lets
 * TedPermission report what is granted now.
 */
public class TedPermissionActivity extends Activity {
    private static final int REQUEST_CODE = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(TedPermission.pending.permissions, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        TedPermission request = TedPermission.pending;
        TedPermission.pending = null;
        finish();
        request.report();
    }
}
