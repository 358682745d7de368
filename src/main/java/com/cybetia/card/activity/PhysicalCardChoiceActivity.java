/*
 * Lets the user bind a physical card to the card rule rid, either by making a new one or by
 * choosing a stored one. Make opens PhysicalCardAddAndInfoActivity in edit and make-and-bind mode.
 * Choose opens BusinessPhysicalCardActivity in bind mode, but only if the current user has stored
 * physical cards. When the user comes back, onStart checks the DB for a card bound to rid and
 * closes this screen if one exists.
 */
package com.cybetia.card.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cybetia.card.R;
import com.cybetia.card.util.CommonUtil;
import com.cybetia.card.util.PhyCardDBHelp;
import com.cybetia.card.vo.PhysicalCard;
import com.cybetia.card.vo.UserData;

import java.util.List;

/**
 * 实物卡选择或创建的Activity
 *
 */
public class PhysicalCardChoiceActivity extends BusinessActivity implements View.OnClickListener{
	/**
	 * rid, eCardId and eCardNum come from the launch extras and stay 0 or null without them.
	 */
	private int rid;
	private int eCardId;
	private String eCardNum;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.physicalcard_make);
		findViewById(R.id.btnMake).setOnClickListener(this);
		findViewById(R.id.btnChoice).setOnClickListener(this);
		findViewById(R.id.btnBack).setOnClickListener(this);
		Intent intent = getIntent();
		if(intent.getExtras()!=null){
			rid = intent.getExtras().getInt("rid");
			eCardId = intent.getExtras().getInt("eCardId");
			eCardNum = intent.getExtras().getString("eCardNum");
		}
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if(vid==R.id.btnBack){
			finish();
		}else if(vid == R.id.btnMake){
			Intent intent = new Intent(this, PhysicalCardAddAndInfoActivity.class);
			intent.putExtra("isEdit", true);
			intent.putExtra("makeAndBind", true);
			intent.putExtra("rid", rid);
			intent.putExtra("eCardId", eCardId);
			intent.putExtra("eCardNum", eCardNum);
			this.startActivityForResult(intent, 1);
			
		}else if(vid==R.id.btnChoice){
			PhyCardDBHelp phyCardDBHelp = new PhyCardDBHelp(this);
			// Only the current user's cards are counted, so an empty result shows a toast instead
			// of opening the list.
			List<PhysicalCard> cards = phyCardDBHelp.getAllPhyCards(UserData.getUser().getId());
			if(cards.size()<=0){
				CommonUtil.toast(this, "没有实物卡，请先制作...");
			}else{
				Intent intent = new Intent(this, BusinessPhysicalCardActivity.class);
				intent.putExtra("toBind", true);
				intent.putExtra("rid", rid);
				this.startActivityForResult(intent, 1);
			}
		}
	}

	/**
	 * Skips the DB check on the first onStart after onCreate. Every later start, such as returning
	 * from either screen, runs it.
	 */
	private boolean isCreate = true;
	@Override
	protected void onStart() {
		if(!isCreate){
			PhyCardDBHelp dbHelp = new PhyCardDBHelp(this);
			List<PhysicalCard> cards = dbHelp.getPhyCardByCardRuleId(rid);
			if(cards.size()>0){
				finish();
			}
		}
		isCreate = false;
		super.onStart();
	}
	
	
	
}
