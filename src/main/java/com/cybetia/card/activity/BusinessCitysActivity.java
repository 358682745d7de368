/*
 * Lets the user pick a city from the database's city list, with the located city moved to the top
 * when that list contains it. A tap saves the city in shared preferences. If it differs from
 * BusinessStatic.CITY_CODE, it also switches the global city, flags the coupon, activity and cloud
 * shop pages to refetch, and reloads the existing cards. Opened with the "fromLoading" extra, it
 * then starts NewUserActivity or BusinessCardActivity; otherwise it hands
 * Constant.RESULT_CODE_CHANGE_CITY back to its caller. Either way the activity finishes after a
 * single pick.
 */
package com.cybetia.card.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cybetia.card.R;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.util.CommonUtil;
import com.cybetia.card.util.Constant;
import com.cybetia.card.vo.CardRuleData;
import com.cybetia.card.vo.PushMsgData;

import java.util.List;

/**
 * 城市选择。首次启动时从加载页进入，选择后进入新用户或卡包页面；从卡包首页进入时返回1014
 */
public class BusinessCitysActivity extends BusinessActivity implements AdapterView.OnItemClickListener{
	/**
	 * Row order matches this list, so onItemClick turns a clicked position straight into a city
	 * name through it.
	 */
	private List<String> names;
	private boolean fromLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.citys);
		// Defaults to false, so a start without the extra takes the setResult path instead of
		// opening the card pages.
		fromLoading = getIntent().getBooleanExtra("fromLoading", false);

		names = dbHelp.getAllCityNames();
		//定位到的城市排在第一位
		boolean doneLocation = BusinessStatic.CURRENT_CITY != null && names.remove(BusinessStatic.CURRENT_CITY);
		if(doneLocation){
			names.add(0, BusinessStatic.CURRENT_CITY);
		}

		ListView list = (ListView) findViewById(R.id.list);
		// CityAdapter gets the same list object, so the reordering above must happen before this
		// line for row i to show names.get(i).
		list.setAdapter(new CityAdapter(this, names, doneLocation, fromLoading));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String city = names.get(position);
		SharedPreferences sp = getSharedPreferences(Constant.USER_PREFERENCE_NAME, MODE_PRIVATE);
		// Picking the current city again skips the reload and refetch flags, but still saves the
		// history preference and finishes.
		if(!city.equals(BusinessStatic.CITY_CODE)){
			BusinessStatic.CITY_CODE = city;
			BusinessStatic.cityChange = true;
			//活动、云店、优惠页面重新获取该城市的数据
			BusinessStatic.getDataFromNet_COUPONTAB = true;
			BusinessStatic.getDataFromNet_ACTIVE = true;
			BusinessStatic.getDataFromNet_CLOUDSHOP = true;
			//重新读取该城市的会员卡
			dbHelp.getAllExistCards(CardRuleData.CARD_RULES_EXIST);
			CardRuleData.sortExistCardRules();
		}
		Editor editor = sp.edit();
		// Saved whether or not the city changed; commit writes synchronously, before the next page
		// starts.
		editor.putString("citycodehistory", city);
		editor.commit();

		if(fromLoading){
			startCardPage(sp);
		}else{
			// Must be set before finish() so the calling activity receives it in onActivityResult.
			setResult(Constant.RESULT_CODE_CHANGE_CITY);
		}
		finish();
	}

	/**
	 * 同BusinessInitActivity：版本改变时进入新用户页面，否则进入卡包页面
	 */
	private void startCardPage(SharedPreferences sp){
		// Picks the next page after a first-launch city pick, and forwards a pending push message
		// at most once per push id.
		Intent intent = null;
		PushMsgData pushMsgData = (PushMsgData) getIntent().getSerializableExtra("pushMsgData");
		// -1 means no push message. The first such launch finds the default 0 stored, so 0 != -1
		// puts a null extra and stores -1. Later launches without a push then match and skip.
		int pushid = -1;
		if(pushMsgData != null){
			pushid = pushMsgData.getPushId();
		}
		// The default 0f makes a first install always differ from the current version, so it goes
		// to NewUserActivity.
		float preAppVersion = sp.getFloat("appversion", 0f);
		// Drops the character at index 3 of Constant.VERSION and parses the rest as a float; a
		// non-numeric remainder throws NumberFormatException here.
		float currentAppVersion = Float.valueOf(CommonUtil.replaceIndex(3, Constant.VERSION, ""));
		// The current version is stored right away, so the new-user page shows once per version
		// change.
		if(preAppVersion!=currentAppVersion){
			intent = new Intent(this,NewUserActivity.class);
			intent.putExtra("fromLoading", true);
			Editor editor = sp.edit();
			editor.putFloat("appversion",currentAppVersion);
			editor.commit();
		}else{
			intent = new Intent(this,BusinessCardActivity.class);
		}

		// Forwards the push only when its id differs from the last stored one. For example, stored
		// 7 and incoming 7 is not forwarded, while stored 7 and incoming 8 is forwarded and 8 is
		// stored.
		if(sp.getInt("pushid", 0)!=pushid){
			intent.putExtra("pushMsgData", pushMsgData);
			Editor editor = sp.edit();
			editor.putInt("pushid", pushid);
			editor.commit();
		}
		startActivity(intent);
	}
}
