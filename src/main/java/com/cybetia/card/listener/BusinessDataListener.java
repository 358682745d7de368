/*
 * Declares the action codes and the two callbacks through which business requests report back to a
 * listener. Every DONE_, PROGRESS_ and HAVE_ code is positive, every ERROR_ code is negative, and
 * no value repeats, so the action int alone identifies both the request and the sign of its
 * outcome. onDataError takes the code with a message String, and onDataFinish takes it with a
 * BusinessDataList; both also take an extra Bundle. All fields of an interface are implicitly
 * public, static and final, so implementors and callers share these values as constants.
 */
package com.cybetia.card.listener;

import android.os.Bundle;

import com.cybetia.card.vo.BusinessDataList;

/**
 * Extends the member-less BusinessListener, so any implementor can also be held or passed as a
 * BusinessListener.
 */
public interface BusinessDataListener extends BusinessListener {
	/** 用户登录完成 arg0String会话ID string值 arg1JSONArray 空 */
	public final int DONE_USER_LOGIN = 1000;

	/** 用户注册完成 arg0int 返回值 pos-大于0 arg1JSONArray 空 */
	public final int DONE_USER_REG = 1001;

	/** 用户密码修改 arg0int 返回值 pos-大于0 arg1JSONArray 空 */
	public final int DONE_USER_MODIFY = 1002;

	/** 卡券下载完成(点击下载按钮) arg0int 完成的照片id arg1JSONArray 空 */
	public final int DONE_CARD_IMAGE = 1007;

	/** 卡是否更新状态检测完成 arg0int 是否更新 pos-1 表示更新 -1 表示没有更新 arg1JSONArray 空 */
	public final int DONE_CARD_CHECK_UPDATE_TAG = 1008;

	/** 卡券整体更新完成 arg0int 更新状况 pos-1 表示更新 -1 表示没有更新 arg1JSONArray 空 */
	public final int DONE_INIT_REQUIRE = 1009;

	/** 收藏成功 arg0int 收藏的卡券ID pos-(>0) 收藏成功 arg1JSONArray 空 */
	public final int DONE_CARD_FAV_ADD = 1011;

	/** 取消收藏成功 arg0int 取消收藏的卡券ID pos-(>0) 收藏成功 arg1JSONArray 空 */
	public final int DONE_CARD_FAV_CANCEL = 1012;

	/** 卡券使用 arg0int 使用的卡券ID pos-(>0) 收藏成功 arg1JSONArray 空 */
	public final int DONE_CARD_USE = 1013;

	/** 卡券激活 arg0int 卡券ID pos-(>0)有新卡激活,pos==-2 表示已有此卡 | 因有多张相同卡片激活成功，此处为卡片序号0-n(仅供测试打印) | 卡券ID arg1JSONArray 空 */
	public final int DONE_CARD_ACTIVE = 1014;

	/** 卡券备注 arg0int 卡片ID arg1JSONArray 空 */
	public final int DONE_CARD_MEMO = 1015;

	/** 卡券更新跟踪数字 arg0int 卡券更新需要的标识数字 arg1JSONArray 空 */
	public final int DONE_CARD_USE_TRACK_UPDATE = 1016;

	/** 卡券激活（不用付) arg0int 跟随店面激活时系统返回的卡券id arg1bundle data.id为卡券id data.rid为店面 data.act为1表示不用付费？ */
	public final int DONE_CARD_ACTIVE_LEFT = 1017;

	/** 抵扣券信息 arg0Bundle data.coup跟随刷新而更新 data.code跟随刷新而更新 data.coupons跟随卡的选择而刷新 arg1null */
	public final int DONE_COUPON_INFO = 1018;

	/** 店面内手动要抵扣券 arg0Bundle data = JSONObject */
	public final int DONE_COUPON_GET = 1019;

	/** 充话费 arg0Bundle data = String */
	public final int DONE_COUPON_INFO_SINGLE = 1119;

	/** 根据图片id给imageview加载图片（有大小图的） arg0int imageId(需 +100) arg1imageView */
	public final int DONE_COUPON_LOAD_BIGIMAGE = 1021;

	/** 注册fragment栏目 Bundle :fragmentId , title, index arg1null */
	public final int DONE_CARD_COLUMN = 1020;

	/** 删除大图 arg0 int 图片id */
	public final int DONE_CARD_DELETE_BIGIMAGE = 1022;

	/** 原生登录 Bundle data.login :true 用户登录 false :使用密码登录 sessionId :sessionID (当data.login 为false 时有效) null :null */
	public final int DONE_USER_LOGIN_NATIVE = 1023;

	/** 店面使用完成 arg0 int 大于0 为购物号 -1 为网络错误 -2 为抵扣券使用完成 null */
	public final int DONE_COUPON_USE = 1024;

	/** 删除抵扣券 */
	public final int DONE_COUPON_DEL = 1025;
	
	/**
	 * 物理卡（条码、二维码）生成成功
	 */
	public final int DONE_PHYSICALCARD_MAKE = 1104;
	
	/**
	 * 物理卡（条码、二维码）更新成功（用于更换物理卡）
	 */
	public final int DONE_PHYSICALCARD_UPDATE = 1105;
	
	/**
	 * 删除物理卡返回成功
	 */
	public final int DONE_PHYSICALCARD_DELETE = 1106;
	
	/**
	 * 物理卡（条码、二维码）绑定物理卡成功
	 */
	public final int DONE_PHYSICALCARD_BIND = 1107;

	/**
	 * 长时间没有获取积分的状况，退出时调用此通知服务器 登入时验证获取积分是否 arg0int保存需要
	 */
	public final int DONE_PHYSICALCARD_SOLUTION = 1108;

	/**
	 * 删除物理卡成功
	 */
	public final int DONE_PHYSICALCARD_REBIND = 1109;
	
	/**
	 * 长时间没有获取积分的状况，退出时调用此通知服务器
	 * 此服务器使用后，登入时验证获取积分是否
	 * arg0int保存需要
	 */
	public final int DONE_PHYSICALCARD_SOLUTIONTWO = 1110;
	
	/**
	 * 获取推送短信
	 */
	public final int DONE_PUSHMSG = 1111;
	
	/**
	 * 获取消息通知书
	 */
	public final int DONE_GETPASSWORD = 1112;
	
	/**
	 * Its failure counterpart is ERROR_AUTO_ACTIVE at -1035, not -1113, so an error code cannot be
	 * found by negating a success code.
	 */
	public final int DONE_AUTO_ACTIVE = 1113;

	/** 获取数量 */
	public final int DONE_MSG_NUM = 1100;
	/** 接受服务器MSG成功 */
	public final int DONE_MSG_RECEIVE = 1101;
	
	/**
	 * 抵用券选择完成
	 */
	public final int DONE_COUPON_TAG = 1103;
	
	/** 获取图片尺寸 */
	public final int DONE_GET_PICTURESIZE = 1114;
	/** 获取最新信息 */
	public final int DONE_GET_CLOUDSHOP = 1115;
	/**
	 * Has its own value, 1116, one above DONE_GET_CLOUDSHOP at 1115, so a switch on the action
	 * must list it as a separate case.
	 */
	public final int DONE_GET_CLOUDSHOP_NO_DATA = 1116;
	/** 获取已有的我的优惠 */
	public final int DONE_GET_COUPONCARD = 1117;
	/** 获取反馈 */
	public final int DONE_GET_FEEDBACK = 1118;
	/** 激活中的import任务**/
	public final int DONE_ACTIVE_IMGTXT = 1120;
	/** 激活中的选择任务****/
	public final int DONE_ACTIVE_APPLY = 1121;
	/** 原来的to激活****/
	public final int DONE_TO_APPLY = 1122;
	/**获取激活卡**/
	public final int DONE_GET_ACTIVE_CARD = 1123;
	/**获取激活优惠券**/
	public final int DONE_GET_ACTIVE_COUPON = 1124;
	/**获取广告信息**/
	public final int DONE_GET_BANNER = 1125;
	/**云购消息更新完成**/
	public final int DONE_GET_CLOUDSHOPLIST = 1126;
	/**对话框被取消**/
	public final int DONE_DIALOG_BACK = 1127;
	
	/**卡列表更新中**/
	public final int PROGRESS_CARDS_UPDATE = 1128;
	/** 有数据更新（内含数据） **/
	public final int HAVE_CARDS_UPDATE = 1129;
	/**
	 * Declared out of numeric order; its paired failure is ERROR_CARDS_INFO at -1009, while -1010
	 * is ERROR_CARD_FAV_ADD, so pairing by negation would match the wrong request.
	 */
	public final int DONE_CARDS_INFO = 1010;

	/** 检测卡券更新 卡券标识 **/
	public final int DONE_CARDS_UPDATE_ADD = 1130;
	/** 用户卡信息及卡券修改新增 **/
	public final int DONE_CARDS_UPDATE_MODIFY = 1131;
	/** 用户卡信息及卡券修改删除 **/
	public final int DONE_CARDS_UPDATE_DELETE = 1132;
	/** 用户卡信息及卡券修改成功但不需修改 **/
	public final int DONE_CARDS_UPDATE_NONE = 1134;
	/** 卡信息及卡券修改成功 **/
	public final int DONE_CARDS_UPDATE = 1133;
	
	
	
	/** 用户登录错误 arg0int 错误码 arg1JSONArray 空 **/
	public final int ERROR_USER_LOGIN = -1000;
	/** 用户注册错误 arg0int 错误码 arg1JSONArray 空 **/
	public final int ERROR_USER_REG = -1001;
	/** 用户密码修改失败 arg0int 错误码 arg1JSONArray 空 **/
	public final int ERROR_USER_MODIFY = -1002;
	/** 卡是否更新状态检测出错 arg0int 错误码 arg1JSONArray 空 **/
	public final int ERROR_CARD_CHECK_UPDATE_TAG = -1007;
	/** 错误不能更新卡券 arg0int 卡券ID arg1null **/
	public final int ERROR_INIT_REQUIRE = -1008;
	/** 错误不更新卡片信息 arg0int 0 arg1null **/
	public final int ERROR_CARDS_INFO = -1009;
	/** 收藏失败 arg0int 错误码 arg1JSONArray 空 **/
	public final int ERROR_CARD_FAV_ADD = -1010;
	/** 取消收藏 arg0int 错误码 arg1JSONArray 空 **/
	public final int ERROR_CARD_FAV_CANCEL = -1011;
	/** 卡券使用错误 arg0int 的卡券ID arg1JSONArray 空 **/
	public final int ERROR_CARD_USE = -1013;
	/** 卡券激活时发生错误 arg0int 卡券ID arg1JSONArray 空 **/
	public final int ERROR_CARD_ACTIVE = -1014;
	/** 卡备注时发生错误 arg0int 卡券ID arg1JSONArray 空 **/
	public final int ERROR_CARD_MEMO = -1015;
	/** 卡券跟踪查看出错 arg0int 卡券ID arg1JSONArray 空 **/
	public final int ERROR_CARD_USE_TRACK_UPDATE = -1016;
	/** 卡券不在支持范围 arg0int 卡券ID,已激活但不在该店使用范围 arg1JSONArray 空 **/
	public final int ERROR_CARD_UNCOOPER = -1017;
	/** 激活时，输入密码分片错误 **/
	public final int ERROR_CARD_ACTIVE_LEFT = -1020;
	/** 0不是有效的券码 -1密码错误 -2密码错误三次,请找回密码 -3卡券已紧张 **/
	public final int ERROR_CARD_INVALIDE = -1018;
	/** -1 表示无效卡券 -2 该券已过期 **/
	public final int ERROR_CARD_EXPIRED = -1019;
	/** 抵扣券信息获取出错 **/
	public final int ERROR_COUPON_INFO = -1021;
	/** 领取券时出错 **/
	public final int ERROR_COUPON_GET = -1022;
	/** 无法获取抵扣券信息 **/
	public final int ERROR_COUPON_TAG = -1023;
	/** 造磁条卡请求失败 * */
	public final int ERROR_PHYSICALCARD_MAKE = -1024;
	/** 磁条卡更新请求失败 * */
	public final int ERROR_PHYSICALCARD_UPDATE = -1025;
	/** 删除磁条卡失败 **/
	public final int ERROR_PHYSICALCARD_DELETE = -1026;
	/** 更换磁条卡失败 **/
	public final int ERROR_PHYSICALCARD_BIND = -1027;

	/** 物理卡未获取到积分 **/
	public final int ERROR_PHYSICALCARD_SOLUTION = -1028;

	/** 重新绑定磁条卡失败 **/
	public final int ERROR_PHYSICALCARD_REBIND = -1029;
	
	/** 获取积分失败 **/
	public final int ERROR_PHYSICALCARD_SOLUTIONTWO = -1030;
	
	/**请求消息详情失败**/
	public final int ERROR_CARDS_COLUMN = -1031;
	
	/**获取消息失败**/
	public final int ERROR_MSG_FAIL = -1032;

	/**通知短信失败**/
	public final int ERROR_PUSHMSG = -1033;
	/**获取密码失败**/
	public final int ERROR_GETPASSWORD = -1034;
	
	/**自动激活失败**/
	public final int ERROR_AUTO_ACTIVE = -1035;
	
	/**删除大图失败**/
	public final int ERROR_COUPON_DELETE_BIGIMAGE = -1036;
	/**获取最新信息失败**/
	public final int ERROR_GET_CLOUDSHOP = -1037;
	/**抵用券使用失败**/
	public final int ERROR_COUPON_USE = -1038;
	/**抵用券删除失败**/
	public final int ERROR_COUPON_DEL = -1039;
	/**失败**/
	public final int ERROR_GET_COUPONCARD = -1040;
	/**反馈失败**/
	public final int ERROR_GET_FEEDBACK = -1041;
	
	/**选择**/
	public final int ERROR_GET_COUPONSORACTIVE = -1042;
	
	/**购买**/
	public final int ERROR_TO_APPLY = -1043;
	/**云购**/
	public final int ERROR_GET_CLOUDSHOPLIST = -1044;
	/**获取广告失败**/
	public final int ERROR_GET_BANNER = -1045;
	/**数据更新失败**/
	public final int ERROR_CARDS_UPDATE = -1046;
	
	/**
	 * Codes are plain ints, and nothing in this interface restricts which ones reach which
	 * callback; by their sign the ERROR_ values are the negative set.
	 */
	public void onDataError(int action, String error, Bundle info);

	/**
	 * PROGRESS_CARDS_UPDATE (1128) and HAVE_CARDS_UPDATE (1129) are positive as well, so a
	 * positive action here does not by itself mean the request has ended.
	 */
	public void onDataFinish(int action, BusinessDataList data, Bundle info);
}
