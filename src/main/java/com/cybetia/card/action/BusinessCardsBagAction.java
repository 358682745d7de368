/*
 * Drives a three-page home screen held in a ViewFlipper: page 0 is a grid of recommended cards,
 * page 1 a list of event banners and page 2 a wheel of cloud shop entries, chosen with three tab
 * buttons and reloaded on appear and on refresh. setBtBackground is the hub: it builds each page's
 * adapter on its first visit, then either fetches fresh data through BusinessCardService or reuses
 * the cached list and asks for its images again. Service results arrive in onDataFinish and
 * onDataError, images in onSingleImageFinish and the card version check in onCardsVersionChecked.
 * Each stores what it got in the shared lists or fields and then posts a message to cardsHandler,
 * which updates adapters, swaps empty backgrounds and starts the next activity. A click on an
 * event may read a card from the database on a short-lived thread, which reports back through the
 * same handler.
 */
package com.cybetia.card.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.cybetia.card.R;
import com.cybetia.card.activity.BusinessActiveActivity;
import com.cybetia.card.activity.BusinessActiveCardOrCouponActivity;
import com.cybetia.card.activity.BusinessCardDetailActivity;
import com.cybetia.card.activity.BusinessCitysActivity;
import com.cybetia.card.activity.BusinessCloudShopActivity;
import com.cybetia.card.activity.BusinessCouponActivity;
import com.cybetia.card.activity.BusinessSearchActivity;
import com.cybetia.card.activity.BusinessWebviewActivity;
import com.cybetia.card.activity.ContextDelegate;
import com.cybetia.card.adapter.CardsActiveAdapter;
import com.cybetia.card.adapter.CardsCloudshopAdapter;
import com.cybetia.card.adapter.CardsRecommendAdapter;
import com.cybetia.card.listener.CardImageListener;
import com.cybetia.card.service.BusinessCardService;
import com.cybetia.card.service.CardImageDownLoadHandler;
import com.cybetia.card.service.CardImageReadHandler;
import com.cybetia.card.util.BaiDuLocation;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.util.CommonUtil;
import com.cybetia.card.util.Constant;
import com.cybetia.card.util.DBHelp;
import com.cybetia.card.util.WindowProgress;
import com.cybetia.card.vo.ActiveCard;
import com.cybetia.card.vo.ActiveCoupon;
import com.cybetia.card.vo.ActiveImgTxt;
import com.cybetia.card.vo.ActiveInfoData;
import com.cybetia.card.vo.BannerData;
import com.cybetia.card.vo.BusinessDataList;
import com.cybetia.card.vo.CardList;
import com.cybetia.card.vo.CardRuleData;
import com.cybetia.card.vo.Category;
import com.cybetia.card.vo.CloudShopData;
import com.cybetia.card.vo.CouponData;
import com.cybetia.card.vo.UserData;
import com.cybetia.widget.wheel.OnWheelClickedListener;
import com.cybetia.widget.wheel.WheelView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Listens to itself for clicks, images, scrolling, login and address; the scroll, login and
 * address callbacks below have empty bodies, so only clicks, image results and service results
 * change state here.
 */
public class BusinessCardsBagAction extends BusinessAction implements View.OnClickListener, CardImageListener, AbsListView.OnScrollListener, UserData.LoginBrodcast, BaiDuLocation.AddressListener {

	private GridView grdRecommend;
	private ListView listActive;
	private WheelView listCloudshop;

	private Button hp_recommend;
	private Button hp_active;
	private Button hp_cloudshop;
	private Button btnCitySwitch;

	/**
	 * Taken from the delegate on the first inflateView; the city button casts it to Activity, so
	 * it must be one there.
	 */
	private Context context;

	private ViewFlipper flipper;
	private WindowProgress progress;

	/**
	 * Backing list of the recommend grid adapter; showRecommend refills it in place, so the
	 * adapter built once in setBtBackground always sees the current cards.
	 */
	private CardList cardList;
	/**
	 * Backing list of the events adapter, cleared before each network fetch and refilled from
	 * onDataFinish.
	 */
	private List<BannerData> bannerDatas;
	/**
	 * Total reported with the last banner result; only a value above zero lets onDataFinish refill
	 * bannerDatas.
	 */
	private int totalBanner;
	private CardsRecommendAdapter cardsRecommendAdapter;
	private CardsActiveAdapter cardsActiveAdapter;
	private CardsCloudshopAdapter cardsCloudshopAdapter;
	/**
	 * Backing list of the cloud shop wheel; cleared in setBtBackground before each fetch, while
	 * onDataFinish only appends to it.
	 */
	private List<CloudShopData> cloudShopDatas;

	/**
	 * Cloud shop background and title; hidden on every page switch and shown again only for page
	 * 2.
	 */
	private LinearLayout csBgLay;
	private LinearLayout csTitle;

	/**
	 * Whether the card asked for by the last events click was found in memory or in the database;
	 * written by the click handler and the database thread, read when GET_CARDRULE_FROMDB is
	 * handled.
	 */
	private boolean result = false;
	/**
	 * True only when the card came from the database read; passed on so the detail screen knows
	 * where cardRuleData came from.
	 */
	private boolean readDataFromDB = false;

	/**
	 * Card read from the database for the last events click; left as it was when the card is found
	 * in memory.
	 */
	private CardRuleData cardRuleData;

	/**
	 * Id of the card the last events click asked for; set before the database thread starts,
	 * because that thread reads it.
	 */
	private int cardId;

	/**
	 * Banner of the last events click; the GET_CARDRULE_FROMDB branch reads its slip type to mark
	 * cards reached from a coupon banner.
	 */
	private BannerData bannerData;

	/**
	 * Built with this object as its listener, so its results come back through onDataFinish and
	 * onDataError.
	 */
	private BusinessCardService cardSer;

	/**
	 * First item of a DONE_ACTIVE_IMGTXT or DONE_ACTIVE_APPLY result, stored by onDataFinish and
	 * read by cardsHandler when it opens BusinessActiveActivity.
	 */
	private ActiveImgTxt activeImgTxt;

	/**
	 * First item of a DONE_GET_ACTIVE_COUPON result, stored by onDataFinish for the handler branch
	 * of the same code.
	 */
	private ActiveCoupon activeCoupon;

	/**
	 * First item of a DONE_GET_ACTIVE_CARD result, stored by onDataFinish for the handler branch
	 * of the same code.
	 */
	private ActiveCard activeCard;

	public BusinessCardsBagAction(ContextDelegate delegate) {
		super(delegate);
	}

	/**
	 * Loaded in inflateView; leftFlip uses the push_right pair and rightFlip the push_left pair.
	 */
	private Animation mLeftInAnimation;
	private Animation mLeftOutAnimation;
	private Animation mRightInAnimation;
	private Animation mRightOutAnimation;

	@Override
	public void onCreate() {
		super.onCreate();
		// The lists, service and progress window exist before any page is shown, because
		// setBtBackground hands the lists to adapters and shows progress while the service
		// fetches; the version check starts last and answers through onCardsVersionChecked.
		cardList = new CardList();
		bannerDatas = new ArrayList<BannerData>();
		cloudShopDatas = new ArrayList<CloudShopData>();
		cardSer = new BusinessCardService(this);
		progress = new WindowProgress(delegate.getContext());
		inflateView();
		// 开启卡片版本校验
		CardImageDownLoadHandler.sendCardVersionCheck(cardList, this);
	}

	@Override
	public void onAppear() {
		// Reloads whichever page is showing each time the screen appears; the tab highlight is
		// left as it is.
		setBtBackground(flipper.getDisplayedChild());
		super.onAppear();
	}

	@Override
	public void onDisappear() {
		// Hides a progress window that a fetch or database read may still be showing.
		if (progress != null)
			progress.dismissProgress();
		super.onDisappear();
	}

	@Override
	public void onDestory() {

		super.onDestory();
	}

	/**
	 * Rebuilds the grid from cards held in memory for the given column and category. For the
	 * recommend column cards are sorted by ascending recommendation value, so values 3, 1, 2 come
	 * out as 1, 2, 3. Each card is flagged to need its color image, the read and download queues
	 * are cleaned, then local reads and downloads are queued for the new list; each image comes
	 * back through onSingleImageFinish.
	 */
	private void showRecommend(int content, Category category) {
		cardList.clear();
		List<CardRuleData> list = CardRuleData.queryCardsInMemory(content, null, category);
		// 推荐的排序放到这里
		if (content == CardRuleData.COLUMN_RECOMMEND) {
			Collections.sort(list, new Comparator<CardRuleData>() {
				@Override
				public int compare(CardRuleData lhs, CardRuleData rhs) {
					return lhs.getRecommandation() - rhs.getRecommandation();
				}
			});
		}

		for (int i = 0; i < list.size(); i++) {
			CardRuleData rules = list.get(i);
			rules.setNeedColor(true);
			cardList.add(rules);
		}
		CardImageReadHandler.cleanReadArray();
		CardImageDownLoadHandler.cleanDownloadArray();
		// 从本地加载图片
		CardImageReadHandler.readImageFromLocal(cardList, this, IMAGE_TYPE_SMALL);
		// 下载图片
		CardImageDownLoadHandler.sendImageDownLoadRequest(cardList, this, IMAGE_TYPE_SMALL);
		// No cards shows the empty-result drawable behind the grid; otherwise the background is
		// cleared.
		if (cardList.size() > 0) {
			grdRecommend.setBackgroundDrawable(null);
		} else {
			grdRecommend.setBackgroundResource(R.drawable.result_empty);
		}
		cardsRecommendAdapter.notifyDataSetChanged();

	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		if (vId == R.id.searchBt) {
			Intent intent = new Intent(context, BusinessSearchActivity.class);
			context.startActivity(intent);
		} else if (vId == R.id.citySwitch) {
			// Started for a result with request code 0; the cast needs the Context to be an
			// Activity.
			Intent intent = new Intent(context, BusinessCitysActivity.class);
			((Activity) context).startActivityForResult(intent, 0);
		} else if (vId == R.id.hp_recommend) {
			// With three pages the flipper wraps, showNext going from 2 to 0 and showPrevious from
			// 0 to 2, so each tab reaches its page in one flip. From the cloud shop page (2) the
			// recommend tab calls rightFlip and wraps to 0; from the events page (1) it calls
			// leftFlip back to 0. Tapping the tab of the page already showing does nothing.
			if (flipper.getDisplayedChild() == 2) {
				rightFlip();
			} else if (flipper.getDisplayedChild() == 1) {
				leftFlip();
			}
		} else if (vId == R.id.hp_active) {
			if (flipper.getDisplayedChild() == 0) {
				rightFlip();
			} else if (flipper.getDisplayedChild() == 2) {
				leftFlip();
			}
		} else if (vId == R.id.hp_cloudshop) {
			if (flipper.getDisplayedChild() == 0) {
				leftFlip();
			} else if (flipper.getDisplayedChild() == 1) {
				rightFlip();
			}
		}

	}

	@Override
	public View inflateView() {
		// The view is inflated once and kept, but the lookups and listeners below run on every
		// call, so a second call binds the same views again.
		if (mView == null) {
			context = delegate.getContext();
			mView = LayoutInflater.from(context).inflate(R.layout.cards_homepage, null);
		}
		csBgLay = (LinearLayout) mView.findViewById(R.id.csBgLay);
		csTitle = (LinearLayout) mView.findViewById(R.id.csTitle);
		btnCitySwitch = (Button) mView.findViewById(R.id.citySwitch);
		btnCitySwitch.setOnClickListener(this);
		// Shows BusinessStatic.CITY_CODE; refreshView sets it again later.
		btnCitySwitch.setText(BusinessStatic.CITY_CODE);
		mView.findViewById(R.id.searchBt).setOnClickListener(this);

		flipper = (ViewFlipper) mView.findViewById(R.id.card_detail_flipper);
		flipper.setAnimateFirstView(true);

		grdRecommend = (GridView) mView.findViewById(R.id.vf_recommend);
		listActive = (ListView) mView.findViewById(R.id.vf_active);
		// A cache hint of 0 keeps the list's own background visible while it scrolls.
		listActive.setCacheColorHint(0);
		listCloudshop = (WheelView) mView.findViewById(R.id.vf_cloudshop);

		FrameLayout lay = (FrameLayout) mView.findViewById(R.id.titleLay);
		// Alpha 230 of 255 leaves the title bar background slightly see-through.
		lay.getBackground().setAlpha(230);

		hp_recommend = (Button) mView.findViewById(R.id.hp_recommend);
		hp_recommend.setOnClickListener(this);
		hp_active = (Button) mView.findViewById(R.id.hp_active);
		hp_active.setOnClickListener(this);
		hp_cloudshop = (Button) mView.findViewById(R.id.hp_cloudshop);
		hp_cloudshop.setOnClickListener(this);

		mLeftInAnimation = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
		mLeftOutAnimation = AnimationUtils.loadAnimation(context, R.anim.push_left_out);
		mRightInAnimation = AnimationUtils.loadAnimation(context, R.anim.push_right_in);
		mRightOutAnimation = AnimationUtils.loadAnimation(context, R.anim.push_right_out);

		// The same listener goes on all three pages, so a mostly sideways swipe is swallowed
		// before the page handles its release.
		grdRecommend.setOnTouchListener(scrollTouch);
		listActive.setOnTouchListener(scrollTouch);
		listCloudshop.setOnTouchListener(scrollTouch);
		// Transparent selectors remove the pressed highlight from grid and list items.
		grdRecommend.setSelector(new ColorDrawable(0));
		listActive.setSelector(new ColorDrawable(0));
		return mView;
	}

	/**
	 * Pixel thresholds for scrollTouch: sideways travel must exceed the first while vertical
	 * travel stays under the second.
	 */
	private int swipe_min_dis = 120;
	private int swipe_max_dis = 250;
	// 横向滑动手势被消费，不交给列表处理
	private View.OnTouchListener scrollTouch = new View.OnTouchListener() {
		int x;
		int y;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				x = (int) event.getX();
				y = (int) event.getY();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (Math.abs(event.getY() - y) < swipe_max_dis && (event.getX() - x > swipe_min_dis || x - event.getX() > swipe_min_dis)) {
					return true;
				}
			}
			return false;
		}
	};

	/**
	 * The animations are set before showPrevious so they apply to this change; afterwards the new
	 * page, 0 wrapping to 2, has its data reloaded and its tab highlighted.
	 */
	private void leftFlip() {
		flipper.setInAnimation(mRightInAnimation);
		flipper.setOutAnimation(mRightOutAnimation);
		flipper.showPrevious();
		setBtBackground(flipper.getDisplayedChild());
		setButton(flipper.getDisplayedChild());
	}

	/**
	 * Same as leftFlip but forward, 2 wrapping to 0, with the push_left animations.
	 */
	private void rightFlip() {
		flipper.setInAnimation(mLeftInAnimation);
		flipper.setOutAnimation(mLeftOutAnimation);
		flipper.showNext();
		setBtBackground(flipper.getDisplayedChild());
		setButton(flipper.getDisplayedChild());
	}

	/**
	 * Marks the tab at position 0, 1 or 2 as pressed with white text and the other two as raised
	 * with gray text; any other position changes nothing.
	 */
	public void setButton(int position) {
		switch (position) {
		case 0:
			hp_recommend.setBackgroundResource(R.drawable.home_vf_bt_down);
			hp_active.setBackgroundResource(R.drawable.home_vf_bt_up);
			hp_cloudshop.setBackgroundResource(R.drawable.home_vf_bt_up);
			hp_recommend.setTextColor(Color.WHITE);
			hp_active.setTextColor(0xFF808080);
			hp_cloudshop.setTextColor(0xFF808080);
			break;
		case 1:
			hp_recommend.setBackgroundResource(R.drawable.home_vf_bt_up);
			hp_active.setBackgroundResource(R.drawable.home_vf_bt_down);
			hp_cloudshop.setBackgroundResource(R.drawable.home_vf_bt_up);
			hp_recommend.setTextColor(0xFF808080);
			hp_active.setTextColor(Color.WHITE);
			hp_cloudshop.setTextColor(0xFF808080);
			break;
		case 2:
			hp_recommend.setBackgroundResource(R.drawable.home_vf_bt_up);
			hp_active.setBackgroundResource(R.drawable.home_vf_bt_up);
			hp_cloudshop.setBackgroundResource(R.drawable.home_vf_bt_down);
			hp_recommend.setTextColor(0xFF808080);
			hp_active.setTextColor(0xFF808080);
			hp_cloudshop.setTextColor(Color.WHITE);

			break;
		default:
			break;
		}

	}

	// 页面切换时，判断当前是哪个页面，推荐还是云购物，以加载相应页面的背景
	private void setBtBackground(int who) {
		// Hidden for every page and shown again below only for page 2; the progress window is
		// dismissed too, so a spinner from the page just left does not carry over.
		csTitle.setVisibility(View.GONE);
		csBgLay.setVisibility(View.GONE);
		if (progress != null)
			progress.dismissProgress();

		if (who == 0) {
			// The adapter and click listener are made only on the first visit to page 0; later
			// visits reuse them and just reload the data.
			if (cardsRecommendAdapter == null) {
				cardsRecommendAdapter = new CardsRecommendAdapter(context, cardList);
				grdRecommend.setAdapter(cardsRecommendAdapter);
				grdRecommend.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long id) {
						// An item id of -1 opens the search screen with toShowAll set; any other
						// id is taken as a card id for the detail screen.
						if ((int) id != -1) {
							Intent intent = new Intent(context, BusinessCardDetailActivity.class);
							intent.putExtra("CardId", (int) id);
							context.startActivity(intent);
						} else {
							Intent intent = new Intent(context, BusinessSearchActivity.class);
							intent.putExtra("toShowAll", true);
							context.startActivity(intent);
						}
					}
				});
			}
			showRecommend(CardRuleData.COLUMN_RECOMMEND, Category.C_ALL);
		} else if (who == 1) {
			if (cardsActiveAdapter == null) {
				cardsActiveAdapter = new CardsActiveAdapter(context, bannerDatas);
				listActive.setAdapter(cardsActiveAdapter);
				listActive.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long id) {
						// Finds the clicked banner by item id. With no match type stays 0, so no
						// case below runs, though the operation call still goes out with a freshly
						// built BannerData.
						int type = 0;
						bannerData = new BannerData();
						for (BannerData item : bannerDatas) {
							if ((int) id == item.getId()) {
								bannerData = item;
								type = item.getSlipType();
								break;
							}
						}
						cardSer.operation(UserData.getUser(), bannerData.getId(), bannerData.getSlipType());
						// Slip types 1 and 3 open a card's detail; 2 and 4 ask the service for a
						// coupon or an event, first argument 0 or 1; 5 opens the banner's skip URL
						// in the in-app web view; 6 hands it to any app that views URIs.
						switch (type) {
						case 1:
						case 3:
							cardId = bannerData.getId();
							// Both flags are reset first, so the outcome of an earlier click
							// cannot carry into this one.
							result = false;
							readDataFromDB = false;
							// A card already in CARD_RULES_EXIST needs no database read; result
							// becomes true while readDataFromDB stays false.
							for (CardRuleData item : CardRuleData.CARD_RULES_EXIST) {
								if (cardId == item.getRid()) {
									result = true;
									break;
								}
							}
							// The database read runs on a new top-priority thread with the
							// progress window up; it sets both flags only when a card comes back
							// and posts GET_CARDRULE_FROMDB either way, whose branch opens the
							// detail screen or shows a not-found toast.
							if (!result) {
								if (progress != null)
									progress.showProgress();
								// 内存中没有该卡，从数据库读取
								new Thread() {
									@Override
									public void run() {
										Looper.prepare();
										Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
										DBHelp dbHelp = DBHelp.getDBHelper(context);
										cardRuleData = dbHelp.readSingleCardFromDB(cardId);
										if (cardRuleData != null) {
											readDataFromDB = true;
											result = true;
										}
										cardsHandler.sendEmptyMessage(Constant.GET_CARDRULE_FROMDB);
										// Nothing more comes to this thread, so its loop ends at once.
										Looper.myLooper().quit();
										Looper.loop();
									};
								}.start();
							} else {
								// Found in memory: the same message is posted at once, so both
								// paths end in one handler branch.
								cardsHandler.sendEmptyMessage(Constant.GET_CARDRULE_FROMDB);
							}
							break;
						case 2:
							progress.showProgress();
							cardSer.getCouponsOrActivity(0, UserData.getUser(), (int) id);
							break;
						case 4:
							progress.showProgress();
							cardSer.getCouponsOrActivity(1, UserData.getUser(), (int) id);
							break;
						case 5:
							Intent intent = new Intent(context, BusinessWebviewActivity.class);
							intent.putExtra("fromSetting", true);
							intent.putExtra("cloudShopURL", bannerData.getSkipUrl());
							context.startActivity(intent);
							break;
						case 6:
							Uri uri = Uri.parse(bannerData.getSkipUrl());
							Intent itIntent = new Intent(Intent.ACTION_VIEW, uri);
							context.startActivity(itIntent);
							break;
						}
					}
				});
			}
			// The flag lets only the first visit after it is set fetch from the network; it is
			// cleared at once, so later visits reuse bannerDatas, refresh the adapter and request
			// the images again.
			if (BusinessStatic.getDataFromNet_ACTIVE) {
				BusinessStatic.getDataFromNet_ACTIVE = false;
				bannerDatas.clear();
				progress.showProgress();
				cardSer.getBannerInfo();
			} else {
				cardsActiveAdapter.refresh(bannerDatas);
				if (bannerDatas.size() > 0) {
					List<ActiveInfoData> datas = new ArrayList<ActiveInfoData>();
					// One URL per banner in list order goes to deleteImageBySearch with the banner
					// image type; downloads are then tagged with each banner's id so
					// onSingleImageFinish can match them.
					String[] urls = new String[bannerDatas.size()];
					for (int i = 0; i < bannerDatas.size(); i++) {
						ActiveInfoData data = new ActiveInfoData();
						data.setTagId(bannerDatas.get(i).getId());
						data.setSmallURL(bannerDatas.get(i).getUrl());
						datas.add(data);
						urls[i] = bannerDatas.get(i).getUrl();
					}
					CardImageDownLoadHandler.deleteImageBySearch(0, urls, IMAGE_TYPE_ACTIVEINFO_BANNER);
					// 未处理下载错误情况 应该在进出页面时遍历一次 对空的对象进行再次下载
					CardImageDownLoadHandler.sendActiveInfoImageDownLoadRequest(datas, this, IMAGE_TYPE_ACTIVEINFO_BANNER);
				}
			}
		} else if (who == 2) {
			csBgLay.setVisibility(View.VISIBLE);
			if (cardsCloudshopAdapter == null) {
				cardsCloudshopAdapter = new CardsCloudshopAdapter(context, cloudShopDatas);
				listCloudshop.setViewAdapter(cardsCloudshopAdapter);
				listCloudshop.addClickingListener(onWheelClickedListener);
			}
			csTitle.setVisibility(View.VISIBLE);
			// Same one-shot flag scheme as the events page, with getDataFromNet_CLOUDSHOP; images
			// here are tagged with each shop's rid.
			if (BusinessStatic.getDataFromNet_CLOUDSHOP) {
				BusinessStatic.getDataFromNet_CLOUDSHOP = false;
				cloudShopDatas.clear();
				progress.showProgress();
				cardSer.getCloudShopList();
			} else {
				cardsCloudshopAdapter.notifyDataSetChanged();
				if (cloudShopDatas.size() > 0) {
					List<ActiveInfoData> datas = new ArrayList<ActiveInfoData>();
					for (int i = 0; i < cloudShopDatas.size(); i++) {
						ActiveInfoData data = new ActiveInfoData();
						data.setTagId(cloudShopDatas.get(i).getRid());
						data.setSmallURL(cloudShopDatas.get(i).getImagURL());
						datas.add(data);
					}
					// 未处理下载错误情况 应该在进出页面时遍历一次 对空的对象进行再次下载
					CardImageDownLoadHandler.sendActiveInfoImageDownLoadRequest(datas, this, IMAGE_TYPE_CLOUDSHOP);
				}
			}
		}
	}

	/**
	 * An index equal to the list size stands for an item after the last shop, which opens the full
	 * cloud shop list only when there is more than one shop. With 3 shops, index 3 opens that
	 * list, while indexes 0 to 2 open their shop's URL in the web view.
	 */
	private OnWheelClickedListener onWheelClickedListener = new OnWheelClickedListener() {
		@Override
		public void onItemClicked(WheelView wheel, int itemIndex) {
			if (itemIndex == cloudShopDatas.size()) {
				if (cloudShopDatas.size() > 1) {
					Intent intent = new Intent(context, BusinessCloudShopActivity.class);
					context.startActivity(intent);
				}
			} else {
				Intent intent = new Intent(context, BusinessWebviewActivity.class);
				intent.putExtra("cloudShopURL", cloudShopDatas.get(itemIndex).getUrl());
				context.startActivity(intent);
			}
		}
	};

	@Override
	public void refreshView() {
		// Picks up a changed city code for the button, then reloads the page on show.
		btnCitySwitch.setText(BusinessStatic.CITY_CODE);
		setBtBackground(flipper.getDisplayedChild());
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * A Handler built with no Looper argument is bound to the looper of the thread that builds
	 * this object, and every callback below funnels its view and adapter work through it. Each
	 * message first dismisses the progress window, whatever its code.
	 */
	private Handler cardsHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (progress != null)
				progress.dismissProgress();

			// Network errors only put the empty drawable behind the list concerned; a code with no
			// branch just dismisses the progress window.
			if (msg.what == ERROR_GET_CLOUDSHOPLIST) {
				listCloudshop.setBackgroundResource(R.drawable.empty_cs_bg);
			} else if (msg.what == ERROR_GET_BANNER) {
				listActive.setBackgroundResource(R.drawable.empty_ac_bg);
			} else if (msg.what == DONE_GET_CLOUDSHOPLIST) {// 云购物回调,加载图片
				// The wheel is told of the new list, its empty drawable follows the count, and
				// images for every shop are requested, tagged by rid.
				cardsCloudshopAdapter.notifyDataSetChanged();
				if (cloudShopDatas.size() == 0) {
					listCloudshop.setBackgroundResource(R.drawable.empty_cs_bg);
				} else {

					listCloudshop.setBackgroundDrawable(null);
				}
				List<ActiveInfoData> datas = new ArrayList<ActiveInfoData>();
				String[] urls = new String[cloudShopDatas.size()];
				for (int i = 0; i < cloudShopDatas.size(); i++) {
					ActiveInfoData data = new ActiveInfoData();
					data.setTagId(cloudShopDatas.get(i).getRid());
					data.setSmallURL(cloudShopDatas.get(i).getImagURL());
					datas.add(data);
					urls[i] = cloudShopDatas.get(i).getImagURL();
				}
				CardImageDownLoadHandler.deleteImageBySearch(0, urls, IMAGE_TYPE_CLOUDSHOP);
				// 未处理下载错误情况 应该在进出页面时遍历一次 对空的对象进行再次下载
				CardImageDownLoadHandler.sendActiveInfoImageDownLoadRequest(datas, BusinessCardsBagAction.this, IMAGE_TYPE_CLOUDSHOP);
			} else if (msg.what == DONE_CARD_IMAGE) {// 卡片读取回调
				// Arrives from the 200 ms debounce in onSingleImageFinish.
				cardsRecommendAdapter.notifyDataSetChanged();
			} else if (msg.what == DONE_CARD_CHECK_UPDATE_TAG) {// 卡片更新
				// The card id string from onCardsVersionChecked is kept on success and rolled back
				// on failure.
				CardRuleData.setCardsUpdateTag((String) msg.obj);
			} else if (msg.what == ERROR_CARD_CHECK_UPDATE_TAG) {
				// 卡片更新失败
				CardRuleData.rollBackCardsUpdateTag((String) msg.obj);
			} else if (msg.what == DONE_INIT_REQUIRE) {// 卡片下载回调
				cardsRecommendAdapter.notifyDataSetChanged();
			} else if (msg.what == DONE_GET_BANNER) {// 活动信息回调
				// An empty list here, including one left empty because the reported total was 0,
				// shows the empty drawable instead of requesting images.
				if (bannerDatas != null) {
					if (bannerDatas.size() != 0) {

						listActive.setBackgroundDrawable(null);
						List<ActiveInfoData> datas = new ArrayList<ActiveInfoData>();
						String[] urls = new String[bannerDatas.size()];
						for (int i = 0; i < bannerDatas.size(); i++) {
							ActiveInfoData data = new ActiveInfoData();
							data.setTagId(bannerDatas.get(i).getId());
							data.setSmallURL(bannerDatas.get(i).getUrl());
							datas.add(data);
							urls[i] = bannerDatas.get(i).getUrl();
						}
						CardImageDownLoadHandler.deleteImageBySearch(0, urls, IMAGE_TYPE_ACTIVEINFO_BANNER);
						// 未处理下载错误情况 应该在进出页面时遍历一次 对空的对象进行再次下载
						CardImageDownLoadHandler.sendActiveInfoImageDownLoadRequest(datas, BusinessCardsBagAction.this, IMAGE_TYPE_ACTIVEINFO_BANNER);
					} else {
						listActive.setBackgroundResource(R.drawable.empty_ac_bg);
					}
				}
			} else if (msg.what == IMAGE_TYPE_ACTIVEINFO_BANNER) {// 活动图片图片回调
				// Banner and cloud shop images use their image type as the message code, so these
				// two branches are reached from onSingleImageFinish.
				cardsActiveAdapter.refresh(bannerDatas);
			} else if (msg.what == IMAGE_TYPE_CLOUDSHOP) {// 云购物下载图片回调
				cardsCloudshopAdapter.notifyDataSetChanged();
			} else if (msg.what == Constant.GET_CARDRULE_FROMDB) {
				// False means the card was found neither in memory nor in the database.
				if (result == false) {
					CommonUtil.toast(context, "会员卡不存在...");
				} else {
					Intent intent = new Intent(context, BusinessCardDetailActivity.class);
					intent.putExtra("cardRuleData", cardRuleData);
					intent.putExtra("readDataFromDB", readDataFromDB);
					intent.putExtra("CardId", cardId);
					// Slip type 3 sends fromCouponAction so the detail screen knows the card came
					// from a coupon banner.
					if (bannerData.getSlipType() == 3) {
						intent.putExtra("fromCouponAction", true);
					}
					context.startActivity(intent);
				}
			} else if (msg.what == DONE_COUPON_INFO_SINGLE) {// 发现玩网络请求券
				// The coupon itself was put in BusinessStatic.staticCouponData by onDataFinish;
				// the intent carries only notJudgeActive.
				Intent intent = new Intent(context, BusinessCouponActivity.class);
				intent.putExtra("notJudgeActive", true);
				context.startActivity(intent);
			} else if (msg.what == DONE_GET_ACTIVE_CARD) {// 活动、只做会员卡使用
				Intent intent = new Intent(context, BusinessActiveCardOrCouponActivity.class);
				// activeCard was stored by onDataFinish just before this message was sent.
				intent.putExtra("activeCard", activeCard);
				context.startActivity(intent);

			} else if (msg.what == DONE_GET_ACTIVE_COUPON) {// 活动、只做优惠券使用
				Intent intent = new Intent(context, BusinessActiveCardOrCouponActivity.class);
				intent.putExtra("activeCoupon", activeCoupon);
				context.startActivity(intent);
			} else if (msg.what == DONE_ACTIVE_IMGTXT || msg.what == DONE_ACTIVE_APPLY) {
				Intent intent = new Intent(context, BusinessActiveActivity.class);
				intent.putExtra("activeImgTxt", activeImgTxt);
				// Apply results open the same screen with toApply set.
				if (msg.what == DONE_ACTIVE_APPLY) {
					intent.putExtra("toApply", true);
				}
				context.startActivity(intent);
			} else if (msg.what == ERROR_GET_COUPONSORACTIVE && msg.obj != null) {
				// Shows the text only when the message carries one in obj.
				CommonUtil.toast(context, (String) msg.obj);
			}
		};
	};

	@Override
	public void userLogin() {

	}

	@Override
	public void onSingleImageFinish(int rid, int imageType, Bitmap colorImage, Bitmap grayImage) {
		// Stores both bitmaps on every card with that rid, then debounces the redraw: a pending
		// DONE_CARD_IMAGE is removed and a new one queued 200 ms out, so images finishing at 0, 50
		// and 120 ms cause one refresh near 320 ms.
		if (imageType == IMAGE_TYPE_SMALL) {
			for (int i = 0; i < cardList.size(); i++) {// 循环刷新image赋值
				CardRuleData cardRule = cardList.get(i);
				if (cardRule.getRid() == rid) {
					cardRule.setSmallColorImage(colorImage);
					cardRule.setSmallGrayImage(grayImage);
				}
			}
			cardsHandler.removeMessages(DONE_CARD_IMAGE);
			cardsHandler.sendEmptyMessageDelayed(DONE_CARD_IMAGE, 200);
		} else if (imageType == IMAGE_TYPE_ACTIVEINFO_BANNER) {
			// Banners and shops keep only the color image; the message code sent after is the
			// image type itself.
			for (BannerData item : bannerDatas) {
				if (rid == item.getId()) {
					item.setImage(colorImage);
				}
			}
			cardsHandler.sendEmptyMessage(imageType);
		} else if (imageType == IMAGE_TYPE_CLOUDSHOP) {
			for (CloudShopData item : cloudShopDatas) {
				if (rid == item.getRid()) {
					item.setImage(colorImage);
				}
			}
			cardsHandler.sendEmptyMessage(imageType);
		}
	}

	@Override
	public void onCardsVersionChecked(boolean success, String haveNewVersionCardIds) {
		// The id string travels in obj on both outcomes, so the handler can keep it or roll it
		// back.
		Message msg = cardsHandler.obtainMessage();
		msg.obj = haveNewVersionCardIds;
		if (success) {
			msg.what = DONE_CARD_CHECK_UPDATE_TAG;
			cardsHandler.sendMessage(msg);
		} else {
			msg.what = ERROR_CARD_CHECK_UPDATE_TAG;
			cardsHandler.sendMessage(msg);
		}
	}

	@Override
	public void onAddressRequested(String address) {

	}

	@Override
	public void onDataFinish(int dataType, BusinessDataList dataList, Bundle extra) {
		// Each branch stores its data first, then the same dataType is sent to cardsHandler, where
		// the follow-up happens; single-item types keep only element 0 of the data array.
		if (dataType == DONE_GET_BANNER) {
			// Banner results must carry an extra with "total"; a total of 0 leaves bannerDatas as
			// it was.
			totalBanner = extra.getInt("total");
			if (totalBanner > 0) {
				// The list is the events list's adapter data: it is refilled on the UI thread, and
				// the adapter told, before the 1125 message below runs.
				cardsHandler.post(new Runnable() {
					@Override
					public void run() {
						bannerDatas.clear();
						for (int i = 0; i < dataList.getDatas().length; i++) {
							bannerDatas.add((BannerData) dataList.getDatas()[i]);
						}
						cardsActiveAdapter.refresh(bannerDatas);
					}
				});
			}
		} else if (dataType == DONE_COUPON_INFO_SINGLE) {
			// Kept in a static field rather than passed to the coupon screen in the intent.
			BusinessStatic.staticCouponData = (CouponData) dataList.getDatas()[0];
		} else if (dataType == DONE_GET_ACTIVE_CARD) {
			activeCard = (ActiveCard) dataList.getDatas()[0];
		} else if (dataType == DONE_GET_ACTIVE_COUPON) {
			activeCoupon = (ActiveCoupon) dataList.getDatas()[0];
		} else if (dataType == DONE_ACTIVE_IMGTXT || dataType == DONE_ACTIVE_APPLY) {
			activeImgTxt = (ActiveImgTxt) dataList.getDatas()[0];
		} else if (dataType == DONE_GET_CLOUDSHOPLIST) {
			// Appends without clearing; the clear happens in setBtBackground before the fetch
			// starts.
			for (int i = 0; i < dataList.getDatas().length; i++) {
				cloudShopDatas.add((CloudShopData) dataList.getDatas()[i]);
			}
		}
		cardsHandler.sendEmptyMessage(dataType);
		super.onDataFinish(dataType, dataList, extra);
	}

	@Override
	public void onDataError(int errorType, String message, Bundle extra) {
		// The error code goes straight to the handler, which dismisses progress and shows the
		// empty drawable for banner and cloud shop errors; the message text is not forwarded.
		cardsHandler.sendEmptyMessage(errorType);
		super.onDataError(errorType, message, extra);
	}
}
