/*
 * Runs every card, coupon, activity, message and local-image request as a fire-and-forget worker
 * thread, and reports results only through the listener handed to the constructor. Each public
 * method builds a JSON argument object, URL-encodes it onto a request string, and hands it to the
 * inherited getDataFromSer (or opens a raw connection for the card update). It then checks "code"
 * and "status" in the reply and maps each outcome to a BusinessDataListener done or error
 * constant. Callers get nothing back directly, and every callback runs on the spawned thread
 * rather than the caller's. Shared state touched here includes BusinessStatic fields, the static
 * CardRuleData.COLUMN_RECEIVED flag and the current user's own-card list.
 */
package com.cybetia.card.service;

import android.os.Bundle;

import com.cybetia.card.listener.BusinessDataListener;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.vo.ActiveCard;
import com.cybetia.card.vo.ActiveCardItem;
import com.cybetia.card.vo.ActiveCoupon;
import com.cybetia.card.vo.ActiveImgTxt;
import com.cybetia.card.vo.BannerData;
import com.cybetia.card.vo.BusinessDataList;
import com.cybetia.card.vo.CardRealData;
import com.cybetia.card.vo.CardRuleData;
import com.cybetia.card.vo.CityData;
import com.cybetia.card.vo.CloudShopData;
import com.cybetia.card.vo.CouponCard;
import com.cybetia.card.vo.CouponData;
import com.cybetia.card.vo.MessageData;
import com.cybetia.card.vo.MyJSONObject;
import com.cybetia.card.vo.PushMsgData;
import com.cybetia.card.vo.UserData;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 业务逻辑主要类，处理与业务相关的逻辑
 */
public class BusinessCardService extends BusinessService {
	
	/**
	 * All onDataFinish and onDataError calls below go to the inherited dataListener, which this
	 * constructor passes to BusinessService, so the listener must be ready to receive callbacks
	 * from background threads as soon as any request method is called.
	 */
	public BusinessCardService(BusinessDataListener dataListener) {
		super(dataListener);
	}
	
	/**
	 * Reassigned on every requireCardsUpdate call, so it only ever refers to the connection helper
	 * of the most recent update request; overlapping update calls replace each other's reference.
	 */
	private CardsLoadHttpService service;
	/**
	 * 显示更新提示信息
	 * @param cityConentVersion
	 */
	public void requireCardsUpdate(final int cityConentVersion){
		
		// The download, parsing and every callback happen on this new thread; requireCardsUpdate
		// returns as soon as the thread is started.
		Thread thread = new Thread(){ //开启一个子线程
			public void run() {
				try {
					super.run();
					String url = "";
					try {
						// The city code is URL-encoded before it goes into the query, while the
						// IMEI is appended as is; the JSON argument is added after the "&p=" that
						// follows.
						url = "http://api.service.example/API.ashx?REQ=S_Card_DataUpdate" + "&operation=Aladdin2012AD&version=3.1.4" +
							  "&citycode="+ URLEncoder.encode(BusinessStatic.CITY_CODE,"UTF-8") +
							  "&imei="+ BusinessStatic.IMEI;
					
						url += "&p=";
						JSONObject jsonUrl = new JSONObject();
						jsonUrl.put("CityContentVersion", cityConentVersion);
						try {
							url += URLEncoder.encode(jsonUrl.toString(),"UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// Unlike the other methods, this one reads the raw connection itself
						// instead of calling getDataFromSer, because it needs the content length
						// and the chunked reads to report download progress.
						service = new CardsLoadHttpService();
						HttpURLConnection connection = service.download(url);
						int total_byte; 
						if(connection != null){
							Bundle bData = new Bundle();
							InputStream inputStream = null;
							BufferedInputStream bufferedInputStream =null;
							try { 
								int responseCode = connection.getResponseCode();
								// getContentLength gives -1 when the server sends no length, which
								// is why the progress computation below checks for a positive
								// total before dividing.
								total_byte = connection.getContentLength();
								int receive_byte = 0;
								Bundle bab = new Bundle();
								bab.putInt("totalByte", total_byte);
								
								// Any declared body longer than 100 bytes is treated as "an update
								// exists", and the listener is told before the body is read; a
								// missing length (-1) or a short body skips this notice, but the
								// body is still read and parsed.
								if(total_byte>100){ //连接上服务器，并处理服务器的最新版本信息
									dataListener.onDataFinish(BusinessDataListener.HAVE_CARDS_UPDATE,null,bab);
								}
								inputStream = connection.getInputStream();// ***读取的操作**********
								bufferedInputStream = new BufferedInputStream(inputStream, 2048);
								
								// Reads in 2048-byte chunks and collects everything in memory; the
								// whole reply must fit in the ByteArrayOutputStream before parsing
								// begins.
								byte[] buffer = new byte[2048];
								int readLength = 0;
								ByteArrayOutputStream bos = new ByteArrayOutputStream( );
								
								while(( readLength = bufferedInputStream.read(buffer))!= -1){
									bos.write(buffer, 0, readLength);
									bos.flush();
									receive_byte += readLength;
									
									// With no length given (-1), the progress stays at 0.
									int count = total_byte > 0 ? receive_byte*100/total_byte : 0;
									// Caps the percentage when more bytes arrive than the server
									// declared. For example, with a declared total of 5000, after
									// 2048 bytes count is 204800/5000 = 40, and after 6000 bytes
									// it would be 120, clamped to 100.
									if(count > 100){
										count = 100;
									}
									// The same bData bundle is reused for every progress report
									// and later for the version and delete list, so a listener
									// that keeps the reference will see it change after the
									// callback returns.
									bData.putInt("count", count);
									dataListener.onDataFinish(BusinessDataListener.PROGRESS_CARDS_UPDATE,null,bData);
								}
								
								// The byte array is decoded with the platform default charset, and
								// the whole reply is parsed as a single JSON object.
								MyJSONObject jo = new MyJSONObject(new String(bos.toByteArray()));
								if(jo != null){
									int code = jo.getInt("code");
									// When code is not 1, no callback of any kind follows, so the
									// listener only sees the earlier HAVE and PROGRESS notices for
									// this request.
									if(code==1){//从服务器获取数据成功
										int status = jo.getInt("status");
										int cityVersion = jo.getInt("CityContentVersion");
										// CityContentVersion is stored in bData before the status
										// branch, so it travels with the DONE_CARDS_UPDATE notice
										// and with the later delete notice.
										bData.putInt("CityContentVersion", cityVersion);
										if(status==1){

											// Callbacks arrive in a fixed order: DONE_CARDS_UPDATE
											// first, then the add, modify and delete notices, each
											// only when its list is present. A listener can rely
											// on the version being reported before any card
											// changes.
											dataListener.onDataFinish(BusinessDataListener.DONE_CARDS_UPDATE,null,bData);
											JSONArray jArray = jo.getJSONArray("AddedCardList");
											if(jArray != null){
												CardRuleData[]  datas = new CardRuleData[jArray.length()];
												// Cards in AddedCardList are marked newest, while
												// those in UpdateCardList are parsed with the flag
												// off, so only the add path sets the newest marker.
												setCardRule(jArray,datas,true);
												BusinessDataList dataList = new BusinessDataList();
												dataList.setDatas(datas);
												dataListener.onDataFinish(BusinessDataListener.DONE_CARDS_UPDATE_ADD, dataList, null);
											}
											
											JSONArray jArraya = jo.getJSONArray("UpdateCardList");
											if(jArraya != null){
												CardRuleData[]  datas = new CardRuleData[jArraya.length()];
												setCardRule(jArraya,datas,false);
												BusinessDataList dataList = new BusinessDataList();
												dataList.setDatas(datas);
												dataListener.onDataFinish(BusinessDataListener.DONE_CARDS_UPDATE_MODIFY, dataList, null);
											}
											
											// DeleteCardList is forwarded as one raw string in the
											// bundle rather than parsed here; an empty string
											// produces no delete callback.
											String deleteArr =  jo.getString("DeleteCardList");
											if(deleteArr != null && deleteArr.length() != 0){
												bData.putString("DeleteCardList",deleteArr);
												dataListener.onDataFinish(BusinessDataListener.DONE_CARDS_UPDATE_DELETE,null,bData);
											}
										}else{
											dataListener.onDataFinish(BusinessDataListener.DONE_CARDS_UPDATE_NONE,null,null);
										}
									}	
								}else{
									System.out.println(">>>>>>>>>>>>>>>>1");
									dataListener.onDataError( BusinessDataListener.ERROR_CARDS_UPDATE,null,null);
								}
							} catch (IOException e) {
								e.printStackTrace();
								System.out.println(">>>>>>>>>>>>>>>>2");
								dataListener.onDataError( BusinessDataListener.ERROR_CARDS_UPDATE,null,null);
							}
							finally{ 
								// The buffered stream is closed before the raw one it wraps; the
								// connection itself is not disconnected here.
								try { 
									if(bufferedInputStream != null){
										bufferedInputStream.close();
									}
									if(inputStream != null){
										inputStream.close();
									}	
								}catch(IOException e) { 
									e.printStackTrace();
							    }
							} 
						}else{
							System.out.println(">>>>>>>>>>>>>>>>3");
							dataListener.onDataError( BusinessDataListener.ERROR_CARDS_UPDATE,null,null);
						}
					} catch (Exception e) {
						System.out.println(">>>>>>>>>>>>>>>>4");
						dataListener.onDataError( BusinessDataListener.ERROR_CARDS_UPDATE,null,null);
					}
				} catch (Exception e) {
				}
				
			}
		};
		thread.start();
	}
	/**
	 * 设置卡信息
	 * @param jArray
	 * @param stores
	 * @param isBrandNew
	 */
	private void setCardRule(JSONArray jArray,CardRuleData[]  stores,boolean isBrandNew) throws JSONException{
		
		// Fills stores by position, so the array must have at least jArray.length() slots. The
		// callers size it exactly from the same array. A JSONException from any field read aborts
		// the fill part way and propagates to the caller.
		for(int i=0;i<jArray.length();i++){
			CardRuleData singleCard = new CardRuleData();
			// Each element must already be a MyJSONObject instance; the cast does not convert a
			// plain JSONObject.
			MyJSONObject mj = (MyJSONObject)jArray.get(i);
			singleCard.setLatitude(mj.getString("M_Lat"));
			singleCard.setLongitude(mj.getString("M_Lng"));
			singleCard.setRid(mj.getInt("rid"));
			singleCard.setName(mj.getString("k_name"));
			singleCard.setKeyWords(mj.getString("k_keywords"));
			// Only the add path passes true. For modified cards the newest value is left at
			// whatever a fresh CardRuleData holds.
			if(isBrandNew){
				singleCard.setNewest(1);
			}
			singleCard.setCategory(mj.getString("KT_Name"));
			singleCard.setVersion( mj.getString("k_versions"));
			singleCard.setSmallImageUrl(mj.getString("K_ColorBerPic"));
			singleCard.setBigImageUrl(mj.getString("K_ColorPic"));
			singleCard.setRecommandation(mj.getInt("K_Recommend"));
			singleCard.setHot(mj.getInt("K_Hot"));
			singleCard.setDiscount(mj.getString("Dis_Name"));
			singleCard.setUseGuide(mj.getString("Dis_Info"));
			singleCard.setStartTime(mj.getString("K_StartTime"));
			singleCard.setEndTime(mj.getString("K_EndTime"));
			
			singleCard.setStoreName(mj.getString("M_StoreName"));
			singleCard.setCityCode(mj.getString("M_StoreCityCode"));
			singleCard.setStoreAddress(mj.getString("M_StoreAddress"));
			singleCard.setStoreIntro(mj.getString("M_StoreInfo"));
			singleCard.setStoreTel(mj.getString("M_StoreTel"));
			singleCard.setLevelAmmount(mj.getInt("K_LevelCount"));
			singleCard.setNeedCode(mj.getInt("K_YesNoActNumber"));
			
			singleCard.setOrder(mj.getInt("K_Sort"));
			singleCard.setInvalide(mj.getInt("K_delete"));
			singleCard.setActivityName(mj.getString("S_Name"));
			singleCard.setActivityIntro(mj.getString("S_Intro"));
			singleCard.setCardActiveRule(mj.getString("K_intro"));
			singleCard.setLevelDefault(mj.getInt("LevelDefalut"));
			singleCard.setTimeSpan(mj.getInt("k_Period"));
			stores[i] = singleCard;
		}
	}
	
	public void requireInit(final int dbVersion, final int cityVersion, final double lat, final double lng){
		// Fetches the startup data on a worker thread: the client-update decision, upgrade tips,
		// data-layer upgrade details and newly added cities, all delivered in one
		// DONE_INIT_REQUIRE callback.
		Thread thread = new Thread(){
			public void run() {
				
				try {
					BusinessDataList dataList = null;
					Bundle bData = new Bundle();
					// These defaults are set before the request, so even a reply with status other
					// than 1 reaches the listener with Client_Update and HaveNewDB both false.
					bData.putBoolean("Client_Update", false );
					bData.putBoolean("HaveNewDB", false);
					
					// The encoded JSON is appended directly after whatever CONSTANT_URL() returns,
					// so that helper's result must end where the argument value begins; every
					// request below relies on the same convention.
					String url = "http://api.service.example/API.ashx?REQ=S_Card_InitData"+ CONSTANT_URL();
					JSONObject jsonUrl = new JSONObject();
					jsonUrl.put("CityVersion", cityVersion);
					jsonUrl.put("DBVersion", dbVersion);
					try {
						url += URLEncoder.encode(jsonUrl.toString(),"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
					MyJSONObject jo = getDataFromSer(url); //获取接口数据
					if(jo != null){
						int code = jo.getInt("code");
						if(code==1){//从服务器获取数据成功
							int status = jo.getInt("status");
							if(status==1){
								int clientUpdate = jo.getInt("ClientUpdate");
								
								bData.putString("NewVersion",jo.getString("NewVersion2")); //新版本描述信息
								
								String urlString = jo.getString("NewVersionUrl");
								bData.putString("URL", urlString);
								
								String ts[] = null;
								// Each tip element contributes only its T_TipContent text; if the
								// array is absent, ts stays null and a null array is stored under
								// "Tips".
								JSONArray tipsArray = jo.getJSONArray("Tips");
								if(tipsArray != null){
									int num = tipsArray.length();
									ts = new String[num];
									
									for(int i=0;i<num;i++){
										JSONObject js = tipsArray.getJSONObject(i);
										ts[i] = js.getString("T_TipContent");
									}
								}
								
								// Maps the server flag to two booleans: -1 gives no update; 0
								// gives an optional update (MustUpdate false); 1 gives a forced
								// update (MustUpdate true). Any other value keeps the default
								// false and leaves MustUpdate unset, so a listener reading
								// MustUpdate then gets the Bundle default.
								if(clientUpdate==-1){
									bData.putBoolean("Client_Update", false );
								}else if(clientUpdate ==0){//0表示会有提示程序更新的对话框，用户选择更新或稍后更新
									bData.putBoolean("Client_Update", true );
									bData.putBoolean("MustUpdate", false );//用户选择更新，则去更新程序
								}else if(clientUpdate ==1){//1表示强制更新，没有对话框，会直接去更新程序
									bData.putBoolean("Client_Update", true );
									bData.putBoolean("MustUpdate", true );//强制更新，则去更新
								}
								bData.putStringArray("Tips", ts);//用户选择稍后更新，则弹出提示对话框
								
								int dbUpdate = jo.getInt("DBUpdate");
								// NewDBVersion, NewDBUrl and NewImgUrl are only put when DBUpdate
								// is non-zero, so a listener should read them only after HaveNewDB
								// is true.
								if(dbUpdate == 0){//表示不需要更新数据层
									bData.putBoolean("HaveNewDB", false);
								}else{ //更新数据层
									bData.putBoolean("HaveNewDB", true);
									bData.putInt("NewDBVersion",jo.getInt("NewDBVersion"));//表示新的数据层版本号
									bData.putString("NewDBUrl",jo.getString("NewDBUrl"));
									bData.putString("NewImgUrl", jo.getString("NewNduokaImgUrl"));
								}
							
								bData.putInt("CityVersion",jo.getInt("CityVersion"));
								JSONArray jArray = jo.getJSONArray("AddCityList");
								if(jArray != null){
									// Only the city name comes from the server; province, hot flag
									// and content version are filled with fixed values. dataList
									// stays null when the array is absent or status is not 1.
									CityData[]  datas = new CityData[jArray.length()];
									for(int i=0;i<jArray.length();i++){
										CityData cd = new CityData();
										MyJSONObject mj = (MyJSONObject)jArray.get(i);
										cd.setName(mj.getString("CityName"));
										cd.setProvince("");
										cd.setIsHot(0);
										cd.setContentVersion(-1); //免得混淆，取-1作为不需要处理的标识
										datas[i] = cd;
									}
									dataList = new BusinessDataList();
									dataList.setDatas(datas);
								}
							}
							// Sent whenever code is 1, whatever the status, so the listener must
							// tell an empty result from a full one by the bundle flags and a null
							// dataList.
							dataListener.onDataFinish( BusinessDataListener.DONE_INIT_REQUIRE,dataList,bData);	
						}else{
							dataListener.onDataError( BusinessDataListener.ERROR_INIT_REQUIRE,null,null);
						}
					}else{
						dataListener.onDataError( BusinessDataListener.ERROR_INIT_REQUIRE,null,null);
					}
				} catch (JSONException e) {
					dataListener.onDataError( BusinessDataListener.ERROR_INIT_REQUIRE,null,null);
					e.printStackTrace();
				} 
			}
		};
		thread.start();
	}

	/**
	 * 操作
	 * @param type 操作类型
	 */
	public void operation(final UserData user,final int id,final int type){
		Thread thread = new Thread(){
			public void run() {
				try {
					String url = "http://api.service.example/API.ashx?REQ=S_ActivityOperation"+ CONSTANT_URL();
					JSONObject jsonUrl = new JSONObject();
					jsonUrl.put("Passport", user.getPassword() + user.getName());
					jsonUrl.put("id", id);//操作数据ID
					jsonUrl.put("type", type);//操作类型
					try {
						url += URLEncoder.encode(jsonUrl.toString(),"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
				} catch (Exception e) {
				} 
			}
		};
		thread.start();
	}
	
	public void cardCouponRequire(){
		// Asks for the current city's coupon column list and reports each entry's rid and type;
		// unlike most methods here, it judges success by "status" alone and never reads "code".
		Thread thread = new Thread(){
			public void run() {
				String url = "http://api.service.example/API.ashx?REQ=C_CouponsLM"+ CONSTANT_URL();
				MyJSONObject jo = getDataFromSer(url); //获取接口数据
				try {
					if(jo != null){
						int status = jo.getInt("status"); //1代表有优惠券
						if(status==1){
							JSONArray jArray = jo.getJSONArray("list");
							CouponCard[] couponCards = new CouponCard[jArray.length()];
							for(int i=0;i<jArray.length();i++){
								MyJSONObject mj = (MyJSONObject)jArray.get(i);
								CouponCard couponCard = new CouponCard();
								couponCard.setRid(mj.getInt("rid"));
								// The per-entry "status" field becomes the coupon card's type, so
								// the listener sees the server's status value through getType.
								couponCard.setType(mj.getInt("status"));
								couponCards[i] = couponCard;
							}
							BusinessDataList bData = new BusinessDataList();
							bData.setDatas(couponCards);
							dataListener.onDataFinish(BusinessDataListener.DONE_GET_COUPONCARD, bData, null);
						}else{
							// The user-facing message distinguishes "no coupons in this city"
							// (status other than 1) from a connection failure (null reply).
							dataListener.onDataError( BusinessDataListener.ERROR_GET_COUPONCARD, "当前城市暂时没有优惠券！敬请期待...", null);
						}
					}else{
						dataListener.onDataError( BusinessDataListener.ERROR_GET_COUPONCARD, "连接服务器失败,请重试...", null);
					}
				}catch (JSONException e) {
					dataListener.onDataError( BusinessDataListener.ERROR_GET_COUPONCARD, null, null);
					e.printStackTrace();
				}
			};
		};
		thread.start();
	}
	
	//获取最新云店列表
	public void getCloudShopList(){
		// Loads the city's cloud-shop list and delivers it as CloudShopData entries; an empty
		// result is reported as an error with a message, not as an empty list.
		Thread thread = new Thread(){
			public void run() {
				try {
					String url = "http://api.service.example/API.ashx?REQ=Card_CloudList"+ CONSTANT_URL();
					
					MyJSONObject jo = getDataFromSer(url); //获取接口数据
					if(jo != null){
						int status = jo.getInt("status");
						if(status==1){//云店列表
							JSONArray jArray = jo.getJSONArray("list");
							CloudShopData[] cloudShopDatas = new CloudShopData[jArray.length()];
							for(int i=0;i<jArray.length();i++){
								MyJSONObject mj = (MyJSONObject)jArray.get(i);
								CloudShopData cloudShopData=new CloudShopData();
								// The rid is the entry's position in the reply, not a server id,
								// so the third shop gets rid 2 and the numbering changes if the
								// server reorders the list.
								cloudShopData.setRid(i);
								cloudShopData.setUrl(mj.getString("Url"));
								cloudShopData.setImagURL(mj.getString("HomeImg"));
								cloudShopData.setName(mj.getString("Title"));
								cloudShopDatas[i] = cloudShopData;
							}
							BusinessDataList bData = new BusinessDataList();
							bData.setDatas(cloudShopDatas);
							dataListener.onDataFinish(BusinessDataListener.DONE_GET_CLOUDSHOPLIST, bData, null);
						}else{
							dataListener.onDataError( BusinessDataListener.ERROR_GET_CLOUDSHOPLIST, "抱歉!当前城市还没有云店，敬请期待...", null);
						}
					}else{
						dataListener.onDataError( BusinessDataListener.ERROR_GET_CLOUDSHOPLIST, "连接服务器失败,请重试...", null);
					}
				}catch (JSONException e) {
					dataListener.onDataError( BusinessDataListener.ERROR_GET_CLOUDSHOPLIST, null, null);
					e.printStackTrace();
				}
			};
		};
		thread.start();
	}
	
	//获取banner及活动信息
	public void getBannerInfo(){
		Thread thread = new Thread(){
			public void run() {
				String url = "http://api.service.example/API.ashx?REQ=S_ActivityList"+ CONSTANT_URL();
				MyJSONObject jo = getDataFromSer(url); //获取接口数据
				try {
					if(jo != null){
						int status = jo.getInt("status"); //1代表有活动
						int total = jo.getInt("total"); //有几个活动
						// Both conditions must hold; a reply with status 1 but total 0 is reported
						// as "no activities", the same as a failed status.
						if(status==1&&total>0){
							JSONArray jArray = jo.getJSONArray("list");
							// The array is sized from the list itself, not from "total", so a
							// mismatch between the two does not overflow; total is forwarded
							// separately in the bundle.
							BannerData[] bannerDatas = new BannerData[jArray.length()];
							for(int i=0;i<jArray.length();i++){
								MyJSONObject mj = (MyJSONObject)jArray.get(i);
								BannerData bannerData=new BannerData();
								bannerData.setTitle(mj.getString("MCS_TITLE"));
								bannerData.setContent(mj.getString("MCS_CONTENT"));
								bannerData.setUrl(mj.getString("MCS_IMGURL"));
								int infoType = mj.getInt("MCS_SKIPTYPE"); //5和6代表跳到链接
								bannerData.setSlipType(infoType);
								// Exactly one target is filled per banner: link-type entries get
								// the skip URL, and all others get the numeric type id, so the
								// other field keeps its default.
								if(infoType==5||infoType==6){
									bannerData.setSkipUrl(mj.getString("MCS_SKIPURL"));
								}else {
									bannerData.setId(mj.getInt("MCS_TYPEID"));
								}
								bannerDatas[i] = bannerData;
							}
							BusinessDataList bData = new BusinessDataList();
							bData.setDatas(bannerDatas);
							Bundle data = new Bundle();
							data.putInt("total", total);
							dataListener.onDataFinish(BusinessDataListener.DONE_GET_BANNER, bData, data);
						}else{
							dataListener.onDataError( BusinessDataListener.ERROR_GET_BANNER, "抱歉!当前城市还没有活动，敬请期待...", null);
						}
					}else{
						dataListener.onDataError( BusinessDataListener.ERROR_GET_BANNER, "连接服务器失败,请重试...", null);
					}
				}catch (JSONException e) {
					dataListener.onDataError( BusinessDataListener.ERROR_GET_BANNER, null, null);
					e.printStackTrace();
				}
			};
		};
		thread.start();
	}

	/**
	 * 报名
	 * @param user 用户信息
	 * @param aID 报名数据id
	 * @param aName 名字
	 * @param aTel 电话
	 * @param aEmail 邮箱
	 * @param aRemark 备注
	 */
	public void toApply(final UserData user,final int aID,final String aName,final String aTel,
			final String aEmail,final String aRemark){
		// Submits a sign-up form for one item on a worker thread, and reports success, a duplicate
		// sign-up, or a generic failure.
		Thread thread = new Thread(){
			public void run() {
				try {
					String url = "http://api.service.example/API.ashx?REQ=S_Apply"+ CONSTANT_URL();
					JSONObject jsonUrl = new JSONObject();
					// Passport is the user's password string followed by the user name with no
					// separator; every authenticated request in this class builds it the same way.
					jsonUrl.put("Passport", user.getPassword() + user.getName());
					jsonUrl.put("id", aID);//报名数据ID
					jsonUrl.put("name", aName);
					jsonUrl.put("tel", aTel);
					jsonUrl.put("email", aEmail);
					jsonUrl.put("r", aRemark);
					try {
						// A failed encoding is swallowed here, so the request would go out without
						// its argument; any other exception in the thread, including a null user,
						// ends in ERROR_TO_APPLY.
						url += URLEncoder.encode(jsonUrl.toString(),"UTF-8");
					} catch (Exception e) {
					}
					MyJSONObject jo = getDataFromSer(url); //获取接口数据
					if(jo != null){
						int code = jo.getInt("code");
						if(code==1){
							int status = jo.getInt("status");
							if(status==1){
								dataListener.onDataFinish(BusinessDataListener.DONE_TO_APPLY,null,null);
							}else if(status == -3){
								dataListener.onDataError( BusinessDataListener.ERROR_TO_APPLY, "亲,您已经报名啦！无需重复报名...", null);
							}else{
								dataListener.onDataError( BusinessDataListener.ERROR_TO_APPLY, null, null);
							}
						}else{
							dataListener.onDataError( BusinessDataListener.ERROR_TO_APPLY, null, null);
						}
					}else{
						dataListener.onDataError( BusinessDataListener.ERROR_TO_APPLY, null, null);
					}
				}catch (Exception e) {
					dataListener.onDataError( BusinessDataListener.ERROR_TO_APPLY, null, null);
				}
			};
		};
		thread.start();
	}
	
	/**
	 * 发现栏目查询优惠券
	 */
	public void cardColumnRequire(){
		// Fetches the discovery column: recommended, hot and new card id lists, their reason
		// texts, coupon info and panel order, all as raw strings taken from the first element of
		// "list".
		Thread thread = new Thread(){
			public void run() {
				String url = "http://api.service.example/API.ashx?REQ=CARD_LM"+ CONSTANT_URL();
				JSONObject jsonUrl = new JSONObject();
				try {
					// Caps the column request at 20 entries; if the put fails, the empty object is
					// still sent.
					jsonUrl.put("topnum", 20);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				MyJSONObject jo = null;
				try {
					url += URLEncoder.encode(jsonUrl.toString(),"UTF-8");
					jo = getDataFromSer(url); //获取接口数据
					if(jo != null){
						// getInt and getString on MyJSONObject are called here with only
						// UnsupportedEncodingException caught, so they declare no checked
						// exception.
						int code = jo.getInt("code");
						if(code==1){
							int status = jo.getInt("status");
							if(status==1){
								MyJSONObject js = null;
								try {
									js = (MyJSONObject)jo.getJSONArray("list").get(0);
								} catch (Exception e) {
									// An empty or missing list is an error reply, as a failed status is.
									e.printStackTrace();
									dataListener.onDataError( BusinessDataListener.ERROR_CARDS_COLUMN, null, null);
									return;
								}
								Bundle bundle = new Bundle();
								// Every value is forwarded as the server's raw string; splitting
								// the id lists is left to the listener.
								bundle.putString("RecommendRids", js.getString("RecommendList"));
								bundle.putString("HotRids", js.getString("HOTList"));
								bundle.putString("NewestRids", js.getString("NewList"));
								bundle.putString("HotReasonList", js.getString("HotReasonList"));
								bundle.putString("NewReasonList", js.getString("NewReasonList"));
								bundle.putString("RecommandReasonList", js.getString("RecommandReasonList"));
								bundle.putString("Coupons", js.getString("Coupons")); //优惠券基本信息
								bundle.putString("SortList", js.getString("sortList")); //面板index
								// This static flag is shared with getCardCouponState, and it is
								// set before the callback so the listener can already see the
								// column marked as received.
								CardRuleData.COLUMN_RECEIVED = true;
								dataListener.onDataFinish(BusinessDataListener.DONE_CARD_COLUMN,null,bundle);
							}else{
								dataListener.onDataError( BusinessDataListener.ERROR_CARDS_COLUMN, null, null);
							}
						}else{
							dataListener.onDataError( BusinessDataListener.ERROR_CARDS_COLUMN, null, null);
						}
					}else{
						dataListener.onDataError( BusinessDataListener.ERROR_CARDS_COLUMN, null, null);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}
	
	/**
	 * 获取云店列表
	 */
	public void getCloudShop(){
		Thread thread = new Thread(){
			public void run() {
				try {
					// Fetches the cloud-shop entries tied to cards, as KID and URL pairs, and
					// separates "no shops" from a failed request.
					String url = "http://api.service.example/API.ashx?REQ=Card_CloudShop"+ CONSTANT_URL();
					MyJSONObject jo = getDataFromSer(url); //获取接口数据
					if(jo != null){
						int code = jo.getInt("code");
						if(code==1){
							int status =jo.getInt("status");
							if(status==1){//'返回状态 1.有云店信息 0.没有云店信息
								JSONArray jArray = jo.getJSONArray("cslist");
								CloudShopData[] datas = new CloudShopData[jArray.length()];
								for(int i=0;i<jArray.length();i++){
									CloudShopData cloudShop = new CloudShopData();
									MyJSONObject mj = (MyJSONObject)jArray.get(i);
									// Here rid is the server's KID, unlike getCloudShopList, which
									// numbers shops by position.
									cloudShop.setRid(mj.getInt("KID"));
									cloudShop.setUrl(mj.getString("URL"));
									datas[i] = cloudShop;
								}
								BusinessDataList bData = new BusinessDataList();
								bData.setDatas(datas);
								dataListener.onDataFinish(BusinessDataListener.DONE_GET_CLOUDSHOP,bData,null);
							}else if(status==0){
								dataListener.onDataFinish(BusinessDataListener.DONE_GET_CLOUDSHOP_NO_DATA,null,null);
							}
						}else{
							dataListener.onDataError( BusinessDataListener.ERROR_GET_CLOUDSHOP, null, null);
						}
					}else{
						dataListener.onDataError( BusinessDataListener.ERROR_GET_CLOUDSHOP, null, null);
					}
				}catch (Exception e) {
					e.printStackTrace();
					dataListener.onDataError( BusinessDataListener.ERROR_GET_CLOUDSHOP, null, null);
				}
			};
		};
		thread.start();
	}
	
	//创建建议、意见请求
	public void feedback(final int type,final UserData user,final int select,final String content,final int cardId,
			final String cardName){
		// Sends a feedback message on a worker thread, with the category as nType and the text as
		// sContent.
		Thread thread = new Thread(){
			public void run() {
				try {
					String url = "http://api.service.example/API.ashx?REQ=Card_FeedBack"+ CONSTANT_URL();
					JSONObject jsonUrl = new JSONObject();
					jsonUrl.put("Passport", user.getPassword() + user.getName());
					jsonUrl.put("nType", select);//意见建议类型
					jsonUrl.put("sContent", content);
					// Only type 0 attaches the card's rid and name, so other types send general
					// feedback that is not tied to a card.
					if(type==0){
						jsonUrl.put("rid", cardId);
						jsonUrl.put("rName", cardName);
					}
					try {
						url += URLEncoder.encode(jsonUrl.toString(),"UTF-8");
					} catch (Exception e) {
					}
					MyJSONObject jo = getDataFromSer(url); //获取接口数据
					if(jo != null){
						int code = jo.getInt("code");
						if(code==1){
							int status = jo.getInt("status");
							if(status==1){
								dataListener.onDataFinish(BusinessDataListener.DONE_GET_FEEDBACK,null,null);
							}else{
								dataListener.onDataError( BusinessDataListener.ERROR_GET_FEEDBACK, null, null);
							}
						}else{
							dataListener.onDataError( BusinessDataListener.ERROR_GET_FEEDBACK, null, null);
						}
					}else{
						dataListener.onDataError( BusinessDataListener.ERROR_GET_FEEDBACK, null, null);
					}
				} catch (Exception e) {
					dataListener.onDataError( -1033, null, null);
				}
			};
			
		};
		thread.start();
	}
	
	/**
	 * 获取推送消息
	 */
	public void pushMsg(){
		Thread thread = new Thread(){
			public void run() {
				try {
					String url = "http://api.service.example/API.ashx?REQ=P_AndroidPush"+ CONSTANT_URL();
					JSONObject jsonUrl = new JSONObject();
					// Fills the shared BusinessStatic.CURRENT_CITY before the request: it first
					// tries CITY_CODE, then a fixed city name. The change persists for every later
					// reader of that field, not just this request.
					if(BusinessStatic.CURRENT_CITY==null||BusinessStatic.CURRENT_CITY.equals("")){
						BusinessStatic.CURRENT_CITY=BusinessStatic.CITY_CODE;
					}
					if(BusinessStatic.CURRENT_CITY==null||BusinessStatic.CURRENT_CITY.equals("")){
						BusinessStatic.CURRENT_CITY="杭州";
					}
					jsonUrl.put("sCityCode", BusinessStatic.CURRENT_CITY);
					try {
						url += URLEncoder.encode(jsonUrl.toString(),"UTF-8");
					} catch (Exception e) {
					}
					MyJSONObject jo = getDataFromSer(url); //获取接口数据
					if(jo != null){
						int code = jo.getInt("code");
						if(code==1){
							int status = jo.getInt("status");
							if(status==1){//1代表返回信息
								// The reply describes a single push message in its top-level
								// fields, not a list, so the result is always a one-element array.
								PushMsgData[] pushMsgDatas = new PushMsgData[1];
								PushMsgData pushMsgData= new PushMsgData();
								pushMsgData.setPushId(jo.getInt("pushid"));
								pushMsgData.setTitle(jo.getString("title"));
								pushMsgData.setContent(jo.getString("content"));
								pushMsgData.setSkipType( jo.getInt("skiptype"));
								pushMsgData.setSkipId(jo.getInt("typeid"));
								pushMsgData.setSkipUrl( jo.getString("skipurl"));
								pushMsgData.setImageUrl( jo.getString("imgurl"));
								pushMsgDatas[0] = pushMsgData ;
								
								BusinessDataList bData = new BusinessDataList();
								bData.setDatas(pushMsgDatas);
								dataListener.onDataFinish(BusinessDataListener.DONE_PUSHMSG,bData,null);
							}else{
								dataListener.onDataError( BusinessDataListener.ERROR_PUSHMSG, null, null);
							}
						}else{
							dataListener.onDataError( BusinessDataListener.ERROR_PUSHMSG, null, null);
						}
					}else{
						dataListener.onDataError( BusinessDataListener.ERROR_PUSHMSG, null, null);
					}
				} catch (Exception e) {
					dataListener.onDataError( BusinessDataListener.ERROR_PUSHMSG, null, null);
				}
			};
			
		};
		thread.start();
	}
	
	/**
	 * 创建实体卡 不绑卡
	 * @param user
	 * @param cardName
	 * @param cardNo
	 * @param comment
	 */
	public void makePhysicalCard(UserData user,String cardName,String cardNo,String comment){
		// Creates a card without binding: type 0, with zero ids and an empty member number, which
		// makeOrBindPhysicalCard then leaves out of the request.
		this.makeOrBindPhysicalCard(user, cardName, cardNo, 0, comment, 0, 0, "");
	}
	
	/**
	 * 创建实体卡 绑卡
	 * @param user
	 * @param cardName
	 * @param cardNo
	 * @param comment
	 * @param rid 卡id
	 * @param cid 会员卡id
	 * @param cnum 会员卡号
	 */
	public void makeAndBindPhysicalCard(UserData user,String cardName,String cardNo,String comment,int rid,int cid ,String cnum){
		// Creates a card and binds it in the same request by passing type 1 along with the member
		// card ids.
		this.makeOrBindPhysicalCard(user, cardName, cardNo, 1, comment, rid, cid, cnum);
	}
	
	/**
	 * 创建实体卡并绑卡
	 * @param user 用户信息
	 * @param cardName 卡名称
	 * @param cardNo 卡号
	 * @param type 0.只创建 1.创建并绑定
	 * @param comment 
	 * @param rid 卡id
	 * @param cid 会员卡id
	 * @param cnum 会员卡号
	 */
	public void makeOrBindPhysicalCard(final UserData user,final String cardName,final String cardNo,final int type,
			final String comment,final int rid,final int cid ,final String cnum){
		Thread thread = new Thread(){
			public void run() {
				try {
					String url = "http://api.service.example/API.ashx?REQ=Card_SetupPhysicalCard"+ CONSTANT_URL();
					JSONObject jsonUrl = new JSONObject();
					jsonUrl.put("Passport", user.getPassword() + user.getName());
					jsonUrl.put("pnum", cardNo);
					jsonUrl.put("pname", cardName);
					jsonUrl.put("t", type);
					jsonUrl.put("sRemark", comment);
					// The three binding fields are sent only for type 1, so the zero and empty
					// values that makePhysicalCard passes never reach the server.
					if(type==1){//绑卡
						jsonUrl.put("rid", rid);
						jsonUrl.put("cid", cid);
						jsonUrl.put("cnum", cnum);
					}
					try {
						url += URLEncoder.encode(jsonUrl.toString(),"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					MyJSONObject jo = getDataFromSer(url); //获取接口数据
					if(jo != null){
						int code = jo.getInt("code");
						if(code==1){
							int status = jo.getInt("status");
							if(status==1){
								// Only a successful create returns the new physical card's pid,
								// which the later update, delete, bind and unbind calls take as
								// their pid argument.
								int pid = jo.getInt("pid");
								Bundle bundle = new Bundle();
								bundle.putInt("pid", pid);//生成的实体卡
								dataListener.onDataFinish(BusinessDataListener.DONE_PHYSICALCARD_MAKE, null, bundle);
							}else{
								dataListener.onDataError( BusinessDataListener.ERROR_PHYSICALCARD_MAKE, null, null);
							}
						}else{
							dataListener.onDataError( BusinessDataListener.ERROR_PHYSICALCARD_MAKE, null, null);
						}
					}else{
						dataListener.onDataError( BusinessDataListener.ERROR_PHYSICALCARD_MAKE, "连接服务器失败,请重试...", null);
					}
				}catch (Exception e) {
					dataListener.onDataError( BusinessDataListener.ERROR_PHYSICALCARD_MAKE, null, null);
				}
			};
		};
		thread.start();
	}
	
	/**
	 * 修改实体卡
	 * @param user 用户信息
	 * @param cardName 卡名称
	 * @param cardNo 卡号
	 * @param pid 卡id
	 * @param comment 
	 */
	public void updatePhysicalCard(final UserData user,final String cardName,final String cardNo,final int pid,
			final String comment){
		// Edits the name, number and remark of an existing physical card identified by pid, and
		// reports success or failure without returning data.
		Thread thread = new Thread(){
			public void run() {
				try {
					String url = "http://api.service.example/API.ashx?REQ=Card_UpPhysicalCard"+ CONSTANT_URL();
					JSONObject jsonUrl = new JSONObject();
					jsonUrl.put("Passport", user.getPassword() + user.getName());
					jsonUrl.put("pnum", cardNo);
					jsonUrl.put("pname", cardName);
					jsonUrl.put("pid", pid);
					jsonUrl.put("sRemark", comment);
					try {
						url += URLEncoder.encode(jsonUrl.toString(),"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					MyJSONObject jo = getDataFromSer(url); //获取接口数据
					if(jo != null){
						int code = jo.getInt("code");
						if(code==1){
							int status = jo.getInt("status");
							if(status==1){
								dataListener.onDataFinish(BusinessDataListener.DONE_PHYSICALCARD_UPDATE, null, null);//更新物理卡
							}else{
								dataListener.onDataError( BusinessDataListener.ERROR_PHYSICALCARD_UPDATE, null, null);
							}
						}else{
							dataListener.onDataError( BusinessDataListener.ERROR_PHYSICALCARD_UPDATE, null, null);
						}
					}else{
						dataListener.onDataError( BusinessDataListener.ERROR_PHYSICALCARD_UPDATE, "连接服务器失败,请重试...", null);
					}
				}catch (Exception e) {
					dataListener.onDataError( BusinessDataListener.ERROR_PHYSICALCARD_UPDATE, null, null);
				}
			};
		};
		thread.start();
	}
	
	/**
	 * 删除实体卡
	 * @param user 用户信息
	 * @param pid 实体卡id
	 */
	public void DeletePhysicalCard(final UserData user,final int pid){
		// Removes the physical card identified by pid; the request differs from the unbind request
		// used by solutionPhysicalCard and reBindPhysicalCard.
		Thread thread = new Thread(){
			public void run() {
				try {
					String url = "http://api.service.example/API.ashx?REQ=Card_DeleteBind"+ CONSTANT_URL();
					JSONObject jsonUrl = new JSONObject();
					jsonUrl.put("Passport", user.getPassword() + user.getName());
					jsonUrl.put("pid", pid);
					try {
						url += URLEncoder.encode(jsonUrl.toString(),"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					MyJSONObject jo = getDataFromSer(url); //获取接口数据
					if(jo != null){
						int code = jo.getInt("code");
						if(code==1){
							int status = jo.getInt("status");
							if(status==1){
								dataListener.onDataFinish(BusinessDataListener.DONE_PHYSICALCARD_DELETE, null, null);//删除实体卡
							}else{
								dataListener.onDataError( BusinessDataListener.ERROR_PHYSICALCARD_DELETE, null, null);
							}
						}else{
							dataListener.onDataError( BusinessDataListener.ERROR_PHYSICALCARD_DELETE, null, null);
						}
					}else{
						dataListener.onDataError( BusinessDataListener.ERROR_PHYSICALCARD_DELETE, "连接服务器失败,请重试...", null);
					}
				}catch (Exception e) {
					dataListener.onDataError( BusinessDataListener.ERROR_PHYSICALCARD_DELETE, null, null);
				}
			};
		};
		thread.start();
	}
	
	/**
	 * 绑定实体卡 绑定
	 * @param user
	 * @param rid 卡id
	 * @param cid
	 * @param pid
	 * @param eNo
	 */
	public void BindPhysicalCard(final UserData user,final int rid,final int cid,final int pid,
			final String eNo){
		// Binds an existing physical card (pid) to a member card given by rid, cid and the member
		// number eNo, using the same request that reBindPhysicalCard sends second.
		Thread thread = new Thread(){
			public void run() {
				try {
					String url = "http://api.service.example/API.ashx?REQ=Card_CNBind"+ CONSTANT_URL();
					JSONObject jsonUrl = new JSONObject();
					jsonUrl.put("Passport", user.getPassword() + user.getName());
					jsonUrl.put("rid", rid);
					jsonUrl.put("cid", cid);
					jsonUrl.put("pid", pid);
					jsonUrl.put("cnum", eNo);
					try {
						url += URLEncoder.encode(jsonUrl.toString(),"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					MyJSONObject jo = getDataFromSer(url); //获取接口数据
					if(jo != null){
						int code = jo.getInt("code");
						if(code==1){
							int status = jo.getInt("status");
							if(status==1){
								dataListener.onDataFinish(BusinessDataListener.DONE_PHYSICALCARD_BIND, null, null);//绑定实体卡
							}else{
								dataListener.onDataError( BusinessDataListener.ERROR_PHYSICALCARD_BIND, null, null);
							}
						}else{
							dataListener.onDataError( BusinessDataListener.ERROR_PHYSICALCARD_BIND, null, null);
						}
					}else{
						dataListener.onDataError( BusinessDataListener.ERROR_PHYSICALCARD_BIND, "连接服务器失败,请重试...", null);
					}
				}catch (Exception e) {
					dataListener.onDataError( BusinessDataListener.ERROR_PHYSICALCARD_BIND, null, null);
				}
			};
		};
		thread.start();
	}
	
	/**
	 * 绑定实体卡 换绑：先解绑，再绑定
	 * @param user
	 * @param pid 实体卡id
	 * @param rid 卡id
	 * @param cid
	 * @param eNo
	 */
	public void reBindPhysicalCard(final UserData user,final int pid,final int rid,final int cid,
			final String eNo){
		// Runs two requests in order on one thread: it unbinds the physical card first, and binds
		// the new member card only if the unbind returned code 1 and status 1.
		Thread thread = new Thread(){
			public void run() {
				try {
					String url = "http://api.service.example/API.ashx?REQ=Card_SolutionBind"+ CONSTANT_URL();
					JSONObject jsonUrl = new JSONObject();
					jsonUrl.put("Passport", user.getPassword() + user.getName());
					jsonUrl.put("pid", pid);
					try {
						url += URLEncoder.encode(jsonUrl.toString(),"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					MyJSONObject jo = getDataFromSer(url); //获取接口数据
					if(jo != null){
						int code = jo.getInt("code");
						if(code==1){
							int status = jo.getInt("status");
							// The bind runs only after a successful unbind. If the bind then
							// fails, the unbind is not undone, so the physical card is left
							// unbound while the listener receives ERROR_PHYSICALCARD_REBIND.
							if(status==1){
								
								//换绑
								String url1 = "http://api.service.example/API.ashx?REQ=Card_CNBind"+ CONSTANT_URL();
								JSONObject jsonUrl1 = new JSONObject();
								jsonUrl1.put("Passport", user.getPassword() + user.getName());
								jsonUrl1.put("rid", rid);
								jsonUrl1.put("cid", cid);
								jsonUrl1.put("pid", pid);
								jsonUrl1.put("cnum", eNo);
								try {
									url1 += URLEncoder.encode(jsonUrl1.toString(),"UTF-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								MyJSONObject jo1 = getDataFromSer(url1); //获取接口数据
								if(jo1 != null){
									int code1 = jo1.getInt("code");
									if(code1==1){
										int status1 = jo1.getInt("status");
										if(status1==1){
											dataListener.onDataFinish(BusinessDataListener.DONE_PHYSICALCARD_REBIND, null, null);
										}else{
											dataListener.onDataError( BusinessDataListener.ERROR_PHYSICALCARD_REBIND, null, null);
										}
									}else{
										dataListener.onDataError( BusinessDataListener.ERROR_PHYSICALCARD_REBIND, null, null);
									}
								}else{
									dataListener.onDataError( BusinessDataListener.ERROR_PHYSICALCARD_REBIND, null, null);
								}
								
							}else{
								dataListener.onDataError( BusinessDataListener.ERROR_PHYSICALCARD_REBIND, null, null);
							}
						}else{
							dataListener.onDataError( BusinessDataListener.ERROR_PHYSICALCARD_REBIND, null, null);
						}
					}else{
						dataListener.onDataError( BusinessDataListener.ERROR_PHYSICALCARD_REBIND, "连接服务器失败,请重试...", null);
					}
				}catch (Exception e) {
					dataListener.onDataError( BusinessDataListener.ERROR_PHYSICALCARD_REBIND, null, null);
				}
			};
		};
		thread.start();
	}
	
	/**
	 * 绑定实体卡 解绑
	 * @param user
	 * @param pid
	 */
	public void solutionPhysicalCard(final UserData user,final int pid){
		// Unbinds the physical card identified by pid; it sends the same request as the first step
		// of reBindPhysicalCard.
		Thread thread = new Thread(){
			public void run() {
				try {
					String url = "http://api.service.example/API.ashx?REQ=Card_SolutionBind"+ CONSTANT_URL();
					JSONObject jsonUrl = new JSONObject();
					jsonUrl.put("Passport", user.getPassword() + user.getName());
					jsonUrl.put("pid", pid);
					
					try {
						url += URLEncoder.encode(jsonUrl.toString(),"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					MyJSONObject jo = getDataFromSer(url); //获取接口数据
					if(jo != null){
						int code = jo.getInt("code");
						if(code==1){
							int status = jo.getInt("status");
							if(status==1){
								dataListener.onDataFinish(BusinessDataListener.DONE_PHYSICALCARD_SOLUTION, null, null);//解绑实体卡
							}else{
								dataListener.onDataError( BusinessDataListener.ERROR_PHYSICALCARD_SOLUTION, null, null);
							}
						}else{
							dataListener.onDataError( BusinessDataListener.ERROR_PHYSICALCARD_SOLUTION, null, null);
						}
					}else{
						dataListener.onDataError( BusinessDataListener.ERROR_PHYSICALCARD_SOLUTION, "连接服务器失败,请重试...", null);
					}
				}catch (Exception e) {
					dataListener.onDataError( BusinessDataListener.ERROR_PHYSICALCARD_SOLUTION, null, null);
				}
			};
		};
		thread.start();
	}
	
	/**
	 * 查询优惠券状态
	 */
	public void getCardCouponState(){
		Thread thread = new Thread(){
			public void run() {
				String url = "http://api.service.example/API.ashx?REQ=CARD_LM"+ CONSTANT_URL();
				// Sends the same column request as cardColumnRequire, but with an empty JSON
				// object (no topnum), and reads only the Coupons string from the first list
				// element.
				JSONObject jsonUrl = new JSONObject();
				try {
					url += URLEncoder.encode(jsonUrl.toString(),"UTF-8");
					MyJSONObject jo = getDataFromSer(url); //获取接口数据
					if(jo != null){
						int code = jo.getInt("code");
						if(code==1){
							int status = jo.getInt("status");
							if(status==1){
								try {
									// A missing first element throws here. The exception is only
									// printed, so in that case the listener receives neither a
									// done nor an error callback.
									MyJSONObject js = (MyJSONObject)jo.getJSONArray("list").get(0);
									Bundle bundle = new Bundle();
									bundle.putString("Coupons", js.getString("Coupons")); //优惠券基本信息
									CardRuleData.COLUMN_RECEIVED = true;
									dataListener.onDataFinish(BusinessDataListener.DONE_COUPON_TAG,null,bundle);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}else{
								dataListener.onDataError( BusinessDataListener.ERROR_COUPON_TAG, null, null);
							}
						}else{
							dataListener.onDataError( BusinessDataListener.ERROR_COUPON_TAG, null, null);
						}
					}else{
						dataListener.onDataError( BusinessDataListener.ERROR_COUPON_TAG, null, null);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}
	
	/**
	 * 使用或作废优惠券
	 * @param mid 优惠券后台id
	 * @param user
	 * @param type
	 * 
	 */
	public void useOrDeleteCoupon(final String mid,final UserData user,final int type){
		Thread thread = new Thread(){
			public void run() {
				try {
					
					String url = "http://api.service.example/API.ashx?REQ=C_NewCouponEmploy"+ CONSTANT_URL();
					JSONObject jsonUrl = new JSONObject();
					jsonUrl.put("uid", user.getId());
					jsonUrl.put("Passport", user.getPassword() + user.getName());
					jsonUrl.put("cid", mid); //优惠券后台id
					jsonUrl.put("t", type); //用券类型，1代表已使用，2代表已作废
					
					// The done and error codes are chosen from type: 1 selects the use codes and 2
					// the discard codes. Any other type leaves both at 0, so the listener would
					// receive code 0.
					int returnDoneType = 0;
					int returnErrorType = 0;
					if(type ==1){//使用，1代表已使用
						returnDoneType = BusinessDataListener.DONE_COUPON_USE;
						returnErrorType = BusinessDataListener.ERROR_COUPON_USE;
					}else if(type ==2){//取消，2代表已作废
						returnDoneType = BusinessDataListener.DONE_COUPON_DEL;
						returnErrorType = BusinessDataListener.ERROR_COUPON_DEL;
					}
					try {
						url += URLEncoder.encode(jsonUrl.toString(),"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					MyJSONObject jo = getDataFromSer(url); //获取接口数据
					if(jo != null){
						int code = jo.getInt("code");
						if(code==1){
							int status = jo.getInt("status");
							// A status of 1 returns the use time in a bundle; 2 is a finish
							// without a bundle; 4 and 5 are errors that carry the status in a
							// bundle with a fixed message; any other status forwards the server's
							// codeMsg text.
							if(status==1){//使用成功
								
								Bundle bundle = new Bundle();
								bundle.putString("useTime", jo.getString("employDate"));//优惠券使用时间
								dataListener.onDataFinish(returnDoneType,null,bundle);
							}else if(status==2){
								dataListener.onDataFinish(returnDoneType,null,null); //取消
							}else if(status==4){//使用时间已过，不可以使用
								Bundle data = new Bundle();
								data.putInt("status", status);
								dataListener.onDataError(returnErrorType, "使用时间已过期", data);
							}else if(status==5){
								Bundle data = new Bundle();
								data.putInt("status", status);
								dataListener.onDataError(returnErrorType, "不要着急，使用时间未到！", data);
							}else{ 
								String message = jo.getString("codeMsg");
								dataListener.onDataError(returnErrorType, message, null);
							}
						}else{
							dataListener.onDataError( returnErrorType, jo.getString("codeMsg"), null);
						}
					}else{
						dataListener.onDataError( returnErrorType, "连接服务器失败,请重试...", null);
					}
				}catch (JSONException e) {
					// A parse failure always reports ERROR_COUPON_USE, even when the request was a
					// discard (type 2).
					dataListener.onDataError( BusinessDataListener.ERROR_COUPON_USE, null, null);
					e.printStackTrace();
				}
			};
			
		};
		thread.start();
	}
	
	/**
	 * 获取用户优惠券列表
	 * 
	 */
	public void getUserCouponList(final UserData user){
		Thread thread = new Thread(){
			public void run() {
				try {
					
					String url = "http://api.service.example/API.ashx?REQ=C_CouponsUserList"+ CONSTANT_URL();
					JSONObject jsonUrl = new JSONObject();
					jsonUrl.put("uid", user.getId());
					jsonUrl.put("Passport", user.getPassword() + user.getName());
					
					try {
						url += URLEncoder.encode(jsonUrl.toString(),"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					MyJSONObject jo = getDataFromSer(url); //获取接口数据
					if(jo != null){
						int code = jo.getInt("code");
						if(code==1){
							int status = jo.getInt("status");
							if(status==1){
								// Builds the user's coupon list from lower-case and mixed-case
								// keys that differ from setCouponData's, so this mapping is kept
								// inline instead of reusing that helper.
								JSONArray jArray = jo.getJSONArray("list");
								CouponData[] datas = new CouponData[jArray.length()];
								for(int i=0;i<jArray.length();i++){
									CouponData couponData = new CouponData();
									MyJSONObject mj = (MyJSONObject)jArray.get(i);
									couponData.setId(mj.getInt("c_id")); //优惠券编号
									couponData.setMaterialId(mj.getInt("CER_id")); //优惠券物理编号
									couponData.setCategory(mj.getString("TypeName")); //优惠券类别
									couponData.setName(mj.getString("C_Name")); //优惠券名称
									couponData.setStartTime(mj.getString("C_EStartTime"));
									couponData.setBigImageUrl(mj.getString("C_DETAIL_IMGSRC"));
									couponData.setSmallImageUrl(mj.getString("C_ImgSrc"));
									couponData.setUseTime(mj.getString("employDate"));
									couponData.setEndTime(mj.getString("C_EEndTime"));
									couponData.setStatus(mj.getInt("CER_Flag")); //0代表未使用，1代表已使用，2代表已作废
									couponData.setCouponNum(mj.getString("number"));
									
									JSONArray jArrayContent = mj.getJSONArray("C_CONTENTBAK");
									StringBuilder stringBuilder = new StringBuilder();
									if(jArrayContent!=null){
										for(int j=0;j<jArrayContent.length();j++){
											MyJSONObject cj = (MyJSONObject)jArrayContent.get(j);
											String content;
											// Both branches append the same text, so every entry
											// ends with a newline whatever the array length:
											// entries "a" and "b" give "a\nb\n", and a single "a"
											// gives "a\n".
											if(jArrayContent.length()>1){
												content = cj.getString("contentbak")+"\n";
											}else{
												content = cj.getString("contentbak")+"\n";
											}
											stringBuilder.append(content);
										}
									}
									couponData.setContent(stringBuilder.toString());
									
									JSONArray jArrayRemark = mj.getJSONArray("C_REMARKBAK");
									StringBuilder stringBuilderRemark = new StringBuilder();
									if(jArrayRemark!=null){
										for(int j=0;j<jArrayRemark.length();j++){
											MyJSONObject cj = (MyJSONObject)jArrayRemark.get(j);
											String content;
											if(jArrayRemark.length()>1){
												content = cj.getString("remarkbak")+"\n";
											}else{
												content = cj.getString("remarkbak")+"\n";
											}
											stringBuilderRemark.append(content);
										}
									}
									couponData.setRemark(stringBuilderRemark.toString());
									datas[i] = couponData;
								}
								BusinessDataList bData = new BusinessDataList();
								bData.setDatas(datas);
								// Uses the same DONE_COUPON_GET code as applyCoupon's success, so
								// a listener handling both must know which request it made.
								dataListener.onDataFinish(BusinessDataListener.DONE_COUPON_GET,bData,null);
							}else{
								dataListener.onDataError( BusinessDataListener.ERROR_COUPON_GET, null, null);
							}
						}else{
							dataListener.onDataError( BusinessDataListener.ERROR_COUPON_GET, jo.getString("codeMsg"), null);
						}
					}else{
						dataListener.onDataError( BusinessDataListener.ERROR_COUPON_GET, "连接服务器失败,请重试...", null);
					}
				}catch (JSONException e) {
					dataListener.onDataError( BusinessDataListener.ERROR_COUPON_GET, null, null);
					e.printStackTrace();
				}
			};
			
		};
		thread.start();
	}
	
	/**
	 * 申请优惠券
	 * @param cid 优惠券id
	 * @param user
	 * 
	 */
	public void applyCoupon(final String cid,final UserData user){
		Thread thread = new Thread(){
			public void run() {
				try {
					
					String url = "http://api.service.example/API.ashx?REQ=C_CouponGet"+ CONSTANT_URL();
					JSONObject jsonUrl = new JSONObject();
					jsonUrl.put("uid", user.getId());
					jsonUrl.put("Passport", user.getPassword() + user.getName());
					jsonUrl.put("cid", cid);
					
					try {
						url += URLEncoder.encode(jsonUrl.toString(),"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					MyJSONObject jo = getDataFromSer(url); //获取接口数据
					if(jo != null){
						int code = jo.getInt("code");
						if(code==1){
							int status = jo.getInt("status");
							// On success, the reply's top-level fields describe the one coupon
							// just obtained, including both remaining counts, and they are wrapped
							// as a one-element array.
							if(status==1){//领券成功
								CouponData[] datas = new CouponData[1];
								CouponData couponData = new CouponData();
								couponData.setTotalSurplus(jo.getInt("TotalSurplus"));
								couponData.setPersonSurplus(jo.getInt("PersonSurplus"));
								couponData.setCouponNum(jo.getString("NoNum")); //优惠券编号
								couponData.setMaterialId(jo.getInt("ID")); //优惠券物理编号
								datas[0] = couponData;
								BusinessDataList bData = new BusinessDataList();
								bData.setDatas(datas);
								dataListener.onDataFinish(BusinessDataListener.DONE_COUPON_GET,bData,null);
							}else if(status==-1){ //用完了
								Bundle data = new Bundle();
								data.putInt("status", status);
								data.putInt("TotalSurplus", jo.getInt("TotalSurplus"));
								data.putInt("PersonSurplus", jo.getInt("PersonSurplus"));
								dataListener.onDataError( BusinessDataListener.ERROR_COUPON_GET, null, data);
							}else if(status==-6){ //已领用
								Bundle data = new Bundle();
								data.putInt("status", status);
								dataListener.onDataError( BusinessDataListener.ERROR_COUPON_GET, null, data);
							}else{
								Bundle data = new Bundle();
								data.putInt("status", status);
								dataListener.onDataError( BusinessDataListener.ERROR_COUPON_GET, null, data);
							}
						}else{
							dataListener.onDataError( BusinessDataListener.ERROR_COUPON_GET, jo.getString("codeMsg"), null);
						}
					}else{
						dataListener.onDataError( BusinessDataListener.ERROR_COUPON_GET, "连接服务器失败,请重试...", null);
					}
				}catch (JSONException e) {
					dataListener.onDataError( -1021, null, null);
					e.printStackTrace();
				}
			};
			
		};
		thread.start();
	}
	
	/**
	 * 登陆后获取优惠券列表
	 * 
	 */
	public void requireCouponListByLogin(final String rid,final UserData user){
		// Same request as requireCouponList, but adds uid and Passport so the server can answer
		// for this user.
		getCouponList(rid, user);
	}
	
	/**
	 * 获取优惠券列表
	 * 
	 */
	public void requireCouponList(final String rid){
		// Anonymous variant: with a null user, getCouponList leaves uid and Passport out of the
		// request.
		getCouponList(rid, null);
	}
	
	/**
	 * 获取优惠券接口
	 * 
	 */
	private void getCouponList(final String rid,final UserData user){
		Thread thread = new Thread(){
			public void run() {
				try {
					String url = "http://api.service.example/API.ashx?REQ=C_CouponsList"+ CONSTANT_URL();
					JSONObject jsonUrl = new JSONObject();
					// The rid goes to the server as a string, but each coupon's rid is set later
					// with Integer.valueOf, so rid must be a decimal integer string; anything else
					// throws NumberFormatException, which the JSONException catch does not handle.
					jsonUrl.put("rid", rid);
					if(user!=null){
						jsonUrl.put("uid", user.getId());
						jsonUrl.put("Passport", user.getPassword() + user.getName());
					}
					
					try {
						url += URLEncoder.encode(jsonUrl.toString(),"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					MyJSONObject jo = getDataFromSer(url); //获取接口数据
					if(jo != null){
						int code = jo.getInt("code");
						if(code==1){
							int status = jo.getInt("status");
							if(status==1){
								JSONArray jArray = jo.getJSONArray("list");
								CouponData[] datas = new CouponData[jArray.length()];
								for(int i=0;i<jArray.length();i++){
									CouponData couponData = new CouponData();
									MyJSONObject mj = (MyJSONObject)jArray.get(i);
									setCouponData(couponData, mj);
									couponData.setRid(Integer.valueOf(rid));
									datas[i] = couponData;
								}
								BusinessDataList bData = new BusinessDataList();
								bData.setDatas(datas);
								dataListener.onDataFinish(BusinessDataListener.DONE_COUPON_INFO,bData,null);
							}else{
								dataListener.onDataError( 1018, null, null);
							}
						}else{
							dataListener.onDataError( BusinessDataListener.ERROR_COUPON_INFO, null, null);
						}
					}else{
						dataListener.onDataError( BusinessDataListener.ERROR_COUPON_INFO, "连接服务器失败,请重试...", null);
					}
				}catch (JSONException e) {
					dataListener.onDataError( BusinessDataListener.ERROR_COUPON_INFO, null, null);
					e.printStackTrace();
				}
			};
			
		};
		thread.start();
	}
	
	/**
	 * 卡浏览痕迹记录
	 * @param uid
	 * @param rid
	 */
	public void cardBrowseMark(final int uid,final int rid){
		// Records a card view for rid and uid. The reply is ignored and no listener callback is
		// ever made, whatever the outcome.
		Thread thread = new Thread(){
			public void run() {
				try {
					String url = "http://api.service.example/API.ashx?REQ=CARD_DETAIL"+ CONSTANT_URL();
					JSONObject jsonUrl = new JSONObject();
					jsonUrl.put("rid", rid);
					jsonUrl.put("uid", uid);
					try {
						url += URLEncoder.encode(jsonUrl.toString(),"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					getDataFromSer(url); //获取接口数据
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
		
	}
	
	/**
	 * 将卡放入收藏列表
	 * @param rid
	 * @param user
	 */
	public void addCard2Fav(final int rid,final UserData user){
		Thread thread = new Thread(){
			public void run() {
				try {
					String url = "http://api.service.example/API.ashx?REQ=COLLECT_ADD"+ CONSTANT_URL();
					JSONObject jsonUrl = new JSONObject();
					jsonUrl.put("rid", rid);
					jsonUrl.put("uid", user.getId());
					jsonUrl.put("Passport", user.getPassword() + user.getName());
					try {
						url += URLEncoder.encode(jsonUrl.toString(),"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					MyJSONObject jo = getDataFromSer(url); //获取接口数据
					if(jo != null){
						int code = jo.getInt("code");//接口通信是否正常
						if(code==1){
							int status = jo.getInt("status");
							if(status==1){//1代表收藏成功
								// Builds the saved card from the first element of "list" and marks
								// it as favourite whatever the server says; Isdated 0 means not
								// expired, and any other value means expired.
								CardRealData card = new CardRealData();
								MyJSONObject mj = (MyJSONObject)jo.getJSONArray("list").get(0);
								card.setId(mj.getInt("EKID"));
								card.setRid(mj.getInt("EK_KID"));
								card.setCardNO(mj.getString("EK_NUMBER"));
								card.setLevel(mj.getInt("EK_Level"));
								card.setFav(true);
								card.setStartTime(mj.getString("EK_StartTime"));
								card.setEndTime(mj.getString("EK_EndTime"));
								
								int expired = mj.getInt("Isdated");//判断是否过期，0代表未过期
								if(expired==0){
									card.setExpired(false);
								}else{
									card.setExpired(true);
								}
								
								card.setMemo(mj.getString("EK_Remark"));
								CardRealData[] cards = {card};
								BusinessDataList dataList = new BusinessDataList();
								dataList.setDatas(cards);
								dataListener.onDataFinish(BusinessDataListener.DONE_CARD_FAV_ADD,dataList,null);
								
							}else if(status == -1){
								dataListener.onDataError( BusinessDataListener.ERROR_CARD_FAV_ADD, "您已经收藏过此会员卡", null);
							}else if(status == -2){
								dataListener.onDataError( BusinessDataListener.ERROR_CARD_FAV_ADD, "不存在此会员卡，无法收藏", null);
							}else{
								dataListener.onDataError( BusinessDataListener.ERROR_CARD_FAV_ADD, "收藏会员卡失败", null);
							}
						}else{
							dataListener.onDataError( BusinessDataListener.ERROR_CARD_FAV_ADD,"添加收藏,"+jo.getString("codeMsg"), null);
						}
					}else{
						dataListener.onDataError( BusinessDataListener.ERROR_CARD_FAV_ADD,"添加收藏,连接服务器失败,请重试...", null);
					}
				}catch (JSONException e) {
					dataListener.onDataError( BusinessDataListener.ERROR_CARD_FAV_ADD,"添加收藏,数据解析出错,请重试...", null);
					e.printStackTrace();
				}
			};
		};
		thread.start();
	}
	
	/**
	 * 从收藏列表中取消卡
	 * @param cid
	 * @param user
	 */
	public void delCardFav(final int cid,final UserData user){
		Thread thread = new Thread(){
			public void run() {
				try {
					String url = "http://api.service.example/API.ashx?REQ=COLLECT_CANCEL"+ CONSTANT_URL();
					JSONObject jsonUrl = new JSONObject();
					jsonUrl.put("cid", cid);
					jsonUrl.put("uid", user.getId());
					jsonUrl.put("Passport", user.getPassword() + user.getName());
					try {
						url += URLEncoder.encode(jsonUrl.toString(),"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					MyJSONObject jo = getDataFromSer(url); //获取接口数据
					if(jo != null){
						int code = jo.getInt("code");
						if(code==1){
							int status = jo.getInt("status");
							if(status==1){//1代表取消收藏成功
								
								Bundle bundle = new Bundle();
								bundle.putInt("CID", cid);
								dataListener.onDataFinish(BusinessDataListener.DONE_CARD_FAV_CANCEL,null,bundle);
							}else{
								dataListener.onDataError( BusinessDataListener.ERROR_CARD_FAV_CANCEL,"取消收藏失败", null);
							}
						}else{
							dataListener.onDataError( BusinessDataListener.ERROR_CARD_FAV_CANCEL,"取消收藏,"+jo.getString("codeMsg"), null);
						}
					}else{
						dataListener.onDataError( BusinessDataListener.ERROR_CARD_FAV_CANCEL,"取消收藏,连接服务器失败,请重试...", null);
					}
				}catch (JSONException e) {
					dataListener.onDataError( BusinessDataListener.ERROR_CARD_FAV_CANCEL,"取消收藏,数据解析出错,请重试...", null);
					e.printStackTrace();
				}
			};
		};
		thread.start();
	}
	
	/**
	 * 使用会员卡 根据会员卡id查询
	 * @param rid
	 * @param user
	 */
	public void useCard(final int rid,final UserData user){
		Thread thread = new Thread(){
			public void run() {
				try {
					String url = "http://api.service.example/API.ashx?REQ=CARD_USE"+ CONSTANT_URL();
					JSONObject jsonUrl = new JSONObject();
					jsonUrl.put("rid", rid);
					jsonUrl.put("uid", user.getId());
					jsonUrl.put("Passport", user.getPassword() + user.getName());
					try {
						url += URLEncoder.encode(jsonUrl.toString(),"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					MyJSONObject jo = getDataFromSer(url); //获取接口数据
					if(jo != null){
						int code = jo.getInt("code");//接口通信是否正常
						if(code==1){
							int status = jo.getInt("status");
							// Only status 1 produces a callback; any other status with code 1 ends
							// the thread with no done or error notice.
							if(status==1){//会员卡使用成功，则返回会员卡信息
								CardRealData card = new CardRealData();
								MyJSONObject mj = (MyJSONObject)jo.getJSONArray("list").get(0);
								card.setId(mj.getInt("EKID"));
								card.setRid(mj.getInt("EK_KID"));
								card.setCardNO(mj.getString("EK_NUMBER"));
								card.setLevel(mj.getInt("EK_Level"));
								// Favourite is forced to true here, as in addCard2Fav, while
								// activeCard and autoActiveCards read EK_IsFav from the reply.
								card.setFav(true);
								card.setStartTime(mj.getString("EK_StartTime"));
								card.setEndTime(mj.getString("EK_EndTime"));
								
								int expired = mj.getInt("Isdated");//判断是否过期，0代表未过期
								if(expired==0){
									card.setExpired(false);
								}else{
									card.setExpired(true);
								}
								
								card.setMemo(mj.getString("EK_Remark"));
								CardRealData[] cards = {card};
								BusinessDataList dataList = new BusinessDataList();
								dataList.setDatas(cards);
								dataListener.onDataFinish(BusinessDataListener.DONE_CARD_USE,dataList,null);
								
							}
						}else{
							dataListener.onDataError( BusinessDataListener.ERROR_CARD_USE,"使用会员卡失败," + jo.getString("codeMsg"), null);
						}
					}else{
						dataListener.onDataError( BusinessDataListener.ERROR_CARD_USE,"使用会员卡失败,连接服务器失败,请重试...", null);
					}
				}catch (JSONException e) {
					dataListener.onDataError( BusinessDataListener.ERROR_CARD_USE,"使用会员卡失败,数据解析出错,请重试...", null);
					e.printStackTrace();
				}
			};
		};
		thread.start();
	}
	
	/**
	 * 提交用户浏览痕迹
	 * @param userId
	 * @param userName
	 * @param pwd
	 * @param useTrack
	 */
	public void postCardUserTrack(final int userId,final String userName,final String pwd,final String useTrack){
		
		Thread thread = new Thread(){
			public void run() {
				try {
					// The only POST request in this class: CONSTANT_URL_POST builds the address,
					// and the JSON travels as form field "p" rather than in the query string.
					String url = "http://api.service.example/API.ashx?REQ=CARD_BATCHUSE"+ CONSTANT_URL_POST();
					JSONObject jsonUrl = new JSONObject();
					jsonUrl.put("uid", userId);
					// Takes the user id, name and password as separate values instead of a
					// UserData, but builds Passport the same way: password followed by name.
					jsonUrl.put("Passport", pwd + userName);
					jsonUrl.put("rlist", useTrack);
					List<NameValuePair> params = new ArrayList<NameValuePair>(1);
					params.add(new BasicNameValuePair("p", jsonUrl.toString()));
					
					MyJSONObject jo = getDataFromSer(url,params); //获取接口数据
					if(jo != null){
						int code = jo.getInt("code");//接口通信是否正常
						// Success is judged by code alone; no status field is read for this
						// request.
						if(code==1){//上传用户浏览痕迹成功
							dataListener.onDataFinish(BusinessDataListener.DONE_CARD_USE_TRACK_UPDATE,null,null);
						}else{
							dataListener.onDataError( BusinessDataListener.ERROR_CARD_USE_TRACK_UPDATE,null, null);
						}
					}else{
						dataListener.onDataError( BusinessDataListener.ERROR_CARD_USE_TRACK_UPDATE,null, null);
					}
				}catch (JSONException e) {
					dataListener.onDataError( BusinessDataListener.ERROR_CARD_USE_TRACK_UPDATE,null, null);
					e.printStackTrace();
				}
			};
		};
		thread.start();
		
	}
	
	/**
	 * 激活卡 根据会员卡id查询
	 * @param rid
	 * @param activeCode
	 * @param user
	 */
	public void activeCard(final int rid,final String activeCode,final UserData user){
		Thread thread = new Thread(){
			public void run() {
				try {
					String url = "http://api.service.example/API.ashx?REQ=CARD_ACTIVATION"+ CONSTANT_URL();
					JSONObject jsonUrl = new JSONObject();
					jsonUrl.put("rid", rid);
					jsonUrl.put("uid", user.getId());
					// An empty code leaves actnum out. A null code also ends up without actnum,
					// because "".equals(null) is false and JSONObject.put with a null value
					// removes the key instead of storing it.
					if(!"".equals(activeCode)){
						jsonUrl.put("actnum", activeCode); //激活码，如果不用激活码激活，则不需要传
					}
					jsonUrl.put("Passport", user.getPassword() + user.getName());
					try {
						url += URLEncoder.encode(jsonUrl.toString(),"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					MyJSONObject jo = getDataFromSer(url); //获取接口数据
					if(jo != null){
						int code = jo.getInt("code");//接口通信是否正常
						if(code==1){
							int status = jo.getInt("status");
							if(status==1){//会员卡激活成功，则返回会员卡信息
								BusinessDataList dataList = new BusinessDataList();
								CardRealData[] rCards = new CardRealData[1];
								CardRealData realCard = new CardRealData();
								Bundle data = new Bundle();
								// The reply's pnum is passed along in the bundle next to the
								// activated card, which is read from the "card" array rather than
								// "list".
								data.putString("pnum", jo.getString("pnum"));
								
								MyJSONObject mj = (MyJSONObject)jo.getJSONArray("card").get(0);
								realCard.setId(mj.getInt("EKID"));
								realCard.setRid(mj.getInt("EK_KID"));
								realCard.setCardNO(mj.getString("EK_NUMBER"));
								realCard.setLevel(mj.getInt("EK_Level"));
								
								if(mj.getInt("EK_IsFav")==1){
									realCard.setFav(true);
								}else{
									realCard.setFav(false);
								}
								
								int expired = mj.getInt("Isdated"); //1代表已经过期，0代表未过，和返回status值不同
								if(expired==0){
									realCard.setExpired(false); //未过期
								}else{
									realCard.setExpired(true);
								}
								
								realCard.setStartTime(mj.getString("EK_StartTime"));
								realCard.setEndTime(mj.getString("EK_EndTime"));
								realCard.setMemo(mj.getString("EK_Remark"));
								rCards[0] = realCard;
								dataList.setDatas(rCards);
								dataListener.onDataFinish(BusinessDataListener.DONE_CARD_ACTIVE,dataList,data);
							}else if(status == -1){
								dataListener.onDataError( BusinessDataListener.ERROR_CARD_ACTIVE,"没有此会员卡,激活失败", null);
							}else if(status == -2){
								dataListener.onDataError( BusinessDataListener.ERROR_CARD_ACTIVE,"此会员卡已经激活过", null);
							}else if(status == -3){
								dataListener.onDataError( BusinessDataListener.ERROR_CARD_ACTIVE,"需要输入激活码,激活失败", null);
							}else if(status == -4){
								dataListener.onDataError( BusinessDataListener.ERROR_CARD_ACTIVE,"激活码无效,激活失败", null);
							}else if(status == -5){
								dataListener.onDataError( BusinessDataListener.ERROR_CARD_ACTIVE,"激活名额数量已满，需等再次发放，激活失败", null);
							}else if(status == -6){
								dataListener.onDataError( BusinessDataListener.ERROR_CARD_UNCOOPER,"未合作商家，无法激活会员卡", null);
							}else if(status == -7){
								dataListener.onDataError( BusinessDataListener.ERROR_CARD_INVALIDE,"会员卡已经作废,激活失败", null);
							}else if(status == -8){
								dataListener.onDataError( BusinessDataListener.ERROR_CARD_EXPIRED,"会员卡已过期，请先去商家处续卡，才能激活", null);
							}else if(status == -9){
								dataListener.onDataError( BusinessDataListener.ERROR_CARD_ACTIVE,"会员卡有效期尚未正式开始", null);
							}else{
								dataListener.onDataError( BusinessDataListener.ERROR_CARD_ACTIVE,"激活会员卡失败", null);
							}
						}else{
							dataListener.onDataError( BusinessDataListener.ERROR_CARD_ACTIVE,"激活会员卡失败,"+jo.getString("codeMsg"), null);
						}
					}else{
						dataListener.onDataError( BusinessDataListener.ERROR_CARD_ACTIVE,"激活会员卡失败,连接服务器失败,请重试...", null);
					}
				}catch (JSONException e) {
					dataListener.onDataError( BusinessDataListener.ERROR_CARD_ACTIVE,"激活会员卡失败,数据解析出错,请重试...", null);
					e.printStackTrace();
				}
			};
		};
		thread.start();
	}
	
	//优惠券\活动报名接口
	public void getCouponsOrActivity(final int type,final UserData user,final int id){
		Thread thread = new Thread(){
			public void run() {
				try {
					String url = "http://api.service.example/API.ashx?REQ=S_CouponsOrActivity"+ CONSTANT_URL();
					JSONObject jsonUrl = new JSONObject();
					jsonUrl.put("t", type); //0优惠券，1活动
					jsonUrl.put("id",id);  //活动id
					// An empty Passport is sent when there is no user or when either the password
					// or the name is null, so this request also works for anonymous users.
					if(user!=null){
						if(user.getPassword()==null||user.getName()==null){
							jsonUrl.put("Passport", "");
						}else{
							jsonUrl.put("Passport", user.getPassword() + user.getName());
						}
					}else{
						jsonUrl.put("Passport", "");
					}
					try {
						url += URLEncoder.encode(jsonUrl.toString(),"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					MyJSONObject jo = getDataFromSer(url); //获取接口数据
					if(jo != null){
						int code = jo.getInt("code");//接口通信是否正常
						if(code==1){
							int status = jo.getInt("status");//返回状态 1 成功，0失败
							// Flag is read before status is checked, so it must be present even in
							// failing replies; only the status-0 branch then uses it, to choose a
							// message.
							int activeType = jo.getInt("Flag");//活动类型（Flag）=1仅执行优惠券的业务，=0表示无活动，=2执行活动列表（会员卡），=3执行活动列表（仅图文信息），=4表示优惠券包下还有几次活动
							if(status==1){//请求成功
								// For coupons (type 0) the Flag value is ignored and the list
								// always goes through setCouponData.
								if(type==0){//优惠券
									JSONArray jArray = jo.getJSONArray("list");
									CouponData[] datas = new CouponData[jArray.length()];
									for(int i=0;i<jArray.length();i++){
										CouponData couponData = new CouponData();
										MyJSONObject mj = (MyJSONObject)jArray.get(i);
										setCouponData(couponData, mj);
										datas[i] = couponData;
									}
									BusinessDataList msgList = new BusinessDataList();
									msgList.setDatas(datas);
									dataListener.onDataFinish(BusinessDataListener.DONE_COUPON_INFO_SINGLE, msgList, null);
								}else if(type==1){//活动
									// Flags 1 and 3 share one parser for image-and-text activities
									// and differ only in the done code: 1 gives DONE_ACTIVE_APPLY
									// and 3 gives DONE_ACTIVE_IMGTXT.
									if(activeType == 1||activeType == 3){
										JSONArray jArray = jo.getJSONArray("list");
										ActiveImgTxt[] datas = new ActiveImgTxt[jArray.length()];
										for(int i=0;i<jArray.length();i++){
											ActiveImgTxt activeData = new ActiveImgTxt();
											MyJSONObject mj = (MyJSONObject)jArray.get(i);
											activeData.setApplyNo(mj.getInt("c")); //0不可以报名，1可以报名有输入表单，2可以报名直接报名
											activeData.setId(mj.getInt("act_id"));
											activeData.setName(mj.getString("act_name"));
											activeData.setStartTime(mj.getString("act_starttime"));
											activeData.setEndTime(mj.getString("act_endtime"));
											activeData.setContent(mj.getString("act_intro"));
											activeData.setUrl(mj.getString("act_Img"));
											datas[i] = activeData;
										}
										BusinessDataList msgList = new BusinessDataList();
										msgList.setDatas(datas);
										int returnType = 0;
										if(activeType==1){
											returnType=BusinessDataListener.DONE_ACTIVE_APPLY;
										}else{
											returnType=BusinessDataListener.DONE_ACTIVE_IMGTXT;
										}
										dataListener.onDataFinish(returnType, msgList, null);
									}else if(activeType == 2){
										JSONArray jArray = jo.getJSONArray("list");
										ActiveCard[] datas = new ActiveCard[jArray.length()];
										for(int i=0;i<jArray.length();i++){
											ActiveCard activeData = new ActiveCard();
											MyJSONObject mj = (MyJSONObject)jArray.get(i);
											activeData.setId(mj.getInt("act_id"));
											activeData.setName(mj.getString("act_name"));
											activeData.setStartTime(mj.getString("act_starttime"));
											activeData.setEndTime(mj.getString("act_endtime"));
											activeData.setContent(mj.getString("act_intro"));
											activeData.setUrl(mj.getString("act_Img"));
											
											// Each activity has its own nested "list" of member
											// cards, and only the card id and small colour picture
											// are kept per card.
											JSONArray jArrayItem = mj.getJSONArray("list");//会员卡列表
											List<ActiveCardItem> datasItem = new ArrayList<ActiveCardItem>();
											for(int j=0;j<jArrayItem.length();j++){
												ActiveCardItem activeCardItem = new ActiveCardItem();
												MyJSONObject itemJson = (MyJSONObject)jArrayItem.get(j);
												activeCardItem.setCardId(itemJson.getInt("kid"));
												activeCardItem.setUrl(itemJson.getString("K_ColorBerPic"));
												datasItem.add(activeCardItem);
											}
											activeData.setActiveCardItems(datasItem);
											datas[i] = activeData;
										}
										BusinessDataList msgList = new BusinessDataList();
										msgList.setDatas(datas);
										dataListener.onDataFinish(BusinessDataListener.DONE_GET_ACTIVE_CARD, msgList, null);
									}else if(activeType == 4){
										JSONArray jArray = jo.getJSONArray("list");
										ActiveCoupon[] datas = new ActiveCoupon[jArray.length()];
										for(int i=0;i<jArray.length();i++){
											ActiveCoupon activeData = new ActiveCoupon();
											MyJSONObject mj = (MyJSONObject)jArray.get(i);
											activeData.setName(mj.getString("act_name"));
											activeData.setStartTime(mj.getString("act_starttime"));
											activeData.setEndTime(mj.getString("act_endtime"));
											activeData.setContent(mj.getString("act_intro"));
											activeData.setUrl(mj.getString("act_Img"));
											
											// Each coupon-pack activity nests a coupon list parsed
											// with setCouponData, so these coupons get the same
											// fields as the type-0 path.
											JSONArray jArrayItem = mj.getJSONArray("list");//优惠券列表
											List<CouponData> datasItem = new ArrayList<CouponData>();
											for(int j=0;j<jArrayItem.length();j++){
												CouponData couponData = new CouponData();
												MyJSONObject itemJson = (MyJSONObject)jArrayItem.get(j);
												setCouponData(couponData,itemJson);
												datasItem.add(couponData);
											}
											activeData.setCouponDatas(datasItem);
											datas[i] = activeData;
										}
										BusinessDataList msgList = new BusinessDataList();
										msgList.setDatas(datas);
										dataListener.onDataFinish(BusinessDataListener.DONE_GET_ACTIVE_COUPON,msgList, null);
									}
								}
								
							}else if(status==0){ 
								// A message is supplied only when status is 0 and Flag is 0; for
								// any other type or Flag, the status-1 path above ends without a
								// callback.
								String message = null;
								if(activeType == 0){
									message = "不可跳转详情";
								}
								dataListener.onDataError(BusinessDataListener.ERROR_GET_COUPONSORACTIVE,message,null);
							}else{
								dataListener.onDataError(BusinessDataListener.ERROR_GET_COUPONSORACTIVE,null,null);
							}
						}else{
							dataListener.onDataError(BusinessDataListener.ERROR_GET_COUPONSORACTIVE,jo.getString("codeMsg"),null);
						}
					}else{
						dataListener.onDataError(BusinessDataListener.ERROR_GET_COUPONSORACTIVE,"连接服务器失败,请重试...",null);
					}
				}catch (JSONException e) {
					dataListener.onDataError(BusinessDataListener.ERROR_GET_COUPONSORACTIVE,"数据解析出错,请重试...",null);
					e.printStackTrace();
				}
			};
		};
		thread.start();
	}
	
	/**
	 * Maps one coupon object from the upper-case key set shared by getCouponList and
	 * getCouponsOrActivity. Any JSONException propagates to the caller, which reports its own
	 * error code.
	 */
	private void setCouponData(CouponData couponData,MyJSONObject mj) throws JSONException{
		
		couponData.setId(mj.getInt("C_ID"));
		couponData.setName(mj.getString("C_NAME")); //优惠券名称
		couponData.setCategory(mj.getString("TypeName")); //优惠券类别
		// Two time pairs are kept: C_STARTTIME and C_ENDTIME go to the e-prefixed fields, and
		// C_EStartTime and C_EEndTime go to the plain start and end times.
		couponData.seteStartTime(mj.getString("C_STARTTIME"));
		couponData.seteEndTime(mj.getString("C_ENDTIME"));
		couponData.setStartTime(mj.getString("C_EStartTime"));
		couponData.setEndTime(mj.getString("C_EEndTime"));
		couponData.setSmallImageUrl(mj.getString("C_IMGSRC"));//优惠券小图
		couponData.setBigImageUrl(mj.getString("C_DETAIL_IMGSRC")); //优惠券详情大图
		
		JSONArray jArrayContent = mj.getJSONArray("C_CONTENTBAK");//优惠券内容
		StringBuilder stringBuilder = new StringBuilder();
		if(jArrayContent!=null){
			for(int j=0;j<jArrayContent.length();j++){
				MyJSONObject cj = (MyJSONObject)jArrayContent.get(j);
				String content;
				// As in getUserCouponList, both branches are the same, so each content line ends
				// with a newline: two entries "x" and "y" become "x\ny\n".
				if(jArrayContent.length()>1){
					content = cj.getString("contentbak")+"\n";
				}else{
					content = cj.getString("contentbak")+"\n";
				}
				stringBuilder.append(content);
			}
		}
		couponData.setContent(stringBuilder.toString());
		
		JSONArray jArrayRemark = mj.getJSONArray("C_REMARKBAK"); //优惠券备注
		StringBuilder stringBuilderRemark = new StringBuilder();
		if(jArrayRemark!=null){
			for(int j=0;j<jArrayRemark.length();j++){
				MyJSONObject cj = (MyJSONObject)jArrayRemark.get(j);
				String content;
				if(jArrayRemark.length()>1){
					content = cj.getString("remarkbak")+"\n";
				}else{
					content = cj.getString("remarkbak")+"\n";
				}
				stringBuilderRemark.append(content);
			}
		}
		couponData.setRemark(stringBuilderRemark.toString());
		couponData.setType(mj.getInt("C_TYPE")); //1代表新券，2代表老券，3代表报名类型券
		couponData.setPersonSurplus(mj.getInt("C_PERSONSURPLUS")); //优惠券个人剩余数量
		couponData.setTotalSurplus(mj.getInt("C_TOTALSURPLUS")); //优惠券总剩余数量
		couponData.setCouponType(mj.getInt("C_Status"));//收集或者领取，0收集
	}
	
	/**
	 * 获取消息列表
	 */
	public void getMsg(final UserData user){
		Thread thread = new Thread(){
			public void run() {
				try {
					String url = "http://api.service.example/API.ashx?REQ=S_Card_Msg"+ CONSTANT_URL();
					JSONObject jsonUrl = new JSONObject();
					jsonUrl.put("uid", user.getId());
					jsonUrl.put("Passport", user.getPassword() + user.getName());
					try {
						url += URLEncoder.encode(jsonUrl.toString(),"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					MyJSONObject jo = getDataFromSer(url); //获取接口数据
					if(jo != null){
						int code = jo.getInt("code");
						if(code==1){
							int status = jo.getInt("status");
							if(status==1){
								JSONArray jArray = jo.getJSONArray("list");
								MessageData[] datas = new MessageData[jArray.length()];
								for(int i=0;i<jArray.length();i++){
									MessageData msg = new MessageData();
									MyJSONObject mj = (MyJSONObject)jArray.get(i);
									// Each message starts unread and is tagged with the requesting
									// user's id, so the listener can store it per user.
									msg.setContent(mj.getString("MCS_CONTENT"));
									msg.setRead(0);
									msg.setSender(mj.getString("M_STORENAME"));
									msg.setSendTime(mj.getString("MCS_CREATETIME"));
									msg.setTitle(mj.getString("MCS_TITLE"));
									msg.setType(mj.getInt("MCS_TYPE"));
									msg.setOwnerID(user.getId());
									int infoType = mj.getInt("MCS_SKIPTYPE");
									msg.setInfoType(infoType);
									// The jump flag is a string either way: the skip URL for link
									// types, or the numeric type id turned into text, for example
									// 42 becomes "42".
									if(infoType == 5||infoType == 6){
										msg.setJumpFlag(mj.getString("MCS_SKIPURL"));
									}else{
										msg.setJumpFlag(mj.getInt("MCS_TYPEID")+"");
									}
									msg.setImageURL(mj.getString("MCS_IMGURL"));
									datas[i] = msg;
								}
								BusinessDataList msgList = new BusinessDataList();
								msgList.setDatas(datas);
								dataListener.onDataFinish(BusinessDataListener.DONE_MSG_RECEIVE, msgList, null);
							}else{
								dataListener.onDataError(BusinessDataListener.ERROR_MSG_FAIL,"更新信息失败",null);
							}
						}else{
							dataListener.onDataError(BusinessDataListener.ERROR_MSG_FAIL,"更新信息失败,"+jo.getString("codeMsg"),null);
						}
					}else{
						dataListener.onDataError(BusinessDataListener.ERROR_MSG_FAIL,"更新信息失败,连接服务器失败,请重试...",null);
					}
				}catch (JSONException e) {
					dataListener.onDataError(BusinessDataListener.ERROR_MSG_FAIL,"更新信息失败,数据解析出错,请重试...",null);
					e.printStackTrace();
				}
			};
		};
		thread.start();
	}
	
	/**
	 * 获取卡剩余可激活数量
	 * @param user
	 * @param rid
	 */
	public void requireCardActiveLeftNum(final UserData user,final int rid){
			Thread thread = new Thread(){
				public void run() {
					
					try {
						// Only rid is sent; the user argument plays no part in the request, and
						// success is judged by code alone before overnum is returned as LeftNum.
						String url = "http://api.service.example/API.ashx?REQ=CARD_ACTIOVERNUM"+ CONSTANT_URL();
						JSONObject jsonUrl = new JSONObject();
						jsonUrl.put("rid", rid);
						
						try {
							url += URLEncoder.encode(jsonUrl.toString(),"UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						MyJSONObject jo = getDataFromSer(url); //获取接口数据
						if(jo != null){
							int code = jo.getInt("code");
							if(code==1){//请求数据成功
								int num = jo.getInt("overnum"); 
								Bundle bundle = new Bundle();
								bundle.putInt("LeftNum", num);
								dataListener.onDataFinish(BusinessDataListener.DONE_CARD_ACTIVE_LEFT, null, bundle);
							}else{
								dataListener.onDataError(BusinessDataListener.ERROR_CARD_ACTIVE_LEFT,null,null);
							}
						}else{
							dataListener.onDataError(BusinessDataListener.ERROR_CARD_ACTIVE_LEFT,null,null);
						}
					} catch (JSONException e) {
						dataListener.onDataError(BusinessDataListener.ERROR_CARD_ACTIVE_LEFT,null,null);
						e.printStackTrace();
					}
				}
			};
			thread.start();
		}
	
	/**
	 * 清除优惠券图片
	 */
	public void deleteCouponAllBigImage(){
		Thread thread = new Thread(){
			public void run() {
				// Expects COUPON_BIG to hold one subdirectory per card, each containing files
				// only. The deletion goes files first, then each subdirectory, then the root,
				// because File.delete fails on a directory that is not empty.
				File couponDir = new File(BusinessStatic.IMAGE_PATH + "/" + "COUPON_BIG");
				if(couponDir.exists()&&couponDir.isDirectory()){
					File[] files = couponDir.listFiles();
					if(files!=null){
						for(int i=0; i<files.length; i++){
							// listFiles returns null for an entry that is not a directory, so a
							// plain file directly inside COUPON_BIG would make the inner loop
							// throw.
							File[] card_files = files[i].listFiles();
							for(int j=0; j<card_files.length; j++){
								card_files[j].delete();
							}
							files[i].delete();
						}
					}
					couponDir.delete();
					// Success is reported even when individual deletes fail, since File.delete
					// results are not checked; the error code is used only when the root directory
					// is missing.
					dataListener.onDataFinish(BusinessDataListener.DONE_CARD_DELETE_BIGIMAGE,null,null);
				}else{
					dataListener.onDataError(BusinessDataListener.ERROR_COUPON_DELETE_BIGIMAGE,null,null);
				}
			};
		};
		thread.start();
	}
	
	/**
	 * 自动激活会员卡
	 * @param user
	 */
	public void autoActiveCards(final UserData user){
			Thread thread = new Thread(){
				public void run() {
					
					try {
						String url = "http://api.service.example/API.ashx?REQ=Card_ActivationVol"+ CONSTANT_URL();
						JSONObject jsonUrl = new JSONObject();
						jsonUrl.put("Passport", user.getPassword() + user.getName());
						
						try {
							url += URLEncoder.encode(jsonUrl.toString(),"UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						MyJSONObject jo = getDataFromSer(url); //获取接口数据
						if(jo != null){
							int code = jo.getInt("code");
							if(code==1){//成功
								int status = jo.getInt("status");
								if(status==1){
									JSONArray jArray = jo.getJSONArray("list");
									Bundle b = new Bundle();
									// CardNum is the count of cards in the reply, and it is set
									// before any card is parsed.
									b.putInt("CardNum", jArray.length());
									for(int i=0;i<jArray.length();i++){
										MyJSONObject jOb = (MyJSONObject)jArray.get(i);
										
										CardRealData realCard = new CardRealData();
										realCard.setId(jOb.getInt("EKID"));
										realCard.setRid(jOb.getInt("EK_KID"));
										realCard.setCardNO(jOb.getString("EK_NUMBER"));
										realCard.setLevel(jOb.getInt("EK_Level"));
										
										if(jOb.getInt("EK_IsFav")==1){
											realCard.setFav(true);
										}else{
											realCard.setFav(false);
										}
										
										realCard.setStartTime(jOb.getString("EK_StartTime"));
										realCard.setEndTime(jOb.getString("EK_EndTime"));
										
										int expired = jOb.getInt("Isdated"); 
										if(expired==0){
											realCard.setExpired(false); //未过期
										}else{
											realCard.setExpired(true);
										}
										
										realCard.setMemo(jOb.getString("EK_Remark"));
										// Each activated card is appended to the shared
										// UserData.getUser() own-card list from this worker
										// thread, before the done callback. If a later element
										// fails to parse, the cards added before it stay in the
										// list and the listener receives ERROR_AUTO_ACTIVE.
										UserData.getUser().getOwnCards().add(realCard);
									}
									dataListener.onDataFinish(BusinessDataListener.DONE_AUTO_ACTIVE, null,b);
								}else{
									dataListener.onDataError(BusinessDataListener.ERROR_AUTO_ACTIVE, null, null);
								}
								
							}else{
								dataListener.onDataError(BusinessDataListener.ERROR_AUTO_ACTIVE, null, null);
							}
						}else{
							dataListener.onDataError(BusinessDataListener.ERROR_AUTO_ACTIVE, null, null);
						}
						
					} catch (JSONException e) {
						dataListener.onDataError(BusinessDataListener.ERROR_AUTO_ACTIVE, null, null);
						e.printStackTrace();
					}
				}
			};
			thread.start();
		}
	
	/**
	 * 获取图片列表的大小
	 */
	public void getPictureSize(final List<String> picURL){
		Thread thread = new Thread(){
				public void run() {
					// No callback is made when the image directory does not exist.
					File dir = new File(BusinessStatic.IMAGE_PATH);
					if(dir.exists()){
						File[] files = dir.listFiles();
						double size = 0;
						for(int i=0;i<picURL.size();i++){
							// Matches by the part after the last slash: "a/b/c.png" becomes
							// "c.png", and a URL with no slash is used whole. A name listed twice
							// in picURL is counted twice.
							String name = picURL.get(i).substring(picURL.get(i).lastIndexOf("/")+1);
							for(int j=0;j<files.length;j++){
								if(files[j].getName().equals(name)){
									files[j].length();
									System.out.println(files[j].length());
									// The size is the plain sum of byte lengths, kept as a double
									// and not converted to any unit.
									size += files[j].length();
								}
							}
						}
						Bundle b = new Bundle();
						b.putDouble("size", size);
						dataListener.onDataFinish(BusinessDataListener.DONE_GET_PICTURESIZE,null,b);
					}
				}};
		thread.start();
	}
	
	/**
	 * 删除图片列表中的图片
	 */
	public void deletePicture(final List<String> picURL){
		Thread thread = new Thread(){
			public void run() {
				File dir = new File(BusinessStatic.IMAGE_PATH);
				if(dir.exists()){
					File[] files = dir.listFiles();
					for(int i=0;i<picURL.size();i++){
						// Uses the same last-slash name matching as getPictureSize, so every file
						// in IMAGE_PATH with a matching name is removed.
						String name = picURL.get(i).substring(picURL.get(i).lastIndexOf("/")+1);
						for(int j=0;j<files.length;j++){
							if(files[j].getName().equals(name)){
								files[j].delete();
							}
						}
					}
					// Reuses the done code of deleteCouponAllBigImage, and reports it whether or
					// not any file matched or was deleted.
					dataListener.onDataFinish(BusinessDataListener.DONE_CARD_DELETE_BIGIMAGE,null,null);
				}
			}};
		thread.start();
	}
	
	/**
	 * Subclasses BusinessService only to reach openMyConnection for the raw streamed download in
	 * requireCardsUpdate; since it declares no constructor, BusinessService must provide an
	 * accessible no-argument one.
	 */
	class CardsLoadHttpService extends BusinessService{

		/**
		 * Returns null when opening the connection throws an IOException, and requireCardsUpdate
		 * treats that null as ERROR_CARDS_UPDATE.
		 */
		HttpURLConnection download(String url) {
			HttpURLConnection connection = null;
			try {
				connection = openMyConnection(url);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return connection;
		}
	}

}
