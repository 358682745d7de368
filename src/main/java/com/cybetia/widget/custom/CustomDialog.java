/*
 * Dialog in the app's Dialog style whose custom_dialog layout is set in the constructor, so its
 * views can be looked up and filled right after construction.
 */
package com.cybetia.widget.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.cybetia.card.R;
import com.cybetia.card.listener.BusinessDataListener;

/**
 * 自定义对话框，布局custom_dialog，由CommonUtil.showChooiceDialog填充
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context, R.style.Dialog);
		setContentView(R.layout.custom_dialog);
	}

	/**
	 * 对话框被取消(返回键)时通知listener DONE_DIALOG_BACK
	 */
	public void setListener(final BusinessDataListener listener) {
		// A later setListener replaces this one. listener must be non-null, and a dismiss without
		// a cancel never reaches it.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onDataFinish(BusinessDataListener.DONE_DIALOG_BACK, null, null);
			}
		});
	}
}
