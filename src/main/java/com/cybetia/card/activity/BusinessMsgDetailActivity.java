/*
 * Shows one stored message, chosen by the "id" extra, and acts on its link according to the
 * message's info type. Depending on the type, the link opens a membership card, requests a coupon
 * or activity from the server, opens an in-app web page or opens the system browser. Image
 * downloads, database reads and server errors report back through handler, which updates views on
 * the UI thread. The result code tells BusinessMsgCenterActivity whether the message was deleted
 * or only viewed.
 */
package com.cybetia.card.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybetia.card.R;
import com.cybetia.card.listener.CardImageListener;
import com.cybetia.card.service.BusinessCardService;
import com.cybetia.card.service.CardImageDownLoadHandler;
import com.cybetia.card.util.CommonUtil;
import com.cybetia.card.util.Constant;
import com.cybetia.card.util.DBHelp;
import com.cybetia.card.util.MsgDBHelp;
import com.cybetia.card.util.WindowProgress;
import com.cybetia.card.vo.ActiveInfoData;
import com.cybetia.card.vo.CardRuleData;
import com.cybetia.card.vo.MessageData;
import com.cybetia.card.vo.UserData;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息中心具体消息页
 */
public class BusinessMsgDetailActivity extends BusinessActiveInfoJumpActivity implements CardImageListener, View.OnClickListener {

	private int id;
	private TextView txtTitle;
	private TextView txtTime;
	private TextView txtContent;
	private TextView txtJump;
	private ImageView image;
	private MessageData msgData;
	private WindowProgress progress;
	private BusinessCardService cardSer;
	private ImageButton btnDelete;
	private MsgDBHelp msgDBHelp;
	/**
	 * Set once the linked card is found, either in CardRuleData.CARD_RULES_EXIST or in the
	 * database. It is never reset, so it stays true for later link taps.
	 */
	private boolean result = false;
	private CardRuleData cardRuleData;
	private int cardId;
	/**
	 * Tells the card detail screen whether cardRuleData came from the database read.
	 */
	private boolean readDataFromDB = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_info_detail);
		findId();
		msgDBHelp = new MsgDBHelp(this);
		progress = new WindowProgress(this);
		cardSer = new BusinessCardService(this);
		// A missing "id" extra would make getExtras() return null, so callers must always put it.
		id = getIntent().getExtras().getInt("id");
		msgData = msgDBHelp.getMsgById(id);
		if (msgData.getInfoType() == 0) {
			txtJump.setVisibility(View.GONE);
		} else {
			txtJump.setVisibility(View.VISIBLE);
			txtJump.getPaint().setUnderlineText(true);
		}
		// An empty URL hides the image. Otherwise the big image is requested under the message id
		// as its tag, and onSingleImageFinish delivers it.
		if (msgData.getImageURL().equals("")) {
			image.setVisibility(View.GONE);
		} else {
			image.setVisibility(View.VISIBLE);
			List<ActiveInfoData> datas = new ArrayList<ActiveInfoData>();
			ActiveInfoData data = new ActiveInfoData();
			data.setTagId(msgData.getId());
			data.setUrl(msgData.getImageURL());
			datas.add(data);
			CardImageDownLoadHandler.sendActiveInfoImageDownLoadRequest(datas,this,IMAGE_TYPE_ACTIVEINFO_BIG);
		}
		txtTitle.setText(msgData.getTitle());
		// Only the text before the first space of the send time is shown.
		txtTime.setText(msgData.getSendTime().split(" ")[0]);
		txtContent.setText(msgData.getContent());
	}

	private void createAlertDialog() {
		CommonUtil.showChooiceDialog(BusinessMsgDetailActivity.this, "警告！", "确定要删除吗？", "确定", "取消", null, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				CardImageDownLoadHandler.deleteImageByTagIdl(msgData.getId());
				//根据id删除信息
				msgDBHelp.deleteById(id);
				// The database row is already gone, so the list screen only needs to drop its own
				// entry.
				setResult(Constant.RESULT_CODE_DELETE_FROM_MSGINFO);
				finish();
			}
		}, null).show();
	}

	private void findId() {
		txtJump = (TextView) findViewById(R.id.txtJump);
		txtJump.setOnClickListener(this);
		image = (ImageView) findViewById(R.id.image);
		txtTitle = (TextView) findViewById(R.id.txtTilte);
		txtTime = (TextView) findViewById(R.id.txtTime);
		txtContent = (TextView) findViewById(R.id.txtContent);
		btnDelete = (ImageButton) findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(this);
		this.findViewById(R.id.btnBack).setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns 1012, so the list screen keeps its data and only redraws. Other keys (the
		// volume keys) go on as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(Constant.RESULT_CODE_FROM_MSGINFO);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSingleImageFinish(int rid, int imageType, Bitmap colorImage, Bitmap grayImage) {
		// Posts the colour bitmap with the image type as what, so handler can tell it apart from
		// data messages.
		Message message = new Message();
		message.what = imageType;
		message.obj = colorImage;
		handler.sendMessage(message);
	}

	@Override
	public void onCardsVersionChecked(boolean success, String haveNewVersionCardIds) {

	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progress != null) {
				progress.dismissProgress();
			}
			if (msg.what == IMAGE_TYPE_ACTIVEINFO_BIG) {
				image.setImageBitmap((Bitmap) msg.obj);
			} else if (msg.what == ERROR_GET_COUPONSORACTIVE) {
				if (msg.obj != null) {
					CommonUtil.toast(BusinessMsgDetailActivity.this, (String) msg.obj);
				}
			} else if (msg.what == Constant.GET_CARDRULE_FROMDB) {
				// The card opens only if it was found. Info type 3 also flags the detail screen as
				// coming from a coupon.
				if (!result) {
					CommonUtil.toast(BusinessMsgDetailActivity.this, "会员卡不存在...");
				} else {
					Intent intent = new Intent(BusinessMsgDetailActivity.this, BusinessCardDetailActivity.class);
					intent.putExtra("cardRuleData", cardRuleData);
					intent.putExtra("readDataFromDB", readDataFromDB);
					intent.putExtra("CardId", cardId);
					
					if(msgData.getInfoType() == 3){
						intent.putExtra("fromCouponAction", true);
					}
					
					startActivity(intent);
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		switch (vId) {
		case R.id.txtJump:
			if (msgData.getInfoType() == 1 || msgData.getInfoType() == 3) {//跳转会员卡
				// jumpFlag holds the card id as text, and Integer.valueOf throws
				// NumberFormatException if it is not numeric.
				cardId = Integer.valueOf(msgData.getJumpFlag());
				for (CardRuleData item : CardRuleData.CARD_RULES_EXIST) {
					if (cardId == item.getRid()) {
						result = true;
						break;
					}
				}
				if (!result) {
					if(progress!=null){
						progress.showProgress();
					}
					// Cards not held in memory are read from the database off the UI thread. The
					// outcome is posted back as GET_CARDRULE_FROMDB.
					new Thread() {
						@Override
						public void run() {
							Looper.prepare();
							Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
							DBHelp dbHelp = DBHelp.getDBHelper(BusinessMsgDetailActivity.this);
							cardRuleData = dbHelp.readSingleCardFromDB(cardId);
							if (cardRuleData != null) {
								readDataFromDB = true;
								result = true;
							}
							handler.sendEmptyMessage(Constant.GET_CARDRULE_FROMDB);
							Looper.myLooper().quit();
							Looper.loop();
						}
					}.start();
				} else {
					handler.sendEmptyMessage(Constant.GET_CARDRULE_FROMDB);
				}
			} else if (msgData.getInfoType() == 2) {// 获取单张卡券详情
				// Type 2 asks for a coupon for the current user and type 4 asks for an activity
				// without a user. Both use the numeric jumpFlag as the id, and handler closes the
				// progress window when a reply is posted.
				progress.showProgress();
				UserData user = UserData.getUser();
				cardSer.getCouponsOrActivity(0, user, Integer.valueOf(msgData.getJumpFlag()));
			} else if (msgData.getInfoType() == 4) {//获取单个活动详情
				progress.showProgress();
				cardSer.getCouponsOrActivity(1, null, Integer.valueOf(msgData.getJumpFlag()));
			} else if (msgData.getInfoType() == 5) {//云店地址
				// Type 5 loads jumpFlag as a URL in the in-app web view, while type 6 hands it to
				// whichever app handles ACTION_VIEW.
				Intent intent = new Intent(this, BusinessWebviewActivity.class);
				intent.putExtra("fromSetting", true);
				intent.putExtra("cloudShopURL", msgData.getJumpFlag());
				startActivity(intent);
			} else if (msgData.getInfoType() == 6) {
				//打开手机浏览器
				Uri uri = Uri.parse(msgData.getJumpFlag());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
			break;
		case R.id.btnDelete:
			createAlertDialog();
			break;
		case R.id.btnBack:
			// Uses the same result as the Back key.
			setResult(Constant.RESULT_CODE_FROM_MSGINFO);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDataError(int errorType, String message, Bundle extra) {
		// Only coupon and activity errors are forwarded. The server's message text is shown as a
		// toast when present.
		if (errorType == ERROR_GET_COUPONSORACTIVE) {
			Message message2 = new Message();
			message2.what = errorType;
			message2.obj = message;
			handler.sendMessage(message2);
		}
	}
	@Override
	protected void onStop() {
		// Closes the progress window whenever the screen leaves view, for example when a card or
		// web page opens on top.
		if(progress!=null){
			progress.dismissProgress();
		}
		super.onStop();
	}
	
	
}
