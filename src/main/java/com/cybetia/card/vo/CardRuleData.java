/*
 * Card rule record that also keeps a process-wide registry, CARD_RULES_EXIST, plus static helpers
 * that tag, rank, filter and sort the cards in it. Server data reaches the shared cards through
 * several helpers: resetCardColumnStatus writes per-column ranks and reasons, setCouponTag,
 * setCouponTagAndType and setCloudShopTag set service flags, and setCardsUpdateTag and
 * rollBackCardsUpdateTag handle update markers. queryCardsInMemory then reads those flags to build
 * column lists, and the nearby column goes through getCircumCards, which measures each store
 * against BusinessStatic.LATITUDE/LONGITUDE and records the nearest one on the card. Because every
 * helper works on the same instances, the tags have to be set before a query for it to see them.
 * The bitmaps are transient, so serialization skips them, and cleanImageCache can drop them.
 */
package com.cybetia.card.vo;

import android.graphics.Bitmap;

import com.cybetia.card.listener.ImageWrap;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.util.CommonUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Each instance is one card. Its rank, tag and distance fields are rewritten in place by the
 * static helpers below rather than replaced.
 */
public class CardRuleData implements BusinessData, ImageWrap, Serializable {

	/**
	 * Column codes passed as `column`: they choose which rank field queryCardsInMemory filters on,
	 * or which field resetCardColumnStatus rewrites.
	 */
	public static final int COLUMN_RECOMMEND = 1;
	public static final int COLUMN_HOT = 2;
	public static final int COLUMN_NEWEST = 3;
	public static final int COLUMN_ALL = 4;
	public static final int COLUMN_CIRCUM = 5;
	private static final long serialVersionUID = -6895512415725097932L;
	/**
	 * Selectors for getCircumCards: TYPE_ALL adds any nearby card, TYPE_CLOUDSHOP only cards with
	 * cloudShop == 1, and TYPE_COUPON only cards with haveCoupon set.
	 */
	private static int TYPE_ALL = 1;
	private static int TYPE_CLOUDSHOP = 2;
	private static int TYPE_COUPON = 3;
	/**
	 * Shared registry that every static helper here scans or mutates, so a flag set by one helper
	 * is visible to every later query.
	 */
	public static List<CardRuleData> CARD_RULES_EXIST = new ArrayList<CardRuleData>();
	
	public static boolean COLUMN_RECEIVED = false;
	
	/**
	 * Nulls all four bitmaps of each card whose index falls outside the inclusive window [s, e],
	 * and leaves the image URLs untouched. Example: with s=3 and e=5 on ten cards, indices 0–2 and
	 * 6–9 are cleared. If s > e, every card is cleared.
	 */
	public static final void cleanImageCache(int s, int e){
		for (int i = 0; i < CARD_RULES_EXIST.size(); i++) {
			if(i < s || i > e){
				CardRuleData cr = CARD_RULES_EXIST.get(i);
				cr.setSmallColorImage(null);
				cr.setSmallGrayImage(null);
				cr.setBigColorImage(null);
				cr.setBigGrayImage(null);				
			}
		}
	}
	
	/**
	 * Returns true when keyWord is null or empty, or when it occurs as a case-sensitive substring
	 * of the name or the keyWords. With a non-empty keyword, a null name or keyWords throws
	 * NullPointerException.
	 */
	public static final boolean keyLike(CardRuleData card, String keyWord){
		if(keyWord != null && !"".equals(keyWord) && card.getName().indexOf(keyWord) == -1
				&& card.getKeyWords().indexOf(keyWord) == -1){
			return false;
		}else{
			return true;
		}
	}
	
	public static final String formatExistCardRuleId(){
		String s = "";
		
		if(s.length() > 0){
			s = s.substring(0, s.length()-1);
		}
		return s;
	}
	
	/**
	 * 按优惠卡的序号排序
	 */
	public static final void sortExistCardRules(){
		// Sorts ascending by order. After resetCardColumnStatus(COLUMN_ALL), listed cards hold
		// ranks 1..n and unlisted ones hold Integer.MAX_VALUE, so the unlisted cards sink to the
		// end.
		Collections.sort(CARD_RULES_EXIST, new Comparator<CardRuleData>() {
			@Override
			public int compare(CardRuleData o1, CardRuleData o2) {
				return o1.getOrder() - o2.getOrder();
			}
		});
	}
	
	/**
	 * 按优惠券类型排序
	 */
	public static final void sortExistCardRulesByCoupon(List<CardRuleData> datas){
		// Sorts the passed list in place, descending by couponType, so higher type values come
		// first; CARD_RULES_EXIST is not touched.
		Collections.sort(datas, new Comparator<CardRuleData>() {
			@Override
			public int compare(CardRuleData o1, CardRuleData o2) {
				return o2.getCouponType() - o1.getCouponType();
			}
		});
	}
	
	/**
	 * 按照卡的rid查询卡的信息，用于内存查询
	 * @param rid
	 * @return
	 */
	public static final CardRuleData getSingleCardRule(int rid){
		// Linear scan that returns the first card whose rid matches, or null if none does.
		CardRuleData card = null;
		for (int i = 0; i < CARD_RULES_EXIST.size(); i++) {
			card = CARD_RULES_EXIST.get(i);
			if(card.getRid() == rid){
				return card;
			}
		}
		return null;
	}
	
	/**
	 * 在内存中查询卡列表
	 * @param column
	 * @param keyWord
	 * @param contextCategory
	 * @return
	 */
	public static final List<CardRuleData> queryCardsInMemory(int column, String keyWord, Category contextCategory){
		// Result is a new list holding the same card instances; the registry order is kept except
		// for the nearby column.
		List<CardRuleData> list = new ArrayList<CardRuleData>();
		for (int i = 0; i < CARD_RULES_EXIST.size(); i++) {
			CardRuleData card = CARD_RULES_EXIST.get(i);
			// Nearby test, distance calculation and type filtering are all delegated to
			// getCircumCards, which also writes the distance fields onto the card.
			if(column == COLUMN_CIRCUM){
				Category ca = Category.getCategory(card.getCategory());
				if(keyLike(card, keyWord)){
					// Category ladder, repeated in every column: a card whose category matches the
					// context is included. Otherwise, a cloud-shop context admits cards with
					// cloudShop == 1, and a coupon context admits cards with haveCoupon set. A
					// context matching none of these excludes the card.
					if(Category.compareCategory(ca, contextCategory)){
						getCircumCards(card, list, TYPE_ALL);
					}else if(Category.categoryToCloudShop(contextCategory)){
						getCircumCards(card, list, TYPE_CLOUDSHOP);
					}else if(Category.categoryToCoupon(contextCategory)){
						getCircumCards(card, list, TYPE_COUPON);
					}
				}
			}
			if(column == COLUMN_RECOMMEND){
				Category ca = Category.getCategory(card.getCategory());
				// A non-zero recommandation means the card appeared in the last recommend list
				// given to resetCardColumnStatus.
				if(card.getRecommandation() != 0 && keyLike(card, keyWord)){
					if(Category.compareCategory(ca, contextCategory)){
						list.add(card);
					}else if(Category.categoryToCloudShop(contextCategory)){
						if(card.getCloudShop() == 1){
							list.add(card);
						}
					}else if(Category.categoryToCoupon(contextCategory)){
						if(card.haveCoupon){
							list.add(card);
						}
					}
				}
			}
			if(column == COLUMN_HOT){
				Category ca = Category.getCategory(card.getCategory());
				// A non-zero hot is the rank written by resetCardColumnStatus(COLUMN_HOT); zero
				// means the card was not listed.
				if(card.getHot() != 0 && keyLike(card, keyWord)){
					if(Category.compareCategory(ca, contextCategory)){
						list.add(card);
					}else if(Category.categoryToCloudShop(contextCategory)){
						if(card.getCloudShop() == 1){
							list.add(card);
						}
					}else if(Category.categoryToCoupon(contextCategory)){
						if(card.haveCoupon){
							list.add(card);
						}
					}
				}
			}
			if(column == COLUMN_NEWEST){
				Category ca = Category.getCategory(card.getCategory());
				// A non-zero newest is the rank written by resetCardColumnStatus(COLUMN_NEWEST).
				if(card.getNewest() != 0 && keyLike(card, keyWord)){
					if(Category.compareCategory(ca, contextCategory)){
						if(keyLike(card, keyWord)){
							list.add(card);							
						}
					}else if(Category.categoryToCloudShop(contextCategory)){
						if(card.getCloudShop() == 1){
							list.add(card);
						}
					}else if(Category.categoryToCoupon(contextCategory)){
						if(card.haveCoupon){
							list.add(card);
						}
					}
				}
			}
			// Checks no rank field; only the keyword and the category ladder decide.
			if(column == COLUMN_ALL){
				Category ca = Category.getCategory(card.getCategory());
				if(keyLike(card, keyWord)){
					if(Category.compareCategory(ca, contextCategory)){
						list.add(card);
					}else if(Category.categoryToCloudShop(contextCategory)){
						if(card.getCloudShop() == 1){
							list.add(card);
						}
					}else if(Category.categoryToCoupon(contextCategory)){
						if(card.haveCoupon){
							list.add(card);
						}
					}
				}
			}
		}
		// Only nearby results are reordered, nearest first, using the distance that getCircumCards
		// just stored. Other columns come back in registry order.
		if(column == COLUMN_CIRCUM){
			Collections.sort(list, new Comparator<CardRuleData>() {
				@Override
				public int compare(CardRuleData o1, CardRuleData o2) {
					return o1.getDistance() - o2.getDistance();
				}
			});
		}
		return list;
	}
	
	// 取卡的各门店中离当前位置最近且在周边范围内的一个，符合类型时加入列表
	private static void getCircumCards(CardRuleData card, List<CardRuleData> list, int type){
		// Empty coordinate strings mean the card has no store location; the method returns without
		// touching the card. Null strings would throw here.
		if("".equals(card.getLatitude()) || "".equals(card.getLongitude())){
			return;
		}
		// Each store is one '|'-separated entry, with lat[j] paired to lng[j]. If lng has fewer
		// entries than lat, the ArrayIndexOutOfBoundsException inside the try is caught and that
		// index is skipped.
		String[] lat = card.getLatitude().split("\\|");
		String[] lng = card.getLongitude().split("\\|");
		// Starts at the radius so the first store inside it wins. A later store replaces it only
		// if strictly closer, so on a tie the earlier index stays.
		int minDistance = BusinessStatic.CIRCUM_DISTANCE;
		boolean inDistance = false;
		for (int j = 0; j < lat.length; j++) {
			// Any entry that fails to parse as a double is skipped rather than aborting the whole
			// card.
			try {
				Double.valueOf(lat[j]);
				Double.valueOf(lng[j]);
			} catch (Exception e) {
				continue;
			}
			
			double distance = CommonUtil.gps2m(
					BusinessStatic.LATITUDE, 
					BusinessStatic.LONGITUDE, 
					Double.valueOf(lat[j]),  
					Double.valueOf(lng[j]));
			// Example with a radius of 5000: stores at 3200.7 and 1800.2 first give distance 3200
			// at index 0, then 1800 at index 1; the cast truncates the fraction. A card with no
			// store in range keeps the distance fields from an earlier call.
			if(distance < BusinessStatic.CIRCUM_DISTANCE && distance < minDistance){				
				minDistance = (int) distance;
				card.setDistance(minDistance);
				card.setAddressSubscript(j);
				card.setSingleLat(Double.valueOf(lat[j]));
				card.setSingleLng(Double.valueOf(lng[j]));
				
				inDistance = true;
			}
		}
		// Stops adding once the list holds 50 cards. The sort happens afterwards, so the cap keeps
		// the first 50 in registry order, not the 50 nearest.
		if(inDistance && list.size() < 50){
			if(type == TYPE_CLOUDSHOP){
				if(card.getCloudShop() == 1){
					list.add(card);
				}
			}else if(type == TYPE_COUPON){
				if(card.haveCoupon){
					list.add(card);
				}
			}else{
				list.add(card);
			}
		}
	}
	
	/**
	 * 将某个栏目的卡列表设置到内存卡列表对象上
	 * @param column
	 * @param newColumnRids
	 */
	public static final void resetCardColumnStatus(int column, String[] newColumnRids, String[] reasons){
		
		// Sentinel order for cards absent from a new COLUMN_ALL list, so sortExistCardRules puts
		// them last.
		int maxOrder = Integer.MAX_VALUE;
		
		// First pass clears the column's rank and reason on every card, so any card missing from
		// the new list drops out of that column.
		for (int i = 0; i < CARD_RULES_EXIST.size(); i++) {
			CardRuleData card = CARD_RULES_EXIST.get(i);
			if(column == COLUMN_RECOMMEND){
				card.setRecommandation(0);
				card.setRecommendReason(0);
			}
			if(column == COLUMN_HOT){
				card.setHot(0);
				card.setHotReason(0);
			}
			if(column == COLUMN_NEWEST){
				card.setNewest(0);
				card.setNewestReason("");
			}
			if(column == COLUMN_ALL){
				card.setOrder(maxOrder);
			}
		}
		
		// Second pass gives the card at position m a rank of m+1. Example: newColumnRids
		// {"12","7"} gives rid 12 rank 1 and rid 7 rank 2. reasons must be parallel and at least
		// as long for the recommend, hot and newest columns. A non-numeric rid or int reason
		// throws NumberFormatException. If a rid is listed twice, the later position wins.
		for (int i = 0; i < CARD_RULES_EXIST.size(); i++) {
			CardRuleData card = CARD_RULES_EXIST.get(i);
			for (int m = 0; m < newColumnRids.length; m++) {
				String rids = newColumnRids[m];
				if(card.getRid() == Integer.valueOf(rids)){
					if(column == COLUMN_RECOMMEND){
						card.setRecommandation(m+1);
						card.setRecommendReason(Integer.valueOf(reasons[m]));
					}
					if(column == COLUMN_HOT){
						card.setHot(m+1);
						card.setHotReason(Integer.valueOf(reasons[m]));
					}
					if(column == COLUMN_NEWEST){
						card.setNewest(m+1);
						// A reason in yyyy-MM-dd form is shortened to its MM-dd part. Text that
						// fails to parse is stored unchanged.
						SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
						try {
							Date t = sd.parse(reasons[m]);
							SimpleDateFormat df = new SimpleDateFormat("MM-dd");
							card.setNewestReason(df.format(t));
						} catch (ParseException e) {
							card.setNewestReason(reasons[m]);
						}
					}
					if(column == COLUMN_ALL){
						card.setOrder(m+1);
					}
				}
			}	
		}
		
	}
	
	
	/**
	 * 设置内存中卡是否有更新版本
	 * @param haveNewVersionRids
	 */
	public static void setCardsUpdateTag(String haveNewVersionRids){
		// Takes comma-separated rids and compares each as a string with the rid's decimal form, so
		// padded entries such as " 12" never match. It only sets flags and never clears cards
		// absent from the list.
		String[] rhaveNewVersionRidArray =haveNewVersionRids.split(",");
		for (int i = 0; i < CARD_RULES_EXIST.size(); i++) {
			CardRuleData card = CARD_RULES_EXIST.get(i);
			for (String rb : rhaveNewVersionRidArray) {
				if(rb.equals(card.getRid()+"")){
					card.setHaveNewVersion(true);
				}
			}
		}
	}
	
	/**
	 * 设置内存中卡是否有优惠券
	 * @param rids
	 */
	public static void setCouponTag(String[] rids){
		// Only turns haveCoupon on; cards set earlier stay flagged even if they are missing from
		// this array.
		for (int i = 0; i < CARD_RULES_EXIST.size(); i++) {
			CardRuleData card = CARD_RULES_EXIST.get(i);
			for (String cc : rids) {
				if(cc.equals(card.getRid()+"")){
					card.setHaveCoupon(true);
				}
			}
		}
	}
	
	/**
	 * Also records the coupon type used by sortExistCardRulesByCoupon. If several CouponCards
	 * share a rid, the last one's type wins.
	 */
	public static void setCouponTagAndType(List<CouponCard> couponCards){
		for (int i = 0; i < CARD_RULES_EXIST.size(); i++) {
			CardRuleData card = CARD_RULES_EXIST.get(i);
			for (CouponCard cc : couponCards) {
				if(cc.getRid() == card.getRid()){
					card.setHaveCoupon(true);
					card.setCouponType(cc.getType());
				}
			}
		}
	}
	
	/**
	 * 设置内存中卡是否有云商城服务
	 * @param haveCloudShopDatas
	 */
	public static void setCloudShopTag(List<CloudShopData> haveCloudShopDatas){
		// Unlike the coupon helpers, this first resets every card to cloudShop 0 with an empty
		// URL. A null or empty list therefore clears every card, and a duplicated rid keeps the
		// last URL.
		for (int i = 0; i < CARD_RULES_EXIST.size(); i++) {
			CardRuleData card = CARD_RULES_EXIST.get(i);
			card.setCloudShop(0);
			card.setCloudShopURL("");
			if(haveCloudShopDatas != null){
				for (CloudShopData cs : haveCloudShopDatas) {
					if(cs.getRid() == card.getRid()){
						card.setCloudShop(1);
						card.setCloudShopURL(cs.getUrl());
					}
				}
			}
		}
	}
	
	/**
	 * 取消内存中卡的检查更新标记
	 * @param rollBackRids
	 */
	public static void rollBackCardsUpdateTag(String rollBackRids){
		// Clears checkUpdate only for the listed rids, matched as strings the same way
		// setCardsUpdateTag matches them.
		String[] rollBackRidArray = rollBackRids.split(",");
		for (int i = 0; i < CARD_RULES_EXIST.size(); i++) {
			CardRuleData card = CARD_RULES_EXIST.get(i);
			for (String rb : rollBackRidArray) {
				if(rb.equals(card.getRid()+"")){
					card.setCheckUpdate(false);
				}
			}
		}
	}

	/**
	 * Overwrites this card with newCard's data. The bitmaps are assigned by reference, so both
	 * objects share them. Coupon, cloud-shop, distance, address index, coordinates, imageType and
	 * the three reason fields are not copied and keep this instance's values.
	 */
	public void copyCard(CardRuleData newCard){
		this.rid=newCard.getRid();
		this.name=newCard.getName();
		this.keyWords=newCard.getKeyWords();
		this.category=newCard.getCategory();
		this.version=newCard.getVersion();
		this.cityCode=newCard.getCityCode();
		this.recommandation=newCard.getRecommandation();
		this.hot=newCard.getHot();
		this.newest=newCard.getNewest();
		this.levelAmmount=newCard.getLevelAmmount();
		this.needCode=newCard.getNeedCode();
		this.order=newCard.getOrder();
		this.invalide=newCard.getInvalide();
		this.smallImageUrl=newCard.getSmallImageUrl();
		this.bigImageUrl=newCard.getBigImageUrl();
		this.smallColorImage=newCard.getSmallColorImage();
		this.bigColorImage=newCard.getBigColorImage();
		this.smallGrayImage=newCard.getSmallGrayImage();
		this.bigGrayImage=newCard.getBigGrayImage();
		this.checkUpdate=newCard.isCheckUpdate();
		this.haveNewVersion=newCard.isHaveNewVersion();
		this.discount=newCard.getDiscount();
		this.useGuide=newCard.getUseGuide();
		this.startTime=newCard.getStartTime();
		this.endTime=newCard.getEndTime();
		this.storeName=newCard.getStoreName();
		this.storeAddress=newCard.getStoreAddress();
		this.storeTel=newCard.getStoreTel();
		this.storeIntro=newCard.getStoreIntro();
		this.activityName=newCard.getActivityName();
		this.activityIntro=newCard.getActivityIntro();
		this.needColor=newCard.isNeedColor();
		this.cardActiveRule=newCard.cardActiveRule;
		this.levelDefault=newCard.levelDefault;
		this.timeSpan=newCard.timeSpan;
		this.longitude=newCard.longitude;
		this.latitude=newCard.latitude;
	}

	private int rid;
	private String name;
	private String keyWords;
	private String category;
	private String discount;
	
	private String useGuide;
	private String startTime;
	private String endTime;
	
	private String storeName;
	private String storeAddress;
	private String storeTel;
	private String storeIntro;
	private String activityName;
	private String activityIntro;
	
	private String version;
	private String cityCode;
	// 是否是推荐卡 0:否，其它数字代表序号
	private int recommandation;
	// 是否是热门卡 0:否，其它数字代表序号
	private int hot;
	// 是否是新卡 0:否，其它数字代表序号
	private int newest;
	// 会员等级总数
	private int levelAmmount;
	// 需要密码
	private int needCode;
	// 排序序号
	private int order;
	// 是否已作废
	private int invalide;
	
	// 是否采用彩色展示
	private boolean needColor;
	
	// 小图地址
	private String smallImageUrl;
	
	// 大图地址
	private String bigImageUrl;
	
	// 彩色小图
	private transient Bitmap smallColorImage;
	// 彩色大图
	private transient Bitmap bigColorImage;
	// 灰色小图
	private transient Bitmap smallGrayImage;
	// 灰色大图
	private transient Bitmap bigGrayImage;
	
	/**
	 * Cleared by rollBackCardsUpdateTag for listed rids; copied by copyCard.
	 */
	private boolean checkUpdate;
	/**
	 * Set to true by setCardsUpdateTag; nothing here resets it to false except copyCard from
	 * another card.
	 */
	private boolean haveNewVersion;
	
	/**
	 * Read directly, not through the getter, by the coupon filters in queryCardsInMemory and
	 * getCircumCards.
	 */
	private boolean haveCoupon;
	/**
	 * Copied from CouponCard.getType() in setCouponTagAndType; it is the descending sort key in
	 * sortExistCardRulesByCoupon.
	 */
	private int couponType;
	
	/**
	 * Holds '|'-separated per-store coordinate lists that getCircumCards splits and pairs by
	 * index.
	 */
	private String longitude;
	private String latitude;
	private int timeSpan;
	private int levelDefault;
	
	private String cardActiveRule;
	
	/**
	 * Index into the split coordinate arrays of the nearest store found in range.
	 */
	private int addressSubscript;
	
	private String cloudShopURL;
	
	/**
	 * 1 when the card appeared in the last setCloudShopTag list, otherwise 0.
	 */
	private int cloudShop;
	
	/**
	 * Truncated result of CommonUtil.gps2m for the nearest store; the nearby results are sorted
	 * ascending by it.
	 */
	private int distance;
	
	/**
	 * Set and read only through the ImageWrap interface, and not carried over by copyCard.
	 */
	private int imageType;
	
	/**
	 * Coordinates of the store chosen by getCircumCards, taken from the same index as
	 * addressSubscript.
	 */
	private double singleLat;
	private double singleLng;
	
	public int getCouponType() {
		return couponType;
	}

	public void setCouponType(int couponType) {
		this.couponType = couponType;
	}

	public double getSingleLat() {
		return singleLat;
	}

	public void setSingleLat(double singleLat) {
		this.singleLat = singleLat;
	}

	public double getSingleLng() {
		return singleLng;
	}

	public void setSingleLng(double singleLng) {
		this.singleLng = singleLng;
	}

	@Override
	public int getImageType() {
		return imageType;
	}

	@Override
	public void setImageType(int imageType) {
		this.imageType = imageType;
	}
	
	/**
	 * Parsed from the reasons array by resetCardColumnStatus and reset to 0 when the recommend
	 * column is rebuilt.
	 */
	private int recommendReason;
	
	private int hotReason;
	
	/**
	 * Month-day text, or the raw reason when it did not parse, reset to "" when the newest column
	 * is rebuilt.
	 */
	private String newestReason;

	public int getRecommendReason() {
		return recommendReason;
	}

	public void setRecommendReason(int recommendReason) {
		this.recommendReason = recommendReason;
	}

	public int getHotReason() {
		return hotReason;
	}

	public void setHotReason(int hotReason) {
		this.hotReason = hotReason;
	}

	public String getNewestReason() {
		return newestReason;
	}

	public void setNewestReason(String newestReason) {
		this.newestReason = newestReason;
	}

	public boolean isHaveCoupon() {
		return haveCoupon;
	}

	public void setHaveCoupon(boolean haveCoupon) {
		this.haveCoupon = haveCoupon;
	}

	public int getAddressSubscript() {
		return addressSubscript;
	}

	public void setAddressSubscript(int addressSubscript) {
		this.addressSubscript = addressSubscript;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public int getTimeSpan() {
		return timeSpan;
	}

	public void setTimeSpan(int timeSpan) {
		this.timeSpan = timeSpan;
	}

	public int getLevelDefault() {
		return levelDefault;
	}

	public void setLevelDefault(int levelDefault) {
		this.levelDefault = levelDefault;
	}

	public String getCardActiveRule() {
		return cardActiveRule;
	}

	public void setCardActiveRule(String cardActiveRule) {
		this.cardActiveRule = cardActiveRule;
	}

	@Override
	public boolean isNeedColor() {
		return needColor;
	}

	public void setNeedColor(boolean needColor) {
		this.needColor = needColor;
	}

	@Override
	public Bitmap getBigGrayImage() {
		return bigGrayImage;
	}

	public void setBigGrayImage(Bitmap bigGrayImage) {
		this.bigGrayImage = bigGrayImage;
	}

	@Override
	public Bitmap getSmallGrayImage() {
		return smallGrayImage;
	}

	public void setSmallGrayImage(Bitmap smallGrayImage) {
		this.smallGrayImage = smallGrayImage;
	}

	public String getDiscount() {
		return discount;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

	public String getUseGuide() {
		return useGuide;
	}

	public void setUseGuide(String intro) {
		this.useGuide = intro;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public String getStoreAddress() {
		return storeAddress;
	}

	public void setStoreAddress(String storeAddress) {
		this.storeAddress = storeAddress;
	}

	public String getStoreTel() {
		return storeTel;
	}

	public void setStoreTel(String storeTel) {
		this.storeTel = storeTel;
	}

	public String getStoreIntro() {
		return storeIntro;
	}

	public void setStoreIntro(String storeIntro) {
		this.storeIntro = storeIntro;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public String getActivityIntro() {
		return activityIntro;
	}

	public void setActivityIntro(String activityIntro) {
		this.activityIntro = activityIntro;
	}

	public int getNewest() {
		return newest;
	}

	public void setNewest(int newest) {
		this.newest = newest;
	}

	public boolean isCheckUpdate() {
		return checkUpdate;
	}

	public void setCheckUpdate(boolean checkUpdate) {
		this.checkUpdate = checkUpdate;
	}


	public boolean isHaveNewVersion() {
		return haveNewVersion;
	}

	public void setHaveNewVersion(boolean haveNewVersion) {
		this.haveNewVersion = haveNewVersion;
	}

	@Override
	public Bitmap getSmallColorImage() {
		return smallColorImage;
	}

	public void setSmallColorImage(Bitmap smallImage) {
		this.smallColorImage = smallImage;
	}

	@Override
	public Bitmap getBigColorImage() {
		return bigColorImage;
	}

	public void setBigColorImage(Bitmap bigImage) {
		this.bigColorImage = bigImage;
	}

	@Override
	public String getSmallImageUrl() {
		return smallImageUrl;
	}

	public void setSmallImageUrl(String smallImageUrl) {
		this.smallImageUrl = smallImageUrl;
	}

	@Override
	public String getBigImageUrl() {
		return bigImageUrl;
	}

	public void setBigImageUrl(String bigImageUrl) {
		this.bigImageUrl = bigImageUrl;
	}

	@Override
	public int getRid() {
		return rid;
	}
	
	public void setRid(int rid) {
		this.rid = rid;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getKeyWords() {
		return keyWords;
	}
	
	public void setKeyWords(String keyWords) {
		this.keyWords = keyWords;
	}
	
	public String getCategory() {
		return category;
	}
	
	public void setCategory(String category) {
		this.category = category;
	}
	
	public String getVersion() {
		return version;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public String getCityCode() {
		return cityCode;
	}
	
	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}
	
	public void setRecommandation(int recommandation) {
		this.recommandation = recommandation;
	}
	
	public void setHot(int hot) {
		this.hot = hot;
	}
	
	public int getLevelAmmount() {
		return levelAmmount;
	}
	
	public void setLevelAmmount(int levelAmmount) {
		this.levelAmmount = levelAmmount;
	}
	
	/**
	 * Returns the same int as getNeedCode despite the boolean-style name.
	 */
	public int isNeedCode() {
		return needCode;
	}
	
	public void setNeedCode(int needCode) {
		this.needCode = needCode;
	}
	
	public int getOrder() {
		return order;
	}
	
	public void setOrder(int order) {
		this.order = order;
	}
	
	/**
	 * Returns the same int as getInvalide.
	 */
	public int isInvalide() {
		return invalide;
	}
	
	public void setInvalide(int invalide) {
		this.invalide = invalide;
	}
	
	public int getRecommandation() {
		return recommandation;
	}

	public int getHot() {
		return hot;
	}

	public int getNeedCode() {
		return needCode;
	}

	public int getInvalide() {
		return invalide;
	}

	public int getCloudShop() {
		return cloudShop;
	}

	/**
	 * Written only as 0 or 1 by setCloudShopTag; the filters treat only the value 1 as having a
	 * cloud shop.
	 */
	public void setCloudShop(int cloudShop) {
		this.cloudShop = cloudShop;
	}

	public String getCloudShopURL() {
		return cloudShopURL;
	}

	public void setCloudShopURL(String cloudShopURL) {
		this.cloudShopURL = cloudShopURL;
	}

}
