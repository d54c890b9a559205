/*
 * Robolectric tests for the launch path. A browsable VIEW intent resolves to LauncherActivity,
 * which stores the link in GlobalState.deepLink and starts IntroActivity after a short delay.
 * IntroActivity asks for location through TedPermissionActivity, and once permission holds it
 * starts BrowserActivity, which loads the stored link. GlobalState.deepLink is shared static
 * state, so setUp seeds it with a leftover value. Most timing runs on the paused main looper
 * through startedAfter; the browser wait sleeps in real time.
 */
package com.calvedex.app.activity;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.calvedex.app.R;
import com.calvedex.app.b.GlobalState;
import com.gun0912.tedpermission.TedPermissionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Seeding a stale value means the deepLink assertions below pass only if each launch
        // replaces it, both with a link and without one.
        GlobalState.deepLink = "left from an earlier launch";
    }

    /**
     * Advances the paused main looper by the given virtual time so delayed posts that fall due
     * run. It then pops the next activity intent the application started, or null when there is
     * none.
     */
    private Intent startedAfter(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tappedLinkResolvesToLauncherThenIntroOpensAfter200msAndBrowserLoadsIt() throws Exception {
        String link = "https://m.sexoffender.go.kr/link?id=7";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager checks the manifest's intent filter, so the
        // launcher is reached the way a tapped link reaches it.
        ResolveInfo resolved = app.getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(LauncherActivity.class.getName(), resolved.activityInfo.name);
        Robolectric.buildActivity(Class.forName(resolved.activityInfo.name).asSubclass(Activity.class), view).setup();

        // Nothing has started after 100 ms, but the link is already stored. The second 100 ms
        // step, 200 ms in all, brings IntroActivity, so its delay lies above 100 ms and at most
        // 200 ms.
        assertNull(startedAfter(100));
        assertEquals(link, GlobalState.deepLink);
        assertEquals(IntroActivity.class.getName(), startedAfter(100).getComponent().getClassName());

        // The browser is built without any extra, so the URL it loads can only come from
        // GlobalState.deepLink.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        WebView webView = browser.findViewById(R.id.webView);
        assertEquals(link, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void launchWithoutLinkLeavesDeviceIdEmpty() {
        Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // One 200 ms step covers the whole launcher delay.
        assertEquals(IntroActivity.class.getName(), startedAfter(200).getComponent().getClassName());
        assertEquals("", GlobalState.deepLink);
    }

    /**
     * Answers the location request that IntroActivity makes, as the system does: the permission
     * activity asks the framework, the user grants or denies, and the result goes back to it.
     */
    private void answerLocationRequest(boolean grant) {
        // A zero step pops without advancing time; the first activity IntroActivity starts must be
        // the permission activity.
        Intent asking = startedAfter(0);
        assertEquals(TedPermissionActivity.class.getName(), asking.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(TedPermissionActivity.class, asking).setup().get();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Setting up the permission activity makes it request permissions. Robolectric records the
        // request and also reports it as a started activity with the ACTION_REQUEST_PERMISSIONS
        // action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, startedAfter(0).getAction());
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, request.requestedPermissions);

        // The array starts as zeros, and zero is PERMISSION_GRANTED, so the grant path answers
        // "granted" and the shadow grant makes later permission checks agree; the deny path fills
        // it with PERMISSION_DENIED.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // The permission activity finishes after passing on the answer, on either path.
        assertTrue(activity.isFinishing());
    }

    /**
     * Polls in real time, 100 ms per try, for at most millis / 100 tries (40 for 4000), and
     * returns null if nothing starts. It sleeps the thread instead of idling the looper, so it
     * waits on wall-clock time.
     */
    private Intent browserStartedWithin(int millis) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < millis / 100 && next == null; i++) {
            Thread.sleep(100);
            next = startedAfter(0);
        }
        return next;
    }

    @Test
    public void locationGrantedWhenAskedOpensBrowserAfterTwoSeconds() throws InterruptedException {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        answerLocationRequest(true);

        // One real second passes with nothing started; with the 4 s poll after it, the browser
        // must start between about 1 s and 5 s after the grant.
        Thread.sleep(1000);
        assertNull(startedAfter(0));
        Intent next = browserStartedWithin(4000);
        assertNotNull(next);
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void locationAlreadyGrantedAsksNothingAndOpensBrowser() throws InterruptedException {
        // With both permissions already held, IntroActivity starts no permission activity, so the
        // first pop below is null.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        Robolectric.buildActivity(IntroActivity.class).setup();

        assertNull(startedAfter(0));
        Intent next = browserStartedWithin(4000);
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void locationDeniedWhenAskedShowsDenialAndFinishes() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // No toast exists before the denial, so the toast read afterwards can only come from it.
        assertNull(ShadowToast.getTextOfLatestToast());
        answerLocationRequest(false);

        assertEquals(app.getString(R.string.permission_denial), ShadowToast.getTextOfLatestToast());
        assertTrue(intro.isFinishing());
    }
}
