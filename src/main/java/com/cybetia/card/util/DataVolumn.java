/*
 * Constant column names for four tables: card rules, messages, physical cards and cities. By
 * implementing BaseColumns the class also carries the _ID and _COUNT names. MsgDBHelp and
 * PhyCardDBHelp use the message and physical-card constants to fill ContentValues, build SQL and
 * find cursor columns. Each of those strings therefore has to match the column name written in
 * that helper's CREATE TABLE statement.
 */
package com.cybetia.card.util;

import android.provider.BaseColumns;

/**
 * Database public parameters
 */



public class DataVolumn implements BaseColumns{
	// card area TABLE
	public final static String CR_ID = "KID";
	public final static String CR_NAME = "K_Name";
	public final static String CR_CATEGORY ="K_CategoryName";
	public final static String CR_STORENAME ="K_StoreName";
	public final static String CR_BIGURL ="K_ColorPic";
	public final static String CR_SMALLURL ="K_ColorBerPic";
	public final static String CR_STORETEL ="K_StoreTel";
	public final static String CR_STOREADDRESS ="K_StoreAddress";
	public final static String CR_DISCOUNT = "K_Discount";
	public final static String CR_TIMESPAN = "K_TimeSpan";
	public final static String CR_INTRO ="K_Intro";
	public final static String CR_ORDER ="K_Sort";
	public final static String CR_HOT ="K_Hot";
	public final static String CR_NEWEST ="K_Newest";
	public final static String CR_RECOMMANDATION ="K_Recommend";
	public final static String CR_NEEDCODE ="K_YesNoActNumber";
	public final static String CR_ACTIVITYNAME ="K_ActivityName";
	public final static String CR_ACTIVITYINTRO ="K_ActivityIntro";
	public final static String CR_INVALIDE ="K_delete";
	public final static String CR_STOREINTRO ="K_StoreIntro";
	public final static String CR_CARD_ACITVERULE ="K_CardActiveRule";
	public final static String CR_CITYCODE ="K_CityCode";
	public final static String CR_KEYWORD = "K_KeyWords";
	public final static String CR_LEVELAMOUNT = "K_LevelCount";
	public final static String CR_LEVELDEFAULT = "K_LevelDefault";
	public final static String CR_VERSION = "K_Versions";
	public final static String CR_ET ="K_ET";
	public final static String CR_LAT = "K_Lat";
	public final static String CR_LNG = "K_Lng";
	public final static String CR_ST = "K_ST";
	/**
	 * These two card columns reuse the strings "SBK1" and "IBK1", the same text as MSG_SBK1 and
	 * MSG_IBK1, because each table has its own columns with those names.
	 */
	public final static String CR_CLOUDSHOPURL = "SBK1";
	public final static String CR_CLOUDSHOP = "IBK1";

	// message area TABLE
	public static final String MSG_ID ="id";
	public static final String MSG_CONTENT ="M_Content";
	public static final String MSG_READ ="M_Read";
	public static final String MSG_SENDER ="M_Sender";
	public static final String MSG_SENDTIME ="M_SendTime";
	public static final String MSG_TITLE ="M_Title";
	public static final String MSG_TYPE ="M_Type";
	public static final String MSG_OWNERID ="M_OwnerID";
	/**
	 * MsgDBHelp.insert always writes "" and 0 to these four columns, and getMsgByCondition never
	 * reads them back into MessageData.
	 */
	public static final String MSG_IBK1 = "IBK1";
	public static final String MSG_IBK2 = "IBK2";
	public static final String MSG_SBK1 = "SBK1";
	public static final String MSG_SBK2 = "SBK2";
	public static final String MSG_IMAGEURL ="M_imageURL";
	public static final String MSG_INFOTYPE ="M_infoType";
	public static final String MSG_JUMPFLAG ="M_jumpFlag";
	
	
	// physical card area TABLE
	
	public static final String PHY_ID= "id";
	public static final String PHY_USERID= "userID";
	public static final String PHY_PCARDID="pCardID";
	public static final String PHY_PCARDNAME ="pCardName"; 
	public static final String PHY_PCARDNUM ="pCardNum";
	public static final String PHY_ECARDNUM="eCardNum";
	public static final String PHY_CARDRULEID="cardRuleID";
	public static final String PHY_FRONTIMAGENAME="frontImageName";
	public static final String PHY_BACKIMAGENAME= "backImageName";
	public static final String PHY_REMARKS="remarks"; 
	
	
	// city area TABLE
	
	public final static String CITY_CONTENTVERSION = "C_contentVersion";
	public final static String CITY_ID = "C_id";
	public final static String CITY_ISHOT = "C_isHot";
	public final static String CITY_NAME = "C_name";
	public final static String CITY_PROVINCE = "C_province";
	/**
	 * These carry no table prefix and hold the same strings as the message table's IBK2 and SBK2
	 * constants.
	 */
	public final static String IBK2 = "IBK2";
	public final static String SBK2 = "SBK2";
	public final static String IBK3 = "IBK3";
	public final static String SBK3 = "SBK3";
	
}
