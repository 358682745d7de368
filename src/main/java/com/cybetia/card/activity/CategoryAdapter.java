/*
 * Feeds a list view with one invisible title row followed by one row per category, so list
 * position p shows categories.get(p-1). Each category row gets a first, middle or last background
 * by its position, shows icon, name and count in brackets, and shows a tag icon only when the
 * category's id equals the id given at construction.
 */
package com.cybetia.card.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybetia.card.R;
import com.cybetia.card.vo.Category;

import java.util.List;

class CategoryAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	/**
	 * Position 0 is the title type and every other position is the item type; getViewTypeCount
	 * returns 2 to match.
	 */
	private int TYPE_TITLE = 0;
	private int TYPE_ITEM = 1;
	private List<Category> categories;
	private int currentCategoryID;

	public CategoryAdapter(Context context,List<Category> cates,int currID){
		super();
		mInflater = LayoutInflater.from(context);
		this.categories = cates;
		this.currentCategoryID = currID;
	}

	@Override
	public int getCount() {
		// The extra 1 is the title row at position 0, so an empty category list still yields one
		// row.
		return categories.size()+1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		int result = TYPE_ITEM;
		if(position == 0){
			result = TYPE_TITLE;
		}
		return result;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		int type = getItemViewType(position);
		if(type == TYPE_TITLE){
			// The title view is inflated fresh on every call rather than reused, then made
			// invisible so it still takes up space at the top without showing.
			contentView = mInflater.inflate(R.layout.circum_title_view, null);
			contentView.setVisibility(View.INVISIBLE);
		}else{
			if(contentView == null){
				contentView = mInflater.inflate(R.layout.category_list_item, null);
			}
			FrameLayout layBackground = (FrameLayout)contentView.findViewById(R.id.layBackground);
			ImageView imgIco = (ImageView)contentView.findViewById(R.id.imgIco);
			TextView txtName = (TextView)contentView.findViewById(R.id.txtName);
			TextView txtCount = (TextView)contentView.findViewById(R.id.txtCount);
			ImageView imgTag = (ImageView)contentView.findViewById(R.id.imgTag);
			
			// The background is chosen by position: with 3 categories, positions 1, 2 and 3 get
			// the first, middle and last backgrounds. With a single category, position 1 matches
			// the first test before the size test, so it gets the first-row background.
			if(position == 1){
				layBackground.setBackgroundResource(R.drawable.setting_menu_1_sel);
			}else if(position == categories.size()){
				layBackground.setBackgroundResource(R.drawable.setting_menu_3_sel);
			}else{
				layBackground.setBackgroundResource(R.drawable.setting_menu_2_sel);
			}
			// Subtracting 1 skips the title row; position 1 shows categories.get(0), and the last
			// position, categories.size(), shows the last element.
			Category category = categories.get(position-1);
			imgIco.setBackgroundResource(category.getPictureTagID());
			txtName.setText(category.getName());
			txtCount.setText("("+category.getCount()+")");
			// Visibility is set in both branches because a recycled row may still show the tag
			// from the category it held before.
			if(category.getId() == currentCategoryID){
				imgTag.setVisibility(View.VISIBLE);
			}else{
				imgTag.setVisibility(View.GONE);
			}
		}
		
		return contentView;
	}

}
