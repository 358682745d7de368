/*
 * Shows and hides a centered progress view, inflated from progress_bar, in a translucent window
 * that takes neither focus nor touches, with a state flag callers can read. The window manager and
 * container are created on the first show and reused. Attachment is judged by the container's
 * parent, as in the update variant, but this class leaves the background alpha unchanged.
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
 * Shows a progress indicator in an overlay window; state is 1 while shown, 0 otherwise.
 */
public class WindowProgress {

	private Context mContext;
	private WindowManager mWindowManager;
	private LinearLayout progressLay;
	/**
	 * Records the last call, not attachment: it becomes 1 even if the view is already showing, and
	 * 0 even when dismiss finds nothing attached.
	 */
	private int state = 0;

	public WindowProgress(Context c) {
		mContext = c;
	}

	public int getState() {
		return state;
	}

	public void showProgress() {
		state = 1;
		if (mWindowManager == null) {
			mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		}
		if (progressLay == null) {
			progressLay = new LinearLayout(mContext);
			progressLay.setBackgroundResource(R.drawable.window_progress_bg);
		}
		if (progressLay.getParent() == null) {
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_APPLICATION,
					LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE,
					PixelFormat.TRANSLUCENT);
			// Removes the view inflated by an earlier show so only one progress view sits in the
			// container.
			progressLay.removeAllViews();
			View pb = LayoutInflater.from(mContext).inflate(
					R.layout.progress_bar, null);
			progressLay.setGravity(Gravity.CENTER);
			progressLay.addView(pb);
			mWindowManager.addView(progressLay, lp);
		}
	}

	public void dismissProgress() {
		state = 0;
		if (progressLay == null || progressLay.getParent() == null) {
			return;
		}
		mWindowManager.removeView(progressLay);
	}

}
