/*
 * Pages a fixed list of ready-made views in a ViewPager. Position i shows the view at index i; it
 * is added to the container when the pager creates the page and removed when the pager destroys
 * it. The view itself serves as the page key, which is why isViewFromObject is an identity check.
 */
package com.cybetia.card.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 登录注册、搜索页面的ViewPager适配器，每页一个View
 */
public class LogRegViewPagerAdapter extends PagerAdapter {
	/**
	 * Held by reference, not copied; changing the list later without notifyDataSetChanged leaves
	 * the pager's count stale.
	 */
	private List<View> mListViews;

	public LogRegViewPagerAdapter(List<View> mListViews) {
		this.mListViews = mListViews;
	}

	@Override
	public int getCount() {
		return mListViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mListViews.get(position);
		// A view can have only one parent, so destroyItem must have removed this view before the
		// same position is instantiated again.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
