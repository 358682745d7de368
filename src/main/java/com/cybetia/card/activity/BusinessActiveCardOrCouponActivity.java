/*
 * Shows one promotional activity that bundles either membership cards or coupons, chosen by which
 * serializable extra the intent carries. onCreate fills the shared title, content and date views,
 * binds the matching grid to an adapter over the item list, and requests the big activity image
 * plus a small image for each item. Image callbacks arrive in onSingleImageFinish, which stores
 * bitmaps on the items and posts messages so the main-thread handler refreshes the grid or sets
 * the picture. Tapping a coupon opens the coupon screen through a static field. Tapping a card
 * looks it up in memory, then in the local database, before opening card details.
 */
package com.cybetia.card.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cybetia.card.R;
import com.cybetia.card.listener.CardImageListener;
import com.cybetia.card.service.CardImageDownLoadHandler;
import com.cybetia.card.service.CardImageReadHandler;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.util.CommonUtil;
import com.cybetia.card.util.Constant;
import com.cybetia.card.util.DBHelp;
import com.cybetia.card.vo.ActiveCard;
import com.cybetia.card.vo.ActiveCardItem;
import com.cybetia.card.vo.ActiveCoupon;
import com.cybetia.card.vo.ActiveInfoData;
import com.cybetia.card.vo.CardRuleData;
import com.cybetia.card.vo.CouponData;
import com.cybetia.widget.custom.MyGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 优惠活动会员卡或优惠
 * 
 */

public class BusinessActiveCardOrCouponActivity extends BusinessActivity
		implements CardImageListener, View.OnClickListener {

	private ScrollView scrollView;
	private MyGridView gridCard;
	private MyGridView gridCoupon;

	private TextView txtTitle;
	private TextView txtContent;
	private ImageView imgPic;
	private TextView txtSta;
	private TextView txtEnd;

	private ActiveCard activeCard;
	private List<ActiveCardItem> activeCardItems;

	private ActiveCoupon activeCoupon;
	private List<CouponData> activeCouponItems;

	private GridCouponAdapter gridCouponAdapter;
	private GridCardAdapter gridCardAdapter;

	/**
	 * Card id of the last tapped grid item, taken from GridCardAdapter.getItemId; read by the
	 * lookup thread and by the handler.
	 */
	private int cardId;

	/**
	 * Filled by the database lookup and sent to the detail screen.
	 */
	private CardRuleData cardRuleData;
	/**
	 * cardResult records whether the tapped card was found, and readDataFromDB whether it came
	 * from the database read.
	 */
	private boolean cardResult = false;
	private boolean readDataFromDB = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.active_cardorcoupon);

		findId();

		// 等UI控件加载完毕之后，再滚动到顶部
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(ScrollView.FOCUS_UP);
			}
		});

		activeCard = (ActiveCard) getIntent().getExtras().getSerializable(
				"activeCard");
		activeCoupon = (ActiveCoupon) getIntent().getExtras().getSerializable(
				"activeCoupon");

		// A missing activeCard means coupon mode, so activeCoupon must then be present; if both
		// extras are given, card mode wins.
		if (activeCard == null) {
			gridCard.setVisibility(View.GONE);
			gridCoupon.setVisibility(View.VISIBLE);

			txtTitle.setText(activeCoupon.getName());
			txtContent.setText(activeCoupon.getContent());
			txtSta.setText(activeCoupon.getStartTime());
			txtEnd.setText(activeCoupon.getEndTime());

			activeCouponItems = activeCoupon.getCouponDatas();
			gridCouponAdapter = new GridCouponAdapter(this, activeCouponItems);
			gridCoupon.setAdapter(gridCouponAdapter);

			// 下载优惠活动的大图片
			downActiveImage(activeCoupon.getUrl());

			// Copies only the small URL, rid and id into fresh objects for the downloader;
			// onSingleImageFinish later compares its rid argument with each item's getId().
			List<CouponData> couponDatas = new ArrayList<CouponData>();
			for (CouponData item : activeCouponItems) {
				CouponData data = new CouponData();
				data.setSmallImageUrl(item.getSmallImageUrl());
				data.setRid(item.getRid());
				data.setId(item.getId());
				couponDatas.add(data);
			}

			CardImageDownLoadHandler.sendCouponImageDownLoadRequest(couponDatas,
					this, IMAGE_TYPE_COUPON);

			gridCoupon.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					Intent intent = new Intent(
							BusinessActiveCardOrCouponActivity.this,
							BusinessCouponActivity.class);
					// The chosen coupon is handed over through BusinessStatic.staticCouponData,
					// not in the intent.
					BusinessStatic.staticCouponData = activeCouponItems
							.get(position);
					intent.putExtra("notJudgeActive", true);
					startActivity(intent);
				}
			});

		} else {
			gridCard.setVisibility(View.VISIBLE);
			gridCoupon.setVisibility(View.GONE);
			txtTitle.setText(activeCard.getName());
			txtContent.setText(activeCard.getContent());
			txtSta.setText(activeCard.getStartTime());
			txtEnd.setText(activeCard.getEndTime());

			activeCardItems = activeCard.getActiveCardItems();
			gridCardAdapter = new GridCardAdapter(this, activeCardItems);
			gridCard.setAdapter(gridCardAdapter);
			// 下载优惠活动的大图片
			downActiveImage(activeCard.getUrl());

			// Each card item becomes a CardRuleData whose rid is the card id, so image callbacks
			// can be matched against getCardId().
			List<CardRuleData> cardDatas = new ArrayList<CardRuleData>();
			for (ActiveCardItem item : activeCardItems) {
				CardRuleData data = new CardRuleData();
				data.setSmallImageUrl(item.getUrl());
				data.setRid(item.getCardId());
				data.setNeedColor(true);
				cardDatas.add(data);
			}
			// 从本地图片读取图片数据
			CardImageReadHandler.readImageFromLocal(cardDatas, this, IMAGE_TYPE_SMALL);
			// 从网络下载图片数据
			CardImageDownLoadHandler.sendImageDownLoadRequest(cardDatas, this,
					IMAGE_TYPE_SMALL);

			gridCard.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Both flags are reset on every tap so a previous lookup cannot decide this
					// one.
					cardResult = false;
					readDataFromDB = false;
					// The id argument is GridCardAdapter.getItemId, the card id, narrowed from
					// long to int.
					cardId = (int) id;

					// Checks the in-memory list first; on a match no database read happens and
					// readDataFromDB stays false.
					for (CardRuleData card : CardRuleData.CARD_RULES_EXIST) {

						if (cardId == card.getRid()) {
							cardResult = true;
							break;
						}
					}

					// When the card is not in memory, progress is shown and the database is
					// queried on a new thread instead of the UI thread.
					if (!cardResult) {
						if (progress != null) {
							progress.showProgress();
						}

						Thread readCardDataFromDB = new Thread() {
							public void run() {
								Looper.prepare();
								Thread.currentThread().setPriority(
										Thread.MAX_PRIORITY);

								DBHelp dbHelp = DBHelp
										.getDBHelper(BusinessActiveCardOrCouponActivity.this);
								// Null means the card is not stored locally; both flags then stay
								// false and the handler shows the not-found toast.
								cardRuleData = dbHelp.readSingleCardFromDB(
										cardId);
								if (cardRuleData != null) {
									readDataFromDB = true;
									cardResult = true;
								}

								handler.sendEmptyMessage(Constant.GET_CARDRULE_FROMDB);

								// The lookup is done: the looper ends, and the thread with it.
								Looper.myLooper().quit();
								Looper.loop();
							}
						};
						readCardDataFromDB.start();

					} else {
						// On an in-memory hit, control goes straight to the handler with
						// cardResult true.
						handler.sendEmptyMessage(Constant.GET_CARDRULE_FROMDB);
					}

				}
			});

		}

	}

	/**
	 * Wraps one URL in a list because the request takes a list; the result returns as
	 * IMAGE_TYPE_ACTIVEINFO_BIG.
	 */
	private void downActiveImage(String url) {
		List<ActiveInfoData> datas = new ArrayList<ActiveInfoData>();
		ActiveInfoData data = new ActiveInfoData();
		data.setUrl(url);
		datas.add(data);

		CardImageDownLoadHandler.sendActiveInfoImageDownLoadRequest(datas,
				this, IMAGE_TYPE_ACTIVEINFO_BIG);
	}

	private void findId() {

		findViewById(R.id.back).setOnClickListener(this);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		gridCoupon = (MyGridView) findViewById(R.id.gridCoupon);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtContent = (TextView) findViewById(R.id.txtContent);
		imgPic = (ImageView) findViewById(R.id.imgPic);
		txtSta = (TextView) findViewById(R.id.txtStaTime);
		txtEnd = (TextView) findViewById(R.id.txtEndTime);
		gridCard = (MyGridView) findViewById(R.id.gridCard);
	}

	/**
	 * Runs on the main thread. The big picture arrives in msg.obj, while grid bitmaps are already
	 * stored on their items, so a grid message only needs a refresh.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == IMAGE_TYPE_ACTIVEINFO_BIG) {
				imgPic.setImageBitmap((Bitmap) msg.obj);
			} else if (msg.what == IMAGE_TYPE_SMALL) {
				gridCardAdapter.refresh();
			} else if (msg.what == IMAGE_TYPE_COUPON) {
				gridCouponAdapter.refresh();
			} else if (msg.what == Constant.GET_CARDRULE_FROMDB) {
				// cardResult is false only when neither the memory list nor the database had the
				// card.
				if (!cardResult) {
					CommonUtil.toast(BusinessActiveCardOrCouponActivity.this,
							"会员卡不存在...");
				} else {
					Intent intent = new Intent(
							BusinessActiveCardOrCouponActivity.this,
							BusinessCardDetailActivity.class);
					intent.putExtra("cardRuleData", cardRuleData);
					// Tells the detail screen whether cardRuleData came from the database read.
					intent.putExtra("readDataFromDB", readDataFromDB);
					intent.putExtra("CardId", cardId);
					startActivity(intent);
				}
			}
		}

	};

	@Override
	public void onSingleImageFinish(int rid, int imageType, Bitmap colorImage,
			Bitmap grayImage) {

		// The big image travels in the message itself; small images are first stored on the
		// matching items, and then a refresh is posted.
		if (imageType == IMAGE_TYPE_ACTIVEINFO_BIG) {
			Message message = new Message();
			message.what = imageType;
			message.obj = colorImage;
			handler.sendMessage(message);
		} else if (imageType == IMAGE_TYPE_SMALL) {
			// Every item with the same card id gets the bitmap, and each match posts its own
			// refresh message.
			for (ActiveCardItem item : activeCardItems) {
				if (rid == item.getCardId()) {
					item.setImage(colorImage);
					handler.sendEmptyMessage(imageType);
				}
			}
		} else if (imageType == IMAGE_TYPE_COUPON) {
			// Coupon results are matched by getId(), not getRid().
			for (CouponData item : activeCouponItems) {
				if (rid == item.getId()) {
					item.setSmallColorImage(colorImage);
					handler.sendEmptyMessage(imageType);
				}
			}

		}

	}

	/**
	 * Holds the caller's list itself, so bitmaps set on items in onSingleImageFinish appear after
	 * refresh().
	 */
	class GridCardAdapter extends BaseAdapter {

		private List<ActiveCardItem> datas = new ArrayList<ActiveCardItem>();
		private LayoutInflater mInflater;

		public GridCardAdapter(Context context, List<ActiveCardItem> datas) {

			this.datas = datas;
			mInflater = LayoutInflater.from(context);
		}

		public void refresh() {
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Returns the card id, which onItemClick receives as its id argument.
			return datas.get(position).getCardId();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			View convertView = view;
			// Reuses a recycled row when one is given; otherwise inflates a new row without
			// attaching it to the parent.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.active_card_item, null);
			}
			ImageView imagePic = (ImageView) convertView
					.findViewById(R.id.imgPic);

			Bitmap image = datas.get(position).getImage();

			if (image != null) {
				imagePic.setImageBitmap(image);
			}

			return convertView;
		}

	}

	/**
	 * Follows the same pattern as GridCardAdapter but shows getSmallColorImage(); coupon taps use
	 * the position, not the item id.
	 */
	class GridCouponAdapter extends BaseAdapter {

		private List<CouponData> datas = new ArrayList<CouponData>();
		private LayoutInflater mInflater;

		public GridCouponAdapter(Context context, List<CouponData> datas) {

			mInflater = LayoutInflater.from(context);
			this.datas = datas;
		}

		public void refresh() {
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			View convertView = view;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.active_coupon_item,
						null);
			}
			ImageView imagePic = (ImageView) convertView
					.findViewById(R.id.imgPic);

			Bitmap image = datas.get(position).getSmallColorImage();

			if (image != null) {
				imagePic.setImageBitmap(image);
			}

			return convertView;
		}

	}

	@Override
	public void onCardsVersionChecked(boolean isNew, String ids) {

	}

	/**
	 * Only the back view is registered with this listener.
	 */
	@Override
	public void onClick(View v) {
		final int vId = v.getId();
		if (vId == R.id.back) {
			finish();
		}
	}
}
