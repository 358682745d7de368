/*
 * Shows one owned coupon taken from BusinessStatic.staticCouponData, lets the user use or delete
 * it through BusinessCardService, and loads its large image. Service and image callbacks
 * (onDataFinish, onDataError, onSingleImageFinish) only pack their results into Messages for the
 * handler, which updates the views and the shared CouponData.OWN_COUPONDATA list. onCreate must
 * run findId before initView because initView writes into the views findId looks up. The receiver
 * registered in onCreate is unregistered in onDestroy, which also clears the static coupon. A
 * "com.cybetia.couponimage" broadcast for this coupon's id falls back to the small image while no
 * big one is loaded.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.cybetia.card.vo.CouponData;
import com.cybetia.card.vo.UserData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 优惠券详细页面
 * 
 */
public class BusinessCouponMaterialActivity extends BusinessActivity implements BusinessDataListener, CardImageListener,
		View.OnClickListener {
	/**
	 * Read from BusinessStatic.staticCouponData in onCreate; onStart, the handler and the
	 * callbacks dereference it without a null check, so that field must be set before this
	 * activity starts.
	 */
	private CouponData couponData;
	private TextView txtName, txtStartTime, txtEndTime, txtContent, txtNum;
	private LinearLayout useLay;
	private TextView txtRemark;
	private TextView txtUseTime;
	private ImageView imgCoupon, imgStatus;
	private Button btnDelete;
	private Context context;
	private BusinessCardService cardSer;
	private WindowProgress progressBar;
	private CouponImageDownLoadReceiver receiver;
	private TextView txtPercent;
	private Button btnUse;
	/**
	 * Taken from the intent's "cardId" extra, 0 when absent; only cardIsActived reads it.
	 */
	private int cardId;

	/**
	 * Created with the no-argument constructor while the activity is being built, so its messages
	 * are handled on the main thread; listener callbacks post here instead of touching views
	 * themselves.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The progress window is closed for every message, including image progress updates.
			if (progressBar != null) {
				progressBar.dismissProgress();
			}
			if (msg.what == ERROR_COUPON_USE || msg.what == ERROR_COUPON_DEL) {
				if (msg.obj != null) {
					CommonUtil.toast(context, (String) msg.obj);
				}
				// arg1 is the error bundle's "status" value copied in onDataError; 4 switches this
				// screen and each owned entry with the same material id to status -2, the value
				// onStart shows as expired.
				if (msg.arg1 == 4) {
					// 已过期
					btnUse.setVisibility(View.GONE);
					imgStatus.setVisibility(View.VISIBLE);
					imgStatus.setBackgroundResource(R.drawable.coupon_s_out);
					for (int i = 0; i < CouponData.OWN_COUPONDATA.size(); i++) {
						if (CouponData.OWN_COUPONDATA.get(i).getMaterialId() == couponData.getMaterialId()) {

							CouponData.OWN_COUPONDATA.get(i).setStatus(-2);
						}
					}
				}
			} else if (msg.what == DONE_COUPON_DEL) {
				CommonUtil.toast(context, "删除成功！");
				for (int i = 0; i < CouponData.OWN_COUPONDATA.size(); i++) {
					if (CouponData.OWN_COUPONDATA.get(i).getMaterialId() == couponData.getMaterialId()) {

						CouponData.OWN_COUPONDATA.remove(i);
					}
				}
				// 删除图片
				boolean isDelete = true;
				// Image folders are keyed by coupon id, not material id, so they are removed only
				// when no remaining owned entry has this coupon id; e.g. if two materials of
				// coupon 7 were owned, deleting one keeps the images for the other.
				for (CouponData couponData2 : CouponData.OWN_COUPONDATA) {
					if (couponData.getId() == couponData2.getId()) {
						// 不需要删除图片
						isDelete = false;
						break;
					}
				}
				if (isDelete) {
					// Both the small and the big owned-image folders of this coupon are removed.
					CardImageDownLoadHandler.deleteCouponImageFolder(0, couponData.getId(), IMAGE_TYPE_COUPON_OWN);
					CardImageDownLoadHandler.deleteCouponImageFolder(0, couponData.getId(), IMAGE_TYPE_COUPON_BIG_OWN);
				}
				finish();
			} else if (msg.what == DONE_COUPON_USE) {
				// The use time arrives in msg.obj from onDataFinish; the full number now replaces
				// the masked one set in initView.
				useLay.setVisibility(View.VISIBLE);
				txtUseTime.setText((String) msg.obj);
				txtNum.setText(couponData.getCouponNum());
				CommonUtil.toast(context, "使用优惠券成功！");
				for (CouponData couponData2 : CouponData.OWN_COUPONDATA) {
					if (couponData.getMaterialId() == couponData2.getMaterialId()) {
						couponData2.setStatus(1);
					}
				}
				imgStatus.setVisibility(View.VISIBLE);
				// 已使用
				imgStatus.setBackgroundResource(R.drawable.coupon_s_use);
				btnUse.setVisibility(View.GONE);
			} else if (msg.what == DONE_COUPON_LOAD_BIGIMAGE) {
				// Two senders share this message type in onSingleImageFinish: one after the bitmap
				// is stored on couponData, and one carrying download progress in arg1. The null
				// check tells them apart; e.g. arg1 45 shows "45%" in semi-transparent black.
				if (couponData.getBigColorImage() != null) {
					imgCoupon.setImageBitmap(couponData.getBigColorImage());
					txtPercent.setVisibility(View.GONE);
				} else {
					if (txtPercent.getVisibility() == View.GONE) {
						txtPercent.setVisibility(View.VISIBLE);
					}
					txtPercent.setText(msg.arg1 + "%");
					txtPercent.setTextColor(Color.argb(122, 0, 0, 0));
				}

			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onStart() {
		// Runs after onCreate and again each time the activity returns to the front: status 1 and
		// -2 hide the use button and show a stamp, any other status shows the button.
		if (couponData.getStatus() == 1) {
			// 已使用
			imgStatus.setVisibility(View.VISIBLE);
			imgStatus.setBackgroundResource(R.drawable.coupon_s_use);
			btnUse.setVisibility(View.GONE);
		} else if (couponData.getStatus() == -2) {
			// 已过期
			imgStatus.setVisibility(View.VISIBLE);
			imgStatus.setBackgroundResource(R.drawable.coupon_s_out);
			btnUse.setVisibility(View.GONE);
		} else {
			imgStatus.setVisibility(View.GONE);
			btnUse.setVisibility(View.VISIBLE);
		}

		super.onStart();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_info_mat);
		context = this;
		cardSer = new BusinessCardService(this);
		// The coupon comes through a static field rather than the intent; onDestroy sets that
		// field back to null.
		couponData = BusinessStatic.staticCouponData;
		cardId = getIntent().getIntExtra("cardId", 0);
		// Must precede initView and onStart, which write into the views looked up here.
		findId();
		progressBar = new WindowProgress(this);
		initView();
		// 广播接收器
		receiver = new CouponImageDownLoadReceiver();
		IntentFilter intentFilter = new IntentFilter("com.cybetia.couponimage");
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(receiver, intentFilter);
	}

	private void initView() {
		// The download handler takes a list, so a one-element list is built; a null coupon would
		// still be added, but no request is sent for it.
		List<CouponData> list = new ArrayList<CouponData>();
		list.add(couponData);
		if (couponData != null) {
			// 请求加载优惠券图片
			CardImageDownLoadHandler.sendCouponImageDownLoadRequest(list, this, IMAGE_TYPE_COUPON_BIG_OWN);
			// 显示图片
			if (couponData.getSmallColorImage() != null) {
				// The small image is shown first and replaced by the big one if it is already
				// loaded; otherwise the big one arrives later through onSingleImageFinish.
				imgCoupon.setImageBitmap(couponData.getSmallColorImage());
			}
			if (couponData.getBigColorImage() != null) {
				imgCoupon.setImageBitmap(couponData.getBigColorImage());
			}

			// 号码
			if (couponData.getStatus() == 0) {
				// Unused coupons (status 0) show only the first three characters plus "***", e.g.
				// "AB12345" becomes "AB1***"; substring(0, 3) needs at least three characters.
				String num = couponData.getCouponNum();
				num = num.substring(0, 3) + "***";
				txtNum.setText(num);
			} else {
				txtNum.setText(couponData.getCouponNum());
			}
			// 是否显示使用时间
			if (couponData.getStatus() == 1) {
				useLay.setVisibility(View.VISIBLE);
				txtUseTime.setText(couponData.getUseTime());
			} else {
				useLay.setVisibility(View.GONE);
			}
			// 标题
			txtName.setText(couponData.getName());

			// Parsing and re-formatting with the same pattern rewrites the server time in this
			// pattern; on a ParseException the text view keeps its layout default.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				String startTime = df.format(df.parse(couponData.getStartTime()));
				txtStartTime.setText(startTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			try {
				String endTime = df.format(df.parse(couponData.getEndTime()));
				txtEndTime.setText(endTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// 内容
			txtContent.setText(couponData.getContent());
			// An empty string, the literal text "null" or null all show 暂无; the null test comes
			// last, but the equals calls on literals cannot throw on null.
			if ("".equals(couponData.getRemark()) || "null".equals(couponData.getRemark())
					|| couponData.getRemark() == null) {
				txtRemark.setText("暂无");
			} else {
				txtRemark.setText(couponData.getRemark());
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		// The next opening of this screen must set the static coupon again.
		BusinessStatic.staticCouponData = null;
	}

	// 询问dialog
	private void createAlertDialog() {
		CommonUtil.showChooiceDialog(context, "提示", "确定要删除此优惠券吗？", "删除", "取消", null, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 删除
				if (progressBar != null)
					progressBar.showProgress();
				// Code 2 deletes and code 1 uses (see onClick); the material id is sent as a
				// string, and the reply comes back through onDataFinish or onDataError.
				cardSer.useOrDeleteCoupon(couponData.getMaterialId() + "", UserData.getUser(), 2);
			}
		}, null);
	}

	private void findId() {
		txtUseTime = (TextView) findViewById(R.id.txtUseTime);
		useLay = (LinearLayout) findViewById(R.id.useLay);
		txtNum = (TextView) findViewById(R.id.txtNum);
		imgStatus = (ImageView) findViewById(R.id.imgStatus);
		btnDelete = (Button) findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(this);
		txtPercent = (TextView) findViewById(R.id.txtPercent);
		imgCoupon = (ImageView) findViewById(R.id.imgCoupon);
		txtName = (TextView) findViewById(R.id.txtName);
		txtStartTime = (TextView) findViewById(R.id.txtStartTime);
		txtEndTime = (TextView) findViewById(R.id.txtEndTime);
		txtContent = (TextView) findViewById(R.id.txtContent);
		txtRemark = (TextView) findViewById(R.id.txtRemark);
		findViewById(R.id.back).setOnClickListener(this);
		btnUse = (Button) findViewById(R.id.btnUse);
		btnUse.setOnClickListener(this);
	}

	@Override
	public void onDataError(int errorType, String message, Bundle bundle) {
		// The error type becomes msg.what, so the handler branches on ERROR_COUPON_USE or
		// ERROR_COUPON_DEL; arg1 stays 0 when no bundle is given.
		Message msg = new Message();
		msg.what = errorType;
		msg.obj = message;
		if (bundle != null) {
			msg.arg1 = bundle.getInt("status");
		}
		handler.sendMessage(msg);
	}

	@Override
	public void onDataFinish(int dataType, BusinessDataList dataList, Bundle extra) {
		// Only the use result carries data, its "useTime" extra in msg.obj; other types, the
		// delete result included, go without a payload.
		if (dataType == DONE_COUPON_USE) {
			Message msg = new Message();
			msg.what = dataType;
			msg.obj = extra.get("useTime");
			handler.sendMessage(msg);
		} else {
			handler.sendEmptyMessage(dataType);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A completed login is passed on to the caller with the same result code, and this screen
		// closes.
		if(resultCode == Constant.RESULT_CODE_LOGIN_DONE){
			setResult(Constant.RESULT_CODE_LOGIN_DONE);
			finish();
		}
			super.onActivityResult(requestCode, resultCode, data);
		}

	@Override
	public void onSingleImageFinish(int rid, int type, Bitmap bitmapColor, Bitmap grayColor) {
		// A non-null bitmap is a finished download, stored only when rid matches this coupon. With
		// a null bitmap, rid holds a progress percentage rather than an id and is forwarded as
		// arg1 for the big owned image type.
		if (bitmapColor != null) {
			if (rid == couponData.getId()) {
				couponData.setBigColorImage(bitmapColor);
				// The coupon, now holding its big image, is written back to the static field.
				BusinessStatic.staticCouponData = couponData;
				handler.sendEmptyMessage(DONE_COUPON_LOAD_BIGIMAGE);
			}
		} else {
			if (type == IMAGE_TYPE_COUPON_BIG_OWN) {
				// 更新进度
				Message msg = new Message();
				msg.arg1 = rid;
				msg.what = DONE_COUPON_LOAD_BIGIMAGE;
				handler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onCardsVersionChecked(boolean hasnewVsersion, String cardIds) {

	}

	/**
	 * True when an owned card whose rid equals cardId has level 1; false when none matches.
	 */
	public boolean cardIsActived() {
		boolean isActived = false;
		for (int i = 0; i < UserData.getUser().getOwnCards().size(); i++) {
			CardRealData cardRealData = UserData.getUser().getOwnCards().get(i);
			if (cardId == cardRealData.getRid()) {
				if (cardRealData.getLevel() == 1) {
					// 卡片已被激活
					isActived = true;
				}
			}
		}
		return isActived;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btnUse:
		case R.id.btnDelete:
			// Use and delete share the network and login checks: with no network the user is
			// offered the wireless settings, and when logged out loginFlow is started instead.
			if (!CommonUtil.haveInternet(this)) {
				CommonUtil.showChooiceDialog(context, "温馨提示", "当前没有网络，是否进行设置？", "设置", "取消", null,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				}, null);
			} else {
				if (UserData.getUser().isLogin()) {
					if (v.getId() == R.id.btnUse) {
						// The confirmation warns that using shows the full number and consumes the
						// coupon.
						CommonUtil.showChooiceDialog(context, "温馨提示", "点击使用后将显示完整编号，并消耗此券。确定使用吗？", "确定", "取消", null,
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (progressBar != null)
									progressBar.showProgress();
								cardSer.useOrDeleteCoupon(couponData.getMaterialId() + "", UserData.getUser(), 1);
							}
						}, null);
					} else if (v.getId() == R.id.btnDelete) {
						createAlertDialog();
					}

				} else {
					loginFlow("重新自动登录中,请稍后...", true, false, true);
				}
			}
			break;
		case R.id.back:
			finish();
			break;
		default:
			break;
		}

	}

	// 广播接收器
	class CouponImageDownLoadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The default of -1 makes a broadcast without the extra match no coupon unless one has
			// id -1; the small image is set only while no big image is loaded, so a late broadcast
			// never replaces it.
			int couponId = intent.getIntExtra("CouponId", -1);
			if (couponId == couponData.getId()) {
				if (couponData.getBigColorImage() == null) {
					imgCoupon.setImageBitmap(couponData.getSmallColorImage());
				}
			}
		}
	}

}
