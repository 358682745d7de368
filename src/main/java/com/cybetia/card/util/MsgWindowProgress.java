/*
 * Shows and hides a translucent progress bar in a full-width overlay pinned to the bottom of the
 * screen, added straight to the WindowManager. It works like LoginWindowProgress, with a different
 * background and bar layout: the WindowManager and container are created once and reused. The
 * getParent checks make a second show while attached, or a dismiss while detached, do nothing.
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
 * Progress overlay window shown at the bottom of the screen for messages.
 */
public class MsgWindowProgress {
	private Context mContext;
	private LinearLayout progressLay;
	private WindowManager mWindowManager;
	
	public MsgWindowProgress(Context wc){
		this.mContext =wc;
	}
	
	public void showProgress(){
		if(mWindowManager ==null){
			mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		}
		if(progressLay ==null){
			progressLay = new LinearLayout(mContext);
			progressLay.setBackgroundResource(R.drawable.msg_window_progress_bg);
			progressLay.getBackground().setAlpha(100);
		}
		if(progressLay.getParent() ==null){
			// FILL_PARENT width spans the screen and WRAP_CONTENT keeps the height to the bar. The
			// flags leave input going to the window underneath.
			WindowManager.LayoutParams params =new WindowManager.LayoutParams(
														WindowManager.LayoutParams.FILL_PARENT,
														WindowManager.LayoutParams.WRAP_CONTENT,
														WindowManager.LayoutParams.TYPE_APPLICATION,
														WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
																| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
														PixelFormat.TRANSLUCENT);
			// Drops any bar from an earlier show before inflating a fresh one.
			progressLay.removeAllViews();
			View pBar = LayoutInflater.from(mContext).inflate(R.layout.msg_progress_bar, null);
			progressLay.setGravity(Gravity.CENTER);
			progressLay.addView(pBar);
			// Window gravity BOTTOM pins the strip to the bottom edge. The layout's own CENTER
			// gravity centres the bar inside that strip.
			params.gravity = Gravity.BOTTOM;
			mWindowManager.addView(progressLay, params);	
		}
	}
	
	public void dismissProgress(){
		if(progressLay !=null){
			 if(progressLay.getParent() != null)
				 mWindowManager.removeView(progressLay);
		}
	}
}
