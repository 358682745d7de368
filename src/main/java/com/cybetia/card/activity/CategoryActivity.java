/*
 * Lists card categories together with how many cards each one holds, and returns the tapped
 * category to the calling screen. Each resume counts on a background thread, and a main-thread
 * Handler then sets a new adapter and dismisses the progress window. Intent flags choose how cards
 * are counted (coupons, favourites, cards that have coupons, or all cards) and whether the
 * cloud-shop and coupon rows appear. A tap sends the category back with RESULT_CODE_CATEGORY_FETCH
 * and closes the screen.
 */
package com.cybetia.card.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cybetia.card.R;
import com.cybetia.card.util.Constant;
import com.cybetia.card.util.WindowProgress;
import com.cybetia.card.vo.CardRealData;
import com.cybetia.card.vo.CardRuleData;
import com.cybetia.card.vo.Category;
import com.cybetia.card.vo.CouponData;
import com.cybetia.card.vo.UserData;

import java.util.ArrayList;
import java.util.List;

/**
 * 精漫界面 全部分类activity
 */
public class CategoryActivity extends Activity implements View.OnClickListener {
	private ListView listView;
	private List<Category> categories;
	/**
	 * The column kind from the intent, defaulting to COLUMN_ALL. It picks the title and is passed
	 * to every card query.
	 */
	private int currentContent;
	private boolean isFromFav = false;
	private boolean isCoupon = false;
	private int currentCategoryID;
	private CategoryAdapter adapter;
	/**
	 * Written by the background thread in inintDatas and only read there.
	 */
	private int count_all = 0,count_cloudshop =0,count_coupon =0,count_food=0,count_face=0,
					count_funny=0,count_hotel=0,count_medical=0,count_education=0,count_camera=0,
					count_sport=0,count_leisure=0,count_baby=0,count_flower=0,count_store = 0,count_other=0;
	private WindowProgress progress;
	private boolean fromCouponAction = false;
	/**
	 * Created during field initialisation on the main thread, so handleMessage runs on the main
	 * thread, where the ListView may be touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == Constant.GET_DATA_DELAY) {
				adapter = new CategoryAdapter(CategoryActivity.this,
						categories, currentCategoryID);
				listView.setAdapter(adapter);
				progress.dismissProgress();
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.category_list);
		progress = new WindowProgress(this);
		// Shown once in onCreate and dismissed each time a count finishes.
		progress.showProgress();
		currentContent = getIntent().getIntExtra("currentContent", CardRuleData.COLUMN_ALL);
		isFromFav = getIntent().getBooleanExtra("isFromFav", false);
		isCoupon = getIntent().getBooleanExtra("isCoupon", false);
		fromCouponAction = getIntent().getBooleanExtra("fromCouponAction",
				false);

		// A column value not matched below keeps the all-categories title.
		String titleName = "全部分类";
		if (currentContent == CardRuleData.COLUMN_RECOMMEND) {
			titleName = "推荐分类";
		} else if (currentContent == CardRuleData.COLUMN_HOT) {
			titleName = "热门分类";
		} else if (currentContent == CardRuleData.COLUMN_NEWEST) {
			titleName = "最新分类";
		} else if (currentContent == CardRuleData.COLUMN_ALL) {
			titleName = "全部分类";
		} else if (currentContent == CardRuleData.COLUMN_CIRCUM) {
			titleName = "周边分类";
		}

		((TextView) findViewById(R.id.txtTitle)).setText(titleName);
		findViewById(R.id.back).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.listView);
		currentCategoryID = getIntent().getIntExtra("currentCategoryID", 0);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is not a category, so a tap there picks nothing. Row n maps to
				// categories[n - 1].
				if (position > 0)
					cateSelected(categories.get(position - 1));
			}
		});
	}

	@Override
	protected void onResume() {
		// Counts are recomputed on a new thread at every resume. The thread gets its own Looper,
		// quit once the result is posted, so loop() returns and the thread ends.
		new Thread() {
			@Override
			public void run() {
				super.run();
				Looper.prepare();
				inintDatas();
				handler.sendEmptyMessage(Constant.GET_DATA_DELAY);
				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();
		super.onResume();
	}

	/**
	 * Rows are built in a fixed order: all, then cloud shop and coupon when enabled, then food
	 * through other. The tap handler depends on this order. This gives 16 rows by default, 14 with
	 * isCoupon, and 15 with only fromCouponAction.
	 */
	private void inintDatas() {
		count_all = getCardCount(currentContent, Category.C_ALL);
		count_food = getCardCount(currentContent, Category.C_FOOD);
		count_face = getCardCount(currentContent, Category.C_FACE);
		count_store = getCardCount(currentContent, Category.C_STORE);
		count_funny = getCardCount(currentContent, Category.C_FUNNY);
		count_hotel = getCardCount(currentContent, Category.C_HOTEL);
		count_medical = getCardCount(currentContent, Category.C_MED);
		count_education = getCardCount(currentContent, Category.C_EUD);
		count_camera = getCardCount(currentContent, Category.C_CAMERA);
		count_sport = getCardCount(currentContent, Category.C_SPORT);
		count_leisure = getCardCount(currentContent, Category.C_LEISURE);
		count_baby = getCardCount(currentContent, Category.C_BABY);
		count_flower = getCardCount(currentContent, Category.C_FLOWER);
		count_other = getCardCount(currentContent, Category.C_OTHER);
		// Counts for rows that are not shown are skipped and keep their earlier values.
		if (!isCoupon) {
			count_cloudshop = getCardCount(currentContent, Category.C_CLOUDSHOP);
			if (!fromCouponAction) {
				count_coupon = getCardCount(currentContent, Category.C_COUPON);
			}
		}
		// Filled before it replaces the list a tap reads, so a tap meanwhile reads the old one.
		List<Category> categories = new ArrayList<Category>();
		// Category.C_* are static fields, so the count and picture set here are seen by any other
		// code that reads them.
		Category category = Category.C_ALL;
		category.setCount(count_all);
		category.setPictureTagID(R.drawable.cate_all);
		categories.add(category);
		if (!isCoupon) {
			category = Category.C_CLOUDSHOP;
			category.setCount(count_cloudshop);
			category.setPictureTagID(R.drawable.cate_cloudshop);
			categories.add(category);
			if (!fromCouponAction) {
				category = Category.C_COUPON;
				category.setCount(count_coupon);
				category.setPictureTagID(R.drawable.cate_coupon);
				categories.add(category);
			}
		}

		category = Category.C_FOOD;
		category.setCount(count_food);
		category.setPictureTagID(R.drawable.cate_food);
		categories.add(category);

		category = Category.C_FACE;
		category.setCount(count_face);
		category.setPictureTagID(R.drawable.cate_face);
		categories.add(category);

		category = Category.C_STORE;
		category.setCount(count_store);
		category.setPictureTagID(R.drawable.cate_store);
		categories.add(category);

		category = Category.C_FUNNY;
		category.setCount(count_funny);
		category.setPictureTagID(R.drawable.cate_funny);
		categories.add(category);

		category = Category.C_HOTEL;
		category.setCount(count_hotel);
		category.setPictureTagID(R.drawable.cate_hotel);
		categories.add(category);

		category = Category.C_MED;
		category.setCount(count_medical);
		category.setPictureTagID(R.drawable.cate_med);
		categories.add(category);

		category = Category.C_EUD;
		category.setCount(count_education);
		category.setPictureTagID(R.drawable.cate_edu);
		categories.add(category);

		category = Category.C_CAMERA;
		category.setCount(count_camera);
		category.setPictureTagID(R.drawable.cate_camera);
		categories.add(category);

		category = Category.C_SPORT;
		category.setCount(count_sport);
		category.setPictureTagID(R.drawable.cate_sport);
		categories.add(category);

		category = Category.C_LEISURE;
		category.setCount(count_leisure);
		category.setPictureTagID(R.drawable.cate_leisure);
		categories.add(category);

		category = Category.C_BABY;
		category.setCount(count_baby);
		category.setPictureTagID(R.drawable.cate_baby);
		categories.add(category);

		category = Category.C_FLOWER;
		category.setCount(count_flower);
		category.setPictureTagID(R.drawable.cate_flower);
		categories.add(category);

		category = Category.C_OTHER;
		category.setCount(count_other);
		category.setPictureTagID(R.drawable.cate_other);
		categories.add(category);
		this.categories = categories;
	}

	/**
	 * Flags are checked in order: isCoupon counts coupons and ignores the card list, isFromFav
	 * counts favourite owned cards, fromCouponAction counts cards that have coupons, and otherwise
	 * every card is counted.
	 */
	private int getCardCount(int currentContent, Category selectedCate) {
		List<CardRuleData> list = CardRuleData.queryCardsInMemory(
				currentContent, null, selectedCate);
		int count = 0;
		if (isCoupon) {
			List<CouponData> datas = CouponData
					.queryCouponsInMemory(selectedCate);
			count = datas.size();
		} else if (isFromFav) {
			// Each owned entry with the same rid that is marked favourite adds one. Two such
			// entries for rid 5 add 2.
			for (int i = 0; i < list.size(); i++) {
				CardRuleData rules = list.get(i);
				for (int m = 0; m < UserData.getUser().getOwnCards().size(); m++) {
					CardRealData userCard = UserData.getUser().getOwnCards()
							.get(m);
					if (rules.getRid() == userCard.getRid()) {
						if (userCard.isFav()) {
							count++;
						}
					}
				}
			}
		} else if (fromCouponAction) {
			for (CardRuleData item : list) {
				if (item.isHaveCoupon()) {
					count++;
				}
			}
		} else {
			count = list.size();
		}
		return count;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		}
	}

	/**
	 * The caller receives the category under the key "Category", with the result code
	 * RESULT_CODE_CATEGORY_FETCH.
	 */
	private void cateSelected(Category cate) {
		Intent intent = new Intent();
		intent.putExtra("Category", cate);
		setResult(Constant.RESULT_CODE_CATEGORY_FETCH, intent);
		finish();
	}

}
