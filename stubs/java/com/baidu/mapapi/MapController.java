// Stand-in for the Baidu map SDK 1.x MapController: moves the stand-in MapView's centre and zoom
// (animateTo moves at once).
package com.baidu.mapapi;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView.setCenter(point);
    }

    public int setZoom(int zoom) {
        return mapView.setZoom(zoom);
    }

    public void animateTo(GeoPoint point) {
        mapView.setCenter(point);
    }
}
