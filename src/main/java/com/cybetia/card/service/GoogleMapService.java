/*
 * Turns one cell-tower or WiFi reading into a latitude and longitude by POSTing a JSON request to
 * a geolocation endpoint. Each call starts its own thread, builds the request, reads the whole
 * reply and passes the coordinates to the listener. Any exception along the way goes to the
 * listener's error callback instead. Both callbacks run on that worker thread, not the UI thread.
 */
package com.cybetia.card.service;

import com.cybetia.card.listener.GoogleMapListener;
import com.cybetia.card.service.BusinessService.ConnectType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 描述: 实体卡-Google信息获取服务
 * 功能: 从Google获取手机信息
 *
 */
public class GoogleMapService {
	/**
	 * Called from the worker thread, so it must be set and able to run off the main thread.
	 */
	private GoogleMapListener gmListener=null;
	
	public GoogleMapService(GoogleMapListener gmListener){
		this.gmListener=gmListener;
	}
	/**
	 * 向GOOGLE获取经纬度
	 * @param cid CID
	 * @param lac LAC
	 * @param mcc MCC
	 * @param mnc MNC
	 * @param macAddress macAddress
	 */
	public void requireLocaitonFromGoogleAPI(final int cid, final int lac, final int mcc, final int mnc, final String macAddress) {
		// The lock covers only creating and starting the thread, so calls made close together
		// still run their requests in parallel.
		synchronized (this) {
			new Thread() {
					/**
					 * 描述: 运行
					 * 功能: 运行Google请求定位
					 */
					public void run() {
							InputStreamReader isr = null;
							BufferedReader br = null;
							DefaultHttpClient client = null;
							try {
								client = new DefaultHttpClient(); 
								HttpPost httpPost = null; 
								// 设置请求地址，WAP接入时走代理
								if(BusinessService.apnType == ConnectType.CMWAP || BusinessService.apnType == ConnectType.UNIWAP){
									httpPost=new HttpPost("http://www.google.com/loc/json");
									HttpHost proxy = new HttpHost("10.0.0.172", 80);
    				       			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
								}else{
		        						httpPost=new HttpPost("http://www.google.com/loc/json");
								}
								
								httpPost.setHeader("Content-Type", "application/json");//设置Http头信息
								JSONObject holder = new JSONObject();
								JSONObject data = new JSONObject();
								JSONArray array = new JSONArray();
								holder.put("version", "1.1.0");
								holder.put("host", "maps.google.com");
								holder.put("home_mobile_country_code", mcc);
								holder.put("home_mobile_network_code", mnc);
								holder.put("request_address", true);
								holder.put("address_language", "en-us");
								
								// A null macAddress selects a single cell-tower entry; otherwise a
								// single WiFi entry keyed by the MAC is sent instead, never both.
								if (macAddress == null) {
									data.put("cell_id", cid);
									System.out.println("CID=="+cid);
									System.out.println("lac=="+lac);
									data.put("location_area_code", lac);
									data.put("mobile_country_code", mcc);
									data.put("mobile_network_code", mnc);
									data.put("age", 0);
									
									array.put(data);
									holder.put("cell_towers", array);
								} else {
									// Colons become dashes, so "00:11:22:33:44:55" is sent as
									// "00-11-22-33-44-55".
									String rightAddress = macAddress.replaceAll(":", "-");
									data.put("mac_address", rightAddress);
									data.put("age", 0);
									array.put(data);
									holder.put("wifi_towers", array);
								}
								StringEntity se = new StringEntity(holder.toString());
								httpPost.setEntity(se);
								HttpResponse response = client.execute(httpPost);
								HttpEntity entity = response.getEntity();
								isr = new InputStreamReader(entity.getContent());
								br = new BufferedReader(isr);
								StringBuffer sb = new StringBuffer();
								// Lines are joined with no separator, which is enough for parsing
								// the reply as one JSON text.
								String result=br.readLine();
								while (result!=null) {
									sb.append(result);
									result=br.readLine();
								}
									JSONObject jobj = new JSONObject(sb.toString());
									JSONObject location = (JSONObject) jobj.get("location");
									// A missing location object or a value that is not a Double
									// throws here, and the catch below reports it as an error.
									double latitude = (Double) location.get("latitude");
									double longitude = (Double) location.get("longitude");
									gmListener.onGPSReceived(latitude, longitude);//调用传递参数
								
							} catch (Exception e) {
								e.printStackTrace();
								// Every failure, whether network, JSON or cast, reports code 0
								// with the same message.
								gmListener.onErrorOccured(0,"获取定位信息失败!");//调用接口
							} finally {
								// isr is closed before br, and any IOException from closing is
								// dropped.
								try {
									if (isr != null)
										isr.close();
									if (br != null)
										br.close();
								} catch (IOException e) {

								}
								// The client is this request's own, so its connections close with it.
								if (client != null)
									client.getConnectionManager().shutdown();
							}
						}
			}.start();//线程处理
		}
	}//获得GPS信息
}
