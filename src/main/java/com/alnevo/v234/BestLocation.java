package com.alnevo.v234;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Keeps one shared location state for the whole process. Everything is static, so every caller
 * sees the same providers, listeners and last coordinates.
 */
public class BestLocation {
    private static final String TAG = "BestLocation";
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    private static LocationManager locationManager;
    private static LocationListener listenerGps;
    private static LocationListener listenerNetwork;

    private static ArrayList<String> providers = new ArrayList<String>();
    private static boolean bGotGps = false;
    private static boolean bGotNetworks = false;

    private static Location bestLocation = null;
    /**
     * -999 marks "no fix yet". It lies outside every valid latitude and longitude. It is also
     * written back when no provider has a last known location.
     */
    private static double latitude = -999F;
    private static double longitude = -999F;

    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    private static boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean ret;

        if (currentBestLocation == null) {
            // A new location is always better than no location
            ret = true;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // TWO_MINUTES is 120000 ms. A fix more than that newer wins outright. One more than
            // that older loses outright, whatever its accuracy.
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location because the user has likely moved.
            if (isSignificantlyNewer) {
                ret = true;
            } else if (isSignificantlyOlder) {
                ret = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

                // Determine location quality using a combination of timeDelta, accuracyDelta and providerDelta
                ret = isMoreAccurate
                        || (isNewer && !isLessAccurate)
                        || (isNewer && !isSignificantlyLessAccurate && isFromSameProvider);
            }
        }

        return ret;
    }

    /** Checks whether two providers are the same */
    private static boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
          return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    //getLastKnownLocation of network / gps
    public static double getLatitude() { return latitude; }
    public static double getLongitude() { return longitude; }

    /**
     * Returns true if listeners were already registered or at least one provider is enabled. With
     * neither GPS nor network enabled it returns false, leaves both listeners null and leaves
     * providers empty.
     */
    public static boolean setListeners(Context context) {
        boolean bRet = false;
        // Both listeners are always set or cleared together, so this rebuilds only after the first
        // call or after resetListeners.
        if( listenerGps == null || listenerNetwork == null ) {
            bGotGps = false;
            bGotNetworks = false;
            providers.clear();

            locationManager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );

            if( locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
                providers.add(LocationManager.GPS_PROVIDER);
                bGotGps = true;
            }

            if( locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ) {
                providers.add(LocationManager.NETWORK_PROVIDER);
                bGotNetworks = true;
            }

            // The callbacks ignore every update. Positions are read only through
            // getBestLastKnownLocation.
            if( bGotGps || bGotNetworks ) {
                listenerGps = new LocationListener() {
                    public void onLocationChanged(Location location) { }
                    public void onProviderDisabled(String provider) { }

                    public void onProviderEnabled(String provider) { }
                    public void onStatusChanged(String provider, int status, Bundle extras) { }
                };

                listenerNetwork = new LocationListener() {
                    public void onLocationChanged(Location location) { }
                    public void onProviderDisabled(String provider) { }

                    public void onProviderEnabled(String provider) { }
                    public void onStatusChanged(String provider, int status, Bundle extras) { }
                };

                for( String provider : providers ) {
                    if( provider.equals(LocationManager.GPS_PROVIDER) ) {
                        locationManager.requestLocationUpdates( provider, 0, 0, listenerGps );
                    } else if( provider.equals(LocationManager.NETWORK_PROVIDER) ) {
                        locationManager.requestLocationUpdates( provider, 0, 0, listenerNetwork );
                    }
                }
                bRet = true;
            }
        } else {
            bRet = true;
        }

        return bRet;
    }

    /**
     * locationManager is always assigned whenever a listener is non-null. providers is kept, so
     * getBestLastKnownLocation still works after a reset.
     */
    public static void 	resetListeners() {
        if( listenerGps != null ) {
            locationManager.removeUpdates( listenerGps );
        }
        if( listenerNetwork != null ) {
            locationManager.removeUpdates( listenerNetwork );
        }
        listenerGps = null;
        listenerNetwork = null;
    }

    public static boolean getBestLastKnownLocation() {
        boolean bRet = false;
        // With no enabled providers it returns false and keeps the previous latitude and
        // longitude.
        if( !providers.isEmpty() ) {
            bestLocation = null;
            // Providers are checked GPS first, then network. The first non-null fix is taken, and
            // a later one replaces it only when isBetterLocation prefers it.
            for (String provider : providers) {
               Location loc = locationManager.getLastKnownLocation(provider);
               if (loc != null) {
                  if (bestLocation != null) {
                     if (isBetterLocation(loc, bestLocation)) {
                        bestLocation = loc;
                     }
                  } else {
                     bestLocation = loc;
                  }
               }
            }
            if( bestLocation != null ) {
               latitude = bestLocation.getLatitude();
               longitude = bestLocation.getLongitude();
               bRet = true;
            } else {
               latitude = -999F;
               longitude = -999F;
            }
        }
        return bRet;
    }
}
