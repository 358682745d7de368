/*
 * Callbacks for map failures, given as a code and message, and for each received position as
 * latitude then longitude.
 */
package com.cybetia.card.listener;

public interface GoogleMapListener {
	/**
	 * 谷歌地图处理错误 arg0int 错误码 arg1String 错误描述 null
	 */
	public void onErrorOccured( int error, String message);
	
	/**
	 * 获取到当前GPS arg0double 纬度 arg1double 经度
	 */
	public void onGPSReceived(double latitude, double longitude);
	
}
