// Stand-in for the Baidu location SDK's LocationClient. Once started it hands its listeners, on the
// main looper, a BDLocation made from the device's own location (android LocationManager: the newest
// last known fix, then each update), with an address from android Geocoder when it gives one.
// No known location means no callback.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
    private volatile boolean started;
    private LocationClientOption option;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location, listeners);
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(final BDLocationListener listener) {
        if (listener == null) return;
        if (!listeners.contains(listener)) listeners.add(listener);
        if (started) {
            // A listener (re)registered on a running client gets the current fix, as at the next scan.
            main.post(new Runnable() {
                public void run() {
                    deliver(lastKnown(), Collections.singletonList(listener));
                }
            });
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Here the option is only stored and nothing reads it, so scan span and coordinate type change
     * nothing. In the Baidu SDK, the option sets the scan interval and the coordinate type of the
     * results.
     */
    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (started) return;
        started = true;
        main.post(new Runnable() {
            public void run() {
                if (!started) return;
                try {
                    // The passive provider sees the fixes of every other provider.
                    locationManager().requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0,
                            updates, Looper.getMainLooper());
                } catch (RuntimeException e) {
                    // no such provider or no permission: only the last known fix is used
                }
                deliver(lastKnown(), listeners);
            }
        });
    }

    public void stop() {
        started = false;
        main.post(new Runnable() {
            public void run() {
                locationManager().removeUpdates(updates);
            }
        });
    }

    public boolean isStarted() {
        return started;
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known fix of any provider, or null. */
    private Location lastKnown() {
        Location best = null;
        LocationManager lm = locationManager();
        for (String provider : lm.getAllProviders()) {
            Location l;
            try {
                l = lm.getLastKnownLocation(provider);
            } catch (RuntimeException e) {
                continue;
            }
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        return best;
    }

    private void deliver(Location location, List<BDLocationListener> to) {
        if (!started || location == null) return;
        // These are the device's own coordinates, passed on unconverted. The Baidu SDK returns
        // them in the coordinate type that the option names.
        BDLocation bd = new BDLocation(location.getLatitude(), location.getLongitude(),
                address(location.getLatitude(), location.getLongitude()));
        for (BDLocationListener l : to) {
            l.onReceiveLocation(bd);
        }
    }

    /** Geocoder's first address as "省市区街道..." text, or null. */
    private String address(double lat, double lng) {
        if (!Geocoder.isPresent()) return null;
        List<Address> found;
        try {
            found = new Geocoder(context, Locale.CHINA).getFromLocation(lat, lng, 1);
        } catch (Exception e) {
            return null;
        }
        if (found == null || found.isEmpty()) return null;
        Address a = found.get(0);
        StringBuilder sb = new StringBuilder();
        String last = null;
        for (String part : new String[] {a.getAdminArea(), a.getLocality(), a.getSubLocality(),
                a.getThoroughfare(), a.getSubThoroughfare()}) {
            if (part != null && !part.equals(last)) sb.append(part);
            if (part != null) last = part;
        }
        if (sb.length() == 0 && a.getMaxAddressLineIndex() >= 0 && a.getAddressLine(0) != null) {
            sb.append(a.getAddressLine(0));
        }
        return sb.length() == 0 ? null : sb.toString();
    }
}
