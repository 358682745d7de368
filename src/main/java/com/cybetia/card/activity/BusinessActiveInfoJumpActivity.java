/*
 * Receives the result of a single activity or coupon lookup and opens the screen that fits its
 * type. onDataFinish stores the first element of the returned data in a field, or in
 * BusinessStatic.staticCouponData for a single coupon. It then posts the type to a main-thread
 * handler, which builds the intent from the stored value. Because the store happens before the
 * message is sent, the handler always sees the value for the type it receives.
 */
package com.cybetia.card.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cybetia.card.listener.BusinessDataListener;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.vo.ActiveCard;
import com.cybetia.card.vo.ActiveCoupon;
import com.cybetia.card.vo.ActiveImgTxt;
import com.cybetia.card.vo.BusinessDataList;
import com.cybetia.card.vo.CouponData;

/**
 * 
 * 获取优惠活动的具体的信息用的跳转Activity
 * 
 */
public class BusinessActiveInfoJumpActivity extends BusinessActivity implements
		BusinessDataListener {

	/**
	 * activeCoupon, activeCard and activeImgTxt each hold the latest result of their type until
	 * the handler puts it into an intent.
	 */
	private ActiveCoupon activeCoupon;

	private ActiveCard activeCard;

	private ActiveImgTxt activeImgTxt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DONE_COUPON_INFO_SINGLE) {
				// coupon detail
				Intent intent = new Intent(
						BusinessActiveInfoJumpActivity.this,
						BusinessCouponActivity.class);

				// The coupon itself was placed in BusinessStatic.staticCouponData by onDataFinish,
				// so only this flag goes in the intent.
				intent.putExtra("notJudgeActive", true);

				startActivity(intent);

			} else if (msg.what == DONE_GET_ACTIVE_CARD) {
				// card activity
				Intent intent = new Intent(
						BusinessActiveInfoJumpActivity.this,
						BusinessActiveCardOrCouponActivity.class);

				intent.putExtra("activeCard", activeCard);
				startActivity(intent);

			} else if (msg.what == DONE_GET_ACTIVE_COUPON) {
				// coupon activity
				Intent intent = new Intent(
						BusinessActiveInfoJumpActivity.this,
						BusinessActiveCardOrCouponActivity.class);

				intent.putExtra("activeCoupon", activeCoupon);

				startActivity(intent);

			} else if (msg.what == DONE_ACTIVE_IMGTXT || msg.what == DONE_ACTIVE_APPLY) {
				// image/text activity; 1121 also allows applying
				Intent intent = new Intent(
						BusinessActiveInfoJumpActivity.this,
						BusinessActiveActivity.class);

				intent.putExtra("activeImgTxt", activeImgTxt);

				// Both image-and-text types open the same screen; only DONE_ACTIVE_APPLY adds
				// toApply, which makes that screen show its apply button area.
				if (msg.what == DONE_ACTIVE_APPLY) {
					intent.putExtra("toApply", true);
				}
				startActivity(intent);
			}
		}

	};

	@Override
	public void onDataFinish(int dataType, BusinessDataList dataList,
			Bundle extra) {
		switch (dataType) {

		case DONE_COUPON_INFO_SINGLE:
			// Only element 0 of getDatas() is used, so an empty array would throw here.
			BusinessStatic.staticCouponData = (CouponData) dataList.getDatas()[0];
			break;
		case DONE_GET_ACTIVE_CARD:
			activeCard = (ActiveCard) dataList.getDatas()[0];
			break;
		case DONE_GET_ACTIVE_COUPON:
			activeCoupon = (ActiveCoupon) dataList.getDatas()[0];
			break;
		case DONE_ACTIVE_IMGTXT:
		case DONE_ACTIVE_APPLY:
			activeImgTxt = (ActiveImgTxt) dataList.getDatas()[0];
			break;
		default:
			break;
		}

		// Types without a case above are still posted, but the handler ignores them.
		handler.sendEmptyMessage(dataType);

		super.onDataFinish(dataType, dataList, extra);
	}

	/**
	 * Errors only reach the base class; no screen is opened.
	 */
	@Override
	public void onDataError(int errorType, String errorInfo, Bundle extra) {
		super.onDataError(errorType, errorInfo, extra);
	}
}
