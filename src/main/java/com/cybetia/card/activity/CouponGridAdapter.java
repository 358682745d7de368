/*
 * Shows each coupon as a freshly inflated grid cell with its name and, when present, its small
 * colour image; getItem returns null and getItemId returns 0, so callers work from positions
 * alone.
 */
package com.cybetia.card.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybetia.card.R;
import com.cybetia.card.vo.CouponData;

import java.util.ArrayList;
import java.util.List;

public class CouponGridAdapter extends BaseAdapter {
	private List<CouponData> couponDatas = new ArrayList<CouponData>();
	private Context mContext;
	private LayoutInflater mInflater;

	public CouponGridAdapter(Context context, List<CouponData> couponDatas) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		this.couponDatas = couponDatas;
	}

	@Override
	public int getCount() {
		return couponDatas.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View contenView, ViewGroup arg2) {
		View view = mInflater.inflate(R.layout.coupon_item, null);
		ImageView imgCoupon = (ImageView) view.findViewById(R.id.imgCoupon);
		TextView txtName = (TextView) view.findViewById(R.id.txtName);
		Bitmap img = couponDatas.get(position).getSmallColorImage();
		// Without a colour image the cell keeps whatever image the layout defines.
		if (img != null) {
			imgCoupon.setImageBitmap(img);
		}
		txtName.setText(couponDatas.get(position).getName());

		return view;
	}
}
