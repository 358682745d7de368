/*
 * Collects a name, phone, email and remark for one activity and submits an application through
 * BusinessCardService. onCreate reads activeId from the intent and pre-fills the first three
 * fields from the current UserData when one exists. On commit, a logged-in user with a non-empty
 * name and phone triggers toApply behind a progress window; otherwise a toast or the re-login flow
 * follows. Results arrive through onDataFinish and onDataError. These forward the type to a
 * Handler, which dismisses the progress and then either finishes or shows a toast.
 */
package com.cybetia.card.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.cybetia.card.R;
import com.cybetia.card.service.BusinessCardService;
import com.cybetia.card.util.CommonUtil;
import com.cybetia.card.util.WindowProgress;
import com.cybetia.card.vo.BusinessDataList;
import com.cybetia.card.vo.UserData;

/**
 * 
 * 活动报名
 * 
 */
public class BusinessActiveApplyActivity extends BusinessActivity implements
		View.OnClickListener {

	private EditText edtName;
	private EditText edtTel;
	private EditText edtEmail;
	private EditText edtRemark;

	private BusinessCardService cardService;
	private int activeId;
	private Context context;
	private UserData userData;

	private WindowProgress progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.active_apply);
		cardService = new BusinessCardService(this);
		progress = new WindowProgress(this);
		context = this;
		findId();

		// Defaults to 0 when the caller did not supply activeId.
		activeId = getIntent().getIntExtra("activeId", 0);

		// May be null, in which case the form starts empty; this same reference is later passed to
		// toApply.
		userData = UserData.getUser();
		if (userData != null) {

			edtName.setText(userData.getRealName());
			edtTel.setText(userData.getPhone());
			edtEmail.setText(userData.getEmail());
		}
	}

	private void findId() {
		edtName = (EditText) findViewById(R.id.edtName);
		edtTel = (EditText) findViewById(R.id.edtTel);
		edtEmail = (EditText) findViewById(R.id.edtEmail);
		edtRemark = (EditText) findViewById(R.id.edtRemark);
		findViewById(R.id.btnCommit).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		final int vId = v.getId();
		if (vId == R.id.btnCommit) {
			// Only a logged-in user can submit. Otherwise loginFlow runs and nothing is sent, so
			// the user has to tap commit again.
			if (UserData.getUser().isLogin()) {

				final String name = edtName.getText().toString().trim();
				final String tel = edtTel.getText().toString().trim();
				final String email = edtEmail.getText().toString().trim();
				final String remark = edtRemark.getText().toString().trim();

				// Fields are trimmed first. Email and remark are optional; an empty name is
				// reported before an empty phone, and either one blocks submission.
				if ("".equals(name)) {
					CommonUtil.toast(context, "请输入您的真实姓名...");
				} else if ("".equals(tel)) {
					CommonUtil.toast(context, "请输入您的手机号...");
				} else {
					// The progress window stays up until the handler receives any result message.
					progress.showProgress();
					cardService.toApply(userData, activeId, name, tel, email,
							remark);
				}

			} else {
				loginFlow("重新自动登录中,请稍后...", true, false, true);
			}
		} else if (vId == R.id.back) {
			finish();
		}
	}

	/**
	 * Every message dismisses the progress first, so success and failure both close it.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			if (progress != null)
				progress.dismissProgress();

			if (msg.what == DONE_TO_APPLY) {
				// 申请成功
				CommonUtil.toast(context, "报名成功！");
				finish();
			} else if (msg.what == ERROR_TO_APPLY) {
				// A failure without message text keeps the form open for a retry; a failure with
				// text shows that text and closes the screen.
				if (msg.obj == null) {
					CommonUtil.toast(context, "报名失败！请重试..");
				} else {
					CommonUtil.toast(context, (String) msg.obj);
					finish();
				}
			}
		}

	};

	public void onDataFinish(int dataType, BusinessDataList dataList,
			Bundle extra) {

		// Every data type is forwarded, but the handler reacts only to DONE_TO_APPLY.
		handler.sendEmptyMessage(dataType);
		super.onDataFinish(dataType, dataList, extra);
	}

	public void onDataError(int errorType, String errorInfo, Bundle extra) {
		// Only apply errors carry errorInfo in msg.obj. If errorInfo is null, the handler takes
		// the retry branch. Other error types arrive as empty messages that only dismiss the
		// progress.
		if (errorType == ERROR_TO_APPLY) {
			Message msg = new Message();
			msg.what = errorType;
			msg.obj = errorInfo;
			handler.sendMessage(msg);
		} else {
			handler.sendEmptyMessage(errorType);
		}
		super.onDataError(errorType, errorInfo, extra);
	}
}
