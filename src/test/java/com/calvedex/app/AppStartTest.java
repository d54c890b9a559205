/*
 * Follows the launch one started-activity intent at a time. Each intent's component class is built
 * and set up in Robolectric, printed and saved, then the main looper is advanced while polling for
 * the next started activity. The TedPermissionActivity screen gets its permissions granted and its
 * result delivered by hand. The loop ends when no activity starts within five seconds, and the
 * last screen built is checked.
 */
package com.calvedex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.calvedex.app.activity.BrowserActivity;
import com.gun0912.tedpermission.TedPermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in Robolectric as a person does: the launcher icon opens LauncherActivity, the
 * app goes on by itself to IntroActivity, location is granted when it asks, and BrowserActivity
 * opens. Prints each screen and the address the browser loads, and saves a PNG of each screen
 * under target/screens. Run alone with: mvn -B -q test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherGoesOnToBrowser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The loop starts from the manifest's launcher intent. A null here would skip the loop and
        // leave screen null.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        while (intent != null) {
            // The class comes from the intent's component name, so only explicit intents can be
            // followed.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs create, start, postCreate, resume and visible, so onCreate's next
            // startActivity happens inside this call.
            screen = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("screen: " + type.getSimpleName());
            save(screen, type.getSimpleName());
            if (type == TedPermissionActivity.class) {
                // the user grants what the app asks for, and the system hands the result back
                PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
                System.out.println("asks for: " + String.join(", ", request.requestedPermissions) + ": granted");
                shadowOf(app).grantPermissions(request.requestedPermissions);
                // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so
                // every requested permission reads as granted.
                int[] granted = new int[request.requestedPermissions.length];
                screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            }
            intent = nextStartedActivity(app, 5000);
        }
        WebView webView = screen.findViewById(R.id.webView);
        System.out.println("browser loads: " + shadowOf(webView).getLastLoadedUrl());

        assertEquals(BrowserActivity.class, screen.getClass());
        // The launch intent carries no weburl, so this holds only while no deep link is set.
        assertEquals(BrowserActivity.baseUrl, shadowOf(webView).getLastLoadedUrl());
    }

    private static Intent nextStartedActivity(Application app, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // idleFor runs delayed main-thread tasks in 100 ms steps. The sleep below gives
            // background threads time to post their work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            // Intents without a component are skipped, and polling continues until the deadline.
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1×1, since createBitmap rejects a zero width or
        // height from a view that has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project root under Maven.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
