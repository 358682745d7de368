/*
 * Runs the card server's user requests: login, registration, profile and password changes,
 * password retrieval and the message total. Each builds a GET URL from a request name,
 * CONSTANT_URL() and URL-encoded JSON, then reads the reply with getDataFromSer. A reply is
 * checked by code (1 means the request was handled) and then by status (1 means success). Results
 * go to the listener given to the constructor. Successful calls fill the shared UserData.getUser()
 * object and the BusinessStatic message counters. Login keeps the whole reply in the "userconfig"
 * preferences, so readUserDataFromLocal can rebuild the user from it when the server gives no
 * usable answer.
 */
package com.cybetia.card.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.cybetia.card.listener.BusinessDataListener;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.util.CommonUtil;
import com.cybetia.card.util.MsgDBHelp;
import com.cybetia.card.vo.CardRealData;
import com.cybetia.card.vo.MyJSONObject;
import com.cybetia.card.vo.UserData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessUserService extends BusinessService {

	/**
	 * The listener handed to the superclass is reached below as dataListener; every request
	 * reports exactly one finish or error to it, except a login with both fields empty.
	 */
	public BusinessUserService(BusinessDataListener ls) {
		super(ls);
	}

	/**
	 * 用户登录时调用接口
	 * 
	 * @param context
	 * @param userName
	 * @param pwd
	 */
	public void userLogin(final Context context, final String userName,
			final String pwd) {
		// Each call starts its own thread, so listener callbacks arrive on that thread, not on the
		// caller's.
		new Thread() {
			@Override
			public void run() {
				try {
					String url = "http://card.app.example/API.ashx?REQ="
							+ "U_P_LOGIN" + CONSTANT_URL();
					JSONObject jsonUrl = new JSONObject();
					// The request is skipped only when both name and password are empty, and in
					// that case no callback fires at all.
					if (!"".equals(userName) || !"".equals(pwd)) {
						jsonUrl.put("name", userName);
						jsonUrl.put("pwd", pwd);
						try {
							url += URLEncoder.encode(jsonUrl.toString(), "UTF-8");
						} catch (UnsupportedEncodingException e3) {
							e3.printStackTrace();
						}
						// A null reply, meaning the server gave nothing usable, is handled like a
						// non-1 code: both fall back to the data saved by an earlier login.
						MyJSONObject data = getDataFromSer(url);
						if (data != null) {
							int code = data.getInt("code");
							if (code == 1) {
								int status = data.getInt("status");
								if (status == 1) {
									//用户登录成功，存入当前用户信息数据
									UserData.getUser().setLogin(true);
									// This marks the user data as coming from the server;
									// readUserDataFromLocal sets the flag to true instead.
									UserData.getUser().setLocal(false);
									// This must run before the unread count below, because it sets
									// the user id that the count is looked up by.
									parseUserData(userName ,pwd,data);
									
									Bundle bundle = new Bundle();
									bundle.putString("NewMessage", data.getString("sTitle"));
									BusinessStatic.NEW_MSG_NUM =data.getInt("totalMsgNums");
									//保存用户本地本地数据
									SharedPreferences sp = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = sp.edit();
									// The whole reply is stored as a string, and
									// readUserDataFromLocal parses it again with parseUserData, so
									// it must still hold uID, list and baseInfo.
									editor.putString("userdata", data.toString());
									editor.commit();
									
									MsgDBHelp msghelper = new MsgDBHelp(context);
									BusinessStatic.UNREAD_MSG_NUM = msghelper.getUnReadMsgCount(UserData.getUser().getId());
									//判断登录状态，回调各界面的更新状态，同时修改状态为不用更新
									if (UserData.loginBrodcast != null) {
										UserData.loginBrodcast.userLogin();
										UserData.loginBrodcast = null;
									}
									dataListener.onDataFinish(
											BusinessDataListener.DONE_USER_LOGIN, null,bundle);
								} else {
									dataListener.onDataError(
											BusinessDataListener.ERROR_USER_LOGIN,
											"用户名或密码错误，登录失败", null);
								}
							} else {
								// When the code is not 1, a stored copy is tried first; the
								// server's codeMsg is shown only if no stored copy matches.
								boolean isLoadData = readUserDataFromLocal(context ,userName,pwd);
								if(isLoadData){
									dataListener.onDataFinish(BusinessDataListener.DONE_USER_LOGIN_NATIVE, null,null);
								}else{
									dataListener.onDataError(
											BusinessDataListener.ERROR_USER_LOGIN,
											data.getString("codeMsg"), null);
								}
							}
						} else {
							boolean isLoadData = readUserDataFromLocal(context ,userName,pwd);
							if(isLoadData){
								dataListener.onDataFinish(BusinessDataListener.DONE_USER_LOGIN_NATIVE, null,null);
							}else{
								dataListener.onDataError(
										BusinessDataListener.ERROR_USER_LOGIN,
										"连接服务器失败,请重试...", null);
							}
						}

					}
				} catch (JSONException e) {
					// A parse error anywhere in the request, including in the offline fallback,
					// ends as ERROR_USER_LOGIN with a fixed message.
					dataListener.onDataError(BusinessDataListener.ERROR_USER_LOGIN,
							"数据解析出错,请重试...", null);
					e.printStackTrace();
				}
			}

		}.start();
	}
	
	/**
	 * 解析数据，将数据转为实体类保存到内存备用
	 * @param userName
	 * @param pwd
	 * @param data
	 * @throws JSONException
	 */
	public void parseUserData(String userName ,String pwd,MyJSONObject data) throws JSONException{
		// The login reply is turned into the in-memory user: the id and credentials first, then
		// the card list, then the profile from baseInfo.
		int userId = data.getInt("uID");
		UserData.getUser().setId(userId);
		UserData.getUser().setName(userName);
		UserData.getUser().setPassword(pwd);
		JSONArray jArray = data.getJSONArray("list");
		// Clearing first keeps a repeated login from doubling the card list; a parse error partway
		// through leaves the list partly filled.
		UserData.getUser().getOwnCards().clear();
		for (int i = 0; i < jArray.length(); i++) {
			// Each list element must be a MyJSONObject for this cast to succeed.
			MyJSONObject jOb = (MyJSONObject) jArray.get(i);
			CardRealData realCard =new CardRealData();
			realCard.setId(jOb.getInt("EKID"));
			realCard.setRid(jOb.getInt("EK_KID"));
			realCard.setCardNO(jOb.getString("EK_NUMBER"));
			realCard.setLevel(jOb.getInt("EK_Level"));
			int isFav = jOb.getInt("EK_IsFav");
			// Only an EK_IsFav value of 1 marks a favourite; 0, 2 or any other value does not.
			if(isFav == 1){
				realCard.setFav(true);
			}else{
				realCard.setFav(false);
			}
			realCard.setStartTime(jOb.getString("EK_StartTime"));
			realCard.setEndTime(jOb.getString("EK_EndTime"));
			int expired = jOb.getInt("Isdated");
			// Isdated works the opposite way: only 0 counts as current, and any other value, such
			// as 1 or -1, marks the card expired.
			if(expired == 0){
				realCard.setExpired(false);
			}else{
				realCard.setExpired(true);
			}
			realCard.setMemo(jOb.getString("EK_Remark"));
			UserData.getUser().getOwnCards().add(realCard);
		}
		// baseInfo is read after the cards, so if baseInfo is missing the cards are already
		// replaced while the profile keeps its old values.
		MyJSONObject baseJS = data.getJSONObject("baseInfo");
		UserData.getUser().setPhone(baseJS.getString("Tel"));
		UserData.getUser().setRealName(baseJS.getString("RealName"));
		UserData.getUser().setSex(baseJS.getInt("Sex"));
		UserData.getUser().setBirth(baseJS.getString("Birthday"));
		UserData.getUser().setEmail(baseJS.getString("Email"));
		UserData.getUser().setAddress(baseJS.getString("Address"));
		UserData.getUser().setIdentity(baseJS.getString("IdenNumber"));
	}
	
	/**
	 * 读取用户的本地数据
	 * @param context
	 * @param userName
	 * @param pwd
	 * @throws JSONException
	 */
	private boolean readUserDataFromLocal(Context context ,String userName,String pwd) throws JSONException{
		boolean isLoad = false;
		SharedPreferences sp = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		String userData =  sp.getString("userdata", "");
		// Only the saved user, with the password saved at its last login, gets its data offline.
		if(!"".equals(userData) && userName.equals(sp.getString("username", ""))
				&& pwd.equals(sp.getString("password", ""))){
			// Both flags are set before parsing, so if the stored string fails to parse, the
			// exception propagates with the user already marked local.
			UserData.getUser().setLocal(true);
			isLoad = true;
			parseUserData(userName,pwd,new MyJSONObject(userData));
		    //获取用户未读消息数
			MsgDBHelp msghelper = new MsgDBHelp(context);
			BusinessStatic.UNREAD_MSG_NUM = msghelper.getUnReadMsgCount(UserData.getUser().getId());
		}
		return isLoad;
	}
	
	public void userRegister(final Context context, final String userName,
			final String pwd,final String realName, final String phone,final String birth,
			final int sex,final String email,final String address,final String identity) {
		new Thread() {
			@Override
			public void run() {
				try {
					String url ="http://card.app.example/API.ashx?REQ="
							+ "U_P_REGISTER" + CONSTANT_URL();
					// The password is hashed before it is sent, and that hash, not the typed text,
					// is what is stored in memory and passed to getTotalNums.
					String md5Pwd= CommonUtil.MD5Encryption(pwd);
					JSONObject jsonUrl = new JSONObject();
					jsonUrl.put("name", userName);
					jsonUrl.put("pwd", md5Pwd);
					jsonUrl.put("rname", realName);
					jsonUrl.put("t",phone);
					jsonUrl.put("b", birth);
					jsonUrl.put("sex", sex);
					jsonUrl.put("email",email);
					jsonUrl.put("address",address);
					jsonUrl.put("identy", identity);
					try {
						url = url+URLEncoder.encode(jsonUrl.toString(),"UTF-8");
					} catch (UnsupportedEncodingException e2) {
						e2.printStackTrace();
					}
					MyJSONObject data = getDataFromSer(url);
					if (data != null) {
						int code = data.getInt("code");
						if (code == 1) {
							// Status 1 means registered and -1 means the name is taken; any other
							// status gets a generic failure message.
							int status = data.getInt("status");
							if (status == 1) {
								//注册成功，存入当前用户信息数据
								UserData.getUser().setLogin(true);
								UserData.getUser().setRealName(realName);
								UserData.getUser().setName(userName);
								UserData.getUser().setPassword(md5Pwd);
								UserData.getUser().setId(data.getInt("uID"));
								UserData.getUser().setPhone(phone);
								UserData.getUser().setBirth(birth);
								UserData.getUser().setSex(sex);
								UserData.getUser().setEmail(email);
								UserData.getUser().setAddress(address);
								UserData.getUser().setIdentity(identity);
								MsgDBHelp msghelper = new MsgDBHelp(context);
								BusinessStatic.UNREAD_MSG_NUM = msghelper.getUnReadMsgCount(UserData.getUser().getId());
								// This runs on the same thread and blocks, so the message counters
								// are updated before DONE_USER_REG is reported.
								getTotalNums(data.getInt("uID"),userName,md5Pwd);
								dataListener.onDataFinish(
										BusinessDataListener.DONE_USER_REG, null,null);
							}else if(status == -1){
								dataListener.onDataError(
										BusinessDataListener.ERROR_USER_REG,
										"用户名已被占用,请更改用户名", null);
							}else{
								dataListener.onDataError(
										BusinessDataListener.ERROR_USER_REG,
										"注册失败请重试", null);
							}
						} else {
							dataListener.onDataError(
									BusinessDataListener.ERROR_USER_REG,
									data.getString("codeMsg"), null);
						}
					}else{
						dataListener.onDataError(
								BusinessDataListener.ERROR_USER_REG,
								"连接服务器失败,请重试...", null);
					}
				} catch (JSONException e) {
					dataListener.onDataError(BusinessDataListener.ERROR_USER_REG,
							"数据解析出错,请重试...", null);
					e.printStackTrace();
				}
			}

		}.start();
	}
	
	/**
	 * 获取未读信息数量
	 * @param userId 用户ID
	 * @param userName 用户用户名
	 * @param pwd 用户密码
	 */
	public void getTotalNums(int userId ,String userName ,String pwd){
		// No thread is started here; the caller's thread waits for the server. Failures are only
		// logged, and the counters change only when the code is 1.
		String url ="http://card.app.example/API.ashx?REQ="
				+"S_CARD_MSGTOTAL" + CONSTANT_URL();
		JSONObject jsonUrl = new JSONObject();
		try {
			jsonUrl.put("uid", userId);
			// For example, pwd "abc" and userName "tom" give the Passport "abctom".
			jsonUrl.put("Passport", pwd+userName);//密码值需添加UserName生成key
			try {
					url += URLEncoder.encode(jsonUrl.toString(),"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			MyJSONObject data = getDataFromSer(url);
			if (data != null) {
				int code = data.getInt("code");
				if (code == 1) {
					BusinessStatic.NEW_MSG_NUM = data.getInt("totalNums");
					BusinessStatic.NEW_MSG_TITLE = data.getString("sTitle");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}						
	}
	
	/**
	 * 修改用户基本资料
	 * 
	 * @param userName 用户用户名
	 * @param pwd 用户密码
	 * @param realName
	 * @param phone
	 * @param birth
	 * @param sex
	 */
	public void modifyUserInfo(final int userId ,final String userName,
			final String pwd,final String realName, final String phone,final String birth,
			final int sex,final String email,final String address,final String identity) {
		new Thread() {
			@Override
			public void run() {
				try {
					String url ="http://card.app.example/API.ashx?REQ="
							+ "U_P_UPDATE" + CONSTANT_URL();
					JSONObject jsonUrl = new JSONObject();
					// pwd and userName together form the credential the server checks; realName
					// and the other profile fields are sent as given.
					jsonUrl.put("uid", userId);
					jsonUrl.put("Passport", pwd+userName);//密码值需添加UserName生成key
					jsonUrl.put("rname", realName);
					jsonUrl.put("t",phone);
					jsonUrl.put("b", birth);
					jsonUrl.put("sex", sex);
					jsonUrl.put("email",email);
					jsonUrl.put("address",address);
					jsonUrl.put("identy", identity);
					try {
						url = url+URLEncoder.encode(jsonUrl.toString(),"UTF-8");
					} catch (UnsupportedEncodingException e2) {
						e2.printStackTrace();
					}
					MyJSONObject data = getDataFromSer(url);
					if (data != null) {
						int code = data.getInt("code");
						if (code == 1) {
							int status = data.getInt("status");
							if (status == 1) {
								//修改成功，更新内存中的用户数据
								UserData.getUser().setPassword(pwd);
								UserData.getUser().setPhone(phone);
								UserData.getUser().setBirth(birth);
								UserData.getUser().setSex(sex);
								UserData.getUser().setEmail(email);
								UserData.getUser().setAddress(address);
								UserData.getUser().setIdentity(identity);
								UserData.getUser().setRealName(realName);
								dataListener.onDataFinish(
										BusinessDataListener.DONE_USER_MODIFY, null,null);
							}else{
								dataListener.onDataError(
										BusinessDataListener.ERROR_USER_MODIFY,
										"修改基本资料失败,请重试", null);
							}
						} else {
							dataListener.onDataError(
									BusinessDataListener.ERROR_USER_MODIFY,
									data.getString("codeMsg"), null);
						}
					}else{
						dataListener.onDataError(
								BusinessDataListener.ERROR_USER_MODIFY,
								"连接服务器失败,请重试...", null);
					}
				} catch (JSONException e) {
					dataListener.onDataError(BusinessDataListener.ERROR_USER_MODIFY,
							"数据解析出错,请重试...", null);
					e.printStackTrace();
				}
			}

		}.start();
	}
	
	/**
	 * 修改用户密码
	 * 
	 * @param userName 用户用户名
	 * @param oldPwd 用户旧密码
	 * @param newPwd 用户新密码
	 */
	public void modifyUserPwd(final int userId ,final String userName,
			final String oldPwd ,final String newPwd) {
		new Thread() {
			@Override
			public void run() {
				try {
					String url ="http://card.app.example/API.ashx?REQ="
							+ "USER_MODIFY" + CONSTANT_URL();
					JSONObject jsonUrl = new JSONObject();
					jsonUrl.put("uid", userId);
					// The old password authenticates the request, and the new one is sent as the
					// caller gives it, with no hashing here.
					jsonUrl.put("Passport", oldPwd+userName);//密码值需添加UserName生成key
					jsonUrl.put("pwd", newPwd);
					try {
						url = url+URLEncoder.encode(jsonUrl.toString(),"UTF-8");
					} catch (UnsupportedEncodingException e2) {
						e2.printStackTrace();
					}
					MyJSONObject data = getDataFromSer(url);
					if (data != null) {
						int code = data.getInt("code");
						if (code == 1) {
							int status = data.getInt("status");
							if (status == 1) {
								//修改用户密码后，更新到内存中的用户数据
								UserData.getUser().setPassword(newPwd);
								// This reuses the same finish and error codes as modifyUserInfo,
								// so a listener can't tell from the code alone which of the two
								// requests ended.
								dataListener.onDataFinish(
										BusinessDataListener.DONE_USER_MODIFY, null,null);
							}else{
								dataListener.onDataError(
										BusinessDataListener.ERROR_USER_MODIFY,
										"修改基本资料失败,请重试", null);
							}
						} else {
							dataListener.onDataError(
									BusinessDataListener.ERROR_USER_MODIFY,
									data.getString("codeMsg"), null);
						}
					}else{
						dataListener.onDataError(
								BusinessDataListener.ERROR_USER_MODIFY,
								"连接服务器失败,请重试...", null);
					}
				} catch (JSONException e) {
					dataListener.onDataError(BusinessDataListener.ERROR_USER_MODIFY,
							"数据解析出错,请重试...", null);
					e.printStackTrace();
				}
			}

		}.start();
	}
	
	public  void getPassWord(final String name, final String email) {
		new Thread() {
			@Override
			public void run() {
				try {
					String url ="http://card.app.example/API.ashx?REQ="
							+ "USER_RETRIEVEPWD" + CONSTANT_URL();
					JSONObject jsonUrl = new JSONObject();
					jsonUrl.put("name", name);
					jsonUrl.put("email", email);
					try {
						url = url+URLEncoder.encode(jsonUrl.toString(),"UTF-8");
					} catch (UnsupportedEncodingException e2) {
						e2.printStackTrace();
					}
					MyJSONObject data = getDataFromSer(url);
					if (data != null) {
						int code = data.getInt("code");
						if (code == 1) {
							int status = data.getInt("status");
							if (status == 1) {								
								//密码寻回成功
								dataListener.onDataFinish(
										BusinessDataListener.DONE_GETPASSWORD, null,null);
							}else{
								dataListener.onDataError(
										BusinessDataListener.ERROR_GETPASSWORD,
										"用户名或邮箱错误！密码寻回失败，请重试...", null);
							}
						} else {
							// Unlike the other requests, a non-1 code here gives a fixed message
							// instead of the server's codeMsg.
							dataListener.onDataError(
									BusinessDataListener.ERROR_GETPASSWORD,
									"密码寻回失败，请重试...", null);
						}
					}else{
						dataListener.onDataError(
								BusinessDataListener.ERROR_GETPASSWORD,
								"连接服务器失败,请重试...", null);
					}
				} catch (Exception e) {
					// Any exception here is reported, not only a parse error, and no stack trace
					// is printed.
					dataListener.onDataError(BusinessDataListener.ERROR_GETPASSWORD,
							"数据解析出错,请重试...", null);
				}
			}
		
		}.start();
	}
}
