/*
 * Tracks device location through one shared LocationTracker. registerLocationUpdates subscribes it
 * to the GPS, network and passive providers. Each update flows through onLocationChanged into
 * saveLocation, which records the latest coordinates and provider. getLastKnownLocation returns a
 * latitude and longitude pair, trying the provider of the last saved update first and then the
 * system's cached fixes. getAddress turns a coordinate pair into one address line through
 * Geocoder. removeLocationUpdates unsubscribes and drops the LocationManager, and the next
 * getInstance call fetches a new one.
 */
package com.calvedex.app.location;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationTracker implements LocationListener
{
    private final String tag = LocationTracker.class.getSimpleName();
    /**
     * Static and set only by the first constructor call, so contexts passed to later getInstance
     * calls are ignored.
     */
    private static Context appContext = null;
    /**
     * Set to null by removeLocationUpdates; getInstance restores it.
     */
    private static LocationManager locationManager = null;
    private static LocationTracker instance = null;

    /**
     * Written only by saveLocation; nothing in this class reads them back.
     */
    private double longitude = 0.0;
    private double latitude = 0.0;
    /**
     * Also set only by saveLocation, so it stays null until the first update arrives. Until then,
     * getLastKnownLocation goes straight to its fixed provider order.
     */
    private String provider = null;

    private LocationTracker(Context context) {
        appContext = context;
        locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The manager check runs on every call, so after removeLocationUpdates the next getInstance
     * call makes the tracker usable again.
     */
    public static LocationTracker getInstance(Context context) {
        if (instance == null)
            instance = new LocationTracker(context);

        if(locationManager == null) {
            locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        }

        return instance;
    }

    /**
     * Copies latitude, longitude and provider name when the fix comes from the passive, network or
     * GPS provider. A fix from any other provider leaves the fields unchanged.
     */
    private synchronized void saveLocation(Location location) {

        if (location.getProvider().equals(LocationManager.PASSIVE_PROVIDER)) {
            longitude = location.getLongitude();
            latitude = location.getLatitude();
            double altitude = location.getAltitude();
            float accuracy = location.getAccuracy();

            provider = location.getProvider();
            Log.d(tag, "@-------> onLocationChanged: PASSIVE_PROVIDER: " + Double.toString(latitude) + "/" + Double.toString(longitude));
        }

        if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            longitude = location.getLongitude();
            latitude = location.getLatitude();
            double altitude = location.getAltitude();
            float accuracy = location.getAccuracy();

            provider = location.getProvider();
            Log.d(tag, "@-------> onLocationChanged: NETWORK_PROVIDER : " + Double.toString(latitude) + "/" + Double.toString(longitude));
        }

        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            longitude = location.getLongitude();
            latitude = location.getLatitude();
            double altitude = location.getAltitude();
            float accuracy = location.getAccuracy();

            provider = location.getProvider();
            Log.d(tag, "@-------> onLocationChanged: GPS_PROVIDER : " + Double.toString(latitude) + "/" + Double.toString(longitude));
        }
    }

    /**
     * Logs the provider the system rates best among the enabled ones, with no accuracy or power
     * requirement. The result is kept in a local variable and does not change the provider field.
     */
    public void selectBestProvider() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.NO_REQUIREMENT);
        criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(true);
        String provider = locationManager.getBestProvider(criteria, true);

        Log.e(tag, "@-------> getBestProvider: " + provider);
    }

    /**
     * Returns the first address line for the point. It returns "error" when the lookup throws or
     * finds nothing, and "" when Geocoder returns null.
     */
    public String getAddress(double lat, double lng) {
        String address = "error";

        Geocoder geocoder = new Geocoder(appContext);
        List<Address> list = new ArrayList<>();
        String fallback;

        try {
            // Asks for at most one result.
            list = geocoder.getFromLocation(lat, lng, 1);
            fallback = "";

        } catch (IOException e) {
            e.printStackTrace();
            Log.e(tag, "@-------> 서버에서 주소변환시 에러발생!!!");
            // After an IOException, list is still the empty ArrayList made above, so control takes
            // the size-zero branch and the result stays "error". fallback is used only when the
            // call returns null.
            fallback = "error";
        }

        if (list != null) {
            if (list.size() == 0) {
                Log.e(tag, "@-------> 주소를 찾을 수 없습니다.");
            } else {
                Log.e(tag, "@-------> 주소 정보: " + list.get(0).toString());
                address = list.get(0).getAddressLine(0);

                Log.e(tag, "@-------> 주소 정보: getAddressLine(0): " + list.get(0).getAddressLine(0));
                Log.e(tag, "@-------> 주소 정보: getAdminArea: " + list.get(0).getAdminArea());
                Log.e(tag, "@-------> 주소 정보: getFeatureName: " + list.get(0).getFeatureName());
                Log.e(tag, "@-------> 주소 정보: getThoroughfare: " + list.get(0).getThoroughfare());
                Log.e(tag, "@-------> 주소 정보: getSubThoroughfare: " + list.get(0).getSubThoroughfare());
                Log.e(tag, "@-------> 주소 정보: getLocality: " + list.get(0).getLocality());
                Log.e(tag, "@-------> 주소 정보: getLocale: " + list.get(0).getLocale());
                Log.e(tag, "@-------> 주소 정보: getMaxAddressLineIndex: " + list.get(0).getMaxAddressLineIndex());
            }
        } else {
            address = fallback;
        }
        return address;
    }
   /**
    * Returns {latitude, longitude}. It returns {0.0, 0.0} when there is no manager, when neither
    * location permission is granted, or when no provider has a cached fix.
    */
   public double[] getLastKnownLocation() {
        double[] loc = new double[]{0.0, 0.0};
        Location location;

        if(locationManager == null) {
            Log.e(tag, "@-------> getLastKnownLocation: LocationManager is null!!!");
            return loc;
        }

        // The lookup stops only when both permissions are missing; either one alone is enough to
        // continue.
        if (ContextCompat.checkSelfPermission(appContext, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(appContext, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(tag, "@-------> getLastKnownLocation: 권한없음: ACCESS_FINE_LOCATION & ACCESS_COARSE_LOCATION");
            return loc;
        }

        selectBestProvider();

        // Uses the provider of the most recent saved update. For example, after a network update
        // this reads the network cache first.
        if(provider != null) {
            location = locationManager.getLastKnownLocation(provider);

            if (location != null) {
                loc[0] = location.getLatitude();
                loc[1] = location.getLongitude();
                Log.d(tag, "@-------> getLastKnownLocation: " + provider + ": latitude=" + loc[0] + ", longtitude=" + loc[1]);
                return loc;
            }
        }

        // The fallback order is passive, then network, then GPS; the first non-null fix is
        // returned.
        location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        if (location != null) {
            loc[0] = location.getLatitude();
            loc[1] = location.getLongitude();
            Log.d(tag, "@-------> getLastKnownLocation: PASSIVE_PROVIDER: latitude=" + loc[0] + ", longtitude=" + loc[1]);
            return loc;
        }

        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location != null) {
            loc[0] = location.getLatitude();
            loc[1] = location.getLongitude();
            Log.d(tag, "@-------> getLastKnownLocation: NETWORK_PROVIDER: latitude=" + loc[0] + ", longtitude=" + loc[1]);
            return loc;
        }

        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location != null) {
            loc[0] = location.getLatitude();
            loc[1] = location.getLongitude();
            Log.d(tag, "@-------> getLastKnownLocation: GPS_PROVIDER: latitude=" + loc[0] + ", longtitude=" + loc[1]);
            return loc;
        }

        Log.e(tag, "@-------> getLastKnownLocation: ---------- : latitude=" + loc[0] + ", longtitude=" + loc[1]);

        return loc;
    }

    /**
     * Subscribes to each of GPS, network and passive that the device lists, with 10000 ms and 0 m
     * as the minimum time and distance. It subscribes whether or not the provider is enabled; the
     * enabled state is kept only for the log. This overload delivers updates on the calling
     * thread's Looper, so the caller needs one.
     */
    public void registerLocationUpdates() {
        List<String> providers = new ArrayList<String>();
        boolean[] flag = {false, false, false};

        if (locationManager == null) {
            Log.e(tag, "@-------> registerLocationUpdates: LocationManager is null!!!");
            return;
        }

        // Same permission rule as getLastKnownLocation: one granted permission is enough.
        if (ContextCompat.checkSelfPermission(appContext, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(appContext, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(tag, "@-------> registerLocationUpdates: 권한없음: ACCESS_FINE_LOCATION && ACCESS_COARSE_LOCATION");
            return;
        }

        providers = locationManager.getAllProviders();

        for (int i = 0; i < providers.size(); i++) {
            if (providers.get(i).equals(LocationManager.GPS_PROVIDER)) {
                flag[0] = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, this);
            } else if (providers.get(i).equals(LocationManager.NETWORK_PROVIDER)) {
                flag[1] = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, this);
            } else if (providers.get(i).equals(LocationManager.PASSIVE_PROVIDER)) {
                flag[2] = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);

                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 10000, 0, this);
            }
        }

        if (providers.size() > 0)
            Log.d(tag, "@-------> registerLocationUpdates: " + providers.get(0) + "/" + String.valueOf(flag[0]));
        if (providers.size() > 1)
            Log.d(tag, "@-------> registerLocationUpdates: " + providers.get(1) + "/" + String.valueOf(flag[1]));
        if (providers.size() > 2)
            Log.d(tag, "@-------> registerLocationUpdates: " + providers.get(2) + "/" + String.valueOf(flag[2]));
    }

    /**
     * After this call, getLastKnownLocation and registerLocationUpdates return early until
     * getInstance fetches a new manager.
     */
    public void removeLocationUpdates() {
        if (locationManager != null) {
            Log.e(tag, "@-------> LocationManager: removeUpdates()");
            locationManager.removeUpdates(this);
            locationManager = null;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.e(tag, "@-------> ---------------------------------------------------------------");
        Log.e(tag, "@-------> onLocationChanged, location provider: " + location.getProvider());

        // Every callback is stored with no accuracy or age check, so a coarse network fix can
        // replace a precise GPS one.
        saveLocation(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Provider state changes are only logged; the stored values stay as they were.
        Log.e(tag, "@-------> onProviderDisabled, provider: " + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.e(tag, "@-------> onProviderEnabled, provider: " + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.e(tag, "@-------> onStatusChanged, provider: " + provider);
        Log.e(tag, "@-------> onStatusChanged, status: " + status);
    }
}
