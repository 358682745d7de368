/*
 * Shows one of three info pages, chosen by the PageAction extra: 0 version info, 1 about with
 * Constant.VERSION, and 2 the agreement. The agreement page reports agree or deny to its caller
 * through the result code, unless the Button extra is false, which hides both buttons.
 */
package com.cybetia.card.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.cybetia.card.R;
import com.cybetia.card.util.Constant;

/**
 * 产品信息页面
 *
 */
public class ProductionInfoActivity extends BusinessActivity implements View.OnClickListener{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉Title bar
		Intent intent = getIntent();
		int action = intent.getIntExtra("PageAction", 0);
		if(action==0){
			setContentView(R.layout.version_info);
		}else if(action==1){
			setContentView(R.layout.about_us);
			TextView version = (TextView)findViewById(R.id.version);
			version.setText(Constant.VERSION);
		}else if(action==2){
			setContentView(R.layout.agreement);
			boolean showButton = intent.getBooleanExtra("Button", true) ;
			if(showButton){
				findViewById(R.id.agree).setOnClickListener(this);
				findViewById(R.id.denial).setOnClickListener(this);
			}else{
				findViewById(R.id.agree).setVisibility(View.GONE);
				findViewById(R.id.denial).setVisibility(View.GONE);
			}
		}
		// Runs for every page, so each of the three layouts must contain R.id.back. Any PageAction
		// other than 0 to 2 sets no layout.
		findViewById(R.id.back).setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		int vId = v.getId();
		if(vId == R.id.back){
			finish();
		}else if(vId == R.id.agree){
			// Back sets no result, so the caller gets neither agree nor deny code.
			setResult(Constant.RESULT_CODE_AGREE);
			finish();
		}else if(vId == R.id.denial){
			setResult(Constant.RESULT_CODE_DENIAL);
			finish();
		}
	}
	
	
}
