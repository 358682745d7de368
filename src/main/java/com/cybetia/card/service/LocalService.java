package com.cybetia.card.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.cybetia.card.R;
import com.cybetia.card.activity.BusinessInitActivity;
import com.cybetia.card.activity.MsgDialogActivity;
import com.cybetia.card.listener.BusinessDataListener;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.util.CommonUtil;
import com.cybetia.card.vo.BusinessDataList;
import com.cybetia.card.vo.PushMsgData;

/**
 * Background service that asks for push messages once per PERIOD and shows a received message as a
 * notification.
 */
public class LocalService extends Service implements BusinessDataListener {

	/**
	 * 86400000 ms = 24 h between polls.
	 */
	private long PERIOD = 86400000;
	// Cleared on the main thread in onDestroy and read by the polling thread.
	private volatile boolean circulationTag = true;
	private Thread pollThread;
	private BusinessCardService cardSer;
	private NotificationManager mNotificationManager;
	private PushMsgData pushMsgData;
	public static boolean toReStart=true; //重启服务
	private boolean getMsgAgain = true;//消息领取默认重试一次
	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		cardSer = new BusinessCardService(this);
		// Set again here so the loop of a recreated service runs.
		circulationTag = true;
		toHavePushMsg();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		CommonUtil.toast(LocalService.this, "onStart");
		
	}


	/**
	 * 每天循环获取消息
	 */
	private void toHavePushMsg() {

		pollThread = new Thread() {
			public void run() {
				// Runs until onDestroy clears circulationTag and wakes it from its sleep. The IMEI
				// is read again every round before it is submitted.
				while (circulationTag) {
					TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);  
					BusinessStatic.IMEI =telMgr.getDeviceId();
					//私用---提交IMEI接受消息
					cardSer.pushMsg();
					// Re-arms the single retry in onDataError for each new cycle.
					getMsgAgain = true;//消息领取状态已恢复
					try {
						sleep(PERIOD);
					} catch (Exception e) {
					}
				}
			}
		};
		pollThread.start();
	}
	
	@Override  
    public int onStartCommand(Intent intent, int flags, int startId) {  
        System.out.println("restart");  
        // If the process is killed, the system restarts the service and redelivers the last
        // intent.
        return START_REDELIVER_INTENT;  
    }
	
	@Override
	public boolean stopService(Intent name) {
		CommonUtil.toast(LocalService.this, "onStop");
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void showNotification() {
		Notification notification = new Notification(R.drawable.msgpush_tag,
				pushMsgData.getTitle(), System.currentTimeMillis());

			Intent intent = null;
			// The message opens in a dialog while the app is running. Otherwise it starts the app
			// from its init activity.
			if (CommonUtil.appIsRunning(this)) {
					intent = new Intent(this, MsgDialogActivity.class);
			} else {
					intent = new Intent(this, BusinessInitActivity.class);
			}
			intent.putExtra("pushMsgData", pushMsgData);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);

			notification.setLatestEventInfo(this, pushMsgData.getTitle(),
					pushMsgData.getContent(),
					contentIntent);

			// Every message uses the same notification id, so a new message replaces the previous
			// one.
			mNotificationManager.notify(
					R.string.pushMsgNo, notification);
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Only DONE_PUSHMSG shows a notification. Error types and other command codes reach here
			// and are ignored.
			if (msg.what == DONE_PUSHMSG) {
				if (pushMsgData != null) {
					showNotification();

				}
			}
		};
	};

	@Override
	public void onDataError(int errorType, String errorMsg, Bundle bundle) {
		// Retries at most once per polling cycle. getMsgAgain is set again only in the loop.
		handler.sendEmptyMessage(errorType);
		if(getMsgAgain){
			cardSer.pushMsg();
			getMsgAgain = false;
		}
	}

	@Override
	public void onDataFinish(int commandCode, BusinessDataList bsDataList,
			Bundle bundle) {
		// Only the first item is used. An empty result array would throw here.
		pushMsgData = (PushMsgData) bsDataList.getDatas()[0];
		handler.sendEmptyMessage(commandCode);

	}

	@Override
	public void onDestroy() {
		// With toReStart true, the service starts itself again as it is destroyed. To stop for
		// good, set it false first, which re-arms the flag for next time. Either way this
		// service's loop ends; a restarted service polls on its own thread.
		this.circulationTag = false;
		pollThread.interrupt();
		if(toReStart){
			Intent localIntent = new Intent();  
		    localIntent.setClass(this, LocalService.class); //销毁时重新启动Service  
		    this.startService(localIntent);   
		}
		else{
			toReStart=true;
		}
		
		super.onDestroy();
	}

}
