/*
 * Shows one image-and-text promotional activity passed in as a serializable ActiveImgTxt extra,
 * with an optional apply section, and loads its large picture. onCreate binds the views and fills
 * the text fields. When the URL is non-empty, it asks CardImageDownLoadHandler for the big image.
 * The result comes back through onSingleImageFinish, which stores the bitmap in a field and posts
 * a message, so the main-thread Handler sets it on imgPic. The apply button opens
 * BusinessActiveApplyActivity with the activity id, and the back view finishes.
 */
package com.cybetia.card.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cybetia.card.R;
import com.cybetia.card.listener.CardImageListener;
import com.cybetia.card.service.CardImageDownLoadHandler;
import com.cybetia.card.vo.ActiveImgTxt;
import com.cybetia.card.vo.ActiveInfoData;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 活动信息
 * 
 */
public class BusinessActiveActivity extends BusinessActivity implements
		CardImageListener, View.OnClickListener {

	private LinearLayout layApplyNo;
	private LinearLayout layStartTime;
	private TextView txtApplyNo;
	private Button btnApply;
	private LinearLayout btnApplyLay;
	private TextView txtTitle;
	private ImageView imgPic;
	private TextView txtContent;
	private TextView txtStaTime;
	private TextView txtEndTime;

	private ActiveImgTxt activeImgTxt;
	/**
	 * Set only from the launching intent's toApply extra and defaults to false, which hides the
	 * apply button area.
	 */
	private boolean toApply = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.active);

		findId();
		// The intent must carry extras holding an ActiveImgTxt under "activeImgTxt"; every view
		// filled below reads from it without a null check.
		activeImgTxt = (ActiveImgTxt) getIntent().getExtras().getSerializable(
				"activeImgTxt");

		toApply = getIntent().getBooleanExtra("toApply", false);

		txtTitle.setText(activeImgTxt.getName());
		txtContent.setText(activeImgTxt.getContent());
		txtStaTime.setText(activeImgTxt.getStartTime());
		txtEndTime.setText(activeImgTxt.getEndTime());
		txtApplyNo.setText(activeImgTxt.getApplyNo() + " ");

		// In apply mode the apply-count row is made visible and the start-time row switches
		// background; otherwise only the button area is hidden.
		if (toApply) {
			layApplyNo.setVisibility(View.VISIBLE);
			layStartTime.setBackgroundResource(R.drawable.menu_head_blank2);
			btnApplyLay.setVisibility(View.VISIBLE);
		} else {
			btnApplyLay.setVisibility(View.GONE);
		}
		// getUrl() must not be null here. An empty URL hides the picture; otherwise the URL is
		// wrapped in a one-element list because the download request takes a list.
		if (!activeImgTxt.getUrl().equals("")) {
			imgPic.setVisibility(View.VISIBLE);

			List<ActiveInfoData> datas = new ArrayList<ActiveInfoData>();
			ActiveInfoData data = new ActiveInfoData();
			data.setUrl(activeImgTxt.getUrl());
			datas.add(data);

			CardImageDownLoadHandler.sendActiveInfoImageDownLoadRequest(datas,
					this, IMAGE_TYPE_ACTIVEINFO_BIG);

		} else {
			imgPic.setVisibility(View.GONE);
		}

	}

	private void findId() {
		layApplyNo = (LinearLayout) findViewById(R.id.layApplyNo);
		layStartTime = (LinearLayout) findViewById(R.id.layStartTime);
		txtApplyNo = (TextView) findViewById(R.id.txtApplyNo);
		btnApply = (Button) findViewById(R.id.btnApply);
		btnApply.setOnClickListener(this);
		btnApplyLay = (LinearLayout) findViewById(R.id.btnApplyLay);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		imgPic = (ImageView) findViewById(R.id.imgPic);
		txtContent = (TextView) findViewById(R.id.txtContent);
		txtStaTime = (TextView) findViewById(R.id.txtStaTime);
		txtEndTime = (TextView) findViewById(R.id.txtEndTime);
		findViewById(R.id.back).setOnClickListener(this);
	}

	/**
	 * Latest big bitmap delivered by onSingleImageFinish, read by the handler when its message
	 * arrives.
	 */
	private Bitmap image;
	/**
	 * Created while the Activity is constructed, so it runs on the main thread; only
	 * IMAGE_TYPE_ACTIVEINFO_BIG messages are acted on.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == IMAGE_TYPE_ACTIVEINFO_BIG) {
				imgPic.setImageBitmap(image);
			}
		}

	};

	@Override
	public void onSingleImageFinish(int rid, int imageType, Bitmap colorImage,
			Bitmap grayImage) {
		// Other image types are ignored. The bitmap is passed through the image field rather than
		// the message, and the empty message then triggers setImageBitmap.
		if (imageType == IMAGE_TYPE_ACTIVEINFO_BIG) {
			this.image = colorImage;
			handler.sendEmptyMessage(imageType);
		}

	}

	@Override
	public void onClick(View v) {
		final int vId = v.getId();
		if (vId == R.id.btnApply) {
			Intent intent = new Intent(this, BusinessActiveApplyActivity.class);
			// Only the activity id is passed; the apply screen pre-fills the user's details itself
			// from UserData.
			intent.putExtra("activeId", activeImgTxt.getId());

			startActivity(intent);
		} else if (vId == R.id.back) {
			finish();
		}
	}

	@Override
	public void onCardsVersionChecked(boolean isNew, String ids) {

	}

}
