/*
 * Shows a pushed message as a dialog and sends the user to the screen the message points at.
 * onCreate reads a PushMsgData extra and starts an optional image download. Unless the same push
 * id was handled before, it stores the id and builds a dialog whose buttons depend on skipType.
 * The image callback and the card lookup both report back through the handler field, which sets
 * the dialog picture or opens the card detail screen. The fields result, cardRuleData,
 * readDataFromDB and cardId are shared by the click listeners, the DB thread and the handler.
 */
package com.cybetia.card.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybetia.card.R;
import com.cybetia.card.listener.CardImageListener;
import com.cybetia.card.service.BusinessCardService;
import com.cybetia.card.service.CardImageDownLoadHandler;
import com.cybetia.card.util.CommonUtil;
import com.cybetia.card.util.Constant;
import com.cybetia.card.util.DBHelp;
import com.cybetia.card.vo.ActiveInfoData;
import com.cybetia.card.vo.CardRuleData;
import com.cybetia.card.vo.PushMsgData;
import com.cybetia.card.vo.UserData;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息提醒对话框界面
 *
 */
public class MsgDialogActivity extends BusinessActiveInfoJumpActivity implements CardImageListener{
	private PushMsgData pushMsgData;//被查看的PushMsgData数据
	private ImageView imgPic;//消息提醒图片
	private Bitmap image;//消息提醒图片
	/**
	 * Message code for the image callback. The handler tells it apart from
	 * Constant.GET_CARDRULE_FROMDB by msg.what alone, so the two values must differ.
	 */
	private int DONE_GET_IMAGE = 9998;//获取图片完成后向主线程发送的消息
	
	/**
	 * Set from skipId when a card button is tapped, and read later by the handler for the CardId
	 * extra.
	 */
	private int cardId;
	/**
	 * Becomes true when the card is found in CardRuleData.CARD_RULES_EXIST or read from the DB.
	 * While it is false, the handler shows a not-found toast instead of opening the card.
	 */
	private boolean result = false;
	/**
	 * True only when the card came from the DB, in which case cardRuleData holds the record read
	 * there.
	 */
	private boolean readDataFromDB = false;
	/**
	 * 从DB中读取会员卡数据并将该数据组装的一个完整的CardRuleData对象
	 */
	private CardRuleData cardRuleData;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉Title bar
		setContentView(R.layout.msg_dialog);
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Removes the status-bar notification posted under the R.string.pushMsgNo id, since the
		// message is now on screen.
		notificationManager.cancel(R.string.pushMsgNo);
		String msg = null;
		String content = null;
		int pushid = 0;
		// Without extras, pushid stays 0 and msg and content stay null, so no dialog is built
		// below.
		if(getIntent().getExtras()!=null ){
			pushMsgData = (PushMsgData)getIntent().getSerializableExtra("pushMsgData");
			pushid = pushMsgData.getPushId();
			msg = pushMsgData.getTitle();
			content = pushMsgData.getContent();
			// The download request carries the push id as the tag and the URL as the small image.
			// The bitmap comes back through onSingleImageFinish.
			if(!pushMsgData.getImageUrl().equals("")){
				List<ActiveInfoData> datas = new ArrayList<ActiveInfoData>();
				ActiveInfoData data = new ActiveInfoData();
				data.setTagId(pushMsgData.getPushId());
				data.setSmallURL(pushMsgData.getImageUrl());
				datas.add(data);
				CardImageDownLoadHandler.sendActiveInfoImageDownLoadRequest(datas, this, IMAGE_TYPE_ACTIVEINFO_BANNER);
			}
		}
		
		//如果该推送数据已处理过，则直接进入初始化页面
		SharedPreferences sp =  getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		int pushidState = sp.getInt("pushid", -1);
		// Example: a push with id 42 opened a second time finds 42 stored under "pushid" and goes
		// straight to BusinessInitActivity. The default of -1 lets a first push through.
		if(pushidState==pushid){
			Intent intent = new Intent(MsgDialogActivity.this, BusinessInitActivity.class);
			startActivity(intent);
			finish();
			return ;
		}
		
		if(msg!=null&&content!=null){
			// The id is stored before the dialog is shown, so reopening the same notification
			// takes the redirect above even if the dialog was dismissed.
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("pushid", pushid);
			editor.commit();
			int skipType = pushMsgData.getSkipType();
			// One content view, with the optional picture, is shared by whichever dialog the
			// switch builds. imgPic keeps a reference to it for the image callback.
			View view = LayoutInflater.from(this).inflate(R.layout.pushmsg_view, null);
			imgPic = (ImageView)view.findViewById(R.id.imgPic);
			TextView txtContent = (TextView)view.findViewById(R.id.txtContent);
			txtContent.setText(content);
			if(pushMsgData.getImageUrl().equals("")){
				imgPic.setVisibility(View.GONE);;
			}else{
				
				imgPic.setVisibility(View.VISIBLE);;
			}
			final BusinessCardService cardSer;
			cardSer = new BusinessCardService(this);
			// Any skipType other than 0 to 6 builds no dialog.
			switch(skipType){
				case 0 ://只显示消息，不跳转
					CommonUtil.showChooiceDialog(MsgDialogActivity.this, msg, null, "知道了", null, view,new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface arg0, int arg1) {
							finish();
						}}, null);
					break;
				case 1 ://跳转到指定会员卡的详情
					CommonUtil.showChooiceDialog(MsgDialogActivity.this, msg, null, "查看", "关闭", view,new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface arg0, int arg1) {
							//根据pushMsgData中skipId字段判断是哪一个会员卡，并进行跳转
							cardId = pushMsgData.getSkipId();
							// A card already in CARD_RULES_EXIST is opened by id only, so
							// cardRuleData is not loaded and readDataFromDB stays false.
							for(CardRuleData item : CardRuleData.CARD_RULES_EXIST){
								if(cardId==item.getRid()){
									result = true;
									break;
								}
							}
							if(!result){
								if(progress!=null){
									progress.showProgress();
								}
								// Otherwise the card is read on a background thread. The outcome
								// is posted to the handler, so the detail screen is started on the
								// main thread.
								Thread thread = new Thread(){
									public void run(){
										// The thread prepares a Looper before the DB read and
										// quits it after posting the result, so the thread ends.
										Looper.prepare();
										Thread.currentThread().setPriority(Thread.MAX_PRIORITY);//设置线程优先级
										DBHelp dbHelp = DBHelp.getDBHelper(MsgDialogActivity.this);
										cardRuleData = dbHelp.readSingleCardFromDB(cardId);
										if(cardRuleData!=null){
											readDataFromDB = true;
											result = true;
										}
										handler.sendEmptyMessage(Constant.GET_CARDRULE_FROMDB);//通知主线程更新UI
										Looper.myLooper().quit();
										Looper.loop();
									}
								};
								thread.start();
							}else{
								handler.sendEmptyMessage(Constant.GET_CARDRULE_FROMDB);//通知主线程更新UI
							}
							// finish() runs before the posted message is handled. The handler runs
							// afterwards on the main thread and still starts the detail screen.
							finish();
						}},new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
					});
					break;
				case 2 ://跳转到指定优惠券的详情
					CommonUtil.showChooiceDialog(MsgDialogActivity.this, msg, null, "查看", "关闭", view,new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface arg0, int arg1) {
							UserData user = UserData.getUser();
							// The skip id is passed with first argument 0 and the current user.
							// Case 4 makes the same call with 1 and no user.
							cardSer.getCouponsOrActivity(0,user,pushMsgData.getSkipId());
							finish();
						}},new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
					});
					break;
				case 3://跳转指定会员卡的优惠信息
					CommonUtil.showChooiceDialog(MsgDialogActivity.this, msg, null, "查看", "关闭", view,new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface arg0, int arg1) {
							cardId = pushMsgData.getSkipId();
							for(CardRuleData item : CardRuleData.CARD_RULES_EXIST){
								if(cardId==item.getRid()){
									result = true;
									break;
								}
							}
							if(!result){
								if(progress!=null){
									progress.showProgress();
								}
								Thread thread = new Thread(){
									public void run(){
										// Same lookup as case 1. Only the fromCouponAction extra
										// added in the handler sets this case apart.
										Looper.prepare();
										Thread.currentThread().setPriority(Thread.MAX_PRIORITY);//设置线程优先级
										DBHelp dbHelp = DBHelp.getDBHelper(MsgDialogActivity.this);
										cardRuleData = dbHelp.readSingleCardFromDB(cardId);
										if(cardRuleData!=null){
											result = true;
											readDataFromDB = true;
										}
										handler.sendEmptyMessage(Constant.GET_CARDRULE_FROMDB);//通知主线程更新UI
										Looper.myLooper().quit();
										Looper.loop();
									}
								};
								thread.start();
							}else{
								handler.sendEmptyMessage(Constant.GET_CARDRULE_FROMDB);//通知主线程更新UI
							}
							finish();
						}},new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
					});
					break;
				case 4:
					CommonUtil.showChooiceDialog(MsgDialogActivity.this, msg, null, "查看", "关闭", view,new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface arg0, int arg1) {
							cardSer.getCouponsOrActivity(1,null,pushMsgData.getSkipId());
							finish();
						}},new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
					});
					break;
				case 5://跳转到商家云店的WebView
					CommonUtil.showChooiceDialog(MsgDialogActivity.this, msg, null, "查看", "关闭", view,new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface arg0, int arg1) {
							// The skip URL goes to BusinessWebviewActivity under the cloudShopURL
							// extra, with fromSetting set to true.
							Intent intent = new Intent(MsgDialogActivity.this, BusinessWebviewActivity.class);
							intent.putExtra("fromSetting", true);
							intent.putExtra("cloudShopURL", pushMsgData.getSkipUrl());
							startActivity(intent);
							finish();
						}},new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
					});
					break;
				case 6 :
					CommonUtil.showChooiceDialog(MsgDialogActivity.this, msg, null, "查看", "关闭", view,new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface arg0, int arg1) {
							// The skip URL is handed to the system with ACTION_VIEW, so whichever
							// app handles that URI, such as a browser, opens it.
							Uri uri = Uri.parse(pushMsgData.getSkipUrl());  
						    Intent it = new Intent(Intent.ACTION_VIEW, uri);  
						    startActivity(it);  
							finish();
						}},new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
					});
					break;
				default :
					break;
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the dialog activity and consumes the key, so the superclass handling is
		// skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
			
	}

	@Override
	public void onCardsVersionChecked(boolean result,
			String haveNewVersionCardIds) {
		
	}
	
	
	

	@Override
	public void onSingleImageFinish(int rid, int imageType,
			Bitmap colorImage, Bitmap grayImage) {
		// Only the color bitmap is kept. It is applied on the main thread through the handler.
		image = colorImage;
		handler.sendEmptyMessage(DONE_GET_IMAGE);
	}
	/**
	 * Created while the activity is constructed on the main thread, so it is bound to the main
	 * looper, and both the DB thread and the image callback can post to it.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(msg.what==DONE_GET_IMAGE){
				// imgPic is null when no dialog view was inflated, for example after the
				// repeated-push redirect.
				if(image!=null&&imgPic!=null){
					imgPic.setImageBitmap(image);
				}
			}else if(msg.what==Constant.GET_CARDRULE_FROMDB){
				if(result==false){
					CommonUtil.toast(MsgDialogActivity.this, "会员卡不存在...");
				}else{
					Intent intent = new Intent(MsgDialogActivity.this, BusinessCardDetailActivity.class);
					// cardRuleData is null when the card was found in memory; the receiver then
					// has only CardId to identify it.
					intent.putExtra("cardRuleData", cardRuleData);
					intent.putExtra("readDataFromDB", readDataFromDB);
					intent.putExtra("CardId", cardId);
					if(pushMsgData.getSkipType()==3){
						intent.putExtra("fromCouponAction", true);
					}
					MsgDialogActivity.this.startActivity(intent);
				}
			}
		}
	};
}
