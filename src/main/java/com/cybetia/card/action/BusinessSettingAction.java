/*
 * Runs the settings screen of the business section. It inflates the settings layout and sends
 * every entry to one click handler. Each time the screen appears it refreshes the push-service
 * toggle, the unread-message badge, the login/logout row and the size of the cached big images.
 * Cache sizing, cache clearing and update checks go through BusinessCardService, which answers in
 * onDataFinish or onDataError. Those callbacks hand off to the Handler so the UI changes run on
 * the thread that created it. onCreate must run before onAppear or any click, because it calls
 * inflateView to set context and the views, and it creates progress, msgDBHelp and cardService.
 */
package com.cybetia.card.action;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cybetia.card.R;
import com.cybetia.card.activity.BusinessActivity;
import com.cybetia.card.activity.BusinessFeedbackActivity;
import com.cybetia.card.activity.BusinessLoginRegActivity;
import com.cybetia.card.activity.BusinessMsgCenterActivity;
import com.cybetia.card.activity.BusinessPhysicalCardActivity;
import com.cybetia.card.activity.BusinessUserInfoModifyActivity;
import com.cybetia.card.activity.BusinessUserInfoPreviewActivity;
import com.cybetia.card.activity.BusinessWebviewActivity;
import com.cybetia.card.activity.ClientUpdateActivity;
import com.cybetia.card.activity.ContextDelegate;
import com.cybetia.card.activity.NewUserActivity;
import com.cybetia.card.activity.ProductionInfoActivity;
import com.cybetia.card.listener.BusinessDataListener;
import com.cybetia.card.listener.CardImageListener;
import com.cybetia.card.service.BusinessCardService;
import com.cybetia.card.service.LocalService;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.util.CommonUtil;
import com.cybetia.card.util.Constant;
import com.cybetia.card.util.MsgDBHelp;
import com.cybetia.card.util.WindowProgress;
import com.cybetia.card.vo.BusinessDataList;
import com.cybetia.card.vo.CardRuleData;
import com.cybetia.card.vo.UserData;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to its own views, to BusinessCardService data callbacks and to card-image callbacks; the
 * image and cards-version callbacks do nothing here.
 */
public class BusinessSettingAction extends BusinessAction implements
		View.OnClickListener, BusinessDataListener, CardImageListener {

	// Tools
	private Context context;
	/**
	 * The "userconfig" preferences, read for the push flag, the stored db and city-list versions
	 * and the last saved coordinates.
	 */
	private SharedPreferences sp;
	private BusinessCardService cardService;
	private WindowProgress progress;
	private MsgDBHelp msgDBHelp;
	private TextView txtMemory, txtMsgNum, txtMsgPush;
	/**
	 * The tag on clearMemory is set to "empty" or "notEmpty" by each size result, and the
	 * clear-cache click checks it.
	 */
	private Button logoutBt, loginRegBt, clearMemory;
	private ViewGroup logoutLay, logRegLay;

	// 字段
	private boolean msgPushStatus;
	/**
	 * The URL list last sent for measuring in onAppear; after a successful delete it is sent again
	 * so the size label updates.
	 */
	private List<String> picURL;

	public BusinessSettingAction(ContextDelegate delegate) {
		super(delegate);
	}

	/**
	 * Every message first dismisses the progress window if its state reads 1, so any result,
	 * success or error, ends the spinner before the message is checked.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (progress.getState() == 1) {
				progress.dismissProgress();
			}
			// what 0 is sent when the server reports no newer client, or no client update at all,
			// and shows the "already latest version" toast.
			if (msg.what == 0) {
				CommonUtil.toast(context, "当前为最新版本");
			} else if (msg.what == ERROR_INIT_REQUIRE) {
				CommonUtil.toast(context, "检查失败，请重试...");
			} else if (msg.what == DONE_CARD_DELETE_BIGIMAGE) {
				// Measures again after deleting, so a DONE_GET_PICTURESIZE message follows and
				// resets the label and tag.
				cardService.getPictureSize(picURL);
				CommonUtil.toast(context, "缓存清理成功");
			} else if (msg.what == ERROR_COUPON_DELETE_BIGIMAGE) {
				CommonUtil.toast(context, "很抱歉,清理失败...");
			} else if (msg.what == DONE_GET_PICTURESIZE) {
				// The double is divided by 1024 twice and labelled M, so 5,242,880 becomes
				// "(当前缓存:5.00M)" and the button text becomes "清理缓存 ".
				double cacheSize = (Double) msg.obj;
				cacheSize = cacheSize / 1024 / 1024;
				TextView txtSize = (TextView) mView.findViewById(R.id.txtSize);
				String text = "";
				// This is an exact zero test, so any non-zero size shows the label even when it
				// rounds down; 1,000 gives 0.00095, shown as "0.00M".
				if (cacheSize != 0) {
					txtSize.setVisibility(View.VISIBLE);
					text = "清理缓存 ";
					txtSize.setText("(当前缓存:" + String.format("%.2f", cacheSize)
							+ "M)");
					clearMemory.setTag("notEmpty");
				} else {
					txtSize.setVisibility(View.GONE);
					text = "暂无缓存";
					clearMemory.setTag("empty");
				}
				txtMemory.setText(text);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come first, because it sets context, which MsgDBHelp and WindowProgress are built
		// with.
		inflateView();
		msgDBHelp = new MsgDBHelp(context);
		progress = new WindowProgress(context);
		// Passes this as the listener, so every result of cardService comes back through
		// onDataFinish or onDataError.
		cardService = new BusinessCardService(this);
	}

	@Override
	public void onAppear() {
		// 设置推送按钮
		msgPushStatus = CommonUtil.msgPushServiceIsRunning(context,
				"com.cybetia.card.service.LocalService");
		// The toggle follows whether LocalService is running right now, not the stored preference.
		if (msgPushStatus) {
			txtMsgPush.setBackgroundResource(R.drawable.msgpush_on);
		} else {
			txtMsgPush.setBackgroundResource(R.drawable.msgpush_off);
		}

		// 设置缓存大小: the list is built again on each appear from the current city's cards. The
		// clear-cache dialog builds its own list when it is confirmed.
		picURL = new ArrayList<String>();
		// Built from the static CARD_RULES_EXIST list; an empty list is still sent for measuring.
		for (CardRuleData data : CardRuleData.CARD_RULES_EXIST) {
			picURL.add(data.getBigImageUrl());
		}
		// Returns at once; the size arrives later as DONE_GET_PICTURESIZE.
		cardService.getPictureSize(picURL);
		// 设置消息数
		ActionSetMsgCount actionSetMsgCount = (ActionSetMsgCount) delegate
				.getContext();
		// The host context is cast to ActionSetMsgCount, so the hosting activity must implement
		// it.
		actionSetMsgCount.setMsgCount();
		setUnreadMsgCount();
		// 设置切换按钮
		if (!UserData.getUser().isLogin()&&!UserData.getUser().isLocal()) {
			// The login/register row shows only when the user is neither logged in nor local;
			// otherwise the logout row shows.
			logRegLay.setVisibility(View.VISIBLE);
			logoutLay.setVisibility(View.GONE);
		} else {
			logRegLay.setVisibility(View.GONE);
			logoutLay.setVisibility(View.VISIBLE);
		}

		super.onAppear();
	}

	public void setUnreadMsgCount() {
		// UNREAD_MSG_NUM is overwritten from the database for the current user id, while
		// NEW_MSG_NUM is kept as it is.
		BusinessStatic.UNREAD_MSG_NUM = msgDBHelp.getUnReadMsgCount(UserData
				.getUser().getId());
		// With 2 new and 3 unread messages, the badge shows "5"; a total of 0 hides it.
		int msgCount = BusinessStatic.NEW_MSG_NUM
				+ BusinessStatic.UNREAD_MSG_NUM;
		// Only logged-in or local users see the badge.
		if (UserData.getUser().isLogin()||UserData.getUser().isLocal()) {
			if (msgCount != 0) {
				txtMsgNum.setVisibility(View.VISIBLE);
				txtMsgNum.setText(msgCount + "");
			} else {
				txtMsgNum.setVisibility(View.GONE);
			}
		} else {
			txtMsgNum.setVisibility(View.GONE);
		}
	}

	@Override
	public void refreshView() {

	}

	public void refreshTitleView() {

	}

	@Override
	public View inflateView() {
		// The view is inflated once and reused, but the lookups and listener bindings below run
		// again on each call.
		if (mView == null) {
			mView = LayoutInflater.from(delegate.getContext()).inflate(
					R.layout.setting, null);
		}

		// context is reset on each call, so the fields always point at the current delegate's
		// context.
		context = delegate.getContext();
		sp = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);

		// 消息Item点击事件
		txtMsgNum = (TextView) mView.findViewById(R.id.txtMsgNum);
		txtMemory = (TextView) mView.findViewById(R.id.txtMemory);
		mView.findViewById(R.id.btnMsgCenter).setOnClickListener(this);
		mView.findViewById(R.id.feedback).setOnClickListener(this);
		mView.findViewById(R.id.modifyInfo).setOnClickListener(this);
		mView.findViewById(R.id.modifyPwd).setOnClickListener(this);
		mView.findViewById(R.id.aboutus).setOnClickListener(this);
		mView.findViewById(R.id.btnPhysicalCard).setOnClickListener(this);
		mView.findViewById(R.id.agreement).setOnClickListener(this);
		mView.findViewById(R.id.newUserTeach).setOnClickListener(this);
		mView.findViewById(R.id.versionUpdate).setOnClickListener(this);
		logoutBt = (Button) mView.findViewById(R.id.logout);
		logoutBt.setOnClickListener(this);
		loginRegBt = (Button) mView.findViewById(R.id.loginReg);
		loginRegBt.setOnClickListener(this);
		logoutLay = (ViewGroup) mView.findViewById(R.id.logoutLay);
		logRegLay = (ViewGroup) mView.findViewById(R.id.loginRegLay);
		clearMemory = (Button) mView.findViewById(R.id.clearMemory);
		clearMemory.setOnClickListener(this);
		mView.findViewById(R.id.msgPush).setOnClickListener(this);
		txtMsgPush = (TextView) mView.findViewById(R.id.txtMsgPush);
		mView.findViewById(R.id.btnConvenientTools).setOnClickListener(this);
		return mView;
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		Intent intent;
		switch (vId) {
		// 消息中心
		case R.id.btnMsgCenter:
			// The message center also accepts local users, while modifyInfo, modifyPwd and
			// feedback need isLogin and start loginFlow for anyone else.
			if (UserData.getUser().isLogin()||UserData.getUser().isLocal()) {
				intent = new Intent(context, BusinessMsgCenterActivity.class);
				context.startActivity(intent);
			} else {
				// When offline, this entry uses createNetworkSet, whose wording differs from
				// createNetworkAlertDialog used by the other entries.
				if (CommonUtil.haveInternet(context)) {
					CommonUtil.toast(context,
							context.getString(R.string.unLoginContent));
					intent = new Intent(context, BusinessLoginRegActivity.class);
					context.startActivity(intent);
				} else {
					createNetworkSet();
				}
			}
			break;
		// 修改信息
		case R.id.modifyInfo:
			if (CommonUtil.haveInternet(context)) {
				if (UserData.getUser().isLogin()) {
					intent = new Intent(context,
							BusinessUserInfoPreviewActivity.class);
					context.startActivity(intent);
				} else {
					((BusinessActivity) delegate.getContext()).loginFlow(
							"重新自动登录中,请稍后...", true, false, true);
				}
			} else {
				createNetworkAlertDialog();
			}
			break;
		// 修改密码
		case R.id.modifyPwd:
			if (CommonUtil.haveInternet(context)) {
				if (UserData.getUser().isLogin()) {
					intent = new Intent(context,
							BusinessUserInfoModifyActivity.class);
					// Passes the id of the password layout as the "Action" extra together with the
					// page title.
					intent.putExtra("Action", R.id.userPWDLay);
					intent.putExtra("Title", "密码设置");
					context.startActivity(intent);
				} else {
					((BusinessActivity) delegate.getContext()).loginFlow(
							"重新自动登录中,请稍后...", true, false, true);
				}
			} else {
				createNetworkAlertDialog();
			}
			break;
		// 退出用户
		case R.id.logout:
			CommonUtil.showChooiceDialog(context, "提示", "确定注销此帐号?", "确定",
					"取消", null, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Runs only when the user confirms; cancelling leaves everything
							// unchanged.
							UserData.logout(delegate.getContext());
							ActionSetMsgCount actionSetMsgCount = (ActionSetMsgCount) delegate
									.getContext();
							// Only UNREAD_MSG_NUM is zeroed before the host recounts; NEW_MSG_NUM
							// keeps its value.
							BusinessStatic.UNREAD_MSG_NUM = 0;
							actionSetMsgCount.setMsgCount();
							logRegLay.setVisibility(View.VISIBLE);
							logoutLay.setVisibility(View.GONE);
							txtMsgNum.setVisibility(View.GONE);
						}
					}, null);
			break;
		// 登录注册
		case R.id.loginReg:
			if (CommonUtil.haveInternet(context)) {
				// Started with request code 0; onActivityResult refreshes the host count when it
				// gets RESULT_CODE_REGISTER_DONE.
				intent = new Intent(context, BusinessLoginRegActivity.class);
				((Activity) context).startActivityForResult(intent, 0);
			} else {
				createNetworkAlertDialog();
			}
			break;
		// 便民工具
		case R.id.btnConvenientTools:
			// Opens without any login or network check.
			intent = new Intent(context, BusinessWebviewActivity.class);
			intent.putExtra("fromSetting", true);
			intent.putExtra("cloudShopURL", "http://tools.example/CC/index.html");
			context.startActivity(intent);
			break;

		// 获取实体卡
		case R.id.btnPhysicalCard:
			intent = new Intent(context, BusinessPhysicalCardActivity.class);
			context.startActivity(intent);
			break;
		// 意见反馈
		case R.id.feedback:
			if (CommonUtil.haveInternet(context)) {
				if (UserData.getUser().isLogin()) {
					intent = new Intent(context, BusinessFeedbackActivity.class);
					context.startActivity(intent);
				} else {
					((BusinessActivity) delegate.getContext()).loginFlow(
							"重新自动登录中,请稍后...", true, false, true);
				}
			} else {
				createNetworkAlertDialog();
			}
			break;
		// 推送
		case R.id.msgPush:
			// The same intent serves both starting and stopping the service.
			final Intent serviceIntent = new Intent(context, LocalService.class);
			// Picks the dialog by the cached msgPushStatus, which onAppear or the last confirmed
			// dialog set.
			if (!msgPushStatus) {
				CommonUtil.showChooiceDialog(context, "提示",
						context.getString(R.string.pushMsg_OpenContent), "确定",
						"取消", null, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								txtMsgPush
										.setBackgroundResource(R.drawable.msgpush_on);
								msgPushStatus = true;
								context.startService(serviceIntent);
								SharedPreferences.Editor editor = sp.edit();
								// The stored "toCreateMsgPushFirst" flag follows the user's
								// choice: true here, false when push is turned off.
								editor.putBoolean("toCreateMsgPushFirst", true);
								editor.commit();
							}
						}, null);
			} else {
				CommonUtil.showChooiceDialog(context, "提示",
						context.getString(R.string.pushMsg_CloseContent), "确定",
						"取消", null, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								SharedPreferences.Editor editor = sp.edit();
								editor.putBoolean("toCreateMsgPushFirst", false);
								editor.commit();
								// The static LocalService.toReStart flag is cleared before
								// stopService is called.
								LocalService.toReStart = false;
								msgPushStatus = false;
								txtMsgPush
										.setBackgroundResource(R.drawable.msgpush_off);
								context.stopService(serviceIntent);
							}
						}, null);
			}
			break;
		// 清理缓存
		case R.id.clearMemory:
			// A null tag, which is what the button has before the first size result arrives, is
			// not "empty", so the dialog still appears.
			if (!"empty".equals(v.getTag())) {
				CommonUtil.showChooiceDialog(context, "提示",
						"清理缓存后,会员卡大图将被删除，确定清理吗?", "确定", "取消", null,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// Shows the progress window only when its state reads 0, so it is
								// never shown twice.
								if (progress.getState() == 0) {
									progress.showProgress();
								}

								// This local list hides the field and is built from
								// CARD_RULES_EXIST at the moment of confirming.
								List<String> picURL = new ArrayList<String>();
								for (CardRuleData data : CardRuleData.CARD_RULES_EXIST) {
									picURL.add(data.getBigImageUrl());
								}
								// Success returns through onDataFinish as
								// DONE_CARD_DELETE_BIGIMAGE; an error code reaches the Handler
								// through onDataError.
								cardService.deletePicture(picURL);
							}
						}, null);
			}
			break;
		// 新人教程
		case R.id.newUserTeach:
			intent = new Intent(context, NewUserActivity.class);
			context.startActivity(intent);
			break;
		// 用户协议
		case R.id.agreement:
			intent = new Intent(context, ProductionInfoActivity.class);
			// PageAction 2 opens the agreement page with the button turned off; the about page
			// below uses PageAction 1 without that extra.
			intent.putExtra("PageAction", 2);
			intent.putExtra("Button", false);
			context.startActivity(intent);
			break;
		// 关于我们
		case R.id.aboutus:
			intent = new Intent(context, ProductionInfoActivity.class);
			intent.putExtra("PageAction", 1);
			context.startActivity(intent);
			break;
		// 检查更新
		case R.id.versionUpdate:
			// Shown with no state check, unlike the clear-cache path.
			progress.showProgress();
			// A new service instance for each check, still with this as its listener.
			BusinessCardService cardSer = new BusinessCardService(this);
			// Stored versions, with the given defaults when the keys are missing.
			int dbversion = sp.getInt("dbversion", 61);
			int citylistversion = sp.getInt("citylistversion", 1);
			// If either coordinate is empty, both are sent as 0.0; otherwise both stored strings
			// are parsed.
			if (sp.getString("Latitude", "").equals("")
					|| sp.getString("Longitude", "").equals("")) {
				cardSer.requireInit(dbversion, citylistversion, 0.0, 0.0);
			} else {
				cardSer.requireInit(dbversion, citylistversion,
						Double.valueOf(sp.getString("Latitude", "")),
						Double.valueOf(sp.getString("Longitude", "")));
			}
			break;
		default:
			break;
		}
	}

	private void createNetworkAlertDialog() {
		CommonUtil.showChooiceDialog(context, "温馨提示",
				"此操作需要网络支持！当前无法连接到网络，是否进行网络设置？", "设置", "取消", null,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						context.startActivity(new Intent(
								android.provider.Settings.ACTION_WIRELESS_SETTINGS));
					}
				}, null);
	}

	@Override
	public void onDisappear() {
		// progress only exists after onCreate, so it is checked for null first.
		if (progress != null)
			progress.dismissProgress();

		super.onDisappear();
	}

	@Override
	public void onDataFinish(int dataTypeID, BusinessDataList theDatas,
			Bundle extras) {
		super.onDataFinish(dataTypeID, theDatas, extras);
		// 缓存清理函数
		if (dataTypeID == DONE_CARD_DELETE_BIGIMAGE) {
			handler.sendEmptyMessage(dataTypeID);
			// 获取缓存大小
		} else if (dataTypeID == DONE_GET_PICTURESIZE) {
			// The size is boxed as a Double to match the cast in handleMessage.
			Message msg = new Message();
			msg.obj = extras.getDouble("size");
			msg.what = dataTypeID;
			handler.sendMessage(msg);
			// 客户端下载函数
		} else {
			final String cUrl = extras.getString("URL");
			final String[] tips = extras.getStringArray("Tips");
			// When "Client_Update" is false or missing, the "latest version" toast is shown.
			if (extras.getBoolean("Client_Update")) {
				final String showVersion = extras.getString("NewVersion");
				// 载入版本号
				float loadVersion = Float.valueOf(CommonUtil.replaceIndex(3,
						showVersion, ""));
				// 本地版本号
				float nativeVersion = Float.valueOf(CommonUtil.replaceIndex(3,
						"3.1.4", ""));
				// 载入版本号大于本地版本号
				if (loadVersion > nativeVersion) {
					// Posted as a Runnable, so this path dismisses the progress window itself and
					// opens the dialog without going through handleMessage.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (progress != null)
								progress.dismissProgress();
							CommonUtil.showChooiceDialog(context,
									showVersion + "版本发布", "发现有更新的版本,是否需要升级?",
									"更新", "取消", null,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// must is false, so the update can be skipped.
											startClientDownLoad(cUrl, tips,
													false);
										}
									}, null);
						}
					});
				} else {
					// A server version equal to or lower than the local one counts as up to date.
					handler.sendEmptyMessage(0);
				}
			} else {
				handler.sendEmptyMessage(0);
			}
		}
	}

	private void startClientDownLoad(String cUrl, String[] tips, boolean must) {
		// Started with request code 1 and carries the URL, the tips and the must flag.
		Intent intent = new Intent(context, ClientUpdateActivity.class);
		intent.putExtra("CLIENT_URL", cUrl);
		intent.putExtra("CLIENT_TIP", tips);
		intent.putExtra("UPDATE_MUST", must);
		((Activity) context).startActivityForResult(intent, 1);
	}

	@Override
	public void onDataError(int errorCode, String errorMessage, Bundle extras) {
		// The error code is used directly as the message what; every error dismisses the progress,
		// but only codes matched in handleMessage show a toast.
		handler.sendEmptyMessage(errorCode);
		super.onDataError(errorCode, errorMessage, extras);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked, so any result with RESULT_CODE_REGISTER_DONE refreshes the
		// host count.
		if (resultCode == Constant.RESULT_CODE_REGISTER_DONE) {
			// 设置消息数
			ActionSetMsgCount actionSetMsgCount = (ActionSetMsgCount) delegate
					.getContext();
			actionSetMsgCount.setMsgCount();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSingleImageFinish(int imageID, int imageTypeID,
			Bitmap bigImage, Bitmap smallImage) {

	}

	@Override
	public void onCardsVersionChecked(boolean needsUpdate,
			String updateCardsUrl) {

	}

	/**
	 * Does the same as createNetworkAlertDialog but with a different message, and is used only by
	 * the message center entry.
	 */
	private void createNetworkSet() {
		CommonUtil.showChooiceDialog(context, "温馨提示",
				"抱歉无法连接到网络！是否设置网络连接？", "设置", "取消", null,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						context.startActivity(new Intent(
								android.provider.Settings.ACTION_WIRELESS_SETTINGS));

					}
				}, null);
	}
}
