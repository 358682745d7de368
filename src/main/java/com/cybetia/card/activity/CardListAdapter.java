/*
 * Builds one row per card rule for a card list and marks it from the current user's owned cards:
 * an owned card at level 1 shows its colour image, the active icon and the after-activation
 * discount, and the favourite icon follows the owned card. Every row is inflated new, and its
 * clickable area is tagged with the rule's rid for the shared click listener. Two flags set from
 * outside add a distance and address line and a recommend badge.
 */
package com.cybetia.card.activity;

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
import com.cybetia.card.vo.CardRealData;
import com.cybetia.card.vo.CardRuleData;
import com.cybetia.card.vo.UserData;

import java.util.ArrayList;
import java.util.List;

public class CardListAdapter extends BaseAdapter {

	private Context context;
	private List<CardRuleData> dataList;
	private View.OnClickListener clickListener;
	private boolean isCircum = false;
	private boolean isRecommend = false;

	public CardListAdapter(Context context, List<CardRuleData> dataList, View.OnClickListener clickListener) {
		this.context = context;
		this.dataList = dataList;
		this.clickListener = clickListener;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	public void setIsCircum(boolean isCircum){
		this.isCircum=isCircum;
	}
	public void setIsRecommend(boolean isRecommend){
		this.isRecommend=isRecommend;
	}
	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids; the rid reaches the click listener through the row's tag
		// instead.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused, so each call inflates a fresh row and every visibility below
		// starts from the layout.
		View view = LayoutInflater.from(context).inflate(R.layout.cards_bag_item, null);

		CardRuleData ruleCard = dataList.get(position);
		LinearLayout couponStatus = (LinearLayout) view.findViewById(R.id.couponStatus);
		ImageView img= (ImageView) view.findViewById(R.id.recommend) ;
		if(isRecommend){
			img.setVisibility(View.VISIBLE);
		}
		if(ruleCard.isHaveCoupon()){
			couponStatus.setVisibility(View.VISIBLE);
		}
		TextView txtDistance = (TextView) view.findViewById(R.id.txtDistance);
		TextView txtLocation = (TextView) view.findViewById(R.id.txtLocation);

		if(isCircum==true){
			txtDistance.setVisibility(View.VISIBLE);
			txtLocation.setVisibility(View.VISIBLE);
			// The distance is shown with a trailing "M", such as 120 giving "120M".
			txtDistance.setText(ruleCard.getDistance()+"M");
			// The store address holds several entries joined by '|', and the subscript picks one:
			// "A|B|C" with subscript 1 shows "B".
			txtLocation.setText(ruleCard.getStoreAddress().split("\\|")[ruleCard.getAddressSubscript()]);
		}else{
			txtDistance.setVisibility(View.GONE);
			txtLocation.setVisibility(View.GONE);
		}

		view.findViewById(R.id.cardItem).setOnClickListener(clickListener);
		view.findViewById(R.id.cardItem).setTag(ruleCard.getRid());


		TextView cardNameTv = (TextView) view.findViewById(R.id.cardName);
		cardNameTv.setText(ruleCard.getName());

		ImageView favStatus = (ImageView) view.findViewById(R.id.favStatus);
		favStatus.setImageResource(R.drawable.fav_s_off);

		ImageView activeStatus = (ImageView) view.findViewById(R.id.activeStatus);
		activeStatus.setImageResource(R.drawable.actuve_s_off);

		TextView discount = (TextView) view.findViewById(R.id.discount);
		String[] ds = null;

		if(ruleCard.getDiscount() != null){
			// A discount "x#y" is shown as before-activation x and after-activation y; without '#'
			// the whole text is shown.
			ds = ruleCard.getDiscount().split("#");
			if(ds.length > 1){
				discount.setText("激活前:" + ds[0] + "  激活后:" + ds[1]);
			} else {
				discount.setText(ds[0]);
			}
		} else {
			discount.setText("");
		}

		ImageView cardImageIv = (ImageView) view.findViewById(R.id.cardImage);

		if(ruleCard.getSmallGrayImage() == null){
			// Rules without a gray image fall back to the shared placeholder bitmap.
			cardImageIv.setImageBitmap(BusinessStatic.tmpSmallImage);
		}else{
			cardImageIv.setImageBitmap(ruleCard.getSmallGrayImage());
		}

		ImageView cardTag = (ImageView) view.findViewById(R.id.cardTag);
		cardTag.setVisibility(View.GONE);

		//根据状态显示数据
		ArrayList<CardRealData> usersCards = UserData.getUser().getOwnCards();
		for (int i = 0; i < usersCards.size(); i++) {
			CardRealData realCard = usersCards.get(i);

			// Rules are matched to owned cards by rid; level 1 switches to the colour image and,
			// when the discount has two parts, shows only the after-activation part.
			if(ruleCard.getRid() == realCard.getRid()){
				if(realCard.getLevel() == 1){
					if(ruleCard.getSmallColorImage() != null){
						cardImageIv.setImageBitmap(ruleCard.getSmallColorImage());
					}

					else{
						cardImageIv.setImageBitmap(BusinessStatic.tmpSmallImage);
					}
					activeStatus.setImageResource(R.drawable.actuve_s_on);

					if(ds != null && ds.length > 1){
						discount.setText(ds[1]);
					}
				}else{
					activeStatus.setImageResource(R.drawable.actuve_s_off);
				}

				realCard.isExpired();
				//不要忘记判断是否收藏
				if(realCard.isFav()){
					favStatus.setImageResource(R.drawable.fav_s_on);
				}else{
					favStatus.setImageResource(R.drawable.fav_s_off);
				}
			}
		}

		//显示卡的Tag状态
		if(ruleCard.isHaveNewVersion()){
			cardTag.setVisibility(View.VISIBLE);
			cardTag.setImageResource(R.drawable.card_new_tag);
		}

		for (int i = 0; i < UserData.getUser().getOwnCards().size(); i++) {
			CardRealData ownCard = UserData.getUser().getOwnCards().get(i);
			//已失效标示优先于过期标示
			if(ruleCard.getRid() == ownCard.getRid() && ownCard.isExpired()){
				cardTag.setVisibility(View.VISIBLE);
				cardTag.setImageResource(R.drawable.card_expired_tag_s);
				if(ruleCard.isInvalide() == 1){
					cardTag.setImageResource(R.drawable.card_invailde_tag_s);
				}
			}

		}

		return view;
	}

}
