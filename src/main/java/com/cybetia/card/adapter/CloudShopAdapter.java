/*
 * Shows a card list one cell per card, with the cell background alternating between left and right
 * drawables by position parity and each cell showing the card's name and small image. refresh
 * swaps the list and rebinds, and getItem and getItemId carry no data (null and 0).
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
import com.cybetia.card.vo.CardList;
import com.cybetia.card.vo.CardRuleData;

public class CloudShopAdapter extends BaseAdapter{
	
	private Context mContext;
	private CardList cardList;
	private LayoutInflater mLayoutInflater;
	
	public CloudShopAdapter(Context context,CardList cardList){
		mContext = context;
		this.cardList = cardList;
		mLayoutInflater = LayoutInflater.from(context);
	}
	
	public void refresh(CardList cardList){
		this.cardList = cardList;
		this.notifyDataSetChanged();
	}	


	@Override
	public int getCount() {
		// One cell per card with no header or footer rows, so the position is the list index.
		return cardList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}
	

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if(view==null){
			view = mLayoutInflater.inflate(R.layout.cloudshop_item, null);
		}
		RelativeLayout lay = (RelativeLayout)view.findViewById(R.id.lay);
		// Even positions (0, 2, 4…) get the left background and odd positions get the right one,
		// so a recycled view is always repainted for its new slot.
		if(position%2==0){
			lay.setBackgroundResource(R.drawable.cs_list_bg_left);
		}else{
			lay.setBackgroundResource(R.drawable.cs_list_bg_right);
		}	
		ImageView img = (ImageView)view.findViewById(R.id.card1Image);
		TextView txtName = (TextView) view.findViewById(R.id.cardName);

		CardRuleData data = cardList.get(position);
		txtName.setText(data.getName());
		// Without a bitmap the placeholder is set as the background rather than as the image, and
		// a recycled cell's bitmap is cleared.
		if(data.getSmallColorImage()!=null){
			img.setImageBitmap(data.getSmallColorImage());
		}else{
			img.setImageBitmap(null);
			img.setBackgroundResource(R.drawable.card_b_bg_cs);
		}
		
		
		return view;
	}
	

}
