// Stand-in for the Baidu map SDK 1.x BMapManager: the engine lifecycle (key check, start, stop) is a
// no-op here; it hands out the MKLocationManager.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
    private final MKLocationManager locationManager = new MKLocationManager();

    public BMapManager(Context context) {
    }

    public boolean init(String key, MKGeneralListener listener) {
        return true;
    }

    public boolean start() {
        return true;
    }

    public boolean stop() {
        return true;
    }

    public void destroy() {
    }

    public MKLocationManager getLocationManager() {
        return locationManager;
    }
}
