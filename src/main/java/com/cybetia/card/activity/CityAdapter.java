/*
 * Shows city names as radio-button rows, reusing the recycled row when there is one. The
 * background depends on position, with a separate single-row style for a list of one name. The
 * first row's extra text appears only when doneLocation is set. The row whose name equals
 * BusinessStatic.CITY_CODE is checked unless the adapter was built with fromLoading set.
 */
package com.cybetia.card.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cybetia.card.R;
import com.cybetia.card.util.BusinessStatic;

import java.util.ArrayList;
import java.util.List;

class CityAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * The constructor replaces this empty list with the caller's list, which getCount and getView
	 * then read directly.
	 */
	private List<String> mNames = new ArrayList<String>();
	private boolean doneLocation;
	private boolean fromLoading;
	
	public CityAdapter(Context context,List<String> names,boolean doneLocation,boolean fromLoading){
		super();
		mInflater = LayoutInflater.from(context);
		mNames = names;
		this.doneLocation = doneLocation;
		this.fromLoading = fromLoading;
	}
	
	@Override
	public int getCount() {
		return mNames.size();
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
	public View getView(int position, View view, ViewGroup parent) {
		if(view == null){
			view = mInflater.inflate(R.layout.city_item, null);
		}
		
		RadioButton radioname = (RadioButton)view.findViewById(R.id.radioName);
		FrameLayout lay = (FrameLayout)view.findViewById(R.id.lay);
		TextView txt = (TextView)view.findViewById(R.id.txt);
		// Hidden by default so that a recycled first row does not leave the text showing on
		// another row.
		txt.setVisibility(View.GONE);
		// A one-name list takes only the single-row background and skips the position branches, so
		// its text stays hidden even when doneLocation is set.
		if(mNames.size() == 1){
			lay.setBackgroundResource(R.drawable.setting_menu_4_sel);
		}else{
			if(position == 0){
				if(doneLocation){
					txt.setVisibility(View.VISIBLE);
				}else{
					txt.setVisibility(View.GONE);
				}
				lay.setBackgroundResource(R.drawable.setting_menu_1_sel);
			}else if(position == mNames.size() - 1){
				lay.setBackgroundResource(R.drawable.setting_menu_3_sel);
			}else{
				lay.setBackgroundResource(R.drawable.setting_menu_2_sel);
			}
		}
		radioname.setText(mNames.get(position));
		// The checked state is set on every path because a recycled radio button keeps whatever
		// state it had before.
		if(BusinessStatic.CITY_CODE.equals(mNames.get(position))){
			if(!fromLoading){
				radioname.setChecked(true);
			}else{
				radioname.setChecked(false);
			}
		}else{
			radioname.setChecked(false);
		}
		return view;
	}


}
