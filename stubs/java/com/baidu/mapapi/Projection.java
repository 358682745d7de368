// Stand-in for the Baidu map SDK 1.x Projection: converts between map points and MapView pixels.
package com.baidu.mapapi;

import android.graphics.Point;

public interface Projection {
    /** The pixel of the point in the MapView; fills and returns out, or a new Point if out is null. */
    Point toPixels(GeoPoint point, Point out);

    GeoPoint fromPixels(int x, int y);
}
