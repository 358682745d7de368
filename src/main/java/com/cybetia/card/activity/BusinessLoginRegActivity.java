/*
 * Shows a two-page ViewPager with registration at index 0 and login at index 1, switched by the
 * btnReg/btnLog tabs or by swiping. Registration checks its fields locally and calls
 * BusinessUserService.userRegister, while login sends the name and the MD5Encryption result of the
 * password to userLogin. Results come back through onDataFinish and onDataError: on success the
 * UserData name, password and id are stored in the "userconfig" preferences. After registration
 * the user is offered automatic card activation through BusinessCardService, and the activity then
 * finishes with a result code. The birth date comes from a DateSlider dialog whose listener writes
 * the birth field.
 */
package com.cybetia.card.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cybetia.card.R;
import com.cybetia.card.adapter.LogRegViewPagerAdapter;
import com.cybetia.card.service.BusinessCardService;
import com.cybetia.card.service.BusinessUserService;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.util.CommonUtil;
import com.cybetia.card.util.Constant;
import com.cybetia.card.vo.BusinessDataList;
import com.cybetia.card.vo.UserData;
import com.googlecode.android.widgets.DateSlider.AlternativeDateSlider;
import com.googlecode.android.widgets.DateSlider.CustomDateSlider;
import com.googlecode.android.widgets.DateSlider.DateSlider;
import com.googlecode.android.widgets.DateSlider.DateTimeSlider;
import com.googlecode.android.widgets.DateSlider.DefaultDateSlider;
import com.googlecode.android.widgets.DateSlider.MonthYearDateSlider;
import com.googlecode.android.widgets.DateSlider.TimeSlider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 用户登录与注册页面
 */
public class BusinessLoginRegActivity extends BusinessActivity implements android.view.View.OnClickListener{
	private LayoutInflater mInflater ;
	private LogRegViewPagerAdapter myAdapter;
	private List<View> mListViews ;
	private ViewPager myViewPager;
	private Button btnLog,btnReg;
	private Button btnForgetPWD ;
	/**
	 * Last saved username from "userconfig", read at the end of onCreate; null when none is
	 * stored, in which case the login name field is cleared instead of prefilled.
	 */
	private String  useName ;
	private Button regBt,loginBt,birthBt,btnSex;
	private EditText regUserNameEt,regUserPwdEt,regUserRealNameEt,regUserIdentityEt,regUserEmailEt,
	        regUserPhoneEt,regUserAddressEt,loginUserNameEt,loginUserPwdEt;
	/**
	 * Flipped by btnSex; registration sends sex code 1 when false and 2 when true.
	 */
	private boolean userSex = true;//false-男  true- 女
	/**
	 * Set by mDateSetListener as year-month-day without zero padding; stays null until a date is
	 * picked, and registration then substitutes a fixed default.
	 */
	private String birth;//用户生日
	// 注册页面
	private View layout0 = null;
	// 登录页面
	private View layout1 = null;
	private View layout = null;
	private View layout2 = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view must be set before the tab buttons and the pager are looked up with
		// findViewById.
		setContentView(R.layout.user_login_reg);
		mListViews = new ArrayList<View>();
		mInflater = getLayoutInflater();
		
	    layout = mInflater.inflate(R.layout.user_reg_log_left, null);
	    layout0 = mInflater.inflate(R.layout.user_reg, null);
		layout1 = mInflater.inflate(R.layout.user_login,null);
	    layout2 = mInflater.inflate(R.layout.user_reg_log_right, null);
		
		btnLog = (Button)findViewById(R.id.btnLog);
		btnLog.setOnClickListener(this);
		btnReg = (Button)findViewById(R.id.btnReg);
		btnReg.setOnClickListener(this);
		
		// Insertion order fixes the page indices that onPageSelected and onClick rely on: 0 is
		// registration, 1 is login.
		mListViews.add(layout0);
		mListViews.add(layout1);

	   myAdapter = new LogRegViewPagerAdapter(mListViews);
		
	   myViewPager  = (ViewPager)findViewById(R.id.viewpagerLayout);
	   myViewPager.setAdapter(myAdapter);
	   myViewPager.setCurrentItem(0);
	   
	   
	   myViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}
		@Override
		public void onPageSelected(int position) {
			 // Marks the selected tab with the "down" background and white text and greys out the
			 // other, so the tabs follow swipes as well as clicks.
			 switch(position){
			    case 0:
	    		    btnReg.setBackgroundResource(R.drawable.home_vf_bt_down);
	    			btnLog.setBackgroundResource(R.drawable.home_vf_bt_up);
			    	btnReg.setTextColor(Color.WHITE);
			    	btnLog.setTextColor(0xFF808080);
			    	break;
			    case 1:
		    		// Prefills the login name from useName whenever the login page is selected.
		    		if(null != useName){
		    			((TextView)mListViews.get(position).findViewById(R.id.userLoginName)).setText(useName);
		    		}else{
		    			((TextView)mListViews.get(position).findViewById(R.id.userLoginName)).setText("");
		    		}
		    		btnReg.setBackgroundResource(R.drawable.home_vf_bt_up);
			    	btnLog.setBackgroundResource(R.drawable.home_vf_bt_down);
			    	btnReg.setTextColor(0xFF808080);
			    	btnLog.setTextColor(Color.WHITE);
				    break;
			 }
		 }
	   });  
	   // findId looks up widgets inside layout0 and layout1, so it must run after those pages are
	   // inflated.
	   findId();
       SharedPreferences sp = getSharedPreferences("userconfig", MODE_PRIVATE);
	   useName = sp.getString("username", null);	
	}

	private void findId(){
		findViewById(R.id.back).setOnClickListener(this);
		loginBt = (Button)layout1.findViewById(R.id.loginBt);
		loginBt.setOnClickListener(this);
		btnForgetPWD = (Button)layout1.findViewById(R.id.btnForgetPWD);
		btnForgetPWD.setOnClickListener(this);
		loginUserNameEt = (EditText)layout1.findViewById(R.id.userLoginName);
		loginUserPwdEt = (EditText)layout1.findViewById(R.id.userLoginPwd);
		
		regBt = (Button)layout0.findViewById(R.id.regBt);
		regBt.setOnClickListener(this);
		birthBt = (Button)layout0.findViewById(R.id.userBirthChoose);
		birthBt.setOnClickListener(this);
		btnSex = (Button)layout0.findViewById(R.id.btnSex);
		btnSex.setOnClickListener(this);
		TextView userAgreeTv = (TextView)layout0.findViewById(R.id.userAgree);
		userAgreeTv.getPaint().setUnderlineText(true);
		userAgreeTv.setOnClickListener(this);
		CheckBox agreement = (CheckBox)layout0.findViewById(R.id.agreement);
		agreement.setChecked(true);
		
		regUserNameEt = (EditText)layout0.findViewById(R.id.userRegName);
		regUserPwdEt = (EditText)layout0.findViewById(R.id.userRegPwd);
		regUserRealNameEt = (EditText)layout0.findViewById(R.id.userRealName);
		regUserPhoneEt = (EditText)layout0.findViewById(R.id.userPhone);
		regUserEmailEt = (EditText)layout0.findViewById(R.id.userEmail);
		regUserAddressEt = (EditText)layout0.findViewById(R.id.userAddress);
		regUserIdentityEt = (EditText)layout0.findViewById(R.id.userIdentity);
	}
	
	
	
	@Override
	public void onClick(View v) {
		// One listener serves the activity's own buttons and the widgets on both pages,
		// dispatching on the clicked view's id.
		int vId = v.getId();
		if(vId==R.id.btnReg){
			myViewPager.setCurrentItem(0);
		}else if(vId==R.id.btnLog){
			myViewPager.setCurrentItem(1);
			if(null != useName){
    			loginUserNameEt.setText(useName);
    		}else{
    			loginUserNameEt.setText("");
    		}
		}else if(vId==R.id.btnForgetPWD){
			Intent intent = new Intent(this, BusinessUserGetPwdActivity.class);
			startActivity(intent);
		}else if(vId==R.id.userBirthChoose){
			showDialog(1);
		}else if(vId==R.id.regBt){
			CheckBox agreement = (CheckBox)findViewById(R.id.agreement);
			if(!agreement.isChecked()){
				CommonUtil.toast(this, "请先阅读并同意用户条款");
				return ;
			}
			String uName = regUserNameEt.getText().toString().trim();
			String uPwd = regUserPwdEt.getText().toString().trim();
			// Checks run in order and the first failure toasts and returns: empty fields, then
			// character classes, then lengths. A name of 2–48 characters and a password of 6–20
			// pass; for example "ab" with "12345" fails only on password length.
			if(uName.equals("")){
				CommonUtil.toast(this, "请输入用户名!");
				return ;
			}
			if(uPwd.equals("")){
				CommonUtil.toast(this, "请输入密码!");
				return ;
			}
			if(!CommonUtil.isENOrDigit(uName)){
				CommonUtil.toast(this, "用户名不能含有中文和特殊符号!");
				return ;
			}
			if(!CommonUtil.isENOrDigit(uPwd)){
				CommonUtil.toast(this, "密码不能含有中文和特殊符号!");
				return ;
			}
			if(uName.length()>48){
				CommonUtil.toast(this, "用户名必须少于48个字母!");
				return ;
			}
			if(uPwd.length()<6){
				CommonUtil.toast(this, "密码必须大于6位!");
				return ;
			}
			if(uPwd.length()>20){
				CommonUtil.toast(this, "密码必须小于20位!");
				return ;
			}
			if(uName.length()<2){
				CommonUtil.toast(this, "用户名必须多于2个字母!");
				return ;
			}
			
			String userRealName = regUserRealNameEt.getText().toString().trim();
			String userPhone = regUserPhoneEt.getText().toString().trim();
			// Sex code defaults to 2 (userSex true) and becomes 1 when userSex is false.
			int sex = 2;
			if(!userSex){//false-男  true- 女
				sex = 1;
			}
			String userEmail = regUserEmailEt.getText().toString().trim();
			// Email and ID number are optional: each is validated only when non-empty.
			if(!"".equals(userEmail)&&!CommonUtil.isEmail(userEmail)){
				CommonUtil.toast(this, "邮箱格式错误...");
				return ;
			}
			String userIndentity = regUserIdentityEt.getText().toString().trim();
			if(!"".equals(userIndentity)&&!CommonUtil.IDCardValidate(userIndentity)){
				CommonUtil.toast(this, "身份证号码错误...");
				return ;
			}
			String userAddress = regUserAddressEt.getText().toString().trim();
			BusinessUserService userSer = new BusinessUserService(this);
			if(null==birth){
				birth = "1987-01-01";
			}
			userSer.userRegister(this, uName, uPwd, userRealName, userPhone, birth, sex,
					userEmail, userAddress,userIndentity);
			// The progress indicator stays up until the service reports back through onDataFinish
			// or onDataError.
			showProgress();
		}else if(vId==R.id.loginBt){
			String uName = loginUserNameEt.getText().toString().trim();
			String uPwd = loginUserPwdEt.getText().toString().trim();
			if(uName.equals("")){
				CommonUtil.toast(this, "请输入用户名!");
				return ;
			}
			if(uPwd.equals("")){
				CommonUtil.toast(this, "请输入密码!");
				return ;
			}
			//显示进度
			showProgress();
			// Unlike registration, the password is passed through MD5Encryption before it is sent.
			BusinessUserService userSer = new BusinessUserService(this);
			userSer.userLogin(this, uName, CommonUtil.MD5Encryption(uPwd));
		}else if(vId==R.id.back){
			finish();
		}else if(vId==R.id.userAgree){
			Intent intent = new Intent(this, ProductionInfoActivity.class);
			intent.putExtra("PageAction", 2);
			// onActivityResult reacts only to the returned result code, so the agreement page sets
			// or clears the agreement checkbox.
			startActivityForResult(intent,1);
		}else if(vId==R.id.btnSex){
			// Each tap flips the sex flag and swaps the button background to the matching
			// drawable.
			userSex = !userSex;
			int i = R.drawable.reg_sex_man;
			if(userSex){//false-男  true- 女
				i = R.drawable.reg_sex_woman;
			}
			btnSex.setBackgroundResource(i);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code other than agree or denial leaves the checkbox unchanged.
		if (resultCode==Constant.RESULT_CODE_AGREE) {
			CheckBox agreement = (CheckBox)findViewById(R.id.agreement);
			agreement.setChecked(true);
		}else if(resultCode==Constant.RESULT_CODE_DENIAL){
			CheckBox agreement = (CheckBox)findViewById(R.id.agreement);
			agreement.setChecked(false);
		}
	}
	
	@Override
	public void onDataFinish(int dataType, BusinessDataList dataList, Bundle extra) {
		super.onDataFinish(dataType, dataList, extra);
		// On registration success the flag BusinessStatic.getDataFromNet is set and the
		// credentials are saved. The activity then stays open, because the auto-activation prompt
		// decides how it finishes.
		if(dataType==DONE_USER_REG){
			BusinessStatic.getDataFromNet = true;
			sendMessage2UI("注册成功,欢迎使用E卡包");
			SharedPreferences sp = getSharedPreferences("userconfig", MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("username", UserData.getUser().getName());
			editor.putString("password", UserData.getUser().getPassword());
			editor.putInt("userid", UserData.getUser().getId());
			editor.commit();
			// The prompt is posted to the handler. BadTokenException is caught because showing a
			// dialog fails when the activity's window is no longer valid.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try{
						showProgress();
						autoActiveCards();
					}catch(WindowManager.BadTokenException e){
						e.printStackTrace();
					}
				}
			});
		}else if(dataType==DONE_USER_LOGIN){
			sendMessage2UI("登录成功,欢迎使用E卡包");
			SharedPreferences sp = getSharedPreferences("userconfig", MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("username", UserData.getUser().getName());
			editor.putString("password", UserData.getUser().getPassword());
			editor.putInt("userid", UserData.getUser().getId());
			editor.commit();
			setResult(Constant.RESULT_CODE_LOGIN_DONE);
			finish();
		}else if(dataType == DONE_AUTO_ACTIVE){
			sendMessage2UI("成功激活"+extra.getInt("CardNum")+"张会员卡");
			setResult(Constant.RESULT_CODE_REGISTER_DONE);
			finish();
		}
	}
	
    /**
     * Confirming starts BusinessCardService.autoActiveCards for the current user, whose outcome
     * returns as DONE_AUTO_ACTIVE or ERROR_AUTO_ACTIVE. Cancelling finishes at once with
     * RESULT_CODE_REGISTER_DONE.
     */
    private void autoActiveCards(){
    	CommonUtil.showChooiceDialog(this, "免费激活", "是否需要让e卡包为您自动免费激活推荐栏目下的精品会员卡?", "激活", "取消", null, 
    			new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	BusinessCardService cardSer = new BusinessCardService(BusinessLoginRegActivity.this);
	        			cardSer.autoActiveCards(UserData.getUser());
	                }
	            }, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				dialog.dismiss();
    				setResult(Constant.RESULT_CODE_REGISTER_DONE);
    				finish();
    			}
    	});
    }
	
	@Override
	public void onDataError(int errorType, String message, Bundle extra) {
		// Every error's message is shown, and only an auto-activation failure closes the page. It
		// still returns the registration code because the account was already created by then.
		super.onDataError(errorType, message, extra);
		sendMessage2UI(message);
		if(errorType==ERROR_AUTO_ACTIVE){
			setResult(Constant.RESULT_CODE_REGISTER_DONE);
			finish();
		}
	}
	
	
	/*************************************dataPicker一系列*********************************/
    
    private DateSlider.OnDateSetListener mDateSetListener = new DateSlider.OnDateSetListener() {
        public void onDateSet(DateSlider view, Calendar selectedDate) {
        	// Calendar.MONTH is zero-based, hence +1. For example, 5 March 1990 gives "1990-3-5",
        	// which both fills birth and labels the button.
        	int month = selectedDate.get(Calendar.MONTH)+1;
        	birth = selectedDate.get(Calendar.YEAR) +"-"+month +"-"+selectedDate.get(Calendar.DAY_OF_MONTH);
            birthBt.setText(birth+" ");
        }
    };

    private DateSlider.OnDateSetListener mMonthYearSetListener = new DateSlider.OnDateSetListener() {
        public void onDateSet(DateSlider view, Calendar selectedDate) {
        	// This listener and the two below only change the button label and never set birth, so
        	// registration would fall back to the default date.
        	birthBt.setText(String.format("%tY-%tB ", selectedDate, selectedDate));
        }
    };
    
    private DateSlider.OnDateSetListener mTimeSetListener = new DateSlider.OnDateSetListener() {
        public void onDateSet(DateSlider view, Calendar selectedDate) {
        	birthBt.setText(String.format("%tR", selectedDate));
        }
    };
    
    private DateSlider.OnDateSetListener mDateTimeSetListener = new DateSlider.OnDateSetListener() {
        public void onDateSet(DateSlider view, Calendar selectedDate) {
        	// Integer division then multiplication rounds the minute down to a multiple of
        	// DateTimeSlider.MINUTEINTERVAL.
        	int minute = selectedDate.get(Calendar.MINUTE)/DateTimeSlider.MINUTEINTERVAL*DateTimeSlider.MINUTEINTERVAL;
        	birthBt.setText(String.format("%tY-%tB-%te %tH:%02d", selectedDate, selectedDate, selectedDate, selectedDate, minute));
        }
    };
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog d;
    	Calendar c = Calendar.getInstance();
    	switch (id) {
        case 0:
        	d = new DefaultDateSlider(this, mDateSetListener, c);
        	break;
        case 1:
        	d = new AlternativeDateSlider(this, mDateSetListener, c);
        	break;
        case 2:
        	d = new CustomDateSlider(this, mDateSetListener, c);
        	break;
        case 3:
        	d = new MonthYearDateSlider(this, mMonthYearSetListener, c);
        	break;
        case 4:
        	d = new TimeSlider(this, mTimeSetListener, c);
        	break;
        case 5:
        	d = new DateTimeSlider(this, mDateTimeSetListener, c);
        	break;
        default:
        	d = null;
            break;
        }
    	return d;
    }
    
	
	
  }
