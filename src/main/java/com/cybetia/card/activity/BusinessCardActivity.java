/*
 * Hosts a tabbed home screen for membership cards. Five bottom buttons swap one of five lazily
 * built action objects into a shared container, and the current one is kept in mAction so
 * refreshView can forward to it. On creation it shows an optional push message dialog from the
 * launching intent and opens the card bag tab. It then starts a background thread that requests
 * card updates, reports stored card usage, runs the login flow and listens for connectivity
 * changes. Results come back through onDataFinish, onDataError and onSingleImageFinish and are
 * moved to the UI thread by posting to handler, while static counters in BusinessStatic drive the
 * message banner and the unread badge.
 */
package com.cybetia.card.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cybetia.card.R;
import com.cybetia.card.action.ActionSetMsgCount;
import com.cybetia.card.action.BusinessCardsBagAction;
import com.cybetia.card.action.BusinessCardsFavAction;
import com.cybetia.card.action.BusinessCircumAction;
import com.cybetia.card.action.BusinessCouponAction;
import com.cybetia.card.action.BusinessSettingAction;
import com.cybetia.card.listener.CardImageListener;
import com.cybetia.card.service.BusinessCardService;
import com.cybetia.card.service.CardImageDownLoadHandler;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.util.CommonUtil;
import com.cybetia.card.util.Constant;
import com.cybetia.card.util.DBHelp;
import com.cybetia.card.util.MsgDBHelp;
import com.cybetia.card.vo.ActiveInfoData;
import com.cybetia.card.vo.BusinessDataList;
import com.cybetia.card.vo.CardRuleData;
import com.cybetia.card.vo.PushMsgData;
import com.cybetia.card.vo.UserData;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives clicks for all tab buttons and the banner, the message count callback from the tab
 * actions, and the image download callback for the push dialog picture.
 */
public class BusinessCardActivity extends BusinessActiveInfoJumpActivity implements
		View.OnClickListener, ActionSetMsgCount, CardImageListener {
	private ViewGroup mainLay;

	private RelativeLayout msgLay;
	
	/**
	 * Message code posted by onSingleImageFinish and matched in handler to set the dialog picture.
	 */
	private int DONE_GET_IMAGE = 9998;

	private BusinessCardsFavAction cardsFavAction;

	/**
	 * Cleared on every click and set only when switching into the message tab.
	 */
	private boolean isInMsgCenter = false;

	private TextView txtContent;
	private TextView txtMsgCount;

	private BusinessCardsBagAction cardsBagAction;

	private BusinessCircumAction msgCenterAction;

	private BusinessSettingAction settingAction;

	private BusinessCouponAction couponAction;

	private Button cardsBagBt, cardsFavBt, cardsMsgBt, cardsMoreBt,cardsPhyBt;

	/**
	 * firstNotToToast lets the connectivity receiver ignore its first broadcast. result and
	 * readDataFromDB record whether the pushed card was found and whether it came from the local
	 * database; handler reads both.
	 */
	private boolean firstNotToToast = true,result=false,readDataFromDB=false;

	private MsgDBHelp msgDBHelp;
	
	private int cardId;
	private CardRuleData cardRuleData;
	
	private Bitmap image;
	private ImageView imgPic;
	
	private PushMsgData pushMsgData;
	
	/**
	 * Starts at 0, which matches none of the tab constants, because onCreate opens the bag without
	 * setting it. The first tap on the bag button therefore still rebuilds the bag.
	 */
	private int currentTab;
	/**
	 * Compared with currentTab so that a tap on the tab already shown does nothing.
	 */
	private int TabFav=1,TabMsg=2,TabHome=3,TabCou=4,TabMore=5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cards);
		// Must run first, because every later step uses msgLay, mainLay, the buttons or msgDBHelp.
		initView();
		toShowMsgDialog();
		showCardsBag();
		// Background work starts last, after the views it may refresh already exist.
		otherOperation();
		
		//显示新增城市的toast
		showNewCityToast();
	}


	/**
	 * Builds a one-time toast from the static list of newly added cities, then clears the list so
	 * the toast is not shown again. Up to three names are joined with commas, so A and B give
	 * "A,B". With more names only the first three are listed plus the total, so five names show
	 * three of them and 5. An empty list shows nothing but is still cleared.
	 */
	private void showNewCityToast() {
		if (BusinessStatic.newCityName!=null) {
			if (BusinessStatic.newCityName.size()>0&&BusinessStatic.newCityName.size()<=3) {
				StringBuffer content=new StringBuffer();
				for (int i=0;i<BusinessStatic.newCityName.size();i++) {
					content.append(BusinessStatic.newCityName.get(i));
					// Stops before the last name so no trailing comma is added.
					if (i==BusinessStatic.newCityName.size()-1) {
						break;
					}
					content.append(",");
				}
				CommonUtil.toast(BusinessCardActivity.this, "新增"+content+"城市");
			}else if (BusinessStatic.newCityName.size()>3) {
				String content=BusinessStatic.newCityName.get(0)+","+BusinessStatic.newCityName.get(1)+","+BusinessStatic.newCityName.get(2);
				CommonUtil.toast(BusinessCardActivity.this, "新增"+content+"等"+BusinessStatic.newCityName.size()+"个城市");
			}
			BusinessStatic.newCityName=null;
		}
	}


	/**
	 * other operation here
	 */
	private void otherOperation() {
		// Network and database work run off the UI thread. Looper.prepare gives this thread a
		// message loop for any handlers created during that work.
		new Thread() {
			public void run() {
				super.run();
				Looper.prepare();
				BusinessCardService cardSer=new BusinessCardService(BusinessCardActivity.this);
				// The update request carries the content version stored in the database for the
				// current city.
				int dbVersion=dbHelp.getCityByName(BusinessStatic.CITY_CODE).getContentVersion();
				cardSer.requireCardsUpdate(dbVersion);
				
				//获取会员卡使用情况，并上报
				SharedPreferences sp=getSharedPreferences("userconfig", MODE_PRIVATE);
				String username=sp.getString("username", "");
				String password=sp.getString("password", "");
				int userId=sp.getInt("userid",0);
				// Usage is reported only when both credentials are stored and the carduse string
				// is not empty. onDataFinish removes carduse after DONE_CARD_USE_TRACK_UPDATE, so
				// the same usage is not sent again.
				if (!"".equals(username)&&!"".equals(password)) {
					String cardUse= sp.getString("carduse", "");
					if (!"".equals(cardUse)) {
						cardSer.postCardUserTrack(userId, username, password, cardUse);
					}
				}
				
				loginFlow(null, false, true, false);
				
				// The login progress window lives on this looper, so it runs until onDestroy quits
				// it; a screen already finishing registers nothing and ends the thread.
				synchronized (BusinessCardActivity.this) {
					if (isFinishing())
						return;
					// Set in the same locked block as otherLooper, so when onDestroy finds the
					// receiver non-null, the looper is also set and can be quit. Holding the
					// activity lock keeps this block and the one in onDestroy from interleaving.
					netWorkBroadcast=new NetWorkBroadcast();
					IntentFilter filter=new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
					registerReceiver(netWorkBroadcast, filter); 
					otherLooper=Looper.myLooper();
				}
				
				// Blocks here handling messages until onDestroy calls quit on otherLooper.
				Looper.loop();
			}
		}.start();
	}


	/**
	 * Also creates msgDBHelp, which setUnreadMsgCount needs as soon as onResume runs.
	 */
	private void initView() {
		msgDBHelp = new MsgDBHelp(this);
		
		findViewById(R.id.btnMsgGone).setOnClickListener(this);
		
		msgLay = (RelativeLayout) findViewById(R.id.msgLay);
		msgLay.setOnClickListener(this);
		txtContent = (TextView) findViewById(R.id.txtContent);
		mainLay = (ViewGroup) findViewById(R.id.mainLay);

		cardsBagBt = (Button) findViewById(R.id.cardsBagBt);
		cardsFavBt = (Button) findViewById(R.id.cardsFavBt);
		cardsMsgBt = (Button) findViewById(R.id.cardsMsgBt);
		cardsMoreBt = (Button) findViewById(R.id.cardsMoreBt);
		txtMsgCount = (TextView) findViewById(R.id.txtMsgCount);
        cardsPhyBt=(Button) findViewById(R.id.cardsPhyBt);
        
		cardsBagBt.setOnClickListener(this);
		cardsFavBt.setOnClickListener(this);
		cardsMsgBt.setOnClickListener(this);
		cardsMoreBt.setOnClickListener(this);
		cardsPhyBt.setOnClickListener(this);
	}


	/**
	 * 推送中心进来显示推送信息对话框
	 */
	private void toShowMsgDialog() {
		// Only a launch carrying a serialized pushMsgData shows the dialog. Its picture arrives
		// later through onSingleImageFinish.
		if (getIntent().getExtras()!=null) {
			pushMsgData=(PushMsgData) getIntent().getSerializableExtra("pushMsgData");
			if (pushMsgData!=null) {
				// createDialog runs before the download request so that imgPic already exists when
				// the bitmap is applied.
				createDialog();				
				List<ActiveInfoData> datas = new ArrayList<ActiveInfoData>();
				ActiveInfoData data = new ActiveInfoData();
				// Wraps the push id and image URL in a single ActiveInfoData, the list form the
				// downloader takes.
				data.setTagId(pushMsgData.getPushId());
				data.setSmallURL(pushMsgData.getImageUrl());
				datas.add(data);
				CardImageDownLoadHandler.sendActiveInfoImageDownLoadRequest(datas, this, IMAGE_TYPE_ACTIVEINFO_BANNER);
			}
		}
	}
	
	/**
	 * Chooses the dialog by skipType. Type 0 only informs the user, and types 1 and 3 look up a
	 * card and open its detail, with 3 also setting fromCouponAction. Types 2 and 4 call
	 * getCouponsOrActivity, with 0 and the user or with 1 and no user. Type 5 opens the skip URL
	 * in BusinessWebviewActivity and closes this screen on either button, and type 6 opens the
	 * skip URL in a browser. Any other value shows no dialog.
	 */
	private void createDialog() {
		int skipType=pushMsgData.getSkipType();
		View view = LayoutInflater.from(this).inflate(R.layout.pushmsg_view, null);
		imgPic=(ImageView) view.findViewById(R.id.imgPic);
		((TextView)view.findViewById(R.id.txtContent)).setText(pushMsgData.getTitle());
		final BusinessCardService cardSer=new BusinessCardService(this);
		switch (skipType) {
		case 0:
			//显示图片，点击“知道了”消失
			CommonUtil.showChooiceDialog(this, pushMsgData.getTitle(),
					null, "知道了", null, view, 
					new android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			},null);
			break;
		case 1:
			//跳转到会员卡
		case 3:
			CommonUtil.showChooiceDialog(this, pushMsgData.getTitle(),
					null, "查看", "关闭", view, new android.content.DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//跳转到查询会员卡的地方
							
							cardId=pushMsgData.getSkipId();
							// cardId is kept in a field because handler later puts it into the
							// detail intent. The in-memory card list is checked first, and a match
							// skips the database read, leaving readDataFromDB unchanged.
							for (CardRuleData item : CardRuleData.CARD_RULES_EXIST) {
								if (cardId==item.getRid()) {
									result=true;
									break;
								}
							}
							
							if (!result) {
								if (progress!=null) {
									progress.showProgress();
								}
								// The database lookup runs on a worker thread. It writes
								// cardRuleData and both flags before posting GET_CARDRULE_FROMDB,
								// so handler reads them only after they are set.
								new Thread() {
									
									public void run() {
										Looper.prepare();											
										Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
										DBHelp dbHelp=DBHelp.getDBHelper(BusinessCardActivity.this);
										cardRuleData=dbHelp.readSingleCardFromDB(cardId);
										if (cardRuleData!=null) {
											readDataFromDB=true;
											result=true;
										}
										// Posted whether or not the card was found. Handler
										// dismisses the progress window and shows a toast when
										// result is false.
										handler.sendEmptyMessage(Constant.GET_CARDRULE_FROMDB);
										Looper.myLooper().quit();
										Looper.loop();
									};
								}.start();
							}else {
								// The card was found in memory, so handler is told at once without
								// showing the progress window.
								handler.sendEmptyMessage(Constant.GET_CARDRULE_FROMDB);
							}
						}
					}, new android.content.DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			break;
		case 2:
			//跳转到优惠券或者活动详情
			CommonUtil.showChooiceDialog(this, pushMsgData.getTitle(),
					null, "查看", "关闭", view, new android.content.DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//跳转到优惠券或者活动详情
							UserData user = UserData.getUser();
							cardSer.getCouponsOrActivity(0, user, pushMsgData.getSkipId());
							
						}
					}, new android.content.DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			break;
		case 4:
			CommonUtil.showChooiceDialog(this, pushMsgData.getTitle(),
					null, "查看", "关闭", view, new android.content.DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//跳转到优惠券或者活动详情
							cardSer.getCouponsOrActivity(1, null, pushMsgData.getSkipId());
							
						}
					}, new android.content.DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
			break;
		case 5:
			CommonUtil.showChooiceDialog(this, pushMsgData.getTitle(),
					null, "查看", "关闭", view, new android.content.DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//跳转到云商店
							Intent intent5=new Intent(BusinessCardActivity.this, BusinessWebviewActivity.class);
							// Passes the skip URL under cloudShopURL together with the fromSetting
							// flag.
							intent5.putExtra("fromSetting", true);
							intent5.putExtra("cloudShopURL",pushMsgData.getSkipUrl());
							startActivity(intent5);
							finish();
						}
					}, new android.content.DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			break;
		case 6:
			CommonUtil.showChooiceDialog(this, pushMsgData.getTitle(),
					null, "查看", "关闭", view, new android.content.DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//跳转到浏览器
							Uri uri = Uri.parse(pushMsgData.getSkipUrl());
							Intent intent6 = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent6);
						}
					}, new android.content.DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
			break;
		}
	}

	@Override
	protected void onResume() {
		// Hides the banner when no new messages remain, then recounts the badge, because counts
		// may have changed while another screen was in front.
		if (BusinessStatic.NEW_MSG_NUM == 0) {
			msgLay.setVisibility(View.GONE);
		}
		setUnreadMsgCount();
		super.onResume();
	}

	/**
	 * 获取界面显示的未读消息数量
	 */
	public void setUnreadMsgCount() {

		// The badge shows new messages plus stored unread ones for the current user id, so 2 new
		// and 3 unread shows 5. It is hidden when the user is neither logged in nor local, or when
		// the sum is 0.
		BusinessStatic.UNREAD_MSG_NUM = msgDBHelp.getUnReadMsgCount(UserData.getUser()
				.getId());
		int count = BusinessStatic.NEW_MSG_NUM + BusinessStatic.UNREAD_MSG_NUM;
		if ((!UserData.getUser().isLogin()&&!UserData.getUser().isLocal())||count==0) {
			txtMsgCount.setVisibility(View.GONE);
		} else {
			txtMsgCount.setVisibility(View.VISIBLE);
			txtMsgCount.setText(count + "");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is matched in onOptionsItemSelected to ask before quitting.
		menu.add(0, 1, 0, "退出").setIcon(R.drawable.quit);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			quitSystem();
			break;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		isInMsgCenter = false;
		switch (v.getId()) {
		// 点击是消息的处理

		case R.id.msgLay:
			// Logged-in or local users open the message center. Other users go to login when
			// online, or get the network settings prompt when offline.
			if (UserData.getUser().isLogin()||UserData.getUser().isLocal()) {
				Intent intent = new Intent(this, BusinessMsgCenterActivity.class);
				startActivity(intent);
			} else {
				if (CommonUtil.haveInternet(this)) {
					CommonUtil.toast(this, getString(R.string.unLoginContent));
					Intent intent = new Intent(this, BusinessLoginRegActivity.class);
					startActivity(intent);
				} else {
					createNetworkSet();
				}
				
			}
			break;
		case R.id.btnMsgGone:
			// Closing the banner also clears homePage_showMSG, so later bag taps and login results
			// keep it hidden.
			BusinessStatic.homePage_showMSG=false;
			msgLay.setVisibility(View.GONE);
			break;
		case R.id.cardsFavBt:
			msgLay.setVisibility(View.GONE);
			if (currentTab!=TabFav) {
				showCardsFav();
			}
			break;
			
		case R.id.cardsPhyBt:
			msgLay.setVisibility(View.GONE);
			if (currentTab!=TabCou) {
				showCouponCards();
			}
			break;
		case R.id.cardsBagBt:
			// Returning to the bag shows the banner again only if new messages exist and the user
			// has not closed it.
			if (BusinessStatic.NEW_MSG_NUM!=0&&BusinessStatic.homePage_showMSG) {
				msgLay.setVisibility(View.VISIBLE);
			}
			if (currentTab!=TabHome) {
				showCardsBag();
				// Set here because showCardsBag leaves currentTab unchanged.
				currentTab=TabHome;
			}
			break;
		case R.id.cardsMsgBt:
			msgLay.setVisibility(View.GONE);
			if (currentTab!=TabMsg) {
				isInMsgCenter = true;
				showMsgCenter();
			}
			break;
		case R.id.cardsMoreBt:
			msgLay.setVisibility(View.GONE);
			if (currentTab!=TabMore) {
				showSetting();
				// Like showCardsBag, showSetting does not set currentTab itself.
				currentTab=TabMore;
			}
			break;
		}
	}


	/**
	 * 显示优惠券或者活动信息
	 */
	private void showCouponCards() {
		// Needs a connection. When offline only the network prompt appears and the current tab
		// stays shown. Otherwise it follows the same switch sequence as the other tabs: create and
		// onCreate once, onDisappear for the others, set mAction, onAppear, swap its view into
		// mainLay, and mark only its own button as pressed.
		if (CommonUtil.haveInternet(this)) {
			if (couponAction == null) {
				couponAction = new BusinessCouponAction(this);
				couponAction.onCreate();
			}

			if (msgCenterAction != null) {
				msgCenterAction.onDisappear();
			}
			if (cardsBagAction != null)
				cardsBagAction.onDisappear();
			if (cardsFavAction != null)
				cardsFavAction.onDisappear();

			if (settingAction != null)
				settingAction.onDisappear();
			// mAction is the target refreshView forwards to.
			mAction = couponAction;
			currentTab=TabCou;
			couponAction.onAppear();
			mainLay.removeAllViews();
			mainLay.addView(couponAction.getView());
			cardsBagBt.setBackgroundResource(R.drawable.card_up);
			cardsFavBt.setBackgroundResource(R.drawable.fav_up);
			cardsMsgBt.setBackgroundResource(R.drawable.msg_up);
			cardsPhyBt.setBackgroundResource(R.drawable.cou_down);
			cardsMoreBt.setBackgroundResource(R.drawable.more_up);
		}else {
			createNetworkSet();
		}
	}

	/**
	 * 显示消息中心
	 */
	private void showMsgCenter() {
		// Same sequence as the coupon tab, and also needs a connection.
		if (CommonUtil.haveInternet(this)) {
			if (msgCenterAction == null) {
				msgCenterAction = new BusinessCircumAction(this);
				msgCenterAction.onCreate();
			}
			
			if (cardsBagAction != null)
				cardsBagAction.onDisappear();
			if (cardsFavAction != null)
				cardsFavAction.onDisappear();

			if (settingAction != null)
				settingAction.onDisappear();
			if (couponAction!=null) {
				couponAction.onDisappear();
			}
			mAction = msgCenterAction;
			currentTab=TabMsg;
			msgCenterAction.onAppear();
			mainLay.removeAllViews();
			mainLay.addView(msgCenterAction.getView());
			cardsBagBt.setBackgroundResource(R.drawable.card_up);
			cardsFavBt.setBackgroundResource(R.drawable.fav_up);
			cardsMsgBt.setBackgroundResource(R.drawable.msg_down);
			cardsPhyBt.setBackgroundResource(R.drawable.cou_up);
			cardsMoreBt.setBackgroundResource(R.drawable.more_up);
		} else {
			createNetworkSet();
		}
	}

	/**
	 * 显示设置相关
	 */
	private void showSetting() {
		// Needs no connection. The settings action is created once and reused on later visits.
		if (settingAction == null) {
			settingAction = new BusinessSettingAction(this);
			settingAction.onCreate();
		}
		if (cardsBagAction != null)
			cardsBagAction.onDisappear();
		if (cardsFavAction != null)
			cardsFavAction.onDisappear();
		if (msgCenterAction != null)
			msgCenterAction.onDisappear();
		if (couponAction!=null) {
			couponAction.onDisappear();
		}
		mAction = settingAction;
		settingAction.onAppear();
		mainLay.removeAllViews();
		mainLay.addView(settingAction.getView());
		cardsBagBt.setBackgroundResource(R.drawable.card_up);
		cardsFavBt.setBackgroundResource(R.drawable.fav_up);
		cardsMsgBt.setBackgroundResource(R.drawable.msg_up);
		cardsPhyBt.setBackgroundResource(R.drawable.cou_up);
		cardsMoreBt.setBackgroundResource(R.drawable.more_down);
	}

	/**
	 * 显示会员卡包
	 */
	private void showCardsBag() {
		// Also called from onCreate, and from onActivityResult after the bag action has been
		// dropped, which forces a new BusinessCardsBagAction to be built from the reloaded cards.
		if (cardsBagAction == null) {
			cardsBagAction = new BusinessCardsBagAction(this);
			cardsBagAction.onCreate();
		}
		if (cardsFavAction != null)
			cardsFavAction.onDisappear();
		if (msgCenterAction != null)
			msgCenterAction.onDisappear();
		if (settingAction != null)
			settingAction.onDisappear();
		if (couponAction!=null) {
			couponAction.onDisappear();
		}
		mAction = cardsBagAction;
		cardsBagAction.onAppear();
		mainLay.removeAllViews();
		mainLay.addView(cardsBagAction.getView());
		cardsBagBt.setBackgroundResource(R.drawable.card_down);
		cardsFavBt.setBackgroundResource(R.drawable.fav_up);
		cardsMsgBt.setBackgroundResource(R.drawable.msg_up);
		cardsPhyBt.setBackgroundResource(R.drawable.cou_up);
		cardsMoreBt.setBackgroundResource(R.drawable.more_up);
	}

	/**
	 * 显示会员卡收藏
	 */
	private void showCardsFav() {
		// Favourites also open while login is still in progress. The DONE_USER_LOGIN branch of
		// handler calls this again once login finishes.
		if (UserData.getUser().isLogin()||UserData.getUser().isLocal()||BusinessStatic.userLogining) {
			// Set before any other work, unlike the bag and settings tabs.
			currentTab=TabFav;
			if (cardsFavAction == null) {
				cardsFavAction = new BusinessCardsFavAction(this);
				cardsFavAction.onCreate();
			}
			if (cardsBagAction != null)
				cardsBagAction.onDisappear();
			if (msgCenterAction != null)
				msgCenterAction.onDisappear();

			if (settingAction != null)
				settingAction.onDisappear();
			if (couponAction!=null) {
				couponAction.onDisappear();
			}
			mAction = cardsFavAction;
			cardsFavAction.onAppear();
			mainLay.removeAllViews();
			mainLay.addView(cardsFavAction.getView());
			cardsBagBt.setBackgroundResource(R.drawable.card_up);
			cardsFavBt.setBackgroundResource(R.drawable.fav_down);
			cardsMsgBt.setBackgroundResource(R.drawable.msg_up);
			cardsPhyBt.setBackgroundResource(R.drawable.cou_up);
			cardsMoreBt.setBackgroundResource(R.drawable.more_up);
		} else {
			if (CommonUtil.haveInternet(this)) {
				CommonUtil.toast(this, getString(R.string.unLoginContent));
				Intent intent = new Intent(this, BusinessLoginRegActivity.class);
				startActivity(intent);
			} else {
				createNetworkSet();
			}
		}

	}

	/**
	 * 打开网络设置界面
	 */
	private void createNetworkSet() {
		// Shown whenever a tab or the banner needs the network while the device is offline. The
		// positive button opens the system wireless settings.
		CommonUtil.showChooiceDialog(this, "温馨提示",
				"抱歉无法连接到网络！是否设置网络连接？", "设置", "取消", null,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(
								android.provider.Settings.ACTION_WIRELESS_SETTINGS));
					}
				}, null);
	}

	@Override
	protected void refreshView() {
		super.refreshView();
		// Forwards to whichever tab is current, then updates the badge.
		if (mAction != null) {
			mAction.refreshView();
		}
		setUnreadMsgCount();
	}

	@Override
	public void onDataFinish(int dataType, BusinessDataList dataList, Bundle extra) {
		super.onDataFinish(dataType, dataList, extra);
		if (dataType==DONE_CARD_USE_TRACK_UPDATE) {
			//上报完会员卡使用情况后，清除本地保存的卡使用情况
			SharedPreferences sp=getSharedPreferences("userconfig", MODE_PRIVATE);
			SharedPreferences.Editor edit=sp.edit();
			edit.remove("carduse");
			edit.commit();
		}else if (dataType == DONE_USER_LOGIN
				|| dataType == DONE_USER_REG) {
			// 收到未读消息的显示
			Message msg = new Message();
			msg.what = dataType;	
			// Login and registration results carry the new message text under NewMessage. When
			// that is absent, the stored NEW_MSG_TITLE is used once and cleared. With no extra at
			// all, obj stays null and handler shows no banner.
			if (extra != null) {
				msg.obj = extra.get("NewMessage");
				if (msg.obj == null) {
					msg.obj = BusinessStatic.NEW_MSG_TITLE;
					BusinessStatic.NEW_MSG_TITLE = null;
				}
			}
			handler.sendMessage(msg);
		} else if (dataType == DONE_CARD_COLUMN) {
			//获取所有卡的优惠券级别标志
			String[] couponTag=extra.getString("Coupons").split(",");
			// Expects extra to hold a comma separated Coupons string, so "1,0,2" becomes three
			// tags passed to setCouponTag.
			CardRuleData.setCouponTag(couponTag);
		}
	}

	@Override
	public void onDataError(int errorType, String message, Bundle extra) {
		super.onDataError(errorType, message, extra);
		// Login errors go to the inherited mHandler as SYSTEM_TOAST with the message text. Card
		// update errors are posted with the error type itself as the message code.
		if (errorType == ERROR_USER_LOGIN) {
			Message msg = new Message();
			msg.what = SYSTEM_TOAST;
			msg.obj = message;
			mHandler.sendMessage(msg);
		} else if (errorType == ERROR_CARDS_UPDATE) {
			mHandler.sendEmptyMessage(errorType);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Only the first back event asks to quit, while auto-repeats from a held key go to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			quitSystem();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private void quitSystem() {
		CommonUtil.showChooiceDialog(this, "退出系统", "你确定要退出吗?", "确定", "取消", null,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Confirming ends the whole process instead of finishing only this
						// activity.
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}, null).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//重新读取卡信息并刷新首页
		if (resultCode == Constant.RESULT_CODE_DB_DOWNLOAD_SUCCESS) {
			// After a successful download the in-memory cards are reloaded from the database, the
			// user's own cards are kept, and the list is sorted before the views are rebuilt.
			dbHelp.getAllExistCards(CardRuleData.CARD_RULES_EXIST);
			dbHelp.keepUserRealCard(UserData.getUser().getOwnCards());
			CardRuleData.sortExistCardRules();
			// Dropping both actions makes showCardsBag, and a later showCardsFav, build new ones
			// from the reloaded list.
			cardsBagAction = null;
			cardsFavAction = null;
			showCardsBag();
			//重新渲染首页的时候，检查卡的优惠券状态
			BusinessCardService cardSer=new BusinessCardService(this);
			cardSer.getCardCouponState();
		}else if(resultCode==Constant.RESULT_CODE_CHANGE_CITY){
			BusinessCardService cardSer=new BusinessCardService(this);
			//请求会员卡更新
			showProgress();
			// After a city change, the update request uses the version stored for the new city,
			// and the login flow runs again.
			int dbVersion=dbHelp.getCityByName(BusinessStatic.CITY_CODE).getContentVersion();
			cardSer.requireCardsUpdate(dbVersion);
			refreshView();
			loginFlow(null, false, false, false);
		}
	}

	@Override
	public void setMsgCount() {
		// Called by tab actions when their message count changes; the refresh itself runs on the
		// inherited mHandler.
		mHandler.sendEmptyMessage(SYSTEM_FORCE_REFRESH);
	}

	/**
	 * 网络状态变化后重新执行登录流程
	 */
	private void toRequire(Context context) {
		// The context is not used; every network change reruns the same login flow.
		loginFlow(null, false, false, false);
	}
	
	/**
	 * Registered without a handler, so onReceive runs on the main thread. It handles three states:
	 * mobile data only, no connection, or Wi-Fi connected. The first broadcast after registration
	 * only clears firstNotToToast, because the sticky connectivity broadcast is delivered at once
	 * on registering. Each once flag lets its own change refresh the views and rerun login only
	 * once. For example, moving from Wi-Fi to mobile shows a toast and logs in again, but a later
	 * second move to mobile does nothing more.
	 */
	public class NetWorkBroadcast  extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {				
			ConnectivityManager cm=(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A device without wifi or mobile data has no info for it, and its state stays null.
			NetworkInfo wifi=cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI),GPRS=cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo.State wifiState=wifi==null?null:wifi.getState();
			NetworkInfo.State GPRSState=GPRS==null?null:GPRS.getState();
			// The first two branches need both states to be non-null, so a device lacking either
			// network type can only reach the Wi-Fi branch. The no-network toast appears every
			// time, including on the first broadcast.
			if (wifiState!=null&&GPRSState!=null&&
					NetworkInfo.State.CONNECTED!=wifiState&&
					NetworkInfo.State.CONNECTED==GPRSState) {	
				if (!firstNotToToast&&hasNetforOnce) {
					refreshView();
					CommonUtil.toast(context, "2G/3G网络连接成功");
					toRequire(context);
					hasNetforOnce=false;
				}				
				firstNotToToast=false;
			}else if (wifiState!=null&&GPRSState!=null&&
					NetworkInfo.State.CONNECTED!=wifiState&&
					NetworkInfo.State.CONNECTED!=GPRSState) {
				CommonUtil.toast(context, "手机没有任何的网络");
				if (!firstNotToToast&&noNetforOnce) {
					toRequire(context);
					noNetforOnce=false;
				}
				firstNotToToast=false;
			}else if (wifiState!=null&&
					NetworkInfo.State.CONNECTED==wifiState) {
				if (!firstNotToToast&&hasNetWIFIforOnce) {
					refreshView();
					CommonUtil.toast(context, "WIFI网络连接成功");
					toRequire(context);
					hasNetWIFIforOnce=false;
				}				
				firstNotToToast=false;
			}
		}
		
	}
	
	/**
	 * Once flags for the connectivity receiver; nothing in this class sets them back to true.
	 */
	private boolean hasNetforOnce=true,hasNetWIFIforOnce=true,noNetforOnce=true;
	private NetWorkBroadcast netWorkBroadcast;
	/**
	 * Looper of the background thread, quit from onDestroy.
	 */
	private Looper otherLooper;
	/**
	 * Created on the main thread while the activity is constructed, so its messages run on the UI
	 * thread; worker threads and callbacks post here to touch views. Every message first dismisses
	 * the progress window. DONE_USER_REG messages reach it but match no branch, so they only
	 * dismiss the progress window.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			dismissProgress();
			if (msg.what==DONE_GET_IMAGE) {

				System.out.println(""+image);
				System.out.println(""+imgPic);
				// Applied only if a bitmap arrived and the dialog view was built.
				if (image!=null&&imgPic!=null) {
					
					imgPic.setImageBitmap(image);
				}
				
			}else if (msg.what==Constant.GET_CARDRULE_FROMDB) {
				if (!result) {
					//未查询到之前查看的会员卡
					CommonUtil.toast(BusinessCardActivity.this, "会员卡不存在...");
				}else {
					//跳转到会员卡详情
					Intent intent=new Intent(BusinessCardActivity.this, BusinessCardDetailActivity.class);
					intent.putExtra("cardRuleData", cardRuleData);
					intent.putExtra("readDataFromDB", readDataFromDB);//本地数据库查询
					intent.putExtra("CardId", cardId);
					// Type 3 pushes also tell the detail screen it was opened from coupons.
					if (pushMsgData.getSkipType()==3) {
						intent.putExtra("fromCouponAction", true);
					}
					startActivity(intent);
				}
				
				
			}else if (msg.what == DONE_USER_LOGIN) {
				if (BusinessStatic.NEW_MSG_NUM != 0 && msg.obj != null) {
					String content = (String) msg.obj;
					if (!content.equals("") && BusinessStatic.homePage_showMSG) {
						msgLay.setVisibility(View.VISIBLE);
						
						// An alpha of 180 out of 255 makes the banner background partly
						// see-through.
						msgLay.getBackground().setAlpha(180);
						txtContent.setText(content);
					} else {
						msgLay.setVisibility(View.GONE);
					}
				}
				// Tabs whose content depends on login state are rebuilt once login finishes.
				if (currentTab == TabFav) {
					showCardsFav();
				} else if (currentTab == TabMsg) {
					showMsgCenter();
				}
			}
		};
	};
	protected void onDestroy() {
		// Uses the same lock as the registration block of the background thread, so the receiver
		// is unregistered and the looper quit only if registration took place.
		synchronized (this) {
			if (netWorkBroadcast!=null) {
				unregisterReceiver(netWorkBroadcast);
				otherLooper.quit();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onSingleImageFinish(int rid, int imageType, Bitmap colorImage,
			Bitmap grayImage) {
		// Only the colour bitmap is kept, and rid, imageType and the grey image are ignored.
		// Handler then applies the bitmap on the UI thread.
		image=colorImage;
		handler.sendEmptyMessage(DONE_GET_IMAGE);
	}

	/**
	 * This screen takes no action on version check results.
	 */
	@Override
	public void onCardsVersionChecked(boolean success, String haveNewVersionCardIds) {
		
	}
}
