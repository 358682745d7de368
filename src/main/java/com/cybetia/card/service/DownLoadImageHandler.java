/*
 * Sets up a message handler for image downloads, with one background thread shared by every
 * instance and started lazily on the first request. A nested HTTP helper opens image connections
 * and asks the server which records have updates. Both helper calls return null instead of
 * throwing when the connection fails or the reply does not report an update, so callers must check
 * for null.
 */
package com.cybetia.card.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.cybetia.card.listener.CardImageListener;
import com.cybetia.card.vo.CouponData;
import com.cybetia.card.vo.MyJSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：异步下载图片处理类
 */
public class DownLoadImageHandler extends Handler {
	/**
	 * Static, so every instance shares this one thread, and the null check below starts it once.
	 */
	private static HandlerThread thread;
	private static DownLoadImageHandler handler;
	private ImageLoadHttpService service = new ImageLoadHttpService();
	
	public DownLoadImageHandler(Looper looper){
		super(looper);
	}
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
	}
	
	/**
	 * 开始下载优惠券图片
	 * @param imageType 图片类型
	 */
	public static void sendCouponImageDownLoadRequest(List<CouponData> cards,
			CardImageListener cardImageListener, int imageType) {
		// Only the first call creates and starts the thread; later calls find it non-null and do
		// nothing.
		if(thread==null){
				thread=new HandlerThread("image_download_service");
				thread.start();			
			}
	}
	/**
	 * 优惠券下载图片服务
	 */
	class ImageLoadHttpService extends BusinessService{
		/**
		 * Returns null when opening the connection throws IOException.
		 */
		HttpURLConnection download(final String url) {
			HttpURLConnection con = null;
			try {
				con = openMyConnection(url);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return con;
		}
		/**
		 * Example: rids "3,5" becomes the JSON {"upids":"3,5"}, which is URL-encoded and appended
		 * after the constant query part.
		 */
		String checkUpdate(String rids){
			String url = "http://api.vendor.example/API.ashx?REQ=CARD_UP" + CONSTANT_URL();
			String result=null;
        	try {
    			JSONObject jsonUrl = new JSONObject();
    			jsonUrl.put("upids", rids);
    			try {
    				// UTF-8 is a required Java charset, so this catch is not reached in practice.
    				url += URLEncoder.encode(jsonUrl.toString(), "UTF-8");					
    			} catch (UnsupportedEncodingException e) {
    				e.printStackTrace();
    			}
    			MyJSONObject result_myJsonObj = getDataFromSer(url);
    			if(result_myJsonObj!=null){
    					int code = result_myJsonObj.getInt("code");
                        // The status is read only when code is 1, and the uplist text is returned
                        // only when status is also 1; every other code falls through to the final
                        // return.
                        if(code == 1) {
                            int status = result_myJsonObj.getInt("status");  //返回状态  1 有更新
                            if(status == 1)
                            	return result_myJsonObj.getString("uplist"); //获取更新列表
                            else
                            	return null;
                        }
    			}
        	} catch (JSONException e) {

    		}
        	// result is never assigned, so this path returns null.
        	return result;
		}
	}
}
