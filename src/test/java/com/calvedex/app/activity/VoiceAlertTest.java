/*
 * Tests the voice alert path. BrowserActivity given a voicetexturl extra hands it to
 * VoiceRequestHandler, which fetches a reply and reads retcode and voiceurl from it. On code 200
 * the handler downloads the audio to tts.wav in the app's files and plays it through the static
 * VoiceDownloader.mediaPlayer. A loopback HttpServer on a free port serves both endpoints and
 * counts requests to each. The work runs off the test thread, so the tests poll with waitFor.
 */
package com.calvedex.app.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VoiceAlertTest {
    private Application app;
    private HttpServer server;
    private String base;
    private final AtomicInteger voiceRequests = new AtomicInteger();
    private final AtomicInteger audioRequests = new AtomicInteger();
    /**
     * The /tts body is the app's own siren resource. It is read by a path relative to the module
     * directory, so the tests must run from there.
     */
    private final byte[] audio = read("src/main/res/raw/siren1.wav");

    /**
     * Wraps IOException so the read can initialise a field.
     */
    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends status 200 with the exact body length; closing the body stream completes the exchange.
     */
    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Cleared so the wait below can only see a player created during this test.
        VoiceDownloader.mediaPlayer = null;
        // Every data source reports a 400 ms duration, so the shadow player can prepare and start
        // without decoding anything.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The /voice handler reads base, so the voiceurl it returns points back at /tts on this
        // same server.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/voice", exchange -> {
            voiceRequests.incrementAndGet();
            // The query string, when present, becomes the retcode: "/voice?500" replies with 500,
            // and a bare "/voice" replies with 200.
            String code = exchange.getRequestURI().getQuery() == null ? "200" : exchange.getRequestURI().getQuery();
            reply(exchange, ("<retcode>" + code + "</retcode><voiceurl>" + base + "/tts</voiceurl>").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/tts", exchange -> {
            audioRequests.incrementAndGet();
            reply(exchange, audio);
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Checks every 50 ms for at most 100 tries, about 5 s, and returns either way; the assertions
     * after it report a timeout.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void voiceUrlDownloadsAndPlaysTheAlert() throws Exception {
        Robolectric.buildActivity(BrowserActivity.class,
                new Intent(app, BrowserActivity.class).putExtra("voicetexturl", base + "/voice")).setup();

        waitFor(() -> VoiceDownloader.mediaPlayer != null && shadowOf(VoiceDownloader.mediaPlayer).getState() == ShadowMediaPlayer.State.STARTED);
        File saved = app.getFileStreamPath("tts.wav");
        // The saved file must hold exactly the served bytes.
        assertArrayEquals(audio, Files.readAllBytes(saved.toPath()));
        assertNotNull(VoiceDownloader.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(VoiceDownloader.mediaPlayer).getState());
        // The player is fed the saved file's path, not the remote voice URL.
        assertEquals(DataSource.toDataSource(saved.getPath()), shadowOf(VoiceDownloader.mediaPlayer).getDataSource());
    }

    @Test
    public void otherRetcodeDownloadsNothing() throws Exception {
        // The handler is driven directly, with no activity involved.
        new VoiceRequestHandler(app).fetchVoiceInfo(base + "/voice?500");
        waitFor(() -> voiceRequests.get() == 1);
        // After the single /voice request, a further 300 ms gives any download time to start; none
        // may happen for code 500.
        Thread.sleep(300);
        assertEquals(0, audioRequests.get());
        assertFalse(app.getFileStreamPath("tts.wav").exists());
    }

    @Test
    public void parseResponseKeepsWhatItReadBeforeAnError() {
        VoiceRequestHandler handler = new VoiceRequestHandler(app);
        String[] whole = handler.parseResponse(new ByteArrayInputStream("<retcode>200</retcode><voiceurl>u</voiceurl>".getBytes(StandardCharsets.UTF_8)));
        assertArrayEquals(new String[]{"200", "u"}, whole);
        // On truncated input the retcode already read is kept, the voiceurl slot stays null, and
        // no exception escapes.
        String[] broken = handler.parseResponse(new ByteArrayInputStream("<retcode>404</retcode><voiceurl".getBytes(StandardCharsets.UTF_8)));
        assertArrayEquals(new String[]{"404", null}, broken);
    }
}
