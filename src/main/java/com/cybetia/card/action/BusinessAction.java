/*
 * Base for actions that own a view and receive business data callbacks. Completion is reported
 * through actionDone, which posts a message so the registered ActionCallBack2Activity is called on
 * the handler's thread. Finishing or failing data, disappearing and destroying each dismiss the
 * delegate's progress indicator. Errors that carry a message are also forwarded to the UI.
 */
package com.cybetia.card.action;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.cybetia.card.activity.ContextDelegate;
import com.cybetia.card.listener.BusinessDataListener;
import com.cybetia.card.vo.BusinessData;
import com.cybetia.card.vo.BusinessDataList;

public abstract class BusinessAction implements ActionView, BusinessDataListener {

	protected View mView;

	protected BusinessData bData;

	protected AlertDialog aDialog;

	protected Bundle bundle;

	protected ContextDelegate delegate;

	protected ActionCallBack2Activity callBack4Action;

	/**
	 * Starts as view display; showByDialog switches it to dialog, and nothing in this class
	 * switches it back.
	 */
	protected int showType = ActionView.SHOW_TYPE_VIEW;

	private static final int WHAT_ACTION_CALLBACK = 1;

	public BusinessAction(ContextDelegate delegate) {
		this.delegate = delegate;
	}

	public void setCallBack4Action(ActionCallBack2Activity callBack4Action) {
		this.callBack4Action = callBack4Action;
	}

	/**
	 * Does nothing when no callback is set, so setCallBack4Action must be called first; the action
	 * type travels in arg1.
	 */
	protected void actionDone(int actionType) {
		if (callBack4Action != null) {
			mHandler.sendMessage(mHandler.obtainMessage(WHAT_ACTION_CALLBACK, actionType, 0));
		}
	}

	/**
	 * Bound to the Looper of the thread that constructs the action, which must have one.
	 */
	protected Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_ACTION_CALLBACK:
				callBack4Action.onActionDone(msg.arg1, BusinessAction.this);
				break;
			}
		}
	};

	@Override
	public void showByDialog() {
		this.showType = ActionView.SHOW_TYPE_DIALOG;
	}
	
	@Override
	public BusinessData getData() {
		return bData;
	}

	@Override
	public View getView() {
		return mView;
	}

	@Override
	public Bundle getBundle() {
		return this.bundle;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onAppear() {
	}

	@Override
	public void onDisappear() {
		delegate.dismissProgress();
	}

	@Override
	public void onDestory() {
		delegate.dismissProgress();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onDataFinish(int dataType, BusinessDataList dataList, Bundle extra) {
		delegate.dismissProgress();
	}

	@Override
	public void onDataError(int errorType, String msg, Bundle extra) {
		delegate.dismissProgress();
		// A null message only dismisses progress and does not notify the UI.
		if (msg != null) {
			delegate.sendMessage2UI(msg);
		}
	}
}
