/*
 * Shows a list of card rules, each with its name, its small image (or a shared placeholder) and a
 * badge when its coupon type is 1. Every third row uses a second background drawable. The list
 * given to the constructor or to refresh is kept directly rather than copied, and refresh triggers
 * a rebind.
 */
package com.cybetia.card.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cybetia.card.R;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.vo.CardRuleData;

import java.util.ArrayList;
import java.util.List;

public class CouponCardsAdapter extends BaseAdapter{
	private List<CardRuleData> datas = new ArrayList<CardRuleData>();
	private LayoutInflater mInflater;
	
	public CouponCardsAdapter(Context context,List<CardRuleData> datas) {
		mInflater = LayoutInflater.from(context);
		this.datas = datas;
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
	public long getItemId(int positon) {
		// Returns the card's rid while the position is inside the list; a null list or a position
		// past the end gives 0.
		return datas!=null&&datas.size()>positon?datas.get(positon).getRid():0;
	}
	
	public void refresh(List<CardRuleData> datas){
		this.datas = datas;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		if(contentView==null){
			contentView = mInflater.inflate(R.layout.cards_coupon_item, null);
		}
		ImageView imgCard = (ImageView) contentView.findViewById(R.id.imgCard);
		TextView txtName = (TextView) contentView.findViewById(R.id.txtName);
		RelativeLayout lay = (RelativeLayout) contentView.findViewById(R.id.lay);
		ImageView imgCouponType = (ImageView) contentView.findViewById(R.id.imgCouponType);

		// Positions 2, 5, 8 and so on, the third of each group of three, get the alternate
		// background; all others get the default one.
		if((position+1)%3==0){
			lay.setBackgroundResource(R.drawable.couponation_bg2);
		}else{
			lay.setBackgroundResource(R.drawable.couponation_bg);
		}

		CardRuleData data = datas.get(position);
		// Both branches set visibility, so a recycled row never keeps the badge from a previous
		// coupon.
		if(data.getCouponType()==1){
			imgCouponType.setVisibility(View.VISIBLE);
		}else{
			imgCouponType.setVisibility(View.GONE);
		}
		
		if(data.getSmallColorImage()!=null){
			imgCard.setImageBitmap(data.getSmallColorImage());
		}else{
			imgCard.setImageBitmap(BusinessStatic.tmpSmallImage);
		}
		txtName.setText(data.getName());
		
		return contentView;
	}

}
