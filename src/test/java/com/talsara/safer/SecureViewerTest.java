/*
 * Runs the secure viewer end to end under Robolectric. A note built by meta is handed to the
 * browser's JavaScript interface, the started intent is replayed as a DrmViewerActivity, and the
 * test inspects the SAFER singleton that activity set up. A loopback HTTP server, started per
 * test, serves the reset URL and counts requests, so a button press can be checked by its network
 * effect. The SAFER instance is cleared before each test so every test builds its own.
 */
package com.talsara.safer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.calvedex.app.R;
import com.calvedex.app.SharedApplication;
import com.calvedex.app.activity.BrowserActivity;
import com.calvedex.app.activity.DrmViewerActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SecureViewerTest {
    private Application app;
    private HttpServer server;
    private String base;
    private final AtomicInteger resets = new AtomicInteger();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // SAFER is a process-wide singleton; each test starts as a new process would.
        ReflectionHelpers.setStaticField(SAFER.class, "instance", null);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Each reset request increments the counter, which the viewer test polls; the counter is
        // atomic because the server answers on its own thread, not the test's.
        server.createContext("/reset", exchange -> {
            resets.incrementAndGet();
            byte[] body = "OK".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once instead of waiting for open exchanges.
        server.stop(0);
    }

    /** The decoded file format: 10-byte text length, the text in KSC5601, 10-byte length, a PNG. */
    static String meta(String text, byte[] png) throws IOException {
        // Lengths are zero-padded to ten decimal digits: a 12-byte text writes "0000000012" before
        // its bytes, the PNG length follows the same way, and the whole buffer is Base64-encoded.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] encoded = text.getBytes("KSC5601");
        out.write(String.format("%010d", encoded.length).getBytes());
        out.write(encoded);
        out.write(String.format("%010d", png.length).getBytes());
        out.write(png);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private ActivityController<DrmViewerActivity> openViewer(String note) {
        // Calling openViewer on the "android" JavaScript interface directly acts as page script
        // would; the activity it starts is read back from the shadow application.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        WebView webView = browser.findViewById(R.id.webView);
        ((BrowserActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("android")).openViewer(note);
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(DrmViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // Setting the viewer up from that intent and then idling lets posted setup work finish
        // before the test inspects it.
        ActivityController<DrmViewerActivity> controller = Robolectric.buildActivity(DrmViewerActivity.class, viewer).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Looks only at direct children of group and returns the first of the type, or null; nested
     * views are not found.
     */
    private static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
        }
        return null;
    }

    @Test
    public void viewerShowsTheDecodedImageWatermarkAndButtons() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/sexoffender.png"));
        String mapUrl = base + "/map";
        // The note is caret-separated: encoded text and image, then the map URL, then the reset
        // URL.
        ActivityController<DrmViewerActivity> controller = openViewer(meta("열람자 홍길동", png) + "^" + mapUrl + "^" + base + "/reset");
        DrmViewerActivity viewer = controller.get();
        SAFER safer = ReflectionHelpers.getStaticField(SAFER.class, "instance");

        ViewGroup content = viewer.findViewById(android.R.id.content);
        Bitmap shown = ((BitmapDrawable) find(content, ViewTouchImage.class).getDrawable()).getBitmap();
        assertEquals(48, shown.getWidth());
        ImageView pattern = ReflectionHelpers.getField(safer, "patternView");
        assertEquals(Shader.TileMode.REPEAT, ((BitmapDrawable) pattern.getBackground()).getTileModeX());
        assertEquals(View.VISIBLE, safer.mapButton.getVisibility());
        assertEquals("실제 거주지 지도로 보기", safer.mapButton.getText().toString());
        assertEquals(View.VISIBLE, safer.deleteButton.getVisibility());
        assertEquals("새로고침", safer.deleteButton.getText().toString());

        // The map button adds a WebView to the content view and loads the map URL into it.
        safer.mapButton.performClick();
        WebView map = find(content, WebView.class);
        assertNotNull(map);
        assertEquals(mapUrl, shadowOf(map).getLastLoadedUrl());

        safer.deleteButton.performClick();
        // The reset request arrives asynchronously, so the counter is polled for up to 100 × 50
        // ms, five seconds, before exactly one request is expected.
        for (int i = 0; i < 100 && resets.get() == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, resets.get());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void rootedHostIsReportedAndPauseResumeReachTheViewer() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/assets/secure_portrait.png"));
        ActivityController<DrmViewerActivity> controller = openViewer(meta("워터마크", png) + "^" + base + "/map^" + base + "/reset");
        // Opening the viewer on this host raises the rooted-device toast asserted here.
        assertEquals("루팅된 단말에서 사용이 불가합니다.", ShadowToast.getTextOfLatestToast());

        // Pausing empties the app-wide note; resuming afterwards finishes the viewer.
        controller.pause();
        assertEquals("", SharedApplication.getInstance().note);
        controller.resume();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void watermarkIsTiledAndFlagsWaitForSafer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The instance is created straight from a plain activity, without going through the
        // viewer.
        SAFER safer = SAFER.getInstance(activity, new Handler(Looper.getMainLooper()), false);
        ImageView pattern = ReflectionHelpers.getField(safer, "patternView");

        safer.initWatermark("대외비 CONFIDENTIAL");
        BitmapDrawable tile = (BitmapDrawable) pattern.getBackground();
        assertEquals(Shader.TileMode.REPEAT, tile.getTileModeX());
        assertEquals(Shader.TileMode.REPEAT, tile.getTileModeY());
        assertTrue(tile.getBitmap().getWidth() > 10);
        // a text pixel as a device draws it (this host's canvas draws none) takes the alpha 0.5
        Bitmap text = ReflectionHelpers.getField(safer, "watermarkBitmap");
        text.setPixel(0, 0, Color.GRAY);
        // Alpha 0.5 of 255 is 127.5, stored as 127, while the gray channels, 0x88 each, pass
        // through unchanged.
        ReflectionHelpers.callInstanceMethod(safer, "setWatermarkAlpha", ReflectionHelpers.ClassParameter.from(double.class, 0.5));
        tile = (BitmapDrawable) pattern.getBackground();
        assertEquals(Color.argb(127, 0x88, 0x88, 0x88), tile.getBitmap().getPixel(0, 0));
        // A null text leaves the current tile in place: the very same drawable stays the
        // background.
        safer.initWatermark(null);
        assertSame(tile, pattern.getBackground());

        // With SAFER unavailable, setting flags returns both FAIL and SAFER_UNAVAILABLE, a single
        // add or remove returns SAFER_UNAVAILABLE, and the overlay stays visible.
        assertTrue(safer.setSecureFlag(EnumSet.of(SAFER.SECURE_FLAGS.SAFER_WIFI)).containsAll(
                EnumSet.of(SAFER.RETURN_CODES.FAIL, SAFER.RETURN_CODES.SAFER_UNAVAILABLE)));
        assertEquals(SAFER.RETURN_CODES.SAFER_UNAVAILABLE, safer.addSecureFlag(SAFER.SECURE_FLAGS.SAFER_USB));
        assertEquals(SAFER.RETURN_CODES.SAFER_UNAVAILABLE, safer.removeSecureFlag(SAFER.SECURE_FLAGS.SAFER_USB));
        ImageView overlay = ReflectionHelpers.getField(safer, "overlayView");
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }
}
