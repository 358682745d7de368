/*
 * Feeds a WheelView with one row per cloud shop followed by a trailing bottom view, and keeps
 * wheel observers in its own DataSetObservable. Each shop row shows the shop's name and image, and
 * a tap opens BusinessWebviewActivity with that shop's URL as the "cloudShopURL" extra. The shop
 * list is held by reference, so a caller that changes it must then call notifyDataSetChanged for
 * registered observers to refresh.
 */
package com.cybetia.card.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cybetia.card.R;
import com.cybetia.card.activity.BusinessWebviewActivity;
import com.cybetia.card.vo.CloudShopData;
import com.cybetia.widget.wheel.OnWheelClickedListener;
import com.cybetia.widget.wheel.WheelView;
import com.cybetia.widget.wheel.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class CardsCloudshopAdapter implements WheelViewAdapter,OnWheelClickedListener{
	private List<CloudShopData> cloudShopDatas = new ArrayList<CloudShopData>();
	private LayoutInflater mLayoutInflater;
	private DataSetObservable mDataSetObservable = new DataSetObservable();
	private Context mContext;
	
	
	  public CardsCloudshopAdapter(Context mContext,List<CloudShopData> cloudShopDatas)
	  {
		  this.mContext= mContext;
	      this.mLayoutInflater = LayoutInflater.from(mContext);
		  this.cloudShopDatas = cloudShopDatas;
	  }
	
	@Override
	public int getItemsCount() {
		// The extra slot is the bottom view: three shops give a count of 4, with index 3 the
		// bottom view and 0 to 2 the shops.
		return cloudShopDatas.size()+1;
	}
    
	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		// Every call inflates a new view and ignores convertView.
		View view = null;
		// The count is at least 1, so this holds only when there are shops; with an empty list the
		// single index yields null.
		if( getItemsCount() > 1){
			if(index == cloudShopDatas.size()){
				view = mLayoutInflater.inflate(R.layout.cloudshop_bottm, null);
			}else{
				view = mLayoutInflater.inflate(R.layout.vf_cloudshop_item, null);
		    	TextView txtName = (TextView)view.findViewById(R.id.txtName);
		    	ImageView img = (ImageView)view.findViewById(R.id.img);
		    	LinearLayout lay = (LinearLayout)view.findViewById(R.id.lay);
		    	if(cloudShopDatas.size()>0){
		    		CloudShopData data = cloudShopDatas.get(index);
			    	txtName.setText(data.getName());
			    	
			    	// The URL rides on the view's tag, so the listener reads it from the clicked
			    	// view instead of capturing the shop data.
			    	lay.setTag(data.getUrl());
					lay.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mContext,BusinessWebviewActivity.class);
							intent.putExtra("cloudShopURL", (String)v.getTag());
							mContext.startActivity(intent);
						}
					});
			    	
		    		if(data.getImage() != null){
		    			img.setImageBitmap(data.getImage());
		    		}else{
		    			img.setBackgroundResource(R.drawable.card_b_bg);
		    		}
		    	}
			}
		
		}
        return view;
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.registerObserver(observer);
		
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.unregisterObserver(observer);
	}

	/**
	 * Invalidates all data and notifies associated observers
	 */
	public void notifyDataSetChanged()
	{
		mDataSetObservable.notifyChanged();
	}

	@Override
	public void onItemClicked(WheelView wheel, int itemIndex) {
		
	}
}
