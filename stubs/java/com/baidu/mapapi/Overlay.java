// Stand-in for the Baidu map SDK 1.x Overlay: a layer a MapView draws and hands taps to.
package com.baidu.mapapi;

import android.graphics.Canvas;

public class Overlay {
    public Overlay() {
    }

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** A tap at the point; true if this layer handled it (later layers are then not asked). */
    public boolean onTap(GeoPoint point, MapView mapView) {
        return false;
    }
}
