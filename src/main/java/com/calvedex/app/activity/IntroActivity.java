/*
 * Splash screen that asks for fine and coarse location permission. Once permission is granted, it
 * waits splashDelay milliseconds on a background thread, opens BrowserActivity and finishes
 * itself. A denial only finishes the activity, so the browser opens only after a grant.
 */
package com.calvedex.app.activity;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.calvedex.app.R;

import java.util.List;

public class IntroActivity extends Activity
{
    private final String logTag = IntroActivity.class.getSimpleName();

    /**
     * Milliseconds, passed to Thread.sleep before the browser opens.
     */
    private int splashDelay = 2000;

    @Override
    public void onBackPressed()
    {
        // Does not call super, so Back is swallowed while the splash is showing.
        Log.i(logTag, "####-------> IntroActivity: onBackPressed()");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_activity);

        Log.i(logTag, "####-------> IntroActivity: onCreate(): start application");

        TedPermission.with(this)
                .setPermissionListener(permissionListener)
                .setDeniedMessage(getString(R.string.permission_denial))
                .setPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
                .check();
    }

    PermissionListener permissionListener = new PermissionListener()
    {
        @Override public void onPermissionGranted() {
            Log.i(logTag, "####-------> IntroActivity: onPermissionGranted()");

            new Thread() {
                @Override
                public void run() {
                    try {
                        // Sleeping on a worker thread keeps the UI thread free during the 2000 ms
                        // wait.
                        Thread.sleep(splashDelay);  //delay
                    }
                    catch (InterruptedException e) {
                        // An interrupt only cuts the wait short; the browser still opens
                        // afterwards.
                        System.out.println("예외 발생");
                    }
                    openBrowser();
                }
            }.start();
        }
        @Override public void onPermissionDenied(List<String> deniedPermissions) {
            Log.i(logTag, "####-------> IntroActivity: onPermissionDenied()");
            finish();
        }
    };

    private void openBrowser()
    {
        Log.i(logTag, "####-------> IntroActivity: postInitialize()");
        Intent intent = new Intent(this, BrowserActivity.class);

        // BrowserActivity is started with isDev set to false and with no weburl extra.
        intent.putExtra("isDev", false);
        intent.removeExtra("weburl");
        startActivity(intent);
        // Finishing takes the splash off the back stack, so Back from the browser does not return
        // here.
        this.finish();
    }
}
