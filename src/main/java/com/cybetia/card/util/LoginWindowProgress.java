/*
 * Shows and hides a translucent, centred progress overlay by adding a LinearLayout straight to the
 * WindowManager. showProgress creates the WindowManager and the container on first use and reuses
 * them afterwards. A second showProgress while the overlay is attached does nothing because of the
 * getParent check, and dismissProgress removes it only while attached, so repeated calls on either
 * side have no effect.
 */
package com.cybetia.card.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.cybetia.card.R;

/**
 * Progress overlay window shown while logging in.
 */

public class LoginWindowProgress {
	private Context mContext;
	private LinearLayout progressLay;
	private WindowManager mWindowManager;
	
	public LoginWindowProgress(Context wc){
		this.mContext =wc;
	}
	
	public void showProgress(){
		if(mWindowManager ==null){
			mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		}
		if(progressLay ==null){
			progressLay = new LinearLayout(mContext);
			progressLay.setBackgroundResource(R.drawable.window_progress_bg);
			// Alpha 100 out of 255 leaves the background roughly 39% opaque.
			progressLay.getBackground().setAlpha(100);
		}
		if(progressLay.getParent() ==null){
			// Not focusable and not touchable, so key and touch input keep going to the window
			// underneath while the overlay is visible.
			WindowManager.LayoutParams params =new WindowManager.LayoutParams(
														WindowManager.LayoutParams.WRAP_CONTENT,
														WindowManager.LayoutParams.WRAP_CONTENT,
														WindowManager.LayoutParams.TYPE_APPLICATION,
														WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
																| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
														PixelFormat.TRANSLUCENT);
			// Clears the bar inflated by an earlier show, so showing again after a dismiss holds
			// one bar rather than two.
			progressLay.removeAllViews();
			View pBar = LayoutInflater.from(mContext).inflate(R.layout.login_progress_bar, null);
			progressLay.setGravity(Gravity.CENTER);
			progressLay.addView(pBar);
			mWindowManager.addView(progressLay, params);		
		}
	}
	
	public void dismissProgress(){
		if(progressLay !=null){
			 // removeView is called only when the layout is attached.
			 if(progressLay.getParent() != null)
				 mWindowManager.removeView(progressLay);
		}
	}
}
