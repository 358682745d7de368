/*
 * Sends the app's HTTP requests to the card server and builds their query strings. A caller builds
 * a URL with CONSTANT_URL or CONSTANT_URL_POST and passes it to getDataFromSer. That method
 * creates a fresh client with fixed timeouts, routes it through the carrier proxy when the static
 * apnType is a WAP type, POSTs, and parses the whole reply as one MyJSONObject. It returns null on
 * any network or parse failure. encodedStr derives desKey through the Encode character
 * substitution.
 */
package com.cybetia.card.service;

import android.os.Build;

import com.cybetia.card.listener.BusinessDataListener;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.vo.MyJSONObject;
import com.cybetia.card.vo.UserData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessService {
	/**
	 * User-facing messages for session timeout, connection failure, empty result and parse
	 * failure.
	 */
	protected static final String ERROR_SAFE_KEY = "登录已超时,请重新尝试...";
	protected static final String ERROR_NET = "连接服务器失败,请重试...";
	protected static final String ERROR_NULL = "没有查询到你所需要的结果...";
	protected static final String ERROR_DATA = "数据解析出错,请重试...";
	/**
	 * Static and public, so a single assignment switches routing for every instance; CMWAP and
	 * UNIWAP go through the WAP proxy, and every other value connects directly.
	 */
	public static ConnectType apnType = ConnectType.CMNET;
	/**
	 * Holds 62 characters, which matches the modulus in Encode and the loop bound in FindCharSet.
	 */
	private final char CharSet[] = "ijklmnCFTopqA5ZEfg64PWVwxB3H8hYU7bcdLMQayz12GvDRSeNOrstuXIJK90"
			.toCharArray();
	/**
	 * encodedStr copies this through toCharArray, so the field itself is never altered.
	 */
	private String resKey = "HYComing";
	/**
	 * Stays null until encodedStr runs with a non-null argument.
	 */
	protected String desKey = null;

	public enum ConnectType {
		CMWAP, CMNET, WIFI, UNIWAP, Unknow;
	}

	protected BusinessDataListener dataListener;

	public BusinessService(BusinessDataListener dataListener) {
		this.dataListener = dataListener;
	}

	public BusinessService() {

	}

	protected HttpURLConnection openMyConnection(String cUrl)
			throws IOException {
		HttpURLConnection hc = null;
		// Returns an unconnected connection; for WAP types, requestHttpByWap rewrites the target
		// so the request goes through the proxy.
		if (ConnectType.CMWAP == apnType || ConnectType.UNIWAP == apnType) {
			hc = requestHttpByWap(cUrl);
		} else {
			URL url = new URL(cUrl);
			hc = (HttpURLConnection) url.openConnection();
		}
		return hc;
	}

	/** 设置联网方式 */
	protected void chooseAPNType(DefaultHttpClient httpClient) {
		if (ConnectType.CMWAP == apnType || ConnectType.UNIWAP == apnType) {
			HttpHost proxyHost = new HttpHost("10.0.0.172", 80);
			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
					proxyHost);
		}
	}

	/** 配置联网 */
	private DefaultHttpClient httpConnection() {
		HttpParams httpParameters = new BasicHttpParams();
		// Both values are in milliseconds: 5 s to connect and 15 s of read inactivity.
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		int timeoutSocket = 15000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient mHttpClient = new DefaultHttpClient(httpParameters);
		chooseAPNType(mHttpClient);
		return mHttpClient;
	}

	/** 读取返回数据 */
	private MyJSONObject readData(HttpEntity httpEntity) throws IOException,
			JSONException {
		// Uses the platform default charset; lines are joined without their breaks, which JSON
		// parsing tolerates, and a non-JSON body raises JSONException.
		InputStreamReader isReader = new InputStreamReader(
				httpEntity.getContent());
		BufferedReader bufferReader = new BufferedReader(isReader, 2048);
		String result;
		StringBuffer sb = new StringBuffer();
		result = bufferReader.readLine();
		while (result != null) {
			sb.append(result);
			result = bufferReader.readLine();
		}
		return new MyJSONObject(sb.toString());
	}

	/**
	 * 从服务器获取信息
	 */
	protected MyJSONObject getDataFromSer(String url) {
		MyJSONObject data = null;
		boolean bufferSet = false, readerSet = false;
		InputStreamReader isReader = null;
		BufferedReader bufferReader = null;
		DefaultHttpClient mHttpClient = null;
		try {
			HttpResponse response;
			mHttpClient = httpConnection();
			HttpPost httpPost = new HttpPost(url);
			String uAgent = Build.PRODUCT + "," + Build.VERSION.SDK_INT;
			httpPost.setHeader("User-Agent", uAgent);
			// Each failure below is only printed and data stays null, so callers must check for
			// null; the catches for subclasses come before IOException, as Java requires.
			response = mHttpClient.execute(httpPost);
			HttpEntity httpEntity = response.getEntity();
			data = readData(httpEntity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			try {
				if (readerSet)
					isReader.close();
				if (bufferSet)
					bufferReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Each request has its own client: shutting it down closes its connection and stream.
			if (mHttpClient != null)
				mHttpClient.getConnectionManager().shutdown();
		}
		return data;
	}

	/**
	 * 从服务器获取信息
	 */
	protected MyJSONObject getDataFromSer(String url,
			List<NameValuePair> paramList) {
		MyJSONObject data = null;
		boolean bufferSet = false, readerSet = false;
		InputStreamReader isReader = null;
		BufferedReader bufferReader = null;
		DefaultHttpClient mHttpClient = null;
		try {
			HttpResponse response;
			mHttpClient = httpConnection();
			HttpPost httpPost = new HttpPost(url);
			String uAgent = Build.PRODUCT + "," + Build.VERSION.SDK_INT;
			httpPost.setHeader("User-Agent", uAgent);
			httpPost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
			response = mHttpClient.execute(httpPost);
			HttpEntity httpEntity = response.getEntity();
			data = readData(httpEntity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			try {
				if (readerSet)
					isReader.close();
				if (bufferSet)
					bufferReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Each request has its own client: shutting it down closes its connection and stream.
			if (mHttpClient != null)
				mHttpClient.getConnectionManager().shutdown();
		}
		return data;
	}

	protected final void requireSafeKey(final UserData userData) {
		// Runs on a new thread, so the caller returns at once. userData is changed from that
		// thread, and only when the reply has code 1 and userStatus 1. No callback reports the
		// outcome.
		new Thread() {
			@Override
			public void run() {
				String url = "http://card.example//?REQ=U_P_Login&operation=Aladdin2012AD&version=3.1.4&p=";
				JSONObject jsonUrl = new JSONObject();
				try {
					url += URLEncoder.encode(jsonUrl.toString(), "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				MyJSONObject data = getDataFromSer(url);
				if (data != null) {
					int code = data.getInt("code");
					if (code == 1) {
						int status = data.getInt("userStatus");
						if (status == 1) {
							userData.setLogin(true);
						}
					}
				}
			}
		}.start();
	}

	public HttpURLConnection requestHttpByWap(String st) throws IOException {

		String urlt = st;
		String pUrl = "http://10.0.0.172";
		urlt = urlt.replace("http://", "");
		pUrl += urlt.substring(urlt.indexOf("/"));
		urlt = urlt.substring(0, urlt.indexOf("/"));
		URL url = new URL(pUrl);
		HttpURLConnection hc = (HttpURLConnection) url.openConnection();
		hc.setRequestProperty("X-Online-Host", urlt);
		hc.setDoInput(true);
		return hc;
	}

	/**
	 * resStr serves as the key and resKey's characters as the data, so desKey always has resKey's
	 * length; resStr needs at least 8 characters here because Encode reads key[i % 8].
	 */
	protected final void encodedStr(String resStr) {
		if (resStr != null) {
			char[] desChar = resKey.toCharArray();
			Encode(resStr.toCharArray(), desChar);
			desKey = String.valueOf(desChar);
		}
	}

	/**
	 * Replaces each data character in place by shifting its alphabet index by the code of the key
	 * character, cycling through the key every 8 positions; for example, index 10 with a key
	 * character of code 60 gives (10 + 60) % 62 = 8.
	 */
	protected void Encode(char key[], char data[]) {
		int iLen = data.length;
		for (int i = 0; i < iLen; i++) {
			int iIndex = FindCharSet(data[i]);
			data[i] = CharSet[(iIndex + key[i % 8]) % 62];
		}
		return;
	}

	protected int FindCharSet(char c) {
		// A character outside CharSet counts as index 0, the same as the first alphabet character,
		// so different unknown characters encode identically.
		int iRet = 0;
		for (int i = 0; i < 62; i++) {
			if (CharSet[i] == c) {
				iRet = i;
				break;
			}
		}
		return iRet;
	}

	protected String CONSTANT_URL() {
		// Ends with &p= so the caller can append the encoded payload directly; the city code and
		// IMEI are read from BusinessStatic on every call, so later changes to them take effect.
		String url = "&operation=Aladdin2012AD&version=3.1.4&citycode="
				+ BusinessStatic.CITY_CODE + "&imei=" + BusinessStatic.IMEI
				+ "&p=";
		return url;
	}

	protected String CONSTANT_URL_POST() {
		// Same fields as CONSTANT_URL, without the trailing &p=.
		String url = "&operation=Aladdin2012AD&version=3.1.4&citycode="
				+ BusinessStatic.CITY_CODE + "&imei=" + BusinessStatic.IMEI;
		return url;
	}
}
