/*
 * Collects feedback text, plus a three-way rating when launched with "fromOpinion" true, and
 * submits it through BusinessCardService once the network and login checks pass. The service
 * reports back through onDataFinish or onDataError, which forward only the type to the handler.
 * The handler closes the progress window, then either toasts success and closes the screen or asks
 * the user to retry.
 */
package com.cybetia.card.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.cybetia.card.R;
import com.cybetia.card.listener.BusinessDataListener;
import com.cybetia.card.service.BusinessCardService;
import com.cybetia.card.util.CommonUtil;
import com.cybetia.card.util.WindowProgress;
import com.cybetia.card.vo.BusinessDataList;
import com.cybetia.card.vo.UserData;

/**
 * 意见反馈页面
 */
public class BusinessFeedbackActivity extends BusinessActivity implements View.OnClickListener, BusinessDataListener{
	private EditText edtContent;
	private Context context;
	private WindowProgress progress;
	/**
	 * True shows the rating group and sends feedback type 0 with the card id and name; false hides
	 * it and sends type 1 with card id 0 and no name.
	 */
	private boolean fromOpinion;
	/**
	 * Stays 0 until a radio button is chosen, then 1, 2 or 3 for radio1 to radio3.
	 */
	private int selectPositon;
	private LinearLayout opinionLay;
	private int cardId;
	private String cardName;
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			// Closed for every message, including types other than the two handled below.
			if(progress!=null){
				progress.dismissProgress();
			}
			
			if(msg.what==DONE_GET_FEEDBACK){
				CommonUtil.toast(context, "提交成功");
				finish();
			}else if(msg.what==ERROR_GET_FEEDBACK){
				CommonUtil.toast(context, "提交失败，请重试...");
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		context=this;
		progress=new WindowProgress(context);
		fromOpinion = getIntent().getBooleanExtra("fromOpinion",false);
		cardId=getIntent().getIntExtra("cardId",0);
		cardName=getIntent().getStringExtra("cardName");
	findViewById(R.id.back).setOnClickListener(this);
	opinionLay = (LinearLayout) findViewById(R.id.opinionLay);
	RadioGroup rg=(RadioGroup) findViewById(R.id.radioGroup);
	findViewById(R.id.btnCommit).setOnClickListener(this);
		edtContent = (EditText) findViewById(R.id.edtContent);
		if (fromOpinion) {
			opinionLay.setVisibility(View.VISIBLE);
		} else {
			opinionLay.setVisibility(View.GONE);
		}
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int arg1) {
				int ids=group.getCheckedRadioButtonId();
				switch (ids) {
				case R.id.radio1:
					selectPositon=1;
					break;
				case R.id.radio2:
					selectPositon=2;
					break;
				case R.id.radio3:
					selectPositon=3;
					break;
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// Keeps the progress window from staying on screen when the activity closes during a
		// submit.
		if(progress!=null){
			progress.dismissProgress();
		}
		super.onDestroy();
	}
	@Override
	public void onClick(View view) {
		int vid = view.getId();
		switch (vid) {
		case R.id.back:
			finish();
			break;
		case R.id.btnCommit:
			String content = edtContent.getText().toString().trim();
			// In opinion mode a rating or text is enough, e.g. rating 2 with empty text passes;
			// otherwise text is required.
			if (fromOpinion) {
				if (selectPositon == 0 && content.equals("")) {
					CommonUtil.toast(this, "请选择一个评价或填写您的意见...");
					return;
				}
			} else {
				if (content.equals("")) {
					CommonUtil.toast(this, "请填写您的意见...");
					return;
				}
			}

			if (!CommonUtil.haveInternet(context)) {
				createNetworkAlertDialog();
			} else {
				if (UserData.getUser().isLogin()) {
					// A new service is made for each submit, with this activity as its listener.
					BusinessCardService cardSer = new BusinessCardService(this);
					progress.showProgress();
					if (fromOpinion) {
						cardSer.feedback(0,
								UserData.getUser(), selectPositon, content,
								cardId, cardName);
					} else {
						cardSer.feedback(1,
								UserData.getUser(), selectPositon, content, 0,
								null);
					}
				} else {
					loginFlow("重新自动登录中,请稍后...", true, false, true);
				}
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onDataFinish(int dataType, BusinessDataList dataList,
			Bundle extra) {
		// Only the type reaches the handler; the list and extras go to the super implementation
		// alone.
		handler.sendEmptyMessage(dataType);
		super.onDataFinish(dataType, dataList, extra);
	}
	
	@Override
	public void onDataError(int errorType, String message, Bundle extra) {
		// The error message is not shown; the handler shows a fixed retry prompt for
		// ERROR_GET_FEEDBACK.
		handler.sendEmptyMessage(errorType);
		super.onDataError(errorType, message, extra);
	}
	
	private void createNetworkAlertDialog(){
		CommonUtil.showChooiceDialog(context, "温馨提示", "此操作需要网络支持！当前无法连接到网络，是否进行网络设置？", "设置", "取消", null, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0,
					int arg1) {
				context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		}, null);
	}
}
