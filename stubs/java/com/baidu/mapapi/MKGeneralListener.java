// Stand-in for the Baidu map SDK 1.x MKGeneralListener: only the type of BMapManager.init's listener
// (the app passes null).
package com.baidu.mapapi;

public interface MKGeneralListener {
}
