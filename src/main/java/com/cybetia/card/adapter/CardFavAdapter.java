/*
 * Backs a favourites list where positions 0 and 1 are invisible placeholder rows and every later
 * position binds one card rule from cardList, offset by two. Each card row shows the name, coupon
 * and cloud-shop badges, and a gray thumbnail that is swapped for the colour one when the current
 * user owns that card at level 1. A tag image marks cards the user owns that have expired, using
 * the invalid tag instead when the rule is flagged invalid. Ownership is read from the shared
 * UserData user on every bind, so a row reflects changes only when it is drawn again.
 */
package com.cybetia.card.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cybetia.card.R;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.vo.CardList;
import com.cybetia.card.vo.CardRealData;
import com.cybetia.card.vo.CardRuleData;
import com.cybetia.card.vo.UserData;

import java.util.ArrayList;

public class CardFavAdapter extends BaseAdapter {
	
	private Context mContext;
	/**
	 * The two view-type values must stay within 0 to getViewTypeCount() minus one, since the list
	 * uses them as indexes for its recycling pools.
	 */
	private int TYPE_TITLE = 0;
	private int TYPE_ITEM = 1;
	private CardList cardList;
	
	public CardFavAdapter(Context mContext,CardList cardList){
		this.mContext = mContext;
		this.cardList = cardList;
	}

	@Override
	public int getCount() {
		// Two placeholder rows come before the cards: three cards give a count of 5, with
		// positions 2 to 4 mapping to cards 0 to 2.
		return cardList.size()+2;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		long id = 0;
		// Placeholder positions have no card behind them, so they report id 0.
		if(position >=2){
			id = cardList.get(position-2).getRid();
		}
		return id;
	}
	
	@Override
	public int getItemViewType(int position) {
		int itemVt = -1;
		if(position == 0||position == 1){
			itemVt = TYPE_TITLE;
		}else{
			itemVt = TYPE_ITEM;
		}
		return itemVt;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		int itemViewType = getItemViewType(position);
		if(itemViewType == TYPE_TITLE){
			// Placeholder rows are inflated anew on each call and made INVISIBLE, so they keep
			// their layout space but show nothing.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.circum_title_view, null);
			convertView.setVisibility(View.INVISIBLE);
		}else{
			if(convertView == null){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.cards_fav_item, null);
			}
			
			ImageView cardImage = (ImageView) convertView.findViewById(R.id.card1Image);
			ImageView cardTag = (ImageView) convertView.findViewById(R.id.cardTag);
			LinearLayout layCoupon = (LinearLayout) convertView.findViewById(R.id.layCoupon);
			LinearLayout layCloudShop = (LinearLayout) convertView.findViewById(R.id.layCloudShop);
			TextView cardName = (TextView) convertView.findViewById(R.id.cardName);
			
			// The badges and the tag are reset to GONE before being turned on, so a recycled row
			// does not keep them from another card.
			cardTag.setVisibility(View.GONE);
			CardRuleData d = cardList.get(position - 2);
			layCloudShop.setVisibility(View.GONE);
			if(d.getCloudShop()==1){
				layCloudShop.setVisibility(View.VISIBLE);
			}
			
			layCoupon.setVisibility(View.GONE);
			if(d.isHaveCoupon()){
				layCoupon.setVisibility(View.VISIBLE);
			}
			cardName.setText(d.getName());

			if(d.getSmallGrayImage() == null){
				cardImage.setImageBitmap(BusinessStatic.tmpSmallImage);
			}else{
				cardImage.setImageBitmap(d.getSmallGrayImage());
			}
			ArrayList<CardRealData> usersCards = UserData.getUser().getOwnCards();
			
			for (int i = 0; i < usersCards.size(); i++) {
				CardRealData crd = usersCards.get(i);
				if(d.getRid() == crd.getRid()){
					if(crd.getLevel()==1){
						if(d.getSmallColorImage() != null){
							cardImage.setImageBitmap(d.getSmallColorImage());
						}else{
							cardImage.setImageBitmap(BusinessStatic.tmpSmallImage);
						}
					}
					if(crd.isExpired()){
					}
					
					if(crd.isFav()){
					}
				}
			}
			
			// A second pass over the owned cards sets the tag; the invalid image is applied after
			// the expired one, so it wins.
			for(int m = 0;m<UserData.getUser().getOwnCards().size();m++){
				CardRealData userCard = UserData.getUser().getOwnCards().get(m);
				if(d.getRid() == userCard.getRid()){
					if(userCard.isExpired()){
						cardTag.setVisibility(View.VISIBLE);
						cardTag.setImageResource(R.drawable.card_expired_tag_s);
						if(d.isInvalide()==1){
							cardTag.setImageResource(R.drawable.card_invailde_tag_s);
						}
					}
				}
			}
			
        }
		return convertView;
	}

}
