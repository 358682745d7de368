// Stand-in for the Baidu map SDK 1.x MKLocationManager: the app only switches a provider off; the
// stand-in map takes the device location from android LocationManager, so this changes nothing.
package com.baidu.mapapi;

public class MKLocationManager {
    public static final int MK_GPS_PROVIDER = 0;
    public static final int MK_NETWORK_PROVIDER = 1;

    public boolean disableProvider(int provider) {
        return true;
    }
}
