/*
 * Holds the device's latest location fix in a process-wide singleton, and also reads GSM cell ids.
 * init must run for fixes to arrive: it registers one shared listener with the network and gps
 * providers, and the listener overwrites lastFix. release unregisters that listener.
 * getLastKnownLocation prefers the listener's fix and otherwise polls each provider's cached
 * location. A missing permission is logged, or turned into null or -1, rather than thrown to the
 * caller.
 */
package com.android.gs.sdk.ad.core.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.android.gs.sdk.ad.core.util.Logger;

/**
 * Keeps the device's location for ad requests: updates from the network and gps providers while
 * initialised, else the providers' last known location.
 */
public final class LocationHandler {

    private static final String TAG = "LocationHandler";
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final LocationHandler INSTANCE = new LocationHandler();

    private LocationManager manager;
    /**
     * init clears this field so that a fix from an earlier session is never reported as FINAL.
     */
    private Location lastFix;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastFix = location;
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
    };

    private LocationHandler() {
    }

    public static LocationHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        lastFix = null;
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            // Requesting updates from a provider the device lacks throws IllegalArgumentException,
            // so only providers that are listed get registered.
            if (manager.getAllProviders().contains(provider)) {
                try {
                    // Asks for at most one update a minute with no minimum distance, so a device
                    // at rest still gets a fix refreshed each minute.
                    manager.requestLocationUpdates(provider, 60 * 1000, 0, listener);
                } catch (SecurityException e) {
                    Logger.info(TAG, "no location permission for " + provider);
                }
            }
        }
    }

    public void release() {
        // The null check makes release harmless before init or when called twice; init after
        // release registers again.
        if (manager != null) {
            manager.removeUpdates(listener);
            manager = null;
        }
    }

    /**
     * A fix received since init is "FINAL"; else the providers' last known location is "CACHED".
     */
    public LocationData getLastKnownLocation(Context context) {
        if (lastFix != null) {
            return new LocationData(lastFix, "FINAL");
        }
        // Fetches its own LocationManager from the given context, so this works even if init never
        // ran or release has cleared manager.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The first provider with any cached fix wins, whatever its age, so the order of
        // getAllProviders decides the result.
        for (String provider : lm.getAllProviders()) {
            try {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null) {
                    return new LocationData(location, "CACHED");
                }
            } catch (SecurityException e) {
                Logger.info(TAG, "no location permission for " + provider);
            }
        }
        // The method never returns null; when every provider has nothing, the location inside is
        // null and the type is still CACHED.
        return new LocationData(null, "CACHED");
    }

    public int getLac(Context context) {
        GsmCellLocation cell = getCellLocation(context);
        // Gives -1 when there is no GSM cell (for example a CDMA network) or no permission to read
        // it.
        return cell != null ? cell.getLac() : -1;
    }

    public int getCid(Context context) {
        GsmCellLocation cell = getCellLocation(context);
        return cell != null ? cell.getCid() : -1;
    }

    private GsmCellLocation getCellLocation(Context context) {
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            Object cell = telephony.getCellLocation();
            // A null answer or a non-GSM cell location both become null, which the callers turn
            // into -1.
            return cell instanceof GsmCellLocation ? (GsmCellLocation) cell : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    public static class LocationData {
        private final Location location;
        private final String type;

        LocationData(Location location, String type) {
            this.location = location;
            this.type = type;
        }

        public Location getLocation() {
            return location;
        }

        public String getType() {
            return type;
        }
    }
}
