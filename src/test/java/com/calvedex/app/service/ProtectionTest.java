/*
 * Tests protection mode started from the page. startProtection sets GlobalState.protectionEndTime
 * and starts SexOffenderService and ShakeService. SexOffenderService shows a running notification,
 * asks for GPS updates each second and counts screen on/off presses in
 * GlobalState.screenEventCount. It stops itself once the end time has passed and releases all of
 * that on destroy. ShakeService listens to the accelerometer and orientation and plays
 * GlobalState.sirenSound after turns followed by a strong move. setUp zeroes the shared press
 * count and takes the bridge from a fresh browser.
 */
package com.calvedex.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.WebView;

import com.calvedex.app.R;
import com.calvedex.app.activity.BrowserActivity;
import com.calvedex.app.b.GlobalState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProtectionTest {
    private Application app;
    private BrowserActivity.WebAppInterface page;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        GlobalState.screenEventCount = 0;
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        WebView webView = browser.findViewById(R.id.webView);
        page = (BrowserActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("android");
    }

    /** The next service the app asked to start of the given type. */
    private Intent started(Class<?> type) {
        Intent intent;
        do {
            // Drains started-service intents until one of the requested type. Intents of other
            // types ahead of it are consumed and lost, and the assertion fails if none matches.
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !type.getName().equals(intent.getComponent().getClassName()));
        assertNotNull(intent);
        return intent;
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void protectionRunsWithLocationUntilItsTimeHasPassed() {
        long before = System.currentTimeMillis();
        page.startProtection(30);
        // 30 minutes is 30 * 60 * 1000 = 1,800,000 ms after the time taken before the call.
        assertTrue(GlobalState.protectionEndTime >= before + 30 * 60 * 1000L);

        ServiceController<SexOffenderService> service = Robolectric.buildService(SexOffenderService.class, started(SexOffenderService.class)).create().startCommand(0, 1);
        assertTrue(GlobalState.isRunning);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification running = shadowOf(notifications).getNotification(1);
        assertEquals("안심귀가보호기능이 실행중입니다", running.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A zero step runs the work posted at start; after it GPS requests at a 1000 ms interval
        // and a screen-on receiver exist.
        advance(0);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1000, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).isEmpty());

        // The end time is checked about once a second. With it still ahead, a 1 s step leaves the
        // service running; once it is moved into the past, the next 1 s step makes the service
        // stop itself.
        advance(1000);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        GlobalState.protectionEndTime = System.currentTimeMillis() - 1;
        advance(1000);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Destroy clears isRunning and removes the notification, the screen receiver and the GPS
        // requests.
        service.destroy();
        assertFalse(GlobalState.isRunning);
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).isEmpty());
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void stopProtectionStopsTheServices() {
        page.startProtection(30);
        page.stopProtection();
        // Stops come in order: SexOffenderService first, then ShakeService.
        assertEquals(SexOffenderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(ShakeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void screenPressesAreCountedAndAFourthWithinTwoSecondsResets() throws InterruptedException {
        // onCreate alone is enough for presses to be counted while the looper is idled after each
        // broadcast.
        Robolectric.buildService(SexOffenderService.class).create();
        for (int i = 1; i <= 3; i++) {
            // The loop sends OFF, ON, OFF; each press raises the count whether the screen went on
            // or off.
            app.sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
            advance(0);
            assertEquals(i, GlobalState.screenEventCount);
        }
        assertEquals("screen OFF", ShadowToast.getTextOfLatestToast());
        // A fourth press inside the two-second window resets the count to 1, making this press the
        // first of a new window.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        advance(0);
        assertEquals(1, GlobalState.screenEventCount);

        // a press more than two seconds after the window's first starts a new window
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        advance(0);
        assertEquals(2, GlobalState.screenEventCount);
        // Sleeps in real time, so the window is measured on the wall clock, not on looper time.
        // The 2.1 s gap starts a new window at 1, and in it the presses count 1, 2, 3 and the
        // fourth resets to 1.
        Thread.sleep(2100);
        for (int i = 1; i <= 4; i++) {
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            advance(0);
            assertEquals(i == 4 ? 1 : i, GlobalState.screenEventCount);
        }
    }

    @Test
    public void shakeAfterTwoTurnsPlaysTheChosenSiren() throws InterruptedException {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(orientation);
        final List<MediaPlayer> sirens = new ArrayList<>();
        // A 400 ms duration lets siren players prepare and start in the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        // Every MediaPlayer created is collected, so the list size is the number of sirens played.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sirens.add(player));

        page.startProtection(30);
        ServiceController<ShakeService> shake = Robolectric.buildService(ShakeService.class, started(ShakeService.class)).create().startCommand(0, 1);
        // The detector is the only listener registered, on both sensors.
        SensorEventListener detector = shadowOf(sensors).getListeners().get(0);
        assertTrue(shadowOf(sensors).hasListener(detector, accelerometer));
        assertTrue(shadowOf(sensors).hasListener(detector, orientation));

        Shaker shaker = new Shaker(sensors, accelerometer, orientation);
        shaker.turns(3).move(0);          // the first sample only sets the reference
        shaker.turns(3).move(30);         // two turns and a strong move
        assertEquals(1, sirens.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sirens.get(0)).getState());
        // The siren plays from an android.resource URI built from the package and
        // GlobalState.sirenSound, which defaults to siren1.
        assertEquals(DataSource.toDataSource("android.resource://com.calvedex.app/" + GlobalState.sirenSound), shadowOf(sirens.get(0)).getDataSource());
        assertEquals(R.raw.siren1, GlobalState.sirenSound);

        shaker.turns(3).move(31);         // a weak move
        shaker.turns(1).move(90);         // one turn only
        // Still a single player, so neither sequence sounded the siren.
        assertEquals(1, sirens.size());

        shake.destroy();
        // Destroying the service unregisters the detector from both sensors.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    /** Sends orientation turns and accelerometer samples, at the pace ShakeDetector needs. */
    private static class Shaker {
        private final SensorManager sensors;
        private final Sensor accelerometer;
        private final Sensor orientation;
        /**
         * Sign of the last orientation sample; it persists across calls so turns keep alternating.
         */
        private boolean up;

        Shaker(SensorManager sensors, Sensor accelerometer, Sensor orientation) {
            this.sensors = sensors;
            this.accelerometer = accelerometer;
            this.orientation = orientation;
        }

        /**
         * Sleeps 150 ms of real time, then sends count orientation samples with y flipping between
         * +60 and -60. Each flip is one turn; for example, turns(3) starting from false sends 60,
         * -60, 60 and leaves up true.
         */
        Shaker turns(int count) throws InterruptedException {
            Thread.sleep(150);
            for (int i = 0; i < count; i++) {
                up = !up;
                send(orientation, 0, up ? 60 : -60, 0);
            }
            return this;
        }

        /**
         * Sleeps 650 ms of real time, then sends one accelerometer sample with the value in x and
         * zero in y and z.
         */
        void move(float sum) throws InterruptedException {
            Thread.sleep(650);
            send(accelerometer, sum, 0, 0);
        }

        private void send(Sensor sensor, float x, float y, float z) {
            // The shadow delivers the event to registered listeners on the calling thread.
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{x, y, z}).build());
        }
    }
}
