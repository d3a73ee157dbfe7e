/*
 * Stand-in for AQuery's LocationAjaxCallback, which the served android-query 0.25.9 jar lacks:
 * only weakHandler and async, on Android's LocationManager.
 */
package com.androidquery.callback;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.lang.ref.WeakReference;

public class LocationAjaxCallback implements LocationListener {

    private WeakReference<Object> handler;
    private String method;
    private LocationManager locationManager;

    /** The handler's method (String url, Location location, AjaxStatus status) gets the fix. */
    public LocationAjaxCallback weakHandler(Object handler, String method) {
        this.handler = new WeakReference<>(handler);
        this.method = method;
        return this;
    }

    /** Asks the enabled providers for a fix, when the app has location permission. */
    public void async(Context context) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        locationManager.removeUpdates(this);
        Object target = handler.get();
        if (target == null) {
            return;
        }
        try {
            target.getClass().getMethod(method, String.class, Location.class, AjaxStatus.class)
                    .invoke(target, null, location, new AjaxStatus());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
