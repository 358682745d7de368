/*
 * Shows a two-page ViewPager of member cards: a grid of cards sorted by their newest value, and a
 * list of cards matching the typed keyword and chosen category, both read from CardRuleData's
 * in-memory query. The search button and the category result refill the list through showResult
 * and move to the results page. Scroll callbacks record the visible window and, while idle, ask
 * the image read and download handlers for small images of just those cards. Image callbacks store
 * bitmaps on matching cards, and cardsHandler refreshes whichever adapter belongs to currentItem,
 * which decides the list every step works on.
 */
package com.cybetia.card.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cybetia.card.R;
import com.cybetia.card.adapter.CardListAdapter;
import com.cybetia.card.adapter.CardsNewAdapter;
import com.cybetia.card.adapter.LogRegViewPagerAdapter;
import com.cybetia.card.listener.CardImageListener;
import com.cybetia.card.service.CardImageDownLoadHandler;
import com.cybetia.card.service.CardImageReadHandler;
import com.cybetia.card.util.CommonUtil;
import com.cybetia.card.util.Constant;
import com.cybetia.card.vo.CardList;
import com.cybetia.card.vo.CardRealData;
import com.cybetia.card.vo.CardRuleData;
import com.cybetia.card.vo.Category;
import com.cybetia.card.vo.UserData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 
 * @descr 商家查询界面
 * 
 */
public class BusinessSearchActivity extends BusinessActivity implements
	View.OnClickListener, AbsListView.OnScrollListener, CardImageListener, UserData.LoginBrodcast {
	private ListView listView;
	private Button categoryBt;
	private ImageButton searchBt;
	private GridView gridView;
	private TextView txtAll;
	private ViewPager myViewPager;
	private EditText keywordEt;
	private CardListAdapter cardsAdapter;
	private CardsNewAdapter cardsNewAdapter;
	/**
	 * cardsAdapter holds this same object, so it is cleared and refilled in place and never
	 * reassigned.
	 */
	private CardList dataList = new CardList();// 显示的dataList数据
	private CardList newList = new CardList();// 最新会员的newList数据
	/**
	 * Last window reported by onScroll; all three stay zero until a scroll callback with visible
	 * rows, so an image request made before that covers no cards.
	 */
	private int firstVisibleItem;
	private int visibleItemCount;
	private int totalItemCount;
	private Category selectedCate = Category.C_ALL;

	private LayoutInflater mInflater;
	private int currentCategoryID;

	private View layout0 = null;
	private View layout1 = null;
	private View layout = null;
	private View layout2 = null;

	private List<View> mListViews;
	private LogRegViewPagerAdapter myAdapter;
	/**
	 * Page index in myViewPager, either ITEM_NEW or ITEM_ALL; image requests, image callbacks and
	 * refreshes all branch on it.
	 */
	private int currentItem;
	private final int ITEM_NEW = 0;// 推荐
	private final int ITEM_ALL = 1;// 搜索结果
	/**
	 * Shared by gridView and listView, since both report to this activity's scroll listener.
	 */
	private int scrollState = SCROLL_STATE_IDLE;
	/**
	 * Default Handler bound to the creating thread's looper. DONE_CARD_IMAGE refreshes the current
	 * page's adapter; a version-check result either stores the update tag for the card ids in
	 * msg.obj and refreshes the list, or rolls that tag back.
	 */
	private Handler cardsHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == DONE_CARD_IMAGE) {
				if (currentItem == ITEM_NEW) {
					cardsNewAdapter.notifyDataSetChanged();
				} else if (currentItem == ITEM_ALL) {
					cardsAdapter.notifyDataSetChanged();
				}
			} else if (msg.what == DONE_CARD_CHECK_UPDATE_TAG) {
				CardRuleData.setCardsUpdateTag((String) msg.obj);
				cardsAdapter.notifyDataSetChanged();
			} else if (msg.what == ERROR_CARD_CHECK_UPDATE_TAG) {
				CardRuleData.rollBackCardsUpdateTag((String) msg.obj);
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		// findId must run first: initView uses layout0, layout1, myViewPager and the list views it
		// sets up.
		findId();
		initView();
	}

	private void initView() {
		mListViews = new ArrayList<View>();
		// Page order must match ITEM_NEW = 0 and ITEM_ALL = 1.
		mListViews.add(layout0);
		mListViews.add(layout1);
		myAdapter = new LogRegViewPagerAdapter(mListViews);
		myViewPager.setAdapter(myAdapter);
		boolean showAll = getIntent().getBooleanExtra("toShowAll", false);
		// 跳到搜索，并列出全部商家
		if (showAll) {
			myViewPager.setCurrentItem(ITEM_ALL);
			currentItem = ITEM_ALL;
			showNewCards(CardRuleData.COLUMN_NEWEST, Category.C_ALL);
			showResult();
		} else {
			currentItem = ITEM_NEW;
			showResult();
			myViewPager.setCurrentItem(ITEM_NEW);
			showNewCards(CardRuleData.COLUMN_NEWEST, Category.C_ALL);

		}

		myViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				currentItem = position;

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long id) {
				Intent intent = new Intent(BusinessSearchActivity.this,
						BusinessCardDetailActivity.class);
				// The adapter's row id, cast to int, is passed on as the card id.
				intent.putExtra("CardId", (int) id);
				startActivity(intent);
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long id) {
				Intent intent = new Intent(BusinessSearchActivity.this,
						BusinessCardDetailActivity.class);
				intent.putExtra("CardId", (int) id);
				startActivity(intent);
			}
		});
	}

	private void findId() {
		mInflater = getLayoutInflater();
		layout = mInflater.inflate(R.layout.user_reg_log_left, null);
		layout0 = mInflater.inflate(R.layout.search_new, null);
		layout1 = mInflater.inflate(R.layout.search_all, null);
		layout2 = mInflater.inflate(R.layout.user_reg_log_right, null);
		// Grid and list live inside the inflated pages, so they are looked up there; the search
		// bar and pager come from the activity's own layout.
		gridView = (GridView) layout0.findViewById(R.id.vf_recommend);
		gridView.setOnScrollListener(this);
		listView = (ListView) layout1.findViewById(R.id.cardList);
		cardsAdapter = new CardListAdapter(this, dataList, false);
		listView.setAdapter(cardsAdapter);
		listView.setOnScrollListener(this);
		listView.setCacheColorHint(0);
		listView.setDivider(null);
		myViewPager = (ViewPager) findViewById(R.id.viewpagerLayout);
		keywordEt = (EditText) findViewById(R.id.keywordInput);
		searchBt = (ImageButton) findViewById(R.id.searchBt);
		categoryBt = (Button) findViewById(R.id.categoryBt);
		searchBt.setOnClickListener(this);
		categoryBt.setOnClickListener(this);
		findViewById(R.id.btnBack).setOnClickListener(this);
		listView.setSelector(new ColorDrawable(0));
		gridView.setSelector(new ColorDrawable(0));
		txtAll = (TextView) layout1.findViewById(R.id.txtAll);

	}

	// ----查询最新会员
	private void showNewCards(int content, Category category) {
		// Cleared in place because cardsNewAdapter keeps a reference to newList.
		newList.clear();
		List<CardRuleData> list = CardRuleData.queryCardsInMemory(content,
				null, category);// 查询最新会员
		if (content == CardRuleData.COLUMN_NEWEST) {// 根据newest排序
			// Ascending by newest, e.g. cards with newest 7 and 3 come out as 3 then 7.
			Collections.sort(list, new Comparator<CardRuleData>() {
				@Override
				public int compare(CardRuleData o1, CardRuleData o2) {
					return o1.getNewest() - o2.getNewest();
				}
			});
		}
		for (int i = 0; i < list.size(); i++) {
			CardRuleData rules = list.get(i);
			// Every recommended card is flagged for color, unlike the results list, where only
			// owned level-1 cards are.
			rules.setNeedColor(true);
			newList.add(rules);
		}
		// Pending read and download queues are dropped before the whole grid list, not just a
		// visible window, is queued.
		CardImageReadHandler.cleanReadArray();
		CardImageDownLoadHandler.cleanDownloadArray();
		CardImageReadHandler.readImageFromLocal(newList, this, IMAGE_TYPE_SMALL);
		CardImageDownLoadHandler.sendImageDownLoadRequest(newList, this, IMAGE_TYPE_SMALL);
		if (newList.size() > 0) {
			gridView.setBackgroundDrawable(null);
		} else {
			gridView.setBackgroundResource(R.drawable.result_empty);
		}

		// The adapter is made once; later calls only notify because newList is the same object.
		if (cardsNewAdapter == null) {
			cardsNewAdapter = new CardsNewAdapter(this, newList);
			gridView.setAdapter(cardsNewAdapter);
		} else {
			cardsNewAdapter.notifyDataSetChanged();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Refreshes only the adapter of the page currently shown.
		if (currentItem == ITEM_NEW && cardsNewAdapter != null) {
			cardsNewAdapter.notifyDataSetChanged();
		} else if (currentItem == ITEM_ALL && cardsAdapter != null) {
			cardsAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	protected void refreshView() {
		super.refreshView();
		cardsAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.categoryBt:
			Intent intent = new Intent(BusinessSearchActivity.this,
					CategoryActivity.class);
			intent.putExtra("currentCategoryID", currentCategoryID);
			// The answer is matched in onActivityResult by result code, not by this request code.
			startActivityForResult(intent, 1);
			break;
		case R.id.searchBt:
			if (currentItem == ITEM_NEW) {
				myViewPager.setCurrentItem(ITEM_ALL);
			}
			txtAll.setText("搜索结果");
			showResult();
			break;
		case R.id.btnBack:
			finish();
			break;
		default:
			break;
		}
	}

	private void showResult() {
		CommonUtil.hideSoftInputFromWindow(this, keywordEt);
		String keyword = keywordEt.getText().toString().trim();
		dataList.clear();
		List<CardRuleData> list = CardRuleData.queryCardsInMemory(
				CardRuleData.COLUMN_ALL, keyword, selectedCate);
		for (int i = 0; i < list.size(); i++) {
			CardRuleData rules = list.get(i);
			dataList.add(rules);
		}

		if (dataList.size() > 0) {
			listView.setBackgroundDrawable(null);
		} else {// 显示无查找到会员信息
			sendMessage2UI("没有您要找的会员卡...");
			listView.setBackgroundResource(R.drawable.result_empty);
		}
		// Uses the last recorded scroll window; requests images only when the results page is
		// current.
		sendCardImageRequest(firstVisibleItem, visibleItemCount, totalItemCount);
		cardsAdapter.notifyDataSetChanged();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		if (this.scrollState == SCROLL_STATE_IDLE) {
			// Passes the visible range, e.g. first 4 and count 5 gives 4 to 9.
			CardRuleData.cleanImageCache(firstVisibleItem, firstVisibleItem
					+ visibleItemCount);
			sendCardImageRequest(firstVisibleItem, visibleItemCount,
					totalItemCount);
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Zero-item callbacks are ignored so the stored window is not reset.
		if (visibleItemCount == 0)
			return;
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
		this.totalItemCount = totalItemCount;
		// During a scroll or fling no requests are sent; onScrollStateChanged sends them once the
		// view is idle.
		if (this.scrollState == SCROLL_STATE_IDLE) {
			sendCardImageRequest(firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	}

	// 将滚动条所在的的item的起始位置 firstVisabelItem 和内部包含的item数量visibileItemCount传给下载方法
	private void sendCardImageRequest(int firstVisabelItem,
			int visibileItemCount, int totalItemCount) {
		if (currentItem == ITEM_ALL) {
			// The window must fit inside dataList, e.g. size 8 with first 4 and count 5 needs 9
			// items, so nothing is requested.
			if (dataList.size() == 0
					|| dataList.size() < firstVisabelItem + visibileItemCount) {
				return;
			}

			List<CardRuleData> list = dataList.subList(firstVisabelItem,
					firstVisabelItem + visibileItemCount);
			for (int i = 0; i < list.size(); i++) {
				CardRuleData ruleCard = list.get(i);
				ruleCard.setNeedColor(false);
				// A card gets color only if the user owns a card with the same rid at level 1;
				// otherwise it stays false.
				for (int m = 0; m < UserData.getUser().getOwnCards().size(); m++) {
					CardRealData realCard = UserData.getUser().getOwnCards()
							.get(m);
					if (realCard.getRid() == ruleCard.getRid()
							&& realCard.getLevel() == 1) {
						ruleCard.setNeedColor(true);
					}
				}
			}
			CardImageReadHandler.cleanReadArray();
			CardImageDownLoadHandler.cleanDownloadArray();
			CardImageReadHandler.readImageFromLocal(list, this, IMAGE_TYPE_SMALL);
			CardImageDownLoadHandler.sendImageDownLoadRequest(list, this, IMAGE_TYPE_SMALL);
			// Only the results list gets a version check; its answer arrives through
			// onCardsVersionChecked.
			CardImageDownLoadHandler.sendCardVersionCheck(list, this);
		} else if (currentItem == ITEM_NEW) {
			if (newList.size() == 0) {
				return;
			}
			// newList is rebuilt from a fresh newest-first query before slicing; an empty newList
			// skips the whole branch.
			newList.clear();
			List<CardRuleData> list = CardRuleData
					.queryCardsInMemory(CardRuleData.COLUMN_NEWEST, null, Category.C_ALL);
			Collections.sort(list, new Comparator<CardRuleData>() {
				@Override
				public int compare(CardRuleData o1, CardRuleData o2) {
					return o1.getNewest() - o2.getNewest();
				}
			});
			for (int i = 0; i < list.size(); i++) {
				CardRuleData rules = list.get(i);
				rules.setNeedColor(true);
				newList.add(rules);
			}

			// Same bounds rule as the results list: the window must fit inside newList.
			if (newList.size() < firstVisabelItem + visibileItemCount) {
				return;
			}

			List<CardRuleData> smallList = newList.subList(firstVisabelItem,
					firstVisabelItem + visibileItemCount);
			for (int i = 0; i < smallList.size(); i++) {
				CardRuleData ruleCard = smallList.get(i);
				ruleCard.setNeedColor(true);
			}

			CardImageReadHandler.cleanReadArray();
			CardImageDownLoadHandler.cleanDownloadArray();
			CardImageReadHandler.readImageFromLocal(smallList, this, IMAGE_TYPE_SMALL);
			CardImageDownLoadHandler.sendImageDownLoadRequest(smallList, this, IMAGE_TYPE_SMALL);
		}

	}

	@Override
	public void userLogin() {
		// The refresh is posted through the inherited mHandler rather than run inline.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				cardsAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onSingleImageFinish(int cardId, int imageType, Bitmap colorBit,
			Bitmap grayBit) {
		if (currentItem == ITEM_ALL) {
			// Matches on rid and only stores small images; the whole list is scanned, so every
			// entry with that rid is updated.
			for (int i = 0; i < dataList.size(); i++) {
				CardRuleData cardRule = dataList.get(i);
				if (cardRule.getRid() == cardId
						&& (imageType == IMAGE_TYPE_SMALL)) {
					cardRule.setSmallColorImage(colorBit);
					cardRule.setSmallGrayImage(grayBit);
				}
			}
		} else if (currentItem == ITEM_NEW) {
			for (int i = 0; i < newList.size(); i++) {
				CardRuleData cardRule = newList.get(i);
				if (cardRule.getRid() == cardId
						&& (imageType == IMAGE_TYPE_SMALL)) {
					cardRule.setSmallColorImage(colorBit);
					cardRule.setSmallGrayImage(grayBit);
				}
			}
		}
		// Removing the pending message first means a burst of images gives one refresh, 200 ms
		// after the last one.
		cardsHandler.removeMessages(DONE_CARD_IMAGE);
		cardsHandler.sendEmptyMessageDelayed(DONE_CARD_IMAGE, 200);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Matched by result code alone; the Category extra sets both the button label and the id
		// sent back to CategoryActivity next time.
		if (resultCode == Constant.RESULT_CODE_CATEGORY_FETCH) {
			selectedCate = (Category) data.getSerializableExtra("Category");
			categoryBt.setText(selectedCate.name);
			currentCategoryID = selectedCate.getId();
			if (currentItem == ITEM_NEW) {
				myViewPager.setCurrentItem(ITEM_ALL);
			}
			showResult();
		}
	}

	@Override
	public void onCardsVersionChecked(boolean isSuccess, String cardIds) {
		// The card id string travels in msg.obj so cardsHandler can set or roll back the tag for
		// those ids.
		Message msg = cardsHandler.obtainMessage();
		msg.obj = cardIds;
		if (isSuccess) {
			msg.what = DONE_CARD_CHECK_UPDATE_TAG;
			cardsHandler.sendMessage(msg);
		} else {
			msg.what = ERROR_CARD_CHECK_UPDATE_TAG;
			cardsHandler.sendMessage(msg);
		}
	}
}
