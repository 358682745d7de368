/*
 * Shows the cards near the user in a list, filtered by a category and by a distance radius picked
 * from a popup. onCreate inflates the views, starts location updates and binds a CardListAdapter
 * to the shared cardList. onAppear starts a worker thread that shows a progress window and signals
 * cardsHandler, which rebuilds the list from CardRuleData.queryCardsInMemory. A category result, a
 * distance button or a changed address also triggers a rebuild. When scrolling stops, small images
 * are requested for the visible cards, and their arrival schedules one delayed redraw.
 */
package com.cybetia.card.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cybetia.card.R;
import com.cybetia.card.activity.BusinessCardDetailActivity;
import com.cybetia.card.activity.CardsMapActivity;
import com.cybetia.card.activity.CategoryActivity;
import com.cybetia.card.activity.ContextDelegate;
import com.cybetia.card.adapter.CardListAdapter;
import com.cybetia.card.listener.BusinessDataListener;
import com.cybetia.card.listener.CardImageListener;
import com.cybetia.card.service.CardImageDownLoadHandler;
import com.cybetia.card.service.CardImageReadHandler;
import com.cybetia.card.util.BaiDuLocation;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.util.CommonUtil;
import com.cybetia.card.util.Constant;
import com.cybetia.card.util.WindowProgress;
import com.cybetia.card.vo.CardList;
import com.cybetia.card.vo.CardRealData;
import com.cybetia.card.vo.CardRuleData;
import com.cybetia.card.vo.Category;
import com.cybetia.card.vo.MapItem;
import com.cybetia.card.vo.UserData;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class BusinessCircumAction extends BusinessAction implements View.OnClickListener, BusinessDataListener, BaiDuLocation.AddressListener, AbsListView.OnScrollListener, CardImageListener {
	
	/**
	 * Assigned in inflateView from the delegate, so progress and the popup must be created after
	 * inflateView runs.
	 */
	private Context context;
	private BaiDuLocation location;
	/**
	 * The adapter holds this same instance, so showCardsList clears and refills it in place rather
	 * than replacing it.
	 */
	private CardList cardList;
	private CardListAdapter cardsAdapter;
	private WindowProgress progress;
	/**
	 * Reused by the distance buttons and address updates, so a rebuild keeps the last chosen
	 * category.
	 */
	private Category selectedCate;
	private ListView cirList;
	private Button btnCategory, btnDistance;
	private TextView txtLocation;
	private RelativeLayout rlCircum;
	private ImageView imgEmpty;
	/**
	 * Passed to CategoryActivity on each category click; it stays 0 until a category result
	 * arrives.
	 */
	private int currentCategoryID;
	private PopupWindow popupWindow;

	/**
	 * Message 1007 redraws the list after card images arrive. Message 8888 rebuilds the list on
	 * this handler's thread, since it is sent from the worker thread started in onAppear; it
	 * carries a handler of that worker's looper, which is quit once the progress window the worker
	 * added has been removed there.
	 */
	private Handler cardsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == DONE_CARD_IMAGE){
				cardsAdapter.notifyDataSetChanged();
			}else if(msg.what == Constant.GET_DATA_DELAY){
				showCardsList(CardRuleData.COLUMN_CIRCUM, selectedCate, null, 0, false);
				((Handler) msg.obj).post(new Runnable() {
					public void run() {
						Looper.myLooper().quit();
					}
				});
			}

		}
	};

	public BusinessCircumAction(ContextDelegate delegate) {
		super(delegate);
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a category-fetch result is handled, and data is read without a null check in that
		// case.
		if(resultCode == Constant.RESULT_CODE_CATEGORY_FETCH){
			Category cate = (Category)data.getSerializableExtra("Category");
			String cn = cate.name;
			// Choosing the "all" category shows the generic button label instead of a category
			// name.
			if(cate.name.equals(Category.C_ALL.name)){
				cn = "分类";
			}
			btnCategory.setText(cn);
			currentCategoryID = cate.getId();
			showCardsList(CardRuleData.COLUMN_CIRCUM, cate, null, 0, false);
		}
	}


	@Override
	public void onCreate() {
		
		super.onCreate();
		
		inflateView();
		// Must follow inflateView, because the context field is only assigned there.
		progress = new WindowProgress(context);
		initPopupWindow();
		
		cardList = new CardList();
		// The application object doubles as the location service; passing this registers
		// onAddressRequested for address updates.
		location = (BaiDuLocation)delegate.getContext().getApplication();
		location.startLocation(this);
		selectedCate = Category.C_ALL;
		cardsAdapter = new CardListAdapter(context, cardList, true);
		cirList.setAdapter(cardsAdapter);
		// Only the label is set here; BusinessStatic.CIRCUM_DISTANCE keeps whatever value it
		// already holds until a popup button is pressed.
		btnDistance.setText("1000米");
		
		cirList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(context, BusinessCardDetailActivity.class);
				// The adapter's row id is used as the card id for the detail screen.
				intent.putExtra("CardId", (int)id);
				context.startActivity(intent);
			}
			
		});
		
	}
	
	private void initPopupWindow(){
		
		View view = LayoutInflater.from(context).inflate(R.layout.pop_dis_view, null);

        view.findViewById(R.id.btn1).setOnClickListener(this);
        view.findViewById(R.id.btn2).setOnClickListener(this);
        view.findViewById(R.id.btn3).setOnClickListener(this);
        view.findViewById(R.id.btn4).setOnClickListener(this);
		popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		// A background drawable together with focusable lets a touch outside the popup dismiss it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
	
	}
	
	private void showPopup(){
		
		popupWindow.showAsDropDown(btnDistance);
		
	}
	
	@Override
	public void onAppear() {
		
		super.onAppear();
		
		new Thread(){

			@Override
			public void run() {
				super.run();
				// Looper.prepare must run before new Handler() below, or that constructor throws
				// on this thread.
				Looper.prepare();
				progress.showProgress();
				cardsHandler.obtainMessage(Constant.GET_DATA_DELAY, new Handler()).sendToTarget();
				Looper.loop();
			}
			
		}.start();
		
	}
	
	@Override
	public void refreshView(){
	}
	
	public View inflateView(){
		// The view is inflated only once, but the lookups and listeners below are redone on every
		// call.
		if(mView == null){
			context = delegate.getContext();
			mView = LayoutInflater.from(context).inflate(R.layout.cards_circum, null);
		}
		cirList = (ListView)mView.findViewById(R.id.cirList);
		cirList.setCacheColorHint(0);
		cirList.setDivider(null);
		cirList.setOnScrollListener(this);
		imgEmpty = (ImageView)mView.findViewById(R.id.imgEmpty);
		rlCircum = (RelativeLayout)mView.findViewById(R.id.rlCircum);
		txtLocation = (TextView)mView.findViewById(R.id.txtLocation);
		// An alpha of 150 out of 255 leaves the location bar partly transparent.
		rlCircum.getBackground().setAlpha(150);
		btnCategory = (Button)mView.findViewById(R.id.btncategory);
		btnCategory.setOnClickListener(this);
		btnDistance = (Button)mView.findViewById(R.id.btnDistance);
		btnDistance.setOnClickListener(this);
		mView.findViewById(R.id.imgUpdate).setOnClickListener(this);
		
		// A zero coordinate is treated as "no fix yet". With a fix, "#.000000" prints a longitude
		// of 116.4 as "116.400000".
		if( BusinessStatic.LATITUDE != 0 && BusinessStatic.LONGITUDE != 0){
			DecimalFormat  df = new DecimalFormat("#.000000");//格式化小数  
			String addressText = "经度:"+df.format(BusinessStatic.LONGITUDE)+" 纬度:"+df.format(BusinessStatic.LATITUDE)+"\n加载地址信息中...";
			txtLocation.setText(addressText);
		}
		return mView;
	}
	
	/**
	 * Rebuilds cardList from the in-memory query for the given column, keywords and category. It
	 * then shows either the list or the empty image, dismisses any progress and tells the adapter
	 * to redraw.
	 */
	private void showCardsList(int content, Category category, String keyWords, int pageIndex, boolean forceRefresh){
		
		selectedCate = category;
		
		cardsAdapter.setColumnNum(5);//圈儿上只有五个
		
		cardList.clear();
		List<CardRuleData> list = CardRuleData.queryCardsInMemory(content, keyWords, category);
		for(int i=0; i<list.size(); i++){
			CardRuleData rules = list.get(i);
			cardList.add(rules);
		}
		
		if(cardList.size()>0){
			cirList.setVisibility(View.VISIBLE);
			imgEmpty.setVisibility(View.GONE);
		}else{
			cirList.setVisibility(View.GONE);
			imgEmpty.setVisibility(View.VISIBLE);
			imgEmpty.setBackgroundResource(R.drawable.result_empty);
		}
		
		// This is where the worker started in onAppear finally has its progress window removed.
		if(progress != null){
			progress.dismissProgress();
		}
		
		cardsAdapter.notifyDataSetChanged();
		
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.imgUpdate:
			Intent mapIntent = new Intent(context, CardsMapActivity.class);
			ArrayList<MapItem> mapItems = new ArrayList<MapItem>(cardList.size());
			for(int i=0; i<cardList.size(); i++){
				CardRuleData cd = cardList.get(i);
				// The store address holds several branches separated by "|", and
				// getAddressSubscript picks one of them. For example, "A|B|C" with subscript 1
				// gives "B".
				MapItem mi = new MapItem(cd.getRid(), cd.getSingleLat(), cd.getSingleLng(), cd.getName(), cd.getStoreAddress().split("\\|")[cd.getAddressSubscript()]);
				mapItems.add(mi);
			}
			// With no cards, a toast is shown instead of opening an empty map.
			if(mapItems.size() > 0){
				mapIntent.putExtra("MapItems", mapItems);
				context.startActivity(mapIntent);
			}else{
				CommonUtil.toast(context, "周边没有卡片哦...");
			}
			break;
		case R.id.btnDistance:
			showPopup();
			break;
		case R.id.btncategory:
			Intent intent = new Intent(context, CategoryActivity.class);
			intent.putExtra("currentCategoryID", currentCategoryID);
			intent.putExtra("currentContent", CardRuleData.COLUMN_CIRCUM);
			((Activity) context).startActivityForResult(intent, 1);
			break;
		// Each of the four buttons stores its radius (500, 1000, 1500 or 2000 metres) in the
		// shared static, relabels the button, rebuilds the list with the current category and
		// closes the popup.
		case R.id.btn1:
			BusinessStatic.CIRCUM_DISTANCE = 500;
			btnDistance.setText("500米");
			showCardsList(CardRuleData.COLUMN_CIRCUM, selectedCate, null, 0, false);
            popupWindow.dismiss();
			break;
		case R.id.btn2:
			BusinessStatic.CIRCUM_DISTANCE = 1000;
			btnDistance.setText("1000米");
			showCardsList(CardRuleData.COLUMN_CIRCUM, selectedCate, null, 0, false);
            popupWindow.dismiss();
			break;
		case R.id.btn3:
			BusinessStatic.CIRCUM_DISTANCE = 1500;
			btnDistance.setText("1500米");
			showCardsList(CardRuleData.COLUMN_CIRCUM, selectedCate, null, 0, false);
            popupWindow.dismiss();
			break;
		case R.id.btn4:
			BusinessStatic.CIRCUM_DISTANCE = 2000;
			btnDistance.setText("2000米");
			showCardsList(CardRuleData.COLUMN_CIRCUM, selectedCate, null, 0, false);
            popupWindow.dismiss();
			break;
		}
		
	}
	
	@Override
	public void onDisappear() {
		super.onDisappear();
	}

	@Override
	public void onAddressRequested(final String address) {
		
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// The first real address differs from the coordinate text set in inflateView, so
				// it always triggers a rebuild. The same address reported again does not.
				String preAddress = txtLocation.getText().toString();
				imgEmpty.setBackgroundResource(R.drawable.result_empty);
				txtLocation.setText(address);
				if(!preAddress.equals(address)){
					showCardsList(CardRuleData.COLUMN_CIRCUM, selectedCate, null, 0, true);
				}
			}
			
		});
		
		
	}

	
	
	
	@Override
	public void onCardsVersionChecked(boolean success,
			String haveNewVersionCardIds) {
		
	}


	@Override
	public void onSingleImageFinish(int rid, int imageType, Bitmap colorImage, Bitmap grayImage) {
		// Every card with a matching rid receives the bitmaps, but only small images are stored.
		for(int i=0; i<cardList.size(); i++){
			CardRuleData cardRule = cardList.get(i);
			if(cardRule.getRid() == rid){
				if(imageType == IMAGE_TYPE_SMALL){
					cardRule.setSmallColorImage(colorImage);
					cardRule.setSmallGrayImage(grayImage);
				}
				
			}
		}
		
		// Removing the pending message before re-sending it means a burst of images causes one
		// redraw, 200 ms after the last image.
		cardsHandler.removeMessages(DONE_CARD_IMAGE);
		cardsHandler.sendEmptyMessageDelayed(DONE_CARD_IMAGE, 200);
	}
	
	/**
	 * These hold the last non-empty window reported by onScroll, so the request made when
	 * scrolling stops uses it.
	 */
	private int firstVisibleItem, visibleItemCount, totalItemCount;
	private int scrollState = SCROLL_STATE_IDLE;
	@Override
	public void onScrollStateChanged(AbsListView view, final int scrollState) {
		this.scrollState = scrollState;
		if(scrollState == SCROLL_STATE_IDLE){
			// The image cache outside the visible range is cleaned before new images are
			// requested.
			CardRuleData.cleanImageCache(firstVisibleItem, firstVisibleItem+visibleItemCount);
			sendCardImageRequest(firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Zero visible items would give an empty or inverted window, so such callbacks are
		// ignored.
		if(visibleItemCount == 0){
			return;
		}
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
		this.totalItemCount = totalItemCount;
		// During a drag or fling, requests wait until the state returns to idle.
		if(scrollState == SCROLL_STATE_IDLE){
			sendCardImageRequest(firstVisibleItem, visibleItemCount, totalItemCount);
		}
		
	}

	/**
	 * Recomputes the colour flag for every card in cardList, then requests images for the visible
	 * slice only. Row 0 is the adapter's title row, so the visible rows show cards fisrtItem-1 up
	 * to fisrtItem+visibleCount-2.
	 */
	private void sendCardImageRequest(int fisrtItem, int visibleCount, int totalCount){
		// For example, with first=0 and visible=5 this is subList(0, 4), the four cards under the
		// title row. With first=3 and visible=5 it is subList(2, 7).
		List<CardRuleData> showCards = cardList.subList(Math.max(fisrtItem-1, 0), fisrtItem+visibleCount-1);
		// only cards the user owns at level 1 are shown in color
		for(int m=0; m<cardList.size(); m++){
			CardRuleData ruleCard = cardList.get(m);
			// The flag is reset first so a card no longer owned at level 1 turns grey again. The
			// check scans every owned card for every listed card.
			ruleCard.setNeedColor(false);
			ArrayList<CardRealData> usersCards = UserData.getUser().getOwnCards();
			for (int i = 0; i < usersCards.size(); i++) {				
				CardRealData realCard = usersCards.get(i);
				if (realCard.getRid() == ruleCard.getRid()&&realCard .getLevel()==1) {
					ruleCard.setNeedColor(true);
				} 
			}
		}

		// Both pending arrays are cleared first, then the same visible slice goes to the local
		// reader and the downloader, each reporting back through onSingleImageFinish.
		CardImageReadHandler.cleanReadArray();
		CardImageDownLoadHandler.cleanDownloadArray();
		CardImageReadHandler.readImageFromLocal(showCards, this, IMAGE_TYPE_SMALL);
		CardImageDownLoadHandler.sendImageDownLoadRequest(showCards, this, IMAGE_TYPE_SMALL);
	}
	
}
