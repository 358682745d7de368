/*
 * Binds a card list to a list view as rows framed by two invisible header rows on top and one
 * footer row. getCount, getItemViewType and getItemId all use the same layout: positions 0 and 1
 * are headers, 2 to size+1 are cards (card index = position - 2), and the last position is the
 * footer. Each card row shows the card's name, its small image or a shared placeholder, and an
 * optional discount label. It also shows a tag when the card matches one in the current user's
 * owned cards that is marked expired.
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

public class CardsRecommendAdapter extends BaseAdapter{

	/**
	 * Swapped by refresh, which then asks the view to rebind every row.
	 */
	private CardList cardList;
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private int TYPE_TITLE = 0;
	private int TYPE_ITEM = 1;
	private int TYPE_BOTTOM = 2;
	
	public CardsRecommendAdapter(Context context,CardList cardList){
		this.cardList = cardList;
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		// Two header rows plus one footer row. For example, 4 cards give 7 rows: 0 and 1 are
		// headers, 2 to 5 are cards, and 6 is the footer.
		return cardList.size()+3;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int positon) {
		// Card rows return the card's rid, the footer returns -1 and the headers return 0. With 4
		// cards, position 3 gives the rid of card index 1 and position 6 gives -1.
		return positon>=2&&positon!=getCount()-1?cardList.get(positon-2).getRid():positon==getCount()-1?-1:0;
	}

	public void refresh(CardList cardList) {
		this.cardList = cardList;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		if(type ==TYPE_TITLE){
			// Header and footer views are inflated fresh on every call and never reuse
			// convertView; only card rows are recycled.
			convertView = mLayoutInflater.inflate(R.layout.title_view, null);
			convertView.setVisibility(View.INVISIBLE);
		}else if(type==TYPE_BOTTOM){
			convertView = mLayoutInflater.inflate(R.layout.vf_recommend_bottom, null);
		}else {
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.vf_recommend_item, null);
			}
			if(position >=2){
				ImageView imgCard = (ImageView) convertView.findViewById(R.id.card1Image);
				ImageView tag1 = (ImageView) convertView.findViewById(R.id.cardTag);
				TextView name1 = (TextView) convertView.findViewById(R.id.cardName);
				TextView btnTag = (TextView) convertView.findViewById(R.id.btnTag);
				// Reset on every bind because a recycled row may still show the tag from another
				// card; the owned-card loop below shows it again only on a match.
				tag1.setVisibility(View.GONE);
				CardRuleData data = cardList.get(position-2);
				if(data.getDiscount()!=null){
					btnTag.setVisibility(View.VISIBLE);
					// The label is the text after the first '#', or the whole string when there is
					// no '#'. "A#B" shows "B", "C" shows "C", and "" hides the label.
					String [] ds = data.getDiscount().split("#");
					if(ds.length>1){
						btnTag.setText(ds[1]);
					}else{
						btnTag.setText(ds[0]);
						if(ds[0].equals("")){
							btnTag.setVisibility(View.GONE);
						}
					}							
				}else{
					btnTag.setVisibility(View.GONE);
				}
	
				name1.setText(data.getName());
	
				if(data.getSmallColorImage()==null){
					imgCard.setImageBitmap(BusinessStatic.tmpSmallImage);
				}else{
					imgCard.setImageBitmap(data.getSmallColorImage());
				}
	
				//判断是否在用户的卡列表里面，是否属于失效卡
				for(int i=0;i<UserData.getUser().getOwnCards().size();i++){
					CardRealData ownCard = UserData.getUser().getOwnCards().get(i);
					// Cards are matched by rid. A matching owned card that is expired shows the
					// expired tag, which becomes the invalid tag when the card rule's isInvalide()
					// is 1; if several owned cards match, the last one decides the image.
					if(data.getRid()==ownCard.getRid()){
						if(ownCard.isExpired()){
							tag1.setVisibility(View.VISIBLE);
							tag1.setImageResource(R.drawable.card_expired_tag_s);
							if(data.isInvalide() ==1)
								tag1.setImageResource(R.drawable.card_invailde_tag_s);
						}
					}
				}
			}
		}
		return convertView;
	}
	
	@Override
	public int getItemViewType(int position) {
		int result;
		if(position == 0 || position==1)
			result = TYPE_TITLE;
		else if(position == getCount()-1)
			result = TYPE_BOTTOM;
		else
			result = TYPE_ITEM;
		return result;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

}
