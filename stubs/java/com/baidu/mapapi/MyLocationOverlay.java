// Stand-in for the Baidu map SDK 1.x MyLocationOverlay: a layer that follows the device's own
// location (android LocationManager: last known fix, then updates) and draws it as a dot, until disabled. No compass.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay {
    private final Context context;
    private final MapView mapView;
    private final List<Runnable> onFirstFix = new ArrayList<Runnable>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Location lastFix;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            setFix(location);
        }
    };

    public MyLocationOverlay(Context context, MapView mapView) {
        this.context = context;
        this.mapView = mapView;
        paint.setColor(0xff3080ff);
    }

    public boolean enableMyLocation() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : lm.getAllProviders()) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (RuntimeException e) {
                // provider not usable
            }
        }
        try {
            // Only the passive provider is asked for updates, so new fixes come only when some
            // other request produces them, whereas the SDK's overlay requests fixes itself.
            lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, updates, Looper.getMainLooper());
        } catch (RuntimeException e) {
            // no updates: the last known fix only
        }
        if (best != null) setFix(best);
        return true;
    }

    public void disableMyLocation() {
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(updates);
    }

    public boolean enableCompass() {
        return false;
    }

    public void disableCompass() {
    }

    public Location getLastFix() {
        return lastFix;
    }

    public GeoPoint getMyLocation() {
        if (lastFix == null) return null;
        return new GeoPoint((int) (lastFix.getLatitude() * 1E6), (int) (lastFix.getLongitude() * 1E6));
    }

    /** Runs r now if a fix is known (returns true), else when the first fix arrives. */
    public boolean runOnFirstFix(Runnable r) {
        if (lastFix != null) {
            r.run();
            return true;
        }
        onFirstFix.add(r);
        return false;
    }

    private void setFix(Location location) {
        lastFix = location;
        List<Runnable> pending = new ArrayList<Runnable>(onFirstFix);
        onFirstFix.clear();
        for (Runnable r : pending) r.run();
        mapView.postInvalidate();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        GeoPoint me = getMyLocation();
        if (me == null) return;
        Point p = mapView.getProjection().toPixels(me, null);
        canvas.drawCircle(p.x, p.y, 8 * mapView.getResources().getDisplayMetrics().density, paint);
    }
}
