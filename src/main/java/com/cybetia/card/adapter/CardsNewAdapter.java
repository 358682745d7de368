/*
 * Binds one card rule per position into a recommendation row, with no header offset. Each row
 * shows the name, the colour thumbnail (or a shared fallback bitmap), a badge with the discount
 * text, and an expired or invalid tag when the current user owns the card and it has expired.
 * refresh replaces the card list and notifies the list to rebind.
 */
package com.cybetia.card.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybetia.card.R;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.vo.CardList;
import com.cybetia.card.vo.CardRealData;
import com.cybetia.card.vo.CardRuleData;
import com.cybetia.card.vo.UserData;

public class CardsNewAdapter extends BaseAdapter{
	private LayoutInflater mLayoutInflater;
	private CardList cardList;
	
	public CardsNewAdapter(Context mContext,CardList cardList)
	  {
		this.cardList = cardList;
		mLayoutInflater = LayoutInflater.from(mContext);
	  }
	
	@Override
	public int getCount() {
		return cardList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return cardList.get(position).getRid();
	}
	 public void refresh(CardList cardList){
	    	this.cardList = cardList;
	    	this.notifyDataSetChanged();
	    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 if(convertView==null)
		 {
			 convertView=mLayoutInflater.inflate(R.layout.vf_recommend_item, null);
         }
		 ImageView cardImage = (ImageView) convertView.findViewById(R.id.card1Image);
			ImageView cardTag = (ImageView) convertView.findViewById(R.id.cardTag);
			TextView cardName = (TextView) convertView.findViewById(R.id.cardName);
			TextView btnTag = (TextView) convertView.findViewById(R.id.btnTag);
			// The tag starts hidden on every bind, so a recycled row shows it only if this card is
			// expired.
			cardTag.setVisibility(View.GONE);
			CardRuleData d = cardList.get(position);
			
			// The badge shows the after-activation part of "X#Y", or the lone value, and is hidden
			// when the discount is null or empty. split drops trailing empty parts, so "X#" shows
			// X and "#Y" shows Y.
			if(d.getDiscount()!= null){
				btnTag.setVisibility(View.VISIBLE);
				String[] ds = d.getDiscount().split("#");
				if (ds.length>1) {
					btnTag.setText(ds[1]);
				}else{
					btnTag.setText(ds[0]);
					if (ds[0].equals("")){
						btnTag.setVisibility(View.GONE);
					}
				}
			}else{
				btnTag.setVisibility(View.GONE);
			}
			
			cardName.setText(d.getName());
			if(d.getSmallColorImage() == null){
				cardImage.setImageBitmap(BusinessStatic.tmpSmallImage);
			}else{
				cardImage.setImageBitmap(d.getSmallColorImage());
			}
			
			for(int i = 0;i<UserData.getUser().getOwnCards().size();i++){
				CardRealData userCard = UserData.getUser().getOwnCards().get(i);
				if(d.getRid() == userCard.getRid()){
					if(userCard.isExpired()){
						cardTag.setVisibility(View.VISIBLE);
						cardTag.setImageResource(R.drawable.card_expired_tag_s);
						// The invalid image is set after the expired one, so it takes precedence
						// when the rule is marked invalid.
						if(d.isInvalide()==1){
							cardTag.setImageResource(R.drawable.card_invailde_tag_s);
						}
					}
				}
			}
		 return convertView;
		 
	}
}
