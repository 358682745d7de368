// Stand-in for the Baidu map SDK 1.x ItemizedOverlay: a layer of items. populate() reads them from
// size()/createItem(); a tap on the map picks the item whose projected point is nearest the tap,
// within the marker's size, and calls onTap(index).
package com.baidu.mapapi;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /** Sets the marker's bounds so that its bottom centre sits on the item's point. */
    protected static Drawable boundCenterBottom(Drawable marker) {
        int w = marker.getIntrinsicWidth(), h = marker.getIntrinsicHeight();
        marker.setBounds(-w / 2, -h, w - w / 2, 0);
        return marker;
    }

    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected boolean onTap(int index) {
        return false;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Draws nothing for the items here, whereas the SDK's ItemizedOverlay draws each item's
        // marker on the map.
        super.draw(canvas, mapView, shadow);
    }

    @Override
    public boolean onTap(GeoPoint point, MapView mapView) {
        Projection pr = mapView.getProjection();
        Point tap = pr.toPixels(point, null);
        float density = mapView.getResources().getDisplayMetrics().density;
        double radius = Math.max(24 * density, Math.max(defaultMarker.getIntrinsicWidth(),
                defaultMarker.getIntrinsicHeight()));
        int best = -1;
        double bestDist = radius;
        for (int i = 0; i < items.size(); i++) {
            Point p = pr.toPixels(items.get(i).getPoint(), null);
            double d = Math.hypot(p.x - tap.x, p.y - tap.y);
            if (d <= bestDist) {
                best = i;
                bestDist = d;
            }
        }
        return best >= 0 && onTap(best);
    }
}
