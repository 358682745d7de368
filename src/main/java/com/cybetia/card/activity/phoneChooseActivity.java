/*
 * Lists phone numbers from the "phones" string-array extra as one full-width button each. Tapping
 * a button opens the dialer with that number and closes the list.
 */
package com.cybetia.card.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cybetia.card.R;

public class phoneChooseActivity extends BusinessActivity  {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉Title bar
		setContentView(R.layout.phone_lay );
		final LinearLayout lay = (LinearLayout)findViewById(R.id.lay);
		// Requires the extras and the "phones" array to be present.
		String[] phones = getIntent().getExtras().getStringArray("phones");
		for (int i = 0; i < phones.length; i++) {
			final Button btn = new Button(this);
			btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			btn.setText(phones[i]);
			lay.addView(btn);
			btn.setOnClickListener(new Button.OnClickListener(){

				@Override
				public void onClick(View v) {
					System.out.println(btn.getText());

					//用intent启动拨打电话  
					Intent intent = new Intent();  
					// DIAL only fills in the dialer and does not place the call. Hyphens are
					// stripped, so "12-34" becomes "tel:1234".
					intent.setAction("android.intent.action.DIAL");  
					intent.setData(Uri.parse("tel:"+btn.getText().toString().replace("-", "")));  
					startActivity(intent); 
					finish();
				}
				
			});
			}
		
	}
	
}
