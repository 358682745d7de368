/*
 * Shows the signed-in user's profile and opens BusinessUserInfoModifyActivity for whichever row is
 * tapped. setUserInfo fills the text views from the shared UserData. onClick passes the tapped
 * row's layout id as "Action", along with a title, and the modify screen uses that id to choose
 * which row it shows. When that screen finishes with RESULT_CODE_SAVE_USER_INFO_FINISH,
 * onActivityResult runs setUserInfo again so the shown data matches UserData.
 */
package com.cybetia.card.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cybetia.card.R;
import com.cybetia.card.util.Constant;
import com.cybetia.card.vo.UserData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 个人资料浏览
 * 
 * @See BusinessUserInfoPreviewActivity
 */
@SuppressWarnings("deprecation")
public class BusinessUserInfoPreviewActivity extends BusinessActivity implements View.OnClickListener {
	// 用户名
	private TextView userNameTv;
	// 真实名
	private TextView userRealNameTv;
	// 手机号码
	private TextView userPhoneTv;
	// 性别
	private TextView userSexTv;
	// 生日
	private TextView userBirthTv;
	// 通讯地址
	private TextView userAddressTv;
	// 电子邮箱
	private TextView userEmailTv;
	// 身份证
	private TextView userIdentityTv;

	/**
	 * 进入创建适时完成初始化任务
	 * 
	 * @param savedInstanceState -
	 *            保存的状态信息
	 * 
	 */
	@SuppressWarnings({ "unused", "static-access" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info_preview);

		// 用户名称
		userNameTv = (TextView) findViewById(R.id.userName);
		// 真实姓名
		userRealNameTv = (TextView) findViewById(R.id.userRealName);
		// 电话号码
		userPhoneTv = (TextView) findViewById(R.id.userPhone);
		// 性别
		userSexTv = (TextView) findViewById(R.id.userSex);
		// 出生日期
		userBirthTv = (TextView) findViewById(R.id.userBirth);
		// 通讯地址
		userAddressTv = (TextView) findViewById(R.id.userAddress);
		// 电子邮箱
		userEmailTv = (TextView) findViewById(R.id.userEmail);
		// 身份证
		userIdentityTv = (TextView) findViewById(R.id.userIdentity);

		// 设置点击监听，并渲染用户信息数据
		findViewById(R.id.userRealNameLay).setOnClickListener(this);
		// Every editable row and the back button share this activity as their click listener, and
		// onClick tells them apart by view id.
		findViewById(R.id.userPWDLay).setOnClickListener(this);
		findViewById(R.id.userSexLay).setOnClickListener(this);
		findViewById(R.id.userBirthLay).setOnClickListener(this);
		findViewById(R.id.userAddressLay).setOnClickListener(this);
		findViewById(R.id.userEmailLay).setOnClickListener(this);
		findViewById(R.id.userIdentityLay).setOnClickListener(this);
		findViewById(R.id.userPhoneLay).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		setUserInfo();

	}

	/**
	 * 设置渲染用户数据
	 */
	private void setUserInfo() {
		// The data comes from the shared UserData, so any changes the modify screen makes to that
		// object appear when this method runs again.
		UserData user = UserData.getUser();
		userNameTv.setText(user.getName());
		userRealNameTv.setText(user.getRealName());
		userPhoneTv.setText(user.getPhone());
		// A sex of 1 shows "男" and any other value shows "女", matching how the modify screen
		// checks its radio buttons.
		if (user.getSex() == 1) {
			userSexTv.setText("男");
		} else
			userSexTv.setText("女");
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
		String ub = user.getBirth();
		try {
			// The birthday is shown as yyyy-MM-dd; if parsing fails, the deprecated Date(String)
			// constructor tries other textual forms and the stack trace is printed.
			ub = sd.format(sd.parse(user.getBirth()));
		} catch (ParseException e) {
			ub = sd.format(new Date(user.getBirth()));
			e.printStackTrace();
		}
		userBirthTv.setText(ub);
		userAddressTv.setText(user.getAddress());
		userEmailTv.setText(user.getEmail());
		userIdentityTv.setText(user.getIdentity());
	}

	/**
	 * 活动交互式，更新用户数据
	 */
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only this result code triggers a refresh; leaving the modify screen with back sets no
		// result, so nothing is redrawn.
		if (resultCode == Constant.RESULT_CODE_SAVE_USER_INFO_FINISH) {
			setUserInfo();
		}
	};

	/**
	 * 执行修改类型，点击时间进入修改布局
	 */
	public void onClick(View v) {
		int vId = v.getId();
		Intent intent = null;
		// Each case sends the row's own id as "Action", and the modify screen hides every row but
		// the one with that id; all cases use request code 1, which onActivityResult does not
		// check.
		switch (vId) {
		// 变更真实姓名
		case R.id.userRealNameLay:
			intent = new Intent(this, BusinessUserInfoModifyActivity.class);
			intent.putExtra("Action", R.id.userRealNameLay);
			intent.putExtra("Title", "真实姓名设置");
			startActivityForResult(intent, 1);
			break;
		// 修改手机号码
		case R.id.userPhoneLay:
			intent = new Intent(this, BusinessUserInfoModifyActivity.class);
			intent.putExtra("Action", R.id.userPhoneLay);
			intent.putExtra("Title", "手机号码设置");
			startActivityForResult(intent, 1);
			break;
		// 修改密码
		case R.id.userPWDLay:
			intent = new Intent(this, BusinessUserInfoModifyActivity.class);
			intent.putExtra("Action", R.id.userPWDLay);
			intent.putExtra("Title", "密码设置");
			startActivityForResult(intent, 1);
			break;
		// 修改性别
		case R.id.userSexLay:
			intent = new Intent(this, BusinessUserInfoModifyActivity.class);
			intent.putExtra("Action", R.id.userSexLay);
			intent.putExtra("Title", "性别设置");
			startActivityForResult(intent, 1);
			break;
		// 修改出生日期
		case R.id.userBirthLay:
			intent = new Intent(this, BusinessUserInfoModifyActivity.class);
			intent.putExtra("Action", R.id.userBirthLay);
			intent.putExtra("Title", "生日设置");
			startActivityForResult(intent, 1);
			break;
		// 修改通讯地址
		case R.id.userAddressLay:
			intent = new Intent(this, BusinessUserInfoModifyActivity.class);
			intent.putExtra("Action", R.id.userAddressLay);
			intent.putExtra("Title", "通讯地址设置");
			startActivityForResult(intent, 1);
			break;
		// 修改邮箱
		case R.id.userEmailLay:
			intent = new Intent(this, BusinessUserInfoModifyActivity.class);
			intent.putExtra("Action", R.id.userEmailLay);
			intent.putExtra("Title", "邮箱设置");
			startActivityForResult(intent, 1);
			break;
		// 修改身份证
		case R.id.userIdentityLay:
			intent = new Intent(this, BusinessUserInfoModifyActivity.class);
			intent.putExtra("Action", R.id.userIdentityLay);
			intent.putExtra("Title", "身份证设置");
			startActivityForResult(intent, 1);
			break;
		// Back closes this screen without opening the modify screen.
		case R.id.back:
			this.finish();
			break;
		}
	}
}
