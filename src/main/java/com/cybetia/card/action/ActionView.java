/*
 * Adds view handling to the Action lifecycle: inflating and refreshing a View, exposing its data
 * and Bundle, and dialog display.
 */
package com.cybetia.card.action;

import android.os.Bundle;
import android.view.View;

import com.cybetia.card.vo.BusinessData;

public interface ActionView extends Action {

	public static final int SHOW_TYPE_VIEW = 100;
	public static final int SHOW_TYPE_DIALOG = 101;
	
	public View inflateView();

	public BusinessData getData();

	public View getView();

	public Bundle getBundle();

	public void refreshView();
	
	public void showByDialog();

}
