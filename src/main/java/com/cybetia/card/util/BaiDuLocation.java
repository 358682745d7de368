/*
 * The application object, which owns one Baidu location client and turns each fix it delivers into
 * shared state and an address string. Each fix updates the shared coordinates and current city in
 * BusinessStatic and saves the first non-zero fix to preferences. It then hands an address text to
 * the listener set by startLocation.
 */
package com.cybetia.card.util;

import android.app.Application;
import android.content.SharedPreferences;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import java.text.DecimalFormat;

public class BaiDuLocation extends Application {
	
	/**
	 * Created in onCreate, so startLocation and stopLocation assume onCreate has already run.
	 */
	public  LocationClient mLocationClient = null;
	private MyLocationListenner myListener = new MyLocationListenner();
	private boolean forOnce = true;
	private boolean hasAddress = false;
	public static String errorResult =  "无法获取您的位置";

	
	@Override
	public void onCreate() {
		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener( myListener );
		super.onCreate();
	}
	
	 //地址回调接口
	public interface AddressListener{
		public void onAddressRequested(String address);
	}
	private AddressListener addressListener;
	
	public void setAddress(String data) {
		if(addressListener != null && data != null){
			addressListener.onAddressRequested(data);
		}

	}


	public void stopLocation(){
		if(mLocationClient.isStarted()){
			mLocationClient.stop();
		}
		// Unregistering here means a later startLocation must register the listener again, which
		// it does.
		mLocationClient.unRegisterLocationListener(myListener);
	}
	
	public void startLocation(AddressListener addressListener){
		if(!mLocationClient.isStarted()){
			mLocationClient.start();
		}
		this.addressListener=addressListener;
		mLocationClient.registerLocationListener(myListener);
	}
	
	/**
	 * 从手机获取经纬度接口
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return ;
			// A fix under 100 from the stored coordinates is skipped only once an address has been
			// obtained, so fixes keep flowing while the address is still unknown.
			if(CommonUtil.gps2m(location.getLatitude(), location.getLongitude(), 
						BusinessStatic.LATITUDE, BusinessStatic.LONGITUDE)<100 && hasAddress) {//小于100米定位相差不大，使用原先地址
				return;
			}
			
			String result = location.getAddrStr();
			if(result != null){
				hasAddress = true;
				// Example: for "广东省深圳市南山区", first is 3 and last is 5, giving "深圳". With no 省,
				// first is 0, so "北京市海淀区" gives "北京". With no 市, last is -1 and the city stays
				// unchanged.
				int first = result.indexOf("省")+1;
				int last = result.indexOf("市");
				if(last >= first){
					BusinessStatic.CURRENT_CITY = result.substring(first, last);
				}
			}else{
				hasAddress = false;
				DecimalFormat df = new DecimalFormat("#.000000");   
				// Both coordinates are truncated, so any fix with each value between -1 and 1
				// counts as no position.
				if( (int)location.getLongitude()==0 && (int)location.getLatitude()==0 )
					result = errorResult;
				else
					result = "经度:" + df.format(location.getLongitude())
						+ " 纬度:" + df.format(location.getLatitude())
						+ "\n(暂时无法获取您的具体位置)";
			}
			// Stored after the distance check, so the next fix is compared against this one.
			BusinessStatic.LONGITUDE = location.getLongitude();
			BusinessStatic.LATITUDE = location.getLatitude();
			// Only the first fix with non-zero coordinates is saved during each application
			// lifetime.
			if(forOnce && location.getLatitude() != 0 && location.getLongitude() != 0){//记录初始化经纬度
				forOnce = false;
				SharedPreferences sp = getSharedPreferences(Constant.USER_PREFERENCE_NAME,
						MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("Latitude", String.valueOf(location.getLatitude()));
				editor.putString("Longitude", String.valueOf(location.getLongitude()));
				editor.commit();
			}
			setAddress(result);
		}

	}

}
