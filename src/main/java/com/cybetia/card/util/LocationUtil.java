/*
 * Turns the device position into a readable address string and reports it through AddressListener.
 * Three sources write the shared static BusinessStatic.LONGITUDE and LATITUDE: the last known fix,
 * network location updates, and a cell-tower lookup through GoogleMapService whose result arrives
 * in onGPSReceived. Each write calls requireAddress, which reverse-geocodes on a new background
 * thread, so the listener is called off the calling thread. A zero in either coordinate counts as
 * no position.
 */
package com.cybetia.card.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.cybetia.card.listener.GoogleMapListener;
import com.cybetia.card.service.GoogleMapService;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

public class LocationUtil implements LocationListener, GoogleMapListener {

	private Geocoder geocoder;
	
	private Context context;
	
	private AddressListener addressListener;
	
	public LocationUtil(Context context, AddressListener addressListener) {
		this.context = context;
		this.addressListener = addressListener;
		// The geocoder is fixed to the China locale, so the address fields come back in that
		// locale.
		geocoder = new Geocoder(context, Locale.CHINA);
	}
	
	public void getLastLocation() {
		// Google map 返回的是经纬度，结果通过 onGPSReceived 回调
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
			String operator = telManager.getNetworkOperator();// 返回已注册的运营商，如果在CDMA网络下为一个空串
			CellLocation cellLocation = telManager.getCellLocation();
			if (cellLocation instanceof GsmCellLocation) {
				// 当前只支持GSM网络
				int mcc = Integer.valueOf(operator.substring(0, 3));
				int mnc = Integer.valueOf(operator.substring(3, 5));
				
				GoogleMapService googleMapService = new GoogleMapService(this);
				GsmCellLocation gcl = (GsmCellLocation) telManager.getCellLocation();
				int cellId = gcl.getCid();// 获取gsm cell id
				int lac = gcl.getLac();// 获取gsm lac
				// The result comes back asynchronously in onGPSReceived and this method does not
				// wait for it, so the last-known fix below may set the coordinates first.
				googleMapService.requireLocaitonFromGoogleAPI(cellId, lac, mcc, mnc, null);
			}
		}

		LocationManager lastLocationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// A GPS fix is preferred, and the network fix is used only when GPS has none; with
		// neither, this method triggers no address callback.
		Location lastLocation = lastLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (lastLocation == null) {
			lastLocation = lastLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (lastLocation != null) {
			BusinessStatic.LONGITUDE = lastLocation.getLongitude();
			BusinessStatic.LATITUDE = lastLocation.getLatitude();
			requireAddress();
		}
	}
	
	public void requestLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// 使用 network 方式定位
		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 50, this);
	}

	/**
	 * refresh address
	 */
	public void refreshAddress() {
		// Re-geocodes the shared coordinates as they are now; if no position is known yet, the
		// listener gets the error text.
		requireAddress();
	}
	
	@Override
	public void onLocationChanged(Location location) {
		BusinessStatic.LONGITUDE = location.getLongitude();
		BusinessStatic.LATITUDE = location.getLatitude();
		requireAddress();
	}

	private void requireAddress() {
		final String errorInfo = "暂时无法获取您的位置";
		new Thread() {
			
			public void run() {
				// Zero in either axis is read as an unknown position.
				if (BusinessStatic.LONGITUDE != 0 && BusinessStatic.LATITUDE != 0) {
					DecimalFormat df = new DecimalFormat("#.000000");
					// Coordinate-only fallback text with six decimals, e.g. 116.4 is formatted as
					// "116.400000".
					final String locationInfo = "经度:" + df.format(BusinessStatic.LONGITUDE) + " 纬度:" + df.format(BusinessStatic.LATITUDE) + "\n(暂时无法获取您的具体位置)";
					
					try {
						List<Address> addresses = geocoder.getFromLocation(BusinessStatic.LATITUDE, BusinessStatic.LONGITUDE, 5);
						if (addresses != null && addresses.size() > 0) {
							String a1 = addresses.get(0).getSubLocality();
							if (a1 == null) {
								a1 = "";
							}
							String a2 = addresses.get(0).getAddressLine(2);
							if (a2 == null) {
								a2 = "";
							}
							String address = a1 + a2;
							if ("".equals(address)) {
								address = locationInfo;
							} else {
								address = "您当前正在" + address + "附近";
							}
							addressListener.onAddressRequested(address);
						} else {
							// The coordinates are read again here, so the error text is sent only
							// if one of them has become zero since the check above.
							addressListener.onAddressRequested((BusinessStatic.LONGITUDE == 0 || BusinessStatic.LATITUDE == 0)
									?errorInfo:locationInfo);
						}
					} catch (IOException e) {
						// A geocoder I/O failure falls back the same way as an empty result.
						addressListener.onAddressRequested((BusinessStatic.LONGITUDE == 0 || BusinessStatic.LATITUDE == 0)
								?errorInfo:locationInfo);
						e.printStackTrace();
					}
				} else {
					addressListener.onAddressRequested(errorInfo);
				}		
			};
		}.start();
	}
	
	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onGPSReceived(double latitude, double longitude) {
		// The cell-tower result is used only while no coordinate is known, so it never replaces a
		// GPS or network fix.
		if (BusinessStatic.LONGITUDE == 0 || BusinessStatic.LATITUDE == 0) {
			BusinessStatic.LONGITUDE = longitude;
			BusinessStatic.LATITUDE = latitude;
			requireAddress();
		}
	}

	@Override
	public void onErrorOccured(int errorType, String message) {}

	/**
	 * Receives the final address or fallback text, called on the background geocoding thread.
	 */
	public static interface AddressListener {
		
		public void onAddressRequested(String address);
	}

}
