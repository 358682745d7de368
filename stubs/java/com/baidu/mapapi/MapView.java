// Stand-in for the Baidu map SDK 1.x MapView: a plain View with no map tiles. It keeps a centre and a
// zoom, projects points linearly around the centre, draws its overlays in order, and hands a tap
// (ACTION_UP) to the overlays from the top one down until one takes it.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoom = 12;
    private boolean drawnSinceTap;

    private final Projection projection = new Projection() {
        @Override
        public Point toPixels(GeoPoint p, Point out) {
            if (out == null) out = new Point();
            double s = scale();
            // Linear in microdegrees around the centre, unlike the SDK's Mercator projection, so
            // degrees of latitude take the same pixels at any latitude.
            out.x = (int) Math.round(getWidth() / 2.0 + (p.getLongitudeE6() - center.getLongitudeE6()) * s);
            out.y = (int) Math.round(getHeight() / 2.0 - (p.getLatitudeE6() - center.getLatitudeE6()) * s);
            return out;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            double s = scale();
            return new GeoPoint((int) Math.round(center.getLatitudeE6() - (y - getHeight() / 2.0) / s),
                    (int) Math.round(center.getLongitudeE6() + (x - getWidth() / 2.0) / s));
        }
    };

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    /** Pixels per microdegree: a 256-pixel world at zoom 0, doubling at each level. */
    private double scale() {
        return 256.0 * Math.pow(2, zoom) / 360e6;
    }

    void setCenter(GeoPoint point) {
        if (point == null) return;
        center = point;
        postInvalidate();
    }

    int setZoom(int level) {
        zoom = Math.max(3, Math.min(19, level));
        postInvalidate();
        return zoom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xffe8e4dc);
        for (Overlay o : new ArrayList<Overlay>(overlays)) {
            o.draw(canvas, this, false);
        }
        drawnSinceTap = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the lift of a finger is acted on, and every lift counts as a tap: a drag never pans
        // and a pinch never zooms, as they do on the SDK's MapView.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!drawnSinceTap && getWidth() > 0 && getHeight() > 0) {
                // No frame was drawn since the last tap (Robolectric draws none): draw the one the
                // user would see, since overlays place their tap areas while drawing. The canvas has
                // no pixels: Robolectric's legacy graphics cannot draw a bitmap partly off a bitmap.
                draw(new Canvas());
            }
            GeoPoint p = projection.fromPixels((int) event.getX(), (int) event.getY());
            List<Overlay> copy = new ArrayList<Overlay>(overlays);
            for (int i = copy.size() - 1; i >= 0; i--) {
                if (copy.get(i).onTap(p, this)) break;
            }
            drawnSinceTap = false;
            invalidate();
        }
        return true;
    }
}
