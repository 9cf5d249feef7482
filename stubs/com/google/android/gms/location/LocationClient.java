// Stand-in for Google Play services' LocationClient, which is not served here. It works on the
// device's LocationManager: connect() calls back onConnected, getLastLocation() gives the newest
// last known fix of the enabled providers, and updates come from those providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final LocationManager locationManager;
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private final List<android.location.LocationListener> listeners = new ArrayList<android.location.LocationListener>();

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
            GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The failure listener is dropped, so no failure is ever reported, unlike the real client.
        this.callbacks = callbacks;
    }

    public void connect() {
        // Connects at once inside connect(); the real client connects asynchronously and calls
        // back later.
        callbacks.onConnected(new Bundle());
    }

    public void disconnect() {
        for (android.location.LocationListener l : listeners) locationManager.removeUpdates(l);
        listeners.clear();
        callbacks.onDisconnected();
    }

    public Location getLastLocation() {
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            Location loc = locationManager.getLastKnownLocation(provider);
            if (loc != null && (best == null || loc.getTime() > best.getTime())) best = loc;
        }
        return best;
    }

    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        android.location.LocationListener l = new android.location.LocationListener() {
            public void onLocationChanged(Location location) { listener.onLocationChanged(location); }
            public void onStatusChanged(String provider, int status, Bundle extras) { }
            public void onProviderEnabled(String provider) { }
            public void onProviderDisabled(String provider) { }
        };
        for (String provider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, request.interval, 0, l, Looper.getMainLooper());
        }
        listeners.add(l);
    }
}
