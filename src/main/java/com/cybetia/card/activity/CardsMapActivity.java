/*
 * Shows a list of map items as markers on a map, a page of up to pointSize at a time, alongside a
 * layer for the user's own location. onCreate reads the full list and an optional target point
 * from the intent, centres the map, then calls setDatas, which rebuilds every overlay from the
 * current page. OverItemT paints a lettered marker for each item on the page. Tapping a marker
 * shows one reused MyOverLay bubble, and tapping that bubble opens the card's details only when no
 * target point was passed. The Prev and Next buttons move index and call setDatas again, while
 * onPause destroys the map manager and onResume initialises it again.
 */
package com.cybetia.card.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MKLocationManager;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.OverlayItem;
import com.cybetia.card.R;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.util.CommonUtil;
import com.cybetia.card.vo.MapItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 精选 地图显示activity
 */
public class CardsMapActivity extends MapActivity implements View.OnClickListener {
	private Context context;
	private MapView mMapView;
	private MapController mMapController;
	/**
	 * The items on the current page. OverItemT reads this list by the same position as its own
	 * items, because both lists are filled in one loop in setDatas.
	 */
	private ArrayList<MapItem> datas;
	/**
	 * The full list passed in the intent. It is required, because setDatas reads data.size()
	 * straight away.
	 */
	private ArrayList<MapItem> data;
	private boolean isFirstTime = true;
	private Button btnPre, btnNext;
	private OverItemT items;
	BMapManager mBMapMan = null;
	private MyLocationOverlay myloc;
	/**
	 * Page size, meaning the number of markers shown at once and the step that Prev and Next move
	 * index by.
	 */
	private int pointSize = 10;
	/**
	 * Offset in data of the first item on the current page; it is always a multiple of pointSize.
	 */
	private int index = 0;
	private boolean fromDetail = false;
	/**
	 * Parsed from intent extras and left at 0 when parsing fails. A value of 0 is read as "no
	 * target point" by setDatas and MyOverLay.onTap.
	 */
	private double longitude, latitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.baidumap);
		context = this;
		/**
		 * 使用地图sdk前需先初始化BMapManager
		 */
		mBMapMan = new BMapManager(getApplication());
		// The manager must be initialised before initMapActivity and before the MapView is used.
		mBMapMan.init("YOUR_BAIDU_MAP_KEY", null);
		super.initMapActivity(mBMapMan);

		btnPre = (Button) findViewById(R.id.btnPre);
		btnPre.setOnClickListener(this);
		btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(this);
		findViewById(R.id.btnMyPosition).setOnClickListener(this);
		mMapView = (MapView) findViewById(R.id.bmapsView);
		mMapController = mMapView.getController();
		// GeoPoint takes microdegrees, so degrees are multiplied by 1E6 and truncated, e.g.
		// 31.2304 becomes 31230400.
		GeoPoint point = new GeoPoint(
				(int) (BusinessStatic.LATITUDE * 1E6),
				(int) (BusinessStatic.LONGITUDE * 1E6));

		mMapController.setCenter(point);// 设置地图中心点
		mMapController.setZoom(16);// 设置地图zoom级别

		MKLocationManager mLocationManager = mBMapMan.getLocationManager();

		// 禁用 0 号定位提供者
		mLocationManager.disableProvider(0);

		/**
		 * 创建定位图层
		 */
		myloc = new MyLocationOverlay(this, mMapView);
		/**
		 * 开启定位图层
		 */
		// 启用位置图层并开始定位
		myloc.enableMyLocation();
		// 显示方向传感器
		myloc.enableCompass();
		// 将定位图层添加到地图中
		mMapView.getOverlays().add(myloc);

		// getLastFix may be null before any fix has arrived; the map then keeps the default
		// centre.
		Location l = myloc.getLastFix();
		if (l != null) {
			GeoPoint point2 = new GeoPoint((int) (l.getLatitude() * 1E6),
					(int) (l.getLongitude() * 1E6));
			mMapController.setCenter(point2);
		}

		data = (ArrayList<MapItem>) getIntent().getSerializableExtra("MapItems");
		fromDetail = getIntent().getBooleanExtra("fromDetail",false);
		// If an extra is missing or not a number, the exception is only printed. A field parsed
		// before the failure keeps its value, so longitude can be set while latitude stays 0.
		try{
			longitude = Double.valueOf(getIntent().getStringExtra("longitude"));
			latitude = Double.valueOf(getIntent().getStringExtra("latitude"));

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Coming from a detail screen, the map centres on the passed point; otherwise it recentres
		// once the first location fix arrives.
		if (fromDetail) {
			GeoPoint point2 = new GeoPoint((int) (latitude * 1E6),
					(int) (longitude * 1E6));
			mMapController.setCenter(point2);
		} else {
			myloc.runOnFirstFix(new Runnable() {
				@Override
				public void run() {
					// 设置地图中心点
					mMapController.setCenter(myloc.getMyLocation());
				}
			});
		}

		setDatas(index,pointSize);
	}

	/**
	 * Callers always pass the field index as mIndex, so the loop copies data[index ..
	 * index+size-1]. For example, with 25 items, index 20 and size 5, it copies items 20 to 24.
	 */
	private void setDatas(int mIndex,int size){
		// When the whole list is shorter than a page, only that many items are shown, e.g. 4
		// markers for 4 items.
		if(data.size() < pointSize){
			size = data.size();
		}
		ArrayList<MapItem> maps = new ArrayList<MapItem>();
		for (int i = mIndex; i < index+size; i++) {
			maps.add(data.get(i));
		}
		datas = maps;
		Drawable marker = getResources().getDrawable(R.drawable.pos_mark);
		// The default marker is made fully transparent because OverItemT.draw paints its own
		// bitmaps in its place.
		marker.setAlpha(0);
		List<OverlayItem> geoList = new ArrayList<OverlayItem>(datas.size());
		for(int i=0;i<datas.size();i++){
			GeoPoint p1 = new GeoPoint((int) (datas.get(i).getLat() * 1E6),
					(int) (datas.get(i).getLng() * 1E6));
			geoList.add(new OverlayItem(p1,datas.get(i).getName(),datas.get(i).getAddress()));
		}

		// Clearing removes the old markers, any open bubble and the location layer. The location
		// layer is added back after the markers, so it is drawn above them.
		mMapView.getOverlays().clear();
		items = new OverItemT(marker,this,geoList,mMapView);
		items.setFromDetail(fromDetail);
		mMapView.getOverlays().add(items); // 添加ItemizedOverlay实例到mMapView

		// With a target point, the first call keeps the centre set in onCreate and later pages
		// centre on their first item. Without one, each page centres on the default business
		// coordinates.
		if (longitude != 0 && latitude != 0) {
			if (!isFirstTime) { /* 第一次加载当前位置时，中心点不变 */
				GeoPoint point = new GeoPoint(
						(int) (datas.get(0).getLat() * 1E6),
						(int) (datas.get(0).getLng() * 1E6));
				mMapController.setCenter(point);
			}
			isFirstTime = false;
		} else {
			GeoPoint point = new GeoPoint(
					(int) (BusinessStatic.LATITUDE * 1E6),
					(int) (BusinessStatic.LONGITUDE * 1E6));
			mMapController.setCenter(point);
		}
		mMapView.getOverlays().add(myloc);

		// Decides whether Next is enabled. With 25 items: index 10 gives page 1, which is below
		// 25/10 = 2, so Next is enabled; index 20 gives page 2, so Next is disabled. With 20
		// items, index 10 gives page 2, so Next is disabled.
		int page;
		if(data.size() % pointSize == 0){
			page = index / pointSize + 1;
		}else{
			page = index / pointSize ;
		}
		if(page >= data.size()/pointSize){
			btnNext.setClickable(false);
			btnNext.setTextColor(0xff999999);
		}else{
			btnNext.setTextColor(0xff666666);
			btnNext.setClickable(true);
		}
		if(index == 0){
			btnPre.setTextColor(0xff999999);
			btnPre.setClickable(false);
		}else{
			btnPre.setTextColor(0xff666666);
			btnPre.setClickable(true);
		}

	}

	/**
	 * 气泡图层，显示名称和地址，点击气泡打开详情
	 */
	public class MyOverLay extends Overlay{
		private String address;
		private String name;
		private int rid;
		private GeoPoint gp;
		/**
		 * Needs context, which onCreate sets before any bubble can be created.
		 */
		private int fontSize = CommonUtil.dipToPx(context, 14);
		private int fontSizeAddress = CommonUtil.dipToPx(context, 12);
		private int fontFrameX = 0;
		private int addressFrontFrameX = 0;
		private int bubbleMinX = 0;
		private int bubbleMinY = 0;
		private int bubbleMaxX = 0;
		private int bubbleMaxY = 0;
		private Bitmap bubbleBM;
		private Paint paintName = new Paint();
		private Paint paintAddress;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;

		}

		public GeoPoint getGp() {
			return gp;
		}

		public void setGp(GeoPoint gp) {
			this.gp = gp;
		}

		public int getRid() {
			return rid;
		}

		public void setRid(int rid) {
			this.rid = rid;
		}

		public MyOverLay() {

			paintName.setTextSize(fontSize);
			paintName.setAntiAlias(true);
			paintAddress = new Paint();
			paintAddress.setTextSize(fontSizeAddress);
			paintAddress.setAntiAlias(true);
			bubbleBM = ((BitmapDrawable) getResources().getDrawable(
					R.drawable.map_bubble_up)).getBitmap();
		}

		/**
		 * Must run after setName and setAddress and before draw. Each character is assumed to be
		 * fontSize pixels wide, e.g. a 200px bubble, fontSize 28 and a 5-character name give an
		 * offset of (200-140)/2 = 30. The offset goes negative when the text is wider than the
		 * bubble.
		 */
		public void setup() {
			int length = name.length();
			if (name.length() > 8) {
				name = name.substring(0, 7) + "...";
				length = 8;
			}
			fontFrameX = (bubbleBM.getWidth() - fontSize * length) / 2;

			int lengthAD = address.length();
			if (address.length() > 10) {
				address = address.substring(0, 9) + "...";
				lengthAD = 10;
			}
			addressFrontFrameX = (bubbleBM.getWidth() - fontSizeAddress
					* lengthAD) / 2;
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);

			// The point is projected on every frame so the bubble follows panning and zooming. The
			// bubble's bottom edge sits on the item's point.
			Point point = mapView.getProjection().toPixels(gp, null);
			bubbleMinX = point.x - bubbleBM.getWidth() / 2;
			bubbleMinY = point.y - bubbleBM.getHeight();
			bubbleMaxX = point.x + bubbleBM.getWidth() / 2;
			bubbleMaxY = point.y;
			canvas.drawBitmap(bubbleBM,
					point.x - bubbleBM.getWidth() / 2,
					point.y - bubbleBM.getHeight(), paintName);

			// The name baseline is 17dp below the bubble's top and the address baseline is 33dp
			// below it.
			canvas.drawText(name, point.x - bubbleBM.getWidth() / 2
					+ fontFrameX,
					point.y - bubbleBM.getHeight()
							+ CommonUtil.dipToPx(context, 17),
					paintName);
			canvas.drawText(address,
					(point.x - bubbleBM.getWidth() / 2) + addressFrontFrameX,
					point.y - bubbleBM.getHeight()
							+ CommonUtil.dipToPx(context, 33),
					paintAddress);
		}

		@Override
		public boolean onTap(GeoPoint geoPoint, MapView mapView) {
			// Called for taps anywhere on the map. A tap inside the last drawn bubble opens the
			// detail screen only when no target point was passed. Every other tap removes the
			// bubble and leaves the tap unconsumed.
			if(latitude ==0 && longitude ==0 ){
				Point point = mapView.getProjection().toPixels(geoPoint, null);
				if (point.x >= bubbleMinX && point.y >= bubbleMinY && point.x <= bubbleMaxX
						&& point.y <= bubbleMaxY) {
					Intent intent = new Intent(CardsMapActivity.this,BusinessCardDetailActivity.class);
					intent.putExtra("CardId", rid);
					startActivity(intent);
					return true;
				}
				mapView.getOverlays().remove(this);
			}else{
				mapView.getOverlays().remove(this);
			}

			return false;
		}
	}

	@Override
	protected void onPause() {
		// 暂停时停止定位和方向传感器，恢复时重新开启
		myloc.disableMyLocation();
		myloc.disableCompass();
		/**
		 * 暂停时停止并销毁BMapManager
		 */
		if (mBMapMan != null) {
			mBMapMan.stop();
			mBMapMan.destroy();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		/**
		 * 恢复时重新初始化并启动BMapManager
		 */
		if (mBMapMan != null) {
			mBMapMan.init("YOUR_BAIDU_MAP_KEY", null);
			mBMapMan.start();
		}
		myloc.enableMyLocation();
		myloc.enableCompass();
		super.onResume();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Item i of GeoList matches datas.get(i), which supplies the card id and the coordinates used
	 * to pick the marker colour.
	 */
	class OverItemT extends ItemizedOverlay<OverlayItem>{
		private List<OverlayItem> GeoList;
		private int fontSize = CommonUtil.dipToPx(context, 14);
		private Paint paint = new Paint();
		private Bitmap bubbleBM;
		private MapView mapView;
		private MyOverLay myOverLay;
		private boolean fromDetail;

		public void setFromDetail(boolean fromDetail) {
			this.fromDetail = fromDetail;
		}

		public OverItemT(Drawable maker,Context context,List<OverlayItem> GeoList,MapView mapView) {
			// boundCenterBottom anchors the marker drawable's bottom centre on each item's point.
			super(boundCenterBottom(maker));
			paint.setTextSize(fontSize);
			paint.setColor(0xffffffff);
			paint.setAntiAlias(true);
			bubbleBM = ((BitmapDrawable) getResources().getDrawable(
			R.drawable.pos_mark)).getBitmap();
			this.GeoList = GeoList;
			this.mapView = mapView;
			// populate must come after GeoList is assigned, because it reads the items through
			// size and createItem.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return GeoList.get(i);
		}

		@Override
		public int size() {
			return GeoList.size();
		}

		@Override
		public void draw(Canvas canvas, MapView view, boolean shadow) {
			// The item whose coordinates exactly equal the passed target point gets the blue
			// marker. The one-character label comes from the address when coming from a detail
			// screen and from the name otherwise; an empty string throws here.
			for(int i=0;i<GeoList.size();i++){
				Point point = mapView.getProjection().toPixels(GeoList.get(i).getPoint(),null);
				String title;
				if(latitude == datas.get(i).getLat() && longitude == datas.get(i).getLng()){
					bubbleBM = ((BitmapDrawable) getResources().getDrawable(
							R.drawable.pos_mark_blue)).getBitmap();
				}else{
					bubbleBM = ((BitmapDrawable) getResources().getDrawable(
							R.drawable.pos_mark)).getBitmap();
				}
				if(fromDetail){
					title = GeoList.get(i).getSnippet().substring(0, 1);
				}else{
					title = (String) GeoList.get(i).getTitle().subSequence(0,1);
					
				}
				// White label text is drawn 6dp left of and 24dp above the item's point, on top of
				// the marker.
				canvas.drawBitmap(bubbleBM, point.x-bubbleBM.getWidth()/2,
						point.y-bubbleBM.getHeight(),paint);
				canvas.drawText(title,point.x-CommonUtil.dipToPx(context, 6),point.y-CommonUtil.dipToPx(context, 24),paint);
			}

			super.draw(canvas, view, shadow);
		}

		/**
		 * One bubble is created per OverItemT and reused. It is removed before being added again,
		 * so at most one is shown. setDatas builds a new OverItemT, so a new page starts with no
		 * bubble.
		 */
		@Override
		protected boolean onTap(int i) {
			if (myOverLay != null) {
				mapView.getOverlays().remove(myOverLay);
			} else {
				myOverLay = new MyOverLay();
			}
			myOverLay.setGp(GeoList.get(i).getPoint());
			myOverLay.setName(GeoList.get(i).getTitle());
			myOverLay.setAddress(GeoList.get(i).getSnippet());
			myOverLay.setRid(datas.get(i).getRid());
			myOverLay.setup();
			mapView.getController().animateTo(GeoList.get(i).getPoint());
			mapView.getOverlays().add(myOverLay);
			return true;
		}

	}


	/**
	 * Prev undoes a step below 0 and shows a toast instead. Next with 25 items: index 20 gives
	 * 20/10 = 2, which is not above 2, and there is a remainder of 5, so setDatas(20, 5) runs.
	 * Index 30 gives 3, which is above 2, so the step is undone.
	 */
	@Override
	public void onClick(View v) {
		int vid = v.getId();
		switch (vid) {
			case R.id.btnPre :
				index -= pointSize;
				if(index < 0 ){
					CommonUtil.toast(this, "没有啦");
					index += pointSize;
				}else{
					setDatas(index, pointSize);
				}
				break;
			case R.id.btnNext :
				index += pointSize;
				if(index / pointSize > data.size() / pointSize){
					CommonUtil.toast(this, "没有啦");
					index -= pointSize;
				}else{
					int size = data.size() % pointSize;
					if(size !=0 && index / pointSize == data.size() / pointSize ){
						setDatas(index, size);
					}else{
						setDatas(index, pointSize);
					}
				}
				break;
			case R.id.btnMyPosition:
				// getMyLocation is null until a fix has arrived.
				if (myloc.getMyLocation() != null) {
					mMapController.setCenter(myloc.getMyLocation());
				} else {
					CommonUtil.toast(context, "暂时无法获取您的位置");
				}
				break;
		}
	}

}
