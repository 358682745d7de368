/*
 * Binds card rules into rows, with an optional invisible placeholder at position 0 that shifts
 * every card down by one when needEmptyTitle is set. setColumnNum selects which extra details a
 * row shows: the recommendation badge for 1, a hot count for 2, the newest note for 3, and
 * distance with one store address for 5. The static CardRuleData.COLUMN_RECEIVED flag, when false,
 * hides the first three again. Each row also shows name, coupon and cloud-shop badges, the
 * discount text, and favourite and active icons. The current user's own cards decide the colour
 * image, the icon states, which discount part is shown and the expired or invalid tag.
 */
package com.cybetia.card.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cybetia.card.R;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.vo.CardRealData;
import com.cybetia.card.vo.CardRuleData;
import com.cybetia.card.vo.UserData;

import java.util.ArrayList;
import java.util.List;

public class CardListAdapter extends BaseAdapter{
	private List<CardRuleData> dataList ;
	private Context context;
	private int TYPE_TITLE = 0;
	private int TYPE_ITEM = 1;
	private boolean needEmptyTitle =true ;
	/**
	 * Read only in getView, so a change takes effect on the next bind; values other than 1, 2, 3
	 * and 5 show none of the extra details.
	 */
	private int columnNum = 0 ;
	
	public CardListAdapter(Context context,List<CardRuleData> dataList,boolean needEmptyTitle){
		this.context = context;
		this.dataList = dataList;
		this.needEmptyTitle = needEmptyTitle;
	}
	
	@Override
	public int getCount() {
		// With the placeholder, five cards give a count of 6, and position p maps to card p - 1.
		return needEmptyTitle?dataList.size()+1:dataList.size();
	}
	
	public void setColumnNum(int columnNum){
		this.columnNum = columnNum;
	}

	@Override
	public Object getItem(int position) {
		return  needEmptyTitle ? dataList.get(position - 1):dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The placeholder position reports id 0; any other position reports its card's rid.
		return needEmptyTitle ? ((position-1) >= 0 ? dataList.get(position-1).getRid():0):dataList.get(position).getRid();
	}
	
	@Override
	public int getItemViewType(int position) {
		int itemVt = -1;
		// Position 0 reports the title type even when needEmptyTitle is false; getView then still
		// binds it as a card, because it checks the flag as well.
		if(position == 0){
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
		// The placeholder is inflated fresh and hidden on each call instead of reusing
		// convertView.
		if(itemViewType == TYPE_TITLE && needEmptyTitle){
			convertView = LayoutInflater.from(context).inflate(R.layout.circum_title_view, null);
			convertView.setVisibility(View.INVISIBLE);
        }else{
        	
        	if(convertView == null){
        		convertView = LayoutInflater.from(context).inflate(R.layout.cards_bag_item, null);
        	}
        	
        	CardRuleData d = needEmptyTitle ? dataList.get(position - 1):dataList.get(position);
				LinearLayout couponStatus = (LinearLayout)convertView.findViewById(R.id.couponStatus);
				LinearLayout cloudShopStatus = (LinearLayout)convertView.findViewById(R.id.cloudShopStatus);
				if(d.isHaveCoupon()){
					couponStatus.setVisibility(View.VISIBLE);
				}else{
					couponStatus.setVisibility(View.GONE);
				}
				if(d.getCloudShop()==1){
					cloudShopStatus.setVisibility(View.VISIBLE);
				}else{
					cloudShopStatus.setVisibility(View.GONE);
				}
				
				
				LinearLayout layRecommend = (LinearLayout)convertView.findViewById(R.id.layRecommend);
				ImageView img = (ImageView)convertView.findViewById(R.id.recommend);
				TextView txtRecommend = (TextView)convertView.findViewById(R.id.txtRecommend);
				if(columnNum == 1){
					layRecommend.setVisibility(View.VISIBLE);
					// Reason 0 hides the badge; 1 to 5 each set an icon and a fixed label; any
					// other value leaves the badge visible with whatever icon and text the row
					// held before.
					switch(d.getRecommendReason()) {
						case 0:
							layRecommend.setVisibility(View.GONE);
							break;
						case 1:
							img.setBackgroundResource(R.drawable.rc_coupon);
							txtRecommend.setText("优惠券");
							break;
						case 2:
							img.setBackgroundResource(R.drawable.rc_activity);
							txtRecommend.setText("活动");
							break;
						
						case 3:
							img.setBackgroundResource(R.drawable.rc_activate);
							txtRecommend.setText("热门");
							break;
							
						case 4:
							img.setBackgroundResource(R.drawable.rc_sale);
							txtRecommend.setText("特优折扣");
							break;
							
						case 5:
							img.setBackgroundResource(R.drawable.rc_star);
							txtRecommend.setText("明星商家");
							break;
					}
				}else{
					layRecommend.setVisibility(View.GONE);
				}
				
				TextView txtCount = (TextView)convertView.findViewById(R.id.txtCount);
				TextView txtHot= (TextView)convertView.findViewById(R.id.txtHot);
				if(columnNum == 2){
					txtHot.setText(d.getHotReason()+"张");
					txtCount.setVisibility(View.VISIBLE);
					txtHot.setVisibility(View.VISIBLE);
				}else{
					txtHot.setVisibility(View.GONE);
					txtCount.setVisibility(View.GONE);
				}
				
				RelativeLayout layNewest = (RelativeLayout)convertView.findViewById(R.id.layNewest);
				TextView txtNew= (TextView)convertView.findViewById(R.id.txtNew);
				if(columnNum == 3){
					txtNew.setText(d.getNewestReason());
					layNewest.setVisibility(View.VISIBLE);
				}else{
					layNewest.setVisibility(View.GONE);
				}
				
				TextView txtDistance = (TextView)convertView.findViewById(R.id.txtDistance);
				TextView txtLocation= (TextView)convertView.findViewById(R.id.txtLocation);
				if(columnNum == 5){
					txtDistance.setVisibility(View.VISIBLE);
					txtLocation.setVisibility(View.VISIBLE);
					txtDistance.setText(d.getDistance()+"米内");
					// The store address is a list joined by '|' (escaped because split takes a
					// regex), and getAddressSubscript picks the entry: "A|B|C" with subscript 1
					// shows "B".
					txtLocation.setText(d.getStoreAddress().split("\\|")[d.getAddressSubscript()]);
				}else{
					txtDistance.setVisibility(View.GONE);
					txtLocation.setVisibility(View.GONE);
				}

				// Runs after the column checks, so when the flag is false it overrides them;
				// distance and location keep what was set above.
				if(!CardRuleData.COLUMN_RECEIVED )
				{
					layRecommend.setVisibility(View.GONE);
					layNewest.setVisibility(View.GONE);
					txtHot.setVisibility(View.GONE);
					txtCount.setVisibility(View.GONE);
				}
				
				
				TextView cardNameTv = (TextView) convertView.findViewById(R.id.cardName);
				cardNameTv.setText(d.getName());
				ImageView favStatus  = (ImageView) convertView.findViewById(R.id.favStatus);
				// Both icons start in their off state and are switched on below only when the user
				// owns this card.
				favStatus.setImageResource(R.drawable.fav_s_off);
				ImageView activeStatus  = (ImageView) convertView.findViewById(R.id.activeStatus);
				activeStatus.setImageResource(R.drawable.actuve_s_off);
				TextView discount = (TextView)convertView.findViewById(R.id.discount);
				String[] ds = null;
				// The discount holds a before and an after-activation value separated by '#':
				// "X#Y" shows both with labels, and a lone "X" shows as is. ds stays null when
				// there is no discount.
				if(d.getDiscount()!= null){
					ds = d.getDiscount().split("#");
					if (ds.length>1) {
						discount.setText("激活前:"+ds[0]+"  激活后:"+ds[1]);
					}else{
						discount.setText(ds[0]);
					}
				}else{
					discount.setText("");
				}
				
				ImageView cardImageIv = (ImageView) convertView.findViewById(R.id.cardImage);
			
				if(d.getSmallGrayImage() == null){
					cardImageIv.setImageBitmap(BusinessStatic.tmpSmallImage);
				}else{
					cardImageIv.setImageBitmap(d.getSmallGrayImage());
				}
				ImageView cardTag = (ImageView)convertView.findViewById(R.id.cardTag);
				cardTag.setVisibility(View.GONE);
				
				ArrayList<CardRealData> usersCards = UserData.getUser().getOwnCards();
			
				for (int i = 0; i < usersCards.size(); i++) {
					CardRealData crd = usersCards.get(i);
					
					if (d.getRid() == crd.getRid()) {
					
						if(crd.getLevel() == 1){
							if(d.getSmallColorImage() != null){
								cardImageIv.setImageBitmap(d.getSmallColorImage());
							}else{
								cardImageIv.setImageBitmap(BusinessStatic.tmpSmallImage);
							}
							activeStatus.setImageResource(R.drawable.actuve_s_on);
							// An owned level-1 card shows just the after-activation part in place
							// of the two-part text; single values keep the earlier text.
							if(ds != null && ds.length > 1){
								discount.setText(ds[1]);
							}
						}else{
							activeStatus.setImageResource(R.drawable.actuve_s_off);
						}
						
						if(crd.isExpired()){
						}
						
						if(crd.isFav()){
							favStatus.setImageResource(R.drawable.fav_s_on);
						}else{
							favStatus.setImageResource(R.drawable.fav_s_off);
						}
					}
				}
				
				// A separate pass sets the tag, which starts GONE on each bind; the invalid image
				// is set after the expired one, so it takes precedence.
				for (int m = 0; m < UserData.getUser().getOwnCards().size(); m++) {
					CardRealData userCard = UserData.getUser().getOwnCards().get(m);
					if (d.getRid() == userCard.getRid()) {
						if (userCard.isExpired()) {
							cardTag.setVisibility(View.VISIBLE);
							cardTag.setImageResource(R.drawable.card_expired_tag_s);
							if (d.isInvalide() == 1) {
								cardTag.setImageResource(R.drawable.card_invailde_tag_s);
							}
						}
					}
				}
        }
        return convertView;
	}

}
