/*
 * Runs the first-use guide: the pages are the children of a ViewFlipper, swiped through in
 * onTouch, and four indicator TextViews mark the current page. mCurrentPage counts from 1 and
 * stays in step with the flipper because it changes only next to showNext and showPrevious. On
 * reaching page four, the start image gets a click listener that closes the guide. If the guide
 * was launched with fromLoading, that listener and Back first open BusinessCardActivity.
 */
package com.cybetia.card.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cybetia.card.R;

import java.util.HashMap;

/**
 * 新用户引导页
 * 		应用第一次使用时的引导介绍页面
 */
public class NewUserActivity extends BusinessActivity implements View.OnTouchListener{
	/**新用户引导的 图片显示控件*/
	private ViewFlipper mImagesPlipper;
	/**新用户引导的滑动显示动画*/
	private Animation mLeftInAnimation;
	private Animation mLeftOutAnimation;
	private Animation mRightInAnimation;
	private Animation mRightOutAnimation;
	/**新用户引导页总计页数*/
	private int mPages;
	/**选中的页*/
	private int mCurrentPage;
	/**记录按下后的横坐标*/
	private float preX;
	/**页数显示控件，左起第一页*/
	private TextView mPage1;
	/**页数显示控件，左起第二页*/
	private TextView mPage2;
	/**页数显示控件，左起第三页*/
	private TextView mPage3;
	/**页数显示控件，左起第四页*/
	private TextView mPage4;
	/**页面开始使用按钮*/
	private ImageView imgStart;
	/**从页码到页数控件的映射*/
	private HashMap<Integer, TextView> mPagesMap;
	/**是否从加载页面转过来的请求*/
	private boolean fromLoading;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉Title bar
		setContentView(R.layout.new_user_teach);
		// True when launched from the loading screen. Closing the guide then opens
		// BusinessCardActivity instead of only returning.
		fromLoading = getIntent().getBooleanExtra("fromLoading", false);
		//初始化引导页控件
		mImagesPlipper = (ViewFlipper) findViewById(R.id.new_user_flipper);
		mPage1 = (TextView) findViewById(R.id.new_user_page1);
		mPage2 = (TextView) findViewById(R.id.new_user_page2);
		mPage3 = (TextView) findViewById(R.id.new_user_page3);
		mPage4 = (TextView) findViewById(R.id.new_user_page4);
		imgStart = (ImageView)findViewById(R.id.imgStart);
		//初始化动画
		mLeftInAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
		mLeftOutAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		mRightInAnimation = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		mRightOutAnimation = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
		//初始化引导图片滑动页面
		mPages = mImagesPlipper.getChildCount();
		mCurrentPage = 1;
		
		// Keys are page numbers starting at 1, matching mCurrentPage.
		mPagesMap = new HashMap<Integer, TextView>();
		mPagesMap.put(1, mPage1);
		mPagesMap.put(2, mPage2);
		mPagesMap.put(3, mPage3);
		mPagesMap.put(4, mPage4);
		mImagesPlipper.setOnTouchListener(this);
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getX();//取得当前X坐标
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN://按下时记录X坐标
			preX = x;
			break;
		case MotionEvent.ACTION_UP:
			// A release at or left of the press point counts as a forward swipe, so a plain tap
			// also turns the page. Example: press at 300 and release at 120, and page 1 moves to
			// 2, selecting indicator 2 and clearing indicator 1.
			if (x <= preX) {
				//左滑
				if(mCurrentPage < mPages) {
					mImagesPlipper.setInAnimation(mLeftInAnimation);
					mImagesPlipper.setOutAnimation(mLeftOutAnimation);
					mImagesPlipper.showNext();
					mCurrentPage++ ;
					mPagesMap.get(mCurrentPage).setBackgroundResource(R.drawable.new_user_teach_selected);
					mPagesMap.get(mCurrentPage-1).setBackgroundResource(R.drawable.new_user_teach_unselected);
					//最后一页设置点击事件，退出引导界面
					if (mCurrentPage==mPagesMap.size()) {
						imgStart.setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View arg0) {
								//如果从加载页面转过来则进入主页面
								if(fromLoading){
									Intent intent = new Intent(NewUserActivity.this, BusinessCardActivity.class);
									startActivity(intent);
								}
								//退出新用户引导页面
								NewUserActivity.this.finish();
							}
						});
						
					}
				}
			} else {
				//右滑
				if (mCurrentPage>1) {
					mImagesPlipper.setInAnimation(mRightInAnimation);
					mImagesPlipper.setOutAnimation(mRightOutAnimation);
					mImagesPlipper.showPrevious();
					mCurrentPage--;
					mPagesMap.get(mCurrentPage).setBackgroundResource(R.drawable.new_user_teach_selected);
					mPagesMap.get(mCurrentPage+1).setBackgroundResource(R.drawable.new_user_teach_unselected);
				}
			}
			break;
		}
		// Returning true consumes ACTION_DOWN, which the view needs in order to receive the
		// matching ACTION_UP.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			if(fromLoading){
				Intent intent = new Intent(this, BusinessCardActivity.class);
				startActivity(intent);
			}			
			finish();
		}
		// Back, after finishing, and all other keys still pass to the superclass.
		return super.onKeyDown(keyCode, event);
	}
}
