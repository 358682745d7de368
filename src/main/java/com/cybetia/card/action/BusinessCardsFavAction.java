/*
 * Runs the favourites screen: a two-page flipper that shows either the user's favourite cards or
 * the user's own coupons, both filtered by one selected category. Cards come from in-memory rules
 * filtered against the user's owned cards. Coupons are fetched through BusinessCardService only
 * while BusinessStatic.getDataFromNet is set, and the results arrive in onDataFinish or
 * onDataError. Image requests and their results (onSingleImageFinish, onCardsVersionChecked) post
 * to two handlers that redraw the adapters. onCreate must run first, since it builds the lists,
 * the adapter and the views that every other callback uses.
 */
package com.cybetia.card.action;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cybetia.card.R;
import com.cybetia.card.activity.BusinessActivity;
import com.cybetia.card.activity.BusinessCardDetailActivity;
import com.cybetia.card.activity.BusinessCouponMaterialActivity;
import com.cybetia.card.activity.CategoryActivity;
import com.cybetia.card.activity.ContextDelegate;
import com.cybetia.card.adapter.CardFavAdapter;
import com.cybetia.card.adapter.CouponGridAdapter;
import com.cybetia.card.listener.BusinessDataListener;
import com.cybetia.card.listener.CardImageListener;
import com.cybetia.card.service.BusinessCardService;
import com.cybetia.card.service.CardImageDownLoadHandler;
import com.cybetia.card.service.CardImageReadHandler;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.util.CommonUtil;
import com.cybetia.card.util.Constant;
import com.cybetia.card.util.WindowProgress;
import com.cybetia.card.vo.BusinessDataList;
import com.cybetia.card.vo.CardList;
import com.cybetia.card.vo.CardRealData;
import com.cybetia.card.vo.CardRuleData;
import com.cybetia.card.vo.Category;
import com.cybetia.card.vo.CouponData;
import com.cybetia.card.vo.CouponList;
import com.cybetia.card.vo.UserData;

import java.util.List;

public class BusinessCardsFavAction extends BusinessAction implements
		View.OnClickListener, AbsListView.OnScrollListener, CardImageListener,
		BusinessDataListener {

	/**
	 * Wraps cardList itself, so changes to cardList show only after notifyDataSetChanged.
	 */
	private CardFavAdapter adapter;

	// 显示所有卡片的listView(卡片列表)
	private GridView listView;
	// 所使用到的控件声明
	private Button categoryBt;
	/**
	 * Holds only the favourite card rules of selectedCate; it is rebuilt by showCardList and
	 * emptied in onDestory.
	 */
	private CardList cardList;

	/**
	 * Starts as C_ALL and is shared by both pages, so a category chosen on one page also applies
	 * after a flip.
	 */
	private Category selectedCate;
	private Context context;

	// 左右翻页专用
	private ViewFlipper flipper;
	private Animation mRightInAnimation;
	private Animation mRightOutAnimation;
	private Animation mLeftInAnimation;
	private Animation mLeftOutAnimation;
	// 卡片或折扣的切换按钮
	private Button btnCardLM;
	private Button btnCouponLM;

	// 收藏数和可用数
	private TextView favNumTv;
	private TextView activeNumTv;

	// 折扣的gridview
	private GridView grdCoupon;

	/**
	 * The two status values equal the flipper's child indices, which is why setBtBackground can
	 * take getDisplayedChild directly.
	 */
	public static int STATUS_CARD = 0;
	public static int STATUS_COUPON = 1;

	// 用来设置哪个FLIPVIEWER的标识位 （0=卡片,1=折扣）
	private int currentStatus;

	// 折扣列表数据
	private CouponList couponList;

	/**
	 * 获取折扣信息或折扣图片后刷新界面的handler
	 */
	private Handler handler = new Handler() {
		// Runs on the looper of the thread that created this action. Every message dismisses the
		// progress window, including image-refresh messages.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (progress != null) progress.dismissProgress();
			if (msg.what == DONE_COUPON_GET) {
				// A fresh adapter replaces any earlier one. The forced showCouponList then
				// rebuilds couponList from the in-memory CouponData store, which onDataFinish has
				// just filled.
				couponGridAdapter = new CouponGridAdapter(delegate.getContext(), couponList,true);
				grdCoupon.setAdapter(couponGridAdapter);
				showCouponList(selectedCate, true);
			} else if (msg.what == ERROR_COUPON_GET) {
				if (msg.obj != null) {
					CommonUtil.toast(context, (String) msg.obj);
				}
				// A fetch failure shows the empty-coupon background, and the error text is shown
				// only when one was sent.
				grdCoupon.setBackgroundResource(R.drawable.fav_empty_coupon);
				grdCoupon.setVisibility(View.VISIBLE);

			} else if(msg.what == IMAGE_TYPE_COUPON_OWN){
				if(couponGridAdapter != null)
					couponGridAdapter.notifyDataSetChanged();
			}
		}
	};

	/*
	 * 折扣适配器及卡片列表的滚动位置
	 */
	private CouponGridAdapter couponGridAdapter;
	/**
	 * Holds the last non-empty range reported by onScroll, reused when scrolling stops.
	 */
	private int firstVisibleItem;
	private int totalItemCount;
	private int visibleItemCount;

	private WindowProgress progress;

	/*
	 * 发起了卡片图片请求后，如果获取了图片需要在以下Handle中刷新界面
	 */
	private Handler cardsHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == DONE_CARD_IMAGE) {
				adapter.notifyDataSetChanged();
			} else if (msg.what == DONE_CARD_CHECK_UPDATE_TAG) {
				// The ids string travels in obj. It is stored as the update tag on success and
				// rolled back on failure.
				CardRuleData.setCardsUpdateTag((String) msg.obj);
				adapter.notifyDataSetChanged();
			} else if (msg.what == ERROR_CARD_CHECK_UPDATE_TAG) {
				CardRuleData.rollBackCardsUpdateTag((String) msg.obj);
			}
		}
	};
	/**
	 * 0 equals SCROLL_STATE_IDLE, so the first onScroll requests images before any drag happens.
	 */
	private int scrollState = 0;

	/**
	 * 构造函数
	 * 
	 * @param delegate
	 */
	public BusinessCardsFavAction(ContextDelegate delegate) {
		super(delegate);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		cardList = new CardList();
		couponList = new CouponList();
		// Built before inflateView, which attaches it to the card grid.
		adapter = new CardFavAdapter(delegate.getContext(), cardList);
		selectedCate = Category.C_ALL;
		
		
		currentStatus = STATUS_CARD;

		// Must precede the listener setup below, because it assigns listView and grdCoupon.
		inflateView();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long id) {
				// The adapter's item id, cast to int, is sent as the card id.
				Intent intent = new Intent(context,
						BusinessCardDetailActivity.class);
				intent.putExtra("CardId", (int) id);
				context.startActivity(intent);
			}
		});
		
		grdCoupon.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Intent intent = new Intent(delegate.getContext(), BusinessCouponMaterialActivity.class);
				// Coupon grid position p maps to couponList index p - 3. The coupon is also stored
				// in BusinessStatic for the next activity, with its rid passed as cardId.
				BusinessStatic.staticCouponData = couponList.get(position-3);
				intent.putExtra("cardId",couponList.get(position-3).getRid());
				delegate.getContext().startActivity(intent);
			}



		});
	}

	@Override
	public void onAppear() {
		super.onAppear();
		// On the coupon page a fetch starts only when the net flag is set. Until DONE_COUPON_GET
		// arrives, the list below is rebuilt from what is already in memory.
		if (currentStatus == STATUS_COUPON) {
			if(BusinessStatic.getDataFromNet){
				this.setBtBackground(1);
			}
			
			CouponData.sortExistCardRules();
			btnCardLM.setBackgroundResource(R.drawable.home_vf_bt_up);
			btnCouponLM.setBackgroundResource(R.drawable.home_vf_bt_down);
			showCouponList(selectedCate, true);
			
			// Coupon images are requested again whenever an adapter already exists.
			if(couponGridAdapter!=null && couponList !=null ){
				CardImageDownLoadHandler.sendCouponImageDownLoadRequest(couponList, this, IMAGE_TYPE_COUPON_OWN);
			}
			
		} else if (currentStatus == STATUS_CARD) {
			btnCardLM.setBackgroundResource(R.drawable.home_vf_bt_down);
			btnCouponLM.setBackgroundResource(R.drawable.home_vf_bt_up);
			// Both counts are recomputed on each appearance because the owned cards may have
			// changed.
			favNumTv.setText(getFavNum() + "");
			activeNumTv.setText(getActiveNum() + "");
			showCardList(selectedCate, true);
		}
	}

	@Override
	public void onDestory() {
		super.onDestory();
		cardList.clear();
		couponList.clear();
	}

	@Override
	public void refreshView() {
		// On the card page this only reloads from memory, and the flag stays set until the next
		// flip to coupons. On the coupon page setBtBackground(1) fetches at once.
		BusinessStatic.getDataFromNet = true;
		if(currentStatus == STATUS_CARD){
			showCardList(selectedCate,true);
		}else{
			setBtBackground(1);
		}
	}
	
	public View inflateView() {
		// The view is inflated once and reused, but lookups, animations and listeners are redone
		// on every call.
		if (mView == null) {
			mView = LayoutInflater.from(delegate.getContext()).inflate(
					R.layout.cards_fav, null);
		}
		this.context = delegate.getContext();
		flipper = (ViewFlipper) mView.findViewById(R.id.card_fav_flipper);
		flipper.setAnimateFirstView(true);

		mLeftInAnimation = AnimationUtils.loadAnimation(context,
				R.anim.push_left_in);
		mLeftOutAnimation = AnimationUtils.loadAnimation(context,
				R.anim.push_left_out);
		mRightInAnimation = AnimationUtils.loadAnimation(context,
				R.anim.push_right_in);
		mRightOutAnimation = AnimationUtils.loadAnimation(context,
				R.anim.push_right_out);

		categoryBt = (Button) mView.findViewById(R.id.categoryBt);
		categoryBt.setOnClickListener(this);

		grdCoupon = (GridView) mView.findViewById(R.id.grdCoupon);

		btnCardLM = (Button) mView.findViewById(R.id.btnCardLM);
		btnCardLM.setOnClickListener(this);
		btnCouponLM = (Button) mView.findViewById(R.id.btnCouponLM);
		btnCouponLM.setOnClickListener(this);

		favNumTv = (TextView) mView.findViewById(R.id.favNum);
		activeNumTv = (TextView) mView.findViewById(R.id.activeNum);

		listView = (GridView) mView.findViewById(R.id.cardList);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		listView.setOnTouchListener(scrollTouch);
		grdCoupon.setOnTouchListener(scrollTouch);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		grdCoupon.setSelector(new ColorDrawable(Color.TRANSPARENT));
		return mView;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// When scrolling stops, the image cache is cleaned for the visible range before new
		// requests go out for that range.
		this.scrollState = scrollState;
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			CardRuleData.cleanImageCache(firstVisibleItem, firstVisibleItem
					+ visibleItemCount);
			sendCardImageRequest(firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// An empty report is ignored so the last real range is kept.
		if (visibleItemCount == 0) {
			return;
		}
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
		this.totalItemCount = totalItemCount;
		// No requests are made while the grid is moving; they wait for idle.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			sendCardImageRequest(firstVisibleItem, visibleItemCount,
					totalItemCount);
		}

	}

	private void sendCardImageRequest(int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Grid positions 0 and 1 are the title cells, so position p shows card p - 2. Worked
		// example: first 4, visible 6, 9 cards gives subList(2, 8). Both ends stay within the
		// list, so with no card shown the range is empty.
		int lastIndex = firstVisibleItem + visibleItemCount - 2;

		if (lastIndex > cardList.size()){
			lastIndex = cardList.size();
		}
		
		if (cardList.size() > 0 && lastIndex > 0){
			firstVisibleItem = Math.min(Math.max(firstVisibleItem - 2, 0), lastIndex);
			}else {
				lastIndex = 0;
				firstVisibleItem = 0;
			}
			List<CardRuleData> list = cardList.subList(
					firstVisibleItem, lastIndex);

			// needColor is reset first and set only when an owned card with the same rid has level
			// 1. Owned cards of any other level leave it false.
			for (int i = 0; i < list.size(); i++) {
				CardRuleData ruleCard = list.get(i);
				ruleCard.setNeedColor(false);
				for (int m = 0; m < UserData.getUser().getOwnCards().size(); m++) {
					CardRealData realCard = UserData.getUser().getOwnCards()
							.get(m);
					if (realCard.getRid() == ruleCard.getRid()
							&& realCard.getLevel() == 1) {
						ruleCard.setNeedColor(true);
					}
				}
			}
			// Both handlers' arrays are cleaned before the new list is queued. Then a local read,
			// a download and a version check run on the same sublist.
			CardImageReadHandler.cleanReadArray();
			CardImageDownLoadHandler.cleanDownloadArray();
			CardImageReadHandler.readImageFromLocal(list, this, IMAGE_TYPE_SMALL);
			CardImageDownLoadHandler.sendImageDownLoadRequest(list,
					this,IMAGE_TYPE_SMALL);
			// The result comes back through onCardsVersionChecked.
			CardImageDownLoadHandler.sendCardVersionCheck(list, this);

	}

	
	
	// 刷新COUPON列表
	private void showCouponList(Category category, boolean forceRefresh) {
		// The list is left as is unless the category changed or forceRefresh is true.
		if (this.selectedCate.id != category.id || forceRefresh) {
			selectedCate = category;
			couponList.clearWithoutImg();
			List<CouponData> list = CouponData.queryCouponsInMemory(selectedCate);
			for (CouponData item : list) {
				couponList.add(item);
			}
			// Both branches show the coupon grid and hide the card grid; only the empty background
			// differs.
			if (couponList.size() > 0) {
				grdCoupon.setBackgroundDrawable(null);
				grdCoupon.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			} else {
				grdCoupon.setBackgroundResource(R.drawable.fav_empty_coupon);
				grdCoupon.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}
			// The adapter is created only the first time; afterwards the existing one is notified.
			if(couponGridAdapter == null){
				couponGridAdapter = new CouponGridAdapter(delegate.getContext(), couponList,true);
					grdCoupon.setAdapter(couponGridAdapter);
			}else{
				couponGridAdapter.notifyDataSetChanged();
			}
		}

	}

	// 刷新CARD列表
	private void showCardList(Category category, boolean forceRefresh) {
		// A rule is added once for each owned favourite entry with the same rid.
		if (this.selectedCate.id != category.id || forceRefresh) {
			selectedCate = category;
			// 从本地内存中读取当前分类的优惠卡，只保留用户收藏的
			cardList.clearWithoutImg();
			List<CardRuleData> list = CardRuleData.queryCardsInMemory(CardRuleData.COLUMN_ALL, null,
					category);
			for (int i = 0; i < list.size(); i++) {
				CardRuleData rules = list.get(i);
				for (int m = 0; m < UserData.getUser().getOwnCards().size(); m++) {
					CardRealData userCard = UserData.getUser().getOwnCards()
							.get(m);
					if (rules.getRid() == userCard.getRid() && userCard.isFav()) {
						cardList.add(rules);
					}
				}
			}
		}

		// Visibility and redraw run even when the list was not rebuilt, so this also serves as a
		// page switch.
		if (cardList.size() > 0) {
			listView.setBackgroundDrawable(null);
			listView.setVisibility(View.VISIBLE);
			grdCoupon.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.VISIBLE);
			listView.setBackgroundResource(R.drawable.fav_empty_card);
			grdCoupon.setVisibility(View.GONE);
		}

		adapter.notifyDataSetChanged();

	}

	// 如果CategoryActivity返回了，刷新列表
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the category picker's result is handled. With forceRefresh false, picking the same
		// category again rebuilds nothing. C_ALL is labelled with the default button text.
		if (resultCode == Constant.RESULT_CODE_CATEGORY_FETCH) {
			Category cate = (Category) data.getSerializableExtra("Category");
			String cn =cate.name;
			if(cate.name.equals(Category.C_ALL.name)){
				cn = "分类";
			}
			categoryBt.setText(cn);
			if (currentStatus == STATUS_CARD) {
				showCardList(cate, false);
			} else if (currentStatus == STATUS_COUPON) {
				showCouponList(cate, false);
			}
		}
	}

	@Override
	public void onSingleImageFinish(int rid, int imageType,
			Bitmap colorImage, Bitmap grayImage) {
		// Card images update only on IMAGE_TYPE_SMALL and only for rules with a matching rid.
		if(imageType != IMAGE_TYPE_COUPON_OWN){
			for (int i = 0; i < cardList.size(); i++) {
				CardRuleData cardRule = cardList.get(i);
				if (cardRule.getRid() == rid && imageType == IMAGE_TYPE_SMALL) {
					cardRule.setSmallColorImage(colorImage);
					cardRule.setSmallGrayImage(grayImage);
				}
			}
			// Debounce: each image cancels the pending redraw and schedules a new one 200 ms
			// later, so a burst of images gives one redraw after it ends.
			cardsHandler.removeMessages(DONE_CARD_IMAGE);
			cardsHandler.sendEmptyMessageDelayed(DONE_CARD_IMAGE, 200);
		}else{
			if(couponList!=null){
			for(int i = 0;i<couponList.size();i++){
				if(couponList.get(i).getId() == rid){
					couponList.get(i).setSmallColorImage(colorImage);
					// couponList's index differs from OWN_COUPONDATA's under a category or after a
					// refetch, so the coupon is looked up there by itself.
					int own = CouponData.OWN_COUPONDATA.indexOf(couponList.get(i));
					// A coupon not in OWN_COUPONDATA (indexOf -1) is skipped.
					if(own >= 0)
						CouponData.OWN_COUPONDATA.get(own).setSmallColorImage(colorImage);
				}
			}
			// what carries the image type so the handler takes its IMAGE_TYPE_COUPON_OWN branch.
			Message m = handler.obtainMessage();
			m.arg1 = rid;
			m.what = imageType;
			handler.sendMessage(m);
			}else{
				System.out.println("couponDatas null");
			}
		}
	}

	@Override
	public void onCardsVersionChecked(boolean success,
			String haveNewVersionCardIds) {
		// Posts to cardsHandler so the tag change and redraw run on that handler's thread rather
		// than the caller's.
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

	public void onClick(View v) {
		int vId = v.getId();
		// Opens the picker with request code 1, sending the current category id, the favourites
		// flag and the coupon flag when on the coupon page.
		if (vId == R.id.categoryBt) {
			Intent intent = new Intent(delegate.getContext(),
					CategoryActivity.class);
			intent.putExtra("currentCategoryID", selectedCate.getId());
			intent.putExtra("isFromFav", true);
			if (currentStatus == STATUS_COUPON) {
				intent.putExtra("isCoupon", true);
			}
			intent.putExtra("currentStatus", currentStatus);
			delegate.getContext().startActivityForResult(intent, 1);
		} else if (vId == R.id.btnCouponLM) {
			// Each button flips only when the other page is showing.
			if (flipper.getDisplayedChild() == 0) {
				rightFlip();
			}
		} else if (vId == R.id.btnCardLM) {
			if (flipper.getDisplayedChild() == 1) {
				leftFlip();
			}
		}

	}

	/**
	 * 获取用户的收藏卡总数
	 */

	private int getFavNum() {
		// Counts favourite owned cards whose rule is known in memory; owned cards without a rule
		// are skipped.
		int f = 0;
		for (int i = 0; i < UserData.getUser().getOwnCards().size(); i++) {
			CardRealData userCard = UserData.getUser().getOwnCards().get(i);
			if (userCard.isFav() && CardRuleData.getSingleCardRule(userCard.getRid()) != null)
				f++;

		}
		return f;
	}

	/**
	 * 获得用户的可以使用卡的总数
	 */
	private int getActiveNum() {
		// Counts owned cards at level 1 with a known rule, the same level check that sets
		// needColor.
		int a = 0;
		for (int i = 0; i < UserData.getUser().getOwnCards().size(); i++) {
			CardRealData userCard = UserData.getUser().getOwnCards().get(i);
			if (userCard.getLevel() == 1
					&& CardRuleData.getSingleCardRule(userCard.getRid()) != null)
				a++;
		}

		return a;
	}

	// 折扣结果请求回来后的处理方法,在此只刷新列表,数据在COUPONDATA存储
	public void onDataFinish(int dataType, BusinessDataList dataList,
			Bundle extra) {
		// For DONE_COUPON_GET, couponList is replaced by the fetched coupons, each is appended to
		// OWN_COUPONDATA, the store is sorted and images are requested. The data type is always
		// posted afterwards so the progress window is dismissed.
		super.onDataFinish(dataType, dataList, extra);
		if (dataType == DONE_COUPON_GET) {
			if (couponList != null) {
				couponList.clear();
				// 小图和大图的地址数组
				String couponsImageURL[] = new String[dataList.getDatas().length];
				String couponsBigImageURL[] = new String[dataList.getDatas().length];
				for (int i = 0; i < dataList.getDatas().length; i++) {
					couponList.add((CouponData) dataList.getDatas()[i]);
					couponsImageURL[i] = ((CouponData) dataList.getDatas()[i])
							.getSmallImageUrl();
					couponsBigImageURL[i] = ((CouponData) dataList.getDatas()[i])
							.getBigImageUrl();
				}
				for (CouponData item : couponList) {
					CouponData.OWN_COUPONDATA.add(item);
				}
				CouponData.sortExistCardRules();
				CardImageDownLoadHandler.sendCouponImageDownLoadRequest(
						couponList, this,IMAGE_TYPE_COUPON_OWN);
			}
		}
		handler.sendEmptyMessage(dataType);

	}

	public void onDataError(int errorType, String message, Bundle extra) {
		// Only coupon errors are handled here. The net flag is cleared and the message text goes
		// to the handler for a toast.
		if (errorType == ERROR_COUPON_GET) {
			BusinessStatic.getDataFromNet = false;
			Message msg = new Message();
			msg.obj = message;
			msg.what = errorType;
			handler.sendMessage(msg);
		}
		super.onDataError(errorType, message, extra);
	}

	/*
	 * 滑动监听的TOUCH,主要是用来监听滑动事件
	 */
	private View.OnTouchListener scrollTouch = new View.OnTouchListener() {
		// Down coordinates, kept between the down and up events of one gesture.
		int x = 0;
		int y = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (MotionEvent.ACTION_DOWN == event.getAction()) {
				x = (int) event.getX();
				y = (int) event.getY();
			} else if (MotionEvent.ACTION_UP == event.getAction()) {
				// 纵向位移小于swipe_max_dis且横向位移超过swipe_min_dis才算作左右滑动
				if (Math.abs(event.getY() - y) < swipe_max_dis) {
					// Example: down at x 300, up at x 450, vertical move under 250: 450 - 300 =
					// 150 > 120, so leftFlip. Returning true consumes the up event so the grid
					// does not also treat it as a tap.
					if (event.getX() - x > swipe_min_dis) {
						leftFlip();
						return true;
					} else if (x - event.getX() > swipe_min_dis) {
						rightFlip();
						return true;
					}
				}
			}
			return false;
		}
	};
	/**
	 * Pixel thresholds, compared with raw MotionEvent coordinates.
	 */
	private int swipe_min_dis = 120;
	private int swipe_max_dis = 250;

	/*
	 * 设置按钮的背景
	 */
	public void setButton(int i) {

		// 0 highlights the card button and 1 the coupon button; any other value changes nothing.
		switch (i) {
		case 0:
			btnCardLM.setBackgroundResource(R.drawable.home_vf_bt_down);
			btnCouponLM.setBackgroundResource(R.drawable.home_vf_bt_up);
			btnCardLM.setTextColor(0xFFFFFFFF); // 白
			btnCouponLM.setTextColor(0xFF808080);
			break;
		case 1:
			btnCardLM.setBackgroundResource(R.drawable.home_vf_bt_up);
			btnCouponLM.setBackgroundResource(R.drawable.home_vf_bt_down);
			btnCardLM.setTextColor(0xFF808080); // 灰
			btnCouponLM.setTextColor(0xFFFFFFFF);
			break;
		}

	}

	// 左右翻页逻辑
	private void leftFlip() {

		// showPrevious wraps around, so with two pages it still switches pages even from page 0.
		flipper.setInAnimation(mRightInAnimation);
		flipper.setOutAnimation(mRightOutAnimation);
		flipper.showPrevious();
		setBtBackground(flipper.getDisplayedChild());

	}

	private void rightFlip() {

		flipper.setInAnimation(mLeftInAnimation);
		flipper.setOutAnimation(mLeftOutAnimation);
		flipper.showNext();
		setBtBackground(flipper.getDisplayedChild());

	}

	/**
	 * who is the flipper child index, 0 for cards and 1 for coupons, and sets currentStatus to
	 * match.
	 */
	private void setBtBackground(int who) {
		setButton(who);
		if (progress != null) {
			progress.dismissProgress();
		}
		if (who == 0) {
			currentStatus = STATUS_CARD;
			
		
			showCardList(selectedCate, true);
		} else if (who == 1) {
			currentStatus = STATUS_COUPON;
			// The flag is cleared before the checks, so after a no-network or login path no new
			// fetch starts until refreshView sets it again.
			if (BusinessStatic.getDataFromNet) {
				BusinessStatic.getDataFromNet = false;
				if (CommonUtil.haveInternet(context)) {
					if (UserData.getUser().isLogin()) {
						BusinessCardService cardSer = new BusinessCardService(
								this);
						// OWN_COUPONDATA is emptied before the request; onDataFinish refills it.
						CouponData.OWN_COUPONDATA.clear();
						progress = new WindowProgress(delegate.getContext());
						progress.showProgress();
						cardSer.getUserCouponList(UserData.getUser());
					} else {
						((BusinessActivity) context).loginFlow("重新自动登录中,请稍后...", true, false, true);
					}
				} else {
					CommonUtil
							.showChooiceDialog(context, "温馨提示",
									"当前操作需网络支持，没有检测到网络，是否进行设置？",
									"设置", "取消", null,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											context.startActivity(new Intent(
													Settings.ACTION_WIRELESS_SETTINGS));
										}
									},
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											// Cancel leaves the coupon page showing the empty
											// background.
											listView.setVisibility(View.GONE);
											grdCoupon
													.setVisibility(View.VISIBLE);
											grdCoupon
													.setBackgroundResource(R.drawable.fav_empty_coupon);
										}
									});

				}
			} else {
				// Without the flag, the page is rebuilt from coupons already in memory.
				showCouponList(selectedCate, true);
			}
		}
	}
}
