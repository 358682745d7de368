/*
 * Supplies a list whose position 0 is a header view and whose later positions each show one
 * banner's title, content and image, offset by one. refresh swaps in a new banner list and
 * notifies the list so it rebinds. getItem returns null, so rows are identified through getItemId,
 * which gives the banner id, or 0 for the header.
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
import com.cybetia.card.vo.BannerData;

import java.util.List;

public class CardsActiveAdapter extends BaseAdapter {
	private LayoutInflater mLayoutInflater;
	private List<BannerData> bannerDatas;
	private int TYPE_TITLE = 0;
	private int TYPE_ITEM = 1;
	public CardsActiveAdapter(Context mContext, List<BannerData>  data)
	{
		mLayoutInflater = LayoutInflater.from(mContext);
		this.bannerDatas = data;
	}

	  /**
	   * The adapter keeps the passed list by reference; notifying right after the swap makes the
	   * list ask for the count and views again.
	   */
	  public void refresh(List<BannerData> bannerDatas){
	    	this.bannerDatas = bannerDatas;
	    	this.notifyDataSetChanged();
	    }
	
	@Override
	public int getCount() {
		// One header plus one row per banner, so an empty list still yields the header alone.
		return bannerDatas.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position >=1?bannerDatas.get(position - 1).getId():0;
	}

	@Override
	public int getItemViewType(int position) {
		int itemVt = -1;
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
		 if(itemViewType == TYPE_TITLE){
			 	// The header is inflated anew on each call, so hiding it when there are no banners
			 	// does not carry over to a later bind that has data.
			 	convertView = mLayoutInflater.inflate(R.layout.active_title_view, null);
				if (bannerDatas.size()==0) {
					convertView.setVisibility(View.INVISIBLE);
				}
        }else{
	            if(convertView==null)
	            {
	            	convertView = mLayoutInflater.inflate(R.layout.vf_active_item, null);
	            }

            ImageView  img = (ImageView)convertView.findViewById(R.id.img);
	    		TextView txtTitle = (TextView)convertView.findViewById(R.id.txtTitle);
	    		TextView txtContent = (TextView)convertView.findViewById(R.id.txtContent);
	            // Rows are offset by the header, so position 1 binds banner 0.
	            BannerData data =  bannerDatas.get(position - 1);
	            txtTitle.setText(data.getTitle());
	            txtContent.setText(data.getContent());
	            // The placeholder background is set on every bind. A bitmap only fills the
	            // foreground when the banner has one; a recycled row's bitmap is cleared.
	            img.setBackgroundResource(R.drawable.card_b_bg);
	    		if(data.getImage() != null){
	    			img.setImageBitmap(data.getImage());
	    		}else{
	    			img.setImageBitmap(null);
	    			img.setBackgroundResource(R.drawable.card_b_bg);
	    		}
                
        }
        return convertView;
	}

}
