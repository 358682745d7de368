/*
 * Lets non-activity code post a message to the UI, finish its host, show or hide a progress
 * indicator and get the hosting Activity.
 */
package com.cybetia.card.activity;

import android.app.Activity;

public interface ContextDelegate {
	void sendMessage2UI(String message);
	void finishSelf();
	Activity getContext();
	void showProgress();
	void dismissProgress();
}
