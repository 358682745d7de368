/*
 * Lets the user change one field of their profile at a time, and is started by the profile preview
 * screen. onCreate reads the shared UserData and the "Action" extra, and renderView hides every
 * row except the one whose id matches that extra. On save, onClick checks the input for that
 * action and sends the whole profile through BusinessUserService, with only the edited field
 * replaced. When the service reports DONE_USER_MODIFY, onDataFinish saves the login name and
 * password to preferences, sets a result code the preview screen listens for, and closes the
 * screen. Birthdays are picked in a DateSlider dialog, whose listener fills the birth field.
 */
package com.cybetia.card.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cybetia.card.R;
import com.cybetia.card.service.BusinessUserService;
import com.cybetia.card.util.CommonUtil;
import com.cybetia.card.util.Constant;
import com.cybetia.card.vo.BusinessDataList;
import com.cybetia.card.vo.UserData;
import com.googlecode.android.widgets.DateSlider.AlternativeDateSlider;
import com.googlecode.android.widgets.DateSlider.CustomDateSlider;
import com.googlecode.android.widgets.DateSlider.DateSlider;
import com.googlecode.android.widgets.DateSlider.DefaultDateSlider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 用户信息修改
 */
@SuppressWarnings({ "unused", "deprecation" })
public class BusinessUserInfoModifyActivity extends BusinessActivity implements View.OnClickListener {
	// 用户信息
	private UserData user;
	// 用户服务
	private BusinessUserService userSer;
	// 当前执行的任务
	private int action;
	// Birthday picked in the date dialog, written by mDateSetListener as year-month-day without
	// zero padding; it stays null until a date is picked, and only the birthday save path reads
	// it.
	private String birth;
	// 性别布局
	private RadioGroup sexRg;
	// 姓名编辑
	private EditText realNameEt;
	// 旧密码
	private EditText oldPwdEt;
	// 新密码
	private EditText newPwdEt;
	// 通讯地址编辑
	private EditText addressEt;
	// 邮箱编辑
	private EditText emailEt;
	// 身份证编辑
	private EditText identityEt;
	// 手机编辑
	private EditText phoneEt;
	// 日期选择按钮
	private Button birthChooseBt;

	// Calendar.MONTH counts from zero, so one is added; picking 7 March 1990 gives "1990-3-7", and
	// the button shows that text with a trailing space.
	private DateSlider.OnDateSetListener mDateSetListener = new DateSlider.OnDateSetListener() {
		public void onDateSet(DateSlider view, Calendar selectedDate) {
			int month = selectedDate.get(Calendar.MONTH) + 1;
			birth = selectedDate.get(Calendar.YEAR) + "-" + month + "-"
					+ selectedDate.get(Calendar.DAY_OF_MONTH);
			if (birth == null) {
				birth = user.getBirth();
			}
			birthChooseBt.setText(birth + " ");
		}
	};

	/**
	 * 生命周期，创建时执行
	 * 
	 * @param savedInstanceState保存数据信息
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info_modify);
		// 初始化用户信息
		user = UserData.getUser();
		// 当前任务执行类型
		action = getIntent().getIntExtra("Action", R.id.userRealNameLay);
		// 保存按钮
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getIntent().getStringExtra("Title"));
		// 渲染
		renderView();
	}

	/**
	 * 渲染视图
	 */
	private void renderView() {
		LinearLayout userInfoLay = (LinearLayout) findViewById(R.id.userInfoLay);
		for (int i = 0; i < userInfoLay.getChildCount(); i++) {
			View child = userInfoLay.getChildAt(i);
			// Only the row whose id equals action stays visible; with no "Action" extra, the
			// real-name row is the one kept.
			if (child.getId() != action) {
				child.setVisibility(View.GONE);
			}
		}
		// 性别
		sexRg = (RadioGroup) findViewById(R.id.userSexGroup);
		// 姓名
		realNameEt = (EditText) findViewById(R.id.userRealName);
		//旧密码
		oldPwdEt =(EditText) findViewById(R.id.userOldPWD);
		//新密码
		newPwdEt =(EditText) findViewById(R.id.userPWD);
		// 地址
		addressEt = (EditText) findViewById(R.id.userAddress);
		// 邮箱
		emailEt = (EditText) findViewById(R.id.userEmail);
		// 身份证
		identityEt = (EditText) findViewById(R.id.userIdentity);
		// 手机号码
		phoneEt = (EditText) findViewById(R.id.userPhone);
		// 设置值
		realNameEt.setText(user.getRealName() + "");
		addressEt.setText(user.getAddress() + "");
		emailEt.setText(user.getEmail() + "");
		identityEt.setText(user.getIdentity() + "");
		phoneEt.setText(user.getPhone() + "");
		// Only a stored sex of 1 checks the boy button; any other value, including 0, checks the
		// girl button.
		if (user.getSex() == 1) {
			((RadioButton) findViewById(R.id.userSexBoy)).setChecked(true);
		} else
			((RadioButton) findViewById(R.id.userSexGirl)).setChecked(true);
		// 生日
		birthChooseBt = (Button) findViewById(R.id.userBirthChoose);
		birthChooseBt.setOnClickListener(this);
		// The button text is the stored birthday turned into yyyy-MM-dd; if parsing fails, the
		// deprecated Date(String) constructor tries other textual forms, and it throws
		// IllegalArgumentException if it cannot read them either.
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
		try {
			birthChooseBt.setText(sd.format(sd.parse(user.getBirth())));
		} catch (ParseException e) {
			birthChooseBt.setText(sd.format(new Date(user.getBirth())));
		}
	}

	/**
	 * 触发时间
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.save) {
			// The service is created on the first save and kept for later saves.
			if (userSer == null) {// 初始化用户服务
				userSer = new BusinessUserService(this);
			}
			// The shared user's birthday is rewritten to yyyy-MM-dd before any case runs, so every
			// request, whichever field changed, sends the birthday in that form; the same fallback
			// as in renderView applies.
			SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
			String ub = user.getBirth();
			try {
				ub = sd.format(sd.parse(ub));
			} catch (ParseException e) {
				ub = sd.format(new Date(ub));
			}
			user.setBirth(ub);
			// 隐藏输入框
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard using the clicked view's window token before any toast or
			// progress dialog appears.
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

			// Each case takes every field from user except the one being edited, so the server
			// always receives a full profile.
			switch (action) {
			case R.id.userRealNameLay:// 修改真实姓名
				String realName = realNameEt.getEditableText().toString().trim();
				// A blank real name is refused with a toast and sends nothing.
				if (!"".equals(realName)) {
					showProgress();
					userSer.modifyUserInfo(user.getId(), user.getName(), user
							.getPassword(), realName, user.getPhone(), user
							.getBirth(), user.getSex(), user.getEmail(), user
							.getAddress(), user.getIdentity());
				} else {
					CommonUtil.toast(this,"真实姓名不能为空...");
				}
				break;
			case R.id.userAddressLay:// 修改通讯地址
				// The address has no check, so an empty address is sent as it is and clears the
				// stored one.
				String address = addressEt.getEditableText().toString().trim();
				showProgress();
				userSer.modifyUserInfo(user.getId(), user.getName(), user
						.getPassword(), user.getRealName(), user.getPhone(),
						user.getBirth(), user.getSex(), user.getEmail(),
						address, user.getIdentity());
				break;
			case R.id.userIdentityLay:// 修改身份证信息
				String userIndentity = identityEt.getEditableText().toString().trim();
				// An empty ID number is accepted and clears the field; a non-empty one is sent
				// only if CommonUtil.IDCardValidate approves it.
				if("".equals(userIndentity) ||  (!"".equals(userIndentity) && CommonUtil.IDCardValidate(userIndentity))) {
					showProgress();
					userSer.modifyUserInfo(user.getId(), user.getName(), user
							.getPassword(), user.getRealName(), user.getPhone(),
							user.getBirth(), user.getSex(), user.getEmail(),
							user.getAddress(), userIndentity);
				}else
					CommonUtil.toast(this,"身份证号码错误...");
				break;
			case R.id.userEmailLay:// 修改邮箱信息
				String email = emailEt.getEditableText().toString().trim();
				// Same rule as the ID number: empty clears the email, otherwise CommonUtil.isEmail
				// must approve it.
				if("".equals(email) ||  (!"".equals(email) && CommonUtil.isEmail(email))) {
					showProgress();
					userSer.modifyUserInfo(user.getId(), user.getName(), user
							.getPassword(), user.getRealName(), user.getPhone(),
							user.getBirth(), user.getSex(), email,
							user.getAddress(), user.getIdentity());
				}else
					CommonUtil.toast(this,"邮箱格式错误...");
				break;
			case R.id.userSexLay:// 修改性别
				// Sex is sent as 1 unless the girl button is checked, in which case it is 2.
				int sex = 1;
				if (sexRg.getCheckedRadioButtonId() == R.id.userSexGirl) {
					sex = 2;
				}
				showProgress();
				userSer.modifyUserInfo(user.getId(), user.getName(), user
						.getPassword(), user.getRealName(), user.getPhone(),
						user.getBirth(), sex, user.getEmail(), user
								.getAddress(), user.getIdentity());
				break;
			case R.id.userBirthLay:// 修改出生
				showProgress();
				// Uses the date picked in the dialog, or the stored birthday if no date was
				// picked.
				if(birth==null){
					birth=user.getBirth();
				}
				userSer.modifyUserInfo(user.getId(), user.getName(), user
						.getPassword(), user.getRealName(), user.getPhone(),
						birth, user.getSex(), user.getEmail(), user
								.getAddress(), user.getIdentity());
				break;
			case R.id.userPhoneLay:// 修改手机
				String userPhone = phoneEt.getText().toString().trim();
				// The phone must be exactly 11 characters, all accepted by CommonUtil.isNumber;
				// for example a 10-digit number gets the format toast.
				if(userPhone.length()!=11||!CommonUtil.isNumber(userPhone))
					CommonUtil.toast(this,"手机号码格式错误...");
				else
				if ("".equals(userPhone)) {
					CommonUtil.toast(this,"请输入手机号码");
				} else {
					userSer.modifyUserInfo(user.getId(), user.getName(), user
							.getPassword(), user.getRealName(), userPhone, user
							.getBirth(), user.getSex(), user.getEmail(), user
							.getAddress(), user.getIdentity());
					System.out.println(user.toString());
				}
				break;
			case R.id.userPWDLay:// 修改密码
				String oldPwd=oldPwdEt.getText().toString().trim();
				if(oldPwd.equals("")){
					CommonUtil.toast(this,"请输入原始密码...");
					break;
				}
				// The typed old password is passed through CommonUtil.MD5Encryption and compared
				// with the stored password exactly as stored.
				oldPwd=CommonUtil.MD5Encryption(oldPwd);
				if(!oldPwd.equals(user.getPassword())){
					CommonUtil.toast(this,"原始密码错误,请重试...");
					break;
				}
				// New-password checks run in order: not empty, then CommonUtil.isENOrDigit, then
				// at least 6 characters; "abc12" passes the first two and fails on length.
				String newPwd=newPwdEt.getText().toString().trim();
				if(newPwd.equals("")){
					CommonUtil.toast(this,"请输入新密码!");
				}else
				if(!CommonUtil.isENOrDigit(newPwd)){
					CommonUtil.toast(this,"新密码不能含有中文和特殊符号!");
				}else
				if(newPwd.length()<6){
					CommonUtil.toast(this,"新密码必须大于6位!");
				}else{
					this.showProgress();
					// Sends the current stored password together with the hashed new one.
					userSer.modifyUserPwd(user.getId(), user.getName(), user.getPassword(),CommonUtil.MD5Encryption(newPwd));
				}
				break;
			}
		} else if (v.getId() == R.id.userBirthChoose) {
			// Dialog id 1 makes onCreateDialog build an AlternativeDateSlider.
			showDialog(1);
		}else if(v.getId() == R.id.back){
			this.finish();
		}
	}

	/**
	 * 服务请求回调方法
	 */
	public void onDataFinish(int dataType, BusinessDataList dataList,
			Bundle extra) {
		super.onDataFinish(dataType, dataList, extra);
		// Only a successful modify is handled here; other data types get only the superclass
		// handling.
		if (dataType == DONE_USER_MODIFY) {
			// 修改成功后，保存登录信息
			SharedPreferences sp = getSharedPreferences("userconfig", MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			// The name and password are read from UserData when the reply arrives and saved under
			// "username" and "password" in "userconfig", where BusinessWebviewActivity reads them.
			editor.putString("username", UserData.getUser().getName());
			editor.putString("password", UserData.getUser().getPassword());
			editor.commit();
			sendMessage2UI("修改个人资料成功!");
			// This result code makes BusinessUserInfoPreviewActivity redraw its fields.
			setResult(Constant.RESULT_CODE_SAVE_USER_INFO_FINISH);
			finish();
		}
	}

	/**
	 * 出生日期选择框
	 */
	protected Dialog onCreateDialog(int id) {
		DateSlider diag = null;
		Calendar c = Calendar.getInstance();

		// Ids 0, 1 and 2 choose a slider type that starts on today's date; any other id returns
		// null.
		switch (id) {
		case 0:
			diag = new DefaultDateSlider(this, mDateSetListener, c);
			break;

		case 1:
			diag = new AlternativeDateSlider(this, mDateSetListener, c);
			break;

		case 2:
			diag = new CustomDateSlider(this, mDateSetListener, c);
			break;
		}
		return diag;
	}
}
