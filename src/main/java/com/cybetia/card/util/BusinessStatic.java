/*
 * Global mutable state for the whole app, read and written directly by many classes: cached
 * bitmaps, download versions and URLs, first-load flags, message counts, and the current city and
 * coordinates. Two helpers create the image folders and return their paths, preferring external
 * storage when it is mounted and falling back to the app's own data folder.
 */
package com.cybetia.card.util;

import android.graphics.Bitmap;
import android.os.Environment;

import com.cybetia.card.vo.CouponData;

import java.io.File;
import java.util.List;

public class BusinessStatic {
	public static Bitmap tmpSmallImage;
	public static Bitmap tmpBigImage;
	public static CouponData staticCouponData;
	public static int CIRCUM_DISTANCE = 1000;
	
	/**
	 *  卡规则库最新版本号
	 */
	public static  int NewDB_VERSION;
	
	public static String NewDB_VERSION_URL;
	
	/**
	 * 图片压缩包url
	 */
	public static  String NewImage_URL;

	/**
	 * 实体卡图片存放目录
	 */
	public static String PHY_IMAGE_PATH;

	/**
	 * 图片存放目录
	 */
	public static String IMAGE_PATH;

	public static List<String> newCityName;//新的城市下载图片列表
	public static boolean hasUpdateCards = false;//判断是否更新下载过扉页图片
	/**
	 * Written by LocalService's polling thread each round before it submits messages.
	 */
	public static String IMEI = null;//私用---用户IMEI标识
	public static String NEW_MSG_TITLE;
	public static boolean startFromPushMsg = false; //是否从信息通知栏进入
	
	public static boolean getDataFromNet = true;  //是否第一次加载优惠卷
	public static boolean getDataFromNet_COUPONTAB = true;  //是否第一次加载优惠券广告栏   电子券
	public static boolean getDataFromNet_ACTIVE = true;  //是否第一次加载 活动中心
	public static boolean getDataFromNet_CLOUDSHOP = true;  //是否第一次加载云影店
	public static boolean homePage_showMSG = true;  //第一次加载首页是否显示东西，提高启动速度
	
	/**
	 * Set by BaiDuLocation from the part of the address text between 省 and 市.
	 */
	public static String CURRENT_CITY; // 当前城市
	public static String CITY_CODE;
	/**
	 * Both stay 0 until BaiDuLocation receives its first fix.
	 */
	public static double LONGITUDE = 0; //当前经度
	public static double LATITUDE = 0;	//当前纬度
	public static boolean cityChange = false; //城市是否改变
	public static boolean userLogining = false;// 用户登录状态
	public static int NEW_MSG_NUM = 0; //所有消息未读个数
	public static int UNREAD_MSG_NUM = 0; //优惠券收件箱消息未读个数
	
	 /**创建图片目录*/
	public static String getImagePath() {
		String result;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File externalStorageDir=Environment.getExternalStorageDirectory();
			String sdcardPath = externalStorageDir.getAbsolutePath();
			File data_dir = new File(sdcardPath + "/"+Constant.IMAGE_DIR);
			if (!data_dir.exists()) {
				// mkdir creates only the last folder and its result is ignored, so the path is
				// returned even if creation failed.
				data_dir.mkdir();
			}
			result=data_dir.getAbsolutePath();
		}else{
			// Example: with IMAGE_DIR ".ekabao_pic", this is the data directory plus
			// "/data/com.cybetia.card/.ekabao_pic".
			File data_dir = new File(Environment.getDataDirectory().getAbsolutePath()+"/data/"+Constant.PACKAGE_NAME+"/"+Constant.IMAGE_DIR);
			if (!data_dir.exists()) {
				data_dir.mkdir();
			}
			result=data_dir.getAbsolutePath();
		}
		
		return result;
		
	}
		
	/**创建实体卡图片目录，SD卡上另建.nomedia目录*/
	public static String getPhysicalImagePath() {
		String result;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File externalStorageDir=Environment.getExternalStorageDirectory();
			String sdcardPath = externalStorageDir.getAbsolutePath();
			File car_dir = new File(sdcardPath + "/"+Constant.PHY_IMAGE_DIR);
			if (!car_dir.exists()) {
				car_dir.mkdir();
			}
			// Created after its parent, because mkdir does not create missing parents; only the
			// external-storage branch adds this entry.
			File data_dir = new File(sdcardPath + "/"+Constant.PHY_IMAGE_DIR+"/.nomedia");
			if (!data_dir.exists()) {
				data_dir.mkdir();
			}
			result=car_dir.getAbsolutePath();
		}else{
			File data_dir = new File(Environment.getDataDirectory().getAbsolutePath()+"/data/"+Constant.PACKAGE_NAME+"/"+Constant.PHY_IMAGE_DIR);
			if (!data_dir.exists()) {
				data_dir.mkdir();
			}
			result=data_dir.getAbsolutePath();
		}
		
		return result;
		
	}
	
	/**
	 * list() returns null for a path that does not exist or is not a folder, so this is true only
	 * for a folder with at least one entry.
	 */
	public static boolean haveImagePath(String path) {
		File dir = new File(path);
		String[] filenames = dir.list();
		return filenames!=null&&filenames.length>0;
	}
}
