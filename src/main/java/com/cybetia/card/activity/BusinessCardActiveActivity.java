/*
 * Collects the member's real name, phone and, when needed, an activation code before a card is
 * activated, and returns them to the caller as a result. onCreate pre-fills the form from UserData
 * and uses the NeedCode extra to show either the code field or a hint. onClick validates the
 * input. If the name and phone match the stored user, it returns the result at once; otherwise it
 * first saves the profile through BusinessUserService. onDataFinish returns the result once the
 * save completes, and onDataError triggers a toast through the handler. The activeCode field
 * carries the typed code from onClick to onDataFinish.
 */
package com.cybetia.card.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cybetia.card.R;
import com.cybetia.card.service.BusinessUserService;
import com.cybetia.card.util.CommonUtil;
import com.cybetia.card.util.Constant;
import com.cybetia.card.vo.BusinessDataList;
import com.cybetia.card.vo.UserData;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class BusinessCardActiveActivity extends BusinessActivity implements View.OnClickListener{

	private Context context;
	private TextView activeRuleTv;
	private EditText activeCodeEt;
	private EditText edtName;
	private EditText edtPhone;
	private EditText edtEmail;
	private EditText edtIdentity;
	private boolean needCode;
	/**
	 * Set on every activate click before any save starts, and read again in onDataFinish so the
	 * returned result holds the code typed at that click; it stays empty when no code is needed.
	 */
	private String activeCode;
	
	/**
	 * Created on the activity's thread, so error reports forwarded from onDataError raise their
	 * toast on that thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// -1002: the user info update failed
			if(msg.what == ERROR_USER_MODIFY){
				CommonUtil.toast(context, "激活失败！请重试...");
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_active);
		Intent intent = getIntent();
		context = this;
		String activeRule = intent.getStringExtra("ActiveRule");
		activeRuleTv = (TextView)findViewById(R.id.cardActiveRule);
		
		edtName = (EditText)findViewById(R.id.edtName);
		edtPhone = (EditText)findViewById(R.id.edtPhone);
		edtEmail = (EditText)findViewById(R.id.edtEmail);
		edtIdentity = (EditText)findViewById(R.id.edtIdentity);
		
		activeCodeEt = (EditText)findViewById(R.id.activeCode);
		activeRuleTv.setText(activeRule);
		
		edtName.setText(UserData.getUser().getRealName());
		String phone = UserData.getUser().getPhone();
		// placeholder phone number is shown as empty
		if("00000000000".equals(phone)){
			phone = "";
		}
		edtPhone.setText(phone);
		edtEmail.setText(UserData.getUser().getEmail());
		edtIdentity.setText(UserData.getUser().getIdentity());
		
		// Defaults to true when the caller omits the extra, so the code field only hides when the
		// caller passes false.
		needCode = intent.getBooleanExtra("NeedCode", true);
		if(needCode){
			activeCodeEt.setVisibility(View.VISIBLE);
			findViewById(R.id.noNeedCodeHint).setVisibility(View.GONE);
		}else{
			findViewById(R.id.noNeedCodeHint).setVisibility(View.VISIBLE);
			activeCodeEt.setVisibility(View.GONE);
			activeRuleTv.setVisibility(View.GONE);
			findViewById(R.id.cardActiveRuleTitle).setVisibility(View.GONE);
		}
		
		findViewById(R.id.active).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		// Moves the initial focus onto the rule text so that none of the input fields takes it
		// when the screen opens.
		activeRuleTv.setFocusable(true);
		activeRuleTv.requestFocus();
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.active){
			String realName = edtName.getText().toString().trim();
			if("".equals(realName)){
				CommonUtil.toast(this, "请输入真实姓名...\n填写完整信息才能激活会员卡哦！");
				return;
			}
			String phone = edtPhone.getText().toString().trim();
			if("".equals(phone)){
				CommonUtil.toast(this, "请输入手机号...\n填写完整信息才能激活会员卡哦！");
				return;
			}
			// Accepts only exactly 11 characters that CommonUtil.isNumber approves; a 10-digit
			// entry or an 11-character entry containing a letter is rejected.
			if(!(phone.length() == 11 && CommonUtil.isNumber(phone))){
				CommonUtil.toast(this, "手机号码格式错误...");
				return;
			}
			
			activeCode = "";
			if(needCode){
				activeCode = activeCodeEt.getText().toString().trim();
				if("".equals(activeCode)){
					CommonUtil.toast(this, "请输入激活码...");
					return;
				}
			}
			UserData user = UserData.getUser();
			// Compares against the stored user; since a placeholder phone was displayed as empty,
			// any number typed in for such a user differs and goes through the save path.
			if(realName.equals(user.getRealName()) && phone.equals(user.getPhone())){
				Intent intent = new Intent();
				intent.putExtra("ActiveCode", activeCode);
				setResult(Constant.RESULT_CODE_CARD_ACTIVE, intent);
				finish();
			}else{
				// user info changed: save it first, the result is returned in onDataFinish
				BusinessUserService userSer = new BusinessUserService(this);
				// Fallback birth value, used only when parsing the stored birth fails.
				String birth = "1990-01-01";
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				try {
					// Parsing and re-formatting rewrites the stored birth into the yyyy-MM-dd
					// pattern; on ParseException the fallback above is kept.
					birth = df.format(df.parse(user.getBirth()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// Every field except real name, phone and birth is passed through unchanged from
				// the stored user.
				userSer.modifyUserInfo(user.getId(), user.getName(), user.getPassword(), realName,
						phone, birth, user.getSex(), user.getEmail(), user.getAddress(), user.getIdentity());
			}
		}else if(v.getId() == R.id.back){
			finish();
		}
	}
	
	@Override
	public void onDataFinish(int dataType, BusinessDataList dataList,Bundle extra) {
		// 1002: user info modified
		if(dataType == DONE_USER_MODIFY){
			Intent intent = new Intent();
			intent.putExtra("ActiveCode", activeCode);
			setResult(Constant.RESULT_CODE_CARD_ACTIVE, intent);
			finish();
		}
		// Runs after finish(), so the base class still sees every data event.
		super.onDataFinish(dataType, dataList, extra);
	}
	
	@Override
	public void onDataError(int errorType, String message, Bundle extra) {
		if(errorType == ERROR_USER_MODIFY){
			handler.sendEmptyMessage(ERROR_USER_MODIFY);
		}
		super.onDataError(errorType, message, extra);
	}

}
