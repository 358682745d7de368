/*
 * Password-recovery screen: prefills the user name saved in the "userconfig" preferences, checks
 * the name and email on the submit button, then asks BusinessUserService to recover the password.
 * The outcome returns through the BusinessDataListener callbacks, which show a message.
 */
package com.cybetia.card.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.cybetia.card.R;
import com.cybetia.card.listener.BusinessDataListener;
import com.cybetia.card.service.BusinessUserService;
import com.cybetia.card.util.CommonUtil;
import com.cybetia.card.vo.BusinessDataList;

/**
 * 
 * @descr 用户取回密码界面
 * 
 */
public class BusinessUserGetPwdActivity extends BusinessActivity implements
		View.OnClickListener, BusinessDataListener {
	private EditText loginUserNameEt;
	private EditText userEmailEt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_get_pwd);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.loginBt).setOnClickListener(this);
		loginUserNameEt = (EditText) findViewById(R.id.userLoginName);
		userEmailEt = (EditText) findViewById(R.id.userLoginPwd);
		// Uses the stored "username" if present, otherwise an empty field.
		SharedPreferences preferences = getSharedPreferences("userconfig", MODE_PRIVATE);
		String useName = preferences.getString("username", null);
		if (useName != null) {
			loginUserNameEt.setText(useName);
		} else {
			loginUserNameEt.setText("");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.loginBt:
			String uName = loginUserNameEt.getText().toString().trim();
			String uEmail = userEmailEt.getText().toString().trim();
			// Checks run in order: empty name, empty email, then email format; the first failure
			// toasts and returns before any progress is shown.
			if (uName.equals("")) {
				CommonUtil.toast(this, "请输入用户名!");
				return;
			}
			if (uEmail.equals("")) {
				CommonUtil.toast(this, "请输入邮箱!");
				return;
			} else {
				if (!CommonUtil.isEmail(uEmail)) {
					CommonUtil.toast(this, "邮箱格式错误...");
					return;
				}
			}
			showProgress();
			// A new service is made per tap, with this activity as its listener.
			BusinessUserService userSer = new BusinessUserService(this);
			userSer.getPassWord(uName, uEmail);
			break;
		}
	}

	@Override
	public void onDataError(int reqType, String msg, Bundle data) {
		sendMessage2UI(msg);
	}

	@Override
	public void onDataFinish(int reqType, BusinessDataList results, Bundle data) {
		// Only DONE_GETPASSWORD shows the success text; other request types are ignored, and
		// errors show the message passed to onDataError.
		if (reqType == DONE_GETPASSWORD) {
			sendMessage2UI("您的新密码已发送到您的注册邮箱，请查收");
		}

	}
}
