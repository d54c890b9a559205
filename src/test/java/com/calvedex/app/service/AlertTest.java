/*
 * Tests MyNotifyService, a foreground service that posts notification 1 and an alert under the
 * same id at once and then on a repeating schedule. The period comes from shared preferences. Time
 * runs on the paused main looper, so advance fires periodic work at exact virtual seconds. Another
 * start replaces the schedule, destroy cancels it, and an isEmpty start or a stored period of 0
 * schedules nothing. A tapped alert builds a single-top BrowserActivity intent carrying the page
 * URL and, when given, a voice URL.
 */
package com.calvedex.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.calvedex.app.R;
import com.calvedex.app.activity.BrowserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AlertTest {
    private static final String ALERT_URL = "https://m.sexoffender.go.kr/getLocation.nsc?bCode=1100000000&page=1&ctStat=1&dvMode=0";

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ServiceController<MyNotifyService> start(Intent intent) {
        // Runs onCreate and then onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(MyNotifyService.class, intent).create().startCommand(0, 1);
    }

    private static void advance(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private Notification alert() {
        // Alerts and the foreground notification share id 1, so after cancelAll this returns null
        // until the next alert posts.
        return shadowOf(notifications).getNotification(1);
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private void storePeriod(int seconds) {
        // The preference file and the key inside it both use periodTimeKey.
        app.getSharedPreferences(BrowserActivity.periodTimeKey, Context.MODE_PRIVATE).edit()
                .putInt(BrowserActivity.periodTimeKey, seconds).commit();
    }

    @Test
    public void serviceGoesForegroundAndRunsThePeriodicAlertUntilDestroyed() {
        ServiceController<MyNotifyService> service = start(new Intent(app, MyNotifyService.class));
        Notification running = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("01", running.getChannelId());
        assertEquals("channel_group_id", notifications.getNotificationChannel("01").getGroup());
        // The running notification is ongoing, and its tap intent is immutable and aimed at this
        // package.
        assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(app.getPackageName(), shadowOf(running.contentIntent).getSavedIntent().getPackage());
        assertTrue(shadowOf(running.contentIntent).isImmutable());

        // A zero step runs only work already due, which posts the first alert at once.
        advance(0);
        assertEquals("성범죄자알림e", title(alert()));
        assertEquals("내 주변 성범죄 거주자 알림입니다.", alert().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the default period of 600 s runs as WorkManager's shortest, 15 minutes
        notifications.cancelAll();
        // No alert 899 s after the first one, and one at the 900th second, so the effective period
        // is 900 s.
        advance(899);
        assertNull(alert());
        advance(1);
        assertNotNull(alert());

        service.destroy();
        notifications.cancelAll();
        // After destroy, 1800 s (two periods) pass with no alert, so the schedule went away with
        // the service.
        advance(1800);
        assertNull(alert());
    }

    @Test
    public void anotherStartReplacesThePeriodicAlert() {
        ServiceController<MyNotifyService> service = start(new Intent(app, MyNotifyService.class));
        advance(300);
        // A second start 300 s in replaces the schedule. No alert comes 600 s later, when the old
        // schedule would have fired, and one comes 900 s after the restart.
        service.startCommand(0, 2);
        advance(0);
        notifications.cancelAll();
        advance(600);
        assertNull(alert());
        advance(300);
        assertNotNull(alert());
    }

    @Test
    public void emptyStartOrZeroPeriodEnqueuesNothing() {
        start(new Intent(app, MyNotifyService.class).putExtra("isEmpty", true));
        advance(1800);
        // After 1800 s, notification 1 still carries the title posted at start, so no periodic
        // alert ever replaced it.
        assertEquals("알림서비스가 동작중 입니다.", title(alert()));

        notifications.cancelAll();
        // A stored period of 0 makes even a normal start schedule nothing.
        storePeriod(0);
        start(new Intent(app, MyNotifyService.class));
        advance(1800);
        assertEquals("알림서비스가 동작중 입니다.", title(alert()));
    }

    @Test
    public void tappedAlertOpensItsPageInTheRunningBrowser() {
        start(new Intent(app, MyNotifyService.class));
        advance(0);
        Intent tap = shadowOf(alert().contentIntent).getSavedIntent();
        assertEquals(BrowserActivity.class.getName(), tap.getComponent().getClassName());
        // Single-top lets an open browser take the tap in onNewIntent instead of starting again,
        // which newIntent below plays out.
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        assertFalse(tap.hasExtra("voicetexturl"));

        ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class).setup();
        browser.newIntent(tap);
        WebView webView = browser.get().findViewById(R.id.webView);
        // The running browser loads the alert's fixed page URL from the tap.
        assertEquals(ALERT_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void periodSetByThePageRestartsTheServiceWithIt() {
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        WebView webView = browser.findViewById(R.id.webView);
        BrowserActivity.WebAppInterface page = (BrowserActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("android");

        // setPeriod stores the value and restarts the service: one stop, then a start.
        page.setPeriod(1800);

        assertEquals(1800, app.getSharedPreferences(BrowserActivity.periodTimeKey, Context.MODE_PRIVATE).getInt(BrowserActivity.periodTimeKey, 0));
        assertEquals(MyNotifyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent restart = shadowOf(app).getNextStartedService();
        // The first started-service intent since the browser was built is skipped; the restart is
        // the one after it.
        restart = shadowOf(app).getNextStartedService();
        assertEquals(MyNotifyService.class.getName(), restart.getComponent().getClassName());

        start(restart);
        advance(0);
        notifications.cancelAll();
        // With an 1800 s period, nothing comes at 900 s and an alert comes at 1800 s.
        advance(900);
        assertNull(alert());
        advance(900);
        assertNotNull(alert());
    }

    @Test
    public void serviceAlertCarriesItsUrls() {
        MyNotifyService service = start(new Intent(app, MyNotifyService.class).putExtra("isEmpty", true)).get();

        // An empty voice URL leaves out the voicetexturl extra; the message becomes the
        // notification text and the page URL goes into weburl.
        service.showNotification("경보", "", "http://127.0.0.1/page");
        Intent tap = shadowOf(alert().contentIntent).getSavedIntent();
        assertEquals("경보", alert().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(tap.hasExtra("voicetexturl"));
        assertEquals("http://127.0.0.1/page", tap.getStringExtra("weburl"));

        service.showNotification("경보2", "http://127.0.0.1/voice", "http://127.0.0.1/page2");
        tap = shadowOf(alert().contentIntent).getSavedIntent();
        assertEquals("경보2", alert().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("http://127.0.0.1/voice", tap.getStringExtra("voicetexturl"));
        assertEquals("http://127.0.0.1/page2", tap.getStringExtra("weburl"));
    }
}
