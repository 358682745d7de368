/*
 * Lets the user fill in a real name and phone number and saves them to the profile. onCreate
 * pre-fills both fields from UserData. onClick validates the input, then calls
 * BusinessUserService.modifyUserInfo with the other profile fields unchanged. onDataFinish reports
 * success and closes the screen when the DONE_USER_MODIFY result arrives.
 */
package com.cybetia.card.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.cybetia.card.R;
import com.cybetia.card.service.BusinessUserService;
import com.cybetia.card.util.CommonUtil;
import com.cybetia.card.vo.BusinessDataList;
import com.cybetia.card.vo.UserData;

public class BusinessCompleteInfoActivity extends BusinessActivity  implements View.OnClickListener{

	private EditText edtName;
	private EditText edtTel;
	private UserData user;
	private BusinessUserService userSer;
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.useinfo_complete);
		userSer = new BusinessUserService(this);
		
		edtName = (EditText)findViewById(R.id.edtName);
		edtTel = (EditText)findViewById(R.id.edtTel);
		
		findViewById(R.id.btnCommit).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		
		user = UserData.getUser();
		// The form is only pre-filled when a user is loaded; otherwise both fields start empty.
		if(user != null){
			edtName.setText(user.getRealName());
			edtTel.setText(user.getPhone());
		}
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if(vid == R.id.btnCommit){
			String name = edtName.getText().toString().trim();
			String tel = edtTel.getText().toString().trim();
			if("".equals(name)){
				CommonUtil.toast(this, "请输入您的真实姓名...");
			}else if("".equals(tel)){
				CommonUtil.toast(this, "请输入您的手机号...");
			}else if(!(tel.length() == 11 && CommonUtil.isNumber(tel))){
				CommonUtil.toast(this, "手机号码格式错误...");
			}else{
				// Shows progress before the asynchronous save; the result arrives later in
				// onDataFinish.
				showProgress();
				// Passes the stored birth unchanged, without reformatting it.
				userSer.modifyUserInfo(user.getId(), user.getName(), user.getPassword(), name, tel, user.getBirth(), 
						user.getSex(), user.getEmail(), user.getAddress(), user.getIdentity());
			}
		}else if(vid == R.id.back){
			finish();
		}
	}
	
	@Override
	public void onDataFinish(int dataType, BusinessDataList dataList,Bundle extra) {
		// The base class handles the event first, then success is reported and the screen closes.
		super.onDataFinish(dataType, dataList, extra);
		// 1002: user info modified
		if(dataType == DONE_USER_MODIFY){
			sendMessage2UI("修改个人资料成功!");
			finish();
		}
	}
}
