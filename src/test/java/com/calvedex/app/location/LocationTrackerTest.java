/*
 * Tests LocationTracker, a process-wide singleton that keeps a static location manager and
 * application context, and how the page's bridge reads from it. setUp clears those static fields
 * by reflection so each test's tracker binds to that test's fresh application. The tests cover
 * registration with the GPS, network and passive providers, the provider order for last-known
 * fixes, the zero result without permission, and reverse geocoding through a shadow Geocoder.
 */
package com.calvedex.app.location;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import com.calvedex.app.R;
import com.calvedex.app.activity.BrowserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {
    private Application app;
    private LocationManager manager;

    /** A geocoder that knows one address, at Seoul City Hall. */
    @Implements(Geocoder.class)
    public static class CityHallGeocoder {
        @Implementation
        protected static boolean isPresent() {
            // Reporting a geocoder as present lets the bridge reach getFromLocation.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Only points within 0.001 degrees of the one known location get an address; anything
            // else, such as (0, 0), gets an empty list.
            if (Math.abs(latitude - 37.5663) > 0.001 || Math.abs(longitude - 126.9779) > 0.001) {
                return Collections.emptyList();
            }
            Address address = new Address(Locale.KOREA);
            address.setAddressLine(0, "서울특별시 중구 세종대로 110");
            return Collections.singletonList(address);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The tracker keeps the first context for the life of the process; each test is a new one.
        ReflectionHelpers.setStaticField(LocationTracker.class, "instance", null);
        ReflectionHelpers.setStaticField(LocationTracker.class, "locationManager", null);
        ReflectionHelpers.setStaticField(LocationTracker.class, "appContext", null);
    }

    /**
     * Builds a fix for one provider, stamped with the current wall-clock time.
     */
    private static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private BrowserActivity.WebAppInterface page() {
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        WebView webView = browser.findViewById(R.id.webView);
        return (BrowserActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("android");
    }

    @Test
    public void pageGetsTheStoredFixFromTheBrowsersTracker() {
        // Granted before the browser is built, so the tracker it creates registers for updates.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        BrowserActivity.WebAppInterface page = page();
        // getInstance returns the browser's tracker, as the listener checks below show.
        LocationTracker tracker = LocationTracker.getInstance(app);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            assertTrue(provider, shadowOf(manager).getLocationUpdateListeners(provider).contains(tracker));
        }

        Location network = fix(LocationManager.NETWORK_PROVIDER, 37.5, 127.0);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        // The passive provider holds a different fix, yet the page reports the delivered network
        // update. A received update therefore wins over the passive last-known fix, which would
        // otherwise be tried first.
        shadowOf(manager).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(LocationManager.PASSIVE_PROVIDER, 35.1, 129.0));
        tracker.onLocationChanged(network);

        // The bridge joins latitude and longitude as doubles with a comma.
        assertEquals("37.5,127.0", page.getLocation());
    }

    @Test
    public void withoutAFixProvidersAreTriedPassiveNetworkGps() {
        // Fine location alone is enough for the last-known lookups below.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        LocationTracker tracker = LocationTracker.getInstance(app);
        // No provider has a fix yet, so the result is {0, 0}, compared with zero tolerance.
        assertArrayEquals(new double[]{0, 0}, tracker.getLastKnownLocation(), 0);

        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 33.5, 126.5));
        // Each provider set after the ones before takes over: GPS alone gives 33.5,126.5, then
        // network beats GPS, then passive beats both. The order tried is therefore passive,
        // network, GPS.
        assertArrayEquals(new double[]{33.5, 126.5}, tracker.getLastKnownLocation(), 0);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 35.1, 129.0));
        assertArrayEquals(new double[]{35.1, 129.0}, tracker.getLastKnownLocation(), 0);
        shadowOf(manager).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(LocationManager.PASSIVE_PROVIDER, 37.5, 127.0));
        assertArrayEquals(new double[]{37.5, 127.0}, tracker.getLastKnownLocation(), 0);
    }

    @Test
    public void withoutPermissionNothingIsRegisteredAndTheLocationIsZero() {
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        LocationTracker tracker = LocationTracker.getInstance(app);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 33.5, 126.5));

        // An explicit registration call still adds no listener without permission, and the stored
        // GPS fix is ignored as well.
        tracker.registerLocationUpdates();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        assertArrayEquals(new double[]{0, 0}, tracker.getLastKnownLocation(), 0);
    }

    @Test
    @Config(shadows = CityHallGeocoder.class)
    public void addressIsTheFirstLineElseError() {
        BrowserActivity.WebAppInterface page = page();
        assertEquals("서울특별시 중구 세종대로 110", page.getAddress(37.5663, 126.9779));
        assertEquals("error", page.getAddress(0.0, 0.0));
    }
}
