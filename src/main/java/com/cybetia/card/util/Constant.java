/*
 * Shared constants: database names and versions, the image folder names used by BusinessStatic,
 * preference keys, server URLs and the integer result codes passed between screens and services.
 */
package com.cybetia.card.util;

import android.os.Environment;

/**
 * 描述：常量类
 * 功能：存放常量
 */
public interface Constant {
	/**
	 * Each database has its own version number: content, structure, city list, messages and
	 * physical cards.
	 */
	public static final int DB_CITYLIST_VERSION=1;
	public static final int DB_CONTENT_VERSION = 61;
    public static final int CIRCUM_NUM = 20;// 用户最多保存的定位地点个数
	public static final int DB_STRUCT_VERSION=5;
	public static final String OPERATION="Aladdin2012AD";
	public static final int DB_MSG_STRUCT_VERSION=2;
	public static final int DB_PHY_STRUCT_VERSION=1;
	public static final String DB_MSG_TABLENAME="info";
	public static final String DB_PHY_TABLENAME="practicalCards";
	public static final String DB_NAME="ekabao.db";
	public static final String DB_NAME_MSG="msg.db";
	public static final String DB_NAME_PHY="phy.db";
	/**
	 * Ends with a slash, so a name is appended directly, for example DB_PATH + DB_NAME.
	 */
	public static final String DB_PATH = Environment.getDataDirectory()
			.getAbsolutePath() + "/data/"+"com.cybetia.card"+"/databases/";
	/**
	 * The leading dot marks the folder as hidden in Unix-style listings.
	 */
	public static final String IMAGE_DIR=".ekabao_pic";
	public static final String PHY_IMAGE_DIR="physical_pic";
	public static final String ACTIVIEINFO_IMAGE_DIR="ACTIVEINFO";
	public static final String ACTIVIEINFO_IMAGE_BANNER="BANNER";
	public static final String CLOUDSHOP_DIR="CLOUDSHOP";
	public static final String COUPON_IMAGE_DIR_BIG="COUPON_BIG";
	public static final String COUPON_IMAGE_DIR_OWN="COUPON_OWN";
	public static final String COUPON_IMAGE_DIR="COUPON_";
	public static final  String TABLE_NAME ="card_rule";
	
	public static final  String TABLE_NAME_CITY ="cityList";
	public static final  String CITYCODE_HISTORY = "citycodehistory";
	
	public static final String IMAGE_ZIP_NAME = "image.zip";
	public static final String IMAGE_ZIP_NAME_TMP = "image.jpg";	
	public static final String DB_NAME_TMP = "ekabao.jpg";

	/**
	 * The same package literal is repeated inside DB_PATH, so changing one means changing both.
	 */
	public final static String PACKAGE_NAME = "com.cybetia.card";
	public final static String PREF_DB_CONTENT_VERSION = "dbversion";
	public final static String PREF_DB_CITYLIST_VERSION = "citylistversion";
	public final static String PREF_DB_STRUCT_VERSION = "structversion";
	public final static String PREF_APP_VERSION = "appversion";
	//保存 个人信息	
	public final static String PREF_PASSWORD = "password";
	public final static String PREF_USERID = "userid";
	public final static String PREF_USERNAME = "username";
	//保存用户领取信息
	public final static String PREF_CARD_USE ="carduse";
	//保存 用户信息
	public final static String PREF_USER_DATA = "userdata";	
	/**
	 * BaiDuLocation saves the first coordinates in this preference file under the keys "Latitude"
	 * and "Longitude".
	 */
	public final static String USER_PREFERENCE_NAME = "userconfig";
	public static final String FILE_NAME_SOFTEWARE = "ekabao.apk";
	
	/**
	 * Base server address; the service URLs in this document are built on the same host.
	 */
	public static final String IP_URL = "http://api.vendor.example/";
	public static final String IP_URL_CREDITCARD = "http://cc.vendor.example/CC/index.html";

	public final static String VERSION= "3.1.4";				
	/**
	 * GET_DATA_DELAY and GET_CARDRULE_FROMDB lie outside the 1000 to 1016 block of result codes,
	 * so they cannot equal any of them.
	 */
	public static final int GET_DATA_DELAY = 8888;
	/**
	 * The result codes run consecutively from 1000 to 1016, so a new code added as 1017 stays
	 * distinct from the rest.
	 */
	public static final int RESULT_CODE_CLIENT_DOWNLOAD_FAILED = 1000;
	public static final int GET_CARDRULE_FROMDB = 9999;
	public static final int RESULT_CODE_CATEGORY_FETCH = 1001;
	public static final int RESULT_CODE_REGISTER_DONE = 1002;
	public static final int RESULT_CODE_LOGIN_DONE = 1003;
	public static final int RESULT_CODE_SAVE_USER_INFO_FINISH = 1004;
	public static final int RESULT_CODE_DB_DOWNLOAD_FAILED = 1005;
	public static final int RESULT_CODE_DB_DOWNLOAD_SUCCESS = 1006;
	public static final int RESULT_CODE_CARD_ACTIVE = 1007;
	public static final int RESULT_CODE_AGREE = 1008;
	public static final int RESULT_CODE_DENIAL = 1009;
	public static final int RESULT_CODE_DELETE_FROM_MSGINFO = 1010;
	public static final int RESULT_CODE_COUPON_INFO = 1011;
	public static final int RESULT_CODE_FROM_MSGINFO = 1012;
	public static final int RESULT_CODE_FROM_PHYADD = 1013;
	public static final int RESULT_CODE_CHANGE_CITY = 1014;
	public static final int RESULT_CODE_SOLUTION_PHY = 1015;
	public static final int RESULT_CODE_FROM_PHYMAKEANDBIND = 1016;
}
