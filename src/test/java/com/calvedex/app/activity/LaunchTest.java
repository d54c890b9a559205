package com.calvedex.app.activity;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.calvedex.app.R;
import com.calvedex.app.b.GlobalState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        GlobalState.deviceId = "left from an earlier launch";
    }

    private Intent startedAfter(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void linkIsKeptAndIntroOpensAfter200msThenBrowserLoadsIt() {
        String link = "https://m.sexoffender.go.kr/link?id=7";
        Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();

        assertNull(startedAfter(100));
        assertEquals(link, GlobalState.deviceId);
        assertEquals(IntroActivity.class.getName(), startedAfter(100).getComponent().getClassName());

        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        WebView webView = browser.findViewById(R.id.webView);
        assertEquals(link, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void launchWithoutLinkLeavesDeviceIdEmpty() {
        Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertEquals(IntroActivity.class.getName(), startedAfter(200).getComponent().getClassName());
        assertEquals("", GlobalState.deviceId);
    }

    @Test
    public void grantedLocationOpensBrowserAfterTwoSeconds() throws InterruptedException {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();

        Thread.sleep(1000);
        assertNull(startedAfter(0));
        Intent next = null;
        for (int i = 0; i < 40 && next == null; i++) {
            Thread.sleep(100);
            next = startedAfter(0);
        }
        assertNotNull(next);
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void deniedLocationShowsDenialAndFinishes() {
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();

        assertEquals(app.getString(R.string.permission_denial), ShadowToast.getTextOfLatestToast());
        assertTrue(intro.isFinishing());
    }
}
