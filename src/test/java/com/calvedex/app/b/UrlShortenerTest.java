/*
 * Tests URL shortening through the page's javascript bridge and through UrlShortener directly.
 * Each test runs its own ShortenerService, and its address reaches UrlShortener through the
 * urlshortener.url system property. tearDown stops the service and clears the property so no test
 * sees another's address. Distinct long URLs must get distinct ids, a repeated URL the same id,
 * and an unreachable service null.
 */
package com.calvedex.app.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.calvedex.app.R;
import com.calvedex.app.activity.BrowserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import urlshortener.ShortenerService;

@RunWith(RobolectricTestRunner.class)
public class UrlShortenerTest {
    private ShortenerService service;

    @Before
    public void setUp() throws Exception {
        service = new ShortenerService(0);
        service.start();
        // Set before any shortening call, so UrlShortener reads this test's service address.
        System.setProperty("urlshortener.url", service.url());
    }

    @After
    public void tearDown() {
        service.stop();
        System.clearProperty("urlshortener.url");
    }

    @Test
    public void pageGetsOneIdPerLongUrl() {
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        WebView webView = browser.findViewById(R.id.webView);
        // "android" is the name under which the browser's bridge object is found on the WebView.
        BrowserActivity.WebAppInterface page = (BrowserActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("android");

        String first = page.shortenUrl("https://m.sexoffender.go.kr/a?x=1");
        String second = page.shortenUrl("https://m.sexoffender.go.kr/b?x=2");
        assertNotNull(first);
        assertNotNull(second);
        assertNotEquals(first, second);
        // Shortening the first URL again, without the page, returns the id the page got, so one
        // long URL maps to one id.
        assertEquals(first, UrlShortener.shortenUrl("https://m.sexoffender.go.kr/a?x=1"));
    }

    @Test
    public void serviceDownGivesNull() {
        // The service stops before the call while the property still holds its address, so the
        // request has nowhere to go.
        service.stop();
        assertNull(UrlShortener.shortenUrl("https://m.sexoffender.go.kr/a?x=1"));
    }
}
