/*
 * Base activity that takes data and error callbacks from the card and user services. It writes
 * card changes into the local database and card state, then shows the results through one Handler.
 * onDataFinish branches on the data type. Card add, modify and delete results go to DBHelp, and
 * each is followed by ColumnAndCloudShopRequire. The column and cloud-shop results are handled by
 * later branches, which tag the cards and refresh mAction. Lifecycle calls are passed on to
 * mAction when it is set. loginFlow starts a login from the stored credentials, and the handler
 * turns its outcome into toasts and closes the login window.
 */
package com.cybetia.card.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cybetia.card.R;
import com.cybetia.card.action.ActionView;
import com.cybetia.card.listener.BusinessDataListener;
import com.cybetia.card.service.BusinessCardService;
import com.cybetia.card.service.BusinessUserService;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.util.CommonUtil;
import com.cybetia.card.util.DBHelp;
import com.cybetia.card.util.LoginWindowProgress;
import com.cybetia.card.util.UpdateWindowProgress;
import com.cybetia.card.util.WindowProgress;
import com.cybetia.card.vo.BusinessDataList;
import com.cybetia.card.vo.CardRuleData;
import com.cybetia.card.vo.CityData;
import com.cybetia.card.vo.CloudShopData;
import com.cybetia.card.vo.MyJSONObject;
import com.cybetia.card.vo.UserData;
import com.cybetia.widget.custom.CustomDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public abstract class BusinessActivity extends Activity implements ContextDelegate,
		BusinessDataListener {

	/**
	 * Views of the download dialog inflated for HAVE_CARDS_UPDATE; they stay null until that
	 * message arrives, so PROGRESS_CARDS_UPDATE checks bar before using them.
	 */
	private TextView txtCurrent;
	private TextView txtPercent;
	private ProgressBar bar;
	/**
	 * count is the kilobytes shown so far and maxCount the total in kilobytes, rounded up;
	 * PROGRESS_CARDS_UPDATE uses maxCount to turn a percentage into kilobytes.
	 */
	private int count = 0;
	private int maxCount;

	protected static final int SYSTEM_TOAST = 1;
	protected static final int SYSTEM_FORCE_REFRESH = 2;
	protected WindowProgress progress;
	protected LoginWindowProgress loginProgress;
	private UpdateWindowProgress updateProgress;
	protected ActionView mAction;
	protected DBHelp dbHelp;
	/**
	 * Kept as a field, not a local, because the Runnables posted in the DONE_CARDS_UPDATE_ADD
	 * branch read it later, when they run on the handler.
	 */
	private List<CardRuleData> datas;
	private CustomDialog dialog;
	protected List<CloudShopData> currentHaveCloudShop;
	protected List<CloudShopData> currentNoCloudShop;
	protected String content = null;// 自动登录提示内容
	/**
	 * Built in the delete branch and read by a posted Runnable, so it must outlive the call; it is
	 * reset to null on each delete so an old message is never toasted again.
	 */
	private StringBuffer deleteContent;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// dbHelp is set before the recreate check, so it is already assigned if the code after
		// finish() still runs.
		dbHelp = DBHelp.getDBHelper(this);
		if (null != savedInstanceState) {
			// 被系统回收后重建，重新从初始化页面启动
			Intent intent = new Intent(this,
					BusinessInitActivity.class);
			startActivity(intent);
			finish();
		}
		// requestWindowFeature only takes effect before content is set, so subclasses must call
		// super.onCreate before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (mAction != null)
			mAction.onCreate();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mAction != null)
			mAction.onAppear();
	}

	/**
	 * Shows the register prompt at most once per install. It appears only when no username and
	 * password are stored and toShowLoginView is still true, and the flag is then written as
	 * false.
	 */
	private void showLoginView() {
		SharedPreferences sp = getSharedPreferences("userconfig",
				MODE_PRIVATE);
		String username = sp.getString("username", "");
		String password = sp.getString("password", "");
		boolean toShowLoginView = sp.getBoolean("toShowLoginView", true);
		// Both stored strings default to "", so a user who never saved credentials matches here.
		if (toShowLoginView && "".equals(username) && "".equals(password)) {
			CommonUtil.showChooiceDialog(BusinessActivity.this, "温馨提示",
					"亲，只有注册了e卡包用户才能免费申领会员卡享用折扣哦！", "马上注册", "以后再说", null,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(
									BusinessActivity.this,
									BusinessLoginRegActivity.class);
							startActivity(intent);
						}
					}, null);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("toShowLoginView", false);
			editor.commit();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// dismissProgress only posts to the handler, so the window closes after onStop returns.
		dismissProgress();
		if (mAction != null)
			mAction.onDisappear();
		// When the app has gone to the background, all four getDataFromNet flags are set back to
		// true.
		if (!isAppOnForeground()) {// 表示程序处于后台
			BusinessStatic.getDataFromNet = true;
			BusinessStatic.getDataFromNet_COUPONTAB = true;
			BusinessStatic.getDataFromNet_ACTIVE = true;
			BusinessStatic.getDataFromNet_CLOUDSHOP = true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UserData.loginBrodcast = null;
		dismissProgress();
		if (mAction != null)
			mAction.onDestory();
	}

	/**
	 * 判断该应用程序是否处于前台
	 */
	public boolean isAppOnForeground() {
		// Looks for a running process whose name equals this package and whose importance is
		// IMPORTANCE_FOREGROUND. If the system gives no process list, it returns false.
		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// 该进程的名称
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	public Activity getContext() {
		return this;
	}

	/**
	 * performance the ui if needed.
	 */
	protected void refreshView() {
	}

	/**
	 * Update ui with message.
	 */
	public void sendMessage2UI(String message) {
		if (message != null) {
			Message m = mHandler.obtainMessage();
			m.obj = message;
			m.what = SYSTEM_TOAST;
			mHandler.sendMessage(m);
		}
	}

	/**
	 * Created as a field, so it is tied to the looper of the thread that builds the activity.
	 * Anything posted or sent here runs on that thread, in the order it was queued.
	 */
	protected Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DONE_CARDS_UPDATE_NONE) {// 提示登录
				showLoginView();
			} else if (msg.what == ERROR_CARDS_UPDATE) {
				CommonUtil.showChooiceDialog(BusinessActivity.this, "温馨提示",
						"亲，更新会员卡失败啦！是否重试？", "马上重试", "以后再说", null,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								BusinessCardService cardSer = new BusinessCardService(
										BusinessActivity.this);
								int dbVersion = dbHelp.getCityByName(
										BusinessStatic.CITY_CODE)
										.getContentVersion();
								cardSer.requireCardsUpdate(dbVersion);
							}
						}, null);
			} else if (msg.what == HAVE_CARDS_UPDATE) {
				// Inflates a new progress view for each HAVE_CARDS_UPDATE and rebinds bar and the
				// text views to it, so later progress messages update the newest dialog.
				View view = LayoutInflater.from(BusinessActivity.this).inflate(
						R.layout.cards_update_loading, null);
				bar = (ProgressBar) view.findViewById(R.id.progressBar);
				txtCurrent = (TextView) view.findViewById(R.id.txtCurrent);
				txtPercent = (TextView) view.findViewById(R.id.txtPercent);

				// arg1 is the total bytes, rounded up to whole kilobytes: 2048 gives 2 KB, 2049
				// gives 3 KB.
				if (msg.arg1 % 1024 == 0) {
					maxCount = msg.arg1 / 1024;
				} else
					maxCount = msg.arg1 / 1024 + 1;
				((TextView) view.findViewById(R.id.txtTotal)).setText(maxCount
						+ "KB");
				// The cancel button's listener does nothing, so the dialog normally closes only
				// when progress reaches 100.
				dialog = (CustomDialog) CommonUtil.showChooiceDialog(
						BusinessActivity.this, "更新会员中...", null, "取消", null, view,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
									int whichButton) {
							}
						}, null);
			} else if (msg.what == PROGRESS_CARDS_UPDATE) {
				if (bar != null) {
					// arg1 is a percentage. With maxCount 3 and arg1 50, count is (int) 1.5 = 1
					// KB. The display is capped at maxCount in case rounding goes past it.
					count = (int) (msg.arg1 * maxCount / 100.0);
					if (count > maxCount) {
						txtCurrent.setText(maxCount + "KB");
					} else
						txtCurrent.setText(count + "KB");
					txtPercent.setText(msg.arg1 + "%");
					bar.setProgress(msg.arg1);
					// Reaching exactly 100 resets count and closes the dialog; a final value that
					// skips 100 leaves it open.
					if ((msg.arg1 == 100) && (dialog != null)) {
						count = 0;
						dialog.dismiss();
					}
				}
			} else if (msg.what == SYSTEM_TOAST) {
				if (progress != null) {
					progress.dismissProgress();
				}
				CommonUtil.toast(BusinessActivity.this, (String) msg.obj);
			} else if (msg.what == SYSTEM_FORCE_REFRESH) {
				if (msg.obj != null) {
					CommonUtil.toast(BusinessActivity.this, (String) msg.obj);
					// The login window is closed only when the toast text is the message
					// loginFlow's login result stored in content, so other forced refreshes leave
					// it open.
					if (((String) msg.obj).equals(content)
							&& loginProgress != null) {
						loginProgress.dismissProgress();
						BusinessStatic.userLogining = false;
					}
				}
				refreshView();

			} else if (msg.what == ERROR_USER_LOGIN) {
				if (loginProgress != null) {
					loginProgress.dismissProgress();
					BusinessStatic.userLogining = false;
				}
			}
		}
	};

	/**
	 * Receive the message and show it.
	 */
	public void onDataFinish(int dataType, BusinessDataList dataList, Bundle extra) {
		dismissProgress();
		if (dataType == DONE_CARDS_UPDATE_NONE) {// 信息保存成功，提醒登录
			mHandler.sendEmptyMessage(dataType);
		} else if (dataType == HAVE_CARDS_UPDATE) {
			Message msg = new Message();
			msg.what = dataType;
			// The HAVE and PROGRESS branches need a non-null extra, holding totalByte and count,
			// and pass those ints to the handler in arg1.
			msg.arg1 = extra.getInt("totalByte");
			mHandler.sendMessage(msg);
		} else if (dataType == PROGRESS_CARDS_UPDATE) {
			Message msg = new Message();
			msg.what = dataType;
			msg.arg1 = extra.getInt("count");
			mHandler.sendMessage(msg);
		} else if (dataType == DONE_CARDS_UPDATE_ADD) {
			if (dataList != null) {
				datas = new ArrayList<CardRuleData>();
				// Copies the raw items into the datas field. Each item must be a CardRuleData, or
				// the cast throws.
				for (int i = 0; i < dataList.getDatas().length; i++) {
					CardRuleData c1 = (CardRuleData) dataList.getDatas()[i];
					datas.add(c1);
				}

				/**
				 * 提示新增的会员卡
				 */
				if ((datas.size() > 0) && (datas.size() <= 3)) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							StringBuffer content = new StringBuffer();
							for (int i = 0; i < datas.size(); i++) {
								content.append(datas.get(i).getName());
								if (i == datas.size() - 1) {
									break;
								}
								content.append(",");
							}
							CommonUtil.toast(BusinessActivity.this, "新增"
									+ content + "会员卡");

						}
					});
				} else if (datas.size() > 3) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							String content = datas.get(0).getName() + ","
									+ datas.get(1).getName() + ","
									+ datas.get(2).getName();
							CommonUtil.toast(BusinessActivity.this, "新增"
									+ content + "等" + datas.size() + "张会员卡");
						}
					});
				}
				if (datas.size() != 0) {
					// Shown only for cards to add, as only then is it dismissed below.
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							updateProgress = new UpdateWindowProgress(
									BusinessActivity.this);
							updateProgress.showProgress();

						}
					});
					// Store the new cards, then reload the cached card list from the database and
					// request fresh column and cloud-shop data that depends on it.
					dbHelp.insertOrUpdate(datas);
					dbHelp.getAllExistCards(CardRuleData.CARD_RULES_EXIST);
					ColumnAndCloudShopRequire();
					// This is queued after the show Runnable, so on the handler the update window
					// always opens before it is closed.
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							if (updateProgress != null) {
								updateProgress.dismissProgress();
							}
							if (mAction != null)
								mAction.refreshView();
						}
					});
					// Sends DONE_CARDS_UPDATE_NONE to the handler, so after new cards are added
					// the one-time register prompt may follow.
					mHandler.sendEmptyMessage(DONE_CARDS_UPDATE_NONE);
				}
			}
		} else if (dataType == DONE_CARDS_UPDATE_MODIFY) {// 更新数据库
			if (dataList != null) {
				// A local list, unlike the add branch, because no posted Runnable reads it.
				List<CardRuleData> datas = new ArrayList<CardRuleData>();
				for (int i = 0; i < dataList.getDatas().length; i++) {
					CardRuleData c1 = (CardRuleData) dataList.getDatas()[i];
					datas.add(c1);
				}

				if (datas.size() != 0) {
					dbHelp.updateCardDB(datas);
					dbHelp.getAllExistCards(CardRuleData.CARD_RULES_EXIST);
					ColumnAndCloudShopRequire();
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							if (mAction != null)
								mAction.refreshView();
						}
					});
				}
			}

		} else if (dataType == DONE_CARDS_UPDATE_DELETE) {// 删除会员卡
			if (extra != null) {
				// DeleteCardList must be a comma-separated list of integer rids; each one is
				// parsed and compared with the rids of the cached cards.
				String[] datas = extra.getString("DeleteCardList").split(",");
				if (datas.length != 0) {
					List<String> deleteNames = new ArrayList<String>();
					// Names are collected before deleteCards runs, while the cached list still
					// holds the cards, so the toast can name them.
					for (CardRuleData item : CardRuleData.CARD_RULES_EXIST) {
						for (int i = 0; i < datas.length; i++) {
							if (item.getRid() == Integer.valueOf(datas[i])) {
								deleteNames.add(item.getName());
								break;
							}
						}
					}
					dbHelp.deleteCards(datas);
					deleteContent = null;
					if (deleteNames != null && deleteNames.size() > 0) {
						deleteContent = new StringBuffer();
						// Same naming rule as for added cards: up to three names in full,
						// otherwise the first three followed by the "and others" suffix.
						if (deleteNames.size() <= 3) {
							for (int i = 0; i < deleteNames.size(); i++) {
								deleteContent.append(deleteNames.get(i));
								if (i != deleteNames.size() - 1) {
									deleteContent.append(",");
								}
							}
							deleteContent.append("会员卡已下架。");
						} else {
							deleteContent.append(deleteNames.get(0) + ","
									+ deleteNames.get(1) + ","
									+ deleteNames.get(2) + "等会员卡已下架。");
						}
						System.out.println("content:" + deleteContent.toString());
					}
					// The cache is reloaded only after the delete, so the removed cards drop out
					// of CARD_RULES_EXIST before the column and cloud-shop request.
					dbHelp.getAllExistCards(CardRuleData.CARD_RULES_EXIST);
					ColumnAndCloudShopRequire();
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							if (deleteContent != null) {
								CommonUtil.toast(BusinessActivity.this,
										deleteContent.toString());
							}
							if (mAction != null)
								mAction.refreshView();
						}
					});
				}
			}
		} else if (dataType == DONE_CARDS_UPDATE) {

			if (extra != null) {
				// Stores the city's content version, or -1 if the extra lacks it. The downloaded
				// DB version is then saved as dbversion in preferences.
				int cityContentVersion = extra.getInt("CityContentVersion", -1);
				CityData cityData = new CityData(BusinessStatic.CITY_CODE, "",
						0, cityContentVersion);
				dbHelp.updateCity(cityData);
			}

			SharedPreferences.Editor editor = getSharedPreferences(
					"userconfig", MODE_PRIVATE)
					.edit();
			editor.putInt("dbversion", BusinessStatic.NewDB_VERSION);
			editor.commit();
		}

		else if (dataType == DONE_INIT_REQUIRE) {
			// Needs a non-null extra. When HaveNewDB is true, the new DB version and the DB and
			// image URLs are kept in BusinessStatic.
			if (extra.getBoolean("HaveNewDB")) {// 有新版本
				BusinessStatic.NewDB_VERSION = extra.getInt("NewDBVersion");
				BusinessStatic.NewDB_VERSION_URL = extra.getString("NewDBUrl");
				BusinessStatic.NewImage_URL = extra.getString("NewImgUrl");
			}
		}

		else if (dataType == DONE_GET_CLOUDSHOP_NO_DATA) {// 清空云店标签
			// With no cloud-shop data, the tag is cleared in memory and, through
			// updateCloudShopAll, in the database.
			CardRuleData.setCloudShopTag(null);
			dbHelp.updateCloudShopAll();
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (mAction != null)
						mAction.refreshView();
				}
			});
		} else if (dataType == DONE_GET_CLOUDSHOP) {// 获得云店地址
			if (dataList != null) {
				List<CloudShopData> lists = new ArrayList<CloudShopData>();
				for (int i = 0; i < dataList.getDatas().length; i++) {
					lists.add((CloudShopData) dataList.getDatas()[i]);
				}
				CardRuleData.setCloudShopTag(lists);
				// cards is the same list object as lists, so the removals below also shrink lists.
				List<CloudShopData> cards = lists;
				List<CloudShopData> preCards = dbHelp.getCardIdByCloudShop();

				// 去掉新旧列表中相同的云店，剩下的分别为新增和已失效的
				for (int i = cards.size() - 1; i >= 0; i--) {
					for (int j = preCards.size() - 1; j >= 0; j--) {
						if (cards.get(i).getRid() == preCards.get(j).getRid()
								&& cards.get(i).getUrl()
										.equals(preCards.get(j).getUrl())) {
							cards.remove(i);
							preCards.remove(j);
							break;
						}
					}
				}
				currentHaveCloudShop = cards;
				currentNoCloudShop = preCards;

				// The database is updated on a separate thread: entries that are gone are written
				// with 0, new ones with 1. refreshView is posted without waiting for this thread.
				new Thread() {
					public void run() {
						System.out.println("update");
						if (currentNoCloudShop.size() > 0) {
							dbHelp.updateCloudShop(currentNoCloudShop, 0);
						}
						if (currentHaveCloudShop.size() > 0) {
							dbHelp.updateCloudShop(currentHaveCloudShop, 1);
							System.out.println("updateOK");
						}

					}
				}.start();

			}
			this.mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (mAction != null)
						mAction.refreshView();
				}
			});
		} else if (dataType == DONE_CARD_COLUMN) {
			// Each column sends comma-separated rids and reasons that are matched by position. A
			// pair is applied only when both strings are non-empty and the counts match; otherwise
			// a message is printed.
			String rc = extra.getString("RecommendRids");

			if (rc != null && !"".equals(rc)) {// rid
				String rr = extra.getString("RecommandReasonList");// reason

				if (rr != null && !"".equals(rr)) {
					String[] recommedReasons = rr.split(",");
					String[] recommedRids = rc.split(",");

					if (recommedRids.length == recommedReasons.length) {
						CardRuleData.resetCardColumnStatus(
								CardRuleData.COLUMN_RECOMMEND,
								recommedRids, recommedReasons);
					} else {
						System.out
								.println("The recommedRids's length isn't equals recommedReasons's!");
					}
				}
			}
			String hc = extra.getString("HotRids");// 热销卡rid
			if (hc != null && !"".equals(hc)) {
				String[] hotRids = hc.split(",");
				String hr = extra.getString("HotReasonList");
				if (hr != null && !"".equals(hr)) {
					String[] hotReasons = hr.split(",");
					if (hotRids.length == hotReasons.length) {
						CardRuleData.resetCardColumnStatus(
								CardRuleData.COLUMN_HOT, hotRids,
								hotReasons);
					} else {
						System.out
								.println("The hotRids's length isn't equals hotReasons's!");
					}
				}
			}

			String nc = extra.getString("NewestRids");
			if (nc != null && !"".equals(nc)) {
				String[] newestRids = nc.split(",");
				String nr = extra.getString("NewReasonList");
				if (nr != null && !"".equals(nr)) {
					String[] newReasons = nr.split(",");
					if (newestRids.length == newReasons.length) {
						CardRuleData.resetCardColumnStatus(
								CardRuleData.COLUMN_NEWEST, newestRids,
								newReasons);
					} else {
						System.out
								.println("The newestRids's length isn't equals newReasons's!");
					}
				}
			}
			// The full sort order sends only rids, so reasons are passed as null.
			String ac = extra.getString("SortList");// all排列顺序
			if (ac != null && !"".equals(ac)) {
				String[] allSortRids = ac.split(",");
				CardRuleData.resetCardColumnStatus(CardRuleData.COLUMN_ALL,
						allSortRids, null);
			}

			// Coupons must be present in extra, because it is split with no null check. The
			// updated cached cards are then saved on a low-priority thread.
			CardRuleData.setCouponTag(extra.getString("Coupons").split(","));
			new Thread() {
				@Override
				public void run() {
					this.setPriority(Thread.MIN_PRIORITY);
					dbHelp.updateCardDB(CardRuleData.CARD_RULES_EXIST);
				};
			}.start();

			this.mHandler.post(new Runnable() {

				@Override
				public void run() {

					if (mAction != null)
						mAction.refreshView();
				}
			});
		} else if (dataType == DONE_USER_LOGIN
				|| dataType == DONE_USER_LOGIN_NATIVE) {// 自动登录结果提醒并刷新界面
			// After any login result, all four getDataFromNet flags are set to true. The result
			// text is stored in content so the handler can tell this toast apart and close the
			// login window.
			BusinessStatic.getDataFromNet = true;
			BusinessStatic.getDataFromNet_COUPONTAB = true;
			BusinessStatic.getDataFromNet_ACTIVE = true;
			BusinessStatic.getDataFromNet_CLOUDSHOP = true;
			Message msg = mHandler.obtainMessage();
			msg.what = SYSTEM_FORCE_REFRESH;
			if (dataType == DONE_USER_LOGIN) {
				content = "自动登录成功";
			} else if (dataType == DONE_USER_LOGIN_NATIVE) {
				content = "自动登录失败,当前处于离线状态...";
			}
			msg.obj = content;
			mHandler.sendMessage(msg);
		}

	}

	@Override
	public void onDataError(int errorType, String message, Bundle extra) {
		// Login errors only close the login window through the handler. Other errors toast their
		// message unless the type is ERROR_CARD_USE, and then close the general progress window.
		if (errorType == ERROR_USER_LOGIN) {
			mHandler.sendEmptyMessage(errorType);
		} else {
			if ((message != null)
					&& (errorType != ERROR_CARD_USE)) {
				sendMessage2UI(message);
			}
			dismissProgress();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (this.mAction != null) {
			this.mAction.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The login window is created once and reused; the general progress window, by contrast, is
	 * dropped when dismissed.
	 */
	public void showLoginProgress() {
		if (loginProgress == null) {
			loginProgress = new LoginWindowProgress(this);
		}
		loginProgress.showProgress();
	}

	/**
	 * Show progress with window messages. You can override this function to
	 * disable it.
	 */
	public void showProgress() {
		if (progress == null) {
			progress = new WindowProgress(this);
		}
		progress.showProgress();
	}

	/**
	 * Hide progress with window messages.You can override this function to
	 * disable it.
	 */
	public void dismissProgress() {
		// Posted so it can be called from any thread. Setting progress to null makes the next
		// showProgress build a new window.
		this.mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (progress != null) {
					progress.dismissProgress();
					progress = null;
				}
			}
		});
	}

	public void finishSelf() {
		finish();
	}

	/**
	 * 登录流程(飘屏提示),openRegLogPage为true且本地没有账号时打开登录注册界面
	 */
	public void loginFlow(String hint, boolean needProgress,
			boolean needLocalUserDate, boolean openRegLogPage) {

		SharedPreferences sp = getSharedPreferences("userconfig",
				MODE_PRIVATE);
		String username = sp.getString("username", "");
		String password = sp.getString("password", "");
		BusinessCardService cardSer = new BusinessCardService(this);

		if (!("".equals(username)) && !("".equals(password))) {
			if (hint != null)
				sendMessage2UI(hint);
			if (needProgress)
				showProgress();
			BusinessUserService userSer = new BusinessUserService(this);
			// When asked, cached user JSON is parsed before the network login starts. A parse
			// failure is only printed and the login still goes ahead.
			if (needLocalUserDate) {
				String localUserData = sp.getString("userdata", "");
				if (!"".equals(localUserData)) {
					try {
						userSer.parseUserData(username, password,
								new MyJSONObject(localUserData));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			// The login window opens only for a silent login (no hint), with internet access,
			// while the user is not logged in. userLogining stays true until the handler closes
			// that window.
			if (hint == null) {
				if (CommonUtil.haveInternet(BusinessActivity.this)) {
					if (!UserData.getUser().isLogin()) {
						showLoginProgress();
						BusinessStatic.userLogining = true;
					}
				}
			}
			userSer.userLogin(BusinessActivity.this, username, password);
		} else {
			if (openRegLogPage) {
				sendMessage2UI("请您先登录或注册...");
				Intent intent = new Intent(this,
						BusinessLoginRegActivity.class);
				this.startActivity(intent);
			}
		}
		cardSer.cardColumnRequire();// 栏目组存在请求
		cardSer.getCloudShop();// 云店请求
	}

	/**
	 * 请求栏目组和云店数据
	 */
	public void ColumnAndCloudShopRequire() {
		// A new BusinessCardService is made for each call; this sends the same two requests as the
		// end of loginFlow.
		BusinessCardService cardSer = new BusinessCardService(this);
		cardSer.cardColumnRequire();// 栏目组存在请求
		cardSer.getCloudShop();// 云店请求
	}
}
