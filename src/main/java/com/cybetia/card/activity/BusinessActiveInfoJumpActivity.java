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

	private ActiveCoupon activeCoupon;

	private ActiveCard activeCard;

	private ActiveImgTxt activeImgTxt;

	/**
	 * No layout is set. This screen only waits for onDataFinish and starts the matching screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1119) {
				// coupon detail
				Intent intent = new Intent(
						BusinessActiveInfoJumpActivity.this,
						BusinessCouponActivity.class);

				intent.putExtra("notJudgeActive", true);

				startActivity(intent);

			} else if (msg.what == 1123) {
				// card activity
				Intent intent = new Intent(
						BusinessActiveInfoJumpActivity.this,
						BusinessActiveCardOrCouponActivity.class);

				intent.putExtra("activeCard", activeCard);
				startActivity(intent);

			} else if (msg.what == 1124) {
				// coupon activity
				Intent intent = new Intent(
						BusinessActiveInfoJumpActivity.this,
						BusinessActiveCardOrCouponActivity.class);

				intent.putExtra("activeCoupon", activeCoupon);

				startActivity(intent);

			} else if (msg.what == 1120 || msg.what == 1121) {
				// image/text activity; 1121 also allows applying
				Intent intent = new Intent(
						BusinessActiveInfoJumpActivity.this,
						BusinessActiveActivity.class);

				intent.putExtra("activeImgTxt", activeImgTxt);

				// Only 1121 adds toApply. For 1120 the activity screen falls back to its default
				// of false and hides the apply button.
				if (msg.what == 1121) {
					intent.putExtra("toApply", true);
				}
				startActivity(intent);
			}
		}

	};

	@Override
	public void onDataFinish(int dataType, BusinessDataList dataList,
			Bundle extra) {
		// Each type keeps the first element of the result in a field before the same code is
		// posted. The handler then finds the field already set when it builds the Intent.
		switch (dataType) {

		case 1119:
			// Coupon detail reads its coupon from BusinessStatic, so it is stored there instead of
			// being put in the Intent.
			BusinessStatic.staticCouponData = (CouponData) dataList.getDatas()[0];
			break;
		case 1123:
			activeCard = (ActiveCard) dataList.getDatas()[0];
			break;
		case 1124:
			activeCoupon = (ActiveCoupon) dataList.getDatas()[0];
			break;
		case 1120:
		case 1121:
			activeImgTxt = (ActiveImgTxt) dataList.getDatas()[0];
			break;
		default:
			break;
		}

		handler.sendEmptyMessage(dataType);

		super.onDataFinish(dataType, dataList, extra);
	}

	@Override
	public void onDataError(int errorType, String errorInfo, Bundle extra) {
		super.onDataError(errorType, errorInfo, extra);
	}
}
