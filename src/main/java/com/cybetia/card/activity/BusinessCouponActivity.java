/*
 * Shows one coupon, taken from BusinessStatic.staticCouponData, and lets the user apply for it.
 * onCreate fills the views, asks for the big image and wires the apply button. Before calling
 * cardSer.applyCoupon, the button checks the remaining counts, login, network, the user's profile
 * for type-1 coupons, and card activation. Service and image callbacks update couponData or the
 * user's card list and then post a message to the handler, which does the UI work. Card activation
 * goes through BusinessCardActiveActivity, and the code it returns is sent to cardSer.activeCard
 * from onActivityResult.
 */
package com.cybetia.card.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybetia.card.R;
import com.cybetia.card.listener.BusinessDataListener;
import com.cybetia.card.listener.CardImageListener;
import com.cybetia.card.service.BusinessCardService;
import com.cybetia.card.service.CardImageDownLoadHandler;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.util.CommonUtil;
import com.cybetia.card.util.Constant;
import com.cybetia.card.util.WindowProgress;
import com.cybetia.card.vo.BusinessDataList;
import com.cybetia.card.vo.CardRealData;
import com.cybetia.card.vo.CardRuleData;
import com.cybetia.card.vo.CouponData;
import com.cybetia.card.vo.UserData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives service results through BusinessDataListener (onDataFinish, onDataError) and image
 * results through CardImageListener (onSingleImageFinish).
 */
public class BusinessCouponActivity extends BusinessActivity implements BusinessDataListener,CardImageListener {

	private BusinessCardService cardSer;
	private ImageView imgCouponType, imgCoupon;
	private TextView txtEStartTime, txtEEndTime, txtPercent, txtName, txtStartTime, txtEndTime, txtPersonSurplus,
	txtTotalSurplus, txtContent, txtRemark;
	private ImageButton btnBack;
	private Context context;
	private WindowProgress progressBar;
	private Button btnUse;
	private CouponData couponData;
	/**
	 * cardId and activeLeftNum both default to 0 when the intent lacks the extra. activeLeftNum
	 * drops by one after each activation unless it is -1 or -2.
	 */
	private int cardId, activeLeftNum;
	/**
	 * Stays null until a DONE_COUPON_INFO result fills it. Each such result replaces the whole
	 * list.
	 */
	private List<CouponData> listCouponDatas;
	private CouponImageDownLoadReceiver receiver;
	
	//为true时申领前不检查会员卡是否已激活
	private boolean notJudgeActive;

	/**
	 * Built without a Looper argument while the activity is constructed, so it runs on the main
	 * thread and can touch views. Every message dismisses the progress first. Most branches then
	 * fall through to setSurplusTextView, but DONE_COUPON_INFO calls it itself and returns.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressBar != null) {
				progressBar.dismissProgress();
			}
			if (msg.what == DONE_COUPON_GET) {
				CommonUtil.toast(context, "申领成功！");
				// 拷贝素材
				String url = couponData.getSmallImageUrl();
				String urlBig = couponData.getBigImageUrl();
				// The file name is the text after the last "/", so ".../img/a.png" gives "a.png".
				// With no slash, lastIndexOf returns -1 and the whole URL is used.
				CommonUtil.copyCoupon(cardId, couponData.getId(), url.substring(url.lastIndexOf("/") + 1),
						CouponData.TYPE_SMALL);

				CommonUtil.copyCoupon(cardId, couponData.getId(), urlBig.substring(urlBig.lastIndexOf("/") + 1),
						CouponData.TYPE_BIG);
				createAlertDialog();
			} else if (msg.what == ERROR_COUPON_GET) {
				CommonUtil.toast(context, (String) msg.obj);
			} else if (msg.what == DONE_COUPON_INFO) {
				// Swaps in the fresh entry whose id matches. If nothing matches, couponData keeps
				// its old counts.
				for (CouponData coupon : listCouponDatas) {
					if (couponData.getId() == coupon.getId()) {
						couponData = coupon;
						break;
					}
				}
				setSurplusTextView();
				super.handleMessage(msg);
				return;
			} else if (msg.what == DONE_COUPON_LOAD_BIGIMAGE) {
				if (couponData.getBigColorImage() != null) {
					imgCoupon.setImageBitmap(couponData.getBigColorImage());
					txtPercent.setVisibility(View.GONE);
				} else {
					if (txtPercent.getVisibility() == View.GONE) {
						txtPercent.setVisibility(View.VISIBLE);
					}
					// Shows arg1 with a percent sign in black at alpha 122 of 255. This branch is
					// reached only when no big image is set on couponData.
					txtPercent.setText(msg.arg1 + "%");
					txtPercent.setTextColor(Color.argb(122, 0, 0, 0));
				}
			} else if (msg.what == DONE_CARD_ACTIVE) {
				CommonUtil.toast(context, "激活成功！");
			} else if (msg.what == ERROR_CARD_EXPIRED) {
				if (msg.obj != null) {
					CommonUtil.toast(context, (String) msg.obj);
				}
			}

			setSurplusTextView();
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_info);
		this.context = this;
		cardSer = new BusinessCardService(this);
		// May be null. In that case the detail filling below is skipped and the views keep their
		// layout text.
		couponData = BusinessStatic.staticCouponData;
		cardId = this.getIntent().getIntExtra("cardId", 0);
		activeLeftNum = this.getIntent().getIntExtra("activeLeftNum", 0);
		notJudgeActive = this.getIntent().getBooleanExtra("notJudgeActive", false);

		findId();

		// 初始化
		txtPercent.setVisibility(View.GONE);
		this.progressBar = new WindowProgress(this);

		// Coupon type 1 shows the marker image. The apply button also requires a real name and
		// phone for it.
		if (couponData != null && couponData.getCouponType() == 1) {
			imgCouponType.setVisibility(View.VISIBLE);
		} else {
			imgCouponType.setVisibility(View.GONE);
		}

		// The download request takes a list, so the single coupon is wrapped in one.
		List<CouponData> datas = new ArrayList<CouponData>();
		datas.add(couponData);
		if (couponData != null) {
			// 初始化图片
			CardImageDownLoadHandler.sendCouponImageDownLoadRequest(datas, this, IMAGE_TYPE_COUPON_BIG);
			if (couponData.getSmallColorImage() != null) {
				imgCoupon.setImageBitmap(couponData.getSmallColorImage());
			}
			if (couponData.getBigColorImage() != null) {
				imgCoupon.setImageBitmap(couponData.getBigColorImage());
			}
			setSurplusTextView();
			txtName.setText(couponData.getName());
			// Each time is parsed and then formatted with the same pattern. A string that fails to
			// parse leaves that view unchanged and only prints the stack trace.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				txtEStartTime.setText(df.format(df.parse(couponData.geteStartTime())));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			try {
				txtEEndTime.setText(df.format(df.parse(couponData.geteEndTime())));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			try {
				txtStartTime.setText(df.format(df.parse(couponData.getStartTime())));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			try {
				txtEndTime.setText(df.format(df.parse(couponData.getEndTime())));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			txtContent.setText(couponData.getContent());

			// A remark that is empty, the literal text "null", or null shows the placeholder.
			// "".equals(null) is false, so the null check coming last cannot throw.
			if (!"".equals(couponData.getRemark()) && !"null".equals(couponData.getRemark())
					&& couponData.getRemark() != null) {
				txtRemark.setText(couponData.getRemark());
			} else {
				txtRemark.setText("暂无");
			}

		}
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnUse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Types 1 and 4 have an unlimited personal count, so their personal surplus of 0
				// is ignored. Types 3 and 4 have unlimited totals. For example, type 3 with
				// personSurplus 0 gets the first toast, and type 2 with personal 2 and total 0
				// gets the second.
				if (couponData.getType() != 1
						&& couponData.getType() != 4
						&& couponData.getPersonSurplus() == 0) {
					CommonUtil.toast(context, "您的优惠券申领次数用完啦！");
				} else if (couponData.getType() != 3
						&& couponData.getType() != 4
						&& couponData.getTotalSurplus() == 0) {
					CommonUtil.toast(context, "没有优惠券啦！");
				} else {

					// Checks run in order: login, network, profile completeness, activation, and
					// only then the request. A user who is not logged in is sent into loginFlow
					// instead.
					if (UserData.getUser().isLogin()) {
						// 申领优惠券
						if (CommonUtil.haveInternet(context)) {
							
							//该类优惠券需要用户先完善真实姓名和手机号
							UserData userData = UserData.getUser();
							if(couponData.getCouponType() == 1){
								String userName = userData.getRealName();
								String userPhone = userData.getPhone();
								
								// An empty name or phone sends the user to the profile completion
								// screen and stops without applying.
								if(userName.equals("") || userPhone.equals("")){
									Intent intent = new Intent(BusinessCouponActivity.this,BusinessCompleteInfoActivity.class);
									startActivity(intent);
									return;
								}
							}
							// Activation is required unless the caller passed notJudgeActive. The
							// dialog's positive button starts the activation path in toActiveCard.
							if(!cardIsActived() && !notJudgeActive){
								CommonUtil.showChooiceDialog(context, "温馨提示", "需要先激活会员卡才能申领哦，是否激活？", "激活", "取消", null,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												toActiveCard();
											}
										}, null);
							}
							else{
								// The handler dismisses this progress when a success or error
								// message arrives.
								if(progressBar != null){
									progressBar.showProgress();
								}
								cardSer.applyCoupon(couponData.getId() + "", UserData.getUser());
							}
						} else {
							CommonUtil.showChooiceDialog(context, "温馨提示", "当前没有网络，是否进行设置？", "设置", "取消", null,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface arg0, int arg1) {
											startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
										}
									}, null);
						}
					} else if (!UserData.getUser().isLogin()) {
						loginFlow("重新自动登录中,请稍后...", true, false, true);
					}
				}
			}
		});
		receiver = new CouponImageDownLoadReceiver();
		// Registered here and unregistered in onDestroy. The two calls must stay paired.
		super.registerReceiver(receiver, new IntentFilter("com.cybetia.couponimage"));
	}
	
	/**
	 * Kept as a field because activeCard(String) needs its rid after the activation screen
	 * returns.
	 */
	private CardRuleData card;
	private void toActiveCard(){
		// 查找会员类型
		for (CardRuleData item : CardRuleData.CARD_RULES_EXIST) {
			if (cardId == item.getRid()) {
				card = item;
			}
		}
		if (card == null) {
			CommonUtil.toast(this, "会员卡不存在！");
			return;
		}
		// A levelDefault of -1 blocks activation with the not-yet-partnered message.
		if (card.getLevelDefault() == -1) {
			sendMessage2UI("尚未合作商户,会员卡暂时无法激活");
			return;
		}
		// 0 means no activation places are left. Because 0 is also the intent default, a caller
		// that omits the extra blocks activation here.
		if (activeLeftNum == 0) {
			sendMessage2UI("激活名额数量已满，需等再次发放");
			return;
		}
		// If the user already owns this card, level 1 means it is already active. An expired card
		// is reported as void when isInvalide is 1, otherwise as needing renewal. Any other owned
		// card goes on to activation, and the method returns after the first match.
		for (int i = 0; i < UserData.getUser().getOwnCards().size(); i++) {
			CardRealData cardReal = UserData.getUser().getOwnCards().get(i);
			if (card.getRid() == cardReal.getRid()) {
				if (cardReal.getLevel() == 1) {
					CommonUtil.toast(this, "您已经激活此会员卡");
				}
				else if(cardReal.isExpired()){
					if(card.isInvalide() == 1){
						sendMessage2UI("此会员卡已经作废,无法激活!");
						return;
					}
					sendMessage2UI("会员卡已经过期,无法激活,请到商家处续卡!");
				}
				else {
					// 跳转卡激活
					activeCard(card);
				}
				return;
			}
		}
		
		//用户还没有该会员卡
		if(card.isInvalide() == 1){
			sendMessage2UI("此会员卡已经作废,无法激活!");
			return;
		}

		// 跳转卡激活
		activeCard(card);
	}

	/**
	 * Opens the activation screen with request code 1. NeedCode is true only when isNeedCode() is
	 * 1. A RESULT_CODE_CARD_ACTIVE result brings the code back to onActivityResult.
	 */
	private void activeCard(CardRuleData card) {
		Intent intent = new Intent(this, BusinessCardActiveActivity.class);
		intent.putExtra("ActiveRule", card.getCardActiveRule());
		if (card.isNeedCode() == 1) {
			intent.putExtra("NeedCode", true);
		} else {
			intent.putExtra("NeedCode", false);
		}
		intent.putExtra("rid", cardId);
		startActivityForResult(intent, 1);
	}

	// 根据不同种类的优惠券，显示给定的数字
	private void setSurplusTextView() {
		int type = couponData.getType();
		switch (type) {
		case 1:
			// 个人数量无限
			txtPersonSurplus.setText("无限量");
			txtTotalSurplus.setText(couponData.getTotalSurplus() + "");
			break;
		case 2:
			// 总数量和个人数量都有限
			txtPersonSurplus.setText(couponData.getPersonSurplus() + "");
			txtTotalSurplus.setText(couponData.getTotalSurplus() + "");
			break;
		case 3:
			// 总数量无限，个人有限
			txtPersonSurplus.setText(couponData.getPersonSurplus() + "");
			txtTotalSurplus.setText("无限量");
			break;
		case 4:
			// 总数量和个人数量都无限
			txtPersonSurplus.setText("无限量");
			txtTotalSurplus.setText("无限量");
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the shared coupon so a later screen does not read this one.
		super.onDestroy();
		unregisterReceiver(receiver);
		BusinessStatic.staticCouponData = null;
	}

	/**
	 * The view button sets status 0 and hands couponData and cardId to the material screen through
	 * the static field and the intent.
	 */
	private void createAlertDialog() {
		CommonUtil.showChooiceDialog(context, "提示", "领取成功，您可以在收藏夹中查看此优惠券！现在就查看吗？", "查看", "取消",
				null, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(BusinessCouponActivity.this, BusinessCouponMaterialActivity.class);
						couponData.setStatus(0);
						BusinessStatic.staticCouponData = couponData;
						intent.putExtra("cardId", cardId);
						startActivity(intent);
					}
				}, null);
	}

	private void findId() {
		imgCouponType = (ImageView) this.findViewById(R.id.imgCouponType);
		txtEStartTime = (TextView) this.findViewById(R.id.txtEStartTime);
		txtEEndTime = (TextView) this.findViewById(R.id.txtEEndTime);
		txtPercent = (TextView) this.findViewById(R.id.txtPercent);
		imgCoupon = (ImageView) this.findViewById(R.id.imgCoupon);
		txtName = (TextView) this.findViewById(R.id.txtName);
		txtStartTime = (TextView) this.findViewById(R.id.txtStartTime);
		txtEndTime = (TextView) this.findViewById(R.id.txtEndTime);
		txtPersonSurplus = (TextView) this.findViewById(R.id.txtPersonSurplus);
		txtTotalSurplus = (TextView) this.findViewById(R.id.txtTotalSurplus);
		txtContent = (TextView) this.findViewById(R.id.txtContent);
		txtRemark = (TextView) this.findViewById(R.id.txtRemark);
		btnBack = (ImageButton) this.findViewById(R.id.back);
		btnUse = (Button) this.findViewById(R.id.btnUse);
	}

	@Override
	public void onDataError(int errorType, String message, Bundle extra) {
		if (errorType == ERROR_COUPON_GET) {
			Message msg = new Message();
			msg.what = errorType;
			int pNum;
			int tNum;
			if (extra != null) {
				// 更新优惠券数据
				pNum = couponData.getPersonSurplus();
				tNum = couponData.getTotalSurplus();
				couponData.setPersonSurplus(extra.getInt("PersonSurplus"));
				couponData.setTotalSurplus(extra.getInt("TotalSurplus"));
				int status = extra.getInt("status");
				switch (status) {
				case -1: {
					msg.obj = "抱歉，该优惠券不存在!";
					break;
				}
				case -6: {
					msg.obj = "抱歉，还没有到申领时间！";
					couponData.setPersonSurplus(pNum);
					couponData.setTotalSurplus(tNum);
					break;
				}
				case -4: {
					msg.obj = "抱歉，个人优惠券已申领完!";
					break;
				}
				case -3: {
					msg.obj = "抱歉，优惠券已申领完!";
					break;
				}
				case -2: {
					msg.obj = "抱歉，该优惠券已过期!";
					break;
				}
				case -5: {
					msg.obj = "用户验证失败，请重新登录败!";
					break;
				}
				default:
					msg.obj = "申领优惠券失败！";
					break;
				}
			} else {
				msg.obj = message;
			}
			handler.sendMessage(msg);
		} else if (errorType == ERROR_CARD_EXPIRED) {
			Message msg = new Message();
			msg.what = errorType;
			msg.obj = message;
			handler.sendMessage(msg);
		}
	}
	
	
	
	@Override
	public void onDataFinish(int dataType, BusinessDataList dataList, Bundle extra) {
		// Only the first returned item is used. Its descriptive fields are copied from the
		// displayed coupon before it joins OWN_COUPONDATA. The new counts are then copied back so
		// the handler's setSurplusTextView shows them.
		if (dataType == DONE_COUPON_GET) {
			CouponData coupon = (CouponData) dataList.getDatas()[0];
			coupon.setCategory(couponData.getCategory());
			coupon.setBigImageUrl(couponData.getBigImageUrl());
			coupon.setSmallImageUrl(couponData.getSmallImageUrl());
			coupon.setContent(couponData.getContent());
			coupon.setRemark(couponData.getRemark());
			coupon.setEndTime(couponData.getEndTime());
			coupon.setStartTime(couponData.getStartTime());
			coupon.setId(couponData.getId());
			coupon.setName(couponData.getName());
			coupon.setPrice(couponData.getPrice());
			couponData.setStatus(0);
			// 加入收藏夹缓存
			CouponData.OWN_COUPONDATA.add(coupon);

			// 更新数据
			couponData.setPersonSurplus(coupon.getPersonSurplus());
			couponData.setTotalSurplus(coupon.getTotalSurplus());
			couponData.setCouponNum(coupon.getCouponNum());
			couponData.setMaterialId(coupon.getMaterialId());
		} else if (dataType == DONE_COUPON_INFO) {
			listCouponDatas = new ArrayList<CouponData>();
			CouponData[] datas = (CouponData[]) dataList.getDatas();
			for (int i = 0; i < datas.length; i++) {
				listCouponDatas.add(datas[i]);
			}
		} else if (dataType == DONE_CARD_ACTIVE) {
			// Owned cards are matched by getId, not rid. A match is updated in place through
			// copyCard, otherwise the card is appended.
			CardRealData realCard = (CardRealData) dataList.getDatas()[0];
			boolean haveThisCard = false;
			for (int i = 0; i < UserData.getUser().getOwnCards().size(); i++) {
				CardRealData userCard = UserData.getUser().getOwnCards()
						.get(i);
				if (userCard.getId() == realCard.getId()) {
					haveThisCard = true;
					userCard.copyCard(realCard);
					break;
				}
			}
			if (!haveThisCard) {
				UserData.getUser().getOwnCards().add(realCard);
			}
			if (activeLeftNum != -1
					&& activeLeftNum != -2) {
				activeLeftNum--;
			}
		}
		// Every result type is forwarded. Types the handler does not branch on only refresh the
		// surplus views.
		handler.sendEmptyMessage(dataType);
	}

	/**
	 * Relies on the card field set by toActiveCard. The progress it shows is dismissed by the
	 * handler once the service answers.
	 */
	private void activeCard(String activeCode) {
		progressBar.showProgress();
		cardSer.activeCard(card.getRid(), activeCode, UserData.getUser());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A completed login is passed up to the caller and this screen closes. An activation
		// result carries the code to submit.
		if (resultCode == Constant.RESULT_CODE_LOGIN_DONE) {
			setResult(Constant.RESULT_CODE_LOGIN_DONE);
			this.finish();
		} else if (resultCode == Constant.RESULT_CODE_CARD_ACTIVE) {
			// 获取到激活码
			activeCard(data.getStringExtra("ActiveCode"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Acts only when the broadcast's coupon id matches and no big image is loaded, showing the
	 * small image instead. A missing id reads as -1.
	 */
	class CouponImageDownLoadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context content, Intent data) {
			int couponId = data.getIntExtra("CouponId", -1);
			if (couponId == couponData.getId()) {
				if (couponData.getBigColorImage() == null) {
					imgCoupon.setImageBitmap(couponData.getSmallColorImage());
				}
			}
		}
	}

	@Override
	public void onSingleImageFinish(int rid, int imageType, Bitmap colorImage, Bitmap grayImage) {
		if (colorImage != null) {
			if (rid == couponData.getId()) {
				couponData.setBigColorImage(colorImage);
			} else {
				return;
			}
			BusinessStatic.staticCouponData = couponData;
			handler.sendEmptyMessage(DONE_COUPON_LOAD_BIGIMAGE);
		} else {
			if (imageType == IMAGE_TYPE_COUPON_BIG) {
				Message msg = new Message();
				msg.arg1 = rid;
				msg.what = DONE_COUPON_LOAD_BIGIMAGE;
				handler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onCardsVersionChecked(boolean isNewCardVersion, String newVersionCardIds) {}
	
	//拥有的一个会员卡是否已激活
	public boolean cardIsActived(){
		UserData user = UserData.getUser();
		boolean result = false;
		for(int i=0;i<user.getOwnCards().size();i++){
			CardRealData cardReal = UserData.getUser().getOwnCards().get(i);
			if(cardId == cardReal.getRid()){
				if(cardReal.getLevel() == 1){//说明已经激活
					result = true;
				}
			}
		}
		return result;
	}
}
