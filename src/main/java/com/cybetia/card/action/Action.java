package com.cybetia.card.action;

import android.content.Intent;

/**
 * Lifecycle callbacks; BusinessAction supplies empty or progress-dismissing defaults for each.
 */
public interface Action {
	
	public void onCreate();

	// when the view finished its shown
	public void onAppear();

	// when the view is gone
	public void onDisappear();

	// call onDestroy()
	public void onDestory();
	
	public void onActivityResult(int requestCode, int resultCode, Intent data);

}
