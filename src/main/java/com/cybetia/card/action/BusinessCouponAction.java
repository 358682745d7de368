/*
 * Shows the cards that have coupons in a grid, filtered by category. onAppear (when a flag allows)
 * and refreshView ask BusinessCardService for coupon data. The results reach onDataFinish or
 * onDataError, which update the shared BusinessStatic flags and the coupon tags on CardRuleData,
 * then forward the action type to handler for the grid rebuild. showCardList picks the coupon
 * cards from memory, sorts them and starts local reads and downloads of their small images. Each
 * image that arrives queues a delayed grid refresh.
 */
package com.cybetia.card.action;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybetia.card.R;
import com.cybetia.card.activity.BusinessCardDetailActivity;
import com.cybetia.card.activity.BusinessCouponActivity;
import com.cybetia.card.activity.CategoryActivity;
import com.cybetia.card.activity.ContextDelegate;
import com.cybetia.card.adapter.CouponCardsAdapter;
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
import com.cybetia.card.vo.CardRuleData;
import com.cybetia.card.vo.Category;
import com.cybetia.card.vo.CouponCard;
import com.cybetia.card.vo.CouponData;
import com.cybetia.widget.custom.MyGridView;

import java.util.ArrayList;
import java.util.List;

public class BusinessCouponAction extends BusinessAction implements
		View.OnClickListener, BusinessDataListener, AdapterView.OnItemClickListener,
		CardImageListener {
	private Context context;
	private MyGridView gridView;
	/**
	 * The adapter receives this same list, and showCardList clears and refills it.
	 */
	private List<CardRuleData> datas;
	private CouponCardsAdapter adapter;
	// 分类
	private Button categoryBt;
	/**
	 * Compared by id in showCardList so that choosing the same category again does not rebuild the
	 * grid.
	 */
	private Category selectedCate;
	private TextView txtCount;

	private WindowProgress progress;
	private ImageView imgEmpty;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Every message dismisses progress first, including the image-refresh ones.
			if (progress != null) {
				progress.dismissProgress();
			}
 
			if (msg.what == ERROR_GET_COUPONCARD) {
				imgEmpty.setImageResource(R.drawable.result_empty);
				if (msg.obj != null) {
					CommonUtil.toast(context, (String) msg.obj);
				}
			} else if (msg.what == DONE_CARD_IMAGE) {
				adapter.refresh(datas);
			} else if (msg.what == DONE_GET_COUPONCARD) {
				// forceRefresh is true, so fresh coupon data rebuilds the grid even when the
				// category has not changed.
				showCardList(selectedCate, true);
			} else if (msg.what == DONE_COUPON_INFO_SINGLE) {
				Intent intent = new Intent();
				intent.setClass(context, BusinessCouponActivity.class);
				// staticCouponData has already been stored by onDataFinish before this message is
				// sent.
				intent.putExtra("notJudgeActive", true);
				context.startActivity(intent);
			} else if (msg.what == ERROR_GET_COUPONSORACTIVE) {
				if (msg.obj != null) {
					CommonUtil.toast(context, (String) msg.obj);
				}
			}

			super.handleMessage(msg);
		}
	};

	public BusinessCouponAction(ContextDelegate delegate) {
		super(delegate);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Uses delegate.getContext() directly because the context field is only set inside
		// inflateView.
		progress = new WindowProgress(delegate.getContext());
		inflateView();
		selectedCate = Category.C_ALL;
		datas = new ArrayList<CardRuleData>();
		adapter = new CouponCardsAdapter(context, datas);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				 
				Intent intent = new Intent(context,BusinessCardDetailActivity.class);
				intent.putExtra("CardId", (int) id);
				intent.putExtra("fromCouponAction", true);
				context.startActivity(intent);
			}
		});
	}

	public void onAppear() {
		super.onAppear();
		// After a city change, old cards and their count are dropped and the "loading" placeholder
		// is shown until new data arrives.
		if (BusinessStatic.cityChange) {
			datas.clear();
			txtCount.setText("0");
			gridView.setVisibility(View.GONE);
			imgEmpty.setVisibility(View.VISIBLE);
			imgEmpty.setImageResource(R.drawable.result_ing);
		}
		// The fetch flag is set by a coupon error and cleared after a non-empty rebuild, so
		// appearing refetches only when needed.
		if (BusinessStatic.getDataFromNet_COUPONTAB) {
			progress.showProgress();
			BusinessCardService cardSer = new BusinessCardService(this);
			cardSer.cardCouponRequire();
		}
	}

	@Override
	public void refreshView() {
		// Unlike onAppear, this always fetches, whatever the flag says.
		BusinessCardService cardSer = new BusinessCardService(this);
		cardSer.cardCouponRequire();
		progress.showProgress();
	}

	public View inflateView() {
		if (mView == null) {
			mView = LayoutInflater.from(delegate.getContext()).inflate(R.layout.cards_coupon, null);
			context = delegate.getContext();
		}
		gridView = (MyGridView) mView.findViewById(R.id.grdCoupon);
		imgEmpty = (ImageView) mView.findViewById(R.id.imgEmpty);
		categoryBt = (Button) mView.findViewById(R.id.categoryBt);
		categoryBt.setOnClickListener(this);
		txtCount = (TextView) mView.findViewById(R.id.txtCount);
		return mView;
	}

	@Override
	public void onDisappear() {
		// Dismissing progress here keeps it from staying on screen after the tab is left while a
		// request is pending.
		if (progress != null) {
			progress.dismissProgress();
		}
		super.onDisappear();
	}

	@Override
	public void onDataError(int errorType, String message, Bundle requestIds) {
		if (errorType == ERROR_GET_COUPONCARD) {
			// Setting the flag makes the next onAppear retry the coupon request.
			BusinessStatic.getDataFromNet_COUPONTAB = true;
		}
		// The error type becomes the message code and the text its object; the handler acts only
		// on the two coupon error codes.
		Message msg = new Message();
		msg.what = errorType;
		msg.obj = message;
		handler.sendMessage(msg);
	}

	@Override
	public void onDataFinish(int actionType, BusinessDataList dataList, Bundle requestIds) {
		if (actionType == DONE_GET_COUPONCARD) {
			// Coupon tags must be applied to CardRuleData before the handler rebuilds, because
			// showCardList keeps only the cards for which isHaveCoupon is true.
			BusinessStatic.cityChange = false;
			List<CouponCard> couponCards = new ArrayList<CouponCard>();
			for (int i = 0; i < dataList.getDatas().length; i++) {
				couponCards.add((CouponCard) (dataList.getDatas()[i]));
			}
			CardRuleData.setCouponTagAndType(couponCards);
		} else if (actionType == DONE_COUPON_INFO_SINGLE) {
			// Only the first returned element is kept.
			BusinessStatic.staticCouponData = (CouponData) dataList.getDatas()[0];
		}
		// The action type doubles as the handler's message code.
		handler.sendEmptyMessage(actionType);
	}

	/**
	 * Grid clicks are handled by the anonymous listener set in onCreate, not by this method.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.categoryBt) {
			Intent intent = new Intent(delegate.getContext(), CategoryActivity.class);
			intent.putExtra("currentCategoryID", selectedCate.getId());
			intent.putExtra("fromCouponAction", true);
			// Request code 1; onActivityResult checks only the result code.
			delegate.getContext().startActivityForResult(intent, 1);
		}
	}

	@Override
	public void onSingleImageFinish(int rid, int imageType, Bitmap colorImage, Bitmap grayImage) {
		// Each card scanned queues its own DONE_CARD_IMAGE message 200 ms later. Each of those
		// calls adapter.refresh(datas) and dismisses progress. Only the colour image is stored.
		for (int i = 0; i < datas.size(); i++) {
			CardRuleData cardRule = datas.get(i);
			if (cardRule.getRid() == rid) {
				if (imageType == IMAGE_TYPE_SMALL) {
					cardRule.setSmallColorImage(colorImage);
				}
			}
			handler.sendEmptyMessageDelayed(DONE_CARD_IMAGE, 200);
		}
	}

	@Override
	public void onCardsVersionChecked(boolean success,
			String haveNewVersionCardIds) {

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Constant.RESULT_CODE_CATEGORY_FETCH) {
			Category cate = (Category) data.getSerializableExtra("Category");
			String cn = cate.name;
			if (cate.name.equals(Category.C_ALL.name)) {
				cn = "分类";
			}
			categoryBt.setText(cn);

			showCardList(cate, false);
		}
	}

	private void showCardList(Category category, boolean forceRefresh) {
		// For example, with id 3 selected and id 3 returned by CategoryActivity, nothing is
		// rebuilt, although the button label was already updated.
		if (selectedCate.id != category.id || forceRefresh) {
			selectedCate = category;
			datas.clear();
			List<CardRuleData> list = CardRuleData.queryCardsInMemory(
					CardRuleData.COLUMN_ALL, null, category);
			
			for(CardRuleData item: list){
				if (item.isHaveCoupon()) {
					// The cached small image is cleared so the reads and downloads below supply a
					// fresh one.
					item.setSmallColorImage(null);
					datas.add(item);
				}
			}
			
			// Sorting happens before images are requested and before the adapter is refreshed.
			CardRuleData.sortExistCardRulesByCoupon(datas);
			if (datas.size() != 0) {
				imgEmpty.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
				for(CardRuleData item: datas){
					// Every coupon card is shown in colour, regardless of ownership.
					item.setNeedColor(true);
				}
				CardImageReadHandler.readImageFromLocal(datas, this, IMAGE_TYPE_SMALL);
				CardImageDownLoadHandler.sendImageDownLoadRequest(datas, this, IMAGE_TYPE_SMALL);
			} else {
				imgEmpty.setVisibility(View.VISIBLE);
				imgEmpty.setImageResource(R.drawable.result_empty);
				gridView.setVisibility(View.GONE);
			}
			txtCount.setText(datas.size() + "");
			adapter.refresh(datas);
			// An empty result leaves the fetch flag set, so the next onAppear asks the server
			// again.
			if (datas.size() != 0) {
				BusinessStatic.getDataFromNet_COUPONTAB = false;
			}
		}
	}
}
