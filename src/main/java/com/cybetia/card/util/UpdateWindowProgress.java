/*
 * Puts a centered progress view, inflated from progress_bar_update, into a translucent application
 * window that takes neither focus nor touches, and removes it again. The window manager and
 * container are created on the first show and reused afterwards. Whether the container has a
 * parent tells whether it is currently attached, so repeated show or dismiss calls do nothing
 * extra.
 */
package com.cybetia.card.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;

import com.cybetia.card.R;

/**
 * Shows the update progress indicator in a semi-transparent overlay window.
 */
public class UpdateWindowProgress {

	private Context mContext;
	private WindowManager mWindowManager;
	private LinearLayout progressLay;

	public UpdateWindowProgress(Context c) {
		mContext = c;
	}

	public void showProgress() {
		if (mWindowManager == null) {
			mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		}
		if (progressLay == null) {
			progressLay = new LinearLayout(mContext);
			progressLay.setBackgroundResource(R.drawable.window_progress_bg);
			// Alpha 100 on the 0 to 255 scale leaves the background partly see-through.
			progressLay.getBackground().setAlpha(100);
		}
		// A null parent means the container is not in the window, so repeated shows add it only
		// once.
		if (progressLay.getParent() == null) {
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_APPLICATION,
					LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE,
					PixelFormat.TRANSLUCENT);
			// Drops the view inflated by an earlier show before a fresh one is added.
			progressLay.removeAllViews();
			View pb = LayoutInflater.from(mContext).inflate(
					R.layout.progress_bar_update, null);
			progressLay.setGravity(Gravity.CENTER);
			progressLay.addView(pb);
			mWindowManager.addView(progressLay, lp);
		}
	}

	public void dismissProgress() {
		// Returns early when nothing was ever shown or the view is already removed.
		if (progressLay == null || progressLay.getParent() == null) {
			return;
		}
		mWindowManager.removeView(progressLay);
	}

}
