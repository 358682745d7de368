/*
 * Shows coupons in cells. When needEmptyTitle is set it adds three invisible header cells in
 * front, so counts and indexes shift by 3 (coupon index = position - 3). Each coupon cell shows
 * the name, the image or a shared placeholder, a coupon-type badge, a status badge and a coupon
 * number that is partly masked for status 0. setData swaps the list and rebinds.
 */
package com.cybetia.card.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cybetia.card.R;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.vo.CouponData;

import java.util.ArrayList;
import java.util.List;

public class CouponGridAdapter extends BaseAdapter{
	private List<CouponData> couponDatas = new ArrayList<CouponData>();
	private LayoutInflater mInflater;
	private boolean needEmptyTitle;
	private int TYPE_TITLE = 0;
	private int TYPE_ITEM = 1;

	public CouponGridAdapter(Context context,List<CouponData> couponDatas,boolean needEmptyTitle) {
		mInflater = LayoutInflater.from(context);
		this.couponDatas = couponDatas;
		this.needEmptyTitle = needEmptyTitle;
	}

	@Override
	public int getCount() {
		// With headers, 5 coupons give 8 cells (0 to 2 blank, 3 to 7 coupons); without headers,
		// the count is the list size.
		return needEmptyTitle?couponDatas.size()+3:couponDatas.size();
	}
	
	public void setData(List<CouponData> couponDatas){
		this.couponDatas = couponDatas;
		notifyDataSetChanged();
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
	public int getItemViewType(int position) {
		int result;
		// Positions 0 to 2 report the header type whether or not needEmptyTitle is set; getView
		// below draws a blank header only when the flag is set.
		if(position == 0 || position==1||position==2)
			result = TYPE_TITLE;
		else
			result = TYPE_ITEM;
		return result;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View contenView, ViewGroup parent) {
		int type = getItemViewType(position);
		if(type ==TYPE_TITLE&&needEmptyTitle){
			// Blank headers are inflated fresh every time and kept invisible, so they take up
			// space without showing content.
			contenView = mInflater.inflate(R.layout.circum_title_view, null);
			contenView.setVisibility(View.INVISIBLE);
		}else {
			if(contenView==null){
				contenView = mInflater.inflate(R.layout.coupon_item, null);
			}
			ImageView imgCoupon = (ImageView) contenView.findViewById(R.id.imgCoupon);
			TextView txtName = (TextView) contenView.findViewById(R.id.txtName);
			TextView txtNum = (TextView) contenView.findViewById(R.id.txtNum);
			ImageView imgStatus = (ImageView) contenView.findViewById(R.id.imgStatus);
			RelativeLayout lay = (RelativeLayout) contenView.findViewById(R.id.lay);
			ImageView imgCouponType = (ImageView) contenView.findViewById(R.id.imgCouponType);

			// Uses the raw position, so with headers the alternate background falls on positions
			// 5, 8 and so on, which are coupon indexes 2, 5 and so on.
			if((position+1)%3==0){
				lay.setBackgroundResource(R.drawable.couponation_bg2);
			}else{
				lay.setBackgroundResource(R.drawable.couponation_bg);
			}
			CouponData couponData;
			if(needEmptyTitle)
				couponData = couponDatas.get(position-3);
			else
				couponData = couponDatas.get(position);
			if(couponData.getCouponType()==1){
				imgCouponType.setVisibility(View.VISIBLE);
			}else{
				imgCouponType.setVisibility(View.GONE);
			}
			// Status 0 hides the badge, 1 shows the use badge and -2 shows the out badge; other
			// values make no change to the badge.
			switch(couponData.getStatus()){
			case 0: imgStatus.setVisibility(View.GONE);
			break;
			case 1: imgStatus.setVisibility(View.VISIBLE);
			imgStatus.setBackgroundResource(R.drawable.coupon_s_use);
			break;
			case -2: imgStatus.setVisibility(View.VISIBLE);
			imgStatus.setBackgroundResource(R.drawable.coupon_s_out);
			break;
			}

			// The empty-string test runs first but is null-safe, since "".equals(null) is false;
			// the null test then rejects a missing number.
			if(!"".equals(couponData.getCouponNum())&&couponData.getCouponNum()!=null){
				txtNum.setVisibility(View.VISIBLE);
				if(couponData.getStatus()==0){
					String no = couponData.getCouponNum();
					// Status 0 shows only the first three characters followed by "***", so
					// "12345678" is shown as "No.123***".
					no = no.substring(0,3)+"***";
					txtNum.setText("No."+no);
				}else{
					txtNum.setText("No."+couponData.getCouponNum());
				}
			}else{
				txtNum.setVisibility(View.GONE);
			}
			Bitmap img = couponData.getSmallColorImage();

			if(img!=null){
				imgCoupon.setImageBitmap(img);
			}else{
				imgCoupon.setImageBitmap(BusinessStatic.tmpSmallImage);
			}
			txtName.setText(couponData.getName());
		}

		return contenView;
	}

}
