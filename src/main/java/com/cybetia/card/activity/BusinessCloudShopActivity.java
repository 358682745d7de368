/*
 * Shows the cloud-shop cards in a grid and opens a card's shop page when the card is tapped.
 * showList fills the shared cardList from the in-memory cloud-shop category and marks each card
 * for colour. It then starts reading small images from local storage and requesting downloads.
 * Each finished image arrives in onSingleImageFinish, which stores the bitmaps on matching cards
 * and schedules one delayed adapter refresh through cardsHandler. The adapter, the click listener
 * and the image callback all work on the same cardList instance.
 */
package com.cybetia.card.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.cybetia.card.R;
import com.cybetia.card.adapter.CloudShopAdapter;
import com.cybetia.card.listener.CardImageListener;
import com.cybetia.card.service.CardImageDownLoadHandler;
import com.cybetia.card.service.CardImageReadHandler;
import com.cybetia.card.vo.CardList;
import com.cybetia.card.vo.CardRuleData;
import com.cybetia.card.vo.Category;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BusinessCloudShopActivity extends BusinessActivity implements CardImageListener, View.OnClickListener{


	private CardList cardList;
	private CloudShopAdapter cloudShopAdapter;
	private GridView gridView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloudshop_list);
		cardList = new CardList();
		gridView = (GridView)findViewById(R.id.grd);
		findViewById(R.id.back).setOnClickListener(this);
		// Runs before the adapter is created; image callbacks only post a delayed message, so the
		// refresh reaches cloudShopAdapter after it has been set.
		showList(CardRuleData.COLUMN_ALL, Category.C_CLOUDSHOP);
		cloudShopAdapter = new CloudShopAdapter(this, cardList);
		gridView.setAdapter(cloudShopAdapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int positon, long id) {
				Intent intent = new Intent(BusinessCloudShopActivity.this,BusinessWebviewActivity.class);
				// The position indexes cardList, the same list the adapter was built on, so it
				// matches the tapped cell.
				intent.putExtra("cloudShopURL", cardList.get(positon).getCloudShopURL());
				startActivity(intent);
			}
		});
	}
	private void showList(int content, Category category) {
		// Clears the shared list in place rather than replacing it, keeping the adapter's
		// reference valid.
		cardList.clear();
		List<CardRuleData> list = CardRuleData.queryCardsInMemory(content, null, category);

		// content 1 is sorted by recommendation
		if(content == CardRuleData.COLUMN_RECOMMEND){
			Collections.sort(list, new Comparator<CardRuleData>(){
				public int compare(CardRuleData o1, CardRuleData o2) {
					// Ascending order: a card with recommendation 3 comes before one with 5.
					return o1.getRecommandation() - o2.getRecommandation();
				}
			});	
		}

		for(int i = 0; i < list.size(); i++){
			CardRuleData rules = list.get(i);
			rules.setNeedColor(true);
			cardList.add(rules);
		}
		// Drops pending read and download bookkeeping before new requests are issued for this
		// list.
		CardImageReadHandler.cleanReadArray();
		CardImageDownLoadHandler.cleanDownloadArray();
		// image type 1: small card images
		CardImageReadHandler.readImageFromLocal(cardList, this, IMAGE_TYPE_SMALL);
		CardImageDownLoadHandler.sendImageDownLoadRequest(cardList, this, IMAGE_TYPE_SMALL);

		// An empty result shows the result_empty drawable behind the grid instead of cards.
		if(cardList.size() > 0){
			gridView.setBackgroundDrawable(null);
		}else{
			gridView.setBackgroundResource(R.drawable.result_empty);
		}
	}
	@Override
	public void onSingleImageFinish(int rid, int imageType, Bitmap colorImage,
			Bitmap grayImage) {
		if(imageType == IMAGE_TYPE_SMALL){
			for(int i = 0; i < cardList.size(); i++){
				CardRuleData cardRule = cardList.get(i);
				// The loop does not stop at the first match, so every card sharing the rid
				// receives the bitmaps.
				if(cardRule.getRid() == rid){
					cardRule.setSmallColorImage(colorImage);
					cardRule.setSmallGrayImage(grayImage);
				}
			}
			// coalesce refreshes while images keep arriving
			cardsHandler.removeMessages(DONE_CARD_IMAGE);
			// For example, ten images arriving 50 ms apart yield a single refresh 200 ms after the
			// last one.
			cardsHandler.sendEmptyMessageDelayed(DONE_CARD_IMAGE, 200L);
		}else{
			// Images of other types are ignored and trigger no refresh.
			return;
		}
	}
	@Override
	public void onCardsVersionChecked(boolean haveNewVersion,
			String haveNewVersionCardIds) {
	}
	private Handler cardsHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == DONE_CARD_IMAGE){
				cloudShopAdapter.refresh(cardList);
			}
		}

	};

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.back){
			finish();
		}
	}

}
