/*
 * Runs the app's startup sequence behind the login layout. A background thread sets up location
 * updates, clears a notification, reads the device ID and starts LocalService on the first run. It
 * then makes sure the local card database, its card_rule table and the card images exist. When
 * that work ends, either directly or from the image-copy thread, a GET_DATA_DELAY message reaches
 * handler, which calls requrieInit to send the init request or offer offline entry. Replies arrive
 * in onDataFinish and onDataError, which may open the client update screen or store a newer city
 * list, and finally call startCardPage to open the next activity and finish this one. The
 * "userconfig" preferences hold the state shared by these steps: database and structure versions,
 * app version, city code, push id and first-run flags.
 */
package com.cybetia.card.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.cybetia.card.R;
import com.cybetia.card.service.BusinessCardService;
import com.cybetia.card.service.LocalService;
import com.cybetia.card.util.BaiDuLocation;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.util.CommonUtil;
import com.cybetia.card.util.Constant;
import com.cybetia.card.util.DBHelp;
import com.cybetia.card.vo.BusinessDataList;
import com.cybetia.card.vo.CardRuleData;
import com.cybetia.card.vo.CityData;
import com.cybetia.card.vo.PushMsgData;
import com.cybetia.widget.custom.CustomDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class BusinessInitActivity extends BusinessActivity{
	/**
	 * Set on the init thread before anything else reads it. requrieInit, startCardPage and
	 * onDataFinish run only after that thread has sent its message, so they always see it set.
	 */
	private SharedPreferences sp;
	private TextView loadingText;
	/**
	 * Whether card_rule existed before this launch. requrieInit reads it and reports content
	 * version 1 instead of the stored version when the table had to be created.
	 */
	private boolean hasTable;
	/**
	 * Created on the init thread. requrieInit uses it only to post card-use tracking; the init
	 * request goes through a separate local instance.
	 */
	private BusinessCardService cardSer;
	private LocationClient mLocClient;
	
	/**
	 * Built on the main thread when the activity is constructed, so posts from the init and copy
	 * threads run on the UI thread; that is why label updates and dbError go through it.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Only the startup-finished message triggers the init request; any other message gets
			// the default handling.
			if(msg.what==Constant.GET_DATA_DELAY)
				requrieInit();
			
			super.handleMessage(msg);
		}
		
	};
	
	
	/**
	 * The catalogue could not be written. Shown on the main thread, since the init thread's
	 * looper never runs.
	 */
	private final Runnable dbError = new Runnable() {
		@Override
		public void run() {
			CommonUtil.showWarnningDialog(BusinessInitActivity.this,"错误", "无法将卡包数据导入到手机内存中,请尝试重新安装E卡包", "关闭", null, new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// Closing the dialog ends the process, since startup cannot go on without the
					// catalogue.
					android.os.Process.killProcess(android.os.Process.myPid());
					
				}
			});
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        
        // onCreate returns at once and the layout stays visible while the background setup runs.
        this.initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void initData(){
    	new Thread(){
    		public void run() {
	    		super.run();
	    		// Gives this thread a Looper for code run here that needs one; it is quit again at
	    		// the end of run.
	    		Looper.prepare(); 			
	    		
	    		//初始化百度地图定位
	    		mLocClient = ((BaiDuLocation)getApplication()).mLocationClient;
	    		LocationClientOption option = new LocationClientOption();
                option.setOpenGps(true);
                option.setCoorType("bd09ll");
                option.setPriority(2);
                option.setProdName("ekabao");
                // Asks for a location fix every 20000 ms.
                option.setScanSpan(20000);
                mLocClient.setLocOption(option);
                mLocClient.start();
                //取消推送通知
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    			// Removes any notification posted with the pushMsgNo id.
    			mNotificationManager.cancel(R.string.pushMsgNo);
                
                sp = getSharedPreferences("userconfig", 0);
                
                //获取手机IMEI号
            	TelephonyManager telMgr = (TelephonyManager) BusinessInitActivity.this
            	.getSystemService(Context.TELEPHONY_SERVICE);
            	BusinessStatic.IMEI = telMgr.getDeviceId();
               
                //启动消息服务，仅首次
    			boolean toCreateMsgPush = sp.getBoolean("toCreateMsgPushFirst", true);
    			if(toCreateMsgPush){
    				Intent intent=new Intent(BusinessInitActivity.this, LocalService.class);	
    				startService(intent);
    				Editor editor = sp.edit();
    				editor.putBoolean("toCreateMsgPushFirst", false);
    				editor.commit();
    			}
    			
                // Falls back to a default city when none was chosen. startCardPage reads the same
                // key with a null default to detect the first launch, so this fallback does not
                // hide it.
                BusinessStatic.CITY_CODE=sp.getString("citycodehistory", "杭州");
                loadingText = (TextView) BusinessInitActivity.this.findViewById(R.id.loadingText);
                BusinessStatic.tmpSmallImage = BitmapFactory.decodeResource(getResources(), R.drawable.card_s_bg);
                BusinessStatic.tmpBigImage = BitmapFactory.decodeResource(getResources(), R.drawable.card_b_bg);
                cardSer = new BusinessCardService(BusinessInitActivity.this);
                 
                //检测数据库是否存在，不存在就创建
                boolean dbExist = dbHelp.checkDataBase();
                if(!dbExist){//不存在
					// The label may only be changed on the UI thread, so the change is posted
					// instead of made here.
					handler.post(new Runnable() {

						@Override
						public void run() {
							loadingText.setText("导入卡包中...");
						}
					});
					// On success both version numbers are recorded, so later launches skip this
					// branch.
					boolean dbChanged = dbHelp.createDataBase(BusinessInitActivity.this);
					
					if(!dbChanged){
						handler.post(dbError);
						return;
					}
					else{
						//更新数据库、数据库版本号记录
						Editor editor = sp.edit();
						editor.putInt("dbversion",Constant.DB_CONTENT_VERSION);
						editor.putInt("structversion", Constant.DB_STRUCT_VERSION);
						editor.commit();
					}
                }else{//存在
                	//数据库存在情况下，检查表结构是否变化了
					int structVersion = sp.getInt("structversion", -1);
					// Any stored structure version other than the build's, including -1 when none
					// was ever stored, deletes the database file and builds it again.
					if(structVersion != Constant.DB_STRUCT_VERSION){//表结构变化，重建数据库
						String fullName = Constant.DB_PATH + "ekabao.db";
						File f = new File(fullName);
						if(f.exists())
							f.delete();
						
						//创建数据库
						boolean success = dbHelp.createDataBase(BusinessInitActivity.this);
						if(success){
							Editor editor = sp.edit();
							editor.putInt("dbversion",Constant.DB_CONTENT_VERSION);
							editor.putInt("structversion", Constant.DB_STRUCT_VERSION);
							editor.commit();
						}else{
							// The old catalogue is gone, so the error is reported as on a first run.
							handler.post(dbError);
							return;
						}
					}
                }
                
                //检查表是否存在
                hasTable = dbHelp.tabIsExist("card_rule");
                // Runs after the database step, so it also covers a freshly created database that
                // lacks card_rule.
                if(!hasTable)//不存在就创建表
                	dbHelp.createTab();
                
                float preAppVersion = sp.getFloat("appversion", 0f);
                // The build's version string is passed through replaceIndex(3, ..., "") and parsed
                // as a float. The same conversion is used wherever versions are compared, and
                // parsing throws if the result is not numeric.
                float currentAppVersion = Float.valueOf(CommonUtil.replaceIndex(3, Constant.VERSION, ""));
                
                //首次更新cloudshop数据库
                if(sp.getBoolean("toSetCloudShopFirst", true)){
                	dbHelp.updateCloudShopAll();
                	Editor editor = sp.edit();
					editor.putBoolean("toSetCloudShopFirst", false);
					editor.commit();
				} else if(preAppVersion!=currentAppVersion&&dbHelp.cloudShopFieldIsEmpty()){//版本改变且cloudshop字段为空时更新数据库
					dbHelp.updateCloudShopAll();
				}
                
                //获得所有已兑换的卡包
				dbHelp.getAllExistCards(CardRuleData.CARD_RULES_EXIST);
				CardRuleData.sortExistCardRules();

				
				//获取图片本地存储目录;
				BusinessStatic.IMAGE_PATH = BusinessStatic.getImagePath();
				boolean haveImages = BusinessStatic.haveImagePath(BusinessStatic.IMAGE_PATH);
				// When images are missing, the copy thread starts and takes over sending the
				// startup message.
				if(!haveImages){
					handler.post(new Runnable(){

						@Override
						public void run() {
							loadingText.setText("导入卡包中...");							
						}}
					);
					copyCardImage2Local();
				}
				
				BusinessStatic.PHY_IMAGE_PATH = BusinessStatic.getPhysicalImagePath();
				
				// Without images the copy thread sends 8888 once it is done.
				if(haveImages)
					handler.sendEmptyMessage(Constant.GET_DATA_DELAY);
				
				// Nothing is handled on this thread's looper, so it ends here.
				Looper.myLooper().quit();
	    		Looper.loop();
    		}
    		
    	}.start();
    }
	
    @Override
	protected void onStart() {
		super.onStart();
	}

    /**
     * 启动检查 参数：数据表版本，用户信息
     */
    private void requrieInit() {
		
    	// Posted through mHandler because it changes loadingText. It posts tracking data only when
    	// username, password and carduse are all non-empty, then either sends the init request or
    	// shows the offline choice.
    	mHandler.post(new Runnable(){

			@Override
			public void run() {
				loadingText.setText("连接服务器初始化中...");			
				//表版本,判断是否需要更新表
		        int dbVersion;
				if(hasTable){
					dbVersion = sp.getInt("dbversion", Constant.DB_CONTENT_VERSION);
				}else{
					// A table created at this startup reports version 1 instead of the stored
					// content version.
					dbVersion=1;
				}
				
				//用户配置信息获取
		        SharedPreferences sp = getSharedPreferences("userconfig", 0);
				String username=sp.getString("username", "");
				String password=sp.getString("password", "");
				int userId = sp.getInt("userid", 0);
				
				//用户追踪数据提交
				if(!"".equals(username) && !"".equals(password)){
					String cardUse = sp.getString("carduse", "");
					if(!"".equals(cardUse))
						cardSer.postCardUserTrack(userId, username, password, cardUse);
				}
				if(CommonUtil.haveInternet(BusinessInitActivity.this)){//有网络
					BusinessCardService cardSer = new BusinessCardService(BusinessInitActivity.this);
					int preCityVersion = sp.getInt("citylistversion", Constant.DB_CITYLIST_VERSION);
					// Coordinates are sent only when both stored strings are non-empty; otherwise
					// 0,0 is sent. Double.valueOf throws if a stored value is not numeric.
					if("".equals(sp.getString("Latitude", "")) || "".equals(sp.getString("Longitude", ""))){
						cardSer.requireInit(dbVersion,preCityVersion,0d,0d);
					}else{
						cardSer.requireInit(dbVersion, preCityVersion, Double.valueOf(sp.getString("Latitude", "")), Double.valueOf(sp.getString("Longitude", "")));
					}
					
				}else
		    	{
					// Both buttons end in startCardPage, so the app goes on offline either way;
					// the first button opens wireless settings before that.
					CustomDialog dialog = (CustomDialog) CommonUtil.showChooiceDialog(BusinessInitActivity.this, "温馨提示", "抱歉！无法连接到网络，是否进行网络设置？", "设置网络", "离线登陆", null,new OnClickListener() {
						
		    			@Override
		    			public void onClick(DialogInterface dialog, int which) {
		    				startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS),0);
		    				startCardPage();
		    			}
		    		},
		    		new OnClickListener() {
		    			@Override
		    			public void onClick(DialogInterface dialog, int which) {
		    				startCardPage();
		    			}
		    		});
					dialog.setListener(BusinessInitActivity.this);
		    	}
			}
    	});
	}
 
    /**
     * 将卡包图片拷贝至本地图片目录并解压
     */
	private void copyCardImage2Local(){

		new Thread(){
			public void run() {
				InputStream myInput = null;
				OutputStream myOutput = null;
        		try {
                	// The asset is a zip archive stored under a .jpg name. It is copied out,
                	// renamed to .zip, unpacked into IMAGE_PATH and then deleted.
                	myInput = getAssets().open("image.jpg");                
                	
                	//路径存在，文件不存在时，创建
                	String outFileName = BusinessStatic.IMAGE_PATH+"/" + "image.jpg";
            		myOutput = new FileOutputStream(outFileName);
            		
            		// Copies in 1 KB chunks until read returns -1 at the end of the stream.
            		byte[] buffer = new byte[1024];
            		int length;

            		while((length = myInput.read(buffer))>0){
            			myOutput.write(buffer, 0, length);
            		}

            		myOutput.flush();
            		myOutput.close();
            		myInput.close();

            		File tmpFile = new File(BusinessStatic.IMAGE_PATH + "/"+"image.jpg");
            		File zipFile = new File(BusinessStatic.IMAGE_PATH + "/"+"image.zip");
            		
            		tmpFile.renameTo(zipFile);
            		
            		CommonUtil.upZipFile(zipFile, BusinessStatic.IMAGE_PATH);
            		zipFile.delete();

            		handler.sendEmptyMessage(Constant.GET_DATA_DELAY);
                } catch (IOException e) {
            		e.printStackTrace();
            		// The startup message is also sent on failure, so startup continues to the
            		// init request without images.
            		handler.sendEmptyMessage(Constant.GET_DATA_DELAY);
                } finally {
                	try {
                		// Covers the case where an exception skipped the closes above.
                		if (myInput != null)
                			myInput.close();
                		if (myOutput != null)
                			myOutput.close();
                	} catch (IOException e) {
                		e.printStackTrace();
                	}
                }
        	}
		}.start();
    }
	
	/**
	 * 启动城市选择、新用户或卡包页面
	 */
	private void startCardPage(){
		// Chooses the next screen. With no stored city it opens city selection. With a changed app
		// version it opens NewUserActivity and records the new version. Otherwise it opens
		// BusinessCardActivity. In every case this activity then finishes.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = null;
				PushMsgData pushMsgData= null;//公告消息
				int pushid=-1;
				// A push message in the launching intent supplies the id compared below; without
				// one, pushid stays -1.
				if(getIntent().getSerializableExtra("pushMsgData") != null){
					pushMsgData = (PushMsgData) getIntent().getSerializableExtra("pushMsgData");
					content = pushMsgData.getContent();
					pushid = pushMsgData.getPushId();
				}
				String historyCitycode = sp.getString("citycodehistory", null);
		    	//判断历史地区信息是否存在，不存在为第一次登陆，转到城市选择页面。
				if(historyCitycode==null){
					intent = new Intent(BusinessInitActivity.this,BusinessCitysActivity.class);
					intent.putExtra("fromLoading", true);
					intent.putExtra("pushMsgData", pushMsgData);
				}else{
					float preAppVersion = sp.getFloat("appversion", 0f);
					float currentAppVersion = Float.valueOf(CommonUtil.replaceIndex(3, Constant.VERSION, ""));
					
					//版本改变时进入新用户页面
					if(preAppVersion!=currentAppVersion){
						intent = new Intent(BusinessInitActivity.this,NewUserActivity.class);
						intent.putExtra("fromLoading", true);
						Editor editor = sp.edit();
						editor.putFloat("appversion",currentAppVersion);
						editor.commit();
					}else{
						intent = new Intent(BusinessInitActivity.this,BusinessCardActivity.class);
					}
					
					// The push message is passed on only when its id differs from the last stored
					// id, so the same announcement is not forwarded twice. Example: stored 0 with
					// no push gives -1, so a null extra is attached and -1 is stored. The next
					// launch without a push finds -1 and attaches nothing.
					if(sp.getInt("pushid", 0)!=pushid){
						intent.putExtra("pushMsgData", pushMsgData);
						Editor editor = sp.edit();
						editor.putInt("pushid", pushid);
						editor.commit();
					}
				}
				startActivity(intent);
				finish();
			}
		});
	}
	
	
	@Override
	public void onDataFinish(int dataType, BusinessDataList dataList, Bundle extra) {
		super.onDataFinish(dataType, dataList, extra);
		 // A client update takes priority and leaves startCardPage to the update path. Otherwise a
		 // newer city list is stored before moving on.
		 if(dataType==DONE_INIT_REQUIRE){//初始化数据
			 if(extra.getBoolean("HaveNewCardsData",false)){//更新卡包数据，dialog提示

					mHandler.post(new Runnable() {

						@Override
						public void run() {
							loadingText.setText("正在更新卡包数据，请稍候...");
							CommonUtil.toast(BusinessInitActivity.this, "更新卡包数据中，请稍候...");
						}
					});
			 }
             
        	 if(extra.getBoolean("Client_Update")){//更新客户端数据
        		 final String cUrl = extra.getString("URL");
        		 final String[] tips = extra.getStringArray("Tips");
        		 // A required update goes straight to the download screen. startCardPage then runs
        		 // only if that screen returns the download-failed code.
        		 if(extra.getBoolean("MustUpdate",false)){//必须更新客户端
        			 startClientDownLoad(cUrl,tips,true);
        		 }else{//选择更新客户端
        			 final float loadVersion=Float.valueOf(CommonUtil.replaceIndex(3, extra.getString("NewVersion"), ""));
        			 float nativeVersion = sp.getFloat("nativeVersion", 0);
        			 
        			 // nativeVersion is the highest version installed or declined. 0 means none is
        			 // stored, so the build's version is used, and a stored value below the
        			 // build's is raised to it. Example: stored 1.1, build 1.2, server 1.3 gives
        			 // 1.2 stored and the prompt shown. Choosing the second button stores 1.3, so
        			 // the prompt is skipped until the server offers a newer version.
        			 if(nativeVersion==0)
        				 nativeVersion = Float.valueOf(CommonUtil.replaceIndex(3, Constant.VERSION, ""));
        			 else{
        				 if(nativeVersion<Float.valueOf(CommonUtil.replaceIndex(3, Constant.VERSION, ""))){
        					 nativeVersion = Float.valueOf(CommonUtil.replaceIndex(3, Constant.VERSION, ""));
        					 
                    		 Editor editor = sp.edit();
                    		 editor.putFloat("nativeVersion", nativeVersion);
                    		 editor.commit();
        				 }
        			 }
        				
        			 if(loadVersion>nativeVersion){//更新客户端
        				 mHandler.post(new Runnable(){

        					@Override
        					public void run() {
        						CommonUtil.showChooiceDialog(BusinessInitActivity.this, "版本更新", "发现有更新的版本,是否需要升级?", "马上更新", "不再提示",null,new DialogInterface.OnClickListener() {
        							
        			        		@Override
        							public void onClick(DialogInterface dialog, int which) {
        								startClientDownLoad(cUrl,tips,false);		
        			        		}
        			        	}, 
        			        	new DialogInterface.OnClickListener() {
        							 @Override
        							public void onClick(DialogInterface dialog, int which) {
        								//设置不再提示
        								Editor editor = sp.edit();
        								editor.putFloat("nativeVersion", loadVersion);
        								editor.commit();
        			        			
        		        				startCardPage();
        							}

        			        	});
        					}});
        			 }else{//启动下一个页面
        				 startCardPage();
        			 }
        		 }
        	 }else{
	        		 // The city list is replaced only when the server's version is greater than
	        		 // the stored one. The stored version is raised first, then the received
	        		 // cities are written to the database and their names kept in newCityName.
	        		 int preCityVersion = sp.getInt("citylistversion", Constant.DB_CITYLIST_VERSION);
	        		 int currentCityVersion = extra.getInt("CityVersion");
	        		 if(currentCityVersion>preCityVersion){
		        		 //更新 
	        			 mHandler.post(new Runnable() {

	    					@Override
	    					public void run() {
	    						loadingText.setText("正在更新城市数据，请稍候...");							
	    					}}
	    				);
	        			 
	        			 Editor editor = sp.edit();
	        			 editor.putInt("citylistversion", currentCityVersion);
	        			 editor.commit();
	        			 
	        			 if(dataList!=null){
	        				 BusinessStatic.newCityName = new ArrayList<String>();
		        			 List<CityData> cities = new ArrayList<CityData>();
		        			 for(int i=0; i<dataList.getDatas().length; i++){
		        				 cities.add((CityData)dataList.getDatas()[i]);
		        				 BusinessStatic.newCityName.add(((CityData)dataList.getDatas()[i]).getName());
		        			 }
		        			 DBHelp.getDBHelper(this).insertOrUpdateCites(cities);
	        			 }
	        		 }
	        		 // Reached in both cases, so a reply without a client update always goes on to
	        		 // the next screen.
	        		 startCardPage();
        	 }
         }else if(dataType==DONE_DIALOG_BACK){
        	 
        	 // A dialog-back notice also goes on to the next screen.
        	 startCardPage();
         }
       
	}

	@Override
	public void onDataError(int errorType, String message, Bundle extra) {
		super.onDataError(errorType, message, extra);
		// A failed init request does not block startup; the app goes on with local data.
		if(errorType==ERROR_INIT_REQUIRE){
			startCardPage();
		}
	}

	private void startClientDownLoad(String url,String[] tips,boolean mustUpdate){
		Intent intent = new Intent(BusinessInitActivity.this,ClientUpdateActivity.class);
   		 intent.putExtra("CLIENT_URL", url);
			intent.putExtra("CLIENT_TIP", tips);
   		 intent.putExtra("UPDATE_MUST", mustUpdate);
   		 // onActivityResult checks only the result code, not this request code.
   		 startActivityForResult(intent,1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 if(resultCode==Constant.RESULT_CODE_CLIENT_DOWNLOAD_FAILED){
			startCardPage();
		 }
	}
}
